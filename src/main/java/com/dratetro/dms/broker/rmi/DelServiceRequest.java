/*
 * Names a service to delete, sent with the caller's connection in one serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.DeleteService.
 */
public class DelServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * A plain string, not checked here for null or empty.
	 */
	final String serviceName;

	public DelServiceRequest(ConnectionID connectionID, String serviceName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
	}
}
