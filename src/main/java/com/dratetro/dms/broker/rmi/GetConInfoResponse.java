/*
 * Returns the requested connection's details in a public field, which is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionInfo;

/**
 * Response of RemoteBroker.GetConnectionInfo: the connection information.
 */
public class GetConInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public ConnectionInfo info;
}
