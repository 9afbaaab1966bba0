package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.GetConnectionInfo.
 */
public class GetConInfoRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final ConnectionID userAndInfo;

	public GetConInfoRequest(ConnectionID connectionID, ConnectionID userAndInfo) {
		this.connectionID = connectionID;
		this.userAndInfo = userAndInfo;
	}
}
