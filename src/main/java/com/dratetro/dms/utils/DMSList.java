/*
 * Adds to Vector only a bulk copy into another Vector, which shares the entries rather than
 * duplicating them.
 */
package com.dratetro.dms.utils;

import java.util.Vector;

/** A list the broker sends back to a client, which copies it into its own Vector. */
public class DMSList<T> extends Vector<T> {

	private static final long serialVersionUID = 1L;

	/** Appends every entry to the target, which is not cleared first. */
	public void copyToVector(Vector<T> target) {
		target.addAll(this);
	}
}
