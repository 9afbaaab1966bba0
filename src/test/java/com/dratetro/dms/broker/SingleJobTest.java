/*
 * Exercises one client's job operations against a broker with SERVICE and OTHER installed, all
 * made as the administrator over one proxy. The first test submits jobs, reads and edits their
 * parameters and info, and lists them through the several listing calls. The second walks one job
 * through the changes pause, resume, cancel and restart allow, then deletes and purges the others.
 * submit and state wrap calls whose DMSResult must be errNone, so the tests read as state checks.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One job of a client: submitted, read, changed and listed (job 6), and controlled (job 10). */
class SingleJobTest extends RemoteBrokerTestBase {

	static final String OTHER = "com.dratetro.dms.archive";

	ConnectionID admin = new ConnectionID();
	BrokerProxy proxy;

	@BeforeEach
	void addServices() throws Exception {
		// Each test gets a new broker, so both services are added again before every test; admin
		// is filled here and passed to every later call.
		proxy = connect(user("Administrator", ""), admin);
		addService(proxy, admin, SERVICE);
		addService(proxy, admin, OTHER);
	}

	JobID submit(String service, Parameter... parameters) {
		JobParameterList list = new JobParameterList();
		for (Parameter parameter : parameters) {
			list.addElement(parameter);
		}
		JobID id = new JobID("none");
		// SubmitJob fills id with the new job's id, and the assert makes a refused submit fail the
		// test here.
		assertEquals(DMSResult.errNone, proxy.SubmitJob(admin, service, new JobInfo(), list, id));
		return id;
	}

	static Parameter text(String name, String value) {
		return new Parameter(name, value, ParameterType.kString);
	}

	@Test
	void aJobIsSubmittedReadChangedAndListed() {
		// The JOBINFO_NAME parameter is what gives the job its name, first, as GetJobInfo shows.
		JobID id = submit(SERVICE, text("Source", "a.mov"), text("JOBINFO_NAME", "first"));
		JobID other = submit(OTHER);

		JobInfo stored = new JobInfo();
		assertEquals(DMSResult.errNone, proxy.GetJobInfo(admin, id, stored));
		// A freshly submitted job is found in state 4 carrying the not-licensed error.
		assertEquals(List.of(4, Broker.NOT_LICENSED_MESSAGE, "first", SERVICE, "Administrator"), List.of(stored.getState(),
				stored.getJobError().toString(), stored.getName(), stored.getService(), stored.getUser()));
		JobParameterList params = new JobParameterList();
		assertEquals(DMSResult.errNone, proxy.GetJobParams(admin, id, params));
		assertEquals("a.mov", params.GetParameter("Source").getValue());

		JobParameterList changed = new JobParameterList();
		changed.addElement(text("Source", "b.mov"));
		assertEquals(DMSResult.errNone, proxy.SetJobParams(admin, id, changed));
		JobInfo name = new JobInfo();
		name.setName("renamed");
		// Only the name is set in this info, and the state read back stays 4, so the other stored
		// fields are left as they were.
		assertEquals(DMSResult.errNone, proxy.SetJobInfo(admin, id, name));
		params = new JobParameterList();
		proxy.GetJobParams(admin, id, params);
		proxy.GetJobInfo(admin, id, stored);
		assertEquals(List.of("b.mov", "renamed", 4), List.of(params.GetParameter("Source").getValue(), stored.getName(), stored.getState()));

		JobInfo filter = new JobInfo();
		filter.setService(SERVICE);
		Vector<JobID> ids = new Vector<JobID>();
		// The service filter leaves out the job of OTHER.
		assertEquals(DMSResult.errNone, proxy.ListJobs(admin, filter, ids));
		assertEquals(List.of(id), ids);
		Vector<JobInfo> infos = new Vector<JobInfo>();
		assertEquals(DMSResult.errNone, proxy.ListJobsInfo(admin, filter, infos));
		assertEquals(List.of("renamed"), infos.stream().map(JobInfo::getName).toList());
		// The three strings are Broker's state, orderBy and sortOrder.
		Vector<String> count = new Vector<String>();
		infos.clear();
		assertEquals(DMSResult.errNone, proxy.ListJobsInfoSmall(admin, filter, "4", "submit_time", "asc", count, infos));
		// The total comes back as a string in count, here "1" for the one job in state 4. Asking
		// for state 3 gives errNoJobs and "0".
		assertEquals(List.of("1", id), List.of(count.get(0), infos.get(0).getID()));
		assertEquals(1, infos.size());
		count.clear();
		assertEquals(DMSResult.errNoJobs, proxy.ListJobsInfoSmall(admin, filter, "3", "submit_time", "asc", count, new Vector<JobInfo>()));
		assertEquals(List.of("0"), count);

		HashMap<String, String> states = new HashMap<String, String>();
		assertEquals(DMSResult.errNone, proxy.ListJobStates(admin, new Vector<String>(List.of(id.toString(), other.toString(), "nope")), states));
		// Both jobs are reported by state name, and an id the broker does not know maps to "?"
		// rather than failing the call.
		assertEquals(Map.of(id.toString(), "Error", other.toString(), "Error", "nope", "?"), states);
	}

