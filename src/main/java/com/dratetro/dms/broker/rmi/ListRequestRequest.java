/*
 * Carries a connection ID and a request count; the count is stored as a String, and this class
 * neither parses nor checks it.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListRequests.
 */
public class ListRequestRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String requestsCount;

	public ListRequestRequest(ConnectionID connectionID, String requestsCount) {
		this.connectionID = connectionID;
		this.requestsCount = requestsCount;
	}
}
