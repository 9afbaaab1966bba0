/*
 * Base for ids whose identity is the public iID text. equals also requires the exact same runtime
 * class, so instances of two different subclasses with equal text are not equal.
 */
package com.dratetro.dms.utils;

/** An id that is its text: equal to another id of its class with the same text. */
public abstract class TextID extends DMSBase {

	private static final long serialVersionUID = 1L;

	public String iID;

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && String.valueOf(iID).equals(((TextID) other).iID);
	}

	@Override
	public int hashCode() {
		return String.valueOf(iID).hashCode();
	}

	@Override
	public String toString() {
		return iID;
	}
}
