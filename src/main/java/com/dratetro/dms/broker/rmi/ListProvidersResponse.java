/*
 * Inherits the provider name list untouched and adds only the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListProviders.
 */
public class ListProvidersResponse extends ProviderListResponse {

	private static final long serialVersionUID = 1L;
}
