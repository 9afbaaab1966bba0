/*
 * Groups a connection ID, the target job ID and a JobInfo. The constructor sets all three final
 * fields once and keeps the JobInfo by reference, so the caller's object is shared rather than
 * copied.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetJobInfo.
 */
public class SetJobInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobID jobID;
	final JobInfo jobInfo;

	public SetJobInfoRequest(ConnectionID connectionID, JobID jobID, JobInfo jobInfo) {
		this.connectionID = connectionID;
		this.jobID = jobID;
		this.jobInfo = jobInfo;
	}
}
