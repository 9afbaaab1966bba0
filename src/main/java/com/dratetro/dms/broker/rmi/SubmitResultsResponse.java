/*
 * The reply to SubmitResults adds no fields; brokerRMI sets only the inherited dmsresult.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SubmitResults.
 */
public class SubmitResultsResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
