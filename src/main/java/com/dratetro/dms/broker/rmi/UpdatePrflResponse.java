/*
 * The reply to UpdateProfile adds no fields; brokerRMI sets only the inherited dmsresult.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.UpdateProfile.
 */
public class UpdatePrflResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
