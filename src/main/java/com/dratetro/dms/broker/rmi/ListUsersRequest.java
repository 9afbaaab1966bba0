/*
 * Holds only a connection ID, assigned by the constructor and read inside this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListUsers.
 */
public class ListUsersRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListUsersRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
