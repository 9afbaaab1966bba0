/*
 * Wraps a lone connection ID, set by the constructor and readable only inside this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListResults.
 */
public class ListResultsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListResultsRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
