/*
 * A ParameterList that also records the name of the service its parameters belong to.
 */
package com.dratetro.dms.utils;

/** The input or output parameters of a service. */
public class ServiceParameterList extends ParameterList {

	private static final long serialVersionUID = 1L;

	private String iServiceName;

	public String getServiceName() { return iServiceName; }
	public void setServiceName(String serviceName) { iServiceName = serviceName; }
}
