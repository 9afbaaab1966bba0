/*
 * A plain Vector of batch items, not a DMSList, so it has no copyToVector.
 */
package com.dratetro.dms.utils;

import java.util.Vector;

/** The items of a batch. */
public class JobStuffList extends Vector<JobStuff> {

	private static final long serialVersionUID = 1L;
}
