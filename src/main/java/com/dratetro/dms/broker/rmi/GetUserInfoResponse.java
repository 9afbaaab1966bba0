/*
 * Holds the user information in a public field, which stays null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.UserInfo;

/**
 * Response of RemoteBroker.GetUserInfo: the user information.
 */
public class GetUserInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public UserInfo info;
}
