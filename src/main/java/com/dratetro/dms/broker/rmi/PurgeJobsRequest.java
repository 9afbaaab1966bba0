/*
 * Carries a connection ID and three filter values. The user name, service name and state are
 * public final, while the connection ID is visible only within this package; the int state is
 * stored unchecked, and both names are Strings, so swapped arguments still compile.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.PurgeJobs.
 */
public class PurgeJobsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	public final String userName;
	public final String serviceName;
	public final int state;

	public PurgeJobsRequest(ConnectionID connectionID, String userName, String serviceName, int state) {
		this.connectionID = connectionID;
		this.userName = userName;
		this.serviceName = serviceName;
		this.state = state;
	}
}
