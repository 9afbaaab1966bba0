/*
 * Adds no fields beyond the serialization version it declares.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.PurgeJobs.
 */
public class PurgeJobsResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
