/*
 * Holds a user's name, Password, real name and admin flag. IsAdministratorName recognises the
 * administrator by the name alone, independent of the isAdmin flag.
 */
package com.dratetro.dms.utils;

/** A user of the broker. */
public class UserInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	public String iUserName;
	private Password iPassword;
	private String iRealName;
	private boolean iIsAdmin;

	/** True for the administrator's name, "Administrator" in any letter case. */
	public static boolean IsAdministratorName(String name) {
		// The call is made on the constant, so a null name gives false instead of throwing.
		return "Administrator".equalsIgnoreCase(name);
	}

	public String getUserName() { return iUserName; }
	public void setUserName(String userName) { iUserName = userName; }
	public Password getPassword() { return iPassword; }
	public void setPassword(Password password) { iPassword = password; }
	public void setRealName(String realName) { iRealName = realName; }
	public boolean isAdmin() { return iIsAdmin; }
	public void setIsAdmin(boolean isAdmin) { iIsAdmin = isAdmin; }
}
