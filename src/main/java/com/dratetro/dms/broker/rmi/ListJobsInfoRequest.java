/*
 * Sends a connection ID together with a JobInfo; the constructor sets both final fields and keeps
 * the JobInfo by reference.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListJobsInfo.
 */
public class ListJobsInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobInfo jobInfo;

	public ListJobsInfoRequest(ConnectionID connectionID, JobInfo jobInfo) {
		this.connectionID = connectionID;
		this.jobInfo = jobInfo;
	}
}
