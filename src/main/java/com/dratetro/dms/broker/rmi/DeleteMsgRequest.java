/*
 * Sends a connection and the identifier of one message to delete in a single serializable request.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.MessageID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.DeleteMessage.
 */
public class DeleteMsgRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * Stored as given; a null identifier is not caught here and is sent on unchanged.
	 */
	final MessageID msgID;

	public DeleteMsgRequest(ConnectionID connectionID, MessageID msgID) {
		this.connectionID = connectionID;
		this.msgID = msgID;
	}
}
