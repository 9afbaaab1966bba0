/*
 * Reuses the inherited message ID list and adds only the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListMessages.
 */
public class ListMessagesResponse extends MessageListResponse {

	private static final long serialVersionUID = 1L;
}
