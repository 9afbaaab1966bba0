/*
 * Inherits its provider name list unchanged and adds only the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListConnectedProviders.
 */
public class ListConPrvdrsResp extends ProviderListResponse {

	private static final long serialVersionUID = 1L;
}
