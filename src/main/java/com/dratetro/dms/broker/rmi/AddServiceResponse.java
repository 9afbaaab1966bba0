/*
 * Shared by both service-adding calls; only the inherited result code comes back.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AddServiceFromXMLString and RemoteBroker.AddService.
 */
public class AddServiceResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
