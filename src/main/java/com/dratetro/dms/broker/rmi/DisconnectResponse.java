/*
 * Returns only the inherited result code of the disconnect.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.Disconnect.
 */
public class DisconnectResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
