/*
 * Pairs a connection ID with a MessageInfo; the constructor assigns both final fields once, and
 * code in this package reads them without accessors.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.MessageInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListMessages.
 */
public class ListMessagesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final MessageInfo msgInfo;

	public ListMessagesRequest(ConnectionID connectionID, MessageInfo msgInfo) {
		this.connectionID = connectionID;
		this.msgInfo = msgInfo;
	}
}
