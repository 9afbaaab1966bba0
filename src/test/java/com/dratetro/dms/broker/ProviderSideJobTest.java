/*
 * Drives one job end to end over the remote broker. The administrator adds a service and user ann,
 * and ann submits two jobs and restarts one. A provider connection then lists, accepts and
 * completes that job, and ann collects the results. Each step checks the returned DMSResult and
 * the state read back with GetJobInfo, so the states 1, 2, 3 and 1000 follow the order of calls
 * the broker requires.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.UserInfo;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** A provider takes a user's job, processes it and hands back results, which the user accepts. */
class ProviderSideJobTest extends RemoteBrokerTestBase {

	@Test
	void aRestartedJobIsTakenByAProviderAndItsResultsAccepted() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy adminProxy = connect(user("Administrator", ""), admin);
		addService(adminProxy, admin, SERVICE);
		assertEquals(DMSResult.errNone, adminProxy.AddUser(admin, "ann", new Password("pw"), new UserInfo()));
		ConnectionID ann = new ConnectionID();
		BrokerProxy user = connect(user("ann", "pw"), ann);
		// This job has no input and is never restarted, so it is never offered as a request, yet
		// ListResults later returns it after the processed job.
		JobID failed = new JobID();
		assertEquals(DMSResult.errNone, user.SubmitJob(ann, SERVICE, new JobInfo(), new JobParameterList(), failed));
		JobParameterList input = new JobParameterList();
		input.addElement(new Parameter("Source", "a.mov", ParameterType.kString));
		JobID job = new JobID();
		assertEquals(DMSResult.errNone, user.SubmitJob(ann, SERVICE, new JobInfo(), input, job));
		// Restart is what puts the job in state 1, the state in which ListRequests offers it to
		// the provider below.
		assertEquals(DMSResult.errNone, user.RestartJob(ann, job));
		JobInfo info = new JobInfo();
		user.GetJobInfo(ann, job, info);
		assertEquals(1, info.getState());

		ConnectionInfo providerInfo = provider("p1", SERVICE);
		ConnectionID p1 = new ConnectionID();
		BrokerProxy provider = connect(providerInfo, p1);
		Vector<JobID> requests = new Vector<JobID>();
		// Only the restarted job is offered; the first job is not among the requests.
		assertEquals(DMSResult.errNone, provider.ListRequests(p1, requests));
		assertEquals(List.of(job), requests);
		JobInfo taken = new JobInfo();
		JobParameterList params = new JobParameterList();
		assertEquals(DMSResult.errNone, provider.AcceptRequests(p1, job, taken, params));
		// Accepting moves the job to state 2 under p1 and returns its input plus a ClientIP
		// parameter holding the loopback address the broker was told to use.
		assertEquals(List.of(2, "p1", "a.mov", "127.0.0.1"), List.of(taken.getState(), taken.getProvider(),
				params.GetParameter("Source").getValue(), params.GetParameter("ClientIP").getValue()));
		// A job can be accepted only once; the second attempt is refused.
		assertEquals(DMSResult.errJobNotAvailable, provider.AcceptRequests(p1, job, new JobInfo(), new JobParameterList()));
		JobParameterList results = new JobParameterList();
		results.addElement(new Parameter("Output", "a.mxf", ParameterType.kString));
		// Submitting results moves the job to state 3 for the user to collect.
		assertEquals(DMSResult.errNone, provider.SubmitResults(p1, job, taken, results));
		user.GetJobInfo(ann, job, info);
		assertEquals(3, info.getState());

		Vector<JobID> finished = new Vector<JobID>();
		assertEquals(DMSResult.errNone, user.ListResults(ann, finished));
		assertEquals(List.of(job, failed), finished);
		JobParameterList got = new JobParameterList();
		// GetJobResults reads the outputs without accepting them; AcceptResults below both returns
		// them and moves the job to state 1000, which the later read confirms.
		assertEquals(DMSResult.errNone, user.GetJobResults(ann, job, got));
		assertEquals("a.mxf", got.GetParameter("Output").getValue());
		JobInfo accepted = new JobInfo();
		got = new JobParameterList();
		assertEquals(DMSResult.errNone, user.AcceptResults(ann, job, accepted, got));
		assertEquals(List.of(1000, "a.mxf"), List.of(accepted.getState(), got.GetParameter("Output").getValue()));
		user.GetJobInfo(ann, job, info);
		assertEquals(1000, info.getState());
	}
}
