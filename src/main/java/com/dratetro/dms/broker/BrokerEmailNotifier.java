/*
 * execute checks the settings on the caller's thread, then gives the sending to a new daemon
 * thread that builds an AvMail session and reports any failure only to the log. All five settings
 * are final and set once in the constructor, so each sending thread reads them without locking.
 */
package com.dratetro.dms.broker;

import com.dratetro.utils.AvMail;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mails the broker-wide job notifications to one address. Each mail is sent on its own daemon
 * thread, so the job-state path that calls execute never waits for the SMTP server.
 */
public class BrokerEmailNotifier {

	private static final Logger logger = Logger.getLogger( BrokerEmailNotifier.class.getPackage().getName() );

	private final String server;
	private final String username;
	private final String password;
	private final String fromAddr;
	private final String toAddr;

	/**
	 * Any of the first four may be null; username and password are needed only for SMTP
	 * authentication.
	 */
	public BrokerEmailNotifier(String server, String username, String password, String fromAddr, String toAddr) {
		this.server = server;
		this.username = username;
		this.password = password;
		this.fromAddr = fromAddr;
		this.toAddr = toAddr;
	}

	/**
	 * Without an SMTP server or a sender the mail is only logged, as Broker.sendEmail does.
	 */
	public void execute(final String subject, final String body) {
		// An empty string counts as missing, so a server or sender of "" is handled like null.
		if ((server == null) || server.equals("") || (fromAddr == null) || fromAddr.equals("")) {
			logger.info("Cannot send e-mail notification \"" + subject
					+ "\"--please configure the Broker's settings first.");
			return;
		}
		Thread sender = new Thread(new Runnable() {
			public void run() {
				send(subject, body);
			}
		}, "BrokerEmailNotifier");
		// As a daemon, a pending send does not keep the JVM alive, so a mail still in progress at
		// shutdown may be lost.
		sender.setDaemon(true);
		sender.start();
	}

	private void send(String subject, String body) {
		try {
			AvMail mail = new AvMail(server, username, password);
			// Send reports an ordinary failure through its boolean and getError; exceptions go to
			// the catch below.
			if (!mail.Send(fromAddr, toAddr, subject, body)) {
				logger.info("Cannot send e-mail notification \"" + subject + "\"--"
						+ "error: " + mail.getError());
			}
		} catch (Throwable e) {
			// Throwable is caught so every failure on the sending thread, errors included, is
			// logged here with its stack trace.
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
