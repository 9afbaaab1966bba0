/*
 * Pairs a caller's ConnectionInfo with broker-side details. It is not a DMSBase, so it has no XML
 * form and its copy method is written by hand.
 */
package com.dratetro.dms.utils;

/**
 * The broker's in-memory entry for a live connection: the caller's ConnectionInfo (kept by
 * reference), the workgroup id and the client's address.
 */
public class ConnectionInfo2 {

	/**
	 * Final and shared with whoever passed it in, so changes made through either reference are
	 * seen by both; copy fills this object in place instead of replacing it.
	 */
	private final ConnectionInfo iConnectionInfo;
	private String iWgID;
	private String iClientIP;

	/**
	 * Starts with an empty record and an empty workgroup id.
	 */
	public ConnectionInfo2() {
		this(new ConnectionInfo(), "");
	}

	public ConnectionInfo2(ConnectionInfo connectionInfo, String wgID) {
		iConnectionInfo = connectionInfo;
		iWgID = wgID;
	}

	public ConnectionInfo getConnectionInfo() {
		return iConnectionInfo;
	}

	public String getClientIP() {
		return iClientIP;
	}

	public void setClientIP(String clientIP) {
		iClientIP = clientIP;
	}

	/** Copies the other entry's contents into this entry's own ConnectionInfo. */
	public void copy(ConnectionInfo2 other) {
		iConnectionInfo.copy(other.iConnectionInfo);
		iWgID = other.iWgID;
		iClientIP = other.iClientIP;
	}

	@Override
	public String toString() {
		return "ConnectionInfo2(" + iConnectionInfo + ", wgID=" + iWgID + ", clientIP=" + iClientIP + ")";
	}
}
