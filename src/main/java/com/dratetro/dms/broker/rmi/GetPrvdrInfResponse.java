/*
 * Returns the provider's information in a public field, which is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.ProviderInfo;

/**
 * Response of RemoteBroker.GetProviderInfo: the provider information.
 */
public class GetPrvdrInfResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public ProviderInfo info;
}
