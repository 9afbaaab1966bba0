/*
 * Unlike the other broker interfaces, its one call takes no ConnectionID; the caller passes a map
 * that receives the settings as string pairs.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.DMSResult;
import java.util.HashMap;

/**
 * Reading the broker settings.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface IBrokerSettings {

	DMSResult GetBrokerSettings(HashMap<String, String> settings);
}
