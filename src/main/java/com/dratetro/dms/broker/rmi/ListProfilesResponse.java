/*
 * Stores the profile names; createProfileList returns that reference unchanged, or null when
 * unset.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.NameList;

/**
 * Response of RemoteBroker.ListProfiles: the profile names.
 */
public class ListProfilesResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	NameList profileList;

	public NameList createProfileList() {
		return profileList;
	}
}
