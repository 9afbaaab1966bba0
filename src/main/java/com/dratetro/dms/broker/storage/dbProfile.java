/*
 * Profile as a store record: every constructor and AddProvider copy a profile in, and the
 * inherited GetXMLDoc returns it as a plain Profile.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.Profile;

/** A profile as a store record; new dbProfile() is a query by service and name. */
public class dbProfile extends Profile implements BrokerStoreRecord {

	private static final long serialVersionUID = 1L;

	public dbProfile() {
	}

	public dbProfile(Profile profile) {
		copy(profile);
	}

	public dbProfile(Profile profile, boolean full) {
		copy(profile);
	}

	/** Takes over the given profile, which the record then stores. */
	public void AddProvider(Profile profile) {
		copy(profile);
	}

	/** The name of the profile's index-th field (1 is the name). */
	public String getFieldName(int index) {
		// Indexes Profile's own field list, not that of this subclass.
		return DMSBase.fields(Profile.class).get(index).getName();
	}
}
