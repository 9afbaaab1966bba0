/*
 * Packs a connection ID with a service name; the constructor assigns both final fields, and they
 * are read from within this package.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListConnectedProviders.
 */
public class ListConPrvdrsReq implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;

	public ListConPrvdrsReq(ConnectionID connectionID, String serviceName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
	}
}
