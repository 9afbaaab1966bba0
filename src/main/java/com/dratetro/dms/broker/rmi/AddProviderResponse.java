/*
 * Holds only the inherited result code; nothing else is returned.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddProvider.
 */
public class AddProviderResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
