/*
 * A DMSList of ServiceInfo that adds only a serial version.
 */
package com.dratetro.dms.utils;

/** A list of services sent to a client. */
public class ServiceInfoList extends DMSList<ServiceInfo> {

	private static final long serialVersionUID = 1L;
}
