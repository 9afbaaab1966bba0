/*
 * Returns the job's parameters as a list held in a package-private field.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobParameterList;

/**
 * Response of RemoteBroker.GetJobParams: the job parameters.
 */
public class GetJobParamsResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	JobParameterList parameterList;

	/**
	 * Returns the stored list itself and creates nothing; null when unset.
	 */
	public JobParameterList createParameterList() {
		return parameterList;
	}
}
