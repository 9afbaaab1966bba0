/*
 * A DMSList of Profile that adds nothing but its serial version.
 */
package com.dratetro.dms.utils;

/** A list of profiles sent to a client. */
public class ProfileList extends DMSList<Profile> {

	private static final long serialVersionUID = 1L;
}
