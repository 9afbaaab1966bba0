/*
 * Holds no data beyond its serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetServiceParameterList.
 */
public class SetSParamResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
