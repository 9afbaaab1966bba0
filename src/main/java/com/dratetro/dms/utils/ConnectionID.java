/*
 * Stores a random UUID text in the inherited iID field when constructed, and getID returns it.
 */
package com.dratetro.dms.utils;

import java.util.UUID;

/** Identifies one live connection; a new ConnectionID carries a fresh unique id. */
public class ConnectionID extends TextID {

	private static final long serialVersionUID = 1L;

	public ConnectionID() {
		iID = UUID.randomUUID().toString();
	}

	public String getID() {
		return iID;
	}
}
