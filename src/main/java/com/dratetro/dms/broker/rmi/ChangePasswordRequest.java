/*
 * Sends a connection, a user's name and the password to set, all in one serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.Password;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ChangePassword.
 */
public class ChangePasswordRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String userName;
	final Password password;

	/**
	 * Stores all three as given; no check is made that userName is non-null or non-empty.
	 */
	public ChangePasswordRequest(ConnectionID connectionID, String userName, Password password) {
		this.connectionID = connectionID;
		this.userName = userName;
		this.password = password;
	}
}
