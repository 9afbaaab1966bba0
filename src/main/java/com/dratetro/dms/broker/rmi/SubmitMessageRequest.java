/*
 * Groups a connection ID, a Recipient and a MessageInfo. The constructor assigns each final field
 * once and keeps both objects by reference, and code in this package reads them directly.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.Recipient;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SubmitMessage.
 */
public class SubmitMessageRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final Recipient recipient;
	final MessageInfo msgInfo;

	public SubmitMessageRequest(ConnectionID connectionID, Recipient recipient, MessageInfo msgInfo) {
		this.connectionID = connectionID;
		this.recipient = recipient;
		this.msgInfo = msgInfo;
	}
}
