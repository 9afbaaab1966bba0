/*
 * Has no fields besides the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SetJobInfo.
 */
public class SetJobInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
