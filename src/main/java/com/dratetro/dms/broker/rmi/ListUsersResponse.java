/*
 * Stores the user names; createUserList returns that reference as is, or null.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.NameList;

/**
 * Response of RemoteBroker.ListUsers: the user names.
 */
public class ListUsersResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	NameList userList;

	public NameList createUserList() {
		return userList;
	}
}
