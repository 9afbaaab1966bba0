/*
 * Holds only a connection ID, assigned once by the constructor and visible only to this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListConnectedServices.
 */
public class ListConSrvcsReq implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public ListConSrvcsReq(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
