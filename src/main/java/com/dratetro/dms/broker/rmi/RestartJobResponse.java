/*
 * Declares just its serialization version and carries no data of its own.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.RestartJob.
 */
public class RestartJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
