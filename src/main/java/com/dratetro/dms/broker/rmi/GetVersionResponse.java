/*
 * Carries the version in a public field, which remains null until some code assigns it.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.Version;

/**
 * Response of RemoteBroker.GetVersion: the broker version.
 */
public class GetVersionResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public Version version;
}
