/*
 * Returns only the inherited result code; there is no payload.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ChangePassword.
 */
public class ChangePasswordResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
