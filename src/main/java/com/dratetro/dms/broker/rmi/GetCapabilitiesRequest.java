/*
 * Asks for one provider's capabilities, naming its service and the provider, together with the
 * caller's connection.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetCapabilities.
 */
public class GetCapabilitiesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	/**
	 * Both names are strings in service-then-provider order, and neither is checked here.
	 */
	final String providerName;

	public GetCapabilitiesRequest(ConnectionID connectionID, String serviceName, String providerName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.providerName = providerName;
	}
}
