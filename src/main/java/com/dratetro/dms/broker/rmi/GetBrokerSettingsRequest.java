/*
 * Has no fields at all, so reading the broker settings needs no connection identifier from the
 * caller.
 */
package com.dratetro.dms.broker.rmi;

import java.io.Serializable;

/**
 * Request of RemoteBroker.GetBrokerSettings.
 */
public class GetBrokerSettingsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public GetBrokerSettingsRequest() {
	}
}
