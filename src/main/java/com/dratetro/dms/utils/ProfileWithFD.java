/*
 * Pairs a profile with a map from sub-job id to format descriptor, filled one entry at a time.
 */
package com.dratetro.dms.utils;

import java.util.HashMap;

/**
 * A profile (kept by reference, so later changes to it count) together with the format descriptors
 * of its target resolutions, keyed by profile sub-job id. The store keeps the descriptors beside the
 * profile's record.
 */
public class ProfileWithFD extends DMSBase {

	private static final long serialVersionUID = 1L;

	private Profile iProfile;
	private HashMap<String, String> iFDMap = new HashMap<String, String>();

	public ProfileWithFD(Profile profile) {
		iProfile = profile;
	}

	public Profile getProfile() { return iProfile; }
	/**
	 * Returns the live map, so changes made through it alter this object.
	 */
	public HashMap<String, String> getFDMap() { return iFDMap; }

	/**
	 * A second descriptor for the same sub-job id replaces the first.
	 */
	public void addFD(String subJobID, String fd) {
		iFDMap.put(subJobID, fd);
	}
}
