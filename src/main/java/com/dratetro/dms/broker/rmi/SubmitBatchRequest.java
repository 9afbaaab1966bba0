/*
 * Carries a connection ID, a batch name, a job stuff list and notify information. The constructor
 * stores each argument by reference in a final field, so the list stays shared with the caller,
 * and code in this package reads the fields directly.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.NotifyInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SubmitBatch.
 */
public class SubmitBatchRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String name;
	final JobStuffList jobStuffList;
	final NotifyInfo notifyInfo;

	public SubmitBatchRequest(ConnectionID connectionID, String name, JobStuffList jobStuffList, NotifyInfo notifyInfo) {
		this.connectionID = connectionID;
		this.name = name;
		this.jobStuffList = jobStuffList;
		this.notifyInfo = notifyInfo;
	}
}
