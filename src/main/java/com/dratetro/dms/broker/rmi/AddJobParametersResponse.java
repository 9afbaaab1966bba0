/*
 * Returns only the inherited result code and declares no fields of its own.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddJobParameters.
 */
public class AddJobParametersResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
