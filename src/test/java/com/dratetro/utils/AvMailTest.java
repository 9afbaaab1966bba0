/*
 * Sends one mail through AvMail to an in-process GreenMail SMTP server on a free local port and
 * checks its subject and recipient, then checks that a send to a port with no listener returns
 * false with a non-empty error.
 */
package com.dratetro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.io.IOException;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class AvMailTest {

	/**
	 * Static fields initialise in order, so PORT is known before the extension below starts its
	 * server on it.
	 */
	private static final int PORT = freePort();

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@Test
	void sendsOneMailAndReportsAFailedSend() throws Exception {
		AvMail mail = new AvMail("127.0.0.1:" + PORT, null, null);
		// The error text is the assertion message, so a failed send shows why it failed.
		assertTrue(mail.Send("broker@example.com", "ops@example.com", "Job Error: render", "the job failed"), mail.getError());

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Job Error: render", received[0].getSubject());
		assertEquals("ops@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());

		AvMail closed = new AvMail("127.0.0.1:" + freePort(), null, null);
		assertFalse(closed.Send("broker@example.com", "ops@example.com", "s", "t"));
		assertFalse(closed.getError().isEmpty());
	}

	private static int freePort() {
		// Port 0 lets the system pick a free port; the try closes the socket again, so the caller
		// can bind that number or leave it unbound.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
