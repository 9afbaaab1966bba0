/*
 * The reply to SubmitReply adds no fields; brokerRMI sets only the inherited dmsresult.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SubmitReply.
 */
public class SubmitReplyResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
