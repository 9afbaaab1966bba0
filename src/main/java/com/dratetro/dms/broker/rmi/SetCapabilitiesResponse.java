/*
 * Declares nothing beyond its serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetCapabilities.
 */
public class SetCapabilitiesResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
