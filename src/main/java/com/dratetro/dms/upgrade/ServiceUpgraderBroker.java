/*
 * Reconciles every stored profile of one service with the service's current input parameters.
 * resolveProfiles lists the profiles and reads the inputs, then resolveProfile edits each
 * profile's parameter list in place, and only changed profiles are written back with
 * UpdateProfile. Both reads must succeed first; otherwise no profile is touched.
 */
package com.dratetro.dms.upgrade;

import com.dratetro.dms.broker.Broker;
import com.dratetro.dms.broker.IProfiles;
import com.dratetro.dms.broker.IServices;
import com.dratetro.dms.utils.BrokerInternalConnectionID;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterList;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ServiceParameterList;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Brings the stored profiles of an upgraded service in line with the service's new input
 * parameters. It works as the broker itself, through the broker-internal connection.
 */
public class ServiceUpgraderBroker {

	private static final Logger logger = Logger.getLogger( ServiceUpgraderBroker.class.getPackage().getName() );

	// AddProfile adds the priority itself, so a profile keeps it though it is no service input.
	private static final String PRIORITY = "Priority";

	private final IServices services;
	private final IProfiles profiles;
	private final String serviceName;

	public ServiceUpgraderBroker(IServices services, IProfiles profiles, String serviceName) {
		this.services = services;
		this.profiles = profiles;
		this.serviceName = serviceName;
	}

	/**
	 * Drops from each profile the parameters that are no longer inputs (keeping Priority) and adds,
	 * in profile sub-job "0", the inputs it lacks; a changed profile is updated. A failed call is
	 * logged and the rest goes on.
	 */
	public void resolveProfiles() {
		ConnectionID id = BrokerInternalConnectionID.BROKER_INTERNAL_ID;
		Vector<Profile> profileList = new Vector<Profile>();
		DMSResult result = profiles.ListProfilesInfo(id, serviceName, profileList);
		// Logged at info, not severe: a failed listing is treated as having nothing to resolve.
		if (!result.equals(DMSResult.errNone)) {
			logger.info("resolveProfiles(" + serviceName + "): no profiles to resolve, " + result);
			return;
		}
		ServiceParameterList inputs = new ServiceParameterList();
		result = services.GetServiceInputParameterList(id, serviceName, inputs);
		if (!result.equals(DMSResult.errNone)) {
			logger.severe("resolveProfiles(" + serviceName + "): cannot read the input parameters, " + result);
			return;
		}
		for (Profile profile : profileList) {
			// Unchanged profiles are not written, so a run without parameter differences makes no
			// updates.
			if (resolveProfile(profile, inputs)) {
				result = profiles.UpdateProfile(id, serviceName, profile.getName(), profile);
				if (!result.equals(DMSResult.errNone)) {
					logger.severe("resolveProfiles(" + serviceName + "): cannot update profile " + profile.getName() + ", " + result);
				}
			}
		}
	}

	/** Returns true when the profile's parameters changed. */
	private boolean resolveProfile(Profile profile, ServiceParameterList inputs) {
		boolean changed = false;
		ParameterList params = profile.getParameters();
		// Walks backwards so that removing index i does not shift the elements still to visit.
		for (int i = params.size() - 1; i >= 0; i--) {
			String name = params.elementAt(i).getName();
			// Priority is matched ignoring case; any other name is kept only while the inputs
			// contain it.
			if (!PRIORITY.equalsIgnoreCase(name) && inputs.CountInstances(name) == 0) {
				params.remove(i);
				changed = true;
			}
		}
		for (int i = 0; i < inputs.size(); i++) {
			Parameter input = inputs.elementAt(i);
			// Inputs named by Broker.isLeftOutOfProfiles are never added, and an input is added
			// only when the profile lacks it; for example, inputs A and B with profile parameters
			// A, X and Priority end as A, Priority, B.
			if (!Broker.isLeftOutOfProfiles(input.getName()) && params.CountInstances(input.getName()) == 0) {
				Parameter added = new Parameter();
				// The added parameter is a copy, so the profile does not share the Parameter
				// object with the input list.
				added.copy(input);
				added.setProfileSubJobID("0");
				params.addElement(added);
				changed = true;
			}
		}
		return changed;
	}
}
