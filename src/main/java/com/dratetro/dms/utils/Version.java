/*
 * Holds a major.minor pair and an info text. toString shows only the numbers, so 3 and 1 give
 * "3.1" and the info is left out.
 */
package com.dratetro.dms.utils;

/** A version number with a descriptive text. */
public class Version extends DMSBase {

	private static final long serialVersionUID = 1L;

	private int iMajor;
	private int iMinor;
	private String iInfo;

	public void setRevision(int major, int minor) {
		iMajor = major;
		iMinor = minor;
	}

	public void setInfo(String info) {
		iInfo = info;
	}

	@Override
	public String toString() {
		return iMajor + "." + iMinor;
	}
}
