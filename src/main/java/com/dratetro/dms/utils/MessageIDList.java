/*
 * Adds nothing to DMSList; its class alone marks the list as holding message ids.
 */
package com.dratetro.dms.utils;

/** A list of message ids sent to a client. */
public class MessageIDList extends DMSList<MessageID> {

	private static final long serialVersionUID = 1L;
}
