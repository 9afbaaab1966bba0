/*
 * Returns the connection identifier that the other requests in this package carry as their first
 * field.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;

/**
 * Response of RemoteBroker.Connect: the new connection ID.
 */
public class ConnectResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public ConnectionID id;
}
