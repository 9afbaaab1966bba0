/*
 * Every call answers with a DMSResult, and the ID and info arguments are caller-owned objects;
 * ProxyExample passes a fresh ConnectionID to Connect and reuses it up to Disconnect.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;

/**
 * Connecting to the broker: the calls that open, keep alive, inspect and close a connection.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface ConnectionRegistry {

	DMSResult Connect(ConnectionID connectionID, ConnectionInfo connectionInfo);

	DMSResult Disconnect(ConnectionID conID);

	DMSResult Heartbeat(ConnectionID conID);

	/**
	 * Takes two IDs: the caller's own connection, and the one it asks about.
	 */
	DMSResult GetConnectionInfo(ConnectionID connectionID, ConnectionID targetConnectionID, ConnectionInfo connectionInfo);
}
