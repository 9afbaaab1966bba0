/*
 * Carries only the inherited result code of the provider removal.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteProvider.
 */
public class DelProviderResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
