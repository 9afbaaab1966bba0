package com.dratetro.dms.utils;

/** A list of jobs sent to a client. */
public class JobInfoList extends DMSList<JobInfo> {

	private static final long serialVersionUID = 1L;
}
