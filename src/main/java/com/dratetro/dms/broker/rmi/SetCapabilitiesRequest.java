/*
 * Carries a connection ID, a service name, a provider name and a capabilities parameter list. The
 * constructor stores every argument by reference, so the list is shared with the caller. Its two
 * names are both Strings, so swapping them still compiles.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetCapabilities.
 */
public class SetCapabilitiesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	final String providerName;
	final CapabilitiesParameterList capabilities;

	public SetCapabilitiesRequest(ConnectionID connectionID, String serviceName, String providerName, CapabilitiesParameterList capabilities) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.providerName = providerName;
		this.capabilities = capabilities;
	}
}
