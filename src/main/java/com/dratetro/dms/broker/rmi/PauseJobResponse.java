/*
 * Declares only a serialization version; the class alone marks the reply.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.PauseJob.
 */
public class PauseJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
