/*
 * Returns just the inherited result code of the deletion.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteService.
 */
public class DelServiceResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
