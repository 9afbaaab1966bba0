/*
 * Inherits its job ID list as is and adds only the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListJobs.
 */
public class ListJobsResponse extends JobIDListResponse {

	private static final long serialVersionUID = 1L;
}
