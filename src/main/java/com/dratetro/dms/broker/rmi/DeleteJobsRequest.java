/*
 * Deletes several jobs in one call, listing them as strings rather than JobID objects.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;
import java.util.Vector;

/**
 * Request of RemoteBroker.DeleteJobs.
 */
public class DeleteJobsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * The caller's Vector is kept by reference, so changes made to it before sending change the
	 * request.
	 */
	final Vector<String> jobList;

	public DeleteJobsRequest(ConnectionID connectionID, Vector<String> jobList) {
		this.connectionID = connectionID;
		this.jobList = jobList;
	}
}
