/*
 * Holds nothing but a connection ID, set by the constructor and readable only within this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListMyMessages.
 */
public class ListMyMessagesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListMyMessagesRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
