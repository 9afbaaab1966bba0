/*
 * Service parameter list as a store record, for input or output tables 8 and 9; it is stored as a
 * plain ServiceParameterList.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.ServiceParameterList;

/** A service's parameter list as a store record; new dbServiceParameterList() is a query by service name. */
public class dbServiceParameterList extends ServiceParameterList implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbServiceParameterList() {
	}

	public dbServiceParameterList(ServiceParameterList serviceParameterList, boolean full) {
		copy(serviceParameterList);
	}
}
