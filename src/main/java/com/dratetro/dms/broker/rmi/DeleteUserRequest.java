/*
 * Names a user to delete, sent with the caller's connection in one serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.DeleteUser.
 */
public class DeleteUserRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * A plain string, not checked here for null or empty.
	 */
	final String userName;

	public DeleteUserRequest(ConnectionID connectionID, String userName) {
		this.connectionID = connectionID;
		this.userName = userName;
	}
}
