package com.dratetro.dms.utils.interplayconnection;

/** The connection to the workgroup engine, which signs in users the broker does not know itself. */
public interface InterplayConnectionInterface {

	/** True when the engine on this host knows the user with this (unencrypted) password. */
	boolean checkUser(String host, String username, String password);

	/** The name of the user the engine on this host issued the token to, or null when unknown. */
	String getUserNameForToken(String host, String token);
}
