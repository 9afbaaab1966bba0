/*
 * Runs the profile lifecycle for one service through the proxy. It registers the service's input
 * parameters, adds one empty profile and one with its own parameters, then reads, lists, replaces,
 * updates and deletes them. describe flattens a profile's parameters into one string, so each
 * check is a single equality.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ServiceParameterList;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class ProfileJobTest extends RemoteBrokerTestBase {

	@Test
	void profilesAreAddedListedReadUpdatedAndDeleted() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		addService(proxy, admin, SERVICE);
		ServiceParameterList inputs = new ServiceParameterList();
		inputs.setServiceName(SERVICE);
		// Five inputs are registered, but only Source and Target end up in the profile built from
		// them, as the check below shows.
		for (String name : new String[] { "mobid", "Source", "MMCredentials", "mob", "Target" }) {
			inputs.addElement(new Parameter(name, "", ParameterType.kString));
		}
		// The last argument is null, and the call still succeeds.
		assertEquals(DMSResult.errNone, proxy.SetServiceParameterList(admin, SERVICE, inputs, null));

		// An empty Profile is filled in by the broker, and the stored result is Source, Target and
		// a Priority of 50.
		assertEquals(DMSResult.errNone, proxy.AddProfile(admin, SERVICE, "fromInputs", new Profile()));
		Profile given = new Profile();
		given.getParameters().addElement(new Parameter("Quality", "high", ParameterType.kString));
		assertEquals(DMSResult.errNone, proxy.AddProfile(admin, SERVICE, "editor's cut", given));

		Profile stored = new Profile();
		assertEquals(DMSResult.errNone, proxy.GetProfile(admin, SERVICE, "fromInputs", stored));
		// Source and Target print without "=value" because their values are empty; Priority has a
		// value, so it prints as Priority=50.
		assertEquals("Source Target Priority=50", describe(stored));
		Vector<String> names = new Vector<String>();
		assertEquals(DMSResult.errNone, proxy.ListProfiles(admin, SERVICE, names));
		// ListProfiles returns editor's cut before fromInputs, and the apostrophe stays part of
		// the name.
		assertEquals("[editor's cut, fromInputs]", names.toString());
		Vector<Profile> infos = new Vector<Profile>();
		assertEquals(DMSResult.errNone, proxy.ListProfilesInfo(admin, SERVICE, infos));
		assertEquals(2, infos.size());
		// Index 1 holds editor's cut, so ListProfilesInfo orders its entries differently from
		// ListProfiles.
		assertEquals("editor's cut Quality=high", infos.get(1).getName() + " " + describe(infos.get(1)));

		// adding an existing name replaces its parameters yet answers errProfileExists
		Profile changed = new Profile();
		changed.getParameters().addElement(new Parameter("Quality", "low", ParameterType.kString));
		// errProfileExists does not mean the add was refused: the next read shows that Quality has
		// already changed to low.
		assertEquals(DMSResult.errProfileExists, proxy.AddProfile(admin, SERVICE, "editor's cut", changed));
		assertEquals(DMSResult.errNone, proxy.GetProfile(admin, SERVICE, "editor's cut", stored));
		assertEquals("Quality=low", describe(stored));
		// The same Profile is reused. Setting its value to mid and calling UpdateProfile stores
		// mid and answers errNone.
		changed.getParameters().GetParameter("Quality").setValue("mid");
		assertEquals(DMSResult.errNone, proxy.UpdateProfile(admin, SERVICE, "editor's cut", changed));
		assertEquals(DMSResult.errNone, proxy.GetProfile(admin, SERVICE, "editor's cut", stored));
		assertEquals("Quality=mid", describe(stored));

		assertEquals(DMSResult.errNone, proxy.DeleteProfile(admin, SERVICE, "fromInputs"));
		// A second delete of the same name answers errUnknownProfile, and so does the read after
		// it.
		assertEquals(DMSResult.errUnknownProfile, proxy.DeleteProfile(admin, SERVICE, "fromInputs"));
		assertEquals(DMSResult.errUnknownProfile, proxy.GetProfile(admin, SERVICE, "fromInputs", new Profile()));
		names.clear();
		// With a null service the call still answers errNone and returns only editor's cut.
		assertEquals(DMSResult.errNone, proxy.ListProfiles(admin, null, names));
		assertEquals("[editor's cut]", names.toString());
	}

	/** Each parameter as name (=value when it has one), in order. */
	private static String describe(Profile profile) {
		StringBuilder text = new StringBuilder();
		// Reads the list's iList field directly and keeps the parameters' order.
		for (Parameter parameter : profile.getParameters().iList) {
			String value = parameter.getValue();
			// A space goes before every name except the first, and a null or empty value adds
			// nothing after the name.
			text.append(text.length() == 0 ? "" : " ").append(parameter.getName())
					.append(value == null || value.isEmpty() ? "" : "=" + value);
		}
		return text.toString();
	}
}
