/*
 * Wraps a Vector of parameters in a DMSBase so the list can be written as XML, where iList becomes
 * one element holding repeated <Parameter> items. Names may repeat, and the lookups count or
 * select among same-named entries in list order.
 */
package com.dratetro.dms.utils;

import java.util.Vector;

/** An ordered list of parameters, with lookups by name. */
public class ParameterList extends DMSBase {

	private static final long serialVersionUID = 1L;

	public Vector<Parameter> iList = new Vector<Parameter>();

	public int size() {
		return iList.size();
	}

	public Parameter elementAt(int index) {
		return iList.elementAt(index);
	}

	public void addElement(Parameter parameter) {
		iList.addElement(parameter);
	}

	public Parameter remove(int index) {
		return iList.remove(index);
	}

	/** The number of parameters with this name. */
	public int CountInstances(String name) {
		int count = 0;
		for (Parameter parameter : iList) {
			// Calls equals on the argument rather than on the entry, so a parameter with a null
			// name is skipped.
			if (name.equals(parameter.getName())) {
				count++;
			}
		}
		return count;
	}

	/** The first parameter with this name, or null. */
	public Parameter GetParameter(String name) {
		return GetParameter(name, 0);
	}

	/** The n-th (from 0, in list order) parameter with this name, or null. */
	public Parameter GetParameter(String name, int n) {
		for (Parameter parameter : iList) {
			// n counts down only on matches, so GetParameter("x", 1) on a, x, b, x returns the
			// second x; a negative n matches nothing.
			if (name.equals(parameter.getName()) && n-- == 0) {
				return parameter;
			}
		}
		return null;
	}

	/** Adds every parameter of the other list to the end of this one. */
	public void Append(ParameterList other) {
		// Shares the other list's Parameter objects rather than copying them, so later changes
		// made through one list show in both.
		iList.addAll(other.iList);
	}
}
