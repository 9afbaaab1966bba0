/*
 * Every method reports its outcome as a DMSResult and returns data by filling objects the caller
 * passes in: a JobID, JobInfo, JobParameterList, Vector or HashMap. Single-job calls name the job
 * by JobID, while the bulk calls take job IDs as Strings and report on each job in a map keyed by
 * String.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.NotifyInfo;
import java.util.HashMap;
import java.util.Vector;

/**
 * Jobs: submitting, allocating, listing, reading and changing jobs, and the provider side of
 * taking requests and handing back results.
 * Broker implements it on the server, BrokerProxy on the client.
 */
public interface IJobs {

	/**
	 * GetJobInfo and SetJobInfo share one shape, a JobID plus a JobInfo, and so do GetJobParams
	 * and SetJobParams with a JobParameterList.
	 */
	DMSResult GetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo);

	DMSResult SetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo);

	DMSResult GetJobParams(ConnectionID connectionID, JobID jobID, JobParameterList pList);

	DMSResult SetJobParams(ConnectionID id, JobID jobID, JobParameterList jobParams);

	/**
	 * ProxyExample passes a fresh JobID as id and reads the new job's ID from it afterwards.
	 */
	DMSResult SubmitJob(ConnectionID connID, String service, JobInfo jobInfo, JobParameterList params, JobID id);

	/**
	 * Returns two kinds of ID: the list subJobIDs and the single id.
	 */
	DMSResult SubmitBatch(ConnectionID connID, String name, JobStuffList items, NotifyInfo notify, Vector<JobID> subJobIDs, JobID id);

	DMSResult ListResults(ConnectionID id, Vector<JobID> jobIDs);

	DMSResult GetJobResults(ConnectionID connectionID, JobID jobID, JobParameterList paramList);

	DMSResult AcceptResults(ConnectionID id, JobID jobID, JobInfo jobInfo, JobParameterList jobParameterList);

	DMSResult ListRequests(ConnectionID pcnx, Vector<JobID> pvct);

	DMSResult AcceptRequests(ConnectionID id, JobID jobID, JobInfo jobInfo, JobParameterList jobParameterList);

	DMSResult SubmitResults(ConnectionID id, JobID jobID, JobInfo jobInfo, JobParameterList jobParameterList);

	/**
	 * Job IDs go in as Strings, and the answer comes back in a map from String to String.
	 */
	DMSResult ListJobStates(ConnectionID id, Vector<String> jobList, HashMap<String, String> states);

	/**
	 * errors holds a DMSResult for each job beside the overall result, so the outcome of one ID
	 * can be told apart from the others.
	 */
	DMSResult DeleteJobs(ConnectionID id, Vector<String> jobList, HashMap<String, DMSResult> errors);

	DMSResult ListJobs(ConnectionID id, JobInfo jobInfo, Vector<JobID> listOfJobIDs);

	DMSResult ListJobsInfo(ConnectionID id, JobInfo jobInfo, Vector<JobInfo> listOfJobs);

	/**
	 * retrivedSmallJobsCount is a Vector of String, so the count comes back as text; state,
	 * orderBy and sortOrder are Strings as well.
	 */
	DMSResult ListJobsInfoSmall(ConnectionID id, JobInfo jobInfo, String state, String orderBy, String sortOrder, Vector<String> retrivedSmallJobsCount, Vector<JobInfo> listOfSmallJobs);

	/**
	 * Here the state is an int, unlike the String state of ListJobsInfoSmall.
	 */
	DMSResult PurgeJobs(ConnectionID connectionID, String tag, String serviceName, int state);

	DMSResult DeleteJob(ConnectionID connectionID, JobID jobID);

	/**
	 * Same shape as DeleteJobs: String IDs in, and a DMSResult for each ID out in candidates.
	 */
	DMSResult CancelJobs(ConnectionID connectionID, Vector<String> jobIDs, HashMap<String, DMSResult> candidates);

	DMSResult CancelJob(ConnectionID connectionID, JobID jobID);

	DMSResult RestartJob(ConnectionID connectionID, JobID jobID);

	DMSResult PauseJob(ConnectionID connectionID, JobID jobID);

	DMSResult ResumeJob(ConnectionID connectionID, JobID jobID);

	/**
	 * outputJobID plays the part that id plays in SubmitJob; ValueToSetWhenSubmitted is an int.
	 */
	DMSResult AllocateJob(ConnectionID connID, String service, JobInfo info, int ValueToSetWhenSubmitted, JobID outputJobID);

	/**
	 * AddToJobInfo, AddJobParameters and KickOffJob each act on a job named by a JobID, the type
	 * AllocateJob writes into outputJobID.
	 */
	DMSResult AddToJobInfo(ConnectionID pcnx, JobID pjbid, JobInfo pjbif);

	DMSResult AddJobParameters(ConnectionID pcnx, JobID pjbid, JobParameterList pparamlist);

	DMSResult KickOffJob(ConnectionID pcnx, JobID pjbid);
}
