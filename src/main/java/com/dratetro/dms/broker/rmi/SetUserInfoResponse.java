/*
 * Declares just the serialization version and no payload.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetUserInfo.
 */
public class SetUserInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
