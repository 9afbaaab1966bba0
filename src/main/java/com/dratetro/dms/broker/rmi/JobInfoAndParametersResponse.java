/*
 * Pairs a public job info field with a package-visible parameter list. createParameterList returns
 * the stored list itself rather than building one, so the caller and the response share it, and
 * the result is null if it was never set.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;

/**
 * Base of the responses that carry a job's information and parameter list:
 * AcceptRequestResponse, AcceptResultsResponse.
 */
public abstract class JobInfoAndParametersResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public JobInfo jobInfo;
	JobParameterList parameterList;

	public JobParameterList createParameterList() {
		return parameterList;
	}
}
