/*
 * Names a profile to delete by its service and profile names, sent with the caller's connection.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.DeleteProfile.
 */
public class DeleteProfileRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	/**
	 * Both names are strings passed in service-then-profile order; swapping them at the call site
	 * still compiles.
	 */
	final String profileName;

	public DeleteProfileRequest(ConnectionID connectionID, String serviceName, String profileName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.profileName = profileName;
	}
}
