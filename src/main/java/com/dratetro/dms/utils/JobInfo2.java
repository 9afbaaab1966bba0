/*
 * Extends the job record with two retry counters held as SimpleInteger objects.
 */
package com.dratetro.dms.utils;

/** A stored job: a JobInfo with its remaining retries and the priority a retry runs at. */
public class JobInfo2 extends JobInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Both start as SimpleInteger 0 rather than null, and copying from a plain JobInfo keeps their
	 * current values.
	 */
	private SimpleInteger iNumOfRetry = new SimpleInteger(0);
	private SimpleInteger iRetryPriority = new SimpleInteger(0);

	public SimpleInteger getNumOfRetry() { return iNumOfRetry; }
	/**
	 * Stores the caller's object itself, so later changes to it show here.
	 */
	public void setNumOfRetry(SimpleInteger numOfRetry) { iNumOfRetry = numOfRetry; }
	public SimpleInteger getRetryPriority() { return iRetryPriority; }
	public void setRetryPriority(SimpleInteger retryPriority) { iRetryPriority = retryPriority; }
}
