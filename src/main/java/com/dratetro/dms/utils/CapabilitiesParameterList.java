/*
 * Adds no members; it differs from ParameterList only in its class, and so in its XML root name.
 */
package com.dratetro.dms.utils;

/** The capabilities a provider reports. */
public class CapabilitiesParameterList extends ParameterList {

	private static final long serialVersionUID = 1L;
}
