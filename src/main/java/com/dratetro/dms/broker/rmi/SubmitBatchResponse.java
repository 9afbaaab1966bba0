/*
 * Adds a public batch ID alongside the inherited job ID list; it is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobID;

/**
 * Response of RemoteBroker.SubmitBatch: the batch ID and the sub-job IDs.
 */
public class SubmitBatchResponse extends JobIDListResponse {

	private static final long serialVersionUID = 1L;

	public JobID batchID;
}
