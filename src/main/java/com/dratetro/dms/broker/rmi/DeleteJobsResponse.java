/*
 * Adds no fields; its content is inherited from its parent class.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteJobs.
 */
public class DeleteJobsResponse extends ResultsMapResponse {

	private static final long serialVersionUID = 1L;
}
