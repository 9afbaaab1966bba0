/*
 * Requests a named service's offline input parameter list, sent with the caller's connection as
 * one serializable object.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetOfflineServiceInputParameterList.
 */
public class GetOffInSParamReq implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * A plain string, stored without a null or empty check.
	 */
	final String serviceName;

	public GetOffInSParamReq(ConnectionID connectionID, String serviceName) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
	}
}
