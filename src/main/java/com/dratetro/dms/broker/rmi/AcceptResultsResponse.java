/*
 * Declares no fields of its own; its whole content is inherited.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AcceptResults.
 */
public class AcceptResultsResponse extends JobInfoAndParametersResponse {

	private static final long serialVersionUID = 1L;
}
