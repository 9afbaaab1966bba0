/*
 * Wraps an int that decrement lowers in place; toString gives its decimal text.
 */
package com.dratetro.dms.utils;

/** A mutable int. */
public class SimpleInteger extends DMSBase {

	private static final long serialVersionUID = 1L;

	private int iValue;

	/**
	 * Leaves the value at zero; XMLParser.create can use it because it opens non-public
	 * constructors.
	 */
	SimpleInteger() {
	}

	public SimpleInteger(int value) {
		iValue = value;
	}

	public int intValue() {
		return iValue;
	}

	public void decrement() {
		iValue--;
	}

	@Override
	public String toString() {
		return Integer.toString(iValue);
	}
}
