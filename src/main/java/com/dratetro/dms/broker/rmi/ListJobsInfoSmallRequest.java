/*
 * Carries a connection ID, a JobInfo and three string values for the starting record, the record
 * count and the sort; the constructor sets every field once.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.JobInfo;
import java.io.Serializable;

/**
 * Request of RemoteBroker.ListJobsInfoSmall and RemoteBroker.ListJobsInfoSmallNoXML.
 */
public class ListJobsInfoSmallRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	final JobInfo jobInfo;
	/**
	 * The paging and sort values travel as plain strings, and this class neither parses nor checks
	 * them; all three are Strings, so swapped arguments still compile.
	 */
	final String startingRecord;
	final String recordsRequested;
	final String sortRecords;

	public ListJobsInfoSmallRequest(ConnectionID connectionID, JobInfo jobInfo, String startingRecord, String recordsRequested, String sortRecords) {
		this.connectionID = connectionID;
		this.jobInfo = jobInfo;
		this.startingRecord = startingRecord;
		this.recordsRequested = recordsRequested;
		this.sortRecords = sortRecords;
	}
}
