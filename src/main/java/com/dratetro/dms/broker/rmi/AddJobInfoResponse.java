/*
 * Only the inherited result code comes back; there is no other payload.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddToJobInfo.
 */
public class AddJobInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
