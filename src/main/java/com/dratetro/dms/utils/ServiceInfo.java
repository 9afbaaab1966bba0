/*
 * Plain holder for a service's description: name, UI name and description, version, manufacturer,
 * GUI page, and the list of parameter types the service requires.
 */
package com.dratetro.dms.utils;

import java.util.Vector;

/** A service: its name, how a UI shows it, its version and the page of its GUI. */
public class ServiceInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	private String iName;
	private String iUIName;
	private String iUIDescription;
	private String iVersion;
	private String iManufacturer;
	private String iGUIURL;
	/**
	 * Kept by reference: the setter stores the caller's Vector and the getter returns that same
	 * Vector, so a change on either side shows on both. The field is null until it is set.
	 */
	private Vector<String> iRequiredParameterTypes;

	public String getName() { return iName; }
	public void setName(String name) { iName = name; }
	public String getUIName() { return iUIName; }
	public void setUIName(String uiName) { iUIName = uiName; }
	public void setUIDescription(String uiDescription) { iUIDescription = uiDescription; }
	public String getVersion() { return iVersion; }
	public void setVersion(String version) { iVersion = version; }
	public void setManufacturer(String manufacturer) { iManufacturer = manufacturer; }
	public String getGUIURL() { return iGUIURL; }
	public void setGUIURL(String guiURL) { iGUIURL = guiURL; }
	public Vector<String> getRequiredParameterTypes() { return iRequiredParameterTypes; }
	public void setRequiredParameterTypes(Vector<String> requiredParameterTypes) { iRequiredParameterTypes = requiredParameterTypes; }
}
