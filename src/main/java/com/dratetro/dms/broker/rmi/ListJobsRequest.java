/*
 * Sends a connection ID and a JobInfo; the constructor assigns both final fields, which are kept
 * by reference and read within this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListJobs.
 */
public class ListJobsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobInfo jobInfo;

	public ListJobsRequest(ConnectionID connectionID, JobInfo jobInfo) {
		this.connectionID = connectionID;
		this.jobInfo = jobInfo;
	}
}
