/*
 * Keeps the provider names in a package-visible field; createProviderList returns the stored list
 * itself, or null when unset.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.NameList;

/**
 * Base of the responses that carry the provider names:
 * ListConPrvdrsResp, ListProvidersResponse.
 */
public abstract class ProviderListResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	NameList providerList;

	public NameList createProviderList() {
		return providerList;
	}
}
