/*
 * Adds only a serialization version and carries no data.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetProviderInfo.
 */
public class SetPrvdrInfResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
