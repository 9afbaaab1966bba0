/*
 * Maps each job string to a state string; createJobStatesMap returns the stored HashMap itself,
 * typed as a Map, or null if unset.
 */
package com.dratetro.dms.broker.rmi;

import java.util.HashMap;
import java.util.Map;

/**
 * Response of RemoteBroker.ListJobStates: the state of each job.
 */
public class ListJobStatesResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	HashMap<String, String> jobStatesMap;

	public Map<String, String> createJobStatesMap() {
		return jobStatesMap;
	}
}
