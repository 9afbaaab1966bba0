/*
 * Drives a Broker in-process. Each test starts a fresh Broker with its store in a temporary
 * folder, connects the administrator and adds the test service. Tests then call broker methods
 * directly, and reach the private privilege check through reflection.
 */
package com.dratetro.dms.broker;

import static com.dratetro.dms.broker.RemoteBrokerTestBase.SERVICE;
import static com.dratetro.dms.broker.RemoteBrokerTestBase.addService;
import static com.dratetro.dms.broker.RemoteBrokerTestBase.provider;
import static com.dratetro.dms.broker.RemoteBrokerTestBase.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.utils.BrokerInternalConnectionID;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.fd.JXDKResolutionRetriever;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of Broker itself, and its public calls that no request reaches, called directly on a store
 * in a temporary folder.
 */
class BrokerRulesTest {

	@TempDir
	Path folder;

	Broker broker;
	ConnectionID admin;

	@BeforeEach
	void startBroker() {
		// Set before the Broker is built, so the store it creates lands in this test's own folder.
		System.setProperty("com.dratetro.dms.broker.db.MachineName", folder.toString());
		broker = new Broker();
		broker.initThreads();
		admin = connect(user("Administrator", ""));
		addService(broker, admin, SERVICE);
	}

	ConnectionID connect(ConnectionInfo info) {
		ConnectionID id = new ConnectionID();
		assertEquals(DMSResult.errNone, broker.Connect(id, info));
		return id;
	}

	DMSResult privilege(ConnectionID id, int code) throws Exception {
		// checkPrivileges is private, so it is looked up by name and opened before each call.
		Method check = Broker.class.getDeclaredMethod("checkPrivileges", ConnectionID.class, int.class);
		check.setAccessible(true);
		return (DMSResult) check.invoke(broker, id, code);
	}

	@Test
	void privilegeCodesDependOnTheKindOfConnection() throws Exception {
		Password secret = new Password("pw");
		// AddUser receives the encrypted password, while ann later connects with the plain text.
		secret.encryptPassword();
		assertEquals(DMSResult.errNone, broker.AddUser(admin, "ann", secret, new UserInfo()));
		ConnectionID ann = connect(user("ann", "pw"));
		ConnectionInfo providerInfo = provider("p1", SERVICE);
		ConnectionID provider = connect(providerInfo);

		int[] codes = { 1, 2, 4, 5, 6 };
		// Each string is a prefix plus one sign per code, in order. The administrator lacks only
		// code 4, a user holds codes 1 and 2, and a provider holds codes 1 and 4.
		String[] expected = { "admin: ++-++", "user: ++---", "provider: +-+--" };
		ConnectionID[] ids = { admin, ann, provider };
		for (int i = 0; i < ids.length; i++) {
			// Copies the text up to and including the space, so only the signs are computed.
			StringBuilder granted = new StringBuilder(expected[i].substring(0, expected[i].indexOf(' ') + 1));
			for (int code : codes) {
				granted.append(privilege(ids[i], code).equals(DMSResult.errNone) ? '+' : '-');
			}
			assertEquals(expected[i], granted.toString());
		}
		// Code 0 passes even for an unknown connection, while code 1 rejects it.
		assertEquals(DMSResult.errNone, privilege(new ConnectionID(), 0));
		assertEquals(DMSResult.errBadConnectionID, privilege(new ConnectionID(), 1));
		assertEquals(DMSResult.errBadUserOrPassword, broker.Connect(new ConnectionID(), user("ann", "wrong")));
		ConnectionInfo typeTwo = new ConnectionInfo();
		typeTwo.setType(2);
		assertEquals(DMSResult.errBadConnectionInfo, broker.Connect(new ConnectionID(), typeTwo));
	}

