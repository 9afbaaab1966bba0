/*
 * Only the inherited result code comes back from cancelling one job.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.CancelJob.
 */
public class CancelJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
