/*
 * Groups the connection, a service name, a profile name and the profile itself into one
 * serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.Profile;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AddProfile.
 */
public class AddProfileRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * Both names are plain strings, and nothing here checks them for null, empty or duplicate
	 * values.
	 */
	final String serviceName;
	final String profileName;
	final Profile profile;

	public AddProfileRequest(ConnectionID connectionID, String serviceName, String profileName, Profile profile) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.profileName = profileName;
		this.profile = profile;
	}
}
