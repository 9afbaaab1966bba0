/*
 * Wraps a job as a store record in three modes, an empty query, a full copy and a columns-only
 * update, told apart by two transient flags that SQLBrokerStore reads. GetXMLDoc turns the record
 * back into a plain JobInfo or JobInfo2, keeping the retry subclass only when the source job had
 * it.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfo2;
import com.dratetro.dms.utils.JobStatus;

import java.util.Date;

/**
 * A job as a store record. new dbJobInfo() is a query: the id, batch id, state, service, user and
 * provider it sets filter. new dbJobInfo(job, flag) is a full copy of the job; as an update it
 * rewrites the stored job (keeping the stored retry fields when the copy has none), as a query its
 * set key fields filter. new dbJobInfo(job) updates the key columns only (such as the state) and
 * leaves the stored document as it is.
 */
public class dbJobInfo extends JobInfo2 implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: the flags only steer the store and are not serialized.
	 */
	private transient boolean iRetryInfo;
	private transient boolean iColumnsOnly;

	public dbJobInfo() {
	}

	public dbJobInfo(JobInfo job, boolean full) {
		copy(job);
		// The retry flag follows the job's runtime class, so GetXMLDoc rebuilds a JobInfo2 only
		// from a JobInfo2 source.
		iRetryInfo = job instanceof JobInfo2;
	}

	public dbJobInfo(JobInfo job) {
		this(job, true);
		// Set after the full copy, so the record still carries every key column value for the
		// UPDATE.
		iColumnsOnly = true;
	}

	boolean isColumnsOnly() {
		return iColumnsOnly;
	}

	/** Sets "iStartTime" or "iCompleteTime" from milliseconds, or the status's "iPercentDone". */
	public void setField(String name, String value) {
		if (name.equals("iStartTime")) {
			// A value that is not a number makes Long.parseLong throw NumberFormatException.
			setStartTime(new Date(Long.parseLong(value)));
		} else if (name.equals("iCompleteTime")) {
			setCompleteTime(new Date(Long.parseLong(value)));
		} else if (name.equals("iPercentDone")) {
			// Creates the status on first use, so a percentage can be set on a job that had none.
			if (iStatus == null) {
				iStatus = new JobStatus();
			}
			iStatus.setPercentDone(Double.parseDouble(value));
		} else {
			throw new IllegalArgumentException("No settable job field " + name);
		}
	}

	/** The name of the job's index-th field. */
	public String getFieldName(int index) {
		// Indexes the field list of JobInfo, not of this class, so the indexes match the plain
		// job.
		return DMSBase.fields(JobInfo.class).get(index).getName();
	}

	@Override
	public DMSBase GetXMLDoc() {
		JobInfo document = iRetryInfo ? new JobInfo2() : new JobInfo();
		document.copy(this);
		return document;
	}
}
