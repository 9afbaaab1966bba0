/*
 * Returns the capability parameter list, reached through a method rather than a public field.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.CapabilitiesParameterList;

/**
 * Response of RemoteBroker.GetCapabilities: the capabilities.
 */
public class GetCapabilitiesResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	CapabilitiesParameterList parameterList;

	/**
	 * Returns the stored list itself and builds nothing new; the result is null when the field was
	 * never set.
	 */
	public CapabilitiesParameterList createParameterList() {
		return parameterList;
	}
}
