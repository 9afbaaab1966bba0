/*
 * Tests, through a BrokerProxy, how an allocated job collects parameter submissions and job info,
 * and then becomes a batch of sub-jobs. The helpers fetch a job's info and its parameters as
 * "name=value" strings, and both assert that the call succeeded. list builds a parameter list from
 * alternating names and values.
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

import java.util.List;

import org.junit.jupiter.api.Test;

class AllocatedJobTest extends RemoteBrokerTestBase {

	ConnectionID admin = new ConnectionID();
	BrokerProxy proxy;

	JobInfo info(JobID id) {
		JobInfo info = new JobInfo();
		assertEquals(DMSResult.errNone, proxy.GetJobInfo(admin, id, info));
		return info;
	}

	List<String> params(JobID id) {
		JobParameterList list = new JobParameterList();
		assertEquals(DMSResult.errNone, proxy.GetJobParams(admin, id, list));
		return list.iList.stream().map(p -> p.getName() + "=" + p.getValue()).toList();
	}

	static JobParameterList list(String... nameValues) {
		JobParameterList list = new JobParameterList();
		// Arguments are read in pairs, name then value.
		for (int i = 0; i < nameValues.length; i += 2) {
			list.addElement(new Parameter(nameValues[i], nameValues[i + 1], ParameterType.kString));
		}
		return list;
	}

	@Test
	void anAllocatedJobTakesItsInfoAndParametersThenSubmitsItsSubJobs() throws Exception {
		proxy = connect(user("Administrator", ""), admin);
		addService(proxy, admin, SERVICE);

		// The int is Broker's ValueToSetWhenSubmitted: the job waits for 2 parameter submissions.
		JobID job = new JobID();
		assertEquals(DMSResult.errNone, proxy.AllocateJob(admin, SERVICE, new JobInfo(), 2, job));
		// A fresh allocation shows state -2. AddToJobInfo is accepted while the job waits and
		// leaves the state alone.
		assertEquals(-2, info(job).getState());
		JobInfo named = new JobInfo();
		named.setName("clips");
		assertEquals(DMSResult.errNone, proxy.AddToJobInfo(admin, job, named));
		assertEquals(List.of("clips", -2), List.of(info(job).getName(), info(job).getState()));

		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, job, list("Source", "a.mov", "Source", "b.mov")));
		// This submission carries two Source values in one list and moves the state to -1.
		assertEquals(-1, info(job).getState());
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, job, list("Preset", "hd")));
		String base = job.toString().substring(1);
		// After the second submission the job is at state 1 under the batch service, with one
		// sub-job per Source value. Each sub-job id is the job id without its first character,
		// followed by ".1" or ".2".
		assertEquals(List.of(1, "com.dratetro.dms.Batch"), List.of(info(job).getState(), info(job).getService()));
		assertEquals(List.of("SubJobID=" + base + ".1", "SubJobID=" + base + ".2"), params(job));
		// The second sub-job gets the second Source, a JOBINFO_LINK naming Source, and the Preset
		// from the other submission; it is at state 4.
		assertEquals(List.of("Source=b.mov", "JOBINFO_LINK=Source", "Preset=hd"), params(new JobID(base + ".2")));
		assertEquals(4, info(new JobID(base + ".2")).getState());
		// Once the job has started it takes no more info.
		assertEquals(DMSResult.errJobNotInLimbo, proxy.AddToJobInfo(admin, job, named));

		JobID other = new JobID();
		assertEquals(DMSResult.errNone, proxy.AllocateJob(admin, SERVICE, new JobInfo(), 3, other));
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, other, list("Source", "c.mov")));
		// This job is allocated with 3 but given only one list. KickOffJob starts it, it yields a
		// single sub-job, and a second kick-off is refused.
		assertEquals(DMSResult.errNone, proxy.KickOffJob(admin, other));
		String otherBase = other.toString().substring(1);
		assertEquals(List.of("SubJobID=" + otherBase + ".1"), params(other));
		assertEquals(List.of("Source=c.mov"), params(new JobID(otherBase + ".1")));
		assertEquals(1, info(other).getState());
		assertEquals(DMSResult.errJobNotInLimbo, proxy.KickOffJob(admin, other));
	}

	@Test
	void parameterSubmissionsTakeNoListASingleListAndUnevenRepeatsButNotAStartedJob() throws Exception {
		proxy = connect(user("Administrator", ""), admin);
		addService(proxy, admin, SERVICE);

		JobID single = new JobID();
		assertEquals(DMSResult.errNone, proxy.AllocateJob(admin, SERVICE, new JobInfo(), 1, single));
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, single, list("Source", "e.mov")));
		String base = single.toString().substring(1);
		// With a count of 1, one submission starts the job at once. Further lists are refused and
		// the sub-job list stays as it was.
		assertEquals(List.of("Source=e.mov"), params(new JobID(base + ".1")));
		assertEquals(DMSResult.errJobNotInLimbo, proxy.AddJobParameters(admin, single, list("Source", "x.mov")));
		assertEquals(List.of("SubJobID=" + base + ".1"), params(single));

		JobID uneven = new JobID();
		assertEquals(DMSResult.errNone, proxy.AllocateJob(admin, SERVICE, new JobInfo(), 3, uneven));
		// A null list is accepted but leaves the state at -2.
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, uneven, null));
		assertEquals(-2, info(uneven).getState());
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, uneven,
				list("Source", "a", "Source", "b", "Source", "c", "Preset", "x", "Preset", "y")));
		assertEquals(DMSResult.errNone, proxy.AddJobParameters(admin, uneven, list("Mode", "m")));
		base = uneven.toString().substring(1);
		// The third sub-job gets the third Source, the first of only two Presets, and the lone
		// Mode.
		assertEquals(List.of("Source=c", "Preset=x", "Mode=m"), params(new JobID(base + ".3")));
	}
}
