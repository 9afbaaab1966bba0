/*
 * Declares no fields; only the inherited result code comes back.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteUser.
 */
public class DeleteUserResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
