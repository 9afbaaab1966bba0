/*
 * Opens the broker's store as an SQLBrokerStore on the database file dmsdb inside a folder it
 * creates when missing, and can empty every table through StartSession(true). A failure to open is
 * logged and turned into a null result, so callers must check for null rather than catch.
 */
package com.dratetro.dms.broker.storage;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Opens the broker's store. */
public class BrokerStore {

	private static final Logger logger = Logger.getLogger(BrokerStore.class.getName());

	private BrokerStore() {
	}

	/**
	 * Opens, and creates if missing, the embedded database at path/dmsdb (the working directory when
	 * path is null); forceFresh recreates its tables empty. Returns null when it cannot be opened.
	 */
	public static IBrokerStore GetBrokerStore(String path, String user, String password, Properties connectionProperties,
			boolean forceFresh) {
		// The mkdirs result is not checked, so a folder that cannot be created only shows up when
		// the database fails to open.
		File folder = new File(path == null ? "." : path);
		try {
			folder.mkdirs();
			SQLBrokerStore store = new SQLBrokerStore(new File(folder, "dmsdb").getAbsolutePath(), user, password,
					connectionProperties);
			if (forceFresh) {
				store.StartSession(true);
			}
			return store;
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, "Cannot open the store in " + folder, e);
			return null;
		}
	}
}
