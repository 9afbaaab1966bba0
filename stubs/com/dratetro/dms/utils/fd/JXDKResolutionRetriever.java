// Stand-in for the media-format library (an outside system) that knows the target resolutions and
// their format descriptors. execute loads "resolution=descriptor" lines from a small properties
// file, named by the system property com.dratetro.dms.broker.ResolutionsFile; without the file it
// knows no resolution.
package com.dratetro.dms.utils.fd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The media-format library; this stand-in reads the resolutions from a properties file. */
public class JXDKResolutionRetriever implements JXDKResolutionRetrieverInterface {

	private static final Logger logger = Logger.getLogger(JXDKResolutionRetriever.class.getName());

	private Properties resolutions = new Properties();

	@Override
	public void execute(String workgroupServer, String user, String password) {
		Properties loaded = new Properties();
		String file = System.getProperty("com.dratetro.dms.broker.ResolutionsFile");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (IOException e) {
				logger.log(Level.WARNING, "Cannot read the resolutions from " + file, e);
			}
		}
		resolutions = loaded;
	}

	@Override
	public boolean isKnownResolution(String resolution) {
		return resolutions.containsKey(resolution);
	}

	@Override
	public String getFD(String resolution) {
		return resolutions.getProperty(resolution);
	}
}
