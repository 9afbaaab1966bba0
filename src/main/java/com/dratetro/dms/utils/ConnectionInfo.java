/*
 * A plain connection record that is written out and copied by DMSBase. The mapper reads fields
 * directly, so every field here takes part, public or private, with or without accessors.
 */
package com.dratetro.dms.utils;

import java.util.Date;

/**
 * Describes a connection: its type (0 provider, 1 user, 2 broker-internal, 3 token user), who is
 * connected from where, and the time of its last heartbeat.
 */
public class ConnectionInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	public ConnectionID iID;
	/**
	 * Defaults to 1, so a fresh record describes a user connection until setType changes it.
	 */
	private int iType = 1;
	private String iUserName;
	private Password iPassword;
	public String iProvider;
	private String iService;
	public String iMachine;
	public String iApplication;
	private String iMachineIP;
	/**
	 * Like every Date in a DMSBase, this is written to XML as milliseconds since the epoch.
	 */
	private Date iLastHeartbeat;

	public int getType() { return iType; }
	public void setType(int type) { iType = type; }
	public ConnectionID getID() { return iID; }
	public void setID(ConnectionID id) { iID = id; }
	public String getUserName() { return iUserName; }
	public void setUserName(String userName) { iUserName = userName; }
	public Password getPassword() { return iPassword; }
	public void setPassword(Password password) { iPassword = password; }
	public String getProvider() { return iProvider; }
	public String getService() { return iService; }
	public void setService(String service) { iService = service; }
	public String getMachine() { return iMachine; }
	public void setMachine(String machine) { iMachine = machine; }
	public String getApplication() { return iApplication; }
	public void setApplication(String application) { iApplication = application; }
	public String getMachineIP() { return iMachineIP; }
	public Date getLastHeartbeat() { return iLastHeartbeat; }
	public void setLastHeartbeat(Date lastHeartbeat) { iLastHeartbeat = lastHeartbeat; }

	@Override
	public String toString() {
		// Leaves out the id, password, machine IP and heartbeat, and replaces the XML text that
		// DMSBase.toString would otherwise return.
		return "ConnectionInfo(type=" + iType + ", user=" + iUserName + ", provider=" + iProvider + ", service="
				+ iService + ", machine=" + iMachine + ", application=" + iApplication + ")";
	}
}
