package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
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

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of Broker itself, called directly on a store in a temporary folder. */
class BrokerRulesTest {

	static final String SERVICE = "com.dratetro.dms.demoservice";

	@TempDir
	Path folder;

	Broker broker;
	ConnectionID admin;

	@BeforeEach
	void startBroker() {
		System.setProperty("com.dratetro.dms.broker.db.MachineName", folder.toString());
		broker = new Broker();
		broker.initThreads();
		admin = connect(user("Administrator", ""));
		ServiceInfo service = new ServiceInfo();
		service.setName(SERVICE);
		service.setVersion("1.0");
		assertEquals(DMSResult.errNone, broker.AddService(admin, SERVICE, service));
	}

	static ConnectionInfo user(String name, String password) {
		ConnectionInfo info = new ConnectionInfo();
		info.setUserName(name);
		info.setPassword(new Password(password));
		return info;
	}

	ConnectionID connect(ConnectionInfo info) {
		ConnectionID id = new ConnectionID();
		assertEquals(DMSResult.errNone, broker.Connect(id, info));
		return id;
	}

	DMSResult privilege(ConnectionID id, int code) throws Exception {
		Method check = Broker.class.getDeclaredMethod("checkPrivileges", ConnectionID.class, int.class);
		check.setAccessible(true);
		return (DMSResult) check.invoke(broker, id, code);
	}

	@Test
	void privilegeCodesDependOnTheKindOfConnection() throws Exception {
		Password secret = new Password("pw");
		secret.encryptPassword();
		assertEquals(DMSResult.errNone, broker.AddUser(admin, "ann", secret, new UserInfo()));
		ConnectionID ann = connect(user("ann", "pw"));
		ConnectionInfo providerInfo = new ConnectionInfo();
		providerInfo.setType(0);
		providerInfo.iProvider = "p1";
		providerInfo.setService(SERVICE);
		ConnectionID provider = connect(providerInfo);

		int[] codes = { 1, 2, 4, 5, 6 };
		String[] expected = { "admin: ++-++", "user: ++---", "provider: +-+--" };
		ConnectionID[] ids = { admin, ann, provider };
		for (int i = 0; i < ids.length; i++) {
			StringBuilder granted = new StringBuilder(expected[i].substring(0, expected[i].indexOf(' ') + 1));
			for (int code : codes) {
				granted.append(privilege(ids[i], code).equals(DMSResult.errNone) ? '+' : '-');
			}
			assertEquals(expected[i], granted.toString());
		}
		assertEquals(DMSResult.errNone, privilege(new ConnectionID(), 0));
		assertEquals(DMSResult.errBadConnectionID, privilege(new ConnectionID(), 1));
		assertEquals(DMSResult.errBadUserOrPassword, broker.Connect(new ConnectionID(), user("ann", "wrong")));
	}

	@Test
	void aSubmittedJobIsStoredFailedAsNotLicensed() {
		JobInfo job = new JobInfo();
		job.setName("first");
		JobID id = new JobID();
		assertEquals(DMSResult.errNone, broker.SubmitJob(admin, SERVICE, job, new JobParameterList(), id));

		JobInfo stored = new JobInfo();
		assertEquals(DMSResult.errNone, broker.GetJobInfo(admin, id, stored));
		assertEquals(4, stored.getState());
		assertEquals(Broker.NOT_LICENSED_MESSAGE, stored.getJobError().toString());
	}

	@Test
	void batchSubJobsAreNumberedFromTheBatchID() {
		JobStuffList items = new JobStuffList();
		items.add(new JobStuff(SERVICE, new JobInfo(), 1, new JobParameterList()));
		items.add(new JobStuff(SERVICE, new JobInfo(), 1, new JobParameterList()));
		Vector<JobID> subJobs = new Vector<JobID>();
		JobID batch = new JobID();

		assertEquals(DMSResult.errNone, broker.SubmitBatch(admin, "nightly", items, new NotifyInfo(), subJobs, batch));

		String base = batch.toString().substring(1);
		assertTrue(batch.toString().startsWith("B"));
		assertEquals("[" + base + ".1, " + base + ".2]", subJobs.toString());
	}

	@Test
	void aConnectionSilentForOverFiveMinutesIsDropped() {
		ConnectionInfo stale = user("Administrator", "");
		ConnectionID staleID = connect(stale);
		stale.setLastHeartbeat(new Date(System.currentTimeMillis() - 301000));
		ConnectionInfo fresh = user("Administrator", "");
		ConnectionID freshID = connect(fresh);
		fresh.setLastHeartbeat(new Date(System.currentTimeMillis() - 299000));

		new ConnectionCleanupTask(broker).run();

		assertEquals(-1, broker.LookUpConnection(staleID, new ConnectionInfo2()));
		assertEquals(1, broker.LookUpConnection(freshID, new ConnectionInfo2()));
	}
}