	int state(JobID id) {
		JobInfo info = new JobInfo();
		assertEquals(DMSResult.errNone, proxy.GetJobInfo(admin, id, info));
		return info.getState();
	}

	@Test
	void jobsArePausedResumedCancelledRestartedDeletedAndPurged() {
		JobID a = submit(SERVICE);
		JobID b = submit(SERVICE);
		JobID c = submit(SERVICE);
		JobID failed = submit(SERVICE);

		// A fresh job in state 4 can be neither paused nor resumed, only restarted to state 1.
		assertEquals(DMSResult.errCantPause, proxy.PauseJob(admin, a));
		assertEquals(DMSResult.errCantResume, proxy.ResumeJob(admin, a));
		assertEquals(DMSResult.errNone, proxy.RestartJob(admin, a));
		assertEquals(1, state(a));
		// A job already in state 1 cannot be restarted. Pause gives 5, resume returns to 1, cancel
		// gives 6, and a cancelled job may be restarted.
		assertEquals(DMSResult.errCantRestart, proxy.RestartJob(admin, a));
		assertEquals(DMSResult.errNone, proxy.PauseJob(admin, a));
		assertEquals(5, state(a));
		assertEquals(DMSResult.errNone, proxy.ResumeJob(admin, a));
		assertEquals(1, state(a));
		assertEquals(DMSResult.errNone, proxy.CancelJob(admin, a));
		assertEquals(6, state(a));
		assertEquals(DMSResult.errNone, proxy.RestartJob(admin, a));
		assertEquals(1, state(a));
		HashMap<String, DMSResult> results = new HashMap<String, DMSResult>();
		// The bulk call reports per id, and its overall result stays errNone even though one id is
		// unknown.
		assertEquals(DMSResult.errNone, proxy.CancelJobs(admin, new Vector<String>(List.of(a.toString(), "nope")), results));
		assertEquals(Map.of(a.toString(), DMSResult.errNone, "nope", DMSResult.errUnknownJobID), results);
		assertEquals(6, state(a));

		assertEquals(DMSResult.errNone, proxy.DeleteJob(admin, b));
		assertEquals(DMSResult.errUnknownJobID, proxy.GetJobInfo(admin, b, new JobInfo()));
		assertEquals(DMSResult.errNone, proxy.DeleteJobs(admin, new Vector<String>(List.of(c.toString(), "nope")), results));
		assertEquals(Map.of(c.toString(), DMSResult.errNone, "nope", DMSResult.errUnknownJobID), results);
		assertEquals(DMSResult.errUnknownJobID, proxy.GetJobInfo(admin, c, new JobInfo()));

		// The int is Broker's purge flag mask: 8 cancelled, 4 failed.
		assertEquals(DMSResult.errNone, proxy.PurgeJobs(admin, "Administrator", SERVICE, 8));
		Vector<JobID> left = new Vector<JobID>();
		proxy.ListJobs(admin, new JobInfo(), left);
		// Mask 8 removed only a, cancelled again above, since b and c were already deleted. The
		// untouched job in state 4 stays until mask 4 removes it.
		assertEquals(List.of(failed), left);
		assertEquals(DMSResult.errNone, proxy.PurgeJobs(admin, "Administrator", SERVICE, 4));
		assertEquals(DMSResult.errNoJobs, proxy.ListJobs(admin, new JobInfo(), new Vector<JobID>()));
	}
}
