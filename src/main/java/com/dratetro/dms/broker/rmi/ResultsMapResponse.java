/*
 * Maps each job string to a DMSResult; createResultsMap returns the stored HashMap itself, typed
 * as a Map, or null if it was never assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.DMSResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the responses that carry one result per job:
 * CancelJobsResponse, DeleteJobsResponse.
 */
public abstract class ResultsMapResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	HashMap<String, DMSResult> resultsMap;

	public Map<String, DMSResult> createResultsMap() {
		return resultsMap;
	}
}
