/*
 * Holds a service profile's parameters and a record of connected providers, kept as a count plus a
 * '|'-joined name list. buildSubJobs groups the parameters by their sub-job id.
 * AddProviderConnection appends a name and raises the count. RemoveProviderConnection and
 * RemoveProvider go through removeName, which drops one name and lowers the count, so the count
 * and the name list stay in step.
 */
package com.dratetro.dms.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named set of parameters for a service. Each parameter belongs to a profile sub-job; a batch
 * submitted with the profile runs each item once per sub-job. The profile also counts the connected
 * providers that can serve it and keeps their names, '|'-separated.
 */
public class Profile extends DMSBase {

	private static final long serialVersionUID = 1L;

	private String iServiceName;
	private String iName;
	public ParameterList iParams = new ParameterList();
	/**
	 * Every change replaces it with a new SimpleInteger rather than altering it, so a reference
	 * taken earlier keeps the old count.
	 */
	public SimpleInteger iCompatibleConnectedProviders = new SimpleInteger(0);
	public String iConnectedProviderNames = "";
	private boolean iDeleted;

	public String getName() { return iName; }
	public void setName(String name) { iName = name; }
	public String getServiceName() { return iServiceName; }
	public void setServiceName(String serviceName) { iServiceName = serviceName; }
	public ParameterList getParameters() { return iParams; }
	public void setParameters(ParameterList params) { iParams = params; }
	public void SetDeletedFlag(boolean deleted) { iDeleted = deleted; }

	/** One ParameterList per profile sub-job, in the order the sub-jobs first appear. */
	public Vector<ParameterList> buildSubJobs() {
		Map<String, ParameterList> subJobs = new LinkedHashMap<String, ParameterList>();
		for (Parameter parameter : iParams.iList) {
			// The LinkedHashMap keeps first-seen order. Sub-job ids "1", "0", "1" give two lists:
			// the list for "1" comes first and holds two parameters.
			subJobs.computeIfAbsent(parameter.getProfileSubJobID(), id -> new ParameterList()).addElement(parameter);
		}
		return new Vector<ParameterList>(subJobs.values());
	}

	/** Drops every connection of this provider. */
	public void RemoveProvider(String provider) {
		// Each pass drops one name. Names "a|b|a" with provider "a" leave "b" and lower the count
		// by two.
		while (removeName(provider)) {
			// one name per connection
		}
	}

	/** Counts one more connection of this provider. */
	public void AddProviderConnection(String provider) {
		iConnectedProviderNames = iConnectedProviderNames.length() == 0 ? provider : iConnectedProviderNames + "|" + provider;
		iCompatibleConnectedProviders = new SimpleInteger(iCompatibleConnectedProviders.intValue() + 1);
	}

	/** Counts one connection of this provider less. */
	public void RemoveProviderConnection(String provider) {
		removeName(provider);
	}

	private boolean removeName(String provider) {
		// Names are matched whole, so removing "ab" leaves "abc", and only the first matching
		// entry goes.
		Vector<String> names = new Vector<String>(java.util.Arrays.asList(iConnectedProviderNames.split("\\|")));
		boolean removed = names.remove(provider);
		if (removed) {
			iConnectedProviderNames = String.join("|", names);
			iCompatibleConnectedProviders = new SimpleInteger(iCompatibleConnectedProviders.intValue() - 1);
		}
		return removed;
	}
}
