/*
 * Holds just a connection ID, set once by the constructor and readable only from this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.Heartbeat.
 */
public class HeartbeatRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public HeartbeatRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
