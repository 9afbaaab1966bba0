package com.dratetro.dms.broker;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.broker.storage.dbJobParameterList;
import com.dratetro.dms.broker.storage.dbMessageInfo;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.broker.storage.dbProviderInfo;
import com.dratetro.dms.broker.storage.dbServiceInfo;
import com.dratetro.dms.broker.storage.dbServiceParameterList;
import com.dratetro.dms.broker.storage.dbUserInfo;
import com.dratetro.dms.upgrade.ServiceUpgraderBroker;
import com.dratetro.dms.upgrade.ServiceVersionUtil;
import com.dratetro.dms.utils.BadDMSXMLException;
import com.dratetro.dms.utils.BrokerInternalConnectionID;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStatus;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceDefinition;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker
	implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs, BrokerLogger {
	
	private final static int DEFAULT_PRIORITY = 2;
	private final static int DEFAULT_RECORD_LIMIT = 1;
	private final static boolean ENABLE_DEBUG = false;
	private final static boolean DEFAULT_ENABLED = true;
	static final DMSResult NOT_LICENSED_RESULT = new DMSResult("Production Services Engine is not licensed");
	private final static String SEND_TO_PROTOOLS_SERVICE = "com.dratetro.dms.sendtoprotools";
	private final static String NEARLINE_ARCHIVE_SERVICE = "com.dratetro.dms.NearlineArchive";
	private final static String PUB_SERVICE = "com.dratetro.dms.PubService";
	private final static String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
	static String defaultHostName = "localhost";
	protected IBrokerStore iStore;
	private final static int DEFAULT_INDEX = 0;
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	private final static long FIVE_MINUTES_MS = 300000L;

	// notifies clients that a service has updated its provider list
	private BrokerProviderNotificationThread providerNotificationThread = null;

	// notifies clients that a job has been modified
	private BrokerInfoUpdateNotificationThread infoUpdateThread = null;
 
	private ConcurrentHashMap<String, ConnectionInfo2> connections = new ConcurrentHashMap<String, ConnectionInfo2>();

	private final static Logger logger = Logger.getLogger(Broker.class.getPackage().getName());
	
	InterplayConnectionInterface interplayConnection = null;
	BrokerEmailNotifier emailNotifier = null;
	
	private static class SdfFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir,String name){
			// The match ignores case, so "Media.SDF" is accepted.
			if(name.toLowerCase().endsWith(".sdf")){
				return true;
			}
			return false;
		}
	}

	private void sendJobNotification(JobInfo store) {
		if(null == store)
			return;
		
		JobID batchID = store.getBatchID();
		// A sub job's notification first updates its batch's progress and state. That update can
		// itself send a notification for the batch.
		if(null != batchID) {
			updateBatchJobState(batchID, store);
		}

		NotifyInfo info = store.getNotify();

		// When a broker-wide email notifier is configured, it replaces the job's own NotifyInfo,
		// which is then ignored.
		if (null != emailNotifier) {
			String serviceName = store.iService;

			boolean bErrorState = isJobFailed(store);
			
			if(allowsRetryForService(serviceName, bErrorState)) {
				String name = getJobDisplayName(store);
				String job_heading = "Job " + (bErrorState ? "Error: " : "Complete: ") + name;
				String message = describeJobAsString(bErrorState, store);
				emailNotifier.execute(job_heading, message);
			}
		} else if (null != info) {
			boolean bErrorState = isJobFailed(store);
			boolean bCompleted = isJobCompleted(store);
			
			if((bErrorState && info.notifyOnErrors()) || (bCompleted && info.notifyOnCompletion())) {
				int type = info.getType();
				switch(type) {
					case 0:
						// no notification requested
						break;
					case 1:
					case 2:
					default:
						final String id = store.getID().toString();
						final String name = getJobDisplayName(store);
						final String job_heading = "Example Media Interplay Production Services Notification -- Job " + (bErrorState ? "Error: " : "Complete: ") + name;
						final String message = describeJobAsString(bErrorState, store);
						final String address = info.getAddress();
						// Type 0 is handled by the outer switch, so only 1 (email), 2 (pop-up) or
						// an unknown type reach this point.
						switch(type) {
							case 1:
								sendEmail(address, job_heading, message);
								break;
							case 2:
								sendPopUpMessage(address, job_heading, message);
								break;
							default:
								Log("Failed to send notification about job " + id + " due to unsupported notification type: " + type);
								break;
						}
						break;
				}
			}
		}
	}

	private double calculateBatchPercentDone(JobID batchID, JobInfo updated_info) {
		if(iStore instanceof SQLBrokerStore) {
			// The SQL store computes the percentage itself from the batch ID. The updated sub job
			// info is not passed to it.
			return ((SQLBrokerStore)iStore).spCalculateBatchPercentageDone(batchID.toString(), null);
		}
		double pctDone = 0;
		int sub_job_count = 0;
		int completed_count = 0;
		JobID updated_subid = null;

		if(null != updated_info) {
			updated_subid = updated_info.getID();
		}
		
		JobParameterList params = new JobParameterList();
		// Get the sub job id's for this job.
		if(-1 != lookUpJobParameters(batchID, params)) {

			sub_job_count = params.CountInstances("SubJobID");

			if(0 < sub_job_count) {
				for(int i = 0 ; i < sub_job_count ; i++) {
					Parameter param = params.GetParameter("SubJobID", i);

					if(null != param) {

						String param_value = param.getValue();

						if(null != param_value) {

							JobID sub_id = new JobID(param_value);

							JobInfo sub_info = new JobInfo();
							
							if(0 <= lookUpJob(sub_id, sub_info)) {
								int state = sub_info.getState();

								// If the sub id matches the passed id, use the updated state
								// rather than the one stored in the database.
								if(null != updated_subid) {
									// The database may still hold the old state for the sub job
									// being changed, so the caller's in-memory state is used for
									// it.
									if(0 == sub_id.compareTo(updated_subid)) {
										state = updated_info.getState();
									}
								}
								// These four states count as finished. Example: 3 of 4 sub jobs in
								// them gives 3 * 100.0 / 4 = 75.0.
								if((3 == state) || (4 == state) || (6 == state) || (1000 == state)) {
									completed_count++;
								}
							}
						}
					}
				}
			}
		}
		if(0 != sub_job_count) {
			pctDone = completed_count * 100.0 / sub_job_count;
		}
		return pctDone;
	}

	private void updateBatchJobState(JobID batchID, JobInfo updated_info) {
		JobInfo store = new JobInfo();
		int recordID = -1;
		int new_state = 0; // 0 == do nothing
		double pctDone;
		
		// Look up the batch job
		recordID = lookUpJob(batchID, store);
		if(0 <= recordID) {
			int updated_state = updated_info.getState();
			int store_state = store.getState();

			pctDone = calculateBatchPercentDone(batchID, updated_info);

			if(null == store.iStatus) {
				store.iStatus = new JobStatus();
			}
			store.iStatus.iPercentDone = pctDone;

			// The done and error cases can be determined just by looking at the updated state.
			if(isJobCompleted(updated_info)) {
				// The batch moves to state 3 only when the reporting sub job completed and every
				// sub job is finished. A completion that leaves it at 75 changes nothing.
				if(100 <= pctDone) {
					new_state = 3;
				}
			} else if(isJobFailed(updated_info)) {
				// Skipping a batch already in state 4 stops each further failing sub job from
				// re-saving it and sending another error notification.
				if(4 != store_state) {
					new_state = 4;
				}
			} else if((2 == updated_state) && (1 == store_state)) {
				new_state = 2;
			}

			if(0 != new_state) {
				store_state = new_state;
				// Apply the new state to the batch job.
				changeJobState(store, recordID, store_state, true);
			}
		}
	}

	/** Change the state associated with a job.
	 * @param store The job to modify.
	 * @param recordID The database record id of the job.
	 * @param state The new state.
	 * @param allow_notification True if we want a notification to occur, false otherwise.
	 * @return A DMSResult indicating overall status.
	 */
	private DMSResult changeJobState(JobInfo store, int recordID, int state, boolean allow_notification) {
		logger.info("ChangeJobState("+store+","+recordID+","+state+","+allow_notification+")");
		DMSResult error = DMSResult.errNone;
		int oldState = 0;
		oldState = store.getState();
		Date stateTime = new Date();
		long now = stateTime.getTime();

		dbJobInfo db_store = new dbJobInfo(store, true);

		switch(state) {
			case 1:
				// Clear status, error, times and provider when moving back to state 1
				if(oldState > 1) {
					db_store.setJobStatus(null);
					db_store.setJobError(null);
					db_store.setStartTime(null);
					db_store.setCompleteTime(null);
					db_store.setProvider(null);
				}
				break;
			case 2:
				// If running then set start time
				db_store.setField("iStartTime", "" + now);
				break;
			case 3:
				// If done then set done time
				db_store.setField("iCompleteTime", "" + now);
				// Make sure that the percent done is 100.
				if(null != store.iStatus) {
					db_store.setField("iPercentDone", "" + 100.0);
				}
				break;
			case 4:
				// If errored then set done time, and update status
				db_store.setField("iCompleteTime", "" + now);
				db_store.setJobError(store.getJobError());
				break;
			case 6:
				if(null != store.iStatus) {
					db_store.setField("iPercentDone", "" + 0.0);
				}
				break;
			default:
				break;
		}
		db_store.setState(state);
		db_store.setStateTime(stateTime);
		try {
			error = DMSResult.errNone;
			iStore.UpdateRecord(0, recordID, db_store);
			if(allow_notification) {
				// The notification receives db_store, not the caller's object, so batch progress
				// sees the new state before it is reloaded below.
				sendJobNotification(db_store);
			}
			// If ignore results and it finished (or errored) then delete
			if(store.getIgnoreResults() && ((3 == state) || (4 == state))) {
				// We mark the state as deleted, which causes the stored XML doc to remain unchanged,
				// but the state to change.
				dbJobInfo db_out = new dbJobInfo(store);
				db_out.setState(1000);
				iStore.UpdateRecord(0, recordID, db_out);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			error = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
		}
		JobInfo updated = new JobInfo();
		// Get the latest copy of the job info.
		lookUpJob(store.getID(), updated);
		
		queueInfoUpdate(updated);
		store.copy(updated);
		return error;
	}

	/** Removes duplicate job records that share the given ID.
	 *  Only the first two matching records are considered.
	 *
	 * @param id the duplicated job ID
	 */
	private void repairDuplicateJob(JobID id) {
		if(null != id) {
			boolean bRepaired = false;
			logger.info("RepairJob Invoked to fix: "+id.toString());
			dbJobInfo query = new dbJobInfo();
			query.setID(id);
			try {
				BrokerStoreRecord[] recs = iStore.GetRecords(0, query, null);
				// Only the first two records are compared. Example: states (2, 1) delete the first
				// and keep the second; (1, 1) keep the first; (3, 4) delete both, leaving no
				// record with this ID.
				if((null != recs) && (1 < recs.length)) {
					logger.info("  This is a Duplicate ID");
					BrokerStoreRecord first = recs[0];
					BrokerStoreRecord second = recs[1];
					JobInfo j1 = (JobInfo)(first.GetXMLDoc());
					JobInfo j2 = (JobInfo)(second.GetXMLDoc());
					int j1State = j1.getState();
					int j2State = j2.getState();
					// Delete the first record unless it is in state 1.
					if(1 != j1State) {
						iStore.DeleteRecord(0, first.GetRecID());
						bRepaired = true;
					}
					// Delete the second record if both states match or it is not in state 1.
					if((j1State == j2State) || (j2State != 1)) {
						iStore.DeleteRecord(0, second.GetRecID());
						bRepaired = true;
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			if(bRepaired) {
				logger.info("RepairJob believes it has sucessfully fixed the problem!");
			}
		}
	}

	String readFileContents(File f) {
		BufferedReader reader = null;
		FileReader in = null;
		String line = "";
		String text = "";
		try {
			in = new FileReader(f);
			reader = new BufferedReader (in);
		
			while ((null != (line = reader.readLine())))
			{
				// Lines are trimmed and joined with no separator, so "<a>\n  <b/>" becomes
				// "<a><b/>". On a read error the text read so far, possibly "", is returned.
				text = text + line.trim();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			try {
                if(in != null) in.close();
                if(reader != null) reader.close();
            } catch (Exception e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
            }
		}
		return text;
	}
	
	private boolean isLowerVersionServiceInstalled(ServiceInfo serviceDefinitionFromFile) {
		boolean isLowerVersionInstalled = false;
		if (serviceDefinitionFromFile != null) {
			ServiceInfo alreadyInstalledService = new ServiceInfo();
			final boolean serviceInstalled = fetchService(serviceDefinitionFromFile.getName(), alreadyInstalledService);
			if (serviceInstalled) {
				// lower = old version installed,
				final DMSResult serviceCompatibility = ServiceVersionUtil.toDMSResult(alreadyInstalledService, serviceDefinitionFromFile);
				if (serviceCompatibility.equals(DMSResult.errLowerVersionServiceExists)) {
					isLowerVersionInstalled = true;
				}
			}
		}
		return isLowerVersionInstalled;
	}
	
	private void autoRegisterSdfFiles() {
		File sdfDir = new File("./sdf");
	    final File[] files = sdfDir.listFiles(new SdfFileFilter());
	    
	    // listFiles returns null when ./sdf, relative to the working directory, is missing or
	    // unreadable.
	    if(null == files)
	    	return;
	    
	    for (int i=0; i < files.length; i++) {
            File f = files[i];
			if(f.isFile()) {
				logger.info("Auto Registering SDF: "+f.getAbsolutePath());
				String fileContents = readFileContents(f);
				DMSResult dmsResult = null;
				ServiceDefinition serviceDef = null;
				int transaction = 0;

				try {
					serviceDef = parseServiceDefinition(fileContents);
					if(null == serviceDef) { 
						logger.log(Level.SEVERE, "Failed to read SDF from "+f.getPath());
					} else {
						ServiceInfo serviceInfo = serviceDef.getInfo();
						// This comparison must run before addServiceDefinition, because afterwards
						// the store may already hold the file's version.
						boolean serviceAlreadyInstalledAndLowerVersion = isLowerVersionServiceInstalled(serviceInfo);
						
						dmsResult = addServiceDefinition(BrokerInternalConnectionID.BROKER_INTERNAL_ID, serviceDef);
						if (!(dmsResult.equals(DMSResult.errNone))) {
							logger.fine("Failed to add service, error="+dmsResult);
						}
						
						// The upgrade still runs when adding the definition failed. That failure
						// is only logged at fine level.
						if (serviceAlreadyInstalledAndLowerVersion) {
							// upgrade the previously installed service and resolve its profiles
							logger.info("Auto Upgrading Service: "+serviceInfo.getName());
							Log("Auto Upgrading Service: "+serviceInfo.getName());
							ServiceUpgraderBroker upgrader = new ServiceUpgraderBroker(this, this, serviceInfo.getName());
							upgrader.resolveProfiles();
						}
					}
				} catch (BadDMSXMLException e) {
					logger.log(Level.SEVERE, "Failed to read SDF from "+f.getPath(), e);
				}
            }
        }
	}
	
	void setupEmailNotification() {
		final String toAddr = System.getProperty("com.dratetro.dms.broker.email.to.address");
		logger.info("setupEmailNotification, toAddr="+toAddr);
		// Email setup happens only when a non-empty recipient is set. The server, credentials and
		// sender properties may each be null.
		if (isAddrDefined(toAddr)) {
			final String server = System.getProperty("com.dratetro.dms.broker.smtp.server");
			final String username = System.getProperty("com.dratetro.dms.broker.smtp.username");
			final String password = System.getProperty("com.dratetro.dms.broker.smtp.password");
			final String fromAddr = System.getProperty("com.dratetro.dms.broker.from.address");
			emailNotifier = new BrokerEmailNotifier(server, username, password, fromAddr, toAddr);
		}
	}

	protected boolean isAddrDefined(final String toAddr) {
		return (null != toAddr) && (!toAddr.isEmpty());
	}
	
	public Broker() {
		try {
			// If the store cannot be built, the remaining steps are skipped, but the broker is
			// still constructed.
			BuildStore(false);
			kickoffConnectionCleanup();
			autoRegisterSdfFiles();
			setupEmailNotification();
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	protected void kickoffConnectionCleanup() {
		ConnectionCleanupTask timeoutTask = new ConnectionCleanupTask(this);
	}

	public Broker(boolean reset) {
		try {
			// Unlike the no-argument constructor, this does not register SDF files or set up
			// email.
			BuildStore(reset);
			kickoffConnectionCleanup();
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Neither constructor starts these threads, so this must be called once after construction.
	 */
	public void initThreads() throws SecurityException, IllegalThreadStateException {
		providerNotificationThread = new BrokerProviderNotificationThread();
		infoUpdateThread = new BrokerInfoUpdateNotificationThread(this);
		
		providerNotificationThread.start();
		infoUpdateThread.start();
	}
	
	//////////////////////////////////////////////////////////////////////
	// USER METHODS
	//////////////////////////////////////////////////////////////////////

	private int lookUpUser(String username, UserInfo info) {
		logger.fine("LookUpUser("+username+","+info+")");
		// initialize location
		int record_loc = -1;
		
		// if user has an administrator name, use the canonical administrator name
		boolean is_admin = UserInfo.IsAdministratorName(username);
		// Every administrator alias maps to the one "Administrator" record.
		if(is_admin)
			username = "Administrator";
	
		dbUserInfo query = new dbUserInfo();
		query.setUserName(username);
		
		try
		{
			logger.fine("LookUpUserGet user table record");
			BrokerStoreRecord rec = iStore.GetRecord(6, query);
		
			if (null != rec)
			{	
				UserInfo user = (UserInfo) rec.GetXMLDoc();
		    	if (user != null) {
					Password pass = user.getPassword();
					if(null != pass)
					{
						pass.setEncrypted(true);
					}

					if (null != info) {
						info.copy(user);
					}
					record_loc = rec.GetRecID();
				}
			}
		}
		catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, "LookUpUser caught exception during record retrieval", e);
		}
		
		// if this is the admin, build record if needed
		if ((record_loc == -1) && (is_admin))
		{
			try {
				Password password = new Password();
				password.encryptPassword();

				dbUserInfo admin = new dbUserInfo();
				admin.setUserName("Administrator");
				admin.setPassword(password);
				admin.setRealName("Example Media Interplay Production Services Administrator");
				admin.setIsAdmin(true);

				// save profile
				record_loc = iStore.AddRecord(6, admin);

				if (null != info) {
					info.copy(admin);
				}
			} catch (BrokerStoreException e) {
				logger.log(Level.SEVERE, "LookUpUser caught exception during record modification", e);
			}
		}
		
		return record_loc;
	}
	
	//////////////////////////////////////////////////////////////////////
	// PROVIDER METHODS
	//////////////////////////////////////////////////////////////////////

	protected int LookUpProvider2(String serviceName, String providerName, ProviderInfo info) {
		return lookUpProvider(serviceName, providerName, info);
	}
	private int lookUpProvider(String serviceName, String providerName, ProviderInfo info) {
		// initialize location
		int record_loc = -1;

		// look up this provider
		dbProviderInfo temp = new dbProviderInfo();
		temp.setServiceName(serviceName);
		if (null != providerName) {
			temp.setProviderName(providerName);
		}

		try {
			BrokerStoreRecord rec = iStore.GetRecord(3, temp);

			if (null != rec) {
				ProviderInfo store = (ProviderInfo) rec.GetXMLDoc();

				if (null != store) {
					// copy parameters to object
					if (null != info) {
						info.copy(store);
					}
					record_loc = rec.GetRecID();
				}
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return record_loc;
	}

	//////////////////////////////////////////////////////////////////////
	// SERVICE METHODS
	//////////////////////////////////////////////////////////////////////

	private int lookUpService(String serviceName, ServiceInfo info) {
		// initialize location
		int record_loc = -1;

		// create query object
		dbServiceInfo temp = new dbServiceInfo();
		temp.setName(serviceName);

		try {
			BrokerStoreRecord rec = iStore.GetRecord(2, temp);

			if (null != rec) {
				ServiceInfo store = (ServiceInfo) rec.GetXMLDoc();

				if (null != store) {
					if (null != info) {
						info.copy(store);
					}
					record_loc = rec.GetRecID();
				}
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		// if record not found and requested
		// service is the reserved batch service
		// then create it, since the batch service is built-in
		// to every broker instance.
		if ((record_loc == -1) && serviceName.equals("com.dratetro.dms.Batch")) {
			try {
				dbServiceInfo servdb = new dbServiceInfo();
				servdb.setName("com.dratetro.dms.Batch");
				servdb.setUIName("Batch Processor");
				servdb.setUIDescription("The batch job processor built into the DMS Broker");
				servdb.setVersion("1.0");
				servdb.setManufacturer("Example Media, Ltd.");

				// save the new batch task object
				record_loc = iStore.AddRecord(2, servdb);
				if (null != info) {
					info.copy(servdb);
				}
			} catch (BrokerStoreException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

		return record_loc;
	}

	private boolean isServiceDefined(String serviceName) {
		// Passing null info only tests for existence. For the batch service name, this test also
		// creates its record.
		return (lookUpService(serviceName, (ServiceInfo) null) != -1);
	}
	
	private boolean fetchService(final String serviceName, final ServiceInfo info) {
		return (lookUpService(serviceName, info) != -1);
	}
	
	private int lookUpMessage(MessageID uid, MessageInfo info) {
		// initialize location
		int record_loc = -1;

		// create query object
		dbMessageInfo temp = new dbMessageInfo();
		temp.setID(uid);

		try {
			BrokerStoreRecord rec = iStore.GetRecord(4, temp);

			if (null != rec) {
				MessageInfo store = (MessageInfo) rec.GetXMLDoc();

				if (null != store) {
					if (null != info) {
						info.copy(store);
					}

					record_loc = rec.GetRecID();
				}
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return record_loc;
	}

	//////////////////////////////////////////////////////////////////////
	// CONNECTION METHODS
	//////////////////////////////////////////////////////////////////////

	public ConnectionInfo2 removeConnection(String connectionId) {
		return connections.remove(connectionId);
	}

	public int LookUpConnection(ConnectionID id, ConnectionInfo2 info) {
		// The internal ID is used when code within the broker calls other
		// broker methods without an actual remote connection ID.
		if(id.equals(BrokerInternalConnectionID.BROKER_INTERNAL_ID)) {
			ConnectionInfo ci1 = new ConnectionInfo();
			ci1.setType(2);
			ci1.setApplication("Broker");
			ci1.setID(id);
			ci1.setMachine(getLocalHostName());
			info.copy(new ConnectionInfo2(ci1,""));
			// The internal ID has no entry in the connection map. Info is filled with a synthetic
			// broker connection, yet -1 is returned.
			return -1;
		}
		
		int loc = -1;
		try {
			ConnectionInfo2 val = connections.get(id.getID());
			if (val != null) {
				if (null != info) {
					info.copy(val);
				}
				// Connections live only in memory, so 1 means "found" and is not a record
				// location.
				loc = 1;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return loc;
	}

	//////////////////////////////////////////////////////////////////////
	// PROFILE METHODS
	//////////////////////////////////////////////////////////////////////

	private int lookUpProfile(String serviceName, String profileName, Profile info) {
		// initialize location
		int record_loc = -1;

		// build query object
		dbProfile temp = new dbProfile(), temp2 = new dbProfile();
		temp.setServiceName(serviceName);
		temp.setName(profileName);

		try {
			if(null != temp.getName()) {
				// Single quotes are doubled for the store query, so "Joe's" is looked up as
				// "Joe''s". Only the query copy changes; profileName is untouched.
				temp.setName(temp.getName().replaceAll("'","''"));
			}
			BrokerStoreRecord rec = iStore.GetRecord(12, temp);

			if (null != rec) {
				Profile store = (Profile) rec.GetXMLDoc();

				if (null != store) {
					// copy parameters to object
					if (null != info) {
						info.copy(store);
					}
					record_loc = rec.GetRecID();
				}
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return record_loc;
	}

	//////////////////////////////////////////////////////////////////////
	// JOB METHODS
	//////////////////////////////////////////////////////////////////////

	private BrokerStoreRecord[] getBatchRecords(JobID batchID) {
		BrokerStoreRecord[] result = null;
		
		dbJobInfo temp = new dbJobInfo(); 
		temp.setBatchID(batchID);
		
		try {
			result = iStore.GetRecords(0, temp, null);
			// An empty result becomes null, so callers need to test only for null.
			if((null != result) && (0 == result.length)) {
				result = null;
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}
	
	private int lookUpJob(JobID id, JobInfo info) {
		// initialize location
		int record_loc = -1;

		// create query object
		dbJobInfo temp = new dbJobInfo();
		temp.setID(id);

		try {
			BrokerStoreRecord[] recs = iStore.GetRecords(0, temp, null);

			if (null != recs) {
				logDuplicateJobIds(id, recs.length);
				if (1 == recs.length) {
					JobInfo store = (JobInfo) recs[0].GetXMLDoc();
	
					if (null != store) {
						if (null != info) {
							info.copy(store);
						}
						record_loc = recs[0].GetRecID();
					}
				} else if(1 < recs.length) {
					// More than one record has this ID.
					record_loc = -2;
				}
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return record_loc;
	}
	
	private int lookUpJobParameters(JobID id, JobParameterList list) {
		// initialize location
		int record_loc = -1;

		// create query object
		try {
			dbJobParameterList temp = new dbJobParameterList();
			temp.setJobID(id);

			BrokerStoreRecord rec = iStore.GetRecord(10, temp);
			
			if (null != rec) {
				record_loc = rec.GetRecID();
				if (null != list) {
					JobParameterList data = (JobParameterList) rec.GetXMLDoc();
					list.copy(data);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// A failure during the cast or copy happens after record_loc was set, so it is reset
			// to report a miss.
			record_loc = -1;
		}

		return record_loc;
	}	

	//////////////////////////////////////////////////////////////////////
	// SERVICE PARAMETER METHODS
	//////////////////////////////////////////////////////////////////////

	private int lookUpServiceParameters(String serviceName, int type, ServiceParameterList info) {
		int record_loc = -1;
		BrokerStoreRecord rec = null;
		dbServiceParameterList temp = new dbServiceParameterList();

		temp.setServiceName(serviceName);
		try {
			// Type 0 reads store table 8. Any other value reads table 9.
			if (type == 0)
				rec = iStore.GetRecord(8, temp);
			else
				rec = iStore.GetRecord(9, temp);

			if (null != rec) {
				ServiceParameterList store = (ServiceParameterList) rec.GetXMLDoc();

				if (null != store) {
					if (null != info) {
						info.copy(store);
					}
					record_loc = rec.GetRecID();
				}
			}
		} 
		catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return record_loc;
	}
}
