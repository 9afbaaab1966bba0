/*
 * Groups a connection ID, a job ID and a job parameter list. The constructor assigns each final
 * field once; the list is held by reference, so changes the caller makes to it afterwards show
 * through this request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobParameterList;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetJobParams.
 */
public class SetJobParametersRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobID jobID;
	final JobParameterList jobParamList;

	public SetJobParametersRequest(ConnectionID connectionID, JobID jobID, JobParameterList jobParamList) {
		this.connectionID = connectionID;
		this.jobID = jobID;
		this.jobParamList = jobParamList;
	}
}
