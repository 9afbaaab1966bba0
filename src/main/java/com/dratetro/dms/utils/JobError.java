/*
 * A failure reason kept as text with a fatal flag; as a DMSBase it is written to XML and
 * deep-copied like any other document.
 */
package com.dratetro.dms.utils;

/**
 * Why a job failed. The broker compares it with plain texts (equals("") for "no error",
 * equals("User Abort")), so equals compares the message with a String as well as with a JobError.
 */
public class JobError extends DMSBase {

	private static final long serialVersionUID = 1L;

	private String iMessage;
	private boolean iFatal;

	JobError() {
	}

	public JobError(String message) {
		iMessage = message;
	}

	public void setFatal(boolean fatal) {
		iFatal = fatal;
	}

	@Override
	public boolean equals(Object other) {
		// Unwraps a JobError to its message and then requires a String, so new
		// JobError("x").equals("x") holds, and a JobError with a null message equals nothing.
		Object text = other instanceof JobError ? ((JobError) other).iMessage : other;
		return text instanceof String && text.equals(iMessage);
	}

	@Override
	public int hashCode() {
		return String.valueOf(iMessage).hashCode();
	}

	@Override
	public String toString() {
		return iMessage;
	}
}
