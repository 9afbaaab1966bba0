/*
 * Adds nothing but its serialization version; the class itself identifies the reply.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.KickOffJob.
 */
public class KickOffJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
