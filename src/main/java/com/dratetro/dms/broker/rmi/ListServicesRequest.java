/*
 * Wraps a single connection ID, fixed by the constructor and visible only within this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListServices.
 */
public class ListServicesRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListServicesRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
