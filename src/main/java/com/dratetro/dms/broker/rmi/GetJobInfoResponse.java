/*
 * Returns the job's information in a public field, which is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.JobInfo;

/**
 * Response of RemoteBroker.GetJobInfo: the job information.
 */
public class GetJobInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public JobInfo jobInfo;
}
