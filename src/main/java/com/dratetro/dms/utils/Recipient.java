/*
 * Builds message recipients through two factory methods. Type 0 is the int default, so
 * createUserRecipient does not set it and leaves the service null.
 */
package com.dratetro.dms.utils;

/** Who a message is for: a user (type 0) or the provider of a service (type 1). */
public class Recipient extends DMSBase {

	private static final long serialVersionUID = 1L;

	private int iType;
	private String iName;
	private String iService;

	public static Recipient createUserRecipient(String user) {
		Recipient recipient = new Recipient();
		recipient.iName = user;
		return recipient;
	}

	public static Recipient createProviderRecipient(String service, String provider) {
		Recipient recipient = new Recipient();
		recipient.iType = 1;
		recipient.iService = service;
		recipient.iName = provider;
		return recipient;
	}

	public int getType() { return iType; }
	public String getName() { return iName; }
	public String getService() { return iService; }

	@Override
	public String toString() {
		// A provider recipient "p1" of service "s" reads "provider p1 of s".
		return iType == 0 ? "user " + iName : "provider " + iName + " of " + iService;
	}
}
