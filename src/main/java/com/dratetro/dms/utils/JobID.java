/*
 * Gives jobs text ids and makes fresh ones from a process-wide counter tied to the clock.
 */
package com.dratetro.dms.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a job by its text. A new JobID takes a fresh number that grows with the clock, so ids
 * stay unique across restarts; the broker builds batch and sub-job ids from the text ("B" + id,
 * id + "." + n).
 */
public class JobID extends TextID implements Comparable<JobID> {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong last = new AtomicLong();

	public JobID() {
		long now = System.currentTimeMillis();
		// updateAndGet keeps each id at least one above the last one made in this process and
		// never below the clock, so at clock 5000 two quick calls give 5000 and then 5001.
		iID = Long.toString(last.updateAndGet(previous -> Math.max(previous + 1, now)));
	}

	public JobID(String id) {
		iID = id;
	}

	@Override
	public int compareTo(JobID other) {
		// Compares the text, not the number, so "999" sorts after "1000"; only ids with the same
		// number of digits sort numerically.
		return String.valueOf(iID).compareTo(String.valueOf(other.iID));
	}
}
