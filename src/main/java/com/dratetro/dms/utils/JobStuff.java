/*
 * Bundles what one batch item needs: the service name, the job record, a priority and its
 * parameter list.
 */
package com.dratetro.dms.utils;

/** One item of a batch: the service, the job and its parameters. */
public class JobStuff extends DMSBase {

	private static final long serialVersionUID = 1L;

	private String iServiceName;
	private JobInfo iInfo;
	private int iPriority;
	/**
	 * Starts as an empty list, so an item made with no arguments has a list to read; the
	 * four-argument constructor replaces it with the caller's list as given.
	 */
	private JobParameterList iParams = new JobParameterList();

	JobStuff() {
	}

	public JobStuff(String serviceName, JobInfo info, int priority, JobParameterList params) {
		iServiceName = serviceName;
		iInfo = info;
		iPriority = priority;
		// Keeps the caller's list by reference rather than copying it.
		iParams = params;
	}

	public String getServiceName() { return iServiceName; }
	public JobInfo getInfo() { return iInfo; }
	public int getPriority() { return iPriority; }
	public void setPriority(int priority) { iPriority = priority; }
	public JobParameterList getParams() { return iParams; }
}
