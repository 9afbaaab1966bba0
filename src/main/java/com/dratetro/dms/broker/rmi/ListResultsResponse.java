/*
 * Adds only a serialization version to the job ID list it inherits.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListResults.
 */
public class ListResultsResponse extends JobIDListResponse {

	private static final long serialVersionUID = 1L;
}
