/*
 * Walks one message round trip between a provider and a user. ann's job is handed to provider p1,
 * p1 messages ann with the job ID as the body, and ann replies. The Administrator then reads,
 * lists and deletes the messages. Accepting a message whose body is a job ID also advances that
 * job, so the job must be submitted, restarted and taken by p1 before the message is sent.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.UserInfo;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MessageJobTest extends RemoteBrokerTestBase {

	@Test
	void aProviderMessagesAUserWhoRepliesAndAcceptsIt() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		// Added first, so that the job and the provider below refer to a service that exists.
		addService(proxy, admin, SERVICE);
		assertEquals(DMSResult.errNone, proxy.AddUser(admin, "ann", new Password("pw"), new UserInfo()));
		ConnectionID ann = new ConnectionID();
		BrokerProxy annProxy = connect(user("ann", "pw"), ann);
		ConnectionInfo providerInfo = provider("p1", SERVICE);
		ConnectionID p1 = new ConnectionID();
		BrokerProxy provider = connect(providerInfo, p1);
		// ann's job, restarted after the licence check refused it, is taken by p1 (state 2)
		JobID job = new JobID();
		assertEquals(DMSResult.errNone, annProxy.SubmitJob(ann, SERVICE, new JobInfo(), new JobParameterList(), job));
		assertEquals(DMSResult.errNone, annProxy.RestartJob(ann, job));
		assertEquals(DMSResult.errNone, provider.AcceptRequests(p1, job, new JobInfo(), new JobParameterList()));

		MessageInfo message = new MessageInfo();
		// The body is the job ID's text, and the later AcceptMessage returns this same body when
		// it moves that job on.
		message.setBody(job.toString());
		// Addressed to the user ann, so it shows up in her ListMyMessages.
		assertEquals(DMSResult.errNone, provider.SubmitMessage(p1, Recipient.createUserRecipient("ann"), message));
		Vector<MessageID> mine = new Vector<MessageID>();
		assertEquals(DMSResult.errNone, annProxy.ListMyMessages(ann, mine));
		assertEquals(1, mine.size());
		MessageID id = mine.get(0);
		MessageInfo read = new MessageInfo();
		// The Administrator can read another user's message. From and to render as "provider p1 of
		// <service>" and "user ann", as the joined check shows.
		assertEquals(DMSResult.errNone, proxy.GetMessageInfo(admin, id, read));
		assertEquals(job.toString() + " from provider p1 of " + SERVICE + " to user ann",
				read.getBody() + " from " + read.getFrom() + " to " + read.getTo());

		MessageInfo reply = new MessageInfo();
		reply.setBody("thanks");
		// The reply is given no recipient yet lands in p1's list, with from and to the reverse of
		// the original.
		assertEquals(DMSResult.errNone, annProxy.SubmitReply(ann, id, reply));
		Vector<MessageID> providers = new Vector<MessageID>();
		assertEquals(DMSResult.errNone, provider.ListMyMessages(p1, providers));
		assertEquals(DMSResult.errNone, proxy.GetMessageInfo(admin, providers.get(0), read));
		assertEquals("thanks from user ann to provider p1 of " + SERVICE,
				read.getBody() + " from " + read.getFrom() + " to " + read.getTo());
		Vector<MessageID> all = new Vector<MessageID>();
		assertEquals(DMSResult.errNone, proxy.ListMessages(admin, new MessageInfo(), all));
		// ListMessages with an empty MessageInfo returns both messages, the original first and the
		// reply second.
		assertEquals(List.of(id, providers.get(0)).toString(), all.toString());

		// accepting the message removes it and moves the job it names from state 2 to 6
		MessageInfo accepted = new MessageInfo();
		assertEquals(DMSResult.errNone, annProxy.AcceptMessage(ann, id, accepted));
		assertEquals(job.toString(), accepted.getBody());
		JobInfo jobInfo = new JobInfo();
		assertEquals(DMSResult.errNone, annProxy.GetJobInfo(ann, job, jobInfo));
		assertEquals(6, jobInfo.getState());
		// After acceptance the message is gone, so even the Administrator gets
		// errUnknownMessageID.
		assertEquals(DMSResult.errUnknownMessageID, proxy.GetMessageInfo(admin, id, read));

		assertEquals(DMSResult.errNone, proxy.DeleteMessage(admin, providers.get(0)));
		// With the reply deleted nothing is left, and an empty result is reported as
		// errNoMessages, not as errNone with an empty vector.
		assertEquals(DMSResult.errNoMessages, proxy.ListMessages(admin, new MessageInfo(), new Vector<MessageID>()));
	}
}
