/*
 * Wraps a single connection ID; the final field is set by the constructor and read inside this
 * package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListConnectedUsers.
 */
public class ListConUsersRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListConUsersRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
