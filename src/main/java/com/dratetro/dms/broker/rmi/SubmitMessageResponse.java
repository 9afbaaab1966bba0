/*
 * Holds no data besides the serialization version it declares.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SubmitMessage.
 */
public class SubmitMessageResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
