/*
 * Covers two outside sources that the broker consults when system properties name them. A
 * workgroup users file is used for password and token sign-in, and a resolutions file maps a video
 * quality to a format descriptor that is stored with a profile. Before each test the properties
 * point at files written into the test folder, and they are cleared afterwards. The descriptor
 * check bypasses the proxy and queries the broker's H2 database directly.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.UserInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sign-in through the workgroup engine and format descriptors from the media-format library. */
class OutsideSystemsJobTest extends RemoteBrokerTestBase {

	@BeforeEach
	void pointAtTheStandIns() throws Exception {
		System.setProperty("com.dratetro.dms.broker.WorkgroupServerName", "workgroup.example");
		// Files.writeString returns the path it wrote, so the property receives that file's
		// location. The file holds a password for wanda and token t-42 for tom.
		System.setProperty("com.dratetro.dms.broker.WorkgroupUsersFile",
				Files.writeString(folder.resolve("users.properties"), "user.wanda=w-secret\ntoken.t-42=tom\n").toString());
		// Only 1080i has an entry, so a profile asking for any other quality gets no descriptor.
		System.setProperty("com.dratetro.dms.broker.ResolutionsFile",
				Files.writeString(folder.resolve("resolutions.properties"), "1080i=fd-1080i\n").toString());
	}

	@AfterEach
	void clearTheStandIns() {
		System.clearProperty("com.dratetro.dms.broker.WorkgroupServerName");
		System.clearProperty("com.dratetro.dms.broker.WorkgroupUsersFile");
		System.clearProperty("com.dratetro.dms.broker.ResolutionsFile");
	}

	@Test
	void workgroupUsersAndTokensSignIn() throws Exception {
		ConnectionID wanda = new ConnectionID();
		// wanda exists only in the workgroup file, yet she signs in and afterwards appears in the
		// broker's user list.
		BrokerProxy proxy = connect(user("wanda", "w-secret"), wanda);
		Vector<String> users = new Vector<String>();
		ConnectionID admin = new ConnectionID();
		BrokerProxy adminProxy = connect(user("Administrator", ""), admin);
		// The result code is ignored; the check is only that wanda is listed.
		adminProxy.ListUsers(admin, users);
		assertTrue(users.contains("wanda"), users.toString());
		// A wrong password for a workgroup user is refused like any other bad password.
		assertEquals(DMSResult.errBadUserOrPassword,
				new BrokerProxy("http://localhost").Connect(new ConnectionID(), user("wanda", "wrong")));

		// tom is added as a broker user before the token sign-in, which then reports his name.
		assertEquals(DMSResult.errNone, adminProxy.AddUser(admin, "tom", new Password("t1"), new UserInfo()));
		ConnectionID tokenID = new ConnectionID();
		// The session opened with the token is recorded under tom's name, not under the token
		// text.
		connect(token("t-42"), tokenID);
		ConnectionInfo seen = new ConnectionInfo();
		assertEquals(DMSResult.errNone, adminProxy.GetConnectionInfo(admin, tokenID, seen));
		assertEquals("tom", seen.getUserName());
		// A connected user's name is no token, a second connect with the token is tom again, and
		// tom's own password still signs him in.
		assertEquals(DMSResult.errBadUserOrPassword, new BrokerProxy("http://localhost").Connect(new ConnectionID(), token("tom")));
		// Signing in again with the same token and ConnectionID succeeds and still names tom.
		connect(token("t-42"), tokenID);
		assertEquals(DMSResult.errNone, adminProxy.GetConnectionInfo(admin, tokenID, seen));
		assertEquals("tom", seen.getUserName());
		// tom's broker password still signs him in alongside the token.
		connect(user("tom", "t1"), new ConnectionID());
		assertEquals(DMSResult.errNone, proxy.Disconnect(wanda));
	}

	/**
	 * A token sign-in is a ConnectionInfo of type 3 that carries the token in the user-name field.
	 */
	private static ConnectionInfo token(String token) {
		ConnectionInfo info = new ConnectionInfo();
		info.setType(3);
		info.setUserName(token);
		return info;
	}

	@Test
	void profilesAreStoredWithTheDescriptorsOfKnownResolutions() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);

		// "svc" was never added as a service, yet both AddProfile calls answer errNone.
		assertEquals(DMSResult.errNone, proxy.AddProfile(admin, "svc", "known", profile("1080i")));
		// A quality with no mapping is still stored; it only gets no descriptor.
		assertEquals(DMSResult.errNone, proxy.AddProfile(admin, "svc", "unknown", profile("8k")));

		Profile stored = new Profile();
		assertEquals(DMSResult.errNone, proxy.GetProfile(admin, "svc", "unknown", stored));
		// The stored parameter keeps its given value, 8k, so the mapping adds a descriptor and
		// never rewrites the parameter.
		assertEquals("8k", stored.getParameters().GetParameter("TargetVideoQuality").getValue());
		// The only descriptor row belongs to the known profile, for sub-job 0, and holds the value
		// mapped from 1080i.
		assertEquals(List.of("known 0 fd-1080i"), descriptors(folder));
	}

	private static Profile profile(String resolution) {
		Profile profile = new Profile();
		profile.getParameters().addElement(new Parameter("TargetVideoQuality", resolution, ParameterType.kString));
		return profile;
	}

	/** The stored format descriptors, each as "profile sub-job descriptor", read from the database. */
	private static List<String> descriptors(Path folder) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Opens the dmsdb H2 file in the current test folder. Rows are sorted by profile name, so
		// the list order is fixed.
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + folder.resolve("dmsdb"), "dms", "DB_PASSWORD_PLACEHOLDER");
				PreparedStatement query = db.prepareStatement("SELECT p.name, f.sub_job_id, f.fd FROM format_descriptors f "
						+ "JOIN profiles p ON p.rec_id = f.profile_rec_id ORDER BY p.name");
				ResultSet result = query.executeQuery()) {
			while (result.next()) {
				// Each row becomes name, sub-job and descriptor joined by single spaces, which
				// matches the expected strings.
				rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getString(3));
			}
		}
		return rows;
	}
}
