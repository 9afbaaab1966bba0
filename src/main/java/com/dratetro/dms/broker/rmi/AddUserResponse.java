/*
 * Declares nothing beyond the inherited result code.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddUser.
 */
public class AddUserResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
