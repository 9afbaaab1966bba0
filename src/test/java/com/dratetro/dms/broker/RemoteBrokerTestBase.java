/*
 * Gives each test its own broker and a few builders for connection infos, so the id filled by
 * connect is the one every later call of a test passes.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.broker.rmi.brokerRMI;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.ServiceInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the broker as the program does (brokerRMI.main), with a fresh database folder and its
 * registry on a free port, and connects clients to it through BrokerProxy over loopback.
 */
abstract class RemoteBrokerTestBase {

	/** A service that needs no dongle. */
	static final String SERVICE = "com.dratetro.dms.demoservice";

	@TempDir
	Path folder;

	@BeforeEach
	void startBroker() throws Exception {
		// The properties are set before main runs, which is when the broker starts with them; the
		// hostname property makes remote references point at loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("com.dratetro.dms.broker.db.MachineName", folder.toString());
		System.setProperty("com.dratetro.dms.broker.rmi.port", Integer.toString(freePort()));
		brokerRMI.main(new String[0]);
	}

	static int freePort() {
		// Port 0 lets the system pick a free port, and the socket is closed on return so the
		// broker can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static ConnectionInfo user(String name, String password) {
		ConnectionInfo info = new ConnectionInfo();
		info.setUserName(name);
		info.setPassword(new Password(password));
		return info;
	}

	/** A provider connection (type 0) of the named provider for the service. */
	static ConnectionInfo provider(String name, String service) {
		ConnectionInfo info = new ConnectionInfo();
		info.setType(0);
		info.iProvider = name;
		info.setService(service);
		return info;
	}

	/** The administrator adds the service, version 1.0. */
	static void addService(IServices broker, ConnectionID admin, String name) {
		ServiceInfo service = new ServiceInfo();
		service.setName(name);
		service.setVersion("1.0");
		assertEquals(DMSResult.errNone, broker.AddService(admin, name, service));
	}

	/** A new client, connected with the given info; the connection's id is filled into id. */
	static BrokerProxy connect(ConnectionInfo info, ConnectionID id) throws IOException {
		// Each call makes its own proxy, so every client holds a separate connection, and the
		// assert fails the test at once if the broker refuses the connect.
		BrokerProxy proxy = new BrokerProxy("http://localhost");
		assertEquals(DMSResult.errNone, proxy.Connect(id, info));
		return proxy;
	}
}
