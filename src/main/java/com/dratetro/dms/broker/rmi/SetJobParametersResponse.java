/*
 * Declares only its serialization version and carries no payload.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetJobParams.
 */
public class SetJobParametersResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
