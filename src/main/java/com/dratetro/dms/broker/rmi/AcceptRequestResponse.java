/*
 * Declares no fields; everything it returns comes from its parent class.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AcceptRequests.
 */
public class AcceptRequestResponse extends JobInfoAndParametersResponse {

	private static final long serialVersionUID = 1L;
}
