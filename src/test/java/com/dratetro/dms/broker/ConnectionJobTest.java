/*
 * Drives the broker end to end through BrokerProxy. One test walks an Administrator session
 * through connect, heartbeat, version read, a refused bad-password connect and disconnect. The
 * other points the proxy at a listening socket that never replies, to show that the connect
 * timeout fires. The second test changes a static field and a system property, and it restores the
 * field in finally.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Version;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ConnectionJobTest extends RemoteBrokerTestBase {

	@Test
	void anAdministratorConnectsBeatsReadsTheVersionAndDisconnects() throws Exception {
		ConnectionID id = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), id);

		assertEquals(DMSResult.errNone, proxy.Heartbeat(id));
		Version version = new Version();
		assertEquals(DMSResult.errNone, proxy.GetVersion(id, version));
		assertEquals("2.0", version.toString());
		assertEquals(DMSResult.errBadUserOrPassword,
				new BrokerProxy("http://localhost").Connect(new ConnectionID(), user("Administrator", "wrong")));
		assertEquals(DMSResult.errNone, proxy.Disconnect(id));
		// After Disconnect the same ID is no longer known, so a heartbeat answers
		// errBadConnectionID instead of errNone.
		assertEquals(DMSResult.errBadConnectionID, proxy.Heartbeat(id));
	}

	@Test
	void aRegistryThatNeverAnswersTimesOut() throws Exception {
		Field timeout = BrokerProxy.class.getDeclaredField("connectTimeoutMillis");
		timeout.setAccessible(true);
		// connectTimeoutMillis is static, so getInt and setInt pass null as the owner. The saved
		// value is put back in finally so that later tests keep the normal timeout.
		int defaultTimeout = timeout.getInt(null);
		// Port 0 takes any free port. The socket accepts at the TCP level but never answers, so
		// Connect can only end through its own timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("com.dratetro.dms.broker.rmi.port", Integer.toString(silent.getLocalPort()));
			timeout.setInt(null, 500);
			// The 10-second preemptive limit ends the test if the 500 ms timeout never takes
			// effect, instead of letting it hang.
			DMSResult result = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> new BrokerProxy("http://localhost").Connect(new ConnectionID(), user("Administrator", "")));
			assertEquals(DMSResult.errConnectionTimedOut, result);
		} finally {
			timeout.setInt(null, defaultTimeout);
		}
	}
}
