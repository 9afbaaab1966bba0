/*
 * Groups a connection ID, a user name and a UserInfo; the constructor sets all three final fields,
 * keeping the UserInfo by reference rather than copying it.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.UserInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetUserInfo.
 */
public class SetUserInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String userName;
	final UserInfo userInfo;

	public SetUserInfoRequest(ConnectionID connectionID, String userName, UserInfo userInfo) {
		this.connectionID = connectionID;
		this.userName = userName;
		this.userInfo = userInfo;
	}
}
