/*
 * Tests that a batch submitted with a two-sub-job profile runs each of its items once per profile
 * sub-job. It also checks that the batch's own parameters list the resulting sub-job ids in order.
 */
package com.dratetro.dms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStuff;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Profile;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class BatchJobTest extends RemoteBrokerTestBase {

	@Test
	void eachItemRunsOncePerProfileSubJob() throws Exception {
		ConnectionID admin = new ConnectionID();
		BrokerProxy proxy = connect(user("Administrator", ""), admin);
		addService(proxy, admin, SERVICE);
		Profile profile = new Profile();
		// Profile sub-jobs "0" and "1" each carry their own Preset value.
		for (String subJob : new String[] { "0", "1" }) {
			Parameter preset = new Parameter("Preset", "preset" + subJob, ParameterType.kString);
			preset.setProfileSubJobID(subJob);
			profile.getParameters().addElement(preset);
		}
		assertEquals(DMSResult.errNone, proxy.AddProfile(admin, SERVICE, "nightly", profile));

		JobStuffList items = new JobStuffList();
		for (String source : new String[] { "a.mov", "b.mov" }) {
			JobParameterList params = new JobParameterList();
			params.addElement(new Parameter("Source", source, ParameterType.kString));
			// Each item carries one Source, so two items times two profile sub-jobs make four
			// sub-jobs.
			items.add(new JobStuff(SERVICE, new JobInfo(), 1, params));
		}
		Vector<JobID> subJobs = new Vector<JobID>();
		JobID batch = new JobID();
		assertEquals(DMSResult.errNone, proxy.SubmitBatch(admin, "nightly", items, new NotifyInfo(), subJobs, batch));

		String base = batch.toString().substring(1);
		List<String> expected = List.of(base + ".1", base + ".2", base + ".3", base + ".4");
		// The batch id is "B" followed by the shared base, and the sub-jobs number from 1.
		assertEquals("B" + base, batch.toString());
		assertEquals(expected, subJobs.stream().map(JobID::toString).toList());
		JobParameterList batchParams = new JobParameterList();
		assertEquals(DMSResult.errNone, proxy.GetJobParams(admin, batch, batchParams));
		// The batch's parameter values are the sub-job ids, in the same order as the returned
		// vector.
		assertEquals(expected, batchParams.iList.stream().map(Parameter::getValue).toList());
		JobParameterList last = new JobParameterList();
		assertEquals(DMSResult.errNone, proxy.GetJobParams(admin, subJobs.get(3), last));
		// Items form the outer order and profile sub-jobs the inner one, so sub-job 4 is b.mov
		// with preset1.
		assertEquals(List.of("b.mov", "preset1"),
				List.of(last.GetParameter("Source").getValue(), last.GetParameter("Preset").getValue()));
	}
}
