/*
 * Carries the arguments of one SubmitResults call from client to server. brokerRMI.SubmitResults
 * reads the four package-private final fields directly and hands them to Broker.SubmitResults in
 * the same order the constructor takes them.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SubmitResults.
 */
public class SubmitResultsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobID jobID;
	final JobInfo jobInfo;
	final JobParameterList jobParamList;

	public SubmitResultsRequest(ConnectionID connectionID, JobID jobID, JobInfo jobInfo, JobParameterList jobParamList) {
		this.connectionID = connectionID;
		this.jobID = jobID;
		this.jobInfo = jobInfo;
		this.jobParamList = jobParamList;
	}
}
