/*
 * Couples a connection ID with a service name; both final fields are assigned only by the
 * constructor and read from this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListProfilesInfo.
 */
public class ListProfilesInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;

	public ListProfilesInfoRequest(ConnectionID connectionID, String serviceName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
	}
}
