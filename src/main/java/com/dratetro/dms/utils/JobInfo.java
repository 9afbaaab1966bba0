/*
 * Holds one job record and the rules for reading its state. testState maps the state to a bit so
 * that one mask can ask about several states, and update merges a partial record into a full one,
 * treating any field equal to its default as not set.
 */
package com.dratetro.dms.utils;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * A job: who submitted it for which service, its state (0 held, 1 queued, 2 processing, 3 complete,
 * 4 error, 5 paused, 6 cancelled, 1000 results accepted; negative while parameter submissions are
 * outstanding), status, error and times. A fresh JobInfo names no state, so as a filter it matches
 * every job.
 */
public class JobInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by state number, so the order must match the states: kStateNames[4] is "Error",
	 * while negative states and 1000 have no entry.
	 */
	public static final String[] kStateNames = { "Held", "Queued", "Processing", "Complete", "Error", "Paused", "Cancelled" };

	/** The state of a JobInfo that names none. */
	public static final int NO_STATE = Integer.MIN_VALUE;

	public JobID iID;
	private String iName;
	public String iService;
	public String iProvider;
	private String iUser;
	private String iConsumer;
	private String iPreferredProvider;
	/**
	 * Starts at NO_STATE rather than 0, because 0 means held; this lets update take an explicit
	 * state 0 from a partial record.
	 */
	private int iState = NO_STATE;
	private int iPriority;
	private boolean iIgnoreResults;
	private NotifyInfo iNotify;
	private JobID iBatchID;
	private String iProfileName;
	private JobError iJobError;
	public JobStatus iStatus;
	private Date iSubmitTime;
	private Date iStartTime;
	private Date iCompleteTime;
	private Date iStateTime;

	public JobID getID() { return iID; }
	public void setID(JobID id) { iID = id; }
	public String getName() { return iName; }
	public void setName(String name) { iName = name; }
	public String getService() { return iService; }
	public void setService(String service) { iService = service; }
	public String getProvider() { return iProvider; }
	public void setProvider(String provider) { iProvider = provider; }
	public String getUser() { return iUser; }
	public void setUser(String user) { iUser = user; }
	public String getConsumer() { return iConsumer; }
	public void setConsumer(String consumer) { iConsumer = consumer; }
	public String getPreferredProvider() { return iPreferredProvider; }
	public void setPreferredProvider(String preferredProvider) { iPreferredProvider = preferredProvider; }
	public int getState() { return iState; }
	public void setState(int state) { iState = state; }
	public int getPriority() { return iPriority; }
	public void setPriority(int priority) { iPriority = priority; }
	public boolean getIgnoreResults() { return iIgnoreResults; }
	public void setIgnoreResults(boolean ignoreResults) { iIgnoreResults = ignoreResults; }
	public NotifyInfo getNotify() { return iNotify; }
	public void setNotify(NotifyInfo notify) { iNotify = notify; }
	public JobID getBatchID() { return iBatchID; }
	public void setBatchID(JobID batchID) { iBatchID = batchID; }
	public void setProfileName(String profileName) { iProfileName = profileName; }
	public JobError getJobError() { return iJobError; }
	public void setJobError(JobError jobError) { iJobError = jobError; }
	public JobStatus getJobStatus() { return iStatus; }
	public void setJobStatus(JobStatus status) { iStatus = status; }
	public Date getSubmitTime() { return iSubmitTime; }
	public void setSubmitTime(Date submitTime) { iSubmitTime = submitTime; }
	public Date getStartTime() { return iStartTime; }
	public void setStartTime(Date startTime) { iStartTime = startTime; }
	public Date getCompleteTime() { return iCompleteTime; }
	public void setCompleteTime(Date completeTime) { iCompleteTime = completeTime; }
	public Date getStateTime() { return iStateTime; }
	public void setStateTime(Date stateTime) { iStateTime = stateTime; }

	/** The name of states 0 to 6, "Unknown" for any other. */
	public String getStateName() {
		// The bounds check keeps negative states and 1000 from indexing the array, so state 1000
		// reads as "Unknown".
		return iState >= 0 && iState < kStateNames.length ? kStateNames[iState] : "Unknown";
	}

	/**
	 * Whether the state is in the mask, where state s (0 to 6) is bit 1 << s, and an accepted job
	 * (1000) is bit 0x80 without a job error and 0x100 with one.
	 */
	public boolean testState(int mask) {
		// Stays 0 for negative and other unknown states, so such a job matches no mask.
		int bit = 0;
		if (iState >= 0 && iState < kStateNames.length) {
			// State 2 (processing) gives bit 4, so the mask 0x06 (queued or processing) matches
			// it.
			bit = 1 << iState;
		} else if (iState == 1000) {
			// An empty message counts as no error, through JobError.equals with a String; an
			// accepted job whose error is "User Abort" gives 0x100.
			bit = iJobError == null || iJobError.equals("") ? 0x80 : 0x100;
		}
		return (mask & bit) != 0;
	}

	/** Takes over every field the other job sets, that is, each one that differs from a fresh JobInfo's. */
	public void update(JobInfo other) {
		// A fresh instance supplies each field's default from the declarations themselves, so the
		// defaults are not listed here.
		JobInfo fresh = new JobInfo();
		try {
			// Walks only JobInfo's fields, so on a JobInfo2 the retry fields stay untouched even
			// when other is a JobInfo2.
			for (Field field : fields(JobInfo.class)) {
				Object value = field.get(other);
				// Primitives come back boxed, so equals compares values: other's priority 0
				// matches the default and is skipped, while 3 is taken. A field can never be set
				// back to null or to its default this way, and values are taken by reference, so
				// both jobs then share objects such as JobStatus.
				if (value != null && !value.equals(field.get(fresh))) {
					field.set(this, value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
