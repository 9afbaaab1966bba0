/*
 * Service as a store record; the inherited GetXMLDoc stores it as a plain ServiceInfo copy.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.ServiceInfo;

/** A service as a store record; new dbServiceInfo() is a query by name. */
public class dbServiceInfo extends ServiceInfo implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbServiceInfo() {
	}

	public dbServiceInfo(ServiceInfo serviceInfo, boolean full) {
		copy(serviceInfo);
	}
}
