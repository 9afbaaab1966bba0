/*
 * Provider as a store record; the inherited GetXMLDoc stores it as a plain ProviderInfo.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.ProviderInfo;

/** A provider as a store record; new dbProviderInfo() is a query by service and provider name. */
public class dbProviderInfo extends ProviderInfo implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbProviderInfo() {
		// Clears the provider name so that an empty query filters by service alone until a name is
		// set.
		setProviderName(null);
	}

	public dbProviderInfo(ProviderInfo providerInfo, boolean full) {
		copy(providerInfo);
	}
}
