/*
 * Keeps one job ID in a public field that every subclass inherits; it is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobID;

/**
 * Base of the responses that carry the ID of the new job:
 * AllocateJobResponse, SubmitJobResponse.
 */
public abstract class JobIDResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public JobID jobID;
}
