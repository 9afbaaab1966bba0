/*
 * Declares no fields; only the inherited result code is returned.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteJob.
 */
public class DeleteJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
