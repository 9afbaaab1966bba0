/*
 * Keeps a message ID list in a package-visible field; createMessageList returns the stored
 * reference rather than a copy, and null if it was never assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.MessageIDList;

/**
 * Base of the responses that carry the message IDs:
 * ListMessagesResponse, ListMyMessagesResponse.
 */
public abstract class MessageListResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	MessageIDList messageList;

	public MessageIDList createMessageList() {
		return messageList;
	}
}
