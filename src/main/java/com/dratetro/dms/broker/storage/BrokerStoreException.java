/*
 * Checked exception for every store failure, carrying a message and the underlying SQL or I/O
 * cause.
 */
package com.dratetro.dms.broker.storage;

/** A failure of the broker's store. */
public class BrokerStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public BrokerStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
