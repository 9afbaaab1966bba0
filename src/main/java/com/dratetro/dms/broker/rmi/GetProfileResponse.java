/*
 * Returns the requested profile through a method; the field itself is package-private.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.Profile;

/**
 * Response of RemoteBroker.GetProfile: the profile.
 */
public class GetProfileResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	Profile profile;

	/**
	 * Returns the stored profile itself and creates nothing; null when unset.
	 */
	public Profile createProfile() {
		return profile;
	}
}
