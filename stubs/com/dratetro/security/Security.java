// Stand-in for the licence check (an outside system). It never finds a valid licence: there is no
// key, setting or other way to pass it.
package com.dratetro.security;

/** The licence check; this stand-in always refuses. */
public class Security {

	private static final Security INSTANCE = new Security();

	private Security() {
	}

	public static Security getInstanceNoCreate() {
		return INSTANCE;
	}

	/** Always false: the broker is never licensed. */
	public boolean IsValidBroker() {
		return false;
	}
}
