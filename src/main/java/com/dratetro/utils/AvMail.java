/*
 * Wraps a Jakarta Mail send. Send builds a UTF-8 plain-text message on a Session that
 * createSession makes from the host and the optional credentials. It records the text of any
 * failure for getError. Every Send builds a fresh Session.
 */
package com.dratetro.utils;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.util.Properties;

/**
 * Sends plain-text mail through an SMTP server. The host is "name" or "name:port" (default port
 * 25); with a user name the server is asked for authentication.
 */
public class AvMail {

	private final String host;
	private final String user;
	private final String password;
	private String error = "";

	/**
	 * user and password may be null (or empty): then no SMTP authentication is used.
	 */
	public AvMail(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}

	/**
	 * Returns false on failure; getError then tells why.
	 */
	public boolean Send(String from, String to, String subject, String text) {
		// Cleared first, so getError never shows an earlier failure after a success.
		error = "";
		try {
			MimeMessage message = new MimeMessage(createSession());
			message.setFrom(new InternetAddress(from));
			// to may hold several addresses separated by commas.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setText(text, "UTF-8");
			Transport.send(message);
			return true;
		} catch (MessagingException | RuntimeException e) {
			error = e.toString();
			return false;
		}
	}

	/** The failure text of the last Send, empty when it succeeded. */
	public String getError() {
		return error;
	}

	private Session createSession() {
		Properties props = new Properties();
		int colon = host.lastIndexOf(':');
		// The host is split at the last colon: "name:587" gives host "name" and port "587". A
		// colon in first place causes no split.
		if (colon > 0) {
			props.put("mail.smtp.host", host.substring(0, colon));
			props.put("mail.smtp.port", host.substring(colon + 1));
		} else {
			props.put("mail.smtp.host", host);
		}
		if (user == null || user.isEmpty()) {
			return Session.getInstance(props);
		}
		// Authentication is switched on only together with an Authenticator that supplies the
		// stored user and password.
		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}
}
