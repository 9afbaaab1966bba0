package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Version;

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
		assertEquals(DMSResult.errBadConnectionID, proxy.Heartbeat(id));
	}
}
