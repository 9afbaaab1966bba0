/*
 * Holds only a connection ID; the constructor assigns the final field, and code in this package
 * reads it.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListServicesInfo.
 */
public class ListServicesInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListServicesInfoRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
