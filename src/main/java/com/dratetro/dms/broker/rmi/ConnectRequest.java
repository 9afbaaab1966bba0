/*
 * Carries only the connection details: unlike most requests it has no connection identifier,
 * because the connect call is what returns one.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.Connect.
 */
public class ConnectRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionInfo info;

	public ConnectRequest(ConnectionInfo info) {
		this.info = info;
	}
}
