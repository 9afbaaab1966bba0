/*
 * Marks a MessageInfo as a store record; it is stored and queried as a plain MessageInfo.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.MessageInfo;

/** A query for messages, by id or by recipient. */
public class dbMessageInfo extends MessageInfo implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;
}
