/*
 * Exercises provider registration on one service. p1 becomes known by connecting as a provider,
 * and the Administrator adds p2. The test then lists known and connected providers, reads and
 * edits provider info, sets capabilities, and deletes both. Order matters: a connected provider
 * cannot be deleted, so p1 is deleted only after it disconnects.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.ProviderInfo;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ProviderJobTest extends RemoteBrokerTestBase {

	@Test
	void providersAreRegisteredListedDescribedAndDeleted() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		ConnectionInfo p1Info = provider("p1", SERVICE);
		ConnectionID p1 = new ConnectionID();
		// Connecting with provider info makes p1 both known and connected, with no AddProvider
		// call.
		BrokerProxy provider = connect(p1Info, p1);

		assertEquals(DMSResult.errNone, proxy.AddProvider(admin, SERVICE, "p2", "m2", "t2", new ProviderInfo()));
		// A second add of p2 is refused as existing, even with different machine and application
		// names and a null info.
		assertEquals(DMSResult.errProviderExists, proxy.AddProvider(admin, SERVICE, "p2", "m9", "t9", null));
		Vector<String> known = new Vector<String>();
		Vector<String> connected = new Vector<String>();
		assertEquals(DMSResult.errNone, proxy.ListProviders(admin, SERVICE, known));
		assertEquals(DMSResult.errNone, proxy.ListConnectedProviders(admin, SERVICE, connected));
		// p2 is known but not connected, so it appears only in the first list.
		assertEquals("[p1, p2] [p1]", known + " " + connected);

		ProviderInfo info = new ProviderInfo();
		assertEquals(DMSResult.errNone, proxy.GetProviderInfo(admin, SERVICE, "p2", info));
		// The machine and application names given to AddProvider appear in the info's XML,
		// together with a connected flag of false.
		assertTrue(info.toXML().contains("<iMachineName>m2</iMachineName><iApplicationName>t2</iApplicationName>"), info.toXML());
		assertTrue(info.toXML().contains("<iConnected>false</iConnected>"), info.toXML());
		assertEquals(DMSResult.errNone, provider.GetProviderInfo(p1, SERVICE, "p1", info));
		info.setMachineName("m1");
		// A provider may change its own entry but gets errInsufficientPrivileges for another
		// provider's entry.
		assertEquals(DMSResult.errNone, provider.SetProviderInfo(p1, SERVICE, "p1", info));
		assertEquals(DMSResult.errInsufficientPrivileges, provider.SetProviderInfo(p1, SERVICE, "p2", info));
		ProviderInfo stored = new ProviderInfo();
		assertEquals(DMSResult.errNone, proxy.GetProviderInfo(admin, SERVICE, "p1", stored));
		assertTrue(stored.toXML().contains("<iMachineName>m1</iMachineName>"), stored.toXML());
		assertTrue(stored.toXML().contains("<iConnected>true</iConnected>"), stored.toXML());

		assertEquals(DMSResult.errNone, provider.SetCapabilities(p1, SERVICE, "p1", new CapabilitiesParameterList()));
		// Setting an empty capability list succeeds, but reading it back answers
		// errNoCapabilities.
		assertEquals(DMSResult.errNoCapabilities, proxy.GetCapabilities(admin, SERVICE, "p1", new CapabilitiesParameterList()));

		// Deleting a provider while it is connected is refused with errProviderConnected.
		assertEquals(DMSResult.errProviderConnected, proxy.DeleteProvider(admin, SERVICE, "p1"));
		assertEquals(DMSResult.errNone, proxy.DeleteProvider(admin, SERVICE, "p2"));
		assertEquals(DMSResult.errNone, provider.Disconnect(p1));
		// With p1 disconnected no provider of the service is connected, which is reported as
		// errNoConnectedProviders instead of an empty list.
		assertEquals(DMSResult.errNoConnectedProviders, proxy.ListConnectedProviders(admin, SERVICE, new Vector<String>()));
		assertEquals(DMSResult.errNone, proxy.DeleteProvider(admin, SERVICE, "p1"));
		// Once both providers are deleted, the known list is empty and answers
		// errNoKnownProviders.
		assertEquals(DMSResult.errNoKnownProviders, proxy.ListProviders(admin, SERVICE, new Vector<String>()));
	}
}
