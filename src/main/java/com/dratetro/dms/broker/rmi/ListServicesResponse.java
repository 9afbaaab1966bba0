/*
 * Holds the service names; createServiceList returns that same stored list, or null when unset.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.NameList;

/**
 * Response of RemoteBroker.ListServices: the service names.
 */
public class ListServicesResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	NameList serviceList;

	public NameList createServiceList() {
		return serviceList;
	}
}
