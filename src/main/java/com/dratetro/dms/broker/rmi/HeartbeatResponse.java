/*
 * Declares no fields of its own beyond the serialization version constant.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.Heartbeat.
 */
public class HeartbeatResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
