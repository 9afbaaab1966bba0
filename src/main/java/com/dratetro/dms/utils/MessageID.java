/*
 * Stores a random UUID text in the inherited iID field when created.
 */
package com.dratetro.dms.utils;

import java.util.UUID;

/** Identifies a message; a new MessageID carries a fresh unique id. */
public class MessageID extends TextID {

	private static final long serialVersionUID = 1L;

	public MessageID() {
		iID = UUID.randomUUID().toString();
	}
}
