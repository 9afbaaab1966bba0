/*
 * User as a store record; the inherited GetXMLDoc stores it as a plain UserInfo.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.UserInfo;

/** A user as a store record; new dbUserInfo() is a query by user name. */
public class dbUserInfo extends UserInfo implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbUserInfo() {
	}

	public dbUserInfo(UserInfo userInfo, boolean full) {
		copy(userInfo);
	}
}
