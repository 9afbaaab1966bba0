/*
 * Adds nothing to DMSList; its class alone marks the list as holding names.
 */
package com.dratetro.dms.utils;

/** A list of names sent to a client. */
public class NameList extends DMSList<String> {

	private static final long serialVersionUID = 1L;
}
