/*
 * Sends a connection and one message identifier to read that message's details.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.MessageID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetMessageInfo.
 */
public class GetMsgInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * Stored as given, with no null check, and serialized with the rest of the request.
	 */
	final MessageID msgID;

	public GetMsgInfoRequest(ConnectionID connectionID, MessageID msgID) {
		this.connectionID = connectionID;
		this.msgID = msgID;
	}
}
