/*
 * Takes its message ID list from the parent and declares only a serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListMyMessages.
 */
public class ListMyMessagesResponse extends MessageListResponse {

	private static final long serialVersionUID = 1L;
}
