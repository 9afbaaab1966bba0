/*
 * Sends a connection together with a whole service definition given as one XML text, instead of a
 * prepared service object.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ConnectionID;
import java.io.Serializable;

/**
 * Request of RemoteBroker.AddServiceFromXMLString.
 */
public class AddServiceFromXMLStringRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	final ConnectionID connectionID;
	/**
	 * Nothing here parses or checks this text; it is stored and serialized exactly as given.
	 */
	final String xmlService;

	public AddServiceFromXMLStringRequest(ConnectionID connectionID, String xmlService) {
		this.connectionID = connectionID;
		this.xmlService = xmlService;
	}
}