	@Test
	void jobsAreCountedListedAndPurged() throws Exception {
		Vector<String> ids = new Vector<String>();
		for (int i = 0; i < 3; i++) {
			JobID id = new JobID();
			// Each job is submitted with an empty parameter list; its id text is kept for
			// GetJobsInfo.
			assertEquals(DMSResult.errNone, broker.SubmitJob(admin, SERVICE, new JobInfo(), new JobParameterList(), id));
			ids.add(id.toString());
		}
		assertEquals(3, broker.CountJobs());

		// The refused jobs are finished (state 4): none is a day old, and the oldest goes first.
		assertEquals(0, broker.PurgeJobs(1, 0));
		// Lets time pass between the submissions and the zero-day purge that follows.
		Thread.sleep(5);
		assertEquals(1, broker.PurgeJobs(0, 1));
		HashMap<String, JobInfo> infos = new HashMap<String, JobInfo>();
		assertEquals(DMSResult.errNone, broker.GetJobsInfo(admin, ids, infos));
		// The purged first job still gets an entry, but one with no id; the second and third jobs
		// remain.
		assertNull(infos.get(ids.get(0)).getID());
		assertEquals(ids.get(1), infos.get(ids.get(1)).getID().toString());
		assertEquals(4, infos.get(ids.get(2)).getState());

		// Purge flag 4 takes failed jobs of the user and service only; the restarted job (state 1) stays.
		assertEquals(DMSResult.errNone, broker.RestartJob(admin, new JobID(ids.get(1))));
		// ann owns no jobs of the service, so nothing matches.
		assertEquals(DMSResult.errNoJobs, broker.PurgeJobs("ann", SERVICE, 4));
		assertEquals(DMSResult.errNone, broker.PurgeJobs("Administrator", SERVICE, 4));
		assertEquals(1, broker.CountJobs());
		assertEquals(DMSResult.errNoJobs, broker.PurgeJobs("Administrator", SERVICE, 4));

		// A store other than the SQL one deletes a single job as well.
		IBrokerStore sql = broker.iStore;
		// A dynamic proxy forwards every call to the SQL store, so the store object is no longer
		// of the SQL class while its data stays the same.
		broker.iStore = (IBrokerStore) Proxy.newProxyInstance(IBrokerStore.class.getClassLoader(),
				new Class<?>[] { IBrokerStore.class }, (store, method, args) -> method.invoke(sql, args));
		assertEquals(DMSResult.errNone, broker.DeleteJob(admin, new JobID(ids.get(1))));
		// Restored at once, so CountJobs reads through the original store.
		broker.iStore = sql;
		assertEquals(0, broker.CountJobs());
	}

	@Test
	void updateProfilesReplacesEachProfileOfTheList() {
		// Gives the broker a resolution retriever before any profile is stored.
		broker.setRetriever(new JXDKResolutionRetriever());
		assertEquals(DMSResult.errNone, broker.UpdateProfiles(admin, SERVICE, List.of(profile("fast", "1"), profile("slow", "2"))));
		// The broker's internal id may update profiles too; here it replaces fast's value 1 with
		// 3.
		assertEquals(DMSResult.errNone, broker.UpdateProfiles(BrokerInternalConnectionID.BROKER_INTERNAL_ID, SERVICE, List.of(profile("fast", "3"))));
		// An unknown connection is refused, so slow keeps its value 2.
		assertEquals(DMSResult.errBadConnectionID, broker.UpdateProfiles(new ConnectionID(), SERVICE, List.of(profile("slow", "4"))));

		Profile stored = new Profile();
		assertEquals(DMSResult.errNone, broker.GetProfile(admin, SERVICE, "fast", stored));
		assertEquals("3", stored.getParameters().GetParameter("Speed").getValue());
		assertEquals(DMSResult.errNone, broker.GetProfile(admin, SERVICE, "slow", stored));
		assertEquals("2", stored.getParameters().GetParameter("Speed").getValue());
		Vector<String> names = new Vector<String>();
		assertEquals(DMSResult.errNone, broker.ListProfiles(admin, SERVICE, names));
		// Replacing does not add: after three accepted writes, two names remain.
		assertEquals(2, names.size(), names.toString());
	}

	/**
	 * Builds a profile with one Speed parameter carrying the given value.
	 */
	private static Profile profile(String name, String speed) {
		Profile profile = new Profile();
		profile.setName(name);
		profile.getParameters().addElement(new Parameter("Speed", speed, ParameterType.kString));
		return profile;
	}
}
