/*
 * Services are named by a String, and providers by a service name plus a provider name. Each call
 * reports a DMSResult and fills the Vector, ProviderInfo, ServiceInfo, ServiceParameterList or
 * CapabilitiesParameterList the caller passes in.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import java.util.Vector;

/**
 * Services and their providers: definitions, parameter lists, provider information and
 * capabilities.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface IServices {

	/**
	 * ListProviders and ListConnectedProviders share one signature, and both fill providerList
	 * with names.
	 */
	DMSResult ListProviders(ConnectionID connectionId, String serviceName, Vector<String> providerList);

	DMSResult ListConnectedProviders(ConnectionID connectionId, String serviceName, Vector<String> providerList);

	DMSResult GetProviderInfo(ConnectionID connectionId, String serviceName, String providerName, ProviderInfo providerInfo);

	DMSResult SetProviderInfo(ConnectionID connectionId, String serviceName, String providerName, ProviderInfo info);

	/**
	 * Only AddProvider takes a machineName and a transportInfo string as well as a ProviderInfo.
	 */
	DMSResult AddProvider(ConnectionID connectionId, String serviceName, String providerName, String machineName, String transportInfo, ProviderInfo providerInfo);

	/**
	 * GetCapabilities and SetCapabilities pass the whole CapabilitiesParameterList of one provider
	 * of one service.
	 */
	DMSResult GetCapabilities(ConnectionID connectionId, String serviceName, String providerName, CapabilitiesParameterList capabilities);

	DMSResult SetCapabilities(ConnectionID connectionId, String serviceName, String providerName, CapabilitiesParameterList capabilities);

	DMSResult DeleteProvider(ConnectionID connectionId, String serviceName, String providerName);

	/**
	 * ListServices and ListConnectedServices give names as Strings, while ListServicesInfo gives
	 * whole ServiceInfo objects.
	 */
	DMSResult ListServices(ConnectionID connectionId, Vector<String> serviceList);

	DMSResult ListServicesInfo(ConnectionID connectionId, Vector<ServiceInfo> serviceList);

	DMSResult ListConnectedServices(ConnectionID connectionId, Vector<String> serviceList);

	/**
	 * Four getters share this signature (raw, plain and offline input lists, and the output list);
	 * each fills the caller's ServiceParameterList, and the method called picks the variant.
	 */
	DMSResult GetRawServiceInputParameterList(ConnectionID id, String service, ServiceParameterList list);

	DMSResult GetServiceInputParameterList(ConnectionID id, String service, ServiceParameterList list);

	DMSResult GetOfflineServiceInputParameterList(ConnectionID id, String service, ServiceParameterList list);

	DMSResult GetServiceOutputParameterList(ConnectionID id, String service, ServiceParameterList list);

	DMSResult GetServiceInfo(ConnectionID connectionId, String serviceName, ServiceInfo serviceInfo);

	DMSResult SetServiceInfo(ConnectionID connectionId, String serviceName, ServiceInfo serviceInfo);

	/**
	 * The whole service comes as one XML string, whereas AddService takes a name and a
	 * ServiceInfo.
	 */
	DMSResult AddServiceFromXMLString(ConnectionID connectionId, String xmlService);

	DMSResult AddService(ConnectionID id, String service, ServiceInfo si);

	DMSResult DeleteService(ConnectionID id, String service);

	/**
	 * Sets the input and the output list together in one call.
	 */
	DMSResult SetServiceParameterList(ConnectionID id, String service, ServiceParameterList inList, ServiceParameterList outList);
}
