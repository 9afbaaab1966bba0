/*
 * Holds int codes for kinds of message; the private constructor prevents instances.
 */
package com.dratetro.dms.utils;

/** The kinds of message. */
public final class MessageType {

	public static final int CANCEL_JOB = 1;

	private MessageType() {
	}
}
