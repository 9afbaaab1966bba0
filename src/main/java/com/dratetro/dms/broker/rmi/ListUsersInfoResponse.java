/*
 * Stores the user info list; createUserList returns the stored object itself, null if never
 * assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.UserInfoList;

/**
 * Response of RemoteBroker.ListUsersInfo: the users.
 */
public class ListUsersInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	UserInfoList userList;

	public UserInfoList createUserList() {
		return userList;
	}
}
