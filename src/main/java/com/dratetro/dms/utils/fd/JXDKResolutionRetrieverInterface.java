/*
 * Contract for loading the target resolutions through execute, then checking resolution names and
 * fetching their format descriptors.
 */
package com.dratetro.dms.utils.fd;

/** The media-format library: which target resolutions exist, and the format descriptor of each. */
public interface JXDKResolutionRetrieverInterface {

	/** Loads the resolution list, using the workgroup server and the user's credentials. */
	void execute(String workgroupServer, String user, String password);

	/**
	 * True when the loaded list holds this resolution.
	 */
	boolean isKnownResolution(String resolution);

	/** The format descriptor of the resolution; null or empty when there is none. */
	String getFD(String resolution);
}
