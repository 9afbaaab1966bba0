/*
 * Holds one process-wide ConnectionID, created once when the class loads, so every internal call
 * shares the same id.
 */
package com.dratetro.dms.utils;

/** The connection ID the broker uses when it calls its own methods without a remote connection. */
public class BrokerInternalConnectionID {

	public static final ConnectionID BROKER_INTERNAL_ID = new ConnectionID();

	private BrokerInternalConnectionID() {
	}
}
