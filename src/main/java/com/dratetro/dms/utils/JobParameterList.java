/*
 * Adds a job id to ParameterList; the no-argument constructor leaves the id null until setJobID is
 * called.
 */
package com.dratetro.dms.utils;

/** The parameters (or results) of one job, tagged with the job's id. */
public class JobParameterList extends ParameterList {

	private static final long serialVersionUID = 1L;

	private JobID iJobID;

	public JobParameterList() {
	}

	public JobParameterList(JobID jobID) {
		iJobID = jobID;
	}

	public JobID getJobID() { return iJobID; }
	public void setJobID(JobID jobID) { iJobID = jobID; }
}
