/*
 * Returns the offline input parameter list through a method, in the same list type as the other
 * service parameter calls.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ServiceParameterList;

/**
 * Response of RemoteBroker.GetOfflineServiceInputParameterList: the parameter list.
 */
public class GetOffInSParamRes extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	ServiceParameterList parameterList;

	/**
	 * Returns the stored list itself and builds nothing new; null when unset.
	 */
	public ServiceParameterList createParameterList() {
		return parameterList;
	}
}
