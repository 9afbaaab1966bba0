/*
 * Ends a session, carrying only the connection identifier that the connect call returned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.Disconnect.
 */
public class DisconnectRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public DisconnectRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
