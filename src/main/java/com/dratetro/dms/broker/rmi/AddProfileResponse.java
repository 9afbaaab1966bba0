/*
 * Carries no data beyond the inherited result code of the profile call.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddProfile.
 */
public class AddProfileResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
