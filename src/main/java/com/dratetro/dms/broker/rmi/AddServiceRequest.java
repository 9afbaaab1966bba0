/*
 * Carries a connection, a service name and its prepared service information to the add-service
 * call in one serializable object.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ServiceInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AddService.
 */
public class AddServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * The name travels separately from serviceInfo, and nothing here checks that the two agree.
	 */
	final String serviceName;
	final ServiceInfo serviceInfo;

	public AddServiceRequest(ConnectionID connectionID, String serviceName, ServiceInfo serviceInfo) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.serviceInfo = serviceInfo;
	}
}
