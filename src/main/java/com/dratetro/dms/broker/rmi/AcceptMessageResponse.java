/*
 * Returns the accepted message's details next to the inherited result code; info is null until it
 * is assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.MessageInfo;

/**
 * Response of RemoteBroker.AcceptMessage: the message.
 */
public class AcceptMessageResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public MessageInfo info;
}
