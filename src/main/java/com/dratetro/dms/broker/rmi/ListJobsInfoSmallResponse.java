/*
 * Offers two stored fields: the matching-record count, kept as a NameList rather than a number,
 * and the job list. Both getters return the fields as they are, null if unassigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobInfoList;
import com.dratetro.dms.utils.NameList;

/**
 * Response of RemoteBroker.ListJobsInfoSmall: the count of matching records and the jobs.
 */
public class ListJobsInfoSmallResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	NameList matchingRecordsCount;
	JobInfoList jobInfoList;

	public NameList getMatchingRecordsCount() {
		return matchingRecordsCount;
	}

	public JobInfoList createJobInfoList() {
		return jobInfoList;
	}
}
