/*
 * Keeps a job ID list in a package-visible field; createJobIDList returns that same stored
 * reference, not a new list, and gives null if it was never assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobIDList;

/**
 * Base of the responses that carry the job IDs:
 * ListJobsResponse, ListRequestResponse, ListResultsResponse, SubmitBatchResponse.
 */
public abstract class JobIDListResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	JobIDList jobIDList;

	public JobIDList createJobIDList() {
		return jobIDList;
	}
}
