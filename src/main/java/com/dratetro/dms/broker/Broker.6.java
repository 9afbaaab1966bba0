package com.dratetro.dms.broker;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfo2;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.SimpleInteger;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker implements BrokerApi, IServices, IProfiles, ConnectionRegistry,
			IBrokerSettings, IJobs, BrokerLogger
{
	private static final Logger logger = Logger.getLogger(Broker.class.getPackage().getName());
	
	private static final int DEFAULT_PRIORITY = 2;
	private static final int DEFAULT_INDEX = 0;
	
	/**
	 * Holds the start time of a logged call together with the connection it belongs to.
	 */
	public class LogTimer
	{
		public long        startTime   = 0;
		public ConnectionID id         = null;
		public ConnectionInfo2 ci      = null;
		public String     listenerName = "";
	}
	
	static final DMSResult errNotLicensed = new DMSResult("Production Services Engine is not licensed");
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, that is five minutes.
	 */
	private static final long TIMEOUT_MILLIS = 5 * 60 * 1000;

    private static final String sendToProToolsService = "com.dratetro.dms.sendtoprotools";
    private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
    private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
    
    static String defaultHost = "localhost";
    
	private static final boolean enabled = true; 
    
	protected IBrokerStore iStore;
	

	InterplayConnectionInterface interplayConnection = null;
	
	@SuppressWarnings("unchecked")
	public DMSResult ListRequests(ConnectionID id, Vector<JobID> jobIDs, String state)
	{
		logger.fine("ListRequests(" + id + "," + jobIDs + "," + state + ")");
		// The state argument is parsed as a result limit, not a job state; null or empty means no
		// limit (-1).
		DMSResult res = checkPrivileges(id, 4);
		if (res.equals(DMSResult.errNone))
		{
			try
			{
				// With no store, res stays errNone and jobIDs is left unchanged.
				if (iStore != null)
				{
					int max_number_of_results = -1;
					if ((state != null) && (state.length() > 0))
					{
						max_number_of_results = Integer.parseInt(state);
					}
					ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
					// The service filter applies only to type-0 connections; other types leave
					// serviceName null and see queued jobs of every service.
					int iServiceIndex = LookUpConnection(id, connectionInfo2);
					ConnectionInfo connectionInfo = connectionInfo2.getConnectionInfo();
					if (iServiceIndex != -1)
					{
						String thisProvider = connectionInfo.getProvider();
						String serviceName = null;
						
						dbJobInfo jobQueryRecord = new dbJobInfo();
						jobQueryRecord.setState(1);
						
						if (connectionInfo.getType() == 0)
						{
							serviceName = connectionInfo.getService();
							jobQueryRecord.setService(serviceName);
						}
						BrokerStoreRecord[] records = null;
						if (iStore instanceof SQLBrokerStore)
						{
							SQLBrokerStore sbs = (SQLBrokerStore) iStore;
							records = sbs.spListRequests(serviceName);
						}
						else
							records = iStore.GetRecords(0, jobQueryRecord, null);
						if (records != null)
						{
							int size = records.length;
							Vector workVector = new Vector(size);
							// keep jobs without a preferred provider and jobs preferring this provider;
							// the preferred ones go to the front
							int prefIndex = 0;
							for (int ii = 0; ii < size; ii++)
							{
								JobInfo jobInfo = (JobInfo) (records[ii].GetXMLDoc());
								if (jobInfo != null)
								{
									// check preferred provider for match, also as a wildcard
									String preferredProvider = jobInfo.getPreferredProvider();
									boolean addJob = false;
									boolean preferred = false;
									if ((preferredProvider == null) || (preferredProvider.equals("")))
									{
										addJob = true;
									}
									else
									{
										if (preferredProvider.equals(thisProvider))
										{
											preferred = true;
											addJob = true;
										}
										else if (this.matchesWildcardProvider(preferredProvider, thisProvider))
										{
											preferred = true;
											addJob = true;
										}
										// preferred provider set but doesn't match this provider: don't add it!
									}
									
									if (addJob)
									{
										if (preferred)
											workVector.insertElementAt(jobInfo, prefIndex++);
										else
											workVector.addElement(jobInfo);
									}
								}
								// else skip this record
								
								if ((max_number_of_results >= 0) && (workVector.size() >= max_number_of_results))
								{
									// we have enough job records ...
									break;
								}
							}
							int numJobs = workVector.size();
							if (numJobs > 0)
							{
								// order by priority within each type preference
								if (!(iStore instanceof SQLBrokerStore))
								{
									sortJobsByPriority(workVector, 0, prefIndex - 1);
									sortJobsByPriority(workVector, prefIndex, numJobs - 1);
								}
								for (int ii = 0; ii < numJobs; ii++)
									jobIDs.addElement(((JobInfo) (workVector.elementAt(ii))).getID());
								res = DMSResult.errNone;
							}
							else
							{
								res = DMSResult.errNoJobs;
							}
						}
						else
						{
							res = DMSResult.errNoJobs;
						}
					}
					else
					{
						res = DMSResult.errNoJobs;
					}
				}
			}
			catch (BrokerStoreException e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
				res = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return res;
	}

	/**
	 * Synchronized so that the state-1 check and the move to state 2 happen as one step for this
	 * broker. Two providers calling at once cannot both take the same queued job.
	 */
	@Override
	public synchronized DMSResult AcceptRequests(ConnectionID id, JobID jobID,
				JobInfo jobInfo,  JobParameterList jobParameterList)
	{
		logger.info("AcceptRequests(" + id + "," + jobID + "," + jobInfo + "," + jobParameterList + ")");
		if (jobInfo == null)
		{
			return DMSResult.errUnknownJobID;
		}

		DMSResult res = checkPrivileges(id, 4);
		if (res.equals(DMSResult.errNone))
		{
			int iJobIndex = lookUpJob(jobID, jobInfo);
			lookUpJobParameters(jobID, jobParameterList);
			// lookUpJob returns -1 for an unknown job and -2 when more than one record carries the
			// ID.
			if (iJobIndex == -1)
			{
				res = DMSResult.errUnknownJobID;
			}
			else if (iJobIndex == -2)
			{
				repairDuplicateJob(jobID);
				res = DMSResult.errJobDuplicateID;
			}
			else if (jobInfo.getState() == 1)
			{
				// important: mark this job with provider's ID:
				jobInfo.setProvider(this.getConnectionProvider(id));
				res = changeJobState(jobInfo, iJobIndex, 2, true);		
			}
			else
			{
				res = DMSResult.errJobNotAvailable;
			}
		}
		return res;
	}

	public int CountJobs()
	{
		int count = -1;
		if (iStore instanceof SQLBrokerStore) {
			SQLBrokerStore sbs = (SQLBrokerStore) iStore;
			// A store other than SQLBrokerStore cannot count jobs and yields -1.
			count = sbs.spCountJobs();
		}
		return count;
	}
    
	public int PurgeJobs(int purgeDaysThreshold, int maxResultCount)
	{
		int purge = -1;
		LogTimer startTime = newTimer();
		if (iStore instanceof SQLBrokerStore)
		{
			try
			{
				SQLBrokerStore sbs = (SQLBrokerStore) iStore;
				// -1 means no SQL store or a store error. The job-list change is announced only
				// when at least one job was purged.
				purge = sbs.spAutoPurgeJobs(purgeDaysThreshold, maxResultCount);
				if (purge > 0)
					this.queueInfoUpdate((Object) "JobListChanged");
			}
			catch (BrokerStoreException e)
			{
				Log("Broker.PurgeJobs ERROR: ", e);
			}
		}
		logElapsedTimeNoConnection("PurgeJobs("+purge+")", startTime);
		return purge;
	}
	
	
	private void updateJobResults(JobID jobId, JobParameterList jobResults)
	{
		DMSResult sRes = DMSResult.errNone;
		JobParameterList temp = null;
		// Any existing parameter record for the job is deleted before the new one is added,
		// keeping one record of type 11 per job. A failed delete still goes on to attempt the add.
		int iJobParameterIndex = loadJobParameters(jobId, temp);
		if (iJobParameterIndex != -1)
		{
			try
			{
				iStore.DeleteRecord(11, iJobParameterIndex);
			}
			catch (BrokerStoreException e)
			{
				Log("UpdateJobResults", e);
				sRes = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
			}
		}
		try
		{
			jobResults.setJobID(jobId);
			iStore.AddRecord(11, jobResults);
		}
		catch (BrokerStoreException e)
		{
			Log("UpdateJobResults", e);
			sRes = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
		}
	}
	
	/**
	 * Only JobInfo2 carries a retry count. The count is decremented in place on the object held by
	 * jobInfo, and the job's priority switches to its retry priority. For example, a count of 2
	 * becomes 1 and returns true; a count of 0 returns false.
	 */
	boolean decrementNumOfRetry2(JobInfo jobInfo)
	{
		boolean retryJob = false;
		logger.info("decrementNumOfRetry(" + jobInfo +")");
		if (jobInfo instanceof JobInfo2)
		{
			logger.info("decrementNumOfRetry info is JobInfo2");
			JobInfo2 ji2 = (JobInfo2) jobInfo;
			SimpleInteger num = ji2.getNumOfRetry();
			if (num.intValue() > 0)
			{
				num.decrement();
				// do a retry at a different priority...
				SimpleInteger retryPriority = ji2.getRetryPriority();
				logger.info("decrementNumOfRetry returning true, num=" + num + ", setting priority to " + retryPriority.intValue());
				ji2.setPriority(retryPriority.intValue());
				retryJob = true;
			}
		}
		logger.info("decrementNumOfRetry returning " + retryJob);
		return retryJob;
	}
	
	
	@Override
	public DMSResult SubmitResults(ConnectionID id, JobID jobID, JobInfo jobInfo,
			JobParameterList jobParameterList)
	{
		logger.info("SubmitResults(" + id + "," + jobID + "," + jobInfo + ")");
		// Update results if found
		DMSResult res = DMSResult.errNone;

		if (jobInfo == null)
		{
			res = DMSResult.errBadJobParameters;
			return res;
		}

		res = checkProviderServicePrivileges(id, 4, jobInfo.getProvider(), jobInfo.getService());
		if (!res.equals(DMSResult.errNone))
			return res;
		
		// Fills in the ID from jobID when the caller left it out, so the stored record keeps an
		// ID.
		if (jobInfo.getID() == null)
		{
			jobInfo.setID(jobID);
		}
		// get the job record to compare job state
		BrokerStoreRecord[] records;
		try
		{
			dbJobInfo jobQueryRecord= new dbJobInfo();
			jobQueryRecord.setID(jobID);
			records = iStore.GetRecords(0, jobQueryRecord, null);
			if (records != null)
				res = submitResultsHelper(jobID, jobInfo, jobParameterList, records);
			else
				res = DMSResult.errUnknownJobID;
		}
		catch (Exception e)
		{
			this.Log("SubmitResults", e);
			res = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
		}
		return res;
	}

	protected DMSResult submitResultsHelper(JobID jobID, JobInfo jobInfo, JobParameterList jobParameterList,
			BrokerStoreRecord[] records)
	{
		DMSResult res;
		// Any count other than one record, including an empty array, takes the duplicate branch.
		if (records.length == 1)
		{
			DMSBase object = records[0].GetXMLDoc();
			logger.info("getXMLDoc returned " + ((Object) object).getClass().getSimpleName());
			JobInfo storeInfo = (JobInfo) records[0].GetXMLDoc();
			// Results are accepted only from a job in state 2. The parameters are stored before
			// any state change, whatever the outcome.
			if (storeInfo.getState() == 2)
			{
				updateJobResults(jobID, jobParameterList);
				if (jobInfo.getJobError() == null ||  jobInfo.getJobError().equals(""))
				{
					res = changeJobState(storeInfo, records[0].GetRecID(), 3, true);
				}
				else
				{
					// A user abort returns the job to state 1 without using up a retry. The
					// provider is cleared so any processor can claim it again.
					if (jobInfo.getJobError().equals("User Abort"))
					{
						// user abort: put the job back on the queue
						storeInfo.setProvider(null);
						res = changeJobState(storeInfo, records[0].GetRecID(), 1, true);
					}
					else if (decrementNumOfRetry2(storeInfo))
					{
						// Remove provider ID to enable another DMProcessor to claim it:
						storeInfo.setProvider(null);
						res = changeJobState(storeInfo, records[0].GetRecID(), 1, true);
					}
					else
					{
						// no retries left: keep the job error and mark the job failed
						storeInfo.setJobError(jobInfo.getJobError());
						storeInfo.setJobStatus(jobInfo.getJobStatus());
						res= changeJobState(storeInfo, records[0].GetRecID(), 4, true);
					}
				}
			}
			else
			{
				res = DMSResult.errJobNotProcessing;
			}
		}
		else
		{
			repairDuplicateJob(jobID);
			res = DMSResult.errJobDuplicateID;
		}
		return res;
	}

	@Override
	public DMSResult ListResults(ConnectionID id, Vector<JobID> jobIDs) 
	{
		logger.info("ListResults(" + id + "," + jobIDs + ")");
		DMSResult res = checkPrivileges(id, 2);
		if (res.equals(DMSResult.errNone))
		{
			try
			{
				dbJobInfo k = new dbJobInfo();
				// Finished (3) jobs are listed first, then failed (4) jobs.
				k.setState(3);
				BrokerStoreRecord[] records = iStore.GetRecords(0, k, null);
				if (records != null)
				{
					for (BrokerStoreRecord rec : records)
					{
						JobInfo o = (JobInfo) rec.GetXMLDoc();
						if (o != null)
						{
							jobIDs.addElement(o.getID());
						}
					}
				}
				k = new dbJobInfo();
				k.setState(4);
				records = iStore.GetRecords(0, k, null);
				if (records != null)
				{
					for (BrokerStoreRecord rec : records)
					{
						JobInfo o = (JobInfo) rec.GetXMLDoc();
						if (o != null)
						{
							jobIDs.addElement(o.getID());
						}
					}
				}
				// The emptiness test counts entries already in jobIDs. A caller passing a
				// non-empty vector never gets errNoJobs.
				if (jobIDs.size() == 0)
				{
					res = DMSResult.errNoJobs;
				}
			}
			catch (BrokerStoreException e)
			{
				this.Log("ListResults", e);
				res = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return res;
	}


	@Override
	public DMSResult AcceptResults(ConnectionID id, JobID jobID, JobInfo jobInfo,
				JobParameterList jobParameterList)
	{
		logger.info("AcceptResults(" + id + "," + jobID + "," + jobInfo + "," + jobParameterList + ")");
		DMSResult sRes = DMSResult.errUnknownJobID;
		if ((jobInfo != null) && (id != null))
		{
			if (hasJobRecords(jobID))
			{
				// check user-job 
				String userId = this.getJobUser(jobID);
				sRes = checkUserPrivileges(id, 3, userId);
				if (sRes.equals(DMSResult.errNone))
				{
					ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
					int iConnectionIndex = LookUpConnection(id, connectionInfo2);
					if (iConnectionIndex != -1)
					{
						int iJobIndex = lookUpJob(jobID, jobInfo);
						if (iJobIndex == -1)
						{
							sRes = DMSResult.errUnknownJobID;
						}
						else if (iJobIndex == -2)
						{
							repairDuplicateJob(jobID);
							sRes = DMSResult.errJobDuplicateID;
						}
						else
						{
							// found a single record, return the job parameters if they exist
							loadJobParameters(jobID, jobParameterList);

							int existingState = jobInfo.getState();
							// State 1000 is accepted as well, so accepting results a second time
							// succeeds and leaves the job in 1000. Any other state means the job
							// has not ended.
							if ((existingState == 4)
									|| (existingState == 3)
									|| (existingState == 1000))
							{
								sRes = changeJobState(jobInfo, iJobIndex,
										1000, true);
							}
							else
							{
								sRes = DMSResult.errJobNotFinished;
							}
						}
					}
					else
					{
						sRes = DMSResult.errBadConnectionID;
						this.Log("Accept results did not get a valid connection ID. Result: "
								+ sRes.toString() + " ID: " + id.getID());
					}
				}
			}
			// else sres = errorUnknownJobID: default
		}
		return sRes;
	}

	public DMSResult ListJobStates(ConnectionID id, Vector<String> jobList, HashMap<String,String> states)
	{
		logger.fine("ListJobStates(" + id + "," + jobList + "," + states + ")");
		String jobId;
		JobID jid;
		DMSResult res = DMSResult.errNone;
		for (int ii = 0; ii < jobList.size(); ii++)
		{
			jobId = jobList.get(ii);
			jid = new JobID(jobId);
			JobInfo jobInfo = new JobInfo();
			res = this.GetJobInfo(id, jid, jobInfo);
			if (res.equals(DMSResult.errNone))
			{
				// State 1000 is reported as 4 when a job error is set and as 3 otherwise. The
				// reported name then reflects the outcome and not the acceptance.
				if (jobInfo.getState() == 1000)
				{
					JobError je = jobInfo.getJobError();
					if ((je != null) && (!je.equals("")))
					{
						jobInfo.setState(4);
					}
					else
					{
						jobInfo.setState(3);
					}
				}
				states.put(jobId, jobInfo.getStateName());
			}
			else
			{
				// A job whose lookup fails is reported as "?". The call as a whole still returns
				// errNone.
				states.put(jobId, "?");
			}
		}
		return DMSResult.errNone;
	}

	private DMSResult listJobIds(JobInfo jobInfo, Vector<JobID> listOfJobIDs)
	{
		logger.fine("Broker: ListJobs ...");
		DMSResult sr = DMSResult.errNoJobs;
		int dmsNumberOfJobs = 0;
		if (iStore != null)
		{
			try
			{
				BrokerStoreRecord[] records = iStore.GetRecords(0, new dbJobInfo(jobInfo, false), null);
				if (records != null)
				{
					dmsNumberOfJobs = records.length;
					for (int ii = 0; ii < dmsNumberOfJobs; ii++)
					{
						JobInfo theJob = (JobInfo) records[ii].GetXMLDoc();
						if (theJob != null)
						{
							listOfJobIDs.addElement(theJob.getID());
						}
					}
					// A non-null but empty record array still yields errNone.
					sr = DMSResult.errNone;
				}
				else
				{
					sr = DMSResult.errNoJobs;
				}
			}
			catch (BrokerStoreException e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
				sr = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}

		}
		logger.fine("Broker: ListJobs returning " + dmsNumberOfJobs
				+ " jobs");
		return sr;
	}
	
	
	@Override
	public DMSResult ListJobs(ConnectionID id, JobInfo jobInfo, Vector<JobID> listOfJobIDs)
	{
		logger.info("ListJobs(" + id + "," + jobInfo + "," + listOfJobIDs + ")");

		DMSResult sres = this.checkPrivileges(id,  1);
		if (sres.equals(DMSResult.errNone))
		{
			ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
			int iConnection = LookUpConnection(id, connectionInfo2);
			if (iConnection != -1)
			{
				sres = listJobIds(jobInfo, listOfJobIDs);
			}
			else
			{
				sres = DMSResult.errBadConnectionID;
				Log("List jobs did not get a valid connection ID. Result: "
						+ sres.toString() + " ID: " + id.getID());
			}
		}
		return sres;
	}
	
	public DMSResult ListJobsInfo(ConnectionID id, JobInfo jobInfo, Vector<JobInfo> listOfJobs)
	{
		logger.info("ListJobsInfo(" + id + "," + jobInfo + "," + listOfJobs + ")");

		DMSResult sr = this.checkPrivileges(id,  1);
		if (sr.equals(DMSResult.errNone))
		{
			try
			{
				if (iStore != null)
				{
					ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
					int iConnection = LookUpConnection(id, connectionInfo2);
					if (iConnection != -1)
					{
						
						dbJobInfo dmsJobInfo = new dbJobInfo();
						String fieldNames[] = { dmsJobInfo.getFieldName( 13 ) };
						BrokerStoreRecord[] records = iStore.GetRecords( 0, new dbJobInfo(jobInfo, false), fieldNames);
						if (records != null)
						{
							for (BrokerStoreRecord rec : records)
							{
								JobInfo theJob = (JobInfo) rec.GetXMLDoc();
								if (theJob != null)
								{
									JobInfo recJob = new JobInfo();
									recJob.copy(theJob);
									listOfJobs.addElement(recJob);
								}
							}
							sr = DMSResult.errNone;
						}
						else
						{
							sr = DMSResult.errNoJobs;
						}
					}
					else
					{
						sr = DMSResult.errBadConnectionID;
						Log("List job info did not get a valid connection ID. Result: "
								+ sr.toString() + " ID: " + id.getID());
					}
				}
			} // end try
			catch (BrokerStoreException e)
			{
				Log("ListJobsInfo", e);
				sr = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return sr;
	}
	
	public DMSResult ListJobsInfoSmall(ConnectionID id, JobInfo jobInfo, 
			String state, String orderBy, String sortOrder,
			Vector<String> retrivedSmallJobsCount, Vector<JobInfo> listOfSmallJobs)
	{
		logger.info("ListJobsInfoSmall(" + id + "," + jobInfo + ","
				 + state + "," + orderBy + "," + sortOrder + "," + retrivedSmallJobsCount + "," + listOfSmallJobs + ")");
		
		DMSResult sr = this.checkPrivileges(id,  1);
		int iCounter = 0;
		int iCount = 0;
		if (sr.equals(DMSResult.errNone))
		{
			try
			{
				// A non-numeric state throws NumberFormatException, which this method does not
				// catch.
				int stateValue = (new Integer(state)).intValue();
				if (iStore != null)
				{
					ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
					int iConnection = LookUpConnection(id, connectionInfo2);
					if (iConnection != -1)
					{
						dbJobInfo dmsJobInfo = new dbJobInfo();
						String fieldNames[] = { dmsJobInfo.getFieldName( 13 ) };
						
						if (iStore instanceof SQLBrokerStore) {
							SQLBrokerStore sbs = (SQLBrokerStore) iStore;
							jobInfo.setState((new Integer(state)).intValue());
							Vector n = new Vector();
							BrokerStoreRecord[] records = sbs.spSmallJobsList(0, new dbJobInfo(jobInfo, false), fieldNames, n);
							int jobCount = 0;
							// The stored procedure reports the job count through the first element
							// of n. The loop relies on records holding at least jobCount entries.
							if (!n.isEmpty())
								jobCount = ((Integer) n.elementAt(0)).intValue();
							if (records != null) {
								if (jobCount > 0) {
									for (int i = 0; i < jobCount; i++) {
										JobInfo theJob = new JobInfo();
										theJob.copy(records[i].GetXMLDoc());
										listOfSmallJobs.addElement(theJob);
									}
									retrivedSmallJobsCount.addElement((new Integer(jobCount)).toString());	
									sr = DMSResult.errNone;
								}
								else {
									retrivedSmallJobsCount.addElement((new Integer(0)).toString());	
									sr = DMSResult.errNoJobs;
								}
							} 
							else {
								retrivedSmallJobsCount.addElement((new Integer(0)).toString());	
								sr = DMSResult.errNoJobs;
							}
						} 
						else {
							BrokerStoreRecord[] records = iStore.GetRecords( 0, new dbJobInfo(jobInfo, false), fieldNames);
							
							if (records != null)
							{
								iCount = records.length;
								Vector tempVector = new Vector(10, 10);
								int numJobs;
								if (iCount > 0)
								{
									JobInfo theJob = null;
									
									// failed or finished: keep jobs in that state, and accepted jobs by their job error
									if ( ( stateValue == 4 ) ||
										  ( stateValue == 3 ) )
									{
										for (iCounter = 0; iCounter < iCount; iCounter++)
										{
											theJob = (JobInfo) records[iCounter].GetXMLDoc();
											if (theJob != null)
											{
												if (theJob.getState() == stateValue)
												{
													tempVector.addElement(theJob);
												}
												else if (theJob.getState() == 1000)
												{
													int iIsError = 0;
													if((theJob.getJobError() != null) && (!theJob.getJobError().equals("")))
														iIsError = 1;
													
													if(((iIsError != 0) && (stateValue == 4)) || 
															((iIsError == 0) && (stateValue == 3)))
													{					
														tempVector.addElement(theJob);
													}
												}
											}
										}
									} // any other state: keep all jobs
									else {
										for (iCounter = 0; iCounter < iCount; iCounter++)
										{
											theJob = (JobInfo) records[iCounter].GetXMLDoc();
											if (theJob != null)
											{
												tempVector.addElement(theJob);
											}
										}
									}
									numJobs = tempVector.size();
									// Exactly one count string is appended per successful store
									// query, and it is the filtered count.
									retrivedSmallJobsCount.addElement((new Integer(numJobs)).toString());	
								}
								else {
									numJobs = 0;
									retrivedSmallJobsCount.addElement((new Integer(numJobs)).toString());	
								}
								
								if (numJobs > 0)
								{
									for (iCounter = 0; iCounter < numJobs; iCounter++)
									{
										JobInfo recJob = new JobInfo();
										recJob.copy((DMSBase)tempVector.elementAt(iCounter));
										listOfSmallJobs.addElement(recJob);
									}
								}
								
								sr = DMSResult.errNone;
								
							}
							else
							{
								retrivedSmallJobsCount.addElement((new Integer(0)).toString());	
								sr = DMSResult.errNoJobs;
							}
						}
					}
					else
					{
						sr = DMSResult.errBadConnectionID;
						Log("ListJobsInfoSmall did not get a valid connection ID. Result: "
								+ sr.toString() + " ID: " + id.getID());
					}
				}
			} // end try
			catch (BrokerStoreException e)
			{
				Log("ListJobsInfoSmall", e);
				sr = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
			
		} 
		
		// iCount is the raw record count of the non-SQL path before filtering. It stays 0 on the
		// SQL path.
		logger.info("Leaving ListJobsInfoSmall() " + sr.toString()+" returning "+iCount+" jobs");

		return sr;
	}

	public DMSResult DeleteJobs(ConnectionID id, Vector<String> jobList, HashMap<String,DMSResult> errors) {
		logger.info("DeleteJobs(" + id + "," + jobList + "," + errors + ")");
		String job;
		JobID jobID;
		DMSResult res;
		// Each job is deleted on its own and its result is stored under its ID. The method always
		// returns errNone, so callers must check the errors map.
		for (int i = 0; i < jobList.size(); i++) {
			job = (String) jobList.get(i);
			jobID = new JobID(job);
			res = this.DeleteJob(id, jobID);
			errors.put(job, res);
		}
		return DMSResult.errNone;
	}

}
