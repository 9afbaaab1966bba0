/*
 * Stores the service info list; createServiceList returns the stored object itself, or null until
 * it is assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ServiceInfoList;

/**
 * Response of RemoteBroker.ListServicesInfo: the services.
 */
public class ListServicesInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	ServiceInfoList serviceList;

	public ServiceInfoList createServiceList() {
		return serviceList;
	}
}
