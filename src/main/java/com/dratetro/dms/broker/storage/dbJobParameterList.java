/*
 * Lets a job parameter list pass as a store record; the inherited GetXMLDoc turns it back into a
 * plain JobParameterList by reflection.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.JobParameterList;

/** A job's parameter list as a store record; new dbJobParameterList() is a query by job id. */
public class dbJobParameterList extends JobParameterList implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbJobParameterList() {
	}

	public dbJobParameterList(JobParameterList jobParameterList, boolean full) {
		copy(jobParameterList);
	}
}
