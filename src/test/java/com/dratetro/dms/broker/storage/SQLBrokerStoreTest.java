/*
 * Tests the SQL store directly, without a broker. Records are added under numbered tables and
 * found by query objects in which only set fields take part. The store's sp-prefixed operations
 * are checked on jobs built by addJob. Each test opens a new store in its own temporary folder, so
 * record ids and counts start fresh.
 */
package com.dratetro.dms.broker.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfo2;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.UserInfo;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLBrokerStoreTest {

	@TempDir
	Path folder;

	SQLBrokerStore store;

	@BeforeEach
	void openStore() {
		// The store is cast to SQLBrokerStore so its sp methods can be called.
		store = (SQLBrokerStore) BrokerStore.GetBrokerStore(folder.toString(), "dms", "test", null, false);
	}

	/**
	 * Builds a table-0 job with only the fields the sp operations filter and sort on, and returns
	 * the record id AddRecord assigns.
	 */
	private int addJob(String id, String batch, int state, String service, int priority, long submitted) throws Exception {
		JobInfo2 job = new JobInfo2();
		job.setID(new JobID(id));
		job.setBatchID(batch == null ? null : new JobID(batch));
		job.setState(state);
		job.setService(service);
		job.setPriority(priority);
		job.setSubmitTime(new Date(submitted));
		return store.AddRecord(0, job);
	}

	private static String[] ids(BrokerStoreRecord[] records) {
		String[] ids = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			ids[i] = ((JobInfo) records[i].GetXMLDoc()).getID().toString();
		}
		return ids;
	}

	@Test
	void recordsAreAddedFoundByTheirSetFieldsUpdatedAndDeleted() throws Exception {
		UserInfo ann = new UserInfo();
		ann.setUserName("ann");
		int annID = store.AddRecord(6, ann);
		UserInfo bob = new UserInfo();
		bob.setUserName("bob");
		// One user is stored as a plain UserInfo and one wrapped in dbUserInfo, and both count in
		// the listing below.
		store.AddRecord(6, new dbUserInfo(bob, false));

		dbUserInfo query = new dbUserInfo();
		query.setUserName("ann");
		BrokerStoreRecord found = store.GetRecord(6, query);
		assertEquals(annID, found.GetRecID());
		// A null query and a null third argument return every record of table 6.
		assertEquals(2, store.GetRecords(6, null, null).length);

		ann.setIsAdmin(true);
		store.UpdateRecord(6, annID, new dbUserInfo(ann, false));
		assertEquals(true, ((UserInfo) store.GetRecord(6, query).GetXMLDoc()).isAdmin());

		store.DeleteRecord(6, annID);
		assertNull(store.GetRecord(6, query));
		// After the delete both lookups return null, not an empty array.
		assertNull(store.GetRecords(6, query, null));
	}

	@Test
	void duplicatesAreKeptAndReturnedInRecordOrder() throws Exception {
		int first = addJob("7", null, 1, "svc", 0, 1);
		// Two records with the same job id are both kept, each under its own record id.
		int second = addJob("7", null, 4, "svc", 0, 2);
		dbJobInfo query = new dbJobInfo();
		query.setID(new JobID("7"));

		BrokerStoreRecord[] records = store.GetRecords(0, query, null);

		assertEquals(2, records.length);
		assertEquals(first, records[0].GetRecID());
		assertEquals(second, records[1].GetRecID());
		// A query with no fields set matches both records; setting state 4 narrows it to the
		// second.
		assertEquals(2, store.GetRecords(0, new dbJobInfo(new JobInfo(), false), null).length);
		query.setState(4);
		assertEquals(second, store.GetRecord(0, query).GetRecID());
	}

	@Test
	void aColumnOnlyStateUpdateReadsBackAndKeepsTheDocument() throws Exception {
		int id = addJob("8", null, 3, "svc", 0, 1);
		JobInfo2 job = (JobInfo2) store.GetRecords(0, null, null)[0].GetXMLDoc();
		job.getNumOfRetry().decrement();
		// The first update stores the retry count decremented from the value read back.
		store.UpdateRecord(0, id, new dbJobInfo(job, true));

		dbJobInfo accepted = new dbJobInfo(job);
		// This one-argument dbJobInfo stores the new state but not the name, which reads back as
		// null.
		accepted.setState(1000);
		accepted.setName("not stored");
		store.UpdateRecord(0, id, accepted);
		JobInfo plain = new JobInfo();
		plain.copy(store.GetRecords(0, null, null)[0].GetXMLDoc());
		assertEquals(1000, plain.getState());
		assertNull(plain.getName());
		plain.setName("renamed");
		// An update from a plain JobInfo keeps state 1000 and sets the name, and the stored retry
		// count survives at -1.
		store.UpdateRecord(0, id, new dbJobInfo(plain, false));

		JobInfo2 back = (JobInfo2) store.GetRecords(0, null, null)[0].GetXMLDoc();
		assertEquals(1000, back.getState());
		assertEquals("renamed", back.getName());
		assertEquals(-1, back.getNumOfRetry().intValue());
	}

	@Test
	void batchProgressCountsFinishedSubJobsAndHeldOnesMoveToQueued() throws Exception {
		addJob("9.1", "B9", 3, "svc", 0, 1);
		addJob("9.2", "B9", 1000, "svc", 0, 1);
		addJob("9.3", "B9", 0, "svc", 0, 1);
		addJob("9.4", "B9", 2, "svc", 0, 1);

		// Two of the four sub-jobs count toward progress, giving 50.0, and a batch with no jobs
		// gives 0.0 rather than failing.
		assertEquals(50.0, store.spCalculateBatchPercentageDone("B9", null));
		assertEquals(0.0, store.spCalculateBatchPercentageDone("B10", null));

		// Only 9.3, in state 0, moves to state 1; the other sub-jobs keep their states.
		store.spMoveBatchJobsToQueued("B9", 5000L);
		dbJobInfo queued = new dbJobInfo();
		queued.setState(1);
		BrokerStoreRecord[] records = store.GetRecords(0, queued, null);
		assertEquals("9.3", ids(records)[0]);
		assertEquals(1, records.length);
	}

	@Test
	void requestsAreListedByPriorityThenSubmitTime() throws Exception {
		addJob("1", null, 1, "svc", 5, 100);
		addJob("2", null, 1, "svc", 1, 300);
		addJob("3", null, 1, "svc", 1, 200);
		addJob("4", null, 1, "other", 0, 50);
		addJob("5", null, 2, "svc", 0, 10);

		// Within svc only state-1 jobs are listed. 3 and 2 share priority 1 and go by submit time,
		// 200 before 300, then comes 1 with priority 5. A null service lists the state-1 jobs of
		// every service, and a service with none gives null.
		assertEquals("[3, 2, 1]", java.util.Arrays.toString(ids(store.spListRequests("svc"))));
		assertEquals(4, store.spListRequests(null).length);
		assertNull(store.spListRequests("none"));
	}

	@Test
	void purgingRemovesTheJobsOfTheFlaggedStatesWithTheirParametersAndResults() throws Exception {
		addJob("20", null, 3, "svc", 0, 1);
		addJob("21", null, 1, "svc", 0, 1);
		store.AddRecord(10, new JobParameterList(new JobID("20")));
		store.AddRecord(11, new JobParameterList(new JobID("20")));
		store.AddRecord(10, new JobParameterList(new JobID("21")));

		// Flag 2 with svc removes job 20, in state 3, along with its entries in tables 10 and 11,
		// leaving job 21 and its list. Flag 0 with no service then removes the remaining job.
		assertEquals(1, store.spPurgeJobs(2, "svc", null));

		assertEquals("[21]", java.util.Arrays.toString(ids(store.GetRecords(0, null, null))));
		assertEquals(1, store.GetRecords(10, null, null).length);
		assertNull(store.GetRecords(11, null, null));
		assertEquals(1, store.spPurgeJobs(0, null, null));
		assertEquals(0, store.spCountJobs());
	}
}
