/*
 * Int codes for the value types of a parameter; only kString, zero, is defined.
 */
package com.dratetro.dms.utils;

/** The value types of a Parameter. */
public final class ParameterType {

	public static final int kString = 0;

	private ParameterType() {
	}
}
