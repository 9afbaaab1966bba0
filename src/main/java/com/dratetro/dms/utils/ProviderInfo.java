/*
 * Describes one provider of a service: its name, its service, its machine address and name, its
 * application, its private info and whether it is connected. Getters exist only for the provider
 * name, the service name and the private info; the other fields are set through setters.
 */
package com.dratetro.dms.utils;

/**
 * A provider of a service: where it runs, whether it is connected, and in its private info the
 * '|'-separated names of the profiles it serves.
 */
public class ProviderInfo extends DMSBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string rather than null, unlike the other string fields.
	 */
	private String iProviderName = "";
	private String iServiceName;
	private String iMachineIP;
	private String iMachineName;
	private String iApplicationName;
	private String iPrivateInfo;
	private boolean iConnected;

	public String getProviderName() { return iProviderName; }
	public void setProviderName(String providerName) { iProviderName = providerName; }
	public String getServiceName() { return iServiceName; }
	public void setServiceName(String serviceName) { iServiceName = serviceName; }
	public void setMachineIP(String machineIP) { iMachineIP = machineIP; }
	public void setMachineName(String machineName) { iMachineName = machineName; }
	public void setApplicationName(String applicationName) { iApplicationName = applicationName; }
	public String getPrivateInfo() { return iPrivateInfo; }
	public void setConnected(boolean connected) { iConnected = connected; }
}
