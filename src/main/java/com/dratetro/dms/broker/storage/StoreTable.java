/*
 * Maps each store table number to its SQL table name and its ordered key columns, and extracts
 * those columns' values from a document of that table. SQLBrokerStore builds its INSERT, UPDATE
 * and WHERE clauses from the column list and the values array, so the two must keep the same order
 * and length.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.UserInfo;

import java.util.Date;

/** One numbered table of the store: its SQL table, its key columns, and their values in a document. */
final class StoreTable {

	/**
	 * Index of jobs in ALL; it is also the only table whose rows carry state columns in
	 * SQLBrokerStore.
	 */
	static final int JOBS = 0;

	final String name;
	final String[] columns;
	/** The first this many columns filter a query. */
	final int filters;

	private StoreTable(String name, int filters, String... columns) {
		this.name = name;
		this.filters = filters;
		this.columns = columns;
	}

	/**
	 * Indexed by table number, so the order matters; 5 and 7 are null and rejected by of. For jobs
	 * the first six columns, through provider, filter; priority and the two times are stored only.
	 */
	static final StoreTable[] ALL = {
			new StoreTable("jobs", 6, "job_id", "batch_id", "state", "service", "user_name", "provider", "priority",
					"submit_time", "state_time"),
			new StoreTable("connections", 0),
			new StoreTable("services", 1, "name"),
			new StoreTable("providers", 2, "service", "provider"),
			new StoreTable("messages", 2, "message_id", "recipient"),
			null,
			new StoreTable("users", 1, "user_name"),
			null,
			new StoreTable("service_inputs", 1, "service"),
			new StoreTable("service_outputs", 1, "service"),
			new StoreTable("job_parameters", 1, "job_id"),
			new StoreTable("job_results", 1, "job_id"),
			new StoreTable("profiles", 2, "service", "name") };

	static StoreTable of(int table) throws BrokerStoreException {
		// The bounds and null checks turn any unknown number into a checked exception instead of
		// an index error or a null table.
		if (table < 0 || table >= ALL.length || ALL[table] == null) {
			throw new BrokerStoreException("No store table " + table, null);
		}
		return ALL[table];
	}

	/** The key column values of a document of the given table, in column order; null where unset. */
	static Object[] values(int table, DMSBase document) {
		// Each case's array must match the column order in ALL; connections (1) fall to the
		// default and store only the document.
		switch (table) {
		case JOBS:
			JobInfo job = (JobInfo) document;
			return new Object[] { text(job.getID()), text(job.getBatchID()),
					job.getState() == JobInfo.NO_STATE ? null : job.getState(), job.getService(), job.getUser(),
					job.getProvider(), job.getPriority(), time(job.getSubmitTime()), time(job.getStateTime()) };
		case 2:
			return new Object[] { ((ServiceInfo) document).getName() };
		case 3:
			ProviderInfo provider = (ProviderInfo) document;
			return new Object[] { provider.getServiceName(), provider.getProviderName() };
		case 4:
			MessageInfo message = (MessageInfo) document;
			return new Object[] { text(message.getID()), recipientKey(message.getTo()) };
		case 6:
			return new Object[] { ((UserInfo) document).getUserName() };
		case 8:
		case 9:
			return new Object[] { ((ServiceParameterList) document).getServiceName() };
		case 10:
		case 11:
			return new Object[] { text(((JobParameterList) document).getJobID()) };
		case 12:
			Profile profile = (Profile) document;
			return new Object[] { profile.getServiceName(), profile.getName() };
		default:
			return new Object[0];
		}
	}

	private static String recipientKey(Recipient recipient) {
		// Joins type, service and name with |; type T, service S and name N give T|S|N, and a null
		// part appears as the text null.
		return recipient == null ? null : recipient.getType() + "|" + recipient.getService() + "|" + recipient.getName();
	}

	private static String text(Object id) {
		return id == null ? null : id.toString();
	}

	/**
	 * Times are stored as epoch milliseconds.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}
}
