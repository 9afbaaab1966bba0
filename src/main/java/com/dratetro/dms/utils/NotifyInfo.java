/*
 * Records notification settings that are fixed once built, with getters and no setters.
 */
package com.dratetro.dms.utils;

/** How to tell someone that a job ended: type 0 none, 1 e-mail, 2 pop-up; to which address, and when. */
public class NotifyInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0, so a NotifyInfo made with no arguments asks for no notification and has both
	 * flags false.
	 */
	private int iType;
	private String iAddress;
	private boolean iNotifyOnErrors;
	private boolean iNotifyOnCompletion;

	public NotifyInfo() {
	}

	public NotifyInfo(int type, String address, boolean notifyOnErrors, boolean notifyOnCompletion) {
		iType = type;
		iAddress = address;
		iNotifyOnErrors = notifyOnErrors;
		iNotifyOnCompletion = notifyOnCompletion;
	}

	public int getType() { return iType; }
	public String getAddress() { return iAddress; }
	public boolean notifyOnErrors() { return iNotifyOnErrors; }
	public boolean notifyOnCompletion() { return iNotifyOnCompletion; }
}
