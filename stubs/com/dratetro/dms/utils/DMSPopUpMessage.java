// Stand-in for the pop-up messages shown on a workstation (an outside system). It only logs the
// message it would show.
package com.dratetro.dms.utils;

import java.util.logging.Logger;

/** Pop-up messages to a workstation; this stand-in logs them. */
public class DMSPopUpMessage {

	private static final Logger logger = Logger.getLogger(DMSPopUpMessage.class.getName());

	private DMSPopUpMessage() {
	}

	/** Broker passes the notify address, the heading and the message text. */
	public static void Send(String address, String heading, String message) {
		logger.info("Pop-up to " + address + ": " + heading + "\n" + message);
	}
}
