/*
 * Carries a connection ID, a service name and two parameter lists of the same type, one for input
 * and one for output.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ServiceParameterList;
import java.io.Serializable;

/**
 * Request of RemoteBroker.SetServiceParameterList.
 */
public class SetSParamRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final String serviceName;
	final ServiceParameterList inputParameterList;
	final ServiceParameterList outputParameterList;

	/**
	 * Input comes before output in the argument order, and because both lists have the same type,
	 * passing them the other way round compiles without complaint. Both lists are stored by
	 * reference.
	 */
	public SetSParamRequest(ConnectionID connectionID, String serviceName, ServiceParameterList inputParameterList, ServiceParameterList outputParameterList) {
		this.connectionID = connectionID;
		this.serviceName = serviceName;
		this.inputParameterList = inputParameterList;
		this.outputParameterList = outputParameterList;
	}
}
