/*
 * Profiles are named by service name plus profile name, and each answer goes into a Vector or
 * Profile the caller passes in.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Profile;
import java.util.Vector;

/**
 * Profiles of a service.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface IProfiles {

	/**
	 * ListProfiles gives profile names as Strings, while ListProfilesInfo gives whole Profile
	 * objects.
	 */
	DMSResult ListProfiles(ConnectionID connectionID, String serviceName, Vector<String> IDList);

	DMSResult ListProfilesInfo(ConnectionID connectionId, String serviceName, Vector<Profile> profileList);

	DMSResult GetProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile);

	/**
	 * AddProfile and UpdateProfile take the same arguments, so only the method chosen tells the
	 * two apart.
	 */
	DMSResult AddProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile);

	DMSResult UpdateProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile);

	DMSResult DeleteProfile(ConnectionID connectionId, String serviceName, String profileName);
}
