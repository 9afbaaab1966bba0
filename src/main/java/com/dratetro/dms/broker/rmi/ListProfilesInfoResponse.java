/*
 * Holds the profile list; createProfileInfoList returns the stored object itself, or null until it
 * is assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ProfileList;

/**
 * Response of RemoteBroker.ListProfilesInfo: the profiles.
 */
public class ListProfilesInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	ProfileList profileInfoList;

	public ProfileList createProfileInfoList() {
		return profileInfoList;
	}
}
