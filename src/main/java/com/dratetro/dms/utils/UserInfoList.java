/*
 * A DMSList of UserInfo that adds only a serial version.
 */
package com.dratetro.dms.utils;

/** A list of users sent to a client. */
public class UserInfoList extends DMSList<UserInfo> {

	private static final long serialVersionUID = 1L;
}
