/*
 * Runs a job to its end and checks the mail the broker sends, using an SMTP server run in the test
 * process by the GreenMail extension on a free local port. Each test points the broker at that
 * server through system properties that are set before it and cleared after it. endJob drives an
 * Administrator and a provider through submit, restart, accept and submit-results. The tests then
 * read the subject and recipient of what arrived.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.NotifyInfo;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Mail sent when a job ends: to the broker-wide address, or to the one the job's NotifyInfo names. */
class MailJobTest extends RemoteBrokerTestBase {

	/**
	 * The system property for the broker-wide recipient; it is cleared after every test along with
	 * the other mail settings.
	 */
	static final String TO = "com.dratetro.dms.broker.email.to.address";
	/**
	 * Chosen once per class, so the extension and the smtp.server property name the same port.
	 */
	static final int PORT = freePort();

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeEach
	void pointAtTheMailServer() {
		// Host and port are given as "host:port". The property is set again before each test
		// because clearTheMailSettings removes it afterwards.
		System.setProperty("com.dratetro.dms.broker.smtp.server", "127.0.0.1:" + PORT);
		System.setProperty("com.dratetro.dms.broker.from.address", "broker@example.com");
	}

	@AfterEach
	void clearTheMailSettings() {
		System.clearProperty("com.dratetro.dms.broker.smtp.server");
		System.clearProperty("com.dratetro.dms.broker.from.address");
		System.clearProperty(TO);
	}

	@Test
	void aJobAsksForItsOwnMailOnCompletion() throws Exception {
		// With a null error the provider's results complete the job, and exactly one mail with the
		// completion subject must reach ann's address.
		assertEquals(DMSResult.errNone, endJob(new NotifyInfo(1, "ann@example.com", false, true), null));

		// Read without waiting, so this test relies on the mail having arrived by the time
		// SubmitResults returns.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Example Media Interplay Production Services Notification -- Job Complete: render", received[0].getSubject());
		assertEquals("ann@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
	}

	@Test
	void theBrokerWideAddressIsMailedWhenAJobFails() throws Exception {
		// The address is read when the Broker is built, so a second broker starts with it set.
		System.setProperty(TO, "ops@example.com");
		// Reassigning folder to a fresh subdirectory comes before startBroker, so the new broker
		// is built after both the property and the folder are set.
		folder = Files.createDirectory(folder.resolve("broker-wide"));
		startBroker();

		// Although the NotifyInfo still names ann, the failure mail must go to the broker-wide
		// address, as the checks below require.
		assertEquals(DMSResult.errNone, endJob(new NotifyInfo(1, "ann@example.com", true, true), new JobError("disk full")));

		// Waits up to 5000 ms for one message, so the mail may be sent after SubmitResults has
		// returned.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Job Error: render", received[0].getSubject());
		assertEquals("ops@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
	}

	/**
	 * The Administrator submits a job named "render" (refused as not licensed) and restarts it; a
	 * provider takes it and submits its results with the given error (none: the job completes).
	 */
	private static DMSResult endJob(NotifyInfo notify, JobError error) throws Exception {
		// Each call opens fresh Administrator and provider sessions, so the two tests share no
		// connection.
		ConnectionID admin = new ConnectionID();
		BrokerProxy user = connect(user("Administrator", ""), admin);
		addService(user, admin, SERVICE);
		JobInfo job = new JobInfo();
		job.setName("render");
		job.setNotify(notify);
		JobID id = new JobID();
		assertEquals(DMSResult.errNone, user.SubmitJob(admin, SERVICE, job, new JobParameterList(), id));
		assertEquals(DMSResult.errNone, user.RestartJob(admin, id));

		ConnectionInfo info = provider("p1", SERVICE);
		ConnectionID providerID = new ConnectionID();
		BrokerProxy provider = connect(info, providerID);
		JobInfo taken = new JobInfo();
		assertEquals(DMSResult.errNone, provider.AcceptRequests(providerID, id, taken, new JobParameterList()));
		// The error set on the accepted copy decides the outcome: null completes the job and a
		// JobError fails it, and that outcome chooses which mail is sent.
		taken.setJobError(error);
		// The result code is returned, not asserted, and each caller checks it itself.
		return provider.SubmitResults(providerID, id, taken, new JobParameterList());
	}

}
