/*
 * Asks about a connection that may differ from the caller's own: connectionID is the caller's,
 * targetConnectionID is the one described.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetConnectionInfo.
 */
public class GetConInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final ConnectionID targetConnectionID;

	/**
	 * Keep this argument order: both parameters are ConnectionID, so swapping them still compiles.
	 */
	public GetConInfoRequest(ConnectionID connectionID, ConnectionID targetConnectionID) {
		this.connectionID = connectionID;
		this.targetConnectionID = targetConnectionID;
	}
}
