/*
 * Wraps only a connection ID in a serializable object; the constructor fixes the final field, and
 * code in this package reads it.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetVersion.
 */
public class GetVersionRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;

	public GetVersionRequest(ConnectionID connectionID) {
		this.connectionID = connectionID;
	}
}
