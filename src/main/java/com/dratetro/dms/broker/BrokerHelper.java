/*
 * Checks a login against the workgroup engine through an InterplayConnectionInterface and, on
 * success, writes the identity it confirms into the caller's UserInfo. The class has only static
 * members, and its private constructor keeps it from being instantiated.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs users in through the workgroup engine when the broker does not know them itself.
 */
public class BrokerHelper {

	private static final Logger logger = Logger.getLogger( BrokerHelper.class.getPackage().getName() );

	private BrokerHelper() {
	}

	/**
	 * For a password login secretOrToken is the encrypted password text; for a token login it is
	 * the token and username is ignored. On success userInfo gets the user name and a password
	 * (the encrypted secret, or an empty one for a token), and the errNone instance itself is
	 * returned; otherwise errBadUserOrPassword.
	 */
	public static DMSResult AuthenticateWithWGServer(InterplayConnectionInterface conn, String host, String username,
			String secretOrToken, UserInfo userInfo, boolean isToken) {
		// Starting from the failure value means every path that never reaches errNone (a rejected
		// check, no engine user, or an exception) returns errBadUserOrPassword.
		DMSResult result = DMSResult.errBadUserOrPassword;
		try {
			if (isToken) {
				String engineUser = conn.getUserNameForToken(host, secretOrToken);
				// A null or zero-length name from the engine both mean the token is not accepted.
				if ((engineUser != null) && (engineUser.length() > 0)) {
					userInfo.setUserName(engineUser);
					// A token login stores an empty Password, so no secret is kept for that user.
					userInfo.setPassword(new Password());
					result = DMSResult.errNone;
				}
			} else {
				Password password = new Password(secretOrToken);
				// Marked as encrypted before getUnencryptedPassword is called, because
				// secretOrToken holds the encrypted text; the engine gets the result of that call,
				// and userInfo keeps this Password object.
				password.setEncrypted(true);
				if (conn.checkUser(host, username, password.getUnencryptedPassword())) {
					userInfo.setUserName(username);
					userInfo.setPassword(password);
					result = DMSResult.errNone;
				}
			}
		} catch (Exception e) {
			// The log line names the host and user but not the secret.
			logger.log(Level.SEVERE, "AuthenticateWithWGServer(" + host + "," + username + "): " + e.getMessage(), e);
		}
		return result;
	}
}
