/*
 * Accepts remote calls from user, token and provider connections and keeps all of a job broker's
 * shared state. Live connections are held in memory in connections, keyed by connection ID string.
 * Services, providers, profiles, users, messages, jobs and job parameters are records in iStore,
 * addressed by table number. Calls made for a connection typically go through a checkPrivileges
 * variant, which refreshes the caller's heartbeat or disconnects a stale connection, and then read
 * records through lookUp helpers that return a record ID or -1. Job state changes funnel through
 * changeJobState, which writes the record, sends notifications, rolls sub-job changes up into the
 * parent batch and queues a copy for UI listeners. Batches and allocated jobs hold their sub-jobs
 * in state 0 until every sub-job is stored, and initThreads must run after construction before any
 * listener or notification call.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.broker.storage.BrokerStore;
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
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.DMSPopUpMessage;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfo2;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStatus;
import com.dratetro.dms.utils.JobStuff;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.MessageType;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterList;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProfileWithFD;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.ServiceDefinition;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.SimpleInteger;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.Version;
import com.dratetro.dms.utils.XMLParser;
import com.dratetro.dms.utils.fd.JXDKResolutionRetrieverInterface;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import com.dratetro.security.Security;
import com.dratetro.utils.AvMail;
import com.dratetro.utils.IniFile;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Broker behind the service, provider, profile and connection interfaces; profiles, providers and
 * services live in iStore, and live connections live in connections.
 * <p>
 * Jobs are kept in store table 0 as JobInfo2 records and their parameters in table 10. Batch IDs
 * carry a leading "B", and their sub-jobs share the rest of the ID with a numbered suffix.
 */
public class Broker implements BrokerApi,IServices,IProfiles,ConnectionRegistry,IBrokerSettings,IJobs,BrokerLogger {

	/**
	 * Holds what the TIMING log lines need: the start time in milliseconds and, when known, the
	 * connection ID and a copy of its ConnectionInfo2, or else a listener name. logElapsedTime
	 * picks its message format from which of these fields are set.
	 */
	public class LogTimer {
		public long startTime = 0;
		public ConnectionID id = null;
		public ConnectionInfo2 ci = null;
		public String listenerName = "";
	}
		
	/**
	 * Name of the job parameter that SubmitJob and SubmitBatch append to every submitted job. It
	 * holds the client address recorded at Connect, which stays null when the connection was not
	 * made over RMI.
	 */
	static final String CLIENT_IP_PROPERTY = "ClientIP";
	
	/**
	 * Job parameter names read by applyProfileParams. The first sets the job's preferred provider;
	 * the other two are parsed as integers into the retry count and into the priority a retried
	 * job is given.
	 */
	public static final String Parameter_RequestedProvider = "Requested Provider";
	public static final String Parameter_Retry = "Retry";
	public static final String Parameter_RetryPriority = "RetryPriority";
	/**
	 * Highest index describeJobInto reads from JobInfo.kStateNames; a state outside 0 to 6 prints
	 * as Unknown.
	 */
	private static final int LAST_STATE_INDEX = 6;
	/**
	 * Job state numbers used throughout the class. PauseJob sets STATE_PAUSED and ResumeJob only
	 * acts on it. changeJobState stamps the completion time for STATE_COMPLETE and STATE_ERROR,
	 * and isJobFailed and isJobCompleted test them.
	 */
	private static final int STATE_PAUSED = 5;
	private static final int STATE_ERROR = 4;
	private static final int STATE_COMPLETE = 3;
	private static final int DEFAULT_PRIORITY = 2;
	/**
	 * Initial capacity of the empty required-parameter-types vector that addServiceRecord gives a
	 * service that has none.
	 */
	private static final int DEFAULT_RECORD_LIMIT = 1;
	/**
	 * Connection type of providers. User connections are type 1, token connections type 3, and the
	 * broker's own internal ID is reported as type 2 (CONNECTION_TYPE_INTERNAL).
	 */
	private static final int TYPE_PROVIDER = 0;
	private static final String SEPARATOR_DOT = ".";
	
	/**
	 * Message and ready-made result for an unlicensed engine; markJobNotLicensed writes the same
	 * text into the job error it builds.
	 */
	static final String NOT_LICENSED_MESSAGE = "Production Services Engine is not licensed";
	static final DMSResult errNotLicensed = new DMSResult(NOT_LICENSED_MESSAGE);
	private static final String DMES_SERVICE = "com.dratetro.dms.dmes";
	private static final String SENDTOARCHIVE_SERVICE = "com.dratetro.dms.sendtoarchive";
	private static final String SENDTOBROWSE_SERVICE = "com.dratetro.dms.sendtobrowse";
	private static final String sendToProToolsService = "com.dratetro.dms.sendtoprotools";
	private static final String TRANSCODE_SERVICE = "com.dratetro.dms.transcode";
	private static final String DSRP_NAME = "DSRP";
	/**
	 * Service name of the built-in batch processor. lookUpService creates its record on first
	 * lookup, ListServices and ListServicesInfo leave it out, and batch parent jobs are stored
	 * under it.
	 */
	protected static final String BATCH_SERVICE = "com.dratetro.dms.Batch";
	protected static final String TRANSCODESERVICE = "com.dratetro.dms.transcodeservice";
	protected static final String AVIDEDITORTRANSCODESERVICE = "com.dratetro.dms.transcodeservice";
	private static final String ARCHIVE_SERVICE="com.dratetro.dms.archive";
	private static final String RESTORE_SERVICE="com.dratetro.dms.restore";
	private static final String EXPORT_TO_HARRIS_SERVICE = "com.dratetro.dms.exporttoharrisservice";
	private static final String DEMO_SERVICE = "com.dratetro.dms.demoservice";
	private static final String EXPORT_TO_SUNDANCE_SERVICE = "com.dratetro.dms.exporttosundance";
	private static final String NEARLINE_ARCHIVE_SERVICE = "com.dratetro.dms.NearlineArchive";
	private static final String NEARLINE_RESTORE_SERVICE = "com.dratetro.dms.NearlineRestore";
	private static final String MOVE_MEDIA_SERVICE = "com.dratetro.dms.MoveMedia";
	private static final String COPY_MEDIA_SERVICE = "com.dratetro.dms.CopyMedia";
	private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
	private static final String MIX_DOWN_SERVICE = "com.dratetro.dms.MixDownService";
	protected static final String PARTIALTRANSFER = "com.dratetro.dms.PTFService";
	private static final String LONG_GOP_EXPORT_SERVICE = "com.dratetro.dms.longgopexport";
	private static final String INTERPLAY_PARK_SERVICE = "com.dratetro.dms.InterplayParkService";
	private static final String PARK_RESTORE_SERVICE = "com.dratetro.dms.ParkRestoreService";
	private static final String MS_AUTOMATION_SERVICE = "com.dratetro.dms.MSAutomation";
	private static final String TRANSFER_SERVICE = "com.dratetro.dms.TransferService";
	private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
	
	public static final String LOCAL_HOST = "localhost";
	/**
	 * Job ID that DeleteJob treats, in any letter case, as an administrator's request to purge
	 * every job.
	 */
	public static final String All_Jobs = "ALL";

	/**
	 * Cached host name. getLocalHostName replaces the localhost value with the resolved name once,
	 * and keeps trying again on later calls while the value is still localhost.
	 */
	static String defaultHost = LOCAL_HOST;

	public static final String BrokerName = "Avid Interplay Production Services Engine";
	/**
	 * Record store for every persistent table. initBrokerStore sets it once, and it stays null
	 * when every connection attempt fails, after which BuildStore ends the process.
	 */
	protected IBrokerStore iStore;

	/**
	 * Type that LookUpConnection reports for BrokerInternalConnectionID.BROKER_INTERNAL_ID; a
	 * caller of this type passes every privilege check and skips the heartbeat check.
	 */
	private static final int CONNECTION_TYPE_INTERNAL = 2;
	/**
	 * Zero used both as the privilege code in AddToJobInfo and AddJobParameters, which every
	 * caller passes, and as the job table number in AddToJobInfo's update.
	 */
	private static final int DEFAULT_INDEX = 0;
	/**
	 * Text that GetVersion returns alongside the revision VERSION_MAJOR.VERSION_MINOR.
	 */
	static final String VERSION_STRING = "AVID DMS Broker Version 2.0";
		
	// 5 minutes without a heartbeat until a connection times out
	private static final long TIMEOUT_MILLIS = 300000;
		
	/**
	 * Platform line separator appended by describeJobInto, so mailed and popped-up job
	 * descriptions use native line ends.
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");
		
	// A service without a UI name is cached with null, so getServiceUiName falls back to the internal name.
	private Map<String, String> serviceUiNames = null;
		
	// notifies clients that a service has updated its provider list
	private BrokerProviderNotificationThread providerNotificationThread = null;
	// notifies clients that a job has been modified
	private BrokerInfoUpdateNotificationThread infoUpdateThread = null;
	/**
	 * Replaced with a freshly read settings file each time GetBrokerSettings runs.
	 */
	private IniFile brokerIni = null;
			
    /**
     * Live connections keyed by ConnectionID.getID(). updateHeartbeat adds and refreshes entries;
     * Disconnect, removeConnection and removeExistingProviderConnections remove them.
     * LookUpConnection copies an entry into the caller's object rather than handing out the stored
     * one.
     */
    private ConcurrentHashMap<String, ConnectionInfo2> connections = new ConcurrentHashMap<String, ConnectionInfo2>();

	/**
	 * Timing lines and logMessage log at INFO; the timer factories skip their work when that level
	 * is not loggable.
	 */
	private static final Logger logger = Logger.getLogger( Broker.class.getPackage().getName() );
	private final static Level logLevel = Level.INFO;

	// resolution errors
	public static final DMSResult errResolutionIsNotOnUniversalList = new DMSResult("resolution specified is not on universal list");
	
	/**
	 * Optional helpers set after construction. The resolution retriever checks profile resolutions
	 * and supplies format descriptors. The engine connection backs password and token logins that
	 * are not found locally. emailNotifier, when configured, replaces per-job notification.
	 */
	JXDKResolutionRetrieverInterface resolutionRetriever = null;
	InterplayConnectionInterface interplayConnection = null;
	BrokerEmailNotifier emailNotifier = null;
	public static final String strBrokerPendingServiceJobs = "-1";
	
	public static final int iBrokerPendingServiceJobs = -1;

	/**
	 * Without this connection, a login that is neither a live connection nor a matching user table
	 * entry fails, because the workgroup engine check then returns false.
	 */
	public void setConnection(InterplayConnectionInterface c) {
		interplayConnection = c;
	}

	/**
	 * Without a retriever, new profiles skip format-descriptor calculation and retrieveResolutions
	 * does nothing.
	 */
	public void setRetriever(JXDKResolutionRetrieverInterface r) {
		resolutionRetriever = r;
	}

	public IBrokerStore getIStore() {
		return iStore;
	}
	
