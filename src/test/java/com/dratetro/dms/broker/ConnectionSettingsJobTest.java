/*
 * Checks what the broker reports about itself and its sessions. The settings returned by
 * GetBrokerSettings must equal the key=value lines of the ini file in the working directory. A
 * second test describes and lists two live sessions, then reaches into the running Broker by
 * reflection to age their heartbeats and runs one cleanup pass by hand. Only the session whose
 * last heartbeat lies past the limit is dropped.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dratetro.dms.broker.rmi.brokerRMI;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.UserInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ConnectionSettingsJobTest extends RemoteBrokerTestBase {

	@Test
	void theSettingsAreTheValuesOfTheIniFile() throws Exception {
		Map<String, String> expected = new HashMap<String, String>();
		for (String line : Files.readAllLines(Path.of("DMS Broker.ini"))) {
			if (!line.startsWith("#") && line.contains("=")) {
				// The key is everything before the first '=' and the value everything after it, so
				// a value may itself contain '='. A later duplicate key overwrites an earlier one.
				expected.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		HashMap<String, String> settings = new HashMap<String, String>();
		assertEquals(DMSResult.errNone, proxy.GetBrokerSettings(settings));
		// Pins the number of keys parsed from the file at 13, so a file that parses to fewer
		// entries fails even if the broker returns the same smaller set.
		assertEquals(13, expected.size());
		assertEquals(expected, settings);
	}

	@Test
	void connectionsAreDescribedListedAndDroppedWhenSilent() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		assertEquals(DMSResult.errNone, proxy.AddUser(admin, "ann", new Password("a1"), new UserInfo()));
		ConnectionID ann = new ConnectionID();
		BrokerProxy annProxy = connect(user("ann", "a1"), ann);

		ConnectionInfo mine = new ConnectionInfo();
		assertEquals(DMSResult.errNone, proxy.GetConnectionInfo(admin, admin, mine));
		// The ID, user name and type are joined so that one assertion checks all three; the next
		// line checks that no password is handed back.
		assertEquals(admin.getID() + " Administrator 1", mine.getID().getID() + " " + mine.getUserName() + " " + mine.getType());
		assertNull(mine.getPassword());
		Vector<String> users = new Vector<String>();
		assertEquals(DMSResult.errNone, proxy.ListConnectedUsers(admin, users));
		// A TreeSet sorts the names, so the check does not depend on the order in which
		// ListConnectedUsers fills the vector.
		assertEquals("[Administrator, ann]", new TreeSet<String>(users).toString());

		// Reads the static server field of brokerRMI (null owner), then that object's broker
		// field, giving the live Broker behind the proxies.
		Broker broker = (Broker) field(field(null, brokerRMI.class, "server"), brokerRMI.class, "broker");
		// The map is keyed by each ConnectionID's getID value, as the two lookups below use.
		Map<?, ?> connections = (Map<?, ?>) field(broker, Broker.class, "connections");
		((ConnectionInfo2) connections.get(ann.getID())).getConnectionInfo().setLastHeartbeat(new Date(System.currentTimeMillis() - 301000));
		((ConnectionInfo2) connections.get(admin.getID())).getConnectionInfo().setLastHeartbeat(new Date(System.currentTimeMillis() - 299000));
		// Runs the task directly, so the outcome is immediate. ann's heartbeat is 301 s old and
		// the Administrator's 299 s, and the assertions below show that the limit lies between the
		// two.
		new ConnectionCleanupTask(broker).run();

		// ann's entry was removed, so both her own heartbeat and the Administrator's query about
		// her fail with errBadConnectionID.
		assertEquals(DMSResult.errBadConnectionID, annProxy.Heartbeat(ann));
		assertEquals(DMSResult.errBadConnectionID, proxy.GetConnectionInfo(admin, ann, new ConnectionInfo()));
		users.clear();
		assertEquals(DMSResult.errNone, proxy.ListConnectedUsers(admin, users));
		assertEquals(List.of("Administrator"), users);
	}

	/**
	 * Reads a field of any access level declared on type itself, not an inherited one; a null
	 * owner reads a static field.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
