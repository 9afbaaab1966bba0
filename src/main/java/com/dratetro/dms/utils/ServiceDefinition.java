/*
 * Groups a service's ServiceInfo with two ServiceParameterList objects, one for inputs and one for
 * outputs, readable through getters only.
 */
package com.dratetro.dms.utils;

/** What a service definition file describes: the service and its input and output parameters. */
public class ServiceDefinition extends DMSBase {

	private static final long serialVersionUID = 1L;

	private ServiceInfo iInfo;
	private ServiceParameterList iInputs;
	private ServiceParameterList iOutputs;

	public ServiceInfo getInfo() { return iInfo; }
	public ServiceParameterList getInputs() { return iInputs; }
	public ServiceParameterList getOutputs() { return iOutputs; }
}
