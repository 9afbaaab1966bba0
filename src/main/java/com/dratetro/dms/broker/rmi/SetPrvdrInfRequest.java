/*
 * Carries a connection ID, a service name, a provider name and a ProviderInfo, all fixed by the
 * constructor. The service and provider names are both Strings, so swapping them still compiles.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ProviderInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetProviderInfo.
 */
public class SetPrvdrInfRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	final String providerName;
	final ProviderInfo providerInfo;

	public SetPrvdrInfRequest(ConnectionID connectionID, String serviceName, String providerName, ProviderInfo providerInfo) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.providerName = providerName;
		this.providerInfo = providerInfo;
	}
}
