/*
 * A name, a value, a type code, an array flag and a sub-job id, written and copied as a DMSBase.
 */
package com.dratetro.dms.utils;

/**
 * One named value of a job, service or profile. A parameter that can be an array is left out of
 * batch linking; the profile sub-job id ("0" by default) groups a profile's parameters into sub-jobs.
 */
public class Parameter extends DMSBase {

	private static final long serialVersionUID = 1L;

	private String iName;
	private String iValue;
	/**
	 * Defaults to ParameterType.kString, so the no-argument and name-only constructors make a
	 * string parameter, while the three-argument constructor overrides it.
	 */
	private int iType = ParameterType.kString;
	private boolean iCanBeArray;
	/**
	 * Starts as "0" rather than null, so a parameter that no profile assigns still falls into
	 * sub-job 0.
	 */
	private String iProfileSubJobID = "0";

	public Parameter() {
	}

	public Parameter(String name) {
		iName = name;
	}

	public Parameter(String name, String value, int type) {
		iName = name;
		iValue = value;
		iType = type;
	}

	public String getName() { return iName; }
	public void setName(String name) { iName = name; }
	public String getValue() { return iValue; }
	public void setValue(String value) { iValue = value; }
	public void setType(int type) { iType = type; }
	public boolean getCanBeArray() { return iCanBeArray; }
	public String getProfileSubJobID() { return iProfileSubJobID; }
	public void setProfileSubJobID(String profileSubJobID) { iProfileSubJobID = profileSubJobID; }
}
