/*
 * Stores a job info list; createJobInfoList returns that same list, or null when unassigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobInfoList;

/**
 * Response of RemoteBroker.ListJobsInfo: the matching jobs.
 */
public class ListJobsInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	JobInfoList jobInfoList;

	public JobInfoList createJobInfoList() {
		return jobInfoList;
	}
}
