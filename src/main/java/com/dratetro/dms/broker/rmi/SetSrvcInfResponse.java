/*
 * Carries no payload; only the serialization version is declared.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetServiceInfo.
 */
public class SetSrvcInfResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
