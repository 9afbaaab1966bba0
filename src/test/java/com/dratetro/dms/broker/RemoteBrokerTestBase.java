package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.broker.rmi.brokerRMI;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Password;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the broker as the program does (brokerRMI.main), with a fresh database folder and its
 * registry on a free port, and connects clients to it through BrokerProxy over loopback.
 */
abstract class RemoteBrokerTestBase {

	@TempDir
	Path folder;

	@BeforeEach
	void startBroker() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("com.dratetro.dms.broker.db.MachineName", folder.toString());
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("com.dratetro.dms.broker.rmi.port", Integer.toString(socket.getLocalPort()));
		}
		brokerRMI.main(new String[0]);
	}

	static ConnectionInfo user(String name, String password) {
		ConnectionInfo info = new ConnectionInfo();
		info.setUserName(name);
		info.setPassword(new Password(password));
		return info;
	}

	/** A new client, connected with the given info; the connection's id is filled into id. */
	static BrokerProxy connect(ConnectionInfo info, ConnectionID id) throws IOException {
		BrokerProxy proxy = new BrokerProxy("http://localhost");
		assertEquals(DMSResult.errNone, proxy.Connect(id, info));
		return proxy;
	}
}
