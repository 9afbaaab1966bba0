/*
 * Returns the service's information through a method; the field itself is package-private.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ServiceInfo;

/**
 * Response of RemoteBroker.GetServiceInfo: the service information.
 */
public class GetSrvcInfResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	ServiceInfo info;

	/**
	 * Returns the stored object itself and creates nothing; null when unset.
	 */
	public ServiceInfo createInfo() {
		return info;
	}
}
