/*
 * Asks the broker to allocate a job for a named service, sending the connection, the job
 * information and a timeout together.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AllocateJob.
 */
public class AllocateJobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	final JobInfo jobInfo;
	/**
	 * A plain int count of seconds; nothing here rejects zero or negative values before the
	 * request is sent.
	 */
	final int timeoutInSeconds;

	public AllocateJobRequest(ConnectionID connectionID, String serviceName, JobInfo jobInfo, int timeoutInSeconds) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.jobInfo = jobInfo;
		this.timeoutInSeconds = timeoutInSeconds;
	}
}
