/*
 * Checks the broker's service catalogue. Services are added directly or from definition XML, and
 * version rules decide whether a definition replaces the installed one. The tests also edit and
 * list service info, list services that have a connected provider, delete a service, and check
 * that a separately launched broker registers definition files found at start. The helpers build
 * an ECHO definition with a chosen version and input name, and render a service's four parameter
 * lists as one string so one comparison covers them all.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;

import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ServiceJobTest extends RemoteBrokerTestBase {

	static final String DEMO = "com.dratetro.dms.demoservice";
	static final String ECHO = "com.example.echo";

	@Test
	void servicesAreAddedDescribedListedUpgradedAndDeleted() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		ServiceInfo demo = new ServiceInfo();
		demo.setVersion("1.0");
		assertEquals(DMSResult.errNone, proxy.AddService(admin, DEMO, demo));
		// One input list and one output list are set, yet the same input name shows up in the raw,
		// online and offline lists.
		assertEquals(DMSResult.errNone, proxy.SetServiceParameterList(admin, DEMO, parameters("Source"), parameters("Result")));
		assertEquals("[Source][Source][Source][Result]", parameterNames(proxy, admin, DEMO));

		assertEquals(DMSResult.errNone, proxy.AddServiceFromXMLString(admin, definition("1.0", "In")));
		// A definition with the installed version is refused, a higher one (1.2) replaces it, and
		// a lower one (1.1) is refused because a higher version exists.
		assertEquals(DMSResult.errSameVersionServiceExists, proxy.AddServiceFromXMLString(admin, definition("1.0", "In")));
		assertEquals(DMSResult.errNone, proxy.AddServiceFromXMLString(admin, definition("1.2", "NewIn")));
		assertEquals(DMSResult.errHigherVersionServiceExists, proxy.AddServiceFromXMLString(admin, definition("1.1", "In")));
		// NewIn shows the lists came from the 1.2 definition and not from the refused 1.1 one.
		assertEquals("[NewIn][NewIn][NewIn][Out]", parameterNames(proxy, admin, ECHO));
		// Truncated XML comes back as a result code; the call does not fail on the client.
		assertEquals(DMSResult.errBadSDF, proxy.AddServiceFromXMLString(admin, "<ServiceDefinition><iInfo>"));

		ServiceInfo echo = new ServiceInfo();
		assertEquals(DMSResult.errNone, proxy.GetServiceInfo(admin, ECHO, echo));
		assertEquals("1.2 Echo", echo.getVersion() + " " + echo.getUIName());
		echo.setUIName("Echo!");
		assertEquals(DMSResult.errNone, proxy.SetServiceInfo(admin, ECHO, echo));
		Vector<ServiceInfo> infos = new Vector<ServiceInfo>();
		assertEquals(DMSResult.errNone, proxy.ListServicesInfo(admin, infos));
		assertEquals(2, infos.size());
		// DEMO is listed first, and the UI name set through SetServiceInfo is what
		// ListServicesInfo returns.
		assertEquals(DEMO + " 1.0 " + ECHO + " 1.2 Echo!", infos.get(0).getName() + " " + infos.get(0).getVersion() + " "
				+ infos.get(1).getName() + " " + infos.get(1).getVersion() + " " + infos.get(1).getUIName());

		ConnectionInfo provider = provider("p1", DEMO);
		// The proxy of this provider connection is not kept, yet the connection still counts.
		// ListConnectedServices names DEMO but not ECHO, which has no provider.
		connect(provider, new ConnectionID());
		Vector<String> names = new Vector<String>();
		assertEquals(DMSResult.errNone, proxy.ListConnectedServices(admin, names));
		assertEquals(List.of(DEMO), names);

		assertEquals(DMSResult.errNone, proxy.DeleteService(admin, ECHO));
		assertEquals(DMSResult.errUnknownService, proxy.GetServiceInfo(admin, ECHO, new ServiceInfo()));
		names.clear();
		assertEquals(DMSResult.errNone, proxy.ListServices(admin, names));
		assertEquals(List.of(DEMO), names);
	}

	@Test
	void aBrokerRegistersTheDefinitionFilesOfItsSdfFolderAtStart() throws Exception {
		Files.createDirectory(folder.resolve("sdf"));
		// Line breaks and spaces are put between tags, showing the broker reads indented
		// definition files.
		Files.writeString(folder.resolve("sdf/x.sdf"), definition("1.3", "In").replace("><", ">\n  <"));
		int port = freePort();
		// The port is also set in this JVM, so the proxies made below reach the child broker and
		// not the one started for this test.
		System.setProperty("com.dratetro.dms.broker.rmi.port", Integer.toString(port));
		// The child runs with this test's class path in folder, where sdf/x.sdf was written. Its
		// database goes to a separate child subfolder, and its output goes to child.log for the
		// failure message.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcom.dratetro.dms.broker.db.MachineName=" + folder.resolve("child"), "-Dcom.dratetro.dms.broker.rmi.port=" + port,
				"-Djava.rmi.server.hostname=127.0.0.1", "com.dratetro.dms.broker.rmi.brokerRMI")
				.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("child.log").toFile()).start();
		try {
			ConnectionID admin = new ConnectionID();
			BrokerProxy proxy = new BrokerProxy("http://localhost");
			// Connect is retried every 100 ms with a fresh proxy until the child accepts. It gives
			// up after 600 tries, about a minute, or at once if the child has exited.
			for (int tries = 0; !DMSResult.errNone.equals(proxy.Connect(admin, user("Administrator", ""))); tries++) {
				if (!child.isAlive() || tries == 600) {
					fail("the broker did not start: " + Files.readString(folder.resolve("child.log")));
				}
				Thread.sleep(100);
				proxy = new BrokerProxy("http://localhost");
			}
			ServiceInfo echo = new ServiceInfo();
			assertEquals(DMSResult.errNone, proxy.GetServiceInfo(admin, ECHO, echo));
			assertEquals("1.3", echo.getVersion());
			// Version 1.3 and input In can only have come from the file read at start.
			assertEquals("[In][In][In][Out]", parameterNames(proxy, admin, ECHO));
		} finally {
			// The child is stopped and awaited even when an assertion fails, so no broker process
			// outlives the test.
			child.destroy();
			child.waitFor();
		}
	}

	private static ServiceParameterList parameters(String name) {
		ServiceParameterList list = new ServiceParameterList();
		list.addElement(new Parameter(name));
		return list;
	}

	private static String definition(String version, String input) {
		// Only the version and the single input name vary; the name is ECHO, the UI name Echo and
		// the one output Out.
		return "<ServiceDefinition><iInfo><iName>" + ECHO + "</iName><iUIName>Echo</iUIName><iVersion>" + version
				+ "</iVersion></iInfo><iInputs><iList><Parameter><iName>" + input + "</iName></Parameter></iList></iInputs>"
				+ "<iOutputs><iList><Parameter><iName>Out</iName></Parameter></iList></iOutputs></ServiceDefinition>";
	}

	/** The parameter names of the raw, the online and the offline input lists and the output list. */
	private static String parameterNames(BrokerProxy proxy, ConnectionID id, String service) {
		// Each list goes into its own brackets with names joined by commas, so a single Source
		// input and Result output render as [Source][Source][Source][Result].
		ServiceParameterList[] lists = new ServiceParameterList[4];
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new ServiceParameterList();
		}
		assertEquals(DMSResult.errNone, proxy.GetRawServiceInputParameterList(id, service, lists[0]));
		assertEquals(DMSResult.errNone, proxy.GetServiceInputParameterList(id, service, lists[1]));
		assertEquals(DMSResult.errNone, proxy.GetOfflineServiceInputParameterList(id, service, lists[2]));
		assertEquals(DMSResult.errNone, proxy.GetServiceOutputParameterList(id, service, lists[3]));
		for (ServiceParameterList list : lists) {
			names.append('[');
			for (int i = 0; i < list.size(); i++) {
				names.append(i > 0 ? "," : "").append(list.elementAt(i).getName());
			}
			names.append(']');
		}
		return names.toString();
	}
}
