/*
 * Gives every response one shared result-code field, which callers read the same way whatever the
 * call.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.utils.DMSResult;
import java.io.Serializable;

/**
 * Base of every reply of RemoteBroker: the result code of the Broker call. Subclasses add the
 * values the call hands back.
 */
public abstract class BrokerResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * It has no initializer, so it stays null until whoever builds the reply assigns it.
	 */
	public DMSResult dmsresult;
}
