/*
 * Returns the broker's settings as a map from string keys to string values.
 */
package com.dratetro.dms.broker.rmi;

import java.util.HashMap;
import java.util.Map;

/**
 * Response of RemoteBroker.GetBrokerSettings: the settings.
 */
public class GetBrokerSettingsResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	HashMap<String, String> brokerSettingsMap;

	/**
	 * Hands out the stored map itself, so a caller's changes alter the map held by this response;
	 * returns null if the field was never set.
	 */
	public Map<String, String> getBrokerSettingsMap() {
		return brokerSettingsMap;
	}
}
