/*
 * Adds nothing to DMSList; its class alone marks the list as holding job ids.
 */
package com.dratetro.dms.utils;

/** A list of job ids sent to a client. */
public class JobIDList extends DMSList<JobID> {

	private static final long serialVersionUID = 1L;
}
