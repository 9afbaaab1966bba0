/*
 * Checks the broker's push callbacks. A provider proxy registers a code callback, and a UI proxy
 * registers an IUIUpdates listener, each before connecting. The Administrator then submits a
 * batch, renames a job and adds a user. Each event counts down its own latch, and each await
 * allows the asynchronous delivery up to five seconds before the assertion fails.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStuff;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.UserInfo;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NotificationJobTest extends RemoteBrokerTestBase {

	@Test
	void providersHearOfBatchesAndUIsOfJobAndUserChanges() throws Exception {
		CountDownLatch batchNotified = new CountDownLatch(1);
		CountDownLatch jobRenamed = new CountDownLatch(1);
		CountDownLatch userAdded = new CountDownLatch(1);
		BrokerProxy provider = new BrokerProxy("http://localhost");
		// Only code 1 counts as the batch notice; any other code is ignored.
		provider.SetCallBack(code -> {
			if (code == 1) {
				batchNotified.countDown();
			}
		});
		ConnectionInfo providerInfo = provider("p1", SERVICE);
		// SetCallBack is called before Connect, and the UI proxy below keeps the same order.
		assertEquals(DMSResult.errNone, provider.Connect(new ConnectionID(), providerInfo));
		BrokerProxy proxy = new BrokerProxy("http://localhost");
		// Only the job and user hooks act, and each filters on the name this test uses so that
		// unrelated updates cannot release a latch. The other three hooks are empty.
		proxy.SetUICallBack(new IUIUpdates() {
			public void OnJobInfoUpdate(JobInfo job) {
				if ("renamed".equals(job.getName())) {
					jobRenamed.countDown();
				}
			}

			public void OnUserInfoUpdate(UserInfo user) {
				if ("bob".equals(user.getUserName())) {
					userAdded.countDown();
				}
			}

			public void OnServiceInfoUpdate(ServiceInfo service) {
			}

			public void OnJobListChanged() {
			}

			public void OnProviderInfoUpdate(ProviderInfo info) {
			}
		});
		ConnectionID admin = new ConnectionID();
		assertEquals(DMSResult.errNone, proxy.Connect(admin, user("Administrator", "")));
		addService(proxy, admin, SERVICE);

		JobStuffList items = new JobStuffList();
		items.add(new JobStuff(SERVICE, new JobInfo(), 1, new JobParameterList()));
		// The batch's result code and the returned IDs are not checked, because the test only
		// needs the provider's notice.
		proxy.SubmitBatch(admin, "nightly", items, new NotifyInfo(), new Vector<JobID>(), new JobID());
		assertTrue(batchNotified.await(5, TimeUnit.SECONDS), "provider notified of the batch");

		JobID job = new JobID();
		assertEquals(DMSResult.errNone, proxy.SubmitJob(admin, SERVICE, new JobInfo(), new JobParameterList(), job));
		JobInfo rename = new JobInfo();
		rename.setName("renamed");
		// A JobInfo carrying only the new name is enough for OnJobInfoUpdate to report that name.
		assertEquals(DMSResult.errNone, proxy.SetJobInfo(admin, job, rename));
		assertTrue(jobRenamed.await(5, TimeUnit.SECONDS), "UI told of the renamed job");

		assertEquals(DMSResult.errNone, proxy.AddUser(admin, "bob", new Password("pw"), new UserInfo()));
		// Adding bob must reach OnUserInfoUpdate carrying his user name.
		assertTrue(userAdded.await(5, TimeUnit.SECONDS), "UI told of the new user");
	}
}
