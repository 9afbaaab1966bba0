// Stand-in for the workgroup engine (an outside system) that signs in users the broker does not
// know itself. It answers from a small properties file, named by the system property
// com.dratetro.dms.broker.WorkgroupUsersFile and read at each call: "user.<name>=<password>" lines
// for users, "token.<token>=<name>" lines for tokens. Without the file it knows nobody.
package com.dratetro.dms.utils.interplayconnection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The workgroup engine; this stand-in reads its users and tokens from a properties file. */
public class InterplayConnection implements InterplayConnectionInterface {

	private static final Logger logger = Logger.getLogger(InterplayConnection.class.getName());

	@Override
	public boolean checkUser(String host, String username, String password) {
		return password != null && password.equals(entries().getProperty("user." + username));
	}

	@Override
	public String getUserNameForToken(String host, String token) {
		return entries().getProperty("token." + token);
	}

	private static Properties entries() {
		Properties entries = new Properties();
		String file = System.getProperty("com.dratetro.dms.broker.WorkgroupUsersFile");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				entries.load(in);
			} catch (IOException e) {
				logger.log(Level.WARNING, "Cannot read the workgroup users from " + file, e);
			}
		}
		return entries;
	}
}
