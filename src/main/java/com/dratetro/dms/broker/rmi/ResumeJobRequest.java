/*
 * Bundles a connection ID with a job ID; the constructor assigns both final fields once, and this
 * package reads them without accessors.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ResumeJob.
 */
public class ResumeJobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobID jobID;

	public ResumeJobRequest(ConnectionID connectionID, JobID jobID) {
		this.connectionID = connectionID;
		this.jobID = jobID;
	}
}
