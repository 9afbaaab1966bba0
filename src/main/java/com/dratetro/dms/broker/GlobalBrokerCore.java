/*
 * Holds static helpers only; the port is read from the system properties afresh on each call.
 */
package com.dratetro.dms.broker;

import java.rmi.registry.Registry;

/**
 * Settings shared by the broker server and its clients.
 */
public class GlobalBrokerCore {

	/**
	 * The first RMI registry port: the system property com.dratetro.dms.broker.rmi.port, 1099 when
	 * it is not set.
	 */
	public static int getInitialRMIPort() {
		// A value that is not a valid integer also yields 1099, since Integer.getInteger falls
		// back to the default.
		return Integer.getInteger("com.dratetro.dms.broker.rmi.port", Registry.REGISTRY_PORT);
	}
}