	/**
	 * Unlike the other timer factories this one always returns a timer, so Disconnect can set its
	 * ci field safely. The connection lookup fills timer.ci only when INFO logging is on.
	 */
	private LogTimer newTimerForConnection(String operation, ConnectionID id) {
		LogTimer timer = new LogTimer();
		if (logger.isLoggable(logLevel)) {
			try {
			    // Start with the time. 
			    // Sometimes the connection gets deleted before we can look it up, hence the try/catch.
				timer.startTime = System.currentTimeMillis(); 
				timer.id = id;
				timer.ci = new ConnectionInfo2();
				// A null ID cannot be looked up, so only a log line is written.
				if (timer.id != null) {
					LookUpConnection(timer.id, timer.ci);
				} else {
					logMessage("TIMING - " + operation + ": LogStartTime connection ID is null");
				}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, t.getMessage(), t);
				logMessage("TIMING - " + operation + ": Caught exception in connection lookup = " + t.getMessage());
			}		
		}
		return timer;
	}
	
	/**
	 * Reads the ID from the ConnectionInfo2 directly, because Connect times a connection that is
	 * not yet in connections. Returns null when INFO logging is off.
	 */
	private LogTimer newTimerForConnectionInfo(String operation, ConnectionInfo2 ci) {
		LogTimer timer = null;
		if (logger.isLoggable(logLevel)) {
			timer = new LogTimer();
			timer.startTime = System.currentTimeMillis();
			timer.id = ci.getConnectionInfo().iID;
			timer.ci = ci;		
		}		
		return timer;
	}

	
	/**
	 * Times a listener removal; logElapsedTime prints the listener name when no connection is
	 * attached to the timer.
	 */
	private LogTimer newTimerForListener(String operation, String listenerName) {
		LogTimer timer = null;
		if (logger.isLoggable(logLevel)) {
			timer = new LogTimer();	// Start with the time. 
			timer.startTime = System.currentTimeMillis(); 
			timer.listenerName = listenerName;
		}
		return timer;
	}
	
	/**
	 * Plain timer for work done without a connection, reported by logElapsedTimeNoConnection; null
	 * when INFO logging is off.
	 */
	private LogTimer newTimer() {
		LogTimer timer = null;
		if (logger.isLoggable(logLevel)) {
			timer = new LogTimer();	// Start with the time. 
			timer.startTime = System.currentTimeMillis(); 
		}
		return timer;
	}

	/**
	 * Accepts the null timers the factories return when INFO logging is off. The elapsed time is
	 * the current time minus startTime; for example, a start at 1000 and an end at 1250 logs
	 * Elapsed(250ms).
	 */
	private void logElapsedTime(String operation, LogTimer timer) {
		if (timer != null) {
		    try {  // Sometimes the connection gets deleted before we can look it up, hence the try/catch.
				long currentTime = System.currentTimeMillis();
				// Full line when connection details were captured. The type prints as USER only
				// for type 1.
				if (timer.ci != null) {
					ConnectionInfo connInfo = timer.ci.getConnectionInfo();
					logMessage("TIMING - " + operation + ": Connection(" + timer.id + ") RealIP(" + timer.ci.getClientIP() + ") Machine(" +
							connInfo.getMachineIP() + "," +  timer.ci.getConnectionInfo().getMachine() + ") Type(" + 
							((connInfo.getType() == 1) ? "USER" : "PROVIDER") + ") Elapsed(" + 
							(currentTime - timer.startTime) + "ms)");
				} else if (timer.listenerName != null && timer.listenerName.length() > 0) {
					logMessage("TIMING - " + operation + ": Listener(" + timer.listenerName + ") Elapsed(" + (currentTime - timer.startTime) + "ms)");	
				} else {
					// Connection timers whose lookup failed or never ran.
					logMessage("TIMING - " + operation + ": Connection(" + timer.id + ") Machine(Unavailable) Type(Unavailable) Elapsed(" + 
							(currentTime - timer.startTime) + "ms)");
				}	
		    } catch (Throwable t) {
		    	logger.log(Level.SEVERE, t.getMessage(), t);
		    }
		}
 	}

	/**
	 * Same elapsed-time line with NA in place of connection details, used for purges the broker
	 * runs on its own.
	 */
	private void logElapsedTimeNoConnection(String operation, LogTimer timer) {
		if (timer != null) {
		    try {
				long currentTime = System.currentTimeMillis();
				logMessage("TIMING - " + operation + ": Connection(NA) Machine(NA) Type(NA) Elapsed(" + (currentTime - timer.startTime) + "ms)");
		    } catch (Throwable t) {
		    	logger.log(Level.SEVERE, t.getMessage(), t);
		    }
		}
	}

	
	/**
	 * Logs at logLevel so these lines follow the same switch as the timing lines.
	 */
	private void logMessage(String msg) {
		logger.log(logLevel, msg);
	}
	
	/**
	 * Logs the failure, shows a modal error dialog that blocks until it is dismissed, and then
	 * ends the JVM with status 1.
	 */
	protected void FailToConnectToDBAndExit() {
		Log("Database could not be contacted. Please check your DB configuration and restart Production Services Engine.");
		JOptionPane.showMessageDialog(null, "The Media Services Database could not be contacted. Please check your DB configuration - Production Services Engine cannot continue", "Production Services Engine Critical Startup error", JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}
	
	/**
	 * Opens the store at most once; a second call returns at once. After connecting, it starts a
	 * session, empties the connection table and clears the connected-provider data kept in
	 * profiles. Live connections exist only in the in-memory map, which starts out empty.
	 */
	protected void BuildStore(boolean forceFresh) throws BrokerStoreException {
		
		if(iStore != null)
			return;
		try {
			
			initBrokerStore(forceFresh);
		
			// if we don't have a Store here something went wrong.	
			if(iStore != null)
			{		
				// A clean start is requested only by the exact value Y of the CleanStart system
				// property; the flag is passed to StartSession.
				String clean = System.getProperty("com.dratetro.dms.broker.db.CleanStart");
				boolean cleanStart = false;
				if (clean != null && clean.equals("Y"))
				{
					cleanStart = true;
				}
				logger.info("Starting Broker Store session...(cleanStart=" + cleanStart + ")");
				
				iStore.StartSession(cleanStart);
										
				//delete all connections
				logger.info("start deletion of Connection table");
				// Table 1 is the connection table. Every row is deleted record by record, so no
				// connection row from an earlier run remains.
				BrokerStoreRecord[] rec = iStore.GetRecords(1, null, null);
				if( rec != null && rec.length != 0) {
					for(int j = 0; j <  rec.length; ++j)
							iStore.DeleteRecord(1, rec[j].GetRecID());
				}
				logger.info("Finished deletion of Connection table");
				
				// reset the connected provider data in the Profile table
				if (iStore instanceof SQLBrokerStore)
				{
					// The SQL store resets the connected-provider columns of the profile table in
					// a single call.
					SQLBrokerStore sqlBrokerStore = (SQLBrokerStore)iStore;
					sqlBrokerStore.initializeProfileTable();
				}
				else {  // other kinds of storage are updated record by record
					BrokerStoreRecord[] profileRecords = null;
					
					try {
						// Table 12 holds profiles. A read failure is logged and leaves the
						// profiles unchanged.
						profileRecords = iStore.GetRecords(12,null,null);
					} catch(Exception e) {
						e.printStackTrace();
						Log("GetProfileTable", e);		
					}
					
					if( profileRecords != null && profileRecords.length != 0) {
						for(int j = 0; j <  profileRecords.length; ++j) {
							// Each profile gets zero compatible connected providers and an empty
							// provider-name list, and is written back under its own record ID.
							dbProfile dbProfile = new dbProfile((Profile)profileRecords[j].GetXMLDoc());
							int recID = profileRecords[j].GetRecID();
							dbProfile.iCompatibleConnectedProviders = new SimpleInteger(0);
							dbProfile.iConnectedProviderNames = ""; 
							iStore.UpdateRecord(12, recID, new dbProfile(dbProfile, true));
						}					
					}
				}
				logger.info("Started Broker Store session successfully");
			}
			else
		{
				// Reached when initBrokerStore gave up after all its retries and left iStore null.
				FailToConnectToDBAndExit();
		}
	} catch(BrokerStoreException e) {
		// Store errors are logged and rethrown; both constructors catch them.
		logger.log(Level.SEVERE,e.getMessage(),e);
		throw e;
	}
	}

	/**
	 * Connects to the store at the path given by the MachineName system property, retrying while
	 * the result is null. This can block for close to two hours before leaving iStore null.
	 */
	protected void initBrokerStore(boolean forceFresh) 
	{
		String path = System.getProperty("com.dratetro.dms.broker.db.MachineName");
		logger.info("Creating Broker Store - path = " + path);
		// dbPath is used only in the log line.
		String dbPath = path + "/dmsdb";
		iStore = BrokerStore.GetBrokerStore(path, "dms", "DB_PASSWORD_PLACEHOLDER", null, forceFresh);
		logger.info("Full path to DB is " + dbPath + " GetBrokerStore return " + iStore);
		
		/* if we couldn't connect to the db at the first try, let's try again, wait
		 * a bit between tries and wait longer each time, up to one minute.
		 */
		for (int ii = 1; ii < 120 && iStore == null; ii++) {
			// 10 s after the first failure,
			// growing by 10 s per try to 60 s at try 6, then 60 s for every later try. Tries 1 to
			// 119 add up to 210 s plus 113 × 60 s, just under two hours before giving up with a
			// null store.
			long delayMillis = (ii > 6) ? 60000 : ii*10*1000;

			logger.severe("GetBrokerStore failed retry:" + delayMillis);
			try {
				//wait a bit and try again
				Thread.sleep(delayMillis);
				
				// retry db connection
				iStore = BrokerStore.GetBrokerStore(path, "dms", "DB_PASSWORD_PLACEHOLDER", null, forceFresh);
				
			} catch (InterruptedException e) {
				// An interrupt only ends the current wait early; the loop goes on to the next try.
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
		}
	}

	/**
	 * Returns false and disconnects when the last heartbeat is more than TIMEOUT_MILLIS old; a
	 * connection with no heartbeat yet counts as fresh. For example, a heartbeat 301000 ms old
	 * exceeds the 300000 ms limit and the connection is removed, while one 299000 ms old passes
	 * and, with update set, has its heartbeat restamped.
	 */
	private boolean checkHeartbeat(int connectionIndex, ConnectionInfo2 ci,
			boolean update) {
		Date date = ci.getConnectionInfo().getLastHeartbeat();
		long now = new Date().getTime();
		long last_hb;

		if (date == null) {
			last_hb = now;
		} else {
			last_hb = date.getTime();
		}

		boolean result;
		if ((now - last_hb) > TIMEOUT_MILLIS) {
			// Disconnect removes the connection and its listener; its result is only logged.
			DMSResult err = Disconnect(ci.getConnectionInfo().getID());

			logger
					.info("The heartbeat interval is greater than the heartbeat timeout. Disconnecting with message: "
							+ err.toString());
			result = false;
		} else {
			if (update) {
				updateHeartbeat(connectionIndex, ci);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Stamps the current time and puts the ConnectionInfo2 back into connections. The put is what
	 * makes the change visible, because callers hold a copy. connectionIndex is only logged.
	 * Connect also uses this method to register a new connection.
	 */
	private DMSResult updateHeartbeat(int connectionIndex, ConnectionInfo2 ci) {
		DMSResult result;
		logger.fine("UpdateHearBeat(" + connectionIndex + "," + ci + ")");


		try {
			ci.getConnectionInfo().setLastHeartbeat(new Date());
			connections.put(ci.getConnectionInfo().getID().getID(), ci);

			result = DMSResult.errNone;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			result = new DMSResult(DMSResult.errDatabaseError.toString()
					+ e.toString());
		}
		return result;
	}

	/**
	 * Job-ID form of the state change. -1 gives errUnknownJobID; -2 (several records with the ID)
	 * runs repairDuplicateJob and gives errJobDuplicateID; a record ID goes on to the record form,
	 * with check passed as allow_notification.
	 */
	private DMSResult changeJobState(JobID id, int state, boolean check) 
	{
		DMSResult err;
		logger.info("ChangeJobState(" + id + "," + state + "," + check + ")");

		// default
		err = DMSResult.errUnknownJobID;
		JobInfo ji = new JobInfo();
		int index = lookUpJob(id, ji);
		if (index == -1) {
			err = DMSResult.errUnknownJobID;
		} else if (index == -2) {
			repairDuplicateJob(id);
			err = DMSResult.errJobDuplicateID;
		} else {
			err = changeJobState(ji, index, state, check);
		}
		return err;
	}

	/******************************************************************************
	 * Return <code>true</code> if provider of service <code>service</code> with
	 * provider name <code>provider</code> is currently connected to broker.
	 ******************************************************************************/
	private boolean isServiceProviderConnected(String service, String provider)
	{
		boolean result = false;

		if (service == null || provider == null) return result;

		// Scans every live connection. Service and provider names are compared without regard to
		// letter case.
		Iterator<ConnectionInfo2> iter = connections.values().iterator();
		while (iter.hasNext()) {
			ConnectionInfo connInfo = iter.next().getConnectionInfo();
			if (connInfo.getType() == TYPE_PROVIDER
					&& service.equalsIgnoreCase(connInfo.getService())
					&& provider.equalsIgnoreCase(connInfo.getProvider())) {
				result = true;
				break;
			}
		}
		return result;
	}

	/***********************************************************************
	 * Remove all ConnectionIDs from connections where the ConnectionInfo of the
	 * provider's provider name matches "provider".
	 ***********************************************************************/
	private void removeExistingProviderConnections(String provider)
	{
		Collection<ConnectionInfo2> connectionList = connections.values();
		// IDs are collected first and removed after the scan. The provider listener, keyed by
		// provider name, is dropped for each match. Connect calls this before it stores the new
		// connection, so the new one is never among those removed.
		List<ConnectionID> deleteConnections = new ArrayList<ConnectionID>();
		Iterator<ConnectionInfo2> iter = connectionList.iterator();
		while ( iter.hasNext() ) {
			ConnectionInfo connectionInfo = iter.next().getConnectionInfo();
			if (connectionInfo.getType() == TYPE_PROVIDER) {
				if (provider.equalsIgnoreCase(connectionInfo.getProvider())) {
						logger
							.info("RemoveExistingProviderConnections, found rogue provider.  Remove it from provider list and connectionMap.  Name="
									+ connectionInfo.getProvider());
						RemoveProviderListener(connectionInfo.getProvider());
						deleteConnections.add(connectionInfo.getID());
				}
			}
		}
		// delete the providers from the connectionMap
		for (ConnectionID connectionID : deleteConnections) {
			connections.remove(connectionID.getID());
		}
	}

	/**
	 * Package-visible check used by checkPrivilegesCore. Returns errNone for internal connections,
	 * errConnectionTimedOut after checkHeartbeat has disconnected a stale one, and
	 * errBadConnectionID for an unknown ID.
	 */
	DMSResult isConnectionStillValid(ConnectionID connection, boolean update) {
		logger.finer("IsConnectionStillValid(" + connection + "," + update + ")");

		DMSResult err = DMSResult.errBadConnectionID;
		ConnectionInfo2 ci = new ConnectionInfo2();
		int connectionIndex = LookUpConnection(connection, ci);
		
		// a connection of type 2 is accepted without checking its heartbeat
		if(ci.getConnectionInfo().getType() == CONNECTION_TYPE_INTERNAL)
		{
			return DMSResult.errNone;
		}
				
		if (connectionIndex != -1) {
			if (checkHeartbeat(connectionIndex, ci, update)) {
				err = DMSResult.errNone;
			} else {
				err = DMSResult.errConnectionTimedOut;
			}
		} else {
			logger.info("IsConnectionStillValid did not get a valid connection ID. Result: "
					+ err.toString() + " ID: " + connection.getID());
		}
		return err;
	}

	/**
	 * A job counts as failed in state 4, or whenever it carries a job error that does not equal
	 * the empty string, whatever its state. describeJobInto tests this before isJobCompleted, so
	 * an accepted job (state 1000) that has an error reads as failed.
	 */
	private boolean isJobFailed(JobInfo jobInfo) {
		boolean failed = false;
		if (jobInfo.getState() == STATE_ERROR) {
			failed = true;
		} else if ((jobInfo.getJobError() != null)
				&& !jobInfo.getJobError().equals("")) {
			failed = true;
		}
		return failed;
	}

	/**
	 * State 3, or state 1000 with no job error, counts as completed. State 1000 is where
	 * AcceptResults and ignore-results jobs end up.
	 */
	private boolean isJobCompleted(JobInfo jobInfo) {
		boolean completed = false;
		if (jobInfo.getState() == STATE_COMPLETE) {
			completed = true;
		} else if ((jobInfo.getState() == 1000)
				&& (jobInfo.getJobError() == null)) {
			completed = true;
		}
		return completed;
	}

	/******************************************************************************
	 * Pretty-print description of a job. If the job is a batch job, its
	 * component jobs are listed after the job description, indented one level.
	 ******************************************************************************/
	private StringBuffer describeJob(JobInfo jobInfo)
	{
		return describeJobInto(jobInfo, null, 0);
	}
		
	/**
	 * Writes four spaces per indent level, then the line and a line separator; the loop uses up
	 * indentLevel as it goes.
	 */
	private void appendIndentedLine(StringBuffer buffer, String line, int indentLevel) {
		while (indentLevel-- > 0) {
			buffer.append("    ");
		}
		buffer.append(line);
		buffer.append(LINE_SEPARATOR);
	}
	
	/**
	 * With an existing map and a non-null internal name, stores one entry. Otherwise it rebuilds
	 * the whole map from the service table (2), replacing any earlier map, so the first call from
	 * getServiceUiName loads every service. A store error leaves the map empty but non-null, and
	 * the map is not reloaded later.
	 */
	private void cacheServiceUiName(String internalName, String uiName) {
		if ((serviceUiNames != null) && (internalName != null)) {
			serviceUiNames.put(internalName, uiName);
		} else {
			// A fresh synchronized map. Services without a UI name are stored with a null value.
			serviceUiNames = Collections.synchronizedMap(new HashMap<String, String>());
			BrokerStoreRecord[] rec;
			try {
				rec = iStore.GetRecords(2, null, null);
				if (rec != null && rec.length > 0) {
					for (int ii = 0; ii < rec.length; ii++) {
						ServiceInfo serviceInfo = (ServiceInfo) rec[ii].GetXMLDoc();
						if (serviceInfo != null) {
							String internal = serviceInfo.getName();
							String name = serviceInfo.getUIName();
							serviceUiNames.put(internal, name);
						}
					}
				}
			} catch (BrokerStoreException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Falls back to the internal name when no UI name is cached; an unknown service prints as its
	 * internal name.
	 */
	private String getServiceUiName(String internalName) {
		String serviceName = null;
		if (serviceUiNames == null) {
			cacheServiceUiName(null, null);
		}
		if (serviceUiNames != null) {
			serviceName = serviceUiNames.get(internalName);
		}
		if (serviceName == null) {
			serviceName = internalName;
		}
		return serviceName;
	}
	
	/**
	 * Formats in the default locale's date-time style. A null date stays null so that valueOrNA
	 * can print N/A.
	 */
	private String formatDate(Date date) {
		String s = null;
		if (date != null) {
			s = DateFormat.getDateTimeInstance().format(date);
		}
		return s;
	}
	
	private String valueOrNA(String s) {
		String v = s;
		if (v == null) {
			v = "N/A";
		}
		return v;
	}

	/**
	 * Appends one block per job: name and ID, service UI name, user, provider, the three times,
	 * then the state. Failure takes precedence over completion, and any other state prints its
	 * name from kStateNames. A batch job is followed by each sub-job named in its SubJobID
	 * parameters, one indent deeper, so a nested batch nests again. The buffer is created when
	 * null; a null job leaves it untouched.
	 */
	private StringBuffer describeJobInto(JobInfo jobInfo, StringBuffer resultBuf, int indentLevel)
	{
		if (jobInfo != null) {
			if (resultBuf == null) {
				resultBuf = new StringBuffer();
			}
			String name = jobInfo.getName();
			if ((name == null) || name.equals("")) {
				// An unnamed job shows as (ID) followed by its ID, for example (ID)X; a named one
				// shows as name (ID: X).
				name = "(ID)" + jobInfo.getID().toString();
			} else {
				name = name + " (ID: " + jobInfo.getID().toString() + ")";
			}
		
			appendIndentedLine(resultBuf, "Job:\t\t" + name, indentLevel);
			appendIndentedLine(resultBuf, "Service:\t" + valueOrNA(getServiceUiName(jobInfo.getService())), indentLevel);
			appendIndentedLine(resultBuf, "Submitted By:\t" + valueOrNA(jobInfo.getUser()), indentLevel);
			appendIndentedLine(resultBuf, "Processed By:\t" + valueOrNA(jobInfo.getProvider()), indentLevel);
			appendIndentedLine(resultBuf, "Submitted At:\t" + valueOrNA(formatDate(jobInfo.getSubmitTime())), indentLevel);
			appendIndentedLine(resultBuf, "Started At:\t" + valueOrNA(formatDate(jobInfo.getStartTime())), indentLevel);
			appendIndentedLine(resultBuf, "Completed At:\t" + valueOrNA(formatDate(jobInfo.getCompleteTime())), indentLevel);
		
			if (isJobFailed(jobInfo)) {
				appendIndentedLine(resultBuf, "State:\t\t" + JobInfo.kStateNames[STATE_ERROR], indentLevel);
				JobError jobError = jobInfo.getJobError();
				if (jobError != null) {
					appendIndentedLine(resultBuf, "Error Message:\t" + valueOrNA(jobError.toString()), indentLevel);
				}
			} else if (isJobCompleted(jobInfo)) {
				appendIndentedLine(resultBuf, "State:\t" + JobInfo.kStateNames[STATE_COMPLETE], indentLevel);
				JobStatus jobStatus = jobInfo.getJobStatus();
				if (jobStatus != null) {
					String detail = jobStatus.getStatusDetail();
					if ((detail != null) && !detail.equals("")) {
						appendIndentedLine(resultBuf, "Status:\t" + detail, indentLevel);
					}
				}
			} else {
				int state = jobInfo.getState();
				String stateString = null;
				if ((state >= 0) && (state <= LAST_STATE_INDEX)) {
					stateString = JobInfo.kStateNames[state];
				} else {
					stateString = "Unknown";
				}
				appendIndentedLine(resultBuf, "State:\t" + stateString, indentLevel);
			}
			// component jobs of a batch job are described recursively
			if (jobInfo.getService().equals(BATCH_SERVICE)) {

				JobParameterList jobParams = new JobParameterList();
				// lookUpJobParameters reads table 10, where a kicked-off or submitted batch keeps
				// its SubJobID list.
				int lookupStatus = lookUpJobParameters(jobInfo.getID(),
						jobParams);
				if (lookupStatus != -1) {
					// Each SubJobID entry names one sub-job, and the entries are read by position
					// in the list.
					int componentJobCount = jobParams.CountInstances("SubJobID");
					if (componentJobCount > 0) {
						appendIndentedLine(resultBuf, "", indentLevel);
						appendIndentedLine(resultBuf, "This is a batch job with " + componentJobCount + " component jobs:", indentLevel);
						appendIndentedLine(resultBuf, "", indentLevel);
						// component jobs are retrieved in the order they were put into the param list.
						for (int ii = 0; ii < componentJobCount; ++ii) {
							Parameter param = jobParams.GetParameter("SubJobID", ii);
							String jobID = (param == null) ? null : param.getValue();
							if (jobID != null) {
								JobID jID = new JobID(jobID);
								JobInfo componentJobInfo = new JobInfo();
								// Sub-jobs that are missing from the store or stored more than
								// once are left out of the description.
								int componentLookupStatus = lookUpJob(jID, componentJobInfo);
								if (componentLookupStatus >= 0) {
									resultBuf = describeJobInto(componentJobInfo, resultBuf, indentLevel + 1);
								}
							}
						}
					}
				}
			}
			appendIndentedLine(resultBuf, "", indentLevel);
		}
		return resultBuf;
	}
	
	/**
	 * Resolves the host name once and caches it in the static defaultHost, falling back to the
	 * numeric address when the name is empty. If resolution fails, the value stays localhost and
	 * the next call tries again.
	 */
	private static String getLocalHostName() {
		if (defaultHost.equals(LOCAL_HOST)) {
			String hostname = "";
			try {
				InetAddress addr = InetAddress.getLocalHost();
				if (addr != null) {
					hostname = addr.getHostName();
					if ((hostname == null) || hostname.equals("")) {
						defaultHost = addr.getHostAddress();
					} else {
						defaultHost = hostname;
					}
				}
			} catch (UnknownHostException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return defaultHost;
	}
	
	/**
	 * Returns the job description followed by one extra line separator.
	 */
	private String describeJobAsString(boolean customized, JobInfo jobInfo) {
		StringBuffer strBuf;
		strBuf = new StringBuffer();
		strBuf.append(describeJob(jobInfo));
		strBuf.append(LINE_SEPARATOR);
		return strBuf.toString();
	}
 
	/**
	 * Returns the job's name, or "(ID)" followed by the job ID when no name is set.
	 */
	private String getJobDisplayName(JobInfo jobInfo) {
		String jobName = jobInfo.getName();
		if ((jobName == null) || (jobName.equals(""))) {
			jobName = "(ID)" + jobInfo.getID().toString();
		}
		return jobName;
	}
	
	/**
	 * Reads the SMTP host, optional credentials and sender from system properties on every call.
	 * Without a host, a sender or an address it logs the problem and sends nothing. A send failure
	 * is logged and never thrown.
	 */
	private void sendEmail(String address, String subject, String text) 
	{
		logger.info("SendEMail(" + address + "," + subject + "," + text + ")");
		String host = System.getProperty("com.dratetro.dms.broker.smtp.server");
		String username = System.getProperty("com.dratetro.dms.broker.smtp.username");
		String password = System.getProperty("com.dratetro.dms.broker.smtp.password");
		String fromAddress = System.getProperty("com.dratetro.dms.broker.from.address");
		if ((host == null) || host.equals("") || (fromAddress == null) || fromAddress.equals(""))
		{
			logger
					.info("Cannot send e-mail notification \"" + subject
							+ "\"--please configure the Broker's settings first.");
			return;
		}

		if (address == null || address.equals(""))
		{
			logger
					.info("Cannot send e-mail notificaiton \"" + subject
							+ "\"--the notify address is invalid");
			return;
		}

		try
		{
			AvMail mail = new AvMail(host, username, password);
			if (!mail.Send(fromAddress, address, subject, text))
			{
				logger.info("Cannot send e-mail notification \"" + subject + "\"--"
						+ "error: " + mail.getError());
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Hands the heading and message to DMSPopUpMessage, addressed to the job's notification
	 * address.
	 */
	private void sendPopUpMessage(String address, String heading, String message)
	{
		DMSPopUpMessage.Send(address, heading, message);
	}
	
	/**
	 * Retry is allowed for every service but the batch service.
	 */
	boolean allowsRetryForService(String service, boolean retry) {
		// Letter case is ignored when the service name is compared.
		boolean batch_service = service.equalsIgnoreCase(BATCH_SERVICE);
		return !batch_service && retry; 
	}

	/**
	 * Runs after every state change made with notification allowed. A sub-job first updates its
	 * batch's state and percent done. If an email notifier is configured, failed jobs outside the
	 * batch service are mailed to it and the job's own NotifyInfo is not consulted. Otherwise
	 * NotifyInfo decides: errors and completions, each only when requested, go out as type 1 mail
	 * or type 2 pop-up.
	 */
	private void sendJobNotification(JobInfo store) {
		if(null == store)
			return;
		
		JobID batchID = store.getBatchID();
		// updateBatchJobState can call changeJobState on the batch, which in turn comes back here
		// for the batch itself.
		if(null != batchID) {
			updateBatchJobState(batchID, store);
		}

		NotifyInfo info = store.getNotify();

		if (null != emailNotifier) {
			String serviceName = store.iService;

			boolean bErrorState = isJobFailed(store);
			
			// The second argument is the error flag, so only failed jobs pass this test.
			if(allowsRetryForService(serviceName, bErrorState)) {
				String name = getJobDisplayName(store);
				String job_heading = "Job " + (bErrorState ? "Error: " : "Complete: ") + name;
				String message = describeJobAsString(bErrorState, store);
				emailNotifier.execute(job_heading, message);
			}
		} else if (null != info) {
			boolean bErrorState = isJobFailed(store);
			boolean bCompleted = isJobCompleted(store);
			
			// A job can be neither failed nor completed, for example on moving to state 2; in that
			// case nothing is sent.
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

	/**
	 * Returns the share of a batch's sub-jobs that have finished, as a percentage. The SQL store
	 * computes it in a stored procedure. Otherwise each SubJobID is looked up, the just-updated
	 * sub-job uses its new in-memory state, and states 3, 4, 6 and 1000 count as finished. For
	 * example, four sub-jobs with three finished give 75.0, and a batch with no sub-jobs gives 0.
	 */
	private double calculateBatchPercentDone(JobID batchID, JobInfo updated_info) {
		if(iStore instanceof SQLBrokerStore) {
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
									if(0 == sub_id.compareTo(updated_subid)) {
										state = updated_info.getState();
									}
								}
								if((STATE_COMPLETE == state) || (STATE_ERROR == state) || (6 == state) || (1000 == state)) {
									completed_count++;
								}
							}
						}
					}
				}
			}
		}
		// Guards the division when the batch lists no sub-jobs.
		if(0 != sub_job_count) {
			pctDone = completed_count * 100.0 / sub_job_count;
		}
		return pctDone;
	}

	/**
	 * Derives the batch's state from one sub-job's change. The percent done is always refreshed on
	 * the in-memory copy, but only a state change writes it. A completed sub-job moves the batch
	 * to 3 once every sub-job has finished; a failed one moves it to 4 unless it is already there;
	 * a sub-job entering 2 moves a batch that is in 1 to 2.
	 */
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
				// Until every sub-job has finished, a completed sub-job leaves the batch's state
				// as it is.
				if(100 <= pctDone) {
					new_state = STATE_COMPLETE;
				}
			} else if(isJobFailed(updated_info)) {
				if(STATE_ERROR != store_state) {
					new_state = STATE_ERROR;
				}
			} else if((2 == updated_state) && (1 == store_state)) {
				new_state = 2;
			}

			if(0 != new_state) {
				// Notification stays on, so the batch's own notify settings and the UI listeners
				// see the change.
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

		// db_store starts from the job's fields. The switch adjusts it for the target state, and a
		// single UpdateRecord then writes it.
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
			// Timestamps are written into the record as millisecond counts in string form.
			case STATE_COMPLETE:
				// If done then set done time
				db_store.setField("iCompleteTime", "" + now);
				// Make sure that the percent done is 100.
				if(null != store.iStatus) {
					db_store.setField("iPercentDone", "" + 100.0);
				}
				break;
			// The job error on the passed JobInfo is copied, so a failure reason set by the
			// caller, as in submitResultsHelper, gets stored.
			case STATE_ERROR:
				// If errored then set done time, and update status
				db_store.setField("iCompleteTime", "" + now);
				db_store.setJobError(store.getJobError());
				break;
			// State 6, which CancelJob and AcceptMessage set, resets percent done to 0 when the
			// job has a status.
			case 6:
				if(null != store.iStatus) {
					db_store.setField("iPercentDone", "" + 0.0);
				}
				break;
			default:
				break;
		}
		// State and state time are set last so they apply to every case, including states the
		// switch leaves alone such as 0, 5 and 1000.
		db_store.setState(state);
		db_store.setStateTime(stateTime);
		try {
			error = DMSResult.errNone;
			// Table 0 is the job table.
			iStore.UpdateRecord(0, recordID, db_store);
			if(allow_notification) {
				sendJobNotification(db_store);
			}
			// If ignore results and it finished (or errored) then delete
			if(store.getIgnoreResults() && ((STATE_COMPLETE == state) || (STATE_ERROR == state))) {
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
		// Re-reading after the write gives UI listeners the stored version and brings the caller's
		// JobInfo up to date with the store, for example its new state and times.
		JobInfo updated = new JobInfo();
		// Get the latest copy of the job info; without exactly one record the caller's copy stays.
		if (lookUpJob(store.getID(), updated) >= 0) {
			queueInfoUpdate(updated);
			store.copy(updated);
		}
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
				// Example outcomes for a pair of states: (1,1) keeps the first record and deletes
				// the second; (3,1) deletes the first and keeps the second; (3,3) deletes both,
				// leaving no record with the ID.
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

	/**
	 * Joins the file's lines, each trimmed, with no separator between them; for example, '<a>' and
	 * '  <b/>' give '<a><b/>'. On a read error it logs and returns what was read so far, or an
	 * empty string if nothing was read.
	 */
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
	
	/**
	 * True only when a record for the service exists and ServiceVersionUtil rates the installed
	 * version lower than the file's version.
	 */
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
	
	/**
	 * Registers every file ending in .sdf in the sdf folder under the working directory; a missing
	 * folder does nothing. The version check runs before the install because, once
	 * addServiceDefinition has upgraded the record, the comparison would no longer find a lower
	 * version. A file that fails to parse is logged and skipped.
	 */
	private void autoRegisterSdfFiles() {
		File sdfDir = new File("./sdf");
	    final File[] files = sdfDir.listFiles(new SdfFileFilter());
	    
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
						boolean serviceAlreadyInstalledAndLowerVersion = isLowerVersionServiceInstalled(serviceInfo);
						
						// Uses the internal ID, which passes every privilege check. An existing
						// same or higher version makes the result non-zero, which is only logged.
						dmsResult = addServiceDefinition(BrokerInternalConnectionID.BROKER_INTERNAL_ID, serviceDef);
						if (!(dmsResult.equals(DMSResult.errNone))) {
							logger.fine("Failed to add service, error="+dmsResult);
						}
						
						if (serviceAlreadyInstalledAndLowerVersion) {
							// upgrade the previously installed service and resolve its profiles
							logger.info("Auto Upgrading Service: "+serviceInfo.getName());
							Log("Auto Upgrading Service: "+serviceInfo.getName());
							// The upgrader is built with this broker for both of its broker
							// arguments and with the service name, and then resolves the profiles.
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
	
	/**
	 * Creates emailNotifier only when the to-address system property is set and non-empty. From
	 * then on, sendJobNotification mails through it instead of using each job's NotifyInfo.
	 */
	void setupEmailNotification() {
		final String toAddr = System.getProperty("com.dratetro.dms.broker.email.to.address");
		logger.info("setupEmailNotification, toAddr="+toAddr);
		if (isAddrDefined(toAddr)) {
			final String server = System.getProperty("com.dratetro.dms.broker.smtp.server");
			final String username = System.getProperty("com.dratetro.dms.broker.smtp.username");
			final String password = System.getProperty("com.dratetro.dms.broker.smtp.password");
			final String fromAddr = System.getProperty("com.dratetro.dms.broker.from.address");
			emailNotifier = new BrokerEmailNotifier(server, username, password, fromAddr, toAddr);
		}
	}

	/**
	 * True for a non-null, non-empty string; storeFD reuses it to test format descriptor strings.
	 */
	protected boolean isAddrDefined(final String toAddr) {
		return (null != toAddr) && (!toAddr.isEmpty());
	}
	
	/**
	 * Startup order: the store comes first because every later step reads it, followed by the
	 * connection cleanup task, SDF auto-registration and email setup. A store error is logged, and
	 * the broker is left without those later steps.
	 */
	public Broker() {
		try {
			BuildStore(false);
			kickoffConnectionCleanup();
			autoRegisterSdfFiles();
			setupEmailNotification();
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Constructs a ConnectionCleanupTask with this broker; no reference to it is kept here.
	 */
	protected void kickoffConnectionCleanup() {
		new ConnectionCleanupTask(this);
	}

	/**
	 * Builds the store, passing reset as forceFresh, and starts connection cleanup, without SDF
	 * registration or email setup.
	 */
	public Broker(boolean reset) {
		try {
			BuildStore(reset);
			kickoffConnectionCleanup();
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Creates and starts the provider and UI notification threads. It must run before
	 * AddProviderListener, RemoveProviderListener, queueProviderNotification and the UI listener
	 * methods, which use the thread fields without a null check; only queueInfoUpdate tolerates a
	 * missing thread.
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
		// Returns the user table (6) record ID, or -1. Any administrator name is looked up as
		// Administrator. A found password is flagged as encrypted so later comparisons treat it as
		// already encrypted, and the user is copied into info when info is given. A missing
		// Administrator record is created, so the admin account exists once it has been looked up.
		logger.fine("LookUpUser("+username+","+info+")");
		// initialize location
		int record_loc = -1;
		
		// if user has an administrator name, use the canonical administrator name
		boolean is_admin = UserInfo.IsAdministratorName(username);
		if(is_admin)
			username = "Administrator";
	
		dbUserInfo query = new dbUserInfo();
		query.setUserName(username);
		
		try
		{
			logger.fine("LookUpUserGet user table record");
			// GetRecord returns one record that matches the example query, or null.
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
				// The admin password is a new Password, encrypted as it stands; its content comes
				// from the Password class.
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
		// Overridable hook around lookUpProvider, which AddProvider uses to decide whether the
		// provider already exists.
		return lookUpProvider(serviceName, providerName, info);
	}
	/**
	 * Finds a provider record in table 3 by service name and, when given, provider name. With a
	 * null provider name it returns whichever record of the service the store hands back. Returns
	 * the record ID or -1.
	 */
	private int lookUpProvider(String serviceName, String providerName, ProviderInfo info) {
		// initialize location
		int record_loc = -1;

		// look up this provider
		dbProviderInfo query = new dbProviderInfo();
		query.setServiceName(serviceName);
		if (null != providerName) {
			query.setProviderName(providerName);
		}

		try {
			BrokerStoreRecord rec = iStore.GetRecord(3, query);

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
		dbServiceInfo query = new dbServiceInfo();
		// Service table (2) lookup that returns the record ID or -1. A missing batch service
		// record is created on the spot, so lookups of BATCH_SERVICE succeed unless the store
		// fails.
		query.setName(serviceName);

		try {
			BrokerStoreRecord rec = iStore.GetRecord(2, query);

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
		if ((record_loc == -1) && serviceName.equals(BATCH_SERVICE)) {
			try {
				dbServiceInfo servdb = new dbServiceInfo();
				servdb.setName(BATCH_SERVICE);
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

	/**
	 * True when the service record exists; for the batch service the record is created if needed.
	 */
	private boolean isServiceDefined(String serviceName) {
		return (lookUpService(serviceName, null) != -1);
	}
	
	/**
	 * Like isServiceDefined, but also copies the record into info.
	 */
	private boolean fetchService(final String serviceName, final ServiceInfo info) {
		return (lookUpService(serviceName, info) != -1);
	}
	
	/**
	 * Message table (4) lookup by message ID; returns the record ID or -1.
	 */
	private int lookUpMessage(MessageID uid, MessageInfo info) {
		// initialize location
		int record_loc = -1;

		// create query object
		dbMessageInfo query = new dbMessageInfo();
		query.setID(uid);

		try {
			BrokerStoreRecord rec = iStore.GetRecord(4, query);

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
		// Removes and returns the entry for the ID string, or null. No listeners or provider
		// records are touched.
		return connections.remove(connectionId);
	}

	/**
	 * Copies the connection for id into info and returns 1 when it is found, -1 otherwise; the
	 * value is a flag, not a record index. The internal broker ID also returns -1, but still fills
	 * info with a type 2 connection on this host, which is how isConnectionStillValid and
	 * checkPrivilegesCore recognize it. id must not be null, and info must not be null for the
	 * internal ID.
	 */
	public int LookUpConnection(ConnectionID id, ConnectionInfo2 info) {
		// The internal ID is used when code within the broker calls other
		// broker methods without an actual remote connection ID.
		if(id.equals(BrokerInternalConnectionID.BROKER_INTERNAL_ID)) {
			ConnectionInfo ci1 = new ConnectionInfo();
			ci1.setType(CONNECTION_TYPE_INTERNAL);
			ci1.setApplication("Broker");
			ci1.setID(id);
			ci1.setMachine(getLocalHostName());
			info.copy(new ConnectionInfo2(ci1,""));
			return -1;
		}
		
		int loc = -1;
		try {
			// Exceptions here are logged and treated as not found.
			ConnectionInfo2 val = connections.get(id.getID());
			if (val != null) {
				if (null != info) {
					info.copy(val);
				}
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
		dbProfile query = new dbProfile();
		// Profile table (12) lookup by service name and profile name; returns the record ID or -1.
		query.setServiceName(serviceName);
		query.setName(profileName);

		try {
			BrokerStoreRecord rec = iStore.GetRecord(12, query);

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
		// Returns all job records whose batch ID is batchID, or null when there are none or the
		// query fails.
		BrokerStoreRecord[] result = null;
		
		dbJobInfo query = new dbJobInfo(); 
		query.setBatchID(batchID);
		
		try {
			result = iStore.GetRecords(0, query, null);
			if((null != result) && (0 == result.length)) {
				result = null;
			}
		} catch (BrokerStoreException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Returns the record ID when exactly one job has the ID, -2 when several do, and -1 when none
	 * do or the store fails. info is filled only in the first case.
	 */
	private int lookUpJob(JobID id, JobInfo info) {
		// initialize location
		int record_loc = -1;

		// create query object
		dbJobInfo query = new dbJobInfo();
		query.setID(id);

		try {
			// All matches are fetched, not just one, so that duplicates can be detected.
			BrokerStoreRecord[] recs = iStore.GetRecords(0, query, null);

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
	
	/**
	 * Reads the job's parameter record from table 10: submitted parameters for ordinary jobs,
	 * SubJobID entries for batches. Returns the record ID or -1, and any error counts as -1.
	 */
	private int lookUpJobParameters(JobID id, JobParameterList list) {
		// initialize location
		int record_loc = -1;

		// create query object
		try {
			dbJobParameterList query = new dbJobParameterList();
			query.setJobID(id);

			BrokerStoreRecord rec = iStore.GetRecord(10, query);
			
			if (null != rec) {
				record_loc = rec.GetRecID();
				if (null != list) {
					JobParameterList data = (JobParameterList) rec.GetXMLDoc();
					list.copy(data);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			record_loc = -1;
		}

		return record_loc;
	}	

	//////////////////////////////////////////////////////////////////////
	// SERVICE PARAMETER METHODS
	//////////////////////////////////////////////////////////////////////

	private int lookUpServiceParameters(String serviceName, int type, ServiceParameterList info) {
		// Type 0 reads the input list from table 8; any other type reads the output list from
		// table 9.
		int record_loc = -1;
		BrokerStoreRecord rec = null;
		dbServiceParameterList query = new dbServiceParameterList();

		query.setServiceName(serviceName);
		try {
			if (type == 0)
				rec = iStore.GetRecord(8, query);
			else
				rec = iStore.GetRecord(9, query);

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

    /**
     * Revision that GetVersion reports.
     */
    private static final int VERSION_MAJOR = 2;
    private static final int VERSION_MINOR = 0;

    /**
     * Reads the job's result record from table 11, which updateJobResults writes when a provider
     * submits results. Returns the record ID or -1.
     */
    private int loadJobParameters(JobID jobID, JobParameterList paramList) {
        dbJobParameterList dbJobParams = new dbJobParameterList();
        dbJobParams.setJobID(jobID);

        int recID = -1;

        try {
			BrokerStoreRecord rec = iStore.GetRecord(11, dbJobParams);

            if (rec != null) {
                JobParameterList aParams = (JobParameterList)rec.GetXMLDoc();
                if (aParams != null) {
                    if (paramList != null) {
                        paramList.copy(aParams);
                    }
                    recID = rec.GetRecID();
                }
            }
        }
        catch (BrokerStoreException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return recID;
    }

	/**
	 * Any valid connection may read results. When no result record exists, the reason is worked
	 * out from the job: errUnknownJobID for an unknown ID, errNoParameters for a finished job
	 * (state 3, 4 or 1000) that left no results, and errJobNotFinished otherwise.
	 */
	@Override
	public DMSResult GetJobResults(ConnectionID connectionID, JobID jobID, JobParameterList paramList) {
        logger.info("ChangeJobState(" + connectionID +","+ jobID +","+ paramList +")");

        DMSResult retCode = this.checkPrivileges(connectionID, 1 );

        if( retCode.equals( DMSResult.errNone )
        	&&  loadJobParameters( jobID, paramList ) == -1 )
        {
            // Check whether the job was never started or already is done
            JobInfo jInfo = new JobInfo();

            if( lookUpJob( jobID, jInfo  ) == -1 )
                retCode = DMSResult.errUnknownJobID;
            else
            {
                int state = jInfo.getState();

                if( state == STATE_COMPLETE
                    ||
                    state == STATE_ERROR
                    ||
                    state == 1000
                    )
                    retCode = DMSResult.errNoParameters;
                else
                    retCode = DMSResult.errJobNotFinished;
            }
        }
        return retCode;
    }
    
    /**
     * Checks a privilege code with no user, provider or service to match against.
     */
    private DMSResult checkPrivileges(ConnectionID connectionID, int code) {
        return checkPrivilegesCore(connectionID, code, null, null, null);
    }
    
    /**
     * Matches the caller against a message recipient. A type 0 recipient is checked as a user
     * name, type 1 as a provider of a service, and any other type with nothing to match. A null
     * recipient is refused.
     */
    private DMSResult checkRecipientPrivileges(ConnectionID connectionID, int code, Recipient recipient) {
        logger.fine("ValidatePrivileges(" + connectionID + "," + code + "," + recipient + ")");

        DMSResult retCode = DMSResult.errInsufficientPrivileges;
        
        if (recipient != null) {
            int type = recipient.getType();
            switch (type) {
                case 0:
                    retCode = this.checkPrivilegesCore(connectionID, code, recipient.getName(), null, null);
                    break;
                case 1:
                    retCode = this.checkPrivilegesCore(connectionID, code, null, recipient.getName(), recipient.getService());
                    break;
                default:
                    retCode = this.checkPrivilegesCore(connectionID, code, null, null, null);
            }
        }
        return retCode;
    }

    /**
     * For codes where the caller may act for the named user, for example on that user's jobs.
     */
    private DMSResult checkUserPrivileges(ConnectionID connectionID, int code, String userName) {
        return checkPrivilegesCore(connectionID, code, userName, null, null);
    }
    
    /**
     * For codes where a provider caller must be the named provider of the named service.
     */
    private DMSResult checkProviderServicePrivileges(ConnectionID connectionID, int code, String providerName, String serviceName) {
        return checkPrivilegesCore(connectionID, code, null, providerName, serviceName);
    }

    /**
     * Returns errNone when the caller holds the privilege code. The internal ID always passes, and
     * any other non-null ID is validated first. Code 0 then passes for everyone, even with a null
     * or invalid ID. Other codes need a valid ID; internal connections pass at once, and providers
     * whose service fails CheckIfServiceIsValid are refused. Unknown codes are refused.
     */
    private DMSResult checkPrivilegesCore(ConnectionID connectionID, int code, String userName, 
            String providerName, String serviceName) {
    	
        DMSResult retCode = DMSResult.errInsufficientPrivileges;
                
       	logger.fine( "ValidatePrivileges(" + connectionID + "," + code + "," 
                    + userName + "," + providerName + "," + serviceName + ")");
        
        //********** handle internal broker id
        
       	if ( null != connectionID ) {
       		if (connectionID.equals( BrokerInternalConnectionID.BROKER_INTERNAL_ID ))
       			return DMSResult.errNone;
       	}
            
        // Validity is checked even for code 0, so version and list queries keep the caller's
        // heartbeat fresh, and a stale caller is disconnected by them.
        if( connectionID != null )
        	retCode = this.isConnectionStillValid(connectionID, true);
        
            // Code 0 is the version query, allowed for everyone
            if( code == 0 ){
                retCode = DMSResult.errNone;
            }
            // All other requests need a connectionID
            else if (connectionID == null ) {
            	retCode = DMSResult.errInsufficientPrivileges;
            }
            else if( retCode.equals( DMSResult.errNone ) ) {
            	ConnectionInfo2 connInfo = new ConnectionInfo2();
                this.LookUpConnection(connectionID, connInfo);                                       
                ConnectionInfo cInfo = connInfo.getConnectionInfo();
                int requesterType = cInfo.getType();

                // Connection type 2 is always allowed
                if( requesterType == CONNECTION_TYPE_INTERNAL ) {
                	return DMSResult.errNone;
                }
                
                // Provider connections
                if (requesterType == TYPE_PROVIDER) {
                	if (!CheckIfServiceIsValid(cInfo.getService())) {
                	  logger.info( "ValidatePrivileges: CheckIfServiceIsValid returned false " );
                	  return DMSResult.errProviderDongleNotFound;
                   	}
                }
                     
                retCode = DMSResult.errInsufficientPrivileges;

                // Code summary: 1 any valid caller; 2 users only; 3 the matching provider (names
                // compared ignoring case) or the named user; 4 providers only; 5 an administrator,
                // the matching provider (exact case) or the named user or token user; 6
                // administrators only.
                switch( code ){
                	case 1:
                		// OK
                		retCode = DMSResult.errNone;
                		break;
                    case 2:
                        // Only from a user
                        if( requesterType == 1)
                            retCode = DMSResult.errNone;
                        break;
                    case 3:   // provider that supports this service, or the user itself
                        if (requesterType == TYPE_PROVIDER) {
                        	boolean isSpecifyingServiceValue = true;
                        	if ((providerName != null)
                        		&&(serviceName != null)
                        		&&(providerName.equalsIgnoreCase(cInfo.getProvider())) 
                        		&&(serviceName.equalsIgnoreCase(cInfo.getService())))
                        		isSpecifyingServiceValue = true;
                        	else 
                        		isSpecifyingServiceValue = false;
                        	if(isSpecifyingServiceValue)
                        		retCode = DMSResult.errNone;
                        }
                        else if (requesterType == 1) {
                            if (userName != null && userName.equals(cInfo.getUserName())) {
                                retCode = DMSResult.errNone;
                            }
                        }
                        break;
                    case 4:
                        if (requesterType == TYPE_PROVIDER) {
                            retCode = DMSResult.errNone;
                        }
                        // Only from a Provider
                        break;
                    case 6:
                        // Only from an administrator
                    case 5:
                        // From an administrator OR
                        // A Provider from this service OR the user itself
                        boolean isAdministrator = isAdministrator( cInfo );
                        // Found
                        if( isAdministrator )
                            retCode = DMSResult.errNone;
                        // Not found
                        // The client is a Provider
                        else if( code == 5 ){
                            if( requesterType == TYPE_PROVIDER )
                            {
                                if (providerName != null
                                        && serviceName != null) {
                                    String provider = cInfo.getProvider();
                                    String service = cInfo.getService();
                                    if (providerName.equals(provider)) {
                                        if (serviceName.equals(service)) {
                                            retCode = DMSResult.errNone;
                                        }
                                    }       
                                }
                            }else if ( requesterType == 1
                                 || requesterType == 3) {
                                if( (userName != null) && userName.equals( cInfo.getUserName()))
                                {
                                    // The UI request is made to itself
                                    retCode = DMSResult.errNone;
                                }
                            }
                        } 
                        break;
                }
            }
        
        return retCode;
    }

    /**
     * Only type 1 user connections can be administrators. The admin flag comes from the user
     * table, which lookUpUser seeds with an Administrator record when absent. Token connections
     * always get false.
     */
    private boolean isAdministrator( ConnectionInfo cInfo ){
        boolean isAdministrator = false;
        
        if (cInfo != null && cInfo.getType() == 1) 
        {
        	String userName = cInfo.getUserName();
        	if (userName != null)
        	{
	            // Found?
	            UserInfo uInfo = new UserInfo();
	            
	            if( this.lookUpUser( userName, uInfo ) != -1 )
	            	isAdministrator = uInfo.isAdmin();
        	}
        }
        return isAdministrator;
    }
    
    /**
     * Builds the caller's message address: a provider recipient from its service and provider
     * name, or otherwise a user recipient from its user name. Returns null for an unknown
     * connection.
     */
    private Recipient getRecipient(ConnectionID cID){
    	Recipient retVal = null;
        ConnectionInfo2 cInfo2 = new ConnectionInfo2();
        int id = this.LookUpConnection(cID, cInfo2);
        ConnectionInfo cInfo = cInfo2.getConnectionInfo();
        if (id != -1) {
            if (cInfo.getType() == TYPE_PROVIDER) {
                retVal = Recipient.createProviderRecipient(cInfo.getService(), cInfo.getProvider());
            }
            else {
                retVal = Recipient.createUserRecipient(cInfo.getUserName());
            }
        }
        return retVal;
    }

    /**
     * Fills in the version whatever the check returns; code 0 passes for every caller anyway.
     */
    public DMSResult GetVersion(ConnectionID connectionID, Version version) {
        logger.info("ValidatePrivileges(" + connectionID + "," + version + ")");
        
        DMSResult retCode = this.checkPrivileges(connectionID, 0);
        
        // DMS Version
        version.setRevision(VERSION_MAJOR, VERSION_MINOR);
        version.setInfo(VERSION_STRING);
        
        return retCode;
    }
    
    /**
     * Returns a snapshot of the live connections as ConnectionInfo copies. Any error yields an
     * empty vector rather than a partial one.
     */
    Vector<ConnectionInfo> listConnections() {
		Vector<ConnectionInfo> cis = new Vector<ConnectionInfo>();
		try {
			for( ConnectionInfo2 connInfo2 : connections.values() ) {
			    // Work on a copy of each connection entry
                ConnectionInfo2 connInfo2Copy = new ConnectionInfo2();
                connInfo2Copy.copy( connInfo2 );
                cis.addElement( connInfo2Copy.getConnectionInfo() );
			}
		} catch( Throwable exc ) {
            logger.log(Level.SEVERE, exc.getMessage(), exc);
			cis.removeAllElements();		
		}
		return cis;
    }

	
	/**
	 * True when a live type 1 connection has the same user name and an equal password. Both sides
	 * are encrypted, because Connect and handleUserConnect encrypt passwords before they are
	 * stored or compared. This lets a second login with the same credentials skip the user table
	 * and the engine.
	 */
	boolean hasUserWithPassword(String username, Password password, Map<String, ConnectionInfo2> connMap) {
		boolean found = false;
		

		for (ConnectionInfo2 connInfo2 : connMap.values()) {
			ConnectionInfo connInfo = connInfo2.getConnectionInfo();
			if (1 == connInfo.getType()) {
				String user = connInfo.getUserName();
				Password otherPassword = connInfo.getPassword();
				if (user != null && 
					otherPassword != null &&
					user.equals(username) &&
					otherPassword.equals(password)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/** On a match, the user name of the connection with the same token is copied into tokenInfo. */
	boolean hasTokenUser(ConnectionInfo tokenInfo, Map<String, ConnectionInfo2> connMap) {
		boolean found = false;
		for (ConnectionInfo2 connInfo2 : connMap.values()) {
			ConnectionInfo connInfo = connInfo2.getConnectionInfo();
			// Only type 3 token connections are compared, by the encrypted token each holds as its
			// password; tokenInfo's password must already be set.
			if (3 == connInfo.getType()) {
				String user = connInfo.getUserName();				
				if (user != null && 
						tokenInfo.getPassword().equals(connInfo.getPassword())) {
					tokenInfo.setUserName(user);
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Authenticates against the workgroup engine named by the WorkgroupServerName system property
	 * through BrokerHelper, passing either a password or a token; that call fills userInfo.
	 * Without the engine connection or a non-empty host name, the check fails.
	 */
	protected boolean checkWithInterplayEngineIfNeeded( String username, String secretOrToken, UserInfo userInfo, boolean isToken){
	// Check the Username AND Password against the Avid Interplay Engine for the workgroup
	String interplayEngineHost = System.getProperty("com.dratetro.dms.broker.WorkgroupServerName"); 	
	logger.info("InterplayEngineHost=" + interplayEngineHost);
	
	DMSResult retCode = DMSResult.errBadUserOrPassword;
	if( null != interplayConnection && null != interplayEngineHost) {
		
    	if( interplayEngineHost != null 
    	    && interplayEngineHost.length() > 0 )
    	{
    			// Authenticate the Username & Password with the Avid Interplay engine
    			retCode = BrokerHelper.AuthenticateWithWGServer(interplayConnection, interplayEngineHost, username, secretOrToken,userInfo,isToken);
    	}
    	else {
    		retCode = DMSResult.errBadMachineName;
    	}
	}
	else
		retCode = DMSResult.errBadMachineName;
		
	
	return retCode == DMSResult.errNone;
	}

    /**
     * Authenticates a type 1 login in three steps: an equal live connection, then the user table
     * password, then the workgroup engine. The password is encrypted in place first, so every step
     * compares encrypted forms. A user accepted by the engine is saved to the user table with the
     * internal ID. A missing name or password gives errBadConnectionInfo.
     */
    DMSResult handleUserConnect(ConnectionInfo connInfo) {
		// Username & Password
		String username = connInfo.getUserName();
		Password password = connInfo.getPassword();
		DMSResult retCode = DMSResult.errUnknownUser;
		logger.info("HandleUserConnect(" + username + ")");
		if (username != null && password != null) {
			// First try internal authentication against DB
			if (!password.isEncrypted()) {
				password.encryptPassword();
			}
			UserInfo userInfo = new UserInfo();
						
			// Check in the DMS User List
			if (this.hasUserWithPassword(
					username, 
					password,
					Collections.unmodifiableMap(connections))) {
				retCode = DMSResult.errNone;
			}
			else {
				logger.info("user DMS authentication, username=" + username);
				if(lookUpUser(username, userInfo) != -1) {
					Password dbPassword = userInfo.getPassword();					
					
					if (dbPassword.equals(password)) {
						retCode = DMSResult.errNone;					
					}
				}
				// Not found
				// OR not matching pwd
				if( retCode != DMSResult.errNone ){
				   logger.info("user Interplay Engine authentication, username=" + username);

				   if (checkWithInterplayEngineIfNeeded(username, password.getEncryptedPassword(),userInfo,false))
					{
						//make sure this user is saved to the DMS Database
						saveUserInfo(BrokerInternalConnectionID.BROKER_INTERNAL_ID, username, userInfo);
						retCode = DMSResult.errNone;
					}
					else
						retCode = DMSResult.errBadUserOrPassword;
									
				}
			}
		} else {
			retCode = DMSResult.errBadConnectionInfo;
		}
        return retCode;
    }
    
    /**
     * Authenticates a type 3 login whose user name field carries a token. The connection's
     * password becomes the encrypted token, so a later login with the same token matches the live
     * token connection and takes over its user name. Otherwise the token goes to the workgroup
     * engine, the user name it returns replaces the token in connInfo, and the user is saved.
     */
    DMSResult handleTokenConnect(ConnectionInfo connInfo) {
		// The token is passed as the user name
		String tokenName = connInfo.getUserName();
		DMSResult retCode = DMSResult.errUnknownUser;
		logger.info("HandleTokenConnect()");
		if (tokenName == null ) 
			return DMSResult.errBadConnectionInfo;
		// The token is kept, encrypted, as the connection's password; the user name replaces it.
		connInfo.setPassword(new Password(tokenName));
		connInfo.getPassword().encryptPassword();
			
		// First try internal authentication against DB
			UserInfo userInfo = new UserInfo();
						
			// Check in the DMS User List
			if (this.hasTokenUser(
					connInfo,
					Collections.unmodifiableMap(connections))) {
				retCode = DMSResult.errNone;
			}
			else {
				logger.info("user Interplay Engine authentication by token");
		
				if (checkWithInterplayEngineIfNeeded("", tokenName,userInfo,true))
				{	
					//save token user to DMS Database, keeping a stored user's record and password
					String savedUsername = userInfo.getUserName();
					connInfo.setUserName(savedUsername);
					lookUpUser(savedUsername, userInfo);
					saveUserInfo(BrokerInternalConnectionID.BROKER_INTERNAL_ID, savedUsername, userInfo);
					retCode = DMSResult.errNone;
				}
				else
					retCode = DMSResult.errBadUserOrPassword;
									
				
			}
		
        return retCode;
    }
	

	/**
	 * Registers a new connection. The caller's connectionID is overwritten with a newly built
	 * ConnectionID, whose string form becomes the key in connections, and the client address comes
	 * from RMI. A provider must name a provider and a service that passes CheckIfServiceIsValid;
	 * its provider record is created or reused, older connections with the same provider name are
	 * dropped, and a UI update is queued. Users and token users go to their handlers. The
	 * connection is stored only on success, through updateHeartbeat.
	 */
	public DMSResult Connect(ConnectionID connectionID, ConnectionInfo connInfo, String wgID) {
        logger.info("Connect " + connectionID + "," + connInfo + "," + wgID + ")");
		DMSResult retCode = DMSResult.errNone;
		// The connectionID must be empty
		ConnectionID emptyConnectionID = new ConnectionID();
		connectionID.copy(emptyConnectionID);
		
		
		// The ID is set on connInfo before the ConnectionInfo2 is built, so the stored entry
		// carries it.
		connInfo.setID(connectionID);
		ConnectionInfo2 connInfo2 = new ConnectionInfo2(connInfo, wgID);
		try {
			connInfo2.setClientIP(RemoteServer.getClientHost());
		} catch (ServerNotActiveException e) {
			// Not called over RMI: the client's address stays unknown.
		}
		LogTimer tm = newTimerForConnectionInfo("Connect", connInfo2);

		// Remember the connection info
		int type = connInfo.getType();
		// Encrypt the password and remember it
		Password password = connInfo.getPassword();
		// Passwords are stored encrypted so that hasUserWithPassword can compare them with the
		// encrypted form produced by handleUserConnect.
		if (password != null && !password.isEncrypted()) {
			password.encryptPassword();
		}
		if (type == TYPE_PROVIDER) {
			// Check if this is a valid Provider
			retCode = DMSResult.errUnknownProvider;
			String provider = connInfo.getProvider();
			String service = connInfo.getService();
			if (provider != null && service != null) {
				// Check that the service this provider is tied to is still valid
				if (CheckIfServiceIsValid(service)) {
					ProviderInfo pInfo = new ProviderInfo();
					retCode = DMSResult.errUnknownProvider;
					pInfo.setMachineIP(connInfo.getMachineIP());
					// AddProvider is called with the internal ID, which passes its
					// administrator-only check.
					retCode = AddProvider(BrokerInternalConnectionID.BROKER_INTERNAL_ID, service, provider, connInfo.iMachine, connInfo.iApplication, pInfo);
					// In case the provider already existed,
					// we simply disconnect it first
					if (DMSResult.errNone.equals(retCode)
							|| DMSResult.errProviderExists.equals(retCode)) {
						// Runs before the new connection is stored, so only older connections with
						// this provider name, in any service, are removed, along with their
						// provider listener.
						removeExistingProviderConnections(provider);
						retCode = DMSResult.errNone;
                        this.queueInfoUpdate( pInfo );
					}
					else {
				        logger.severe("Failed to add provider, service=" + service + ", provider=" + provider + ",result=" + retCode);
					}
				}
				else {
					logger.log(Level.SEVERE, "Connect() - Returned Provider dongle not found for service " + service);
					retCode = DMSResult.errProviderDongleNotFound;
				}
			}
			else {
				retCode = DMSResult.errBadConnectionInfo;
			}
		}
		else if (type == 1) {
			retCode = this.handleUserConnect(connInfo);
		} else if (type == 3) {
            retCode = this.handleTokenConnect(connInfo);
		} else {
			retCode = DMSResult.errBadConnectionInfo;
		}
		if (retCode == DMSResult.errNone) {
			try {
				// Stores the connection with its first heartbeat; the 1 is only a log value.
				this.updateHeartbeat(1, connInfo2);
			}
			catch(Exception exc) {
                logger.log(Level.SEVERE, exc.getMessage(), exc);
				retCode = new DMSResult(DMSResult.errDatabaseError.toString() + exc.toString());				
			}
		}
        logger.info( "Connect returns: " + retCode.toString() );
		this.logElapsedTime("Connect", tm);
		// Logged through Log, so the count also goes to standard output.
		this.Log("Number of current connections: " + connections.size());
		return retCode;
	}

	@Override
	public DMSResult Connect(ConnectionID connectionID, ConnectionInfo connectionInfo) {
		// Two-argument form with an empty workgroup ID.
		return this.Connect(connectionID,connectionInfo,"");
	}


	/**
	 * Removes the connection and always returns errNone, even for unknown IDs. For a provider it
	 * also queues the provider's record as a UI update when the record is found, and drops the
	 * provider listener keyed by provider name. For any other connection it drops the UI listener
	 * keyed by the connection ID string. Errors are logged, never returned.
	 */
	@Override
	public DMSResult Disconnect(ConnectionID conID) {
		logger.fine("Broker: Disconnect(" + conID + ")");

		DMSResult retCode = DMSResult.errBadConnectionID;
        ConnectionInfo2 clientConnInfo = new ConnectionInfo2();

        // The provider to disconnect    
        String disconnectProviderName = "";
        String disconnectServiceName = "";
        int disconnectProvider = 0;
        LogTimer tm = newTimerForConnection("Disconnect", conID);

        try {
	        // Check if the ConnectionID is not empty
	        int recID = this.LookUpConnection(conID, clientConnInfo);
	        ConnectionInfo cInfo = clientConnInfo.getConnectionInfo();
	        if (recID != -1) {
	            // Attaching the found connection lets the timing line show its details, since the
	            // connection is removed below.
	            tm.ci = clientConnInfo;
	            // Remember the providername and service to disconnect
	            if (cInfo.getType() == TYPE_PROVIDER) {
	                disconnectProviderName = cInfo.getProvider();
	                disconnectServiceName = cInfo.getService();
	                disconnectProvider = 1;
	                retCode = DMSResult.errNone;
	            }
	            // Remove this connection from the internal connection list
	            try {                
	                this.connections.remove( conID.getID() );		
	            }
	            catch (Exception exc) {
	                logger.log(Level.SEVERE, exc.getMessage(), exc);
	                retCode = new DMSResult(DMSResult.errDatabaseError.toString() + exc.toString());
	            }
	        } else {
	            logger.info( "Disconnect did not get a valid connection ID. Result: " 
	                      + retCode.toString() + " ID: " + conID.getID() );
	        }
	        if( disconnectProvider == 1 ) {
	            ProviderInfo provInfo = new ProviderInfo();
	            // lookUpProvider leaves provInfo empty when the record is gone, so the name length
	            // shows whether there is anything to report.
	            this.lookUpProvider(disconnectServiceName, disconnectProviderName, provInfo);
                if (provInfo.getProviderName().length() > 0) {
                	// Notify that the provider is no longer present
                	this.queueInfoUpdate( provInfo );
                }
	            this.RemoveProviderListener( cInfo.getProvider() );
	        } else {
	            logger.info( "Disconnect(" + cInfo.getUserName() + ")" );

	            this.RemoveUIListener( conID.getID() );	        
	        }
        } 
        catch (Throwable exc) {
            logger.log(Level.SEVERE, "#### ERROR: caught during disconnect of " + conID.getID() + ": " + exc.getLocalizedMessage(), exc);
        }
        this.logElapsedTime("Disconnect", tm);
		return DMSResult.errNone;
	}
	
	/**
	 * Refreshes the heartbeat of a known connection and returns errBadConnectionID otherwise.
	 * Unlike isConnectionStillValid, it does not first check how old the last heartbeat is.
	 */
	@Override
	public DMSResult Heartbeat(ConnectionID conID) {
		logger.fine("Heartbeat " + conID + ")");
		
		DMSResult retCode = DMSResult.errBadConnectionID;
		ConnectionInfo2 clientConnInfo = new ConnectionInfo2();
		// Check if the ConnectionID is not empty
		int recID = this.LookUpConnection(conID, clientConnInfo);
		if (recID != -1) {
			retCode = this.updateHeartbeat(recID, clientConnInfo);
			
		} else {
			this.Log("Heartbeat did not get a valid connection ID. Result: " + retCode.toString() + " ID: " + conID.getID());
		}
		return retCode;
	}

	/**
	 * Needs code 5, and with no names given only an administrator or the internal ID passes. A
	 * null target means the caller's own connection. The password is cleared on the caller's
	 * object whether or not the target was found.
	 */
	@Override
	public DMSResult GetConnectionInfo(ConnectionID connectionID,
			ConnectionID targetConnectionID, ConnectionInfo connectionInfo) {
		logger.info("GetConnectionInfo " + connectionID + "," + targetConnectionID + "," + connectionInfo + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID, 
				5 );

		// Is the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			// Default to own connection
			if (null == targetConnectionID) targetConnectionID = connectionID;
			
			ConnectionInfo2 connInfo2 = new ConnectionInfo2(connectionInfo, ""); 
			int recID = this.LookUpConnection(targetConnectionID, connInfo2);
			if (recID == -1) {
				retCode = DMSResult.errBadConnectionID;
			}
			// Do NOT report back, since this would expose the password
			connectionInfo.setPassword(null);
		}
		return retCode;
	};

    /**
     * Mode 1 of markProfilesWithProvider.
     */
    private DMSResult removeProviderFromProfiles(String providerName, String serviceName) {
        return this.markProfilesWithProvider(providerName, serviceName, 1);
    }

    /**
     * Reads the provider record's private info as profile names separated by |; for example, a|b|c
     * gives a, b and c. For each profile found it applies the mode: 1 removes the provider, 2 adds
     * a provider connection, 3 removes one. Each profile is rewritten in table 12, and the loop
     * stops at the first store error.
     */
    private DMSResult markProfilesWithProvider(String providerName, String serviceName, int mode) {
		// First we take the logged in Provider information to check what profiles he is listed under
		logger.info("MarkProfilesWithProviderCore " + providerName + "," + serviceName + "," + mode + ")");
		
		DMSResult retCode = DMSResult.errNone;
		
        ProviderInfo pInfo = new ProviderInfo();
        int recID = this.lookUpProvider(providerName, serviceName, pInfo);
		if (recID != -1) {
			String profilesString = pInfo.getPrivateInfo();
			// The next profile
			while (profilesString != null && retCode.equals(DMSResult.errNone)) {
				int index = profilesString.indexOf('|');
				String profileName;
				// Remove the profile from the string
				if (index != -1) {
					profileName = profilesString.substring(0, index);
					profilesString = profilesString.substring(index + 1);
				}
				else {
					profileName = profilesString;
					profilesString = null;
				}

				// Now we have a single profile
				Profile profile = new Profile();
				int profileRecID = this.lookUpProfile(providerName, profileName, profile);
				if (profileRecID != -1) {
					switch (mode) {
						case 1:
							// Remove the provider service (really the provider.)
							profile.RemoveProvider(serviceName);
							break;
						case 2:
							// Add the provider service to the current number of providers
							profile.AddProviderConnection(serviceName);
							break;
						case 3:
							// Remove one provider service from the current number of providers
							profile.RemoveProviderConnection(serviceName);
							break;
					}
					// Now update the profile
					try {
						BrokerStoreRecord bsr = new dbProfile(profile, true);
						
						this.iStore.UpdateRecord(12, 
												profileRecID, 
												bsr);
					}
					catch (BrokerStoreException exc) {
                        logger.log(Level.SEVERE, exc.getMessage(), exc);
						retCode = new DMSResult(DMSResult.errDatabaseError.toString() + exc.toString());
					}
				}
				
			}
		}
		return retCode;
    }

	/**
	 * Needs code 5, and falls back to code 4 so providers pass. Every requested ID gets an entry
	 * in the map, holding the JobInfo as GetJobInfo left it whether or not that call succeeded.
	 */
	public DMSResult GetJobsInfo(
			ConnectionID connectionID, 
			Vector<String> jobIDs,
			HashMap<String,JobInfo> jobInfoList) {
		logger.info("GetJobsInfo " + connectionID + "," + jobIDs + "," + jobInfoList + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID, 
				5 );
		// Providers may query...
		if (!retCode.equals(DMSResult.errNone)) {
			retCode = this.checkPrivileges(connectionID,
					4);
		}
		// Was the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			for (int i = 0 ; i < jobIDs.size() ; i++) {
                String aJobName = jobIDs.get(i);
                JobInfo jInfo = new JobInfo();
                DMSResult result = GetJobInfo(connectionID, new JobID(aJobName), jInfo);
                if (!result.equals(DMSResult.errNone)) {
                    jobInfoList.put(aJobName, jInfo);
                } else {
                    jobInfoList.put(aJobName, jInfo);
                }
			}
		}
		return retCode;	
	}


	/**
	 * Any valid connection may read any job; errUnknownJobID is returned only when no record has
	 * the ID.
	 */
	@Override
	public DMSResult GetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo) {
		logger.info("GetJobsInfo " + connectionID + "," + jobID + "," + jInfo + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID,  
				1 );
		// Was the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			int rec = this.lookUpJob(jobID, jInfo);
			if (rec == -1) {
				retCode = DMSResult.errUnknownJobID;
			}
		}
		return retCode;
	}

	/**
	 * Merges jInfo into the stored job with JobInfo.update, keeps the job's own ID and rewrites
	 * the record. The merged copy is queued for UI listeners even when the write failed.
	 */
	@Override
	public DMSResult SetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo) {
		logger.info("SetJobInfo " + connectionID + "," + jobID + "," + jInfo + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID,  
				1 );
		// Was the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			JobInfo oldjInfo = new JobInfo();
			int rec = this.lookUpJob(jobID, oldjInfo);
			if (rec != -1) {
			    oldjInfo.update( jInfo );
			    oldjInfo.setID( jobID );
				try {
				    BrokerStoreRecord bsr = new dbJobInfo(oldjInfo,false);
					this.iStore.UpdateRecord(0, 
											rec, 
											bsr);
				}
				catch (BrokerStoreException exc) {
                    logger.log(Level.SEVERE, exc.getMessage(), exc);
					retCode = new DMSResult(DMSResult.errDatabaseError.toString() + exc.toString());
				}

			    // Update the UI's
			    this.queueInfoUpdate( oldjInfo );
				
			}
			else {
				retCode = DMSResult.errUnknownJobID;
			}
		}
		return retCode;
	}

	/**
	 * Separates an unknown job, which has no record at all, from a job that has no parameter
	 * record, which gives errNoParameters.
	 */
	@Override
	public DMSResult GetJobParams(ConnectionID connectionID, JobID jobID, JobParameterList pList) {
		logger.info("GetJobParams " + connectionID + "," + jobID + "," + pList + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID,  
				1 );
		// Was the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			// Is it a valid JobID?
			if( this.hasJobRecords( jobID ) ){
			// Now get the corresponding parameters for this jobID
				int rec = this.lookUpJobParameters(jobID, pList);	      
				if (rec == -1) {
					retCode = DMSResult.errNoParameters;
				}
			}
			else{
				retCode = DMSResult.errUnknownJobID;
			}
		}
		return retCode;
	}


    /**
     * Needs code 5 for the job's user. Replaces the existing parameter record in table 10 with
     * jobParams under this job's ID. A job without a parameter record is not given one and gets
     * errNoParameters.
     */
    @Override
    public DMSResult SetJobParams(ConnectionID id, JobID jobID, JobParameterList jobParams) {
        logger.info("SetJobParams " + id + "," + jobID + "," + jobParams + ")");
        DMSResult retVal = null;
        JobParameterList dummyJobParams = null;
        int recordIndex = -1;
        retVal = checkUserPrivileges(id, 5, getJobUser(jobID));
        if (retVal.equals(DMSResult.errNone)) {
            if (hasJobRecords(jobID)) {
                dummyJobParams = new JobParameterList();
                recordIndex = lookUpJobParameters(jobID, dummyJobParams);
                if (recordIndex != -1) {
                    try {
                        jobParams.setJobID(jobID);
                        iStore.UpdateRecord(10, recordIndex, new dbJobParameterList(jobParams,true));
                    }
                    catch (BrokerStoreException bse) {
                        logger.log(Level.SEVERE, bse.getMessage(), bse);
                        retVal = new DMSResult(DMSResult.errDatabaseError.toString() + bse.toString());
                    }
                }
                else {
                    retVal = DMSResult.errNoParameters;
                }
            } else {
                retVal = DMSResult.errUnknownJobID;
            }
        }
        return retVal;

    }
    /**
     * Copies parameters whose names start with JOBINFO_ onto the job: name, priority (a
     * non-integer value is logged and ignored), preferred provider, consumer, user and
     * ignore-results. JOBINFO_NOTIFY is only logged. Other parameters are left alone, and all
     * parameters stay in the list.
     */
    private void applyJobInfoParams( JobInfo info, JobParameterList params) {
        if ((info==null) || (params==null))
            return;
        int count = params.size();
        for (int i=0; i<count; ++i) {
            Parameter param = params.elementAt(i);
            if (param == null)
                logger.log(Level.SEVERE, "Broker: CheckForJobInfoParams: What the heck. Why did some body pass NULL param to me ");
            else {
                String pname = param.getName();
                String pval =  param.getValue();
                if (!pname.startsWith("JOBINFO_"))
                    continue;
                if (pname.equals("JOBINFO_NAME"))
                    info.setName(pval);
                else if (pname.equals("JOBINFO_PRIORITY")) {
                    try { info.setPriority(Integer.parseInt(pval)); }
                    catch (NumberFormatException nfe) {logger.log(Level.SEVERE, nfe.getMessage(), nfe);}
                }
                else if (pname.equals("JOBINFO_PREF_PROVIDER"))
                    info.setPreferredProvider(pval);
                else if (pname.equals("JOBINFO_CONSUMER"))
                    info.setConsumer(pval);
                else if (pname.equals("JOBINFO_USER"))
                    info.setUser(pval);
                else if (pname.equals("JOBINFO_IGNORE_RESULTS")) {
                    // True when the value starts with T or t, or parses as a non-zero integer.
                    // true and 1 give true; 0 and false give false, the latter after a logged
                    // parse error.
                    boolean bval = false;
                    char firstval = (pval.charAt(0));
                    int nval = 0;
                    try { nval = Integer.parseInt(pval); }
                    catch (NumberFormatException nfe) {logger.log(Level.SEVERE, nfe.getMessage(), nfe);}
                    if ( (firstval=='T') || (firstval=='t') || (nval!=0) ) {
                        bval = true;
                    }
                    info.setIgnoreResults( bval );
                }
                else if (pname.equals("JOBINFO_NOTIFY")) {
                    Log("Warning: Trying to specify notification via JOBINFO_NOTIFY parameter--not yet supported.");
                }
            }
        }
    }
    /**
     * Submission that always checks that the service is defined.
     */
    private DMSResult submitSingleJobDefault(
        String user, String consumer,           // the user and consuming app names
        String service,                         // the software service
        JobInfo info,        // job data info 
        JobParameterList params,                // the actual parameters
        boolean bGetSubmitPriority,             // selects the initial state of the job
        JobID id ) {                            // ID assigned to the submitted job
        return submitSingleJob(user, consumer, service, info, params, bGetSubmitPriority, id, false);
    }

    /**
     * Existing security instance, or whatever getInstanceNoCreate returns when none exists;
     * isLicenseValid treats null as valid.
     */
    Security getSecurity(){
        return Security.getInstanceNoCreate();
    }
    /**
     * Invalid only when a security instance exists and rejects the broker.
     */
    boolean isLicenseValid() {
        boolean valid = true;
        Security security = getSecurity();
        if (security != null && !security.IsValidBroker()) {
            logger.severe("Broker License check return false");
            valid = false;
        }
        return valid;
    }
    /**
     * Marks the job as a fatal error in state 4 with zero progress, one item not done, and the
     * not-licensed text as its status detail, so the job is still stored but already failed.
     */
    void markJobNotLicensed(com.dratetro.dms.utils.JobInfo info) {
        JobError err = new JobError("Production Services Engine is not licensed");
        JobStatus status = new JobStatus();
        err.setFatal(true);
        status.setPercentDone(0.0);
        status.setMillisecondsLeft(0L);
        status.setTotalItems(1);
        status.setStatusDetail(err.toString());
        status.setStatusName("Error");
        status.setItemsDone(0);
        info.setJobError(err);
        info.setJobStatus(status);
        info.setState(STATE_ERROR);
    }
    /**
     * Stores one job record in table 0 and, when given, its parameter list in table 10. Gives
     * errUnknownService for an unknown service unless skipServiceCheck is set, and
     * errProviderDongleNotFound when CheckIfServiceIsValid rejects the service, which is checked
     * even when skipping. The initial state is 0 when bGetSubmitPriority is set, holding the job
     * until its batch is released, and 1 otherwise.
     */
    DMSResult submitSingleJob(
        String user, String consumer,           // the user and consuming app names
        String service,                         // the software service
        JobInfo info,        // job data info
        JobParameterList params,                // the actual parameters
        boolean bGetSubmitPriority,             // selects the initial state of the job
        JobID id,                               // ID assigned to the submitted job
        boolean skipServiceCheck) {             // skip service check 

        logger.info("SubmitASingleJob(" +user+","+consumer+","+service+","+info+","+params+","+bGetSubmitPriority+","+id+","+skipServiceCheck+")");
        DMSResult result = DMSResult.errNone;

        // The JobInfo2 copy carries the retry fields, and every change below is made on it, not on
        // the caller's info.
        JobInfo2 info2 = new JobInfo2();
        info2.copy(info);

        // Both checks look at the service name passed in, which for batch sub-jobs is the item's
        // service.
        if ( !skipServiceCheck && !isServiceDefined(service) ) {
            result = DMSResult.errUnknownService;
        }
        else if ( !CheckIfServiceIsValid(service) ) {
            result = DMSResult.errProviderDongleNotFound;
        }
        else {
            try {
                Date now = new Date();

                // set the fields into the JobInfo2 object
                info2.setService(service);
                info2.setID(id);
                info2.setSubmitTime(now);
                info2.setConsumer(consumer);
                info2.setState(bGetSubmitPriority ? 0 : 1);
                info2.setStateTime(now);
                info2.setUser(user);

                // check license validity
                if ( !isLicenseValid() ) {
                    markJobNotLicensed( info2 );
                }
                
                // apply the params to the info2 record
                if (params != null) {
                    // Tying the list to this job's ID lets lookUpJobParameters find it.
                    params.setJobID(id);
                    applyJobInfoParams(info2, params);
                }
                // the job always belongs to the user of the connection
                info2.setUser(user);

                logger.info("adding record for JobInfo2 retry="+info2.getNumOfRetry()+",retryPriority="+info2.getRetryPriority());
                iStore.AddRecord(0, info2);

                if (params != null) {
                    iStore.AddRecord(10, params);
                }
                result = DMSResult.errNone;
            }
            catch (Exception e) {logger.log(Level.SEVERE, e.getMessage(), e);
                result = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
            }
        }
        return result;
    }

    /**
     * Submits one job for any valid connection under a newly generated ID, which is copied into id
     * on success. user and consumer come from the connection. A ClientIP parameter is appended to
     * params, which must not be null.
     */
    @Override
    public DMSResult SubmitJob(ConnectionID connID, String service, JobInfo jobInfo, JobParameterList params, JobID id) {
        logger.info("SubmitJob(" + connID+","+service+","+jobInfo+","+jobInfo+","+params+","+id+")");
        DMSResult retVal = checkPrivileges(connID, 1);
        if (retVal.equals(DMSResult.errNone)) {
            // The ID is generated before the connection is resolved and is copied out only on
            // success.
            JobID newID = newJobID();
            String strs[] = new String[3];
            retVal = getInfoFromConnectionID(connID, strs);
            if (retVal.equals(DMSResult.errNone)) {
                String user = strs[0];
                String consumer = strs[1];
                String clientIP = strs[2];
                params.addElement(new Parameter(CLIENT_IP_PROPERTY,clientIP,ParameterType.kString));
                retVal = submitSingleJobDefault(user,consumer,service, jobInfo, params,false, newID);
                if (id != null && retVal.equals(DMSResult.errNone)) {
                    id.copy(newID);
                }
            }
        }
        return retVal;
    }

    /**
     * Fills strs with the connection's user name (any letter case of Administrator is normalized),
     * its application name and, when strs has a third slot, the client IP. AllocateJob passes only
     * two slots.
     */
    private DMSResult getInfoFromConnectionID(ConnectionID connID, String[] strs) {
        logger.info("GetInfoFromConnectionID("+connID+","+strs+")");
        DMSResult retVal = DMSResult.errNone;
        if (connID == null) {
            retVal = DMSResult.errBadConnectionID;
            logger.log(Level.SEVERE, "The connection ID is invalid. Result is: " + retVal.toString() + " ID: " + connID);
        } else {
            ConnectionInfo2 connInfo2 = new ConnectionInfo2();
            int res = LookUpConnection(connID, connInfo2);
            ConnectionInfo connInfo = connInfo2.getConnectionInfo();
            if (res == -1) {
                retVal = DMSResult.errBadConnectionID;
                logger.log(Level.SEVERE, "The connection ID is invalid. Result is: " + retVal.toString() + " ID: " + connID.getID());
            } else {
                String userName = connInfo.getUserName();
                String sAdmin = "Administrator";
                if (userName.equalsIgnoreCase(sAdmin)) {
                    strs[0] = sAdmin;
                } else {
                    strs[0] = connInfo.getUserName();
                }
                strs[1] = connInfo.getApplication();
                if (strs.length > 2)
                    strs[2] = connInfo2.getClientIP();
            }
        }
        return retVal;
    }

    /**
     * True when at least one job record has the ID, duplicates included; a store error counts as
     * none.
     */
    private boolean hasJobRecords(JobID id) {
        boolean iRetVal = false;
        BrokerStoreRecord[] recs = null;
        dbJobInfo job = new dbJobInfo();
        job.setID(id);
        try {
            recs = iStore.GetRecords(0, job, null);
        } catch (BrokerStoreException bse) {
            recs = null;
            logger.log(Level.SEVERE, bse.getMessage(), bse);
        }
        if ((recs != null) && (recs.length > 0)) {
            logDuplicateJobIds(id, recs.length);
            iRetVal = true;
        }
        return iRetVal;
    }

    /**
     * Logs through Log when an ID has more than one record.
     */
    private void logDuplicateJobIds(JobID id, int len) {
        if (len > 1)
            Log("We have " + len + " jobs with ID of " + id.toString() + ".");
    }

    /**
     * Prefixes a fresh unique job ID with B, so X becomes BX; stripBatchPrefix undoes this when
     * naming sub-jobs.
     */
    private JobID newBatchJobID() {
        JobID baseID = newJobID();
        return new JobID("B" + baseID.toString());
    }
    private JobID newJobID() {
        return nextJobID( null );
    }
    /**
     * With no base, returns a new JobID or, if a job already has that ID, the first free one of
     * ID.1, ID.2 and so on. With a base, returns the next serial after its last dot without
     * checking the store: base X.4 gives X.5, and a base with no dot, X, gives X.1. The text after
     * the last dot must parse as an integer.
     */
    private JobID nextJobID(JobID baseJobID) {
        JobID newID = null;
        boolean bUnique = false;
        int index = 1;
        String str = "";
        if (baseJobID != null) {
            String baseStr = baseJobID.toString();
            int ix = baseStr.lastIndexOf(".");
            if (ix != -1) {
                str = baseStr.substring(0, ix);
                index = Integer.parseInt(baseStr.substring(ix + 1));
                index ++;       // go with next serial number in ID
            }
            else {
                str = baseStr;
            }
            newID = new JobID( str+"."+index );
            bUnique = true;     // bypass the search
        }
        else {
            newID = new JobID();
            str = newID.toString();
        }
        // Each probe is a store query, and the first free suffix wins.
        while (!bUnique) {
            bUnique = !hasJobRecords(newID);
            if (!bUnique) {
                newID = new JobID(str + "." + index ++);        // bump the index
            }
        }
        return newID;
    }

    /**
     * Drops the first character, so batch ID BX becomes X, the stem of its sub-job IDs.
     */
    private JobID stripBatchPrefix(JobID id) {
        String strID = id.toString();
        return new JobID(strID.substring(1));
    }

    /**
     * Creates a batch parent job under BATCH_SERVICE with a new B-prefixed ID, which is copied
     * into id. It then creates sub-jobs held in state 0 with the batch ID set, numbered X.1, X.2
     * and so on from the parent ID BX. When a profile named name exists for the first item's
     * service, each item yields one sub-job per profile sub-job; otherwise each item yields one
     * sub-job. Submission stops at the first failure, and only when all succeed are the sub-jobs
     * released with moveBatchJobsToQueued.
     */
    @Override
    public DMSResult SubmitBatch(
        ConnectionID connID,                // connection ID for user and client application
        String name,                        // the name of the batch (the profile name actually)
        JobStuffList items,                 // the list of sub-jobs and their parameters
        NotifyInfo notify,                  // the notify info
        Vector<JobID> subJobIDs,            // returned sub-job list
        JobID id ) {                        // this is set to the batch ID

        logger.info("SubmitBatch(" +connID+","+name+","+items+","+notify+","+subJobIDs+","+id+")");
        DMSResult retVal = checkPrivileges(connID, 1);

        if (retVal.equals(DMSResult.errNone)) {

            String strs[] = new String[3];
            retVal = getInfoFromConnectionID(connID, strs);
            String clientIP = strs[2];

            JobInfo jobInfo = new JobInfo();
            JobID newID = newBatchJobID();
            if (id != null) {
                id.copy(newID);
            }

            jobInfo.setNotify(notify);
            jobInfo.setName(name);
            jobInfo.setProfileName(name);

            // The parent is stored without parameters; its SubJobID list is added at the end.
            retVal = submitSingleJobDefault(strs[0],strs[1],BATCH_SERVICE,jobInfo,null,false,newID);
            if (retVal.equals(DMSResult.errNone)) {
                JobParameterList dbParams = new JobParameterList(newID);
                JobID subID = stripBatchPrefix(newID);
                JobParameterList dependencyList = null;
                int dependCount = 0;
                int dependIndex = 0;
                Profile pi = new Profile();
                Vector depends = null;
                boolean bHasProfileSubjobs = false;

                // use the profile's sub-jobs if a profile is found for the first item's service
                if ( items.size() > 0 && GetProfile(connID, items.elementAt(0).getServiceName(), name, pi) != DMSResult.errUnknownProfile ) {
                    bHasProfileSubjobs = true;
                    depends = pi.buildSubJobs();
                    dependCount = depends.size();
                }

                boolean bFirstStuff = false;          // the service is checked for the first profile sub-job only
                for (int i = 0; i < items.size(); i++) {
                    boolean bSubmitFailed = false;
                    JobStuff stuff = items.elementAt(i);
                    JobInfo2 info2 = new JobInfo2();
                    info2.copy(stuff.getInfo());
                    info2.setPriority(stuff.getPriority());
                    info2.setBatchID(newID);
                    info2.setProfileName(name);
                    info2.setNotify(notify);
                    if (dependCount > 0) {
                        for (dependIndex = 0; dependIndex < dependCount; dependIndex++) {
                            JobID jobID = nextJobID(subID);     // puts the job in same batch and uses the correct next serial number
                            subID = jobID;
                            dependencyList = applyProfileParams(((ParameterList) depends.elementAt(dependIndex)), stuff, info2);
                            // We pass the client ip
                            dependencyList.addElement(new Parameter(CLIENT_IP_PROPERTY,clientIP,ParameterType.kString));
                            retVal = submitSingleJob(strs[0], strs[1], stuff.getServiceName(), info2, dependencyList, true, jobID, bFirstStuff);
                            bFirstStuff = true;
                            // processJobResults records the ID and its SubJobID entry on success.
                            // On failure this inner loop breaks, and then so does the outer one.
                            bSubmitFailed = !processJobResults(retVal, subJobIDs, dbParams, jobID);
                            if (bSubmitFailed)
                                break;
                        }
                        if (!bSubmitFailed) {
                            continue;           // to the next stuff
                        }
                    }
                    else {
                        JobID jobID = nextJobID(subID);
                        subID = jobID;
                        JobParameterList usedParams = stuff.getParams();
                        // Without a profile, the item's own list is used and extended in place
                        // with display_name and ClientIP.
                        usedParams.addElement(new Parameter("display_name", info2.getName(), ParameterType.kString));
                        usedParams.addElement(new Parameter(CLIENT_IP_PROPERTY, clientIP, ParameterType.kString));
                        retVal = submitSingleJobDefault(strs[0],strs[1],stuff.getServiceName(),info2,usedParams,true,jobID);
                        bFirstStuff = true;
                        if (processJobResults(retVal,subJobIDs,dbParams,jobID))
                            continue;
                    } // if dependCount... else
                    break;              // stop submitting after a failed sub-job
                }     // for i < items.size()

                if (retVal.equals(DMSResult.errNone)) {
                    retVal = moveBatchJobsToQueued(jobInfo, newID);
                }
                try {
                    // The SubJobID list is stored whether or not every sub-job was submitted, so
                    // describeJobInto and calculateBatchPercentDone see the sub-jobs that do
                    // exist.
                    iStore.AddRecord(10,dbParams);
                }
                catch (BrokerStoreException bse) {
                    logger.log(Level.SEVERE, bse.getMessage(), bse);
                    retVal = new DMSResult(DMSResult.errDatabaseError.toString() + bse.toString());
                }
            }
        }
        else if (retVal.equals(DMSResult.errProviderDongleNotFound)) {
            retVal = DMSResult.errProviderDongleNotFound;
        }
        // Providers are notified for every item even when the privilege check or a submission
        // failed.
        NotifyProvidersOfSubmitBatch(items);
        return retVal;
    }
    
    /**
     * On success, adds the sub-job to jobIDs and a SubJobID parameter to dsParams and returns
     * true. On failure it returns false, and when earlier sub-jobs were accepted it deletes
     * records stored under the failed ID, at most one per accepted sub-job.
     */
    protected boolean processJobResults(DMSResult res, Vector<JobID> jobIDs, ParameterList dsParams, JobID newID) {
        boolean obRetVal = false;
        if (res.equals(DMSResult.errNone)) {
            jobIDs.addElement(newID);
            Parameter param = new Parameter("SubJobID");
            param.setType(ParameterType.kString);
            param.setValue(newID.toString());
            dsParams.addElement(param);
            obRetVal = true;
        } else {
            int count = jobIDs.size();
            if (count > 0) {        // delete the failed job's record if sub-jobs were already submitted
                for (int i = 0; i < count; i++) {
                    dbJobInfo dbInfo = new dbJobInfo();
                    dbInfo.setID(newID);
                    try {
                        BrokerStoreRecord[] recs = iStore.GetRecords(0, dbInfo, null);
                        if (recs != null && recs.length > 0) {
                            iStore.DeleteRecord(0, recs[0].GetRecID());
                        }
                    } catch (Exception e) { logger.log(Level.SEVERE, e.getMessage(), e);
                        obRetVal = false;
                        return obRetVal;
                    }
                }
            }
        }
        return obRetVal;
    }

    /**
     * Builds one sub-job's parameter list: the item's parameters first, then each profile
     * parameter whose name the item does not already have, so item values win. A profile priority
     * is set on both the job and the item, and later profile sub-jobs of the same item keep it
     * through the shared JobInfo2. display_name defaults to the job name. Requested Provider,
     * Retry and RetryPriority are copied onto the job.
     */
    protected JobParameterList applyProfileParams(ParameterList dependency, JobStuff stuff, JobInfo2 info) {
        JobParameterList stuffList = stuff.getParams();
        JobParameterList jobParameters = new JobParameterList();
        jobParameters.Append(stuffList);

        for (int i = 0; i < dependency.size(); i++) {
            Parameter param = dependency.elementAt(i);
            // The priority name matches in any letter case.
            if (param.getName().compareToIgnoreCase("priority") == 0) {
                // A profile priority that is not a decimal integer is logged and ignored, as Retry
                // is below.
                try {
                    Integer p = Integer.valueOf(param.getValue());
                    info.setPriority(p);
                    stuff.setPriority(p);
                } catch (NumberFormatException nfe) {
                    logger.log(Level.INFO, "Failed to parse priority parameter which is "+param.getValue());
                }
            } else if (jobParameters.GetParameter(param.getName()) == null) {
                jobParameters.addElement(param);
            }
        }
        if (jobParameters.GetParameter("display_name") == null) {
            jobParameters.addElement(new Parameter("display_name", info.getName(), ParameterType.kString));
        }

        Parameter param = jobParameters.GetParameter(Parameter_RequestedProvider);
        if ( param != null){
            info.setPreferredProvider(param.getValue());
        }

        param = jobParameters.GetParameter(Parameter_Retry);
        if ( param != null){
            try {
		logger.info("setting info2.setNumOfRetry to "+Integer.parseInt(param.getValue()));
                info.setNumOfRetry(new SimpleInteger(Integer.parseInt(param.getValue())));
            }catch ( NumberFormatException nfe) {
                logger.log(Level.INFO, "Failed to parse Retry parameter which is "+param.getValue());
            }
        }

        param = jobParameters.GetParameter(Parameter_RetryPriority);
        if ( param != null){
            try {
		logger.info("setting info2.retryPriorityParam to "+Integer.parseInt(param.getValue()));
                info.setRetryPriority(new SimpleInteger(Integer.parseInt(param.getValue())));
            }catch ( NumberFormatException nfe) {
                logger.log(Level.INFO, "Failed to parse RetryPriority parameter which is "+param.getValue());
            }
        }
        return jobParameters;
    }

    /**
     * Delegates to the provider notification thread; initThreads must have run.
     */
    public void AddProviderListener(Notifiable listener, String provider, String connectionId) {
        providerNotificationThread.addProviderListener(listener, provider, connectionId);
    }

    /**
     * Removes the listener registered under this key, which Disconnect and
     * removeExistingProviderConnections pass as the provider name, and logs how long the removal
     * took.
     */
    public void RemoveProviderListener(String sGUID) {
        String msg = "RemoveProviderListener";
        LogTimer timer = newTimerForListener(msg, sGUID);
        providerNotificationThread.removeProviderListener(sGUID);
        logElapsedTime(msg, timer);
    }

    /**
     * UI listeners are registered by name; Disconnect later removes them by connection ID string.
     */
    public void AddUIListener(IUIUpdates listener, String sName) {
        infoUpdateThread.addUiListener(listener, sName);
    }

    /**
     * A failed removal is only logged.
     */
    public void RemoveUIListener(String sGUID) {
        String msg = "RemoveUIListener";
        LogTimer timer = newTimerForListener(msg, sGUID);
        if (!infoUpdateThread.removeUiListener(sGUID)) {
            logger.info("RemoveUIListener failed to remove listener " + sGUID);
        }
        logElapsedTime(msg, timer);
    }

    /**
     * For every provider record whose provider is connected, queues one notification of count 1
     * per item of the provider's service; for example, three items for service S give each
     * connected provider of S three notifications. Providers are visited in a shuffled order,
     * drawn by removing random indexes from a list of all indexes. Errors are only logged.
     */
    public void NotifyProvidersOfSubmitBatch(JobStuffList jsl) {
        try {
            BrokerStoreRecord[] records = iStore.GetRecords(3, null, null);
            if ((records != null) && (records.length > 0)) {
                String serviceName = "";
                String providerName = "";
                // visit the providers in random order
                Vector<Integer> v = new Vector<Integer>();
                for (int j = 0; j < records.length; j++) {
                    v.add(j);
                }
                Random rand = new Random(System.currentTimeMillis());
                while (v.size() > 0) {
                    int index = rand.nextInt(v.size());
                    int recordIndex = v.elementAt(index);
                    v.removeElementAt(index);
                    ProviderInfo pinfo = (ProviderInfo) records[recordIndex].GetXMLDoc();
                    if (pinfo != null) {
                        serviceName = pinfo.getServiceName();
                        providerName = pinfo.getProviderName();
                        if (isServiceProviderConnected(serviceName, providerName)) {
                            int jsCount = jsl.size();
                            for (int jx = 0; jx < jsCount; jx++) {
                                // Item service names are compared case-sensitively here, unlike in
                                // isServiceProviderConnected.
                                if (0 == jsl.elementAt(jx).getServiceName().compareTo(serviceName)) {
                                    queueProviderNotification(providerName, 1);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Queues a copy of a job update for UI listeners, except for jobs whose ID starts with B,
     * which are batch parents and allocated jobs. Other objects, such as providers, profiles,
     * users or the JobListChanged string, are queued as they are. Does nothing without the UI
     * thread, and always returns true.
     */
    private boolean queueInfoUpdate(Object o) {
        if (o instanceof JobInfo) {
            JobInfo theInfo = new JobInfo();
            theInfo.copy((JobInfo) o);
            String batchPart = theInfo.getID().iID.substring(0, 1);
            if (batchPart.compareTo("B") == 0)
                return true;
            if (infoUpdateThread != null) {
                infoUpdateThread.addInfoUpdateToQueue(theInfo);
                return true;
            }
        }
        if (infoUpdateThread != null)
            infoUpdateThread.addInfoUpdateToQueue(o);
        return true;
    }

    /**
     * Callers pass 1 when a batch is submitted, 2 when a job is cancelled and 3 when one is
     * restarted. initThreads must have run.
     */
    private boolean queueProviderNotification(String providerName, int count) {
        providerNotificationThread.addProviderNotificationToQueue(providerName, count);
        return true;
    }

    /**
     * Releases a batch's held sub-jobs to state 1. The SQL store does this in one stored
     * procedure, which is skipped when the parent is in state 4, and then queues each sub-job for
     * UI listeners. Other stores change each sub-job with changeJobState without notifications,
     * stopping at the first failure.
     */
    private DMSResult moveBatchJobsToQueued(JobInfo jobInfo, JobID newID) {
        logger.info("MoveBatchJobsToQueued JobID = "+newID.toString());
        DMSResult retVal = DMSResult.errNone;
        try {
            if (iStore instanceof SQLBrokerStore) {
                if (jobInfo.getState() != STATE_ERROR) {
                    ((SQLBrokerStore) iStore).spMoveBatchJobsToQueued(newID.toString(), new Date().getTime());
                }
                BrokerStoreRecord[] recs = getBatchRecords(newID);
                if (recs != null) {
                    for (int i = 0; i < recs.length && retVal.equals(DMSResult.errNone); i++) {
                        JobInfo info = (JobInfo) recs[i].GetXMLDoc();
                        queueInfoUpdate(info);
                        info.copy(info);
                    }
                }
            } else {
                BrokerStoreRecord[] recs = getBatchRecords(newID);

                if (recs != null) {
                    for (int i = 0; i < recs.length && retVal.equals(DMSResult.errNone); i++) {
                        JobInfo info = (JobInfo) recs[i].GetXMLDoc();
                        retVal = changeJobState(info, recs[i].GetRecID(), 1, false);
                    }
                }
            }
        } catch (BrokerStoreException bs) {logger.log(Level.SEVERE, bs.getMessage(), bs);
            retVal = new DMSResult(DMSResult.errDatabaseError.toString() + bs.toString());
        }
        return retVal;
    }
    /**
     * Creates a job in limbo in state 0, with no parameters and a B-prefixed ID copied into
     * outputJobID. With -1 it is released at once through moveBatchJobsToQueued. Any other value N
     * sets the state to -N, and each later AddJobParameters call raises it by one until it reaches
     * 0 and the job is kicked off. For example, 2 gives state -2, and the second AddJobParameters
     * call kicks the job off.
     */
    @Override
    public DMSResult AllocateJob(
        ConnectionID connID,                        // the caller ID identifying the client application and user associated with this call
        String service,                             // the software service
        JobInfo info,            // job info data structure
        int ValueToSetWhenSubmitted,                // passed negated to the job state change, or -1 to queue the job
        JobID outputJobID ) {                       // on exit contains the ID of the job allocated

        logger.info("AllocateJob(" +connID+","+service+","+info+","+ValueToSetWhenSubmitted+","+outputJobID+")");
        DMSResult retVal = checkPrivileges(connID, 1);
        if (retVal.equals(DMSResult.errNone)) {
            String strs[] = new String[2];
            retVal = getInfoFromConnectionID(connID, strs);
            if (retVal.equals(DMSResult.errNone)) {
                JobID newID = newBatchJobID();
                outputJobID.copy(newID);
                retVal = submitSingleJobDefault(strs[0],strs[1],service,info,null,true,newID);
                if (retVal.equals(DMSResult.errNone)) {
                    if (ValueToSetWhenSubmitted == -1) {
                        retVal = moveBatchJobsToQueued(info, outputJobID);
                    } else {
                        if (ValueToSetWhenSubmitted != -1) {
                            retVal = changeJobState(outputJobID, -ValueToSetWhenSubmitted, false);
                        }
                    }
                }
            }
        }
        return retVal;
    }



    /**
     * Any caller may fill in job details while the job is in limbo (negative state); a job at 0 or
     * above gives errJobNotInLimbo. The record is rewritten without notifications.
     */
    @Override
    public DMSResult	AddToJobInfo(
	      ConnectionID	pcnx,
	      JobID			pjbid,
	      JobInfo		pjbif)
		{
		logger.info("AddToJobInfo(" + pcnx + "," + pjbid + "," + pjbif + ")");
		// Is this a valid connection, can we do this command?
		DMSResult	result = checkPrivileges(pcnx, DEFAULT_INDEX);
	    if (result.equals(DMSResult.errNone))
	    	{
	    	// Is this a valid job ID?
	    	JobInfo	jbif = new JobInfo();
	    	int		jbifi = lookUpJob(pjbid, jbif);
	    	if (jbifi >= 0)
	    		try
		    		{
	    			// If this job has not been initialized, fill in the
	    			// information otherwise reject it.
					if (jbif.getState() < 0) {
						// update merges the fields set in pjbif into the stored job.
						jbif.update(pjbif);
						iStore.UpdateRecord(
								DEFAULT_INDEX, 
								jbifi, 
								new dbJobInfo(jbif, false));
					}
					else result = DMSResult.errJobNotInLimbo;
					}
				catch (BrokerStoreException bsex)
					{
					logger.log(Level.SEVERE, bsex.getMessage(), bsex);
					result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
					}

	    	else
	    	if (jbifi == -1)
	    		result = DMSResult.errUnknownJobID;

	    	else
	    	if (jbifi == -2)
	    		result = DMSResult.errJobDuplicateID;

	    	}

	    return result;
		}

    // Adds a JOBINFO_LINK parameter naming the parameters that all appear
    // the same number of times, so they are expanded one to one.
    private boolean addJobInfoLink(JobParameterList list) {
        // Example: A,B,A,B gives every name a count of 2 and adds JOBINFO_LINK with the value B,A;
        // the first parameter's name is entered only when it is met again. A list where every name
        // appears once, where counts differ, or where an array-capable parameter has the same
        // count as the others gets no link. Returns false as well when a link is already present.
        boolean bRC = false;
        int size = list.size();
        int variableCounter = 0;
        int candidateCounter = 0;
        String[] variableNames = new String[size];
        String linkData = "";
        int iCount = 0;

        if (list.CountInstances("JOBINFO_LINK") != 0) {
            return false;
        }

        for (int i = 0; i < size; ++i) {
            Parameter param = list.elementAt(i);
            String candidateName = param.getName();
            iCount = list.CountInstances(candidateName);

            // first time through, just save the count situation
            if (variableCounter == 0) {
                variableCounter = iCount;
            } else if (variableCounter == iCount) {
                // are there any array type parameters?. If so, then dont add anything
                if (param.getCanBeArray())
                {
                	variableCounter = 0;
                	break;
                }
                // not the first, but count is still the
                // same add it if its not a duplicate
                if (findSlot(candidateName, variableNames) == -1) {
                    variableNames[candidateCounter++] = candidateName;
                }
            } else {
                // if the count changes, then the caller is not linking one to one
                // and we are out of here
                // reset the variableCount so the insert won't happen
                variableCounter = 0;
                break;
            }
        }
        // Don't add Link if only one set of data, its assumed to a an
        // array of values or simply one instance of the data anyway.
        if (variableCounter > 1) {
            for (int i = 0; i < size; ++i) {
                if (variableNames[i] != null) {
                    // Slots fill from index 0 in order, so the comma goes before every name except
                    // the first.
                    if (i != 0) {
                        linkData += ",";
                    }
                    linkData += variableNames[i];
                }
            }
            if (linkData.length() > 0) {
                // variable list is comma delimited
                // need to add JOBINFO_LINK,special,type,value to the list
                Parameter param = new Parameter();
                param.setName("JOBINFO_LINK");
                param.setType(ParameterType.kString);
                param.setValue(linkData);
                list.addElement(param);

                bRC = true;
            }
        }
        return bRC;
    }

    /**
     * Any caller may add parameters to a job in limbo (state 0 or below). New parameters are
     * appended to the job's parameter record, or stored as a new one. A negative state is then
     * raised by one; reaching 0 kicks the job off with kickOffBatchJob, using the parameters
     * stored before this call and the new ones as separate lists. A started job stores nothing and
     * gets errJobNotInLimbo.
     */
    @Override
    public DMSResult AddJobParameters(ConnectionID pcnx, JobID pjbid, JobParameterList pparamlist) {

		logger.info("AddJobParameters(" + pcnx + "," + pjbid + "," + pparamlist + ")");
        
        // Is this a valid connection, can we do this command?
        DMSResult result = checkPrivileges(pcnx, DEFAULT_INDEX);
        if (result.equals(DMSResult.errNone)) {
            // Is this a valid job ID?
            JobInfo jbif = new JobInfo();
            int jbifi = lookUpJob(pjbid, jbif);
            if (jbifi >= 0) {
                // A JOBINFO_LINK is added to the new list before it is stored when its names
                // repeat evenly, so those names expand together.
                if (pparamlist != null)
                    addJobInfoLink(pparamlist);
                try {
                    // If this job is ready, reject the information otherwise
                    // fill in the parameters.
                    int jobState = jbif.getState();

                    JobParameterList tempList = new JobParameterList();
                    // attempt a read for existing params for this job
                    int index = lookUpJobParameters(pjbid, tempList);

                    // a separate copy of the existing params, before the new ones are appended
                    JobParameterList fullList = new JobParameterList();
                    lookUpJobParameters(pjbid, fullList);

                    // if found, append the new list to the old one, before rewrite
                    if (index != -1 && pparamlist != null && jobState <= 0) {
                        // The record is replaced by deleting and adding, so its record ID changes.
                        tempList.Append(pparamlist);
                        iStore.DeleteRecord(10, index);
                        iStore.AddRecord(10, tempList);
                    }
                    // not found, just write new record out to the database
                    else if (pparamlist != null && jobState <= 0) {
                        pparamlist.setJobID(pjbid);
                        iStore.AddRecord(10, pparamlist);
                    }

                    // A started job (positive state) stores nothing and gets errJobNotInLimbo.
                    if (jobState < 0) {
                        if (++jobState == 0) {
                            // A null new list is passed as an empty one so that kickOffBatchJob
                            // can size its slot tables.
                            result = kickOffBatchJob(jbif, jbifi, fullList, pparamlist != null ? pparamlist : new JobParameterList());
                        } else {
                            // The raised, still negative value is written as the job's new state,
                            // without notifications.
                            result = changeJobState(jbif, jbifi, jobState++, false);
                        }
                    } else if (jobState > 0) {
                        result = DMSResult.errJobNotInLimbo;
                    }
                } catch (BrokerStoreException bsex) {
                	logger.log(Level.SEVERE, bsex.getMessage(), bsex);
                    result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                }
            } else {
                if (jbifi == -1) {
                    result = DMSResult.errUnknownJobID;
                } else {
                    if (jbifi == -2) {
                        result = DMSResult.errJobDuplicateID;
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Turns a job in limbo into a batch. Its parameters are expanded into sub-jobs X.1, X.2 and so
	 * on from the ID BX, each submitted in state 0 with the job's service, user, consumer,
	 * preferred provider and notify settings. The job becomes a batch parent in state 1, its
	 * parameter record is replaced by the SubJobID list, and the sub-jobs are released. The
	 * sub-job count is the largest repeat count in the stored list times that in the new list: A
	 * stored three times and B added twice give six sub-jobs.
	 */
	private DMSResult kickOffBatchJob(JobInfo pjbif, int jbifi, JobParameterList list,  JobParameterList selectiveList) {
		JobID id = pjbif.getID();
		JobParameterList storedParams = new JobParameterList();
        // Read only for its record ID, which is deleted once the sub-jobs exist.
        int paramIndex = lookUpJobParameters(id, storedParams);
        
        JobID id2 = stripBatchPrefix(id);
        
        String serviceName = null, user = null, consumer = null, preferredProvider = null;
        boolean ignoreResults = false;

        serviceName = pjbif.getService();
        user = pjbif.getUser();
        consumer = pjbif.getConsumer();
        preferredProvider = pjbif.getPreferredProvider();
        ignoreResults = pjbif.getIgnoreResults();
        
		DMSResult result = DMSResult.errNone;
	    
	    int[] arrayIndex = null;
	    int[] arrayMax = null;
	    String[] arrayNames = null;
	    Vector compiledList=new Vector();
	    
	    // With no parameters at all a single sub-job is submitted with a null list.
	    if (list.size() + selectiveList.size() <= 0){
			compiledList.addElement(null);
	    }else{
		    int arrayParameters = list.size();
		    arrayIndex = new int[arrayParameters];
		    arrayMax = new int[arrayParameters];
		    arrayNames = new String[arrayParameters];
	
		    // input objects may be an array of values in one parameter, so
		    // the parameters of each subjob have to be aligned
		    int maxProfileIndex = maxLinkCount(list, arrayIndex, arrayMax, arrayNames);
		    
			// The new parameters get their own slot tables, so their repeats combine with the
			// stored ones rather than advancing in step with them.
			int arrayIndex2[]	= new int[selectiveList.size()];
		    int arrayMax2[] 	= new int[selectiveList.size()];
		    String[] arrayNames2 =	new String[selectiveList.size()];
		    int maxProfileIndex2 = maxLinkCount(selectiveList, arrayIndex2, arrayMax2, arrayNames2);
		    
		    JobParameterList combinedList = new JobParameterList();
		    combinedList.Append(list);
		    combinedList.Append(selectiveList);
		    // Neither list repeats a name, so a single sub-job gets both lists.
		    if (maxProfileIndex == 1 && maxProfileIndex2 == 1){
				compiledList.addElement(combinedList);
		    }else{
				// Slots are packed to the front before expansion, because maxLinkCount and
				// fillLinkSlots leave empty slots behind.
				int slots = compactSlots(arrayMax, arrayNames);
				int slots2 = compactSlots(arrayMax2, arrayNames2);
		    	expandBatchCombinations(maxProfileIndex, slots, arrayMax, arrayIndex, arrayNames, 
		    		maxProfileIndex2, slots2, arrayMax2, arrayIndex2, arrayNames2, combinedList, compiledList);
		    }
	    }
	    
		JobParameterList output = new JobParameterList();
		output.setJobID(id);
	    for(int loop2=0;loop2<compiledList.size();loop2++){
	    	JobParameterList subJobParams = (JobParameterList) compiledList.elementAt(loop2);
	    	
			// The first call turns X into X.1; later calls advance the suffix.
			id2 = nextJobID(id2);
			JobInfo jbif = new JobInfo();
			jbif.setConsumer(consumer);
			jbif.setUser(user);
			jbif.setIgnoreResults(ignoreResults);
			jbif.setPreferredProvider(preferredProvider);
			jbif.setNotify(pjbif.getNotify());
			jbif.setBatchID(id);
		
			// Each sub-job's list is keyed to its own ID; submitSingleJob keys it again to the
			// same ID.
			if (subJobParams!=null)subJobParams.setJobID(id2);
			result=submitSingleJobDefault(user, consumer, serviceName, jbif, subJobParams, true, id2);
			// A failed sub-job leaves no SubJobID entry, and the loop goes on with the next one;
			// the per-submission results are then overwritten by the state change below.
			if (result.equals(DMSResult.errNone)){
				Parameter parameter = new Parameter("SubJobID");
				parameter.setType(ParameterType.kString);
				parameter.setValue(id2.toString());
				output.addElement(parameter);
			}
	    }
		
		// Resets the job to a plain batch parent: batch service, no preferred provider, priority
		// 0, results kept.
		pjbif.setService(BATCH_SERVICE);
		pjbif.setPreferredProvider(null);
		pjbif.setPriority(0);
		pjbif.setIgnoreResults(false);
		
		// The parent moves to 1 without notifications; its sub-jobs are released below.
		result = changeJobState(pjbif, jbifi, 1, false);
        
	    if (paramIndex != -1){
		    try {
				iStore.DeleteRecord(10, paramIndex);
			}catch(BrokerStoreException bsex){
				logger.log(Level.SEVERE, bsex.getMessage(), bsex);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
			}
	    }

	    // The SubJobID list is stored only after a successful state change.
	    if (result.equals(DMSResult.errNone) && output.size()>0){
		    try {
				iStore.AddRecord(10, output);
			}catch(BrokerStoreException bsex){
				logger.log(Level.SEVERE, bsex.getMessage(), bsex);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
			}
	    }
        
	    if (result.equals(DMSResult.errNone)){
	        result = moveBatchJobsToQueued(pjbif, id);
	    }
	    
	    return result;	    
    }
	
    
    /**
     * Records one slot for each non-array parameter name that occurs more than once, with its
     * count as the maximum, then folds linked names into link slots with fillLinkSlots. Returns
     * the largest maximum, or 1 when nothing repeats; for example, A twice and B three times,
     * unlinked, give 3.
     */
    private int maxLinkCount(JobParameterList list, int[] arrayIndex, int[] arrayMax, String[] arrayNames){
    		int count=0;
            for (int loop = 0; loop < list.size(); ++loop) {
                Parameter parameter = list.elementAt(loop);
                String variableName = parameter.getName();

                // Link parameters are handled afterwards by fillLinkSlots.
                if (!variableName.equals("JOBINFO_LINK")) {
                	// if we havent already catalogged it....
                    if (findSlot(variableName, arrayNames) == -1) {
	                    // arraymax is the max. number of times this name appears in the list
                        // 
                        // is the parameter completely defined (i.e. the old one...choosing for
                        // one parameter)
                        if (!parameter.getCanBeArray())
                        {
                        	int instanceCount = list.CountInstances(variableName);
		                    // if the max. is CountInstances(i'th variable)-1 then we can use the
		                    // length of each array as the boundary for each parameter substitution
		                    if (instanceCount > 1) {
				                arrayIndex[count] = 0;
				                arrayMax[count] = instanceCount;
		                        arrayNames[count] = variableName;
		                        count++;
		                    }
                        }
                    }
                }
            }
            // count grows by one for each link that replaced existing slots.
            count=fillLinkSlots(list, arrayIndex, arrayMax, arrayNames, count);
            int profileIndex=1;
            for (int loop2=0; loop2<count;loop2++){
                if (arrayNames[loop2] != null) {
                	profileIndex = arrayMax[loop2] > profileIndex ? arrayMax[loop2] : profileIndex;
                }
            	
            }
            return profileIndex;
    }
	
    /**
     * For each index up to the first list's maximum, and each index up to the second's, builds one
     * variant, so the count is the product of the two maxima. Within one list every slot moves in
     * step, and a slot shorter than the maximum falls back to its first instance. For example,
     * with maxima A 3 and B 2 in the same list, variant 2 takes A's third value and B's first.
     */
    private void expandBatchCombinations(int maxProfileIndex, int slots, int[] arrayMax, int arrayIndex[], String[] arrayNames, 
			int maxProfileIndex2, int slots2, int[] arrayMax2, int arrayIndex2[], String[] arrayNames2, JobParameterList list, Vector<JobParameterList> compiledList){
	    	for (int loop=0;loop<maxProfileIndex;loop++){
	    	    //
	    	    // build indexes into the arrayed list
	    	    // A slot with fewer instances than the longest takes its first one, as a linked name does.
	    	    for (int sloop=0;sloop<slots;sloop++){
	    	    	arrayIndex[sloop]=loop < arrayMax[sloop] ? loop : 0;
	    	    }
	
	        	for (int loop3=0;loop3<maxProfileIndex2;loop3++){
	            	for (int sloop3=0;sloop3<slots2;sloop3++){
	                	arrayIndex2[sloop3]=loop3 < arrayMax2[sloop3] ? loop3 : 0;
	            	}
	        		buildVariant(arrayNames, arrayIndex, arrayNames2, arrayIndex2, list, compiledList);
	        	}
	    	}
		}

	/**
	 * Builds one sub-job list from the combined list. A name in neither slot table is copied as it
	 * is. An arrayed or linked name contributes its value at the current index the first time it
	 * is met, and later occurrences are skipped. Names in the first table take precedence over the
	 * second.
	 */
	private void buildVariant(String[] arrayNames, int[] arrayIndex,
			String[] arrayNames2, int[] arrayIndex2,
			JobParameterList list, 
			Vector<JobParameterList> compiledList) {
		JobParameterList outputParameterList = new JobParameterList();
	    // Working copies of the slot names, nulled as each slot is used, so the shared tables stay
	    // intact for the next variant.
	    String[] tempArrayNames = new String[arrayNames.length];
	    for (int sloop=0;sloop<arrayNames.length;sloop++){
	    	tempArrayNames[sloop]=arrayNames[sloop];
	    }
	    
	    String[] tempArrayNames2 = new String[arrayNames2.length];
	    for (int sloop=0;sloop<arrayNames2.length;sloop++){
	    	tempArrayNames2[sloop]=arrayNames2[sloop];
	    }

	    // walk the parameterlist
	    for (int loop2=0;loop2<list.size();loop2++){
	    	// get the current Parameter
	        Parameter parameter=list.elementAt(loop2);
	        
	        // if we have already appended all the possibilities for this parm, skip it
	        String name = parameter.getName();
	    	int foundCount=findSlot(name,arrayNames);
	    	int foundCount2=-1;
	    	// if this parameter is in neither list, add it as-is.
	    	if (foundCount==-1){
		    	foundCount2=findSlot(name,arrayNames2);
		    	if (foundCount2==-1){
					outputParameterList.addElement(parameter);
		    	}else{
		    		resolveLinkedParameter(name, foundCount2, tempArrayNames2, arrayIndex2,
		    				list, outputParameterList);
		    	}
	    	} else{
	    		resolveLinkedParameter(name, foundCount, tempArrayNames, arrayIndex,
	    				list, outputParameterList);
		    }
	    }
	    compiledList.addElement(outputParameterList);
	}


	/**
	 * For a link slot, emits each linked name's value at the slot's index, falling back to the
	 * name's first instance. For a plain slot, emits the value at the index. The slot is then
	 * cleared in tempArrayNames so that repeats of these names add nothing.
	 */
	private void resolveLinkedParameter(String name, int foundCount,
										String[] tempArrayNames, int arrayIndex[],
										JobParameterList list,
										JobParameterList outputParameterList) {
	    	// remember this could be a job info link or a single parameter...deal with it.
 			if (tempArrayNames[foundCount]!=null){
	        	if (tempArrayNames[foundCount].startsWith("JOBINFO_LINK")){
	            	StringTokenizer tkn = new StringTokenizer(tempArrayNames[foundCount],",");
	            	while (tkn.hasMoreTokens()){
	                	String localName=tkn.nextToken();
	                	if (localName!=null && localName.length()!=0 && !localName.equals("JOBINFO_LINK")){
	                   		Parameter tempParm = list.GetParameter(localName,arrayIndex[foundCount]);
	                   		if (tempParm==null) tempParm=list.GetParameter(localName);
	                   		if (tempParm!=null){
	                        	outputParameterList.addElement(tempParm);
	                    	}
	                	}
	            	}
	        	}else{
	        		Parameter tempParm = list.GetParameter(name,arrayIndex[foundCount]);
	        		outputParameterList.addElement(tempParm);
	        	}
	        	// Clearing the working slot is what makes later occurrences of the same name
	        	// contribute nothing.
	        	tempArrayNames[foundCount]=null;
			}
	}
	
	// recursively walks every combination of indexes over the arrayed slots
	private void expandCombinations(int depth, int slots, int[] arrayMax, int arrayIndex[], String[] arrayNames, JobParameterList list, Vector<JobParameterList> compiledList){
		// Example: slots A with 2 instances and B with 3 give 6 variants, with index pairs (0,0),
		// (0,1), (0,2), (1,0) and so on.
		if (depth==slots){
			buildSubmissionVariant(arrayNames, arrayIndex, list, compiledList);
		}else{
		    for (int loop=0;loop<arrayMax[depth];loop++){
		    	arrayIndex[depth]=loop;
		    	expandCombinations(depth+1, slots, arrayMax, arrayIndex, arrayNames, list, compiledList);
		    	
		    }
		}
	}
	
	/**
	 * Same per-variant build as buildVariant, with a single slot table: unarrayed parameters are
	 * copied, and each slot contributes its current values once.
	 */
	private void buildSubmissionVariant(String[] arrayNames, int[] arrayIndex,
										JobParameterList list, Vector<JobParameterList> compiledList) {
		JobParameterList outputParameterList = new JobParameterList();
	    String[] tempArrayNames = new String[arrayNames.length];
	    for (int sloop=0;sloop<arrayNames.length;sloop++){
	    	tempArrayNames[sloop]=arrayNames[sloop];
	    }
	
	    // walk the parameterlist
	    for (int loop2=0;loop2<list.size();loop2++){
	    	// get the current Parameter
	        Parameter parameter=list.elementAt(loop2);
	        
	        // if we have already appended all the possibilities for this parm, skip it
	        String name = parameter.getName();
	    	int foundCount=findSlot(name,arrayNames);
	    	// if this parameter isnt one to be arrayed...just add it
	    	if (foundCount==-1){
				outputParameterList.addElement(parameter);
	    	}else{
	    		if (tempArrayNames[foundCount]!=null){
	            	if (tempArrayNames[foundCount].startsWith("JOBINFO_LINK")){
	                	StringTokenizer tkn = new StringTokenizer(tempArrayNames[foundCount],",");
	                	tempArrayNames[foundCount]=null;
	                	while (tkn.hasMoreTokens()){
	                    	String localName=tkn.nextToken();
	                    	if (localName!=null && localName.length()!=0 && !localName.equals("JOBINFO_LINK")){
	                       		Parameter tempParm = list.GetParameter(localName,arrayIndex[foundCount]);
	                       		if (tempParm==null) tempParm=list.GetParameter(localName);
	                       		if (tempParm!=null){
	                            	outputParameterList.addElement(tempParm);
	                        	}
	                    	}
	                	}
	            	}else{
	            		Parameter tempParm = list.GetParameter(name,arrayIndex[foundCount]);
	            		outputParameterList.addElement(tempParm);
	            		tempArrayNames[foundCount]=null;
	            	}
	    		}
		    }
	    }
	    compiledList.addElement(outputParameterList);
	}

	/**
	 * Moves used slots to the front, keeping their order, clears the rest and returns how many are
	 * used: [null, A, null, B] becomes [A, B, null, null] and returns 2. arrayIndex is not moved,
	 * because the expanders overwrite it before use.
	 */
	private int compactSlots(int[] arrayMax, String[] arrayNames) {
		int len=arrayMax.length;
		int newLen=0;
		for (int loop=0;loop<len;loop++){
			if (arrayNames[loop]!=null){
				if (newLen!=loop){
					arrayNames[newLen]=arrayNames[loop];
					arrayMax[newLen]=arrayMax[loop];
					arrayNames[loop]=null;
					arrayMax[loop]=0;
				}
				newLen++;
			}
		}
		return newLen;
	}

	/**
	 * For each JOBINFO_LINK parameter, empties the slots of the names it lists and adds one slot
	 * named JOBINFO_LINK followed by the value, so all linked names advance together. The slot's
	 * maximum is the count of the last listed name that had a slot, and a link whose names had no
	 * slots adds nothing. For example, link value A,B with A and B each twice replaces their two
	 * slots with JOBINFO_LINK,A,B, with maximum 2.
	 */
	private int fillLinkSlots(JobParameterList list, int[] arrayIndex,
			int[] arrayMax, String[] arrayNames, int count) {
		int totalParameters=list.size();
		for (int loop2=0; loop2<totalParameters;loop2++){
		    Parameter parameter=list.elementAt(loop2);
			String name = parameter.getName();
			if (name.equals("JOBINFO_LINK")){
				String value = parameter.getValue();
				StringTokenizer tkn = new StringTokenizer(value,",");
				int localCount=0;
				// Kill all the slots the linked parameters point to....
				while (tkn.hasMoreTokens()){
					String localName=tkn.nextToken();
					int foundCount=findSlot(localName, arrayNames);
					if (foundCount!=-1){
						localCount=arrayMax[foundCount];
						arrayNames[foundCount]=null;
						arrayIndex[foundCount]=0;
						arrayMax[foundCount]=0;
					}
				}
				// if there were slots, create a new linked slot to both....
				if (localCount!=0){
					// The trailing comma lets findSlot match the last name as well, as ,B,.
					arrayNames[count]=name+","+value+",";
					arrayIndex[count]=0;
					arrayMax[count]=localCount;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns the index of the slot named findName, or of a link slot whose text contains it
	 * between commas (for example, A is found in JOBINFO_LINK,A,B,), or -1 when it is absent.
	 * Empty slots are skipped.
	 */
	private int findSlot(String findName, String[] arrayNames) {
            int foundCount=-1;
            for (int loop2=0; loop2<arrayNames.length;loop2++){
                if (arrayNames[loop2] != null) {
                    if (findName.equals(arrayNames[loop2])) {
                        foundCount=loop2;
                        break;
                    }else{
                    	if (arrayNames[loop2].startsWith("JOBINFO_LINK")){
                        	if (arrayNames[loop2].indexOf(","+findName+",")!=-1){
                        		foundCount=loop2;
                        		break;
                        	}
                    	}
                    }
                }
            }
        return foundCount;
	}

	/**
	 * Code 3 with the job's user passes only that user's own connection or the internal ID. A job
	 * in state 0 or below is expanded and released; a started job gives errJobNotInLimbo.
	 */
	@Override
	public DMSResult KickOffJob(
		      ConnectionID	pcnx,
		      JobID			pjbid)
			{
			logger.info("KickOffJob(" + pcnx + "," + pjbid + ")");
			DMSResult result = checkUserPrivileges(pcnx, 3, getJobUser(pjbid));
			
			if (result.equals(DMSResult.errNone))
		    	{
		    	// Is this a valid job ID?
		    	JobInfo	jbif = new JobInfo();
		    	int		jbifi = lookUpJob(pjbid, jbif);
		    	if (jbifi >= 0)
		    		{
		    		if (jbif.getState() <= 0)
		    			{
						result = reallyKickOffJob(jbif, jbifi);
		    			}
		    		else result = DMSResult.errJobNotInLimbo;
		    		}
		    	else
		    	if (jbifi == -1)
		    		result = DMSResult.errUnknownJobID;
		    	else
		    	if (jbifi == -2)
		    		result = DMSResult.errJobDuplicateID;
		    	}
		    return result;
			}
	
	/**
	 * Expands the job's stored parameters into every combination of its repeated names, one
	 * sub-job each, then turns the job into a batch parent as kickOffBatchJob does. Repeated names
	 * multiply: A twice and B three times give six sub-jobs, while names tied by JOBINFO_LINK
	 * advance together and count once. Without a parameter record, a single sub-job is submitted
	 * with no parameters.
	 */
	private DMSResult reallyKickOffJob(JobInfo pjbif, int jbifi) {
		logger.info("ReallyKickOffJob(" + pjbif + "," + jbifi + ")");
		JobID id = pjbif.getID();
		JobParameterList list = new JobParameterList();
		int paramIndex = lookUpJobParameters(id, list);
		
		JobID id2 = stripBatchPrefix(id);
		
		String serviceName = null, user = null, consumer = null, preferredProvider = null;
		boolean ignoreResults = false;

	    serviceName = pjbif.getService();
	    user = pjbif.getUser();
	    consumer = pjbif.getConsumer();
	    preferredProvider = pjbif.getPreferredProvider();
	    ignoreResults = pjbif.getIgnoreResults();
	    
		DMSResult result = DMSResult.errNone;

	    int arrayParameters = 0;
	    int[] arrayIndex = null;
	    int[] arrayMax = null;
	    String[] arrayNames = null;
	    Vector compiledList=new Vector();
	    
	    if (paramIndex == -1){
			compiledList.addElement(null);
	    }else{
		    int profileIndex=0;
		    arrayParameters=list.size();
		    arrayIndex = new int[arrayParameters];
		    arrayMax = new int[arrayParameters];
		    arrayNames = new String[arrayParameters];
	
		    for (int loop=0; loop<list.size();loop++){
		        Parameter parameter=list.elementAt(loop);
		        String name = parameter.getName();
		        if (!name.equals("JOBINFO_LINK")){
		        		// if we havent already cataloged it....
			        if (findSlot(name, arrayNames)==-1){
			        	// is the parameter done (i.e. the old one...choosing for
			        	// one parameter)
			        	if (!parameter.getCanBeArray()){
				        	int arrayCount=list.CountInstances(name);
				        	// if the max. is CountInstances(i'th variable)-1 then we can use the
				        	// length of each array as the boundary for each parameter substitution
				        	if (arrayCount>1){
				        		arrayNames[profileIndex]=name;
				        		arrayIndex[profileIndex]=0;
			                    arrayMax[profileIndex]=arrayCount;
			                    profileIndex++;
				        	}
			        	}
			    	}
		        }
		    }
		    profileIndex=fillLinkSlots(list, arrayIndex, arrayMax, arrayNames, profileIndex);
		    
		    // at this point, if max==1, we have the same list as the original
		    int max=1;
		    for (int loop2=0; loop2<profileIndex;loop2++){
		        // The product of the slot maxima is the number of sub-jobs expandCombinations will
		        // build.
		        if (arrayNames[loop2] != null) max*=arrayMax[loop2];
		    }
		    if (max==1){
				compiledList.addElement(list);
		    }else{
		    	profileIndex=compactSlots(arrayMax, arrayNames);
		    	expandCombinations(0, profileIndex, arrayMax, arrayIndex, arrayNames, list, compiledList);
		    }
	    }
	    
		JobParameterList output = new JobParameterList();
		output.setJobID(id);
	    for(int loop2=0;loop2<compiledList.size();loop2++){
	    	JobParameterList subJobParams = (JobParameterList) compiledList.elementAt(loop2);
	    	
			id2 = nextJobID(id2);
			JobInfo jbif = new JobInfo();
			jbif.setConsumer(consumer);
			jbif.setUser(user);
			jbif.setIgnoreResults(ignoreResults);
			jbif.setPreferredProvider(preferredProvider);
			jbif.setBatchID(id);
		
			if (subJobParams!=null)subJobParams.setJobID(id2);
			result=submitSingleJobDefault(user, consumer, serviceName, jbif, subJobParams, true, id2);
			if (result.equals(DMSResult.errNone)){
				Parameter parameter = new Parameter("SubJobID");
				parameter.setType(ParameterType.kString);
				parameter.setValue(id2.toString());
				output.addElement(parameter);
			}
	    }
		pjbif.setService(BATCH_SERVICE);
		pjbif.setPreferredProvider(null);
		pjbif.setPriority(0);
		pjbif.setIgnoreResults(false);
		
		result = changeJobState(pjbif, jbifi, 1, false);

	    if (paramIndex!=-1){
		    try {
				iStore.DeleteRecord(10, paramIndex);
			}catch(BrokerStoreException bsex){
				logger.log(Level.SEVERE, bsex.getMessage(), bsex);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
			}
	    }

	    if (result.equals(DMSResult.errNone) && output.size()>0){
		    try {
				iStore.AddRecord(10, output);
			}catch(BrokerStoreException bsex){
				logger.log(Level.SEVERE, bsex.getMessage(), bsex);
				result = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
			}
	    }
        
	    if (result.equals(DMSResult.errNone)){
	        result = moveBatchJobsToQueued(pjbif, id);
	    }
	    
	    return result;
	}

    /**
     * Returns the user who owns the job, or null when no record has the ID; privilege checks
     * compare it with the caller's name.
     */
    private String getJobUser(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        if (jbifi != -1) {
            rc = jobInfo.getUser();
        }
        return rc;
    }

    /**
     * Returns the job's provider, used by DeleteJob's provider check; null when no record has the
     * ID.
     */
    private String getJobProvider(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        if (jbifi != -1) {
            rc = jobInfo.getProvider();
        }
        return rc;
    }

    /**
     * Returns the job's service, used by DeleteJob's provider check; null when no record has the
     * ID.
     */
    private String getJobService(JobID pjbid) {
        JobInfo jobInfo = null;

        String rc = null;
        jobInfo = new JobInfo();
        int jbifi = lookUpJob(pjbid, jobInfo);
        if (jbifi != -1) {
            rc = jobInfo.getService();
        }
        return rc;
    }

    /**
     * Returns the provider name stored with the connection; AcceptRequests stamps it on the
     * claimed job.
     */
    private String getConnectionProvider(ConnectionID conID) {
    	ConnectionInfo2 info = new ConnectionInfo2();
    	LookUpConnection(conID, info);
        return info.getConnectionInfo().getProvider();
    }

    // sorts the jobs between the offsets by priority, then by submit time
    private void sortJobsByPriority(Vector<JobInfo> jobVector, int startOffset,
            int endOffset) {
        // Offsets are inclusive and clamped to the vector, and an empty range returns at once.
        // Lower priority numbers come first, with ties broken by earlier submit time, so
        // priorities 3, 1, 2 end up as 1, 2, 3. Every pair is compared and swapped in place, so
        // the work grows with the square of the range length.
        if (jobVector.size() <= 0 || endOffset <= startOffset) {
            return;
        }

        if (startOffset < 0) {
            startOffset = 0;
        }
        if (endOffset >= jobVector.size()) {
            endOffset = jobVector.size() - 1;
        }

        for (int i = startOffset; i < endOffset; ++i) {
            for (int j = i + 1; j <= endOffset; ++j) {
                JobInfo jif1 = jobVector.elementAt(i);
                JobInfo jif2 = jobVector.elementAt(j);

                int pri1 = jif1.getPriority();
                int pri2 = jif2.getPriority();

                java.util.Date date1 = jif1.getSubmitTime();
                java.util.Date date2 = jif2.getSubmitTime();

                if (pri2 < pri1 || (pri1 == pri2 && date2.before(date1))) {
                    jobVector.setElementAt(jif2, i);
                    jobVector.setElementAt(jif1, j);
                }
            }
        }
    }

    /**
     * The string -1 parses to a negative limit, which means no limit.
     */
    @Override
    public DMSResult	ListRequests(
	      ConnectionID			pcnx,
	      Vector<JobID>			pvct)
		{
		return ListRequests(pcnx, pvct, "-1");
		}

    // handle the case where a wildcard (*) has been supplied
	// for the preferred provider.
    private boolean matchesWildcardProvider(String desiredProvider, String callingProvider){
    	// Each * becomes .* and the whole provider name must match, so Enc* matches Encoder7 but
    	// not MyEnc. Other characters keep their regular expression meaning.
    	String desiredPattern=desiredProvider.replace("*", ".*");
    	boolean r=callingProvider.matches(desiredPattern);
    	logger.info("handleWildcardProvider - desiredProvider="+desiredProvider+","+"desiredPattern"+desiredPattern+","
    			+"callingprovider="+callingProvider+",r="+r);
    	return r;
    }

	
	/**
	 * Providers only (code 4). Lists the IDs of state 1 jobs in the provider's service that have
	 * no preferred provider, or that prefer this provider by name or wildcard. Preferred jobs go
	 * to the front, and each group is sorted by priority unless the SQL store supplied the
	 * records. A null or empty count means no limit, and the limit counts kept jobs. An empty
	 * result gives errNoJobs.
	 */
	@SuppressWarnings("unchecked")
	public DMSResult ListRequests(ConnectionID id, Vector<JobID> jobIDs, String requestsCount)
	{
		logger.fine("ListRequests(" + id + "," + jobIDs + "," + requestsCount + ")");
		// requestsCount is parsed as a result limit; null or empty means no
		// limit (-1).
		DMSResult res = checkPrivileges(id, 4);
		if (res.equals(DMSResult.errNone))
		{
			try
			{
				if (iStore != null)
				{
					int max_number_of_results = -1;
					if ((requestsCount != null) && (requestsCount.length() > 0))
					{
						// A non-numeric count throws NumberFormatException, which is caught below
						// and returned as a database error.
						max_number_of_results = Integer.parseInt(requestsCount);
					}
					ConnectionInfo2 connectionInfo2 = new ConnectionInfo2();
					int iConnectionIndex = LookUpConnection(id, connectionInfo2);
					ConnectionInfo connectionInfo = connectionInfo2.getConnectionInfo();
					if (iConnectionIndex != -1)
					{
						String thisProvider = connectionInfo.getProvider();
						String serviceName = null;
						
						dbJobInfo jobQueryRecord = new dbJobInfo();
						// The example record asks for state 1 jobs only.
						jobQueryRecord.setState(1);
						
						if (connectionInfo.getType() == TYPE_PROVIDER)
						{
							serviceName = connectionInfo.getService();
							jobQueryRecord.setService(serviceName);
						}
						BrokerStoreRecord[] records = null;
						if (iStore instanceof SQLBrokerStore)
						{
							SQLBrokerStore sbs = (SQLBrokerStore) iStore;
							// The stored procedure takes the service name and returns the
							// candidate records itself.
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
										// insertElementAt keeps the preferred jobs in the order
										// they were met, ahead of all others.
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
									// With no preferred jobs, prefIndex - 1 is -1 and the first
									// call returns at once.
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
				res = new DMSResult(DMSResult.errDatabaseError.toString() + e.toString());
			}
		}
		return res;
	}

	/**
	 * A provider claims a queued job. Only a job in state 1 moves to 2, stamped with the
	 * provider's name and notified. The method is synchronized, so two claims on this broker
	 * cannot both see state 1. The job's parameters are copied into jobParameterList before the
	 * state check.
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
			// lookUpJob overwrites the caller's jobInfo with the stored record.
			int iJobIndex = lookUpJob(jobID, jobInfo);
			lookUpJobParameters(jobID, jobParameterList);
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

	/**
	 * Returns -1 for stores other than the SQL store.
	 */
	public int CountJobs()
	{
		int count = -1;
		if (iStore instanceof SQLBrokerStore) {
			SQLBrokerStore sbs = (SQLBrokerStore) iStore;
			count = sbs.spCountJobs();
		}
		return count;
	}
    
	/**
	 * Auto-purges through the SQL store's procedure. Returns -1 for other stores or on error, and
	 * tells UI listeners the list changed only when something was removed.
	 */
	public int PurgeJobs(int purgeDaysThreshold, int maxResultCount)
	{
		int purge = -1;
		LogTimer timer = newTimer();
		if (iStore instanceof SQLBrokerStore)
		{
			try
			{
				SQLBrokerStore sbs = (SQLBrokerStore) iStore;
				purge = sbs.spAutoPurgeJobs(purgeDaysThreshold, maxResultCount);
				if (purge > 0)
					this.queueInfoUpdate("JobListChanged");
			}
			catch (BrokerStoreException e)
			{
				Log("Broker.PurgeJobs ERROR: ", e);
			}
		}
		logElapsedTimeNoConnection("PurgeJobs("+purge+")", timer);
		return purge;
	}
	
	
	/**
	 * Replaces the job's result record in table 11 by deleting and adding it under jobId. A failed
	 * delete is reported, but the add is still attempted.
	 */
	private DMSResult updateJobResults(JobID jobId, JobParameterList jobResults)
	{
		DMSResult sRes = DMSResult.errNone;
		int iJobParameterIndex = loadJobParameters(jobId, null);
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
		return sRes;
	}
	
	/**
	 * For a JobInfo2 record with retries left, decrements the count, sets the job's priority to
	 * its retry priority and returns true. For example, Retry 2 lets the first two failures
	 * requeue the job, leaving counts 1 and then 0, and the third failure ends it. Other JobInfo
	 * types never retry.
	 */
	boolean decrementNumOfRetry(JobInfo jobInfo)
	{
		boolean retryJob = false;
		logger.info("decrementNumOfRetry(" + jobInfo +")");
		if (jobInfo instanceof JobInfo2)
		{
			logger.info("decrementNumOfRetry info is JobInfo2");
			JobInfo2 ji2 = (JobInfo2) jobInfo;
			SimpleInteger num = ji2.getNumOfRetry();
			// num is changed in place on the record's JobInfo2, so the lower count travels with
			// storeInfo into changeJobState.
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
	
	
	/**
	 * A provider reports the end of a job. The provider and service from jobInfo are passed along,
	 * but code 4 only needs a provider connection. A missing ID in jobInfo is taken from jobID.
	 */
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
			// Queries all records with the ID so that submitResultsHelper can detect duplicates.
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

	/**
	 * Once the results are stored: no error completes the job; User Abort requeues it in state 1;
	 * an error with retries left requeues it; otherwise the job is set to 4 with the reported
	 * error and status. Requeued jobs lose their provider so any provider can claim them. Any
	 * record count other than one goes to repairDuplicateJob.
	 */
	protected DMSResult submitResultsHelper(JobID jobID, JobInfo jobInfo, JobParameterList jobParameterList,
			BrokerStoreRecord[] records)
	{
		DMSResult res;
		if (records.length == 1)
		{
			DMSBase object = records[0].GetXMLDoc();
			logger.info("getXMLDoc returned " + object.getClass().getSimpleName());
			JobInfo storeInfo = (JobInfo) records[0].GetXMLDoc();
			// Results are accepted only from a job in state 2. The parameters are stored before
			// any state change; when that fails the job stays in state 2 and the error is returned.
			if (storeInfo.getState() == 2)
			{
				res = updateJobResults(jobID, jobParameterList);
				if (!res.equals(DMSResult.errNone))
				{
					return res;
				}
				if (jobInfo.getJobError() == null ||  jobInfo.getJobError().equals(""))
				{
					res = changeJobState(storeInfo, records[0].GetRecID(), STATE_COMPLETE, true);
				}
				else
				{
					// User Abort requeues the job without using up a retry.
					if (jobInfo.getJobError().equals("User Abort"))
					{
						// user abort: put the job back on the queue
						storeInfo.setProvider(null);
						res = changeJobState(storeInfo, records[0].GetRecID(), 1, true);
					}
					else if (decrementNumOfRetry(storeInfo))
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
						res= changeJobState(storeInfo, records[0].GetRecID(), STATE_ERROR, true);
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

	/**
	 * Users only (code 2). Lists every job in state 3 and then every job in state 4, not just the
	 * caller's own; an empty list gives errNoJobs.
	 */
	@Override
	public DMSResult ListResults(ConnectionID id, Vector<JobID> jobIDs) 
	{
		logger.info("ListResults(" + id + "," + jobIDs + ")");
		DMSResult res = checkPrivileges(id, 2);
		if (res.equals(DMSResult.errNone))
		{
			try
			{
				dbJobInfo jobQueryRecord = new dbJobInfo();
				jobQueryRecord.setState(STATE_COMPLETE);
				BrokerStoreRecord[] records = iStore.GetRecords(0, jobQueryRecord, null);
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
				jobQueryRecord = new dbJobInfo();
				jobQueryRecord.setState(STATE_ERROR);
				records = iStore.GetRecords(0, jobQueryRecord, null);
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


	/**
	 * The job's user takes delivery of a finished job: the result parameters are loaded, and the
	 * job moves to 1000, which also covers a job already in 1000. Unfinished jobs give
	 * errJobNotFinished. A null jobInfo, a null id or an unknown job gives errUnknownJobID.
	 */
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
							if ((existingState == STATE_ERROR)
									|| (existingState == STATE_COMPLETE)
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

	/**
	 * Maps each ID to its state name, or to ? when GetJobInfo fails. State 1000 reads as the error
	 * or complete name depending on the job error. Always returns errNone.
	 */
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
				if (jobInfo.getState() == 1000)
				{
					JobError je = jobInfo.getJobError();
					if ((je != null) && (!je.equals("")))
					{
						jobInfo.setState(STATE_ERROR);
					}
					else
					{
						jobInfo.setState(STATE_COMPLETE);
					}
				}
				states.put(jobId, jobInfo.getStateName());
			}
			else
			{
				states.put(jobId, "?");
			}
		}
		return DMSResult.errNone;
	}

	/**
	 * Query by example: the fields set in jobInfo select the job records. A null record array
	 * gives errNoJobs, while an empty array gives errNone.
	 */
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
	
	
	/**
	 * Any valid connection. The connection is looked up again, so the internal ID, which
	 * LookUpConnection reports as -1, gets errBadConnectionID here.
	 */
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
	
	/**
	 * Like ListJobs, but returns copies of the matching JobInfo records; GetRecords is given
	 * dbJobInfo field 13 as its field list.
	 */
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
	
	/**
	 * state is parsed as an integer job state. The SQL store filters by it in a stored procedure
	 * that also reports the count. Other stores fetch all matching records; for states 3 and 4
	 * they keep jobs in that state plus accepted (1000) jobs that ended the same way, and for any
	 * other state they keep all. One count string is appended to retrivedSmallJobsCount per call.
	 */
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
				int stateValue = Integer.parseInt(state);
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
							jobInfo.setState(stateValue);
							Vector n = new Vector();
							// n receives the job count as its first element, and that many records
							// are copied.
							BrokerStoreRecord[] records = sbs.spSmallJobsList(0, new dbJobInfo(jobInfo, false), fieldNames, n);
							int jobCount = 0;
							if (!n.isEmpty())
								jobCount = ((Integer) n.elementAt(0)).intValue();
							if (records != null) {
								if (jobCount > 0) {
									for (int i = 0; i < jobCount; i++) {
										JobInfo theJob = new JobInfo();
										theJob.copy(records[i].GetXMLDoc());
										listOfSmallJobs.addElement(theJob);
									}
									retrivedSmallJobsCount.addElement(Integer.toString(jobCount));	
									sr = DMSResult.errNone;
								}
								else {
									retrivedSmallJobsCount.addElement("0");	
									sr = DMSResult.errNoJobs;
								}
							} 
							else {
								retrivedSmallJobsCount.addElement("0");	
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
									if ( ( stateValue == STATE_ERROR ) ||
										  ( stateValue == STATE_COMPLETE ) )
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
													
													if(((iIsError != 0) && (stateValue == STATE_ERROR)) || 
															((iIsError == 0) && (stateValue == STATE_COMPLETE)))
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
									retrivedSmallJobsCount.addElement(Integer.toString(numJobs));	
								}
								else {
									numJobs = 0;
									retrivedSmallJobsCount.addElement(Integer.toString(numJobs));	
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
								retrivedSmallJobsCount.addElement("0");	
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
		
		logger.info("Leaving ListJobsInfoSmall() " + sr.toString()+" returning "+iCount+" jobs");

		return sr;
	}

	/**
	 * Deletes each ID with DeleteJob and records each result under its ID; always returns errNone.
	 */
	public DMSResult DeleteJobs(ConnectionID id, Vector<String> jobList, HashMap<String,DMSResult> errors) {
		logger.info("DeleteJobs(" + id + "," + jobList + "," + errors + ")");
		String job;
		JobID jobID;
		DMSResult res;
		for (int i = 0; i < jobList.size(); i++) {
			job = jobList.get(i);
			jobID = new JobID(job);
			res = this.DeleteJob(id, jobID);
			errors.put(job, res);
		}
		return DMSResult.errNone;
	}


	/**
	 * The job's user, an administrator or, through code 4, any provider connection may delete a
	 * job. Jobs in state 2 cannot be deleted. After deletion, a copy marked with state 99 is
	 * queued for UI listeners. An empty or null ID gives errUnknownJobID.
	 */
	@Override
	public DMSResult DeleteJob(ConnectionID connectionID, JobID jobID) {
		logger.info("DeleteJobs(" + connectionID + "," + jobID + ")");
		DMSResult result;
		if (jobID != null && jobID.iID != null && jobID.iID.length() > 0) {
			result = checkUserPrivileges(connectionID, 5, getJobUser(jobID));
			if (!result.equals(DMSResult.errNone)) {
				result = checkProviderServicePrivileges(connectionID, 4,
						getJobProvider(jobID), getJobService(jobID));
			}
			if (result.equals(DMSResult.errNone)) {
				try {
					ConnectionInfo2 li = new ConnectionInfo2();
					LookUpConnection(connectionID, li);
					ConnectionInfo ci = li.getConnectionInfo();
					boolean isAdmin = isAdministrator(ci);
					if (ci != null) {
						logger.info("DeleteJob by "+ ci.getUserName());

					}
					// Only an administrator may pass "ALL", in any letter case, and it purges
					// every job through the SQL store. This cast needs iStore to be a
					// SQLBrokerStore.
					if (isAdmin && jobID.iID.equalsIgnoreCase("ALL")) {
						int rowsDeleted = 0;
						rowsDeleted = ((SQLBrokerStore) iStore).spPurgeJobs(0,
								null, null);
						if (rowsDeleted == 0) {
							result = DMSResult.errNoJobs;
						} else {
							result = DMSResult.errNone;
						}
						Log("Delete result: " + result.toString()
								+ " No. of Deleted Rows: " + rowsDeleted);
					} else {
						int rowsDeleted = 0;
						int index = 0;
						JobInfo info = new JobInfo();
						index = lookUpJob(jobID, info);
						if (index == -1) {
							result = DMSResult.errUnknownJobID;
						} else if (index == -2) {
							repairDuplicateJob(jobID);
							result = DMSResult.errJobDuplicateID;
						} else {
							int state = 0;
							state = info.getState();
							// A job in state 2 is being processed and is refused with
							// errJobProcessing.
							if (state != 2) {
								if (iStore instanceof SQLBrokerStore) {
									rowsDeleted = ((SQLBrokerStore) iStore)
											.spDeleteJob(jobID.iID);
								} else {
									iStore.DeleteRecord(0, index);
									rowsDeleted = 1;
								}
								if (rowsDeleted == 0) {
									result = DMSResult.errNoJobs;
								} else {
									result = DMSResult.errNone;
								}
								if (result != DMSResult.errDatabaseError) {
									// 99 is set only on the queued copy; the record itself is
									// already gone.
									info.setState(99);
									queueInfoUpdate(info);
								}
								Log("Delete result: " + result.toString()
										+ " No. of Deleted Rows: "
										+ rowsDeleted);
							} else {
								result = DMSResult.errJobProcessing;
							}
						}
					}
				} catch (BrokerStoreException e) {
					Log("Delete Exception = ", e);
					result = new DMSResult(DMSResult.errDatabaseError.toString()
							+ e.toString());
				}
			}
		} else {
			result = DMSResult.errUnknownJobID;
		}
		return result;
	}

	/**
	 * tag names the user whose jobs are purged. Code 5 lets that user or an administrator through,
	 * and a null tag purges every user's jobs, for an administrator only. The SQL store takes
	 * state directly. Otherwise flags 8, 1, 2 and 4 map to the bits 0x40, 0x2, 0x88 and 0x110
	 * tested by JobInfo.testState, so flags 3 give 0x8A. Matching jobs, optionally of one service,
	 * are deleted along with their records in tables 10 and 11.
	 */
	@Override
	public DMSResult PurgeJobs(ConnectionID connectionID, String tag,
			String serviceName, int state) {
		logger.info("PurgeJobs(" + connectionID + "," + tag + ","
				+ serviceName + "," + state + ")");
		DMSResult result;
		int rowsDeleted = 0;
		LogTimer timer = newTimerForConnection("PurgeJobs", connectionID);
		result = checkUserPrivileges(connectionID, 5, tag);
		if (result.equals(DMSResult.errNone)) {
			try {
				ConnectionInfo2 li = new ConnectionInfo2();
				LookUpConnection(connectionID, li);
				boolean isAdmin = isAdministrator(li.getConnectionInfo());
				if (iStore instanceof SQLBrokerStore) {
					if (tag != null || (tag == null && isAdmin)) {
						rowsDeleted = ((SQLBrokerStore) iStore)
								.spPurgeJobs(state, serviceName, tag);
					}
					if (rowsDeleted == 0) {
						result = DMSResult.errNoJobs;
					} else {
						result = DMSResult.errNone;
					}
					Log("Purge result: " + result.toString()
							+ " No. of Deleted Rows: " + rowsDeleted);
				} else {
					// Map the purge flags onto the job state bit mask.
					int stat = 0;
					if ((state & 8) != 0) {
						stat |= 0x40;
					}
					if ((state & 1) != 0) {
						stat |= 2;
					}
					if ((state & 2) != 0) {
						stat |= 0x88;
					}
					if ((state & 4) != 0) {
						stat |= 0x110;
					}
					BrokerStoreRecord recs[] = iStore.AllRecords(0, null);
					if (recs == null) {
						result = DMSResult.errNoJobs;
					} else {
						int rows = recs.length;
						// mask counts the records kept for deletion; each rejected record is
						// nulled and not counted.
						int mask = rows;
						Vector<JobID> jids = new Vector<JobID>(rows);
						for (int i = 0; i < rows; i++) {
							JobInfo val = (JobInfo) recs[i].GetXMLDoc();
							if (val != null && val.testState(stat)
									&& ((tag != null && tag.equals(val
											.getUser())) || (tag == null && isAdmin))) {
								if (serviceName == null || serviceName.equals(val.getService())) {
									jids.addElement(val.getID());
									continue;
								}
							}
							recs[i] = null;
							mask--;
						}
						if (mask > 0) {
							int j = 0;
							int array[] = new int[mask];
							for (int i = 0; i < rows; i++) {
								if (recs[i] != null) {
									array[j++] = recs[i].GetRecID();
								}
							}
							iStore.DeleteRecords(0, array);
							result = DMSResult.errNone;
						} else {
							result = DMSResult.errNoJobs;
						}
						// Remove the parameter records that belong to the purged jobs.
						int tableNames[] = (new int[] { 10, 11 });
						int jobsToPurge = jids.size();
						if (jobsToPurge > 0) {
							for (int i = 0; i < tableNames.length; i++) {
								BrokerStoreRecord recs2[] = iStore.AllRecords(
										tableNames[i], null);
								if (recs2 != null) {
									int rows2 = recs2.length;
									int array[] = new int[jobsToPurge];
									int numRows = 0;
									// Each parameter or result record is matched against every
									// purged ID; array has room for one entry per purged job.
									for (int j = 0; j < rows2; j++) {
										for (int k = 0; k < jobsToPurge; k++) {
											JobID jid = jids
													.elementAt(k);
											JobParameterList val = (JobParameterList) recs2[j]
													.GetXMLDoc();
											if (jid.toString().equals(
													val.getJobID().toString())) {
												array[numRows++] = recs2[j]
														.GetRecID();
												break;
											}
										}
									}
									if (numRows > 0) {
										iStore.DeleteRecords(tableNames[i],
												array);
										result = DMSResult.errNone;
									}
								}
							}
						}
					}
				}
			} catch (BrokerStoreException e) {
				Log("Purge Exception = ", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		// UI listeners are told the job list changed in every case, even when the privilege check
		// failed.
		queueInfoUpdate("JobListChanged");
		logElapsedTime("PurgeJobs(" + rowsDeleted + ")", timer);
		return result;
	}

	/**
	 * Purge without a connection. The SQL store's procedure takes the arguments directly.
	 * Otherwise only jobs of user userGroup match, so a null userGroup purges nothing; the flag
	 * mapping and the parameter cleanup are the same as in the connection form.
	 */
	public DMSResult PurgeJobs(String userGroup, String serviceName, int state) {
		logger.info("PurgeJobs(" + userGroup + "," +
				 serviceName + "," + state + ")");
		DMSResult result;
		int rowsDeleted = 0;
		LogTimer timer = newTimer();
		try {
			if (iStore instanceof SQLBrokerStore) {
				rowsDeleted = ((SQLBrokerStore) iStore).spPurgeJobs(state,
						serviceName, userGroup);
				if (rowsDeleted == 0) {
					result = DMSResult.errNoJobs;
				} else {
					result = DMSResult.errNone;
				}
				Log("Purge result: " + result.toString()
						+ " No. of Deleted Rows: " + rowsDeleted);
			} else {
				int i;
				// Map the purge flags onto the job state bit mask.
				int stat = 0;
				if ((state & 8) != 0) {
					stat |= 0x40;
				}
				if ((state & 1) != 0) {
					stat |= 2;
				}
				if ((state & 2) != 0) {
					stat |= 0x88;
				}
				if ((state & 4) != 0) {
					stat |= 0x110;
				}
				BrokerStoreRecord[] recs = iStore
						.AllRecords(0, null);
				if (recs == null) {
					result = DMSResult.errNoJobs;
				} else {
					int rows = recs.length;
					int mask = rows;
					Vector<JobID> jids = new Vector<JobID>(rows);
					for (i = 0; i < rows; i++) {
						JobInfo val = (JobInfo) recs[i]
								.GetXMLDoc();
						if (val == null || !val.testState(stat)
								|| userGroup == null || !userGroup.equals(val.getUser())
								|| serviceName != null
								&& !serviceName.equals(val.getService())) {
							recs[i] = null;
							mask--;
						} else {
							jids.addElement(val.getID());
						}
					}
					if (mask > 0) {
						int array[] = new int[mask];
						for (i = 0, mask = 0; i < rows; i++) {
							if (recs[i] != null) {
								array[mask++] = recs[i].GetRecID();
							}
						}
						iStore.DeleteRecords(0, array);
						result = DMSResult.errNone;
					} else {
						result = DMSResult.errNoJobs;
					}
					// Remove the parameter records that belong to the purged jobs.
					int tableNames[] = (new int[] { 10, 11 });
					int k = jids.size();
					if (k > 0) {
						for (i = 0; i < tableNames.length; i++) {
							BrokerStoreRecord recs2[] = iStore
									.AllRecords(tableNames[i], null);
							if (recs2 != null) {
								int rows2 = recs2.length;
								int array[] = new int[k];
								int numRows = 0;
								for (int j = 0; j < rows2; j++) {
									for (int l = 0; l < k; l++) {
										JobID jid = jids
												.elementAt(l);
										JobParameterList val = (JobParameterList) recs2[j]
												.GetXMLDoc();
										if (jid.toString().equals(
												val.getJobID().toString())) {
											array[numRows++] = recs2[j]
													.GetRecID();
											break;
										}
									}
								}
								if (numRows > 0) {
									iStore.DeleteRecords(
											tableNames[i], array);
									result = DMSResult.errNone;
								}
							}
						}
					}
				}
			}
		} catch (BrokerStoreException e) {
			Log("Purge Exception = ", e);
			result = new DMSResult(DMSResult.errDatabaseError.toString()
					+ e.toString());
		}
		queueInfoUpdate("JobListChanged");
		logElapsedTimeNoConnection("PurgeJobs(" + rowsDeleted + ")", timer);
		return result;
	}

	/**
	 * Cancels each ID with CancelJob and records each result under its ID; always returns errNone.
	 */
	public DMSResult CancelJobs(ConnectionID connectionID, Vector<String> jobIDs,
			HashMap<String, DMSResult> candidates) {
		logger.info("CancelJobs(" + connectionID + "," +
				 jobIDs + "," + candidates + ")");
		for (int i = 0; i < jobIDs.size(); i++) {
			String jId = jobIDs.get(i);
			candidates.put(jId, CancelJob(connectionID, new JobID(jId)));
		}
		return DMSResult.errNone;
	}

	/**
	 * The job's user or an administrator may cancel a job in state 0, 1 or 2. A job not yet
	 * claimed, or claimed without a provider, goes straight to 6. A claimed job sends a CANCEL_JOB
	 * message to its provider with the job ID as body, plus a provider notification. If that
	 * provider is not connected the job moves to 6 at once; otherwise AcceptMessage moves it when
	 * the provider accepts.
	 */
	@Override
	public DMSResult CancelJob(ConnectionID connectionID, JobID jobID) {
		logger.info("CancelJobs(" + connectionID + "," +
				 jobID + ")");
		DMSResult result = checkUserPrivileges(connectionID, 5,
				getJobUser(jobID));
		if (result.equals(DMSResult.errNone)) {
			// Stays errCantCancel for any state other than 0, 1 or 2, and when sending the cancel
			// message throws; a failed send returns its own error.
			result = DMSResult.errCantCancel;
			JobInfo info = new JobInfo();
			int index = lookUpJob(jobID, info);
			if (index == -1) {
				result = DMSResult.errUnknownJobID;
			} else if (index == -2) {
				repairDuplicateJob(jobID);
				result = DMSResult.errJobDuplicateID;
			} else {
				int state = 0;
				state = info.getState();
				if (state == 1 || state == 0 || state == 2) {
					if (state == 2) {
						String provider = info.iProvider;
						if (provider != null) {
							try {
								Recipient recipient = Recipient
										.createProviderRecipient(info.iService,
												provider);
								MessageInfo message = new MessageInfo();
								message.setType(MessageType.CANCEL_JOB);
								message.setBody(jobID.toString());
								message.setTo(recipient);
								message.setBody(jobID.toString());
								result = this.SubmitMessage(
										connectionID, recipient, message);
								queueProviderNotification(provider, 2);
								if (!isServiceProviderConnected(info.iService,
										provider)) {
									result = changeJobState(info, index, 6,
											true);
								}
							} catch (Exception e) {
								Log("Exception in Canceljob Request", e);
							}
						} else {
							result = changeJobState(info, index, 6, true);
						}
					} else {
						result = changeJobState(info, index, 6, true);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Requeues to state 1 a job in state 6 or 4, or in 1000 with an error, and notifies its last
	 * provider with count 3. Cleanly finished jobs and active ones give errCantRestart.
	 */
	@Override
	public DMSResult RestartJob(ConnectionID connectionID, JobID jobID) {
		logger.info("RestartJob(" + connectionID + "," +
				 jobID + ")");
		DMSResult result = checkUserPrivileges(connectionID, 5,
				getJobUser(jobID));
		if (result.equals(DMSResult.errNone)) {
			JobInfo info = new JobInfo();
			int index = lookUpJob(jobID, info);
			if (index == -1) {
				result = DMSResult.errUnknownJobID;
			} else if (index == -2) {
				repairDuplicateJob(jobID);
				result = DMSResult.errJobDuplicateID;
			} else {
				int state = 0;
				state = info.getState();
				String provider = info.iProvider;
				if (state == 6 || state == STATE_ERROR) {
					result = changeJobState(info, index, 1, true);
					queueProviderNotification(provider, 3);
				} else if (state == 1000) {
					JobError ie = info.getJobError();
					if (ie != null && !ie.equals("")) {
						result = changeJobState(info, index, 1, true);
						queueProviderNotification(provider, 3);
					} else {
						result = DMSResult.errCantRestart;
					}
				} else {
					result = DMSResult.errCantRestart;
				}
			}
		}
		return result;
	}

	/**
	 * The job's user or an administrator may pause a job in state 0, 1 or 2, which moves it to 5;
	 * other states give errCantPause.
	 */
	@Override
	public DMSResult PauseJob(ConnectionID connectionID, JobID jobID) {
		logger.info("PauseJob(" + connectionID + "," +
				 jobID + ")");
		DMSResult result = checkUserPrivileges(connectionID, 5,
				getJobUser(jobID));
		if (result.equals(DMSResult.errNone)) {
			result = DMSResult.errCantPause;
			JobInfo info = new JobInfo();
			int index = lookUpJob(jobID, info);
			if (index == -1) {
				result = DMSResult.errUnknownJobID;
			} else if (index == -2) {
				repairDuplicateJob(jobID);
				result = DMSResult.errJobDuplicateID;
			} else {
				int state = 0;
				state = info.getState();
				if (state == 1 || state == 0 || state == 2) {
					result = changeJobState(info, index, STATE_PAUSED, true);
				}
			}
		}
		return result;
	}

	/**
	 * Only a paused job (state 5) resumes, and it goes back to 1 to be claimed again rather than
	 * to the state it was paused in.
	 */
	@Override
	public DMSResult ResumeJob(ConnectionID connectionID, JobID jobID) {
		logger.info("ResumeJob(" + connectionID + "," + jobID + ")");
		DMSResult result = checkUserPrivileges(connectionID, 5,
				getJobUser(jobID));
		if (result.equals(DMSResult.errNone)) {
			JobInfo info = new JobInfo();
			int index = lookUpJob(jobID, info);
			if (index == -1) {
				result = DMSResult.errUnknownJobID;
			} else if (index == -2) {
				repairDuplicateJob(jobID);
				result = DMSResult.errJobDuplicateID;
			} else {
				int state = 0;
				state = info.getState();
				if (state == STATE_PAUSED) {
					result = changeJobState(info, index, 1, true);
				} else {
					result = DMSResult.errCantResume;
				}
			}
		}
		return result;
	}

	/**
	 * Any valid caller may send. The message gets a new ID, the given recipient and the caller as
	 * sender, and is stored in table 4.
	 */
	@Override
	public DMSResult SubmitMessage(ConnectionID connectionID, Recipient to,
			MessageInfo message) {
		DMSResult result = checkPrivileges(connectionID, 1);
		if (result.equals(DMSResult.errNone)) {
			Recipient from = getRecipient(connectionID);
			message.setID(new MessageID());
			message.setTo(to);
			message.setFrom(from);
			try {
				iStore.AddRecord(4, message);
			} catch (BrokerStoreException e) {
				Log("SubmitMessage", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return result;
	}

	/**
	 * Only the original message's recipient (code 3) may reply, and the reply goes to the original
	 * sender.
	 */
	@Override
	public DMSResult SubmitReply(ConnectionID connectionID,
			MessageID originalMessageID, MessageInfo replyMessage) {
		DMSResult result = checkRecipientPrivileges(connectionID, 3,
				getMessageRecipient(originalMessageID));
		if (result.equals(DMSResult.errNone)) {
			Recipient from = getRecipient(connectionID);
			Recipient to = getMessageSender(originalMessageID);
			if (to != null) {
				replyMessage.setID(new MessageID());
				replyMessage.setFrom(from);
				replyMessage.setTo(to);
				try {
					iStore.AddRecord(4, replyMessage);
				} catch (BrokerStoreException e) {
					Log("SubmitReply", e);
					result = new DMSResult(DMSResult.errDatabaseError
							.toString()
							+ e.toString());
				}
			} else {
				result = DMSResult.errUnknownMessageID;
			}
		}
		return result;
	}

	/**
	 * Sender of a stored message, or null when the message ID is unknown.
	 */
	private Recipient getMessageSender(MessageID messageID) {
		Recipient from = null;
		MessageInfo message = new MessageInfo();
		int ri = lookUpMessage(messageID, message);
		if (ri != -1) {
			from = message.getFrom();
		}
		return from;
	}

	/**
	 * Addressee of a stored message, or null when the message ID is unknown.
	 */
	private Recipient getMessageRecipient(MessageID messageID) {
		Recipient to = null;
		MessageInfo message = new MessageInfo();
		int ri = lookUpMessage(messageID, message);
		if (ri != -1) {
			to = message.getTo();
		}
		return to;
	}


	/**
	 * Administrators only. Lists every stored message; searchMask is not consulted.
	 */
	@Override
	public DMSResult ListMessages(ConnectionID connectionID,
			MessageInfo searchMask, Vector<MessageID> IDList) {
		DMSResult result = checkPrivileges(connectionID, 6);
		if (result.equals(DMSResult.errNone)) {
			try {
				BrokerStoreRecord recs[] = iStore.GetRecords(4,
						null, null);
				if (recs != null && recs.length > 0) {
					for (int i = 0; i < recs.length; i++) {
						MessageInfo c = (MessageInfo) recs[i]
								.GetXMLDoc();
						if (c != null) {
							IDList.addElement(c.getID());
						}
					}
				} else {
					result = DMSResult.errNoMessages;
				}
			} catch (BrokerStoreException e) {
				Log("ListMessages", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return result;
	}

	/**
	 * Lists the messages addressed to the caller, matched by its recipient form.
	 */
	@Override
	public DMSResult ListMyMessages(ConnectionID connectionID, Vector<MessageID> IDList) {
		DMSResult result = checkPrivileges(connectionID, 1);
		if (result.equals(DMSResult.errNone)) {
			Recipient to = getRecipient(connectionID);
			if (to != null) {
				dbMessageInfo ms = new dbMessageInfo();
				ms.setTo(to);
				try {
					BrokerStoreRecord recs[] = iStore
							.GetRecords(4, ms, null);
					if (recs != null && recs.length > 0) {
						for (int i = 0; i < recs.length; i++) {
							MessageInfo c = (MessageInfo) recs[i]
									.GetXMLDoc();
							if (c != null) {
								IDList.addElement(c.getID());
							}
						}
					} else {
						result = DMSResult.errNoMessages;
					}
				} catch (BrokerStoreException e) {
					Log("ListMyMessages", e);
					result = new DMSResult(DMSResult.errDatabaseError
							.toString()
							+ e.toString());
				}
			} else {
				result = DMSResult.errNoMessages;
			}
		}
		return result;
	}

	/**
	 * The addressee takes a message: it is deleted, and its body is read as a job ID. If that job
	 * is in state 2 with a provider, it moves to 6, completing the cancel started by CancelJob.
	 * message receives the stored message and must not be null.
	 */
	@Override
	public DMSResult AcceptMessage(ConnectionID connectionID,
			MessageID messageID, MessageInfo message) {
		if (message == null) {
			return DMSResult.errUnknownJobID;
		}
		DMSResult result = checkRecipientPrivileges(connectionID, 3,
				getMessageRecipient(messageID));
		JobInfo info = new JobInfo();
		if (result.equals(DMSResult.errNone)) {
			int index = lookUpMessage(messageID, message);
			if (index != -1) {
				try {
					/*
					 * Once we know that we have a valid messageid we can
					 * assume that the message body contains the JobID.
					 */
					iStore.DeleteRecord(4, index);
					result = DMSResult.errNone;
				} catch (BrokerStoreException e) {
					Log("AcceptMessage", e);
					result = new DMSResult(DMSResult.errDatabaseError
							.toString()
							+ e.toString());
					return result;
				}
				JobID jobID = new JobID(message.getBody());
				/* lookup the job if it exists. */
				index = lookUpJob(jobID, info);
				if (index == -1) {
					result = DMSResult.errUnknownJobID;
				} else if (index == -2) {
					repairDuplicateJob(jobID);
					result = DMSResult.errJobDuplicateID;
				} else {
					int state = 0;
					state = info.getState();
					if (state == 2) {
						String provider = info.iProvider;
						if (provider != null) {
							result = changeJobState(info, index, 6, true);
						}
					}
				}
			} else {
				result = DMSResult.errUnknownMessageID;
			}
		}
		return result;
	}

	/**
	 * Code 5 with no names passes only administrators and the internal ID.
	 */
	@Override
	public DMSResult GetMessageInfo(ConnectionID connectionID,
			MessageID messageID, MessageInfo result) {
		DMSResult r = checkPrivileges(connectionID, 5);
		if (r.equals(DMSResult.errNone)) {
			int index = lookUpMessage(messageID, result);
			if (index != -1) {
				r = DMSResult.errNone;
			} else {
				r = DMSResult.errUnknownMessageID;
			}
		}
		return r;
	}

	/**
	 * Code 5 with no names passes only administrators and the internal ID.
	 */
	@Override
	public DMSResult DeleteMessage(ConnectionID connectionID, MessageID messageID) {
		DMSResult r = checkPrivileges(connectionID, 5);
		if (r.equals(DMSResult.errNone)) {
			int ri = lookUpMessage(messageID, null);
			if (ri == -1) {
				r = DMSResult.errUnknownMessageID;
			} else {
				try {
					iStore.DeleteRecord(4, ri);
				} catch (BrokerStoreException e) {
					Log("DeleteMessage", e);
					r = new DMSResult(DMSResult.errDatabaseError.toString()
							+ e.toString());
				}
			}
		}
		return r;
	}

	/**
	 * Any caller. A null service name lists every profile. Only dbProfile field 1 is requested
	 * from the store.
	 */
	@Override
	public synchronized DMSResult ListProfiles(ConnectionID connectionID,
			String serviceName, Vector<String> IDList) {
		String[] c;
		DMSResult result = checkPrivileges(connectionID, 0);
		if (result.equals(DMSResult.errNone)) {
			dbProfile ps = null;
			if (serviceName != null) {
				ps = new dbProfile();
				ps.setServiceName(serviceName);
			}
			try {
				dbProfile p = new dbProfile();
				c = new String[] { p.getFieldName(1) };
				BrokerStoreRecord recs[] = iStore
						.GetRecordsNoDetails(12, ps, c);
				if (recs != null && recs.length > 0) {
					// Walking backwards returns the names in the reverse of the store's order.
					for (int i = recs.length - 1; i >= 0; i--) {
						Profile c2 = (Profile) recs[i]
								.GetXMLDoc();
						if (c2 != null) {
							IDList.addElement(c2.getName());
						}
					}
				} else {
					result = DMSResult.errNoKnownProfiles;
				}
			} catch (BrokerStoreException e) {
				Log("ListProfiles", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return result;
	}

	/** 
	 * Gets the database-stored Profiles, only those of one service if a service name is given.
	 */
	@Override
	public DMSResult ListProfilesInfo(ConnectionID connectionId, String serviceName, Vector<Profile> profileList)
	{
		// Any caller; a null service name returns every profile record.
		DMSResult result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone))
		{
			dbProfile profile = null;
			if(serviceName != null)
			{
				profile = new dbProfile();
				profile.setServiceName(serviceName);
			}
			try
			{
				BrokerStoreRecord[] brs = iStore.GetRecords(12, profile, null);
				if(brs != null && brs.length > 0)
				{
					int loop;
					for(loop = 0; loop < brs.length; loop++)
					{
						Profile profileInfo = (Profile)(brs[loop].GetXMLDoc());
						if(profileInfo != null)
							profileList.addElement(profileInfo);
					}
				}
				else
				{
					result = DMSResult.errNoKnownProfiles;
				}
			}
			catch (BrokerStoreException e)
			{
				Log("ListProfilesInfo", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		}
		return(result);
	}
	
	/** 
	 * get a profile from the database.
	 */
	@Override
	public DMSResult GetProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile)
	{
		// Any caller, including a null connection, may read a profile.
		DMSResult result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone))
		{
			// Call a routine in the store file that gets profileName profileInfo
			// for serviceName. Return the profile serviceName profileName profileInfo
			// or error not found if nothing is returned.
			if(-1 == lookUpProfile(serviceName, profileName, profile))
			{
				result = DMSResult.errUnknownProfile;
			}
		}
		return(result);
	}

	/**
	 * UI listeners are told only when a new profile was stored; an existing profile gives
	 * errProfileExists after its provider data has been updated.
	 */
	@Override
	public DMSResult AddProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile)
	{
		DMSResult result = addProfileChecked(connectionId, serviceName, profileName, profile);
		if(result.equals(DMSResult.errNone))
			queueInfoUpdate(profile);
		return(result);
	}

	/*
	 * Fetches the resolution list with the credentials of the given connection.
	 */
	void retrieveResolutions(ConnectionID cid)
	{
		// Uses the caller's stored user name and unencrypted password, together with the workgroup
		// server name property, to have the retriever load its resolution list.
		logger.info("Broker.getResolutionList("+cid+"),retriever="+resolutionRetriever);
		if(resolutionRetriever!=null){
			ConnectionInfo2 cInfo2 = new ConnectionInfo2();
			LookUpConnection(cid,cInfo2);
			ConnectionInfo c = cInfo2.getConnectionInfo();
			String userName = c.getUserName();
			Password pwd = c.getPassword();
			String password=pwd==null?null:pwd.getUnencryptedPassword();
			String workgroupName=System.getProperty("com.dratetro.dms.broker.WorkgroupServerName");
			retrieveResolutionList(workgroupName,userName,password);
		}
	}
	
	/**
	 * Lets the resolution retriever load the resolution list from the workgroup server.
	 */
	void retrieveResolutionList(String workgoupServerName, String userName,String password)
	{
		// Nothing happens without a retriever or a server name.
		logger.info("Broker.retrieveJXDKResolutionList("+workgoupServerName+","+userName+")");
		if(resolutionRetriever!=null && workgoupServerName!=null && workgoupServerName.length()>0)
			resolutionRetriever.execute(workgoupServerName,userName,password);
	}
	
	/**
	 * Highest, All and Lowest are always accepted; any other name must be known to the retriever,
	 * which must then be set.
	 */
	boolean isResolutionValid(String resolution)
	{
		boolean ret = false;
		if(resolution.equals("Highest") || resolution.equals("All") || resolution.equals("Lowest"))
			ret = true;
		else
			ret = resolutionRetriever.isKnownResolution(resolution);
		return ret;
	}
	
	/**
	 * Administrators only. The existing profile's record ID, or -1, decides between adding a new
	 * profile and updating an existing one.
	 */
	private DMSResult addProfileChecked(ConnectionID connectionId,String serviceName, String profileName, Profile profile)
	{
   	DMSResult result = checkPrivileges(connectionId, 6);
   	if(result.equals(DMSResult.errNone)) {
   		retrieveResolutions(connectionId);
			result = addOrUpdateProfile(connectionId, serviceName, profileName, profile, lookUpProfile(serviceName, profileName, new Profile()));
   	}
		return(result);
	}
	
	/** The service inputs that a profile built from the service leaves out; ServiceUpgraderBroker keeps to it too. */
	public static boolean isLeftOutOfProfiles(String name) {
		// Letter case is ignored.
		return name.compareToIgnoreCase("mobid") == 0
				|| name.compareToIgnoreCase("mmCredentials") == 0
				|| name.compareToIgnoreCase("mob") == 0;
	}

	/**
	 * With index -1, stores a new profile. A profile without parameters is seeded from the
	 * service's input parameters, minus the names isLeftOutOfProfiles rejects, plus Priority 50,
	 * all on sub-job 0. With parameters and a retriever, format descriptors are worked out, and a
	 * profile that gets any is stored as ProfileWithFD. With an existing index, the record is
	 * updated from a dbProfile built by AddProvider, and errProfileExists is returned unless the
	 * update throws.
	 */
	private DMSResult addOrUpdateProfile(ConnectionID connectionId,String serviceName,String profileName,Profile profile,int iStoreIndex){
		DMSResult result = DMSResult.errNone;
		if(iStoreIndex == -1)
		{
			// The ProfileWithFD copy is made before seeding and collects descriptors; it is stored
			// only when it holds some.
			ProfileWithFD newProfile = new ProfileWithFD(profile);
			if(profile == null) {
				profile = new Profile();
			}
			profile.setServiceName(serviceName);
			profile.setName(profileName);
			// No parameters given: start from the service's input parameters.
			if(0 == profile.iParams.iList.size()) {
				ServiceParameterList serviceParameterList = new ServiceParameterList();
				GetServiceInputParameterList(connectionId, serviceName, serviceParameterList);
				for(int loop = 0; loop < serviceParameterList.size(); loop++) {
					Parameter element = serviceParameterList.elementAt(loop);
					if(isLeftOutOfProfiles(element.getName())) {
						// Stepping back after a removal keeps the element that slid into this
						// position from being skipped.
						serviceParameterList.remove(loop);
						loop--;
					}
				}
				Parameter element2 = new Parameter();
				element2.setName("Priority");
				element2.setValue("50");
				serviceParameterList.addElement(element2);
				for(int loop = 0; loop < serviceParameterList.size(); loop++) {
					Parameter	aParameter = serviceParameterList.elementAt(loop);
					aParameter.setProfileSubJobID("0");
				}
				profile.setParameters(serviceParameterList);
		
			} else if(resolutionRetriever!=null){
				// A resolution that is not on the list is only logged; the profile is still
				// stored.
				DMSResult resultFD = calculateFDs(connectionId,newProfile,profile.getParameters());
				if(resultFD!=null){
					logger.info("calculateFD failed and return "+resultFD);
				}
			}
			try	{
				if(newProfile.getFDMap().size() > 0) {
					iStore.AddRecord(12, newProfile);
				} else{	
					iStore.AddRecord(12, profile );
				}
			} catch (BrokerStoreException e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		} else {
			result = DMSResult.errProfileExists;
			dbProfile aProfile = new dbProfile();
			aProfile.AddProvider(profile);
			aProfile.setServiceName(serviceName);
			aProfile.setName(profileName);
			try
			{
				iStore.UpdateRecord(12, iStoreIndex, aProfile);
			}
			catch (BrokerStoreException e)
			{
				Log("AddProfileHelper", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		}
		return result;
	}
	
	/**
	 * Checks every TargetVideoQuality parameter and stores a format descriptor for each valid one
	 * under its sub-job ID. Stops at the first invalid resolution and returns an error naming it;
	 * descriptors stored for earlier valid ones remain. Returns null when all are valid.
	 */
	DMSResult calculateFDs(ConnectionID cid,ProfileWithFD profile,ParameterList pl){
    DMSResult ret = null;
    for(int i=0;i<pl.size();i++){
    	Parameter paramObj = pl.elementAt(i);
    	if(paramObj.getName().equals("TargetVideoQuality")){
    		String resolution = paramObj.getValue();
    		if(!isResolutionValid(resolution)){
    			ret = new DMSResult(errResolutionIsNotOnUniversalList.toString()+", resolution specified is "+resolution);
    			break;
    		}else
    			storeFD(profile,paramObj,resolution);
    	}
    }
    return ret;
	}//calculateFD
	
	/**
	 * Only a non-empty descriptor from the retriever is added to the profile.
	 */
	void storeFD(ProfileWithFD profile,Parameter paramObj,String resolution){
		if(resolutionRetriever!=null){//retriever may be null
	  	String subJobID = paramObj.getProfileSubJobID();
	    String fd = resolutionRetriever.getFD(resolution);
	    if(isAddrDefined(fd)){
	    	profile.addFD(subJobID,fd);
	    	logger.info("storeFD on "+resolution+", subJobID="+subJobID+",fd="+fd);
	    }		}

	}//storeFD
	
	/** 
	 * update all profiles in the list.
	 */
	public DMSResult UpdateProfiles(ConnectionID connectionId, String serviceName, List<Profile> profileList)
	{
		// Resolutions are fetched before the privilege check; each profile is then replaced
		// through updateProfileHelper.
		DMSResult result = DMSResult.errNone;
		retrieveResolutions(connectionId);
		result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone))
		{
			// The first failure is kept; the later profiles are still updated.
			for(Profile profile : profileList) {
				DMSResult profileResult = updateProfileHelper(connectionId, serviceName, profile);
				if(result.equals(DMSResult.errNone))
					result = profileResult;
			}
		}
		
		return(result);
	}
	
	/**
	 * Replaces a profile by deleting its record, format descriptors included, and adding it again
	 * as new, which re-runs seeding or descriptor calculation. A failed delete stops before the
	 * add.
	 */
	private DMSResult updateProfileHelper(ConnectionID connectionId,String serviceName,Profile profile){
		DMSResult result = DMSResult.errNone;
			Profile	outProfile = new Profile();
			int	iStoreIndex = lookUpProfile(serviceName, profile.getName(), outProfile);
			if(iStoreIndex != -1)
			{
				// delete the record and re add it.
				result = deleteProfileRecord(result, iStoreIndex);
			}
			if(result.equals(DMSResult.errNone))
				result = addOrUpdateProfile(connectionId, serviceName, profile.getName(), profile,-1);
		return result;	
	}
	
	/**
	 * Administrators only. profileName overrides the name inside profile, and UI listeners get the
	 * new profile on success.
	 */
	@Override
	public DMSResult UpdateProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile)
	{
  	DMSResult result = checkPrivileges(connectionId, 6);
  	if(result.equals(DMSResult.errNone)) {
  		profile.setName(profileName);
  		result = updateProfileHelper(connectionId, serviceName, profile);
  	}
  	if(result.equals(DMSResult.errNone))
  		queueInfoUpdate(profile);
  	return(result);
	}

	/** 
	 * delete a profile from the database.
	 */
	@Override
	public DMSResult DeleteProfile(ConnectionID connectionId, String serviceName, String profileName)
	{
		// A Profile holding just the two names and the deleted flag tells UI listeners which
		// profile was removed.
		DMSResult result = deleteProfileByName(connectionId, serviceName, profileName);
    if(result.equals(DMSResult.errNone)) {
      Profile profile = new Profile();
      profile.setName(profileName);
      profile.setServiceName(serviceName);
      profile.SetDeletedFlag(true);
      queueInfoUpdate(profile);
    }
    
		return(result);
	}

	/**
	 * Administrators only; errUnknownProfile when no record matches.
	 */
	private DMSResult deleteProfileByName(ConnectionID connectionId, String serviceName, String profileName)
	{
		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone))
		{
			int	iStoreIndex = lookUpProfile(serviceName, profileName, null);
			if(iStoreIndex == -1)
			{
				result = DMSResult.errUnknownProfile;
			}else{
				result = deleteProfileRecord(result, iStoreIndex);
			}
		}
		return result;
	}
	
	/**
	 * Removes the profile's format descriptors through the SQL store, then the profile record
	 * itself; returns result unchanged on success.
	 */
	private DMSResult deleteProfileRecord(DMSResult result,int iStoreIndex){
		try
		{
			((SQLBrokerStore)iStore).spDeleteFormatDescriptor(iStoreIndex);
			iStore.DeleteRecord(12, iStoreIndex);
		}
		catch (BrokerStoreException e)
		{
			Log("DeleteProfileHelper", e);
			result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
		}
		return result;
	}

	/** 
	 * Return a list of the known service providers from the database.
	 * If the service name is not null, return only providers for that service.
	 * Otherwise return all providers
	 */
	@Override
	public DMSResult ListProviders(ConnectionID connectionId, String serviceName, Vector<String> providerList)
	{
		// Any caller. Returns provider names for one service or, with a null service name, for all
		// services.
		DMSResult result;
		
		Log("List Providers(" + connectionId + "," + serviceName + ")");
		result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone))
		{
			dbProviderInfo dpi = null;
			if(serviceName != null)
			{
				dpi = new dbProviderInfo();
				dpi.setServiceName(serviceName);
			}
			try
			{
				BrokerStoreRecord[] brs = iStore.GetRecords(3, dpi, null);
				if(brs != null && brs.length > 0)
				{
					int loop;
					for(loop = 0; loop < brs.length; loop++)
					{
						ProviderInfo providerInfo = (ProviderInfo)(brs[loop].GetXMLDoc());
						if(providerInfo != null)
							providerList.addElement(providerInfo.getProviderName());
					}
				}
				else
				{
					result = DMSResult.errNoKnownProviders;
				}
			}
			catch (BrokerStoreException e)
			{
				Log("ListProviders", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		}
		return(result);
	}

	/**
	 * Adds the names of stored providers that currently have a live connection. Gives
	 * errNoConnectedProviders when none do and errNoKnownProviders when none are stored. With a
	 * null service name every provider record is read, but isServiceProviderConnected then matches
	 * none of them.
	 */
	private DMSResult collectConnectedProviders(String serviceName,Vector<String> providerList) {
		DMSResult result = DMSResult.errNoConnectedProviders;
		try {
			dbProviderInfo dpi = null;
			if(serviceName != null) {
				dpi = new dbProviderInfo();
				dpi.setServiceName(serviceName);
			}
			BrokerStoreRecord[] brs = iStore.GetRecords(3, dpi, null);
			if(brs != null && brs.length > 0) {
				for(int i=0;i<brs.length;i++) {
					ProviderInfo providerInfo = (ProviderInfo)(brs[i].GetXMLDoc());
					if(providerInfo != null) {
						String providerName = providerInfo.getProviderName();
						if(isServiceProviderConnected(serviceName, providerName)) {
							providerList.addElement(providerName);
							result = DMSResult.errNone;
						}
					}
				}
			} else {
				result = DMSResult.errNoKnownProviders;
			}
		}
		catch (BrokerStoreException e) {
			Log("listConnectedProviderGuts", e);
			result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
		}
		return result;
	}

	/**
	 * Mirror of collectConnectedProviders for stored providers that have no live connection.
	 */
	private DMSResult collectUnconnectedProviders(String serviceName,Vector<String> providerList) {
		DMSResult result = DMSResult.errNoConnectedProviders;
		dbProviderInfo dpi = null;

		if (serviceName != null) {
			dpi = new dbProviderInfo();
			dpi.setServiceName(serviceName);
		}
		try {
			BrokerStoreRecord[] brs = iStore.GetRecords(3, dpi, null);
			if (brs != null && brs.length > 0) {
				for(int i=0;i<brs.length;i++) {
					ProviderInfo providerInfo = (ProviderInfo)(brs[i].GetXMLDoc());
					if (providerInfo != null) {
						String providerName = providerInfo.getProviderName();
						if (!isServiceProviderConnected(serviceName,providerName)) {
							providerList.addElement(providerName);
							result = DMSResult.errNone;
						}
					}
				}
			} else {
				result = DMSResult.errNoKnownProviders;
			}
		}
		catch (BrokerStoreException e) {
			Log("listUnConnectedProviderGuts", e);
			result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
		}

		return(result);
	}

	/** 
	 * provide a list of connected providers
	 */
	@Override
	public DMSResult ListConnectedProviders(ConnectionID connectionId,String serviceName,Vector<String> providerList) {
		// Any caller; the list is built from the provider table and the live connections.
		DMSResult result = checkPrivileges(connectionId, 0);
		if (result.equals(DMSResult.errNone))
			result = collectConnectedProviders(serviceName,providerList);
		return(result);
	}

	/** 
	 *  get Provider information.
	 */
	@Override
	public DMSResult GetProviderInfo(ConnectionID connectionId,String serviceName,String providerName,ProviderInfo providerInfo) {
		// The connected flag is set from the live connections, and to false for an unknown
		// provider.
		DMSResult result = checkPrivileges(connectionId, 1); 
		if (result.equals(DMSResult.errNone)) {
			if(-1 == lookUpProvider(serviceName, providerName, providerInfo)) {
				providerInfo.setConnected(false);
				result = DMSResult.errUnknownProvider;
			} else {
				providerInfo.setConnected(isServiceProviderConnected(serviceName, providerName));
			}
		}
		return(result);
	}

	/** 
	 * Capabilities are not stored; always succeeds.
	 */
	@Override
	public DMSResult SetCapabilities(ConnectionID connectionId,String serviceName,String providerName,CapabilitiesParameterList capabilities) {
		return(DMSResult.errNone);
	}

	/** 
	 *  Capabilities are not supported; always reports that there are none.
	 */
	@Override
	public DMSResult GetCapabilities(ConnectionID connectionId,String serviceName,String providerName,CapabilitiesParameterList capabilities) {
		return(DMSResult.errNoCapabilities);
	}

	/**
	 * Rewrites an existing provider record in table 3 with info; errUnknownProvider when no record
	 * matches.
	 */
	private DMSResult updateProvider(String serviceName,String providerName,ProviderInfo info) {
		DMSResult result = DMSResult.errNone;
		int	iStoreIndex = lookUpProvider(serviceName, providerName, null);
		if(iStoreIndex != -1) {
			try	{
				iStore.UpdateRecord(3, iStoreIndex, new dbProviderInfo(info,false));
			} catch (BrokerStoreException e) {
				Log("CommonUpdateProvider", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		} else {
			result = DMSResult.errUnknownProvider;
		}
		return result;
	}

	@Override
	public DMSResult SetProviderInfo(ConnectionID connectionId, String serviceName, String providerName, ProviderInfo info) {
		DMSResult result; 
		// Code 5: an administrator, or the provider itself connected under that exact service and
		// provider name.
		result = checkProviderServicePrivileges(connectionId, 5, providerName, serviceName);
		if(result.equals(DMSResult.errNone)) {
			result = updateProvider(serviceName,providerName,info);
		}
		return(result);
	}

	/**
	 * Overridable result for AddProvider when the provider already exists; Connect treats
	 * errProviderExists as success.
	 */
	protected DMSResult returnProviderExist() {
		return DMSResult.errProviderExists; }

	/**
	 * Administrators and the internal ID only. Fills the service, provider, machine and
	 * application names into providerInfo, creating it when null, then stores it and tells UI
	 * listeners.
	 */
	@Override
	public DMSResult AddProvider(ConnectionID connectionId, String serviceName, String providerName, String machineName, String transportInfo, ProviderInfo providerInfo) {
		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone)) {
			if(-1 == LookUpProvider2(serviceName, providerName, new ProviderInfo())) {
				if(providerInfo == null) {
					providerInfo = new ProviderInfo();
				}
				providerInfo.setServiceName(serviceName);
				providerInfo.setProviderName(providerName);
				providerInfo.setMachineName(machineName);
				providerInfo.setApplicationName(transportInfo);
				try {
					iStore.AddRecord(3, providerInfo);
					queueInfoUpdate(providerInfo);
				} catch (BrokerStoreException e) {
					Log("AddProvider", e);
					result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
				}
			} else {
				result = returnProviderExist();
			}
		}
		return(result);
	}

	/**
	 * Administrators only; a connected provider gives errProviderConnected. The provider is
	 * removed from profiles first and deleted only if that succeeds. UI listeners get an empty
	 * ProviderInfo as the change signal.
	 */
	@Override
	public DMSResult DeleteProvider(ConnectionID connectionId, String serviceName, String providerName) {

		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone)) {
			int	iStoreIndex = lookUpProvider(serviceName, providerName, null);
			if(iStoreIndex != -1) {
				if(!isServiceProviderConnected(serviceName, providerName)) {
					try	{

						result = removeProviderFromProfiles(serviceName, providerName);
						if(result.equals(DMSResult.errNone)) {
							iStore.DeleteRecord(3, iStoreIndex);
						}
            queueInfoUpdate(new ProviderInfo());
					} catch (BrokerStoreException e) {
						Log("DeleteProvider", e);
						result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
					}
				} else{	
					result = DMSResult.errProviderConnected;
				}
			} else{	
				result = DMSResult.errUnknownProvider;
			}
		}
		return(result);
	}

	/** 
	 * Returns a list of known services from the database.
	 */
	@Override
	public DMSResult ListServices(ConnectionID connectionId, Vector<String> serviceList) {
		
		DMSResult result = checkPrivileges(connectionId, 0);

		if(result.equals(DMSResult.errNone)) {
			try {
				BrokerStoreRecord[] brs = iStore.GetRecords(2, null, null);
				if(brs != null && brs.length > 0) {
					int loop;
					for(loop = 0; loop < brs.length; loop++) {
						ServiceInfo serviceInfo = (ServiceInfo)(brs[loop].GetXMLDoc());
						if(serviceInfo != null) {
							String serviceName = serviceInfo.getName();
							// The com.dratetro.dms.Batch service is never listed.
							if(serviceName != null && !serviceName.equals(BATCH_SERVICE)) {
								serviceList.addElement(serviceName);
							}
						}
					}
				}
				else{
					result = DMSResult.errNoKnownServices;
				}
			} catch (BrokerStoreException e) {
				Log("ListServices", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		}
		return(result);
	}

	/** 
	 * Returns a list of available services with full information entries.
	 */
 
	@Override
	public DMSResult ListServicesInfo(ConnectionID connectionId, Vector<ServiceInfo> serviceList) {
		// Same filter as ListServices, returning full ServiceInfo records.
		DMSResult result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone)) {
			try {
				BrokerStoreRecord[] brs = iStore.GetRecords(2, null, null);
				if(brs != null && brs.length > 0) {
					int loop;
					for(loop = 0; loop < brs.length; loop++) {
						ServiceInfo serviceInfo = (ServiceInfo)(brs[loop].GetXMLDoc());
						if(serviceInfo != null) {
							String name = serviceInfo.getName();
							if(name != null && !name.equals(BATCH_SERVICE)) {
								serviceList.addElement(serviceInfo);
							}
						}
					}
				} else{	
					result = DMSResult.errNoKnownServices;
				}
			} catch (Exception e) {
				Log("List Services Exception ",e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		}
		return(result);
	}

	/**
	 * provide a list of all connected services
	 */
	@Override
	public DMSResult ListConnectedServices(ConnectionID connectionId,Vector<String> serviceList)	{
		// Any caller. Lists services with at least one live provider connection, each once and in
		// no particular order.
		DMSResult result = checkPrivileges(connectionId, 0);

		if(result.equals(DMSResult.errNone)) {
			HashSet<String> uniqueServices = new HashSet<String>();
			for(ConnectionInfo2 connectionInfo2 : this.connections.values()) {
				ConnectionInfo info2 = connectionInfo2.getConnectionInfo();
				if(info2.getType() == TYPE_PROVIDER)
					uniqueServices.add(info2.getService());
			}
			serviceList.addAll(uniqueServices);
		}
		return(result);
	}

	/** 
	 * get information for a service
	 */

	@Override
	public DMSResult GetServiceInfo(ConnectionID connectionId, String serviceName, ServiceInfo serviceInfo) {
		// Reading the batch service creates its record if it is absent.
		DMSResult result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone)) {
			if(-1 == lookUpService(serviceName, serviceInfo)) {
				result = DMSResult.errUnknownService;
			}
		}
		return(result);
	}

	@Override
	public DMSResult SetServiceInfo(ConnectionID connectionId, String serviceName, ServiceInfo serviceInfo) {
		// Administrators only; rewrites the existing service record, and an unknown service gives
		// errUnknownService.
		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone)) {
			int	iStoreIndex = lookUpService(serviceName, null);
        		if(iStoreIndex != -1)
			{
				try	{
					iStore.UpdateRecord(2, iStoreIndex, new dbServiceInfo(serviceInfo, false));
			} catch (BrokerStoreException e)	{
				Log("SetServiceInfo", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()+e.toString());
			}
		} else {
			result = DMSResult.errUnknownService;
		}
	}
	return(result);
}
	
	/**
	 * Parses the XML and returns the object only when it is a ServiceDefinition, otherwise null;
	 * malformed XML throws BadDMSXMLException.
	 */
	private ServiceDefinition parseServiceDefinition(String sdfDefinition)
	throws BadDMSXMLException	{
		XMLParser parser = new XMLParser(sdfDefinition);
		ServiceDefinition sd = null;
		DMSBase serviceDefn = parser.getObject();
		if(serviceDefn instanceof ServiceDefinition) {
			sd = (ServiceDefinition)serviceDefn;
		}
		return sd;
	}

	/**
	 * Replaces every BASE in the service's GUI URL with an http address made of the local host
	 * name, port 8080, the path services and the service name. For example, BASE/index.html
	 * becomes that address followed by /index.html. A null URL becomes empty, and a null
	 * ServiceInfo gives errBadServiceInfo.
	 */
	private DMSResult resolveGuiUrl(ServiceInfo serviceInfo) {
		String	getUrl;
    String baseURL;
		String	localHostName = getLocalHostName();
		DMSResult result = DMSResult.errNone;
		if(null == serviceInfo) {
			logger.severe("The ServiceInfo in the SDF was null!");
			result = DMSResult.errBadServiceInfo;
		} else 	{
	    	getUrl		= serviceInfo.getGUIURL();
	    	if (null == getUrl) {
        		serviceInfo.setGUIURL("");	
      		} else if (! getUrl.equals("")) {	
        		baseURL		= "http://"+localHostName+":8080/services/" + serviceInfo.getName();
        		getUrl		= getUrl.replaceAll("BASE", baseURL);
        
        		serviceInfo.setGUIURL(getUrl);	
      		}
    	}

		return result;
	}

	/**
	 * Registers the service record and then its input and output parameter lists, stopping at the
	 * first failure.
	 */
	private DMSResult addServiceDefinition(ConnectionID connectionId,ServiceDefinition definition)
	{
		ServiceInfo	serviceInfo = definition.getInfo();

		DMSResult result = resolveGuiUrl(serviceInfo);
		if(!result.equals(DMSResult.errNone)) {
			String msg = result.toString();
			logger.info(result.toString() + ',' + msg);
			return(result);
		}
     
		result = AddService(connectionId, serviceInfo.getName(), serviceInfo);
     
		if(result.equals(DMSResult.errNone)) {
			ServiceParameterList inputList = definition.getInputs();
			ServiceParameterList outputList = definition.getOutputs();
			result = SetServiceParameterList(connectionId, serviceInfo.getName(), inputList, outputList);
		} else {
			String msg = result.toString();
			logger.info(result.toString() + ',' + msg);
			return(result);
		}
		return result;
	}

	/**
	 * Gives errBadSDF for XML that does not parse or is not a service definition; other failures
	 * are returned as they are.
	 */
	public DMSResult AddServiceFromXMLString(ConnectionID connectionId,String xmlService) { 
		DMSResult result = DMSResult.errNone;

		try	{
			ServiceDefinition serviceDefinition = parseServiceDefinition(xmlService);
			if(null == serviceDefinition)  {
				logger.info("Couldn't read the SDF!");
				return DMSResult.errBadSDF;
			}
        		result = addServiceDefinition(connectionId,serviceDefinition);
        		if(!result.equals(DMSResult.errNone)) {
            		String message = "Failed to add the parameter lists ("+result.toString()+")!";
					logger.info(message);
					return result;
        		}
		} catch (BadDMSXMLException e) {
			String message = "Bad XML exception: " + e;
			logger.log(Level.SEVERE, message, e);
			return DMSResult.errBadSDF;
		}
		return (DMSResult.errNone);
	}


    /**
     * Administrators only. An absent service is stored. For an existing one, ServiceVersionUtil
     * decides: nonconformant, same and higher versions are returned; a lower one is removed
     * without the dependency check, which also drops its parameter lists, and the new record is
     * added, with any failure becoming errServiceUpgradeFailure. The UI name cache is updated on
     * success, and UI listeners get si in every case.
     */
    @Override
	public DMSResult AddService(ConnectionID id, String service,
                                ServiceInfo si) {

        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {
            ServiceInfo checkedService = new ServiceInfo();
            if (fetchService(service, checkedService)) {

            	// toDMSResult compares the stored version with si's version.
            	ret = ServiceVersionUtil.toDMSResult(checkedService, si);

               if (ret.equals(DMSResult.errNonConformantVersionService)) {
                    return ret;
                } else if (ret.equals(DMSResult.errSameVersionServiceExists)) {
                    return ret;
                } else if (ret.equals(DMSResult.errLowerVersionServiceExists)) {
                    ret = this.removeService(id, service, true);
                    if (!ret.equals(DMSResult.errNone)) {
                        return DMSResult.errServiceUpgradeFailure;
                    }

                    // si takes the requested service name before it is stored.
                    si.setName(service);
                    ret = addServiceRecord(si);

                    if (!ret.equals(DMSResult.errNone)) {
                        return DMSResult.errServiceUpgradeFailure;
                    }
                }
                if (ret.equals(DMSResult.errHigherVersionServiceExists)){
                	return DMSResult.errHigherVersionServiceExists;
                }

            } else {
                si.setName(service);
                ret = addServiceRecord(si);
            }
        }
		if (ret.equals(DMSResult.errNone)) {
            cacheServiceUiName(service, si.getUIName());
		}
        queueInfoUpdate(si);
        return ret;
    }


    /**
     * Gives a service with no required parameter types an empty vector before storing it in table
     * 2.
     */
    private DMSResult addServiceRecord(ServiceInfo si) {
    	DMSResult ret = DMSResult.errNone;

    	if(si.getRequiredParameterTypes()==null)
    		si.setRequiredParameterTypes(new Vector<>(DEFAULT_RECORD_LIMIT));



    	try {
    		iStore.AddRecord(2, si);
    	} catch (BrokerStoreException bsex) {
                Log("AddService", bsex);
    		ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
    	}

    	return ret;
    }


  
    /**
     * {@inheritDoc}
     *
     * <p>Deletion is prevented if there are jobs running.</p>
     */
    @Override
    public DMSResult DeleteService(ConnectionID id, String service) {
        // UI listeners get an empty ServiceInfo whether or not the removal succeeded.
        DMSResult ret = removeService(id, service, false);
        queueInfoUpdate(new ServiceInfo());
        return ret;
    }
  
	/**
	 * Administrators only. Deletes the service record and its input (table 8) and output (table 9)
	 * parameter lists. fromUninstall skips checkServiceDependencies, as the upgrade path in
	 * AddService does.
	 */
	private DMSResult removeService(ConnectionID id, String service,
			boolean fromUninstall) {
		DMSResult ret = checkPrivileges(id, 6);
		if (ret.equals(DMSResult.errNone)) {
			if (isServiceDefined(service)) {
				
			    if (!fromUninstall) {
			    	ret = checkServiceDependencies(service);
	    			}

				if (ret.equals(DMSResult.errNone)) {
					int index = -1;
					int inserviceParamsindex = -1;
					int outserviceParamsindex = -1;

					ServiceParameterList ips = new ServiceParameterList();
					ServiceParameterList ops = new ServiceParameterList();

					index = lookUpService(service, null);
					inserviceParamsindex = lookUpServiceParameters(service,
							0, ips);
					outserviceParamsindex = lookUpServiceParameters(service,
							1, ops);
					if (index != -1) {
						try {
							// we know about this service
							// delete service
							iStore.DeleteRecord(2, index);

							// delete input parameters
							if (inserviceParamsindex != -1) {
								iStore.DeleteRecord(8,
										inserviceParamsindex);
							}
							// delete output paramters
							if (outserviceParamsindex != -1) {
								iStore.DeleteRecord(9,
										outserviceParamsindex);
							}
							ret = DMSResult.errNone;
						} catch (BrokerStoreException bsex) {
	                                                Log("DeleteService", bsex);
							ret = new DMSResult(DMSResult.errDatabaseError.toString()
									+ bsex.toString());
						}
					}
				}
			} else {
				ret = DMSResult.errUnknownService;
			}
		}
		return ret;
	}

    /**
     * Refuses removal when providers, profiles or jobs in states 0 to 2 belong to the service,
     * checked in that order; the first kind found decides the error.
     */
    private DMSResult checkServiceDependencies(String service) {

        DMSResult ret = DMSResult.errNone;

        try {
            BrokerStoreRecord[] recs = null;

            // check for providers first
            dbProviderInfo pi_criteria = new dbProviderInfo();
            pi_criteria.setServiceName(service);

            recs = iStore.GetRecords(3, pi_criteria, null);
            if (recs != null && recs.length > 0) {
                ret = DMSResult.errDependentProviders;
            }
            if(ret.equals(DMSResult.errNone)){

            	// check for job profiles

            	dbProfile profile_criteria = new dbProfile();
            	profile_criteria.setServiceName(service);

            	recs = iStore.GetRecords(12, profile_criteria, null);
            	if (recs != null && recs.length > 0) {
            		ret = DMSResult.errDependentProfiles;
            	}
            }
            if(ret.equals(DMSResult.errNone)){
	            // check for running jobs as well
	            dbJobInfo ji_criteria = new dbJobInfo();
	            ji_criteria.setService(service);

	            recs = iStore.GetRecords(0, ji_criteria, null);
	            if (recs != null && recs.length > 0) {
	                // filter by running jobs
	                for (int i = 0; i < recs.length; i++) {
	                    JobInfo ji = (JobInfo)recs[i].GetXMLDoc();
	                    if (null != ji) {
	                        int state = ji.getState();
	                        // Only states 0, 1 and 2 block removal; states 3 and above and
	                        // negative limbo states do not.
	                        if ((state < 3) && (state >= 0)) {
	                            ret = DMSResult.errDependentJobs;
	                            break;
	                        }
	                    }
	                }
	            }
            }
        } catch (BrokerStoreException bsex) {
            Log("CheckForServiceDependencies", bsex);
            ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
        }
        return ret;
    }

    @Override
    public DMSResult GetRawServiceInputParameterList(ConnectionID id,
                                                     String service,
                                                     ServiceParameterList list) {
        // Input list as stored, without the provider lookup.
        return getServiceParameters(id, service,
                                    0,
                                    true, list, false);
    }

    @Override
    public DMSResult GetServiceInputParameterList(ConnectionID id,
                                                  String service,
                                                  ServiceParameterList list) {
        // Input list with the connected-provider lookup.
        return getServiceParameters(id, service,
                                    0,
                                    false, list, true);
    }

    @Override
    public DMSResult GetOfflineServiceInputParameterList(ConnectionID id,
                                                         String service,
                                                         ServiceParameterList list) {
        // Input list with the unconnected-provider lookup.
        return getServiceParameters(id, service,
                                    0,
                                    false, list, false);
    }

    @Override
    public DMSResult GetServiceOutputParameterList(ConnectionID id,
                                                   String service,
                                                   ServiceParameterList list) {
        // Output list; the provider lookup applies only to inputs.
        return getServiceParameters(id, service,
                                    1,
                                    false, list, false);
    }

    /**
     * type 0 selects input parameters and 1 selects output parameters. Only a non-raw input list
     * looks up the service's providers, whose names are not used. connectedProviders chooses
     * connected (true) or unconnected (false) providers.
     */
    private DMSResult getServiceParameters(ConnectionID id, String service,
                                           int type, boolean getRaw,
                                           ServiceParameterList list,
                                           boolean connectedProviders) {
        // Any caller. Gives errUnknownService for an unknown service and errNoServiceParameters
        // when no list is stored. An exception is logged, and the result held at that point is
        // returned.
        DMSResult ret = DMSResult.errNone;
        try {
            //	check privileges
            ret = this.checkPrivileges(id, 0);
            if (ret.equals(DMSResult.errNone)) {
                if (isServiceDefined(service)) {
                    ret = DMSResult.errNoServiceParameters;
                    int index = lookUpServiceParameters(service, type, list);
                    if (index != -1) {
                        if (type == 0 &&
                            !getRaw) {
                            loadServiceParameters(list, service,
                                                  connectedProviders);
                        }
                        ret = DMSResult.errNone;
                    }
                } else {
                    ret = DMSResult.errUnknownService;
                }
            }
        } catch (Exception ex) {
            Log("Exception @GetServiceParameterList ", ex);
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads a fixed set of keys from DMS Broker.ini in the working directory into settings,
     * copying the keys as they stand; errUnknown when reading fails.
     */
    public DMSResult GetBrokerSettings(HashMap<String, String> settings) {
        DMSResult ret = DMSResult.errUnknown;
        try {

            brokerIni = new IniFile("DMS Broker.ini");
            settings.put("@1%tDatabase_Computer_Name", brokerIni.
                         GetValue("@1%tDatabase_Computer_Name"));
            settings.put("@2%tSMTP_Server", brokerIni.
                         GetValue("@2%tSMTP_Server"));
            settings.put("@3%tFrom_Address", brokerIni.
                         GetValue("@3%tFrom_Address"));
            settings.put("@22%tTo_Address", brokerIni.
                         GetValue("@22%tTo_Address"));

            settings.put("@4%tSMTP_Username_(Optional)", brokerIni.
                         GetValue("@4%tSMTP_Username_(Optional)"));
            settings.put("@5%aSMTP_Password_(Optional)", brokerIni.
                         GetValue("@5%aSMTP_Password_(Optional)"));

            settings.put("@6%yClean_Start", brokerIni.
                         GetValue("@6%yClean_Start"));

            settings.put("@7%?Debug", brokerIni.
                         GetValue("@7%?Debug"));
            settings.put("@8%?DBUserDebug", brokerIni.
                         GetValue("@8%?DBUserDebug"));
            settings.put("@9%?DBFileDebug", brokerIni.
                         GetValue("@9%?DBFileDebug"));

            settings.put("@10%tInterplay_Engine_Hostname", brokerIni.
                         GetValue("@10%tInterplay_Engine_Hostname"));

            settings.put("@11%?Enable_Interplay_Framework_(Optional)", brokerIni.
                    GetValue("@11%?Enable_Interplay_Framework_(Optional)"));

            settings.put("@21%?Client_Notification_Timeout_Ms", brokerIni.
                         GetValue("@21%?Client_Notification_Timeout_Ms"));

            ret = DMSResult.errNone;
        } catch (Exception ex) {
            Log("GetBrokerSettings", ex);
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Collects the service's connected or unconnected provider names into a local vector.
     */
    private void loadServiceParameters(ServiceParameterList list, String service,
                                       boolean connected) {
        Vector<String> providerNames = new Vector<String>();

        if (connected) {
           collectConnectedProviders (service, providerNames);
        } else {
           collectUnconnectedProviders (service, providerNames);
        }
    }


    /**
     * Administrators only. Creates or replaces the input list (table 8) and, when outList is
     * given, the output list (table 9), each under the service name. A failed input write skips
     * the output list.
     */
    @Override
    public DMSResult SetServiceParameterList(ConnectionID id, String service,
                                             ServiceParameterList inList,
                                             ServiceParameterList outList) {
        DMSResult ret = checkPrivileges(id,
                                        6);

        if (ret.equals(DMSResult.errNone)) {
            if (isServiceDefined(service)) {
                inList.setServiceName(service);
                int index = -1;
                ServiceParameterList storedInList = new ServiceParameterList();
                index = lookUpServiceParameters(service,
                                                0,
                                                storedInList);

                if (index != -1) {
                    // input parameters exist - update them
                    try {
                           iStore.UpdateRecord(8, index, new dbServiceParameterList(inList, false));
                           ret = DMSResult.errNone;
                    } catch (BrokerStoreException bsex) {
                            Log("SetServiceParameterList", bsex);
                            ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                    }
                } else {
                    try {
                       iStore.AddRecord(8, inList);
                       ret = DMSResult.errNone;
                     } catch (BrokerStoreException bsex) {
                            Log("SetServiceParameterList", bsex);
                            ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                     }
                }
                if (ret.equals(DMSResult.errNone)) {
                    if (outList != null) {
                        outList.setServiceName(service);
                        //update or add Output Parameter List
                        index = lookUpServiceParameters(service,
                                1,
                                storedInList);
                        // storedInList is reused here only as scratch space for the output lookup.
                        if (index != -1) {

                            try {
                                   iStore.UpdateRecord(9, index, new dbServiceParameterList(outList, false));
                                   ret = DMSResult.errNone;
                            } catch (BrokerStoreException bsex) {
                                    Log("SetServiceParameterList", bsex);
                                    ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                            }

                        } else {
                            try {
                               iStore.AddRecord(9, outList);
                               ret = DMSResult.errNone;
                             } catch (BrokerStoreException bsex) {
                                    Log("SetServiceParameterList", bsex);
                                    ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                             }
                        }
                    }
                }
            } else {
                ret = DMSResult.errUnknownService;
            }
        }
        return ret;
    }

  

    @Override
    public DMSResult ListUsersInfo(ConnectionID id,
                                   Vector<UserInfo> userInfos) {
        // Any caller may list the users.
        DMSResult ret = checkPrivileges(id, 0);
        if (ret.equals(DMSResult.errNone)) {
            try {
                BrokerStoreRecord[] recs = iStore.GetRecords(
                        6, null, null);
                if (recs != null && recs.length > 0) {
                    for (int i = 0; i < recs.length; i++) {
                        UserInfo user = (UserInfo) recs[i].GetXMLDoc();
                        if (user != null) {
                            Password password = user.getPassword();
                            if (null != password) {
                                // Every returned password is flagged as encrypted before it is
                                // handed out, and only to those who may read the user singly.
                                password.setEncrypted(true);
                                if (!checkUserPrivileges(id, 5, user.getUserName()).equals(DMSResult.errNone))
                                    user.setPassword(null);
                            }
                            userInfos.addElement(user);
                        }
                    }
                } else {
                    ret = DMSResult.errNoKnownUsers;
                }
            } catch (Exception ex) {
                Log("ListUsersInfo", ex);
                ex.printStackTrace();
                ret = new DMSResult(DMSResult.errDatabaseError.toString() +
                                    ex.toString());
            }
        }
        return ret;
    }

    @Override
    public DMSResult ListUsers(ConnectionID id, Vector<String> users) {
        // Any caller; returns user names only.
        DMSResult ret = checkPrivileges(id, 0);
        if (ret.equals(DMSResult.errNone)) {
            try {
                BrokerStoreRecord[] recs = iStore.GetRecords(
                        6, null, null);
                if (recs != null && recs.length > 0) {
                    Log("ListUsers " + recs.length);
                    for (int i = 0; i < recs.length; i++) {
                        UserInfo user = (UserInfo) recs[i].GetXMLDoc();
                        if (user != null) {
                            users.addElement(user.getUserName());
                        }
                    }
                } else {
                    Log("ListUsers NONE");
                    ret = DMSResult.errNoKnownUsers;
                }
            } catch (Exception ex) {
                Log("ListUsers", ex);
                ex.printStackTrace();
                ret = new DMSResult(DMSResult.errDatabaseError.toString() +
                                    ex.toString());
            }
        }
        return ret;
    }

    /**
     * Administrators only. Returns the distinct names of type 1 connections, so token users are
     * not listed.
     */
    @Override
    public DMSResult ListConnectedUsers(ConnectionID id, Vector<String> users) {
        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {

            HashSet<String> usernames = new HashSet<String>();

            Iterator<ConnectionInfo2> iter = this.connections.values().iterator();

            ConnectionInfo connectionInfo = null;

            while (iter.hasNext()) {
                connectionInfo = iter.next().getConnectionInfo();
                if (connectionInfo.getType() == 1) {
                    usernames.add(connectionInfo.getUserName());
                }
            }

            users.addAll(usernames);
        }
        return ret;
    }

    /**
     * The user or an administrator. An unknown user gets its password cleared and errUnknownUser.
     */
    @Override
    public DMSResult GetUserInfo(ConnectionID id, String username,
                                 UserInfo userInfo) {
        logger.info("GetUserInfo " + username);
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {
            if (this.lookUpUser(username, userInfo) == -1) {
                userInfo.setPassword(null);
                ret = DMSResult.errUnknownUser;
            }
        }
        return ret;
    }

    /**
     * Package-visible upsert used with the internal ID after engine logins. An existing user keeps
     * admin rights when the name is an administrator name or the stored record is an admin. A new
     * user is added only when its password is valid. UI listeners get targetUserInfo whenever the
     * privilege check passed.
     */
    DMSResult saveUserInfo(ConnectionID id, String username, UserInfo targetUserInfo) {
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {

            UserInfo storedUserInfo = new UserInfo();

            int index = lookUpUser(username, storedUserInfo);
            if (index != -1) {

               if (UserInfo.IsAdministratorName(username) || storedUserInfo.isAdmin() ) {
                    targetUserInfo.setIsAdmin(true);

                 }

                 try {
                     // user exists - update
                      iStore.UpdateRecord(6, index, new dbUserInfo(targetUserInfo,false));
                } catch (BrokerStoreException bsex) {
                        Log("SetUserInfo", bsex);
                        ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                }

            } else {
                Password password = targetUserInfo.getPassword();

                if (password.isValid()) {
                    targetUserInfo.setUserName(username);
                    targetUserInfo.setPassword(password);
                    try {
                                iStore.AddRecord(6, targetUserInfo);

                       } catch (BrokerStoreException bsex) {
                       Log("DMSResult", bsex);
                       ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                     }
                }
            }
            queueInfoUpdate(targetUserInfo);
        }
        return ret;

    }

    /**
     * The user or an administrator updates an existing user; the Administrator account always
     * stays an admin.
     */
    @Override
    public DMSResult SetUserInfo(ConnectionID id, String username, UserInfo user) {
        DMSResult ret = checkUserPrivileges(id,
                5, username);

        if (ret.equals(DMSResult.errNone)) {

            int index = -1;

            index = this.lookUpUser(username, null);
            if (index != -1) {
                // user exists - update

        		  if (UserInfo.IsAdministratorName(username))
                      user.setIsAdmin(true);


                try {
                     iStore.UpdateRecord(6, index, new dbUserInfo(user,false));
                     queueInfoUpdate(user);
                } catch (BrokerStoreException bsex) {
                        Log("SetUserInfo", bsex);
                        ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                }
            } else {
                ret = DMSResult.errUnknownUser;
            }
        }
        return ret;
    }

    /**
     * Synchronized, so the existence check and the add cannot interleave with another AddUser
     * call. Code 5 for the named user; a new user needs a valid password.
     */
    @Override
    public synchronized DMSResult AddUser(ConnectionID id, String username,
                                                    Password password,
                                                    UserInfo user) {
        logger.info("AddUser " + username);
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {

            int index = this.lookUpUser(username, null);
            if (index == -1) {
                // user does not exist - add

                if (password.isValid()) {
                    user.setUserName(username);
                    user.setPassword(password);
                    try {
                        iStore.AddRecord(6, user);
                            queueInfoUpdate(user);
                    } catch (BrokerStoreException bsex) {
                            Log("DMSResult", bsex);
                            ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                    }

                } else {
                    ret = DMSResult.errBadPassword;
                }
            } else {
                ret = DMSResult.errUserExists;
            }
        }
        return ret;
    }

    /**
     * Administrators only. Neither the Administrator account nor the caller's own account can be
     * deleted.
     */
    @Override
    public DMSResult DeleteUser(ConnectionID id, String username) {
        logger.info("DeleteUser " + username);
        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {

            ConnectionInfo2 ci = new ConnectionInfo2();
            int index = LookUpConnection(id, ci);
            ConnectionInfo connectionInfo = ci.getConnectionInfo();
            if (index == -1) {
                ret = DMSResult.errBadConnectionID;
                logger.info("DeleteUser did not get a valid connection ID. Result: " + ret.toString() +
                            " ID: " + id.getID() + " Username: " + username);
            } else {
                String loggedInName = connectionInfo.getUserName();
                logger.info("********loggedInName " + loggedInName);
                if (UserInfo.IsAdministratorName(username)) {
                    ret = DMSResult.errCantDeleteAdmin;
                }
                else if(username.equals(loggedInName)){
                	logger.info("********errCantDeleteloggedInUser ");
                	ret = DMSResult.errCantDeleteloggedInUser;
                }
                else {

                    index = this.lookUpUser(username, null);
                    if (index != -1) {
                        try {
                             iStore.DeleteRecord(6, index);
                             queueInfoUpdate(new UserInfo ());
                        } catch (BrokerStoreException bsex) {
                                Log("DeleteUser", bsex);
                                ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                        }

                    } else {
                        ret = DMSResult.errUnknownUser;
                    }
                }
        }
        }
        return ret;
    }

    /**
     * The user or an administrator. The stored record is read into a dbUserInfo, given the new
     * password as passed, and written back.
     */
    @Override
    public DMSResult ChangePassword(ConnectionID id, String username,
                                    Password password) {
        logger.info("ChangePassword " + username);
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {
            dbUserInfo user = new dbUserInfo();
            int index = this.lookUpUser(username, user);
            if (index != -1) {

                user.setPassword(password);

                try {
                                  iStore.UpdateRecord(6, index, user);

                } catch (BrokerStoreException bsex) {
                        Log("ChangePassword", bsex);
                        ret = new DMSResult(DMSResult.errDatabaseError.toString() + bsex.toString());
                }

            } else {
                ret = DMSResult.errUnknownUser;
            }
        }
        return ret;
    }

    /**
     * Prints to standard output and logs at FINE.
     */
    public void Log(String message) {
        System.out.println(message);
        logger.fine(message);
    }

    /**
     * Prints the message with the exception's message appended, and logs both at SEVERE.
     */
    public void Log(String message, Throwable ex) {
        System.out.println(message + ex.getMessage());
        logger.log(Level.SEVERE, message, ex);
    }

  
    /**
     * True for a fixed list of service names, in any letter case, with no property needed.
     * Otherwise a dongle system property set to true enables the service: a few names have their
     * own property, and any name can use the one named after its last dot-separated part.
     */
    protected boolean CheckIfServiceIsValid(String serviceName) {
        boolean result = false;

        if(serviceName.equalsIgnoreCase("com.dratetro.dms.Batch") ||serviceName.equalsIgnoreCase("com.dratetro.dms.transcodeservice") ||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.archive") ||serviceName.equalsIgnoreCase("com.dratetro.dms.restore")||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.exporttoharrisservice")||serviceName.equalsIgnoreCase("com.dratetro.dms.exporttosundance")||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.demoservice")||serviceName.equalsIgnoreCase("com.dratetro.dms.longgopexport")||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.NearlineArchive") ||serviceName.equalsIgnoreCase("com.dratetro.dms.NearlineRestore") ||
                        serviceName.equalsIgnoreCase(PUB_SERVICE)||serviceName.equalsIgnoreCase("com.dratetro.dms.PTFService")||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.InterplayParkService")||serviceName.equalsIgnoreCase("com.dratetro.dms.ParkRestoreService")||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.MixDownService")||serviceName.equalsIgnoreCase("com.dratetro.dms.CopyMedia") ||
                        serviceName.equalsIgnoreCase("com.dratetro.dms.MoveMedia")||serviceName.equalsIgnoreCase("com.dratetro.dms.MSAutomation") ||serviceName.equalsIgnoreCase("com.dratetro.dms.TransferService")||
                        serviceName.equalsIgnoreCase(CONSOLIDATE_SERVICE)){

                return true;

        }
        else {

        // These properties are read only for names outside the fixed list.
        String dTranscode = System.getProperty("com.dratetro.dms.dongle.STB");
        String dArchive = System.getProperty("com.dratetro.dms.dongle.STA");
        String dProtools = System.getProperty("com.dratetro.dms.dongle.STP");
        String dProEncode = System.getProperty("com.dratetro.dms.dongle.Proencode");
        String dIPM = System.getProperty("com.dratetro.dms.dongle.DS");
        if ((serviceName.equals("com.dratetro.dms.dmes")) && (dProEncode.equalsIgnoreCase("true"))) {
            result = true;
        } else if ((serviceName.equals("com.dratetro.dms.sendtoarchive")) && (dArchive.equalsIgnoreCase("true"))) {
            result = true;
        } else if (sendToProToolsService.equals(serviceName) && dProtools.equalsIgnoreCase("true")) {
            result = true;
        } else if ((serviceName.equals("com.dratetro.dms.sendtobrowse")) && (dTranscode.equalsIgnoreCase("true"))) {
            result = true;
        } else if ((serviceName.equals("com.dratetro.dms.transcode")) && (dTranscode.equalsIgnoreCase("true"))) {
            result = true;
        } else if ((serviceName.equals("DSRP")) && (dIPM.equalsIgnoreCase("true"))) {
            result = true;
        }

        // Any service can also be enabled by a property named after the part after its last dot.
        // For example, com.dratetro.dms.transcode checks com.dratetro.dms.dongle.transcode. A name without
        // a dot uses the whole name.
        String check = serviceName;
        if(serviceName.lastIndexOf(".")>=0)
        check = serviceName.substring(serviceName.lastIndexOf(".")+1);
        check = System.getProperty("com.dratetro.dms.dongle."+check);
        
        // a dongle property named after the last part of the service name enables the service
        if(check!=null && check.equalsIgnoreCase("true"))
        	return true;
       
        logger.info("ServiceName="+serviceName+",Result = " + result);
    }
        return result;
    }

    /**
     * Accepts file names ending in .sdf in any letter case; autoRegisterSdfFiles filters out
     * directories afterwards with isFile.
     */
    private static class SdfFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {

            if (name.toLowerCase().endsWith(".sdf")) {
                return true;
            } else{
                return false;
            }
            		}
    }
}
