/*
 * Carries just a connection ID; its final field is set once and read from this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListUsersInfo.
 */
public class ListUsersInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListUsersInfoRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
