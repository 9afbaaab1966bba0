/*
 * Default methods give a db... record the record id -1 and, by reflection on its direct
 * superclass, a copy of itself as that superclass.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.DMSBase;

/**
 * A record of the store: its record id and its document. The db... classes are records that are not
 * stored (yet): they have no record id, and their document is a plain copy of them as the type they
 * extend.
 */
public interface BrokerStoreRecord {

	default int GetRecID() {
		return -1;
	}

	default DMSBase GetXMLDoc() {
		try {
			// A superclass without a no-argument constructor makes this throw
			// IllegalStateException.
			DMSBase document = (DMSBase) getClass().getSuperclass().getDeclaredConstructor().newInstance();
			document.copy((DMSBase) this);
			return document;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
