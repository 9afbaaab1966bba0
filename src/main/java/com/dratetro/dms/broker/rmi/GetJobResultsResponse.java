/*
 * Returns the results in the same JobParameterList type that the parameter calls use.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobParameterList;

/**
 * Response of RemoteBroker.GetJobResults: the job results.
 */
public class GetJobResultsResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	JobParameterList parameterList;

	/**
	 * Returns the stored list itself rather than a new one; null if it was never set.
	 */
	public JobParameterList createParameterList() {
		return parameterList;
	}
}
