/*
 * Adds no fields; its content comes from its parent class.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.CancelJobs.
 */
public class CancelJobsResponse extends ResultsMapResponse {

	private static final long serialVersionUID = 1L;
}
