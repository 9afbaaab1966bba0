/*
 * Carries a connection ID and a user name as one serializable object; the constructor sets both
 * final fields, and code in this package reads them directly.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetUserInfo.
 */
public class GetUserInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String userName;

	public GetUserInfoRequest(ConnectionID connectionID, String userName) {
		this.connectionID = connectionID;
		this.userName = userName;
	}
}
