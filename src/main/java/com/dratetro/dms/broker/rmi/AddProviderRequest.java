/*
 * Bundles a connection, the owning service's name, the provider's name, type and version, and its
 * information into one serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ProviderInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AddProvider.
 */
public class AddProviderRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	final String providerName;
	final String providerType;
	final String providerVersion;
	final ProviderInfo providerInfo;

	/**
	 * Stores the arguments in declaration order with no validation. Four of them are strings, so
	 * swapping serviceName, providerName, providerType or providerVersion at the call site still
	 * compiles.
	 */
	public AddProviderRequest(ConnectionID connectionID, String serviceName, String providerName, String providerType, String providerVersion, ProviderInfo providerInfo) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.providerName = providerName;
		this.providerType = providerType;
		this.providerVersion = providerVersion;
		this.providerInfo = providerInfo;
	}
}
