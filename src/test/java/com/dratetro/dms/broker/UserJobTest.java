/*
 * Walks the administrator's user management over the remote broker: adding users, listing names
 * and infos, what a non-admin sees when listing, editing a user's info, changing a password and
 * deleting. Each change is read back through a second call, or a fresh connect for the password,
 * so stored state is checked and not just the returned code.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.UserInfo;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class UserJobTest extends RemoteBrokerTestBase {

	@Test
	void anAdministratorAddsListsChangesAndDeletesUsers() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		assertEquals(DMSResult.errNone, proxy.AddUser(admin, "ann", new Password("a1"), new UserInfo()));
		assertEquals(DMSResult.errNone, proxy.AddUser(admin, "bob", new Password("b1"), new UserInfo()));
		// Adding a name that already exists is refused, whatever the password.
		assertEquals(DMSResult.errUserExists, proxy.AddUser(admin, "ann", new Password("x"), new UserInfo()));

		Vector<String> names = new Vector<String>();
		assertEquals(DMSResult.errNone, proxy.ListUsers(admin, names));
		assertEquals(List.of("Administrator", "ann", "bob"), names);
		Vector<UserInfo> infos = new Vector<UserInfo>();
		assertEquals(DMSResult.errNone, proxy.ListUsersInfo(admin, infos));
		StringBuilder listed = new StringBuilder();
		for (UserInfo info : infos) {
			listed.append(info.getUserName()).append(info.isAdmin() ? "+ " : "- ");
		}
		// Listed as the administrator, only Administrator is marked admin, with ann and bob
		// following in that order.
		assertEquals("Administrator+ ann- bob- ", listed.toString());
		ConnectionID annID = new ConnectionID();
		BrokerProxy annProxy = connect(user("ann", "a1"), annID);
		infos.clear();
		assertEquals(DMSResult.errNone, annProxy.ListUsersInfo(annID, infos));
		listed.setLength(0);
		for (UserInfo info : infos) {
			listed.append(info.getUserName()).append(info.getPassword() == null ? "- " : "+ ");
		}
		// When ann lists users, a password comes back only in her own entry; the others carry
		// none.
		assertEquals("Administrator- ann+ bob- ", listed.toString());
		annProxy.Disconnect(annID);

		UserInfo ann = new UserInfo();
		assertEquals(DMSResult.errNone, proxy.GetUserInfo(admin, "ann", ann));
		assertEquals("ann", ann.getUserName());
		ann.setIsAdmin(true);
		assertEquals(DMSResult.errNone, proxy.SetUserInfo(admin, "ann", ann));
		UserInfo changed = new UserInfo();
		assertEquals(DMSResult.errNone, proxy.GetUserInfo(admin, "ann", changed));
		assertTrue(changed.isAdmin());

		Password newPassword = new Password("a2");
		assertEquals(DMSResult.errNone, proxy.ChangePassword(admin, "ann", newPassword));
		connect(user("ann", "a2"), new ConnectionID());
		// After the change the new password connects and the old one is refused.
		assertEquals(DMSResult.errBadUserOrPassword,
				new BrokerProxy("http://localhost").Connect(new ConnectionID(), user("ann", "a1")));

		assertEquals(DMSResult.errNone, proxy.DeleteUser(admin, "bob"));
		// bob is deleted, but Administrator cannot be.
		assertEquals(DMSResult.errCantDeleteAdmin, proxy.DeleteUser(admin, "Administrator"));
		names.clear();
		proxy.ListUsers(admin, names);
		assertEquals(List.of("Administrator", "ann"), names);
	}
}
