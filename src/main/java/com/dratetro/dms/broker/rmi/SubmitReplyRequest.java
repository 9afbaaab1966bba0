/*
 * Groups a connection ID, the ID of the message being answered and a MessageInfo. The constructor
 * sets all three final fields once and keeps the objects by reference.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SubmitReply.
 */
public class SubmitReplyRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final MessageID msgID;
	final MessageInfo msgInfo;

	public SubmitReplyRequest(ConnectionID connectionID, MessageID msgID, MessageInfo msgInfo) {
		this.connectionID = connectionID;
		this.msgID = msgID;
		this.msgInfo = msgInfo;
	}
}
