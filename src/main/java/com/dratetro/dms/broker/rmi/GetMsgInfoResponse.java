/*
 * Returns the message's details in a public field, which is null until assigned.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.MessageInfo;

/**
 * Response of RemoteBroker.GetMessageInfo: the message.
 */
public class GetMsgInfoResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;

	public MessageInfo info;
}
