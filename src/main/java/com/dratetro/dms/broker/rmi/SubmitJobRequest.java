/*
 * Carries a connection ID, a JobInfo, a service name and a job parameter list, all set once by the
 * constructor. Note the argument order: the JobInfo comes before the service name. The list is
 * kept by reference.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SubmitJob.
 */
public class SubmitJobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobInfo jobInfo;
	final String serviceName;
	final JobParameterList jobParamList;

	public SubmitJobRequest(ConnectionID connectionID, JobInfo jobInfo, String serviceName, JobParameterList jobParamList) {
		this.connectionID = connectionID;
		this.jobInfo = jobInfo;
		this.serviceName = serviceName;
		this.jobParamList = jobParamList;
	}
}
