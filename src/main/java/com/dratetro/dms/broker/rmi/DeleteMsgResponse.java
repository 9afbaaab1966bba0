/*
 * Only the inherited result code comes back from deleting a message.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.DeleteMessage.
 */
public class DeleteMsgResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
