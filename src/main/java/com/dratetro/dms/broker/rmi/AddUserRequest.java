/*
 * Packs a connection, a user name, a password and user information into one serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.UserInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AddUser.
 */
public class AddUserRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String userName;
	/**
	 * Like every field here, Password must itself be serializable, or writing the request fails
	 * with NotSerializableException.
	 */
	final Password password;
	final UserInfo userInfo;

	public AddUserRequest(ConnectionID connectionID, String userName, Password password, UserInfo userInfo) {
		this.connectionID = connectionID;
		this.userName = userName;
		this.password = password;
		this.userInfo = userInfo;
	}
}
