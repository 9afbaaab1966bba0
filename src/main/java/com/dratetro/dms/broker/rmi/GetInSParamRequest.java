/*
 * Requests a named service's input parameter list, sent with the caller's connection as one
 * serializable object.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetServiceInputParameterList.
 */
public class GetInSParamRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * A plain string, stored without a null or empty check.
	 */
	final String serviceName;

	public GetInSParamRequest(ConnectionID connectionID, String serviceName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
	}
}
