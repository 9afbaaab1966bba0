package com.dratetro.dms.broker;

import com.dratetro.dms.broker.storage.BrokerStore;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSPopUpMessage;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStatus;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.SimpleInteger;
import com.dratetro.dms.utils.fd.JXDKResolutionRetrieverInterface;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import com.dratetro.utils.AvMail;
import com.dratetro.utils.IniFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Broker implements BrokerApi,IServices,IProfiles,ConnectionRegistry,IBrokerSettings,IJobs,BrokerLogger {

	/**
	 * Holds what a timed operation needs for its log line: start time plus either a connection or
	 * a listener name.
	 */
	public class LogTimer {
		public long startTime = 0;
		public ConnectionID id = null;
		public ConnectionInfo2 ci = null;
		public String listenerName = "";
	}
		
	static final String CLIENT_IP_PROPERTY = "ClientIP";
	
	public static final String Parameter_RequestedProvider = "Requested Provider";
	public static final String Parameter_Retry = "Retry";
	public static final String Parameter_RetryPriority = "RetryPriority";
	private static final int LAST_STATE_INDEX = 6;
	private static final int STATE_FIVE = 5;
	private static final int STATE_ERROR = 4;
	private static final int STATE_COMPLETE = 3;
	private static final int DEFAULT_PRIORITY = 2;
	private static final int DEFAULT_RECORD_LIMIT = 1;
	private static final int TYPE_PROVIDER = 0;
	private static final String SEPARATOR_DOT = ".";
	private static final boolean ENABLE_DEBUG = false;
	private static final boolean enabled = true;
	
	static final String NOT_LICENSED_MESSAGE = "Production Services Engine is not licensed";
	static final DMSResult errNotLicensed = new DMSResult(NOT_LICENSED_MESSAGE);
	private static final String DMES_SERVICE = "com.dratetro.dms.dmes";
	private static final String SENDTOARCHIVE_SERVICE = "com.dratetro.dms.sendtoarchive";
	private static final String SENDTOBROWSE_SERVICE = "com.dratetro.dms.sendtobrowse";
	private static final String sendToProToolsService = "com.dratetro.dms.sendtoprotools";
	private static final String TRANSCODE_SERVICE = "com.dratetro.dms.transcode";
	private static final String DSRP_NAME = "DSRP";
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
	protected static final String PARTAILTRANSFER = "com.dratetro.dms.PTFService";
	private static final String LONG_GOP_EXPORT_SERVICE = "com.dratetro.dms.longgopexport";
	private static final String INTERPLAY_PARK_SERVICE = "com.dratetro.dms.InterplayParkService";
	private static final String PARK_RESTORE_SERVICE = "com.dratetro.dms.ParkRestoreService";
	private static final String MS_AUTOMATION_SERVICE = "com.dratetro.dms.MSAutomation";
	private static final String TRANSFER_SERVICE = "com.dratetro.dms.TransferService";
	private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
	
	public static final String LOCAL_HOST = "localhost";
	public static final String All_Jobs = "ALL";

	static String defaultHost = LOCAL_HOST;

	public static final String BrokerName = "Avid Interplay Production Services Engine";
	protected IBrokerStore iStore;

	private static final int CONNECTION_TYPE_TWO = 2;
	private static final int DEFAULT_INDEX = 0;
	static final String VERSION_STRING = "AVID DMS Broker Version 2.0";
		
	// 5 minutes without a heartbeat until a connection times out
	private static final long TIMEOUT_MILLIS = 300000;
		
	private static final short LEVEL_ONE_SHORT = (short)1;
	private static final short LEVEL_TWO_SHORT = (short)2;
	private static final short LEVEL_THREE_SHORT = (short)3;

	private static String LINE_SEPARATOR = System.getProperty("line.separator");
		
	private Hashtable<String, String> serviceUiNames = null;
		
	private BrokerProviderNotificationThread providerNotificationThread = null;
	private BrokerInfoUpdateNotificationThread infoUpdateThread = null;
	private IniFile brokerIni = null;
			
	private ConcurrentHashMap<String, ConnectionInfo2> connectionMap = new ConcurrentHashMap<String, ConnectionInfo2>();

	private static final Logger logger = Logger.getLogger( Broker.class.getPackage().getName() );
	private final static Level logLevel = Level.INFO;

	// resolution errors
	public static final DMSResult errResolutionIsNotOnUniversalList = new DMSResult("resolution specified is not on universal list");
	
	JXDKResolutionRetrieverInterface resolutionRetriever = null;
	InterplayConnectionInterface interplayConnection = null;
	BrokerEmailNotifier emailNotifier = null;
	public static final String strBrokerPendingServiceJobs = "-1";
	
	public static final int iBrokerPendingServiceJobs = -1;

	public void setConnection(InterplayConnectionInterface c) {
		interplayConnection = c;
	}

	public void setRetriever(JXDKResolutionRetrieverInterface r) {
		resolutionRetriever = r;
	}

	public IBrokerStore getIStore() {
		return iStore;
	}
	
	/**
	 * This one always returns a timer, even with INFO logging off, and a failed connection lookup
	 * is only logged so that timing never breaks the caller.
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
	 * Returns null when INFO is off; when it is on, ci must not be null.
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
	 * Returns null when INFO is off; logElapsedTime ignores a null timer.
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
	
	private LogTimer newTimer() {
		LogTimer timer = null;
		if (logger.isLoggable(logLevel)) {
			timer = new LogTimer();	// Start with the time. 
			timer.startTime = System.currentTimeMillis(); 
		}
		return timer;
	}

	/**
	 * The output is picked in this order: connection details when a ConnectionInfo2 is attached,
	 * then the listener name, then a line marking the machine as unavailable.
	 */
	private void logElapsedTime(String operation, LogTimer timer) {
		if (timer != null) {
		    try {  // Sometimes the connection gets deleted before we can look it up, hence the try/catch.
				long currentTime = System.currentTimeMillis();
				if (timer.ci != null) {
					ConnectionInfo connInfo = timer.ci.getConnectionInfo();
					logMessage("TIMING - " + operation + ": Connection(" + timer.id + ") RealIP(" + timer.ci.getClientIP() + ") Machine(" +
							connInfo.getMachineIP() + "," +  timer.ci.getConnectionInfo().getMachine() + ") Type(" + 
							((connInfo.getType() == 1) ? "USER" : "PROVIDER") + ") Elapsed(" + 
							(currentTime - timer.startTime) + "ms)");
				} else if (timer.listenerName != null && timer.listenerName.length() > 0) {
					logMessage("TIMING - " + operation + ": Listener(" + timer.listenerName + ") Elapsed(" + (currentTime - timer.startTime) + "ms)");	
				} else {
					logMessage("TIMING - " + operation + ": Connection(" + timer.id + ") Machine(Unavailable) Type(Unavailable) Elapsed(" + 
							(currentTime - timer.startTime) + "ms)");
				}	
		    } catch (Throwable t) {
		    	logger.log(Level.SEVERE, t.getMessage(), t);
		    }
		}
 	}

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

	
	private void logMessage(String msg) {
		logger.log(logLevel, msg);
	}
	
	protected void FailToConnectToDBAndExit() {
		// The dialog blocks until it is dismissed, and then the whole process exits.
		Log("Database could not be contacted. Please check your DB configuration and restart Production Services Engine.");
		JOptionPane.showMessageDialog(null, "The Media Services Database could not be contacted. Please check your DB configuration - Production Services Engine cannot continue", "Production Services Engine Critical Startup error", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}
	
	protected void BuildStore(boolean forceFresh) throws BrokerStoreException {
		
		// Once a store exists this is a no-op, so forceFresh only takes effect on the first
		// successful call.
		if(iStore != null)
			return;
		try {
			
			initBrokerStore(forceFresh);
		
			// if we don't have a Store here something went wrong.	
			if(iStore != null)
			{		
				String clean = System.getProperty("com.dratetro.dms.broker.db.CleanStart");
				boolean restore = false;
				// Only the exact, case-sensitive value "Y" asks for a clean start; any other value
				// or no property means false.
				if (clean != null && clean.equals("Y"))
				{
					restore = true;
				}
				logger.info("Starting Broker Store session...(cleanStart=" + restore + ")");
				
				iStore.StartSession(restore);
										
				//delete all connections
				logger.info("start deletion of Connection table");
				// Records of type 1, logged as the Connection table, are all deleted at startup,
				// so no connection survives a restart and every client must connect again.
				BrokerStoreRecord[] rec = iStore.GetRecords(1, null, null);
				if( rec != null && rec.length != 0) {
					for(int j = 0; j <  rec.length; ++j)
							iStore.DeleteRecord(1, rec[j].GetRecID());
				}
				logger.info("Finished deletion of Connection table");
				
				// reset the connected provider data in the Profile table
				if (iStore instanceof SQLBrokerStore)
				{
					SQLBrokerStore sqlBrokerStore = (SQLBrokerStore)iStore;
					sqlBrokerStore.initializeProfileTable();
				}
				else {  // other kinds of storage are updated record by record
					BrokerStoreRecord[] profileRecords = null;
					
					try {
						profileRecords = iStore.GetRecords(12,null,null);
					} catch(Exception e) {
						e.printStackTrace();
						Log("GetProfileTable", e);		
					}
					
					if( profileRecords != null && profileRecords.length != 0) {
						for(int j = 0; j <  profileRecords.length; ++j) {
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
				FailToConnectToDBAndExit();
		}
	} catch(BrokerStoreException e) {
		logger.log(Level.SEVERE,e.getMessage(),e);
		throw e;
	}
	}

	protected void initBrokerStore(boolean forceFresh) 
	{
		String path = System.getProperty("com.dratetro.dms.broker.db.MachineName");
		logger.info("Creating Broker Store - path = " + path);
		String dbPath = path + "/dmsdb";
		iStore = BrokerStore.GetBrokerStore(path, "dms", "DB_PASSWORD_PLACEHOLDER", null, forceFresh);
		logger.info("Full path to DB is " + dbPath + " GetBrokerStore return " + iStore);
		
		/* if we couldn't connect to the db at the first try, let's try again, wait
		 * a bit between tries and wait longer each time, up to one minute.
		 */
		for (int ii = 1; ii < 120 && iStore == null; ii++) {
			// The variable holds milliseconds despite its name: 10 s after the first failure,
			// growing by 10 s per try to 60 s at try 6, then 60 s for every later try. Tries 1 to
			// 119 add up to 210 s plus 113 × 60 s, just under two hours before giving up with a
			// null store.
			long seconds = (ii > 6) ? 60000 : ii*10*1000;

			logger.severe("GetBrokerStore failed retry:" + seconds);
			try {
				//wait a bit and try again
				Thread.sleep(seconds);
				
				// retry db connection
				iStore = BrokerStore.GetBrokerStore(path, "dms", "DB_PASSWORD_PLACEHOLDER", null, forceFresh);
				
			} catch (InterruptedException e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
		}
	}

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
		// The timeout is strictly greater than 5 minutes. A connection with no heartbeat date
		// counts as fresh, because its last beat is taken as now.
		if ((now - last_hb) > TIMEOUT_MILLIS) {
			// A timed-out connection is disconnected here as a side effect, and the heartbeat is
			// not updated.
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

	private DMSResult updateHeartbeat(int connectionIndex, ConnectionInfo2 ci) {
		DMSResult result;
		logger.fine("UpdateHearBeat(" + connectionIndex + "," + ci + ")");

		DMSResult err = DMSResult.errNone;

		try {
			ci.getConnectionInfo().setLastHeartbeat(new Date());
			// Writing the entry back under its ID string replaces whatever the map held for that
			// connection with this instance.
			connectionMap.put(ci.getConnectionInfo().getID().getID(), ci);

			result = DMSResult.errNone;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// The failure is reported as the database error text followed by the exception text.
			result = new DMSResult(DMSResult.errDatabaseError.toString()
					+ e.toString());
		}
		return result;
	}

	private DMSResult changeJobState(JobID id, int updateAmount, boolean check) 
	{
		DMSResult err;
		logger.info("ChangeJobState(" + id + "," + updateAmount + "," + check + ")");

		// default
		err = DMSResult.errUnknownJobID;
		JobInfo ji = new JobInfo();
		// lookUpJob returns -1 for an unknown ID and -2 when the ID is stored more than once; in
		// that case the duplicate is repaired but the caller still gets errJobDuplicateID.
		int index = lookUpJob(id, ji);
		if (index == -1) {
			err = DMSResult.errUnknownJobID;
		} else if (index == -2) {
			repairDuplicateJob(id);
			err = DMSResult.errJobDuplicateID;
		} else {
			err = changeJobState(ji, index, updateAmount, check);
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

		Iterator<ConnectionInfo2> iter = connectionMap.values().iterator();
		while (iter.hasNext()) {
			ConnectionInfo connInfo = iter.next().getConnectionInfo();
			// Type 0 marks a provider connection. Service and provider names both match
			// case-insensitively, and a null argument returns false before the scan.
			if (connInfo.getType() == 0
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
		Collection<ConnectionInfo2> connections = connectionMap.values();
		List<ConnectionID> deleteConnections = new ArrayList<ConnectionID>();
		Iterator<ConnectionInfo2> iter = connections.iterator();
		while ( iter.hasNext() ) {
			ConnectionInfo connectionInfo = iter.next().getConnectionInfo();
			if (connectionInfo.getType() == 0) {
				// Only the provider name is compared, so a provider is dropped under every service
				// it registered; a null provider throws here.
				if (provider.equalsIgnoreCase(connectionInfo.getProvider())) {
						logger
							.info("RemoveExistingProviderConnections, found rogue provider.  Remove it from provider list and connectionMap.  Name="
									+ connectionInfo.getProvider());
						// The provider listener is removed at once, but the map entries only go
						// after the scan finishes.
						RemoveProviderListener(connectionInfo.getProvider());
						deleteConnections.add(connectionInfo.getID());
				}
			}
		}
		// delete the providers from the connectionMap
		for (ConnectionID connectionID : deleteConnections) {
			connectionMap.remove(connectionID.getID());
		}
	}

	/**
	 * Returns errNone while the heartbeat is within the timeout. It returns errConnectionTimedOut
	 * after disconnecting a stale connection, and errBadConnectionID when the ID is not found.
	 */
	DMSResult isConnectionStillValid(ConnectionID connection, boolean update) {
		logger.finer("IsConnectionStillValid(" + connection + "," + update + ")");

		DMSResult err = DMSResult.errBadConnectionID;
		ConnectionInfo2 ci = new ConnectionInfo2();
		
		// a connection of type 2 is accepted without looking it up
		if(ci.getConnectionInfo().getType() == CONNECTION_TYPE_TWO)
		{
			return DMSResult.errNone;
		}
				
		int connectionIndex = LookUpConnection(connection, ci);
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

	private boolean isJobFailed(JobInfo jobInfo) {
		boolean failed = false;
		// A job counts as failed in state 4 or whenever it carries a non-empty error, whatever its
		// state.
		if (jobInfo.getState() == STATE_ERROR) {
			failed = true;
		} else if ((jobInfo.getJobError() != null)
				&& !jobInfo.getJobError().equals("")) {
			failed = true;
		}
		return failed;
	}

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
	 * Each level adds four spaces, so level 2 indents by 8, and every call ends the line with the
	 * platform line separator.
	 */
	private void appendIndentedLine(StringBuffer buffer, String line, int indentLevel) {
		while (indentLevel-- > 0) {
			buffer.append("    ");
		}
		buffer.append(line);
		buffer.append(LINE_SEPARATOR);
	}
	
	/**
	 * The cache is rebuilt from the type 2 service records when it is missing or no internal name
	 * is given; in that case the passed pair is not added.
	 */
	private void cacheServiceUiName(String internalName, String uiName) {
		if ((serviceUiNames != null) && (internalName != null)) {
			serviceUiNames.put(internalName, uiName);
		} else {
			serviceUiNames = new Hashtable<String, String>();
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
	 * Unmapped services fall back to their internal name.
	 */
	private String getServiceUiName(String internalName) {
		String serviceName = null;
		if (serviceUiNames == null) {
			cacheServiceUiName(null, null);
		}
		if (serviceUiNames != null) {
			serviceName = (String) serviceUiNames.get(internalName);
		}
		if (serviceName == null) {
			serviceName = internalName;
		}
		return serviceName;
	}
	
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

	private StringBuffer describeJobInto(JobInfo jobInfo, StringBuffer resultBuf, int indentLevel)
	{
		if (jobInfo != null) {
			if (resultBuf == null) {
				resultBuf = new StringBuffer();
			}
			String name = jobInfo.getName();
			// Unnamed jobs show as "(ID)<id>"; named jobs show as "<name> (ID: <id>)".
			if ((name == null) || name.equals("")) {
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
		
			// Failure is tested before completion, so a job in state 3 that still carries an error
			// is shown as failed.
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
				// Only states 0 to 6 index kStateNames; anything else is printed as "Unknown"
				// instead of going out of bounds.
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
				int lookupStatus = lookUpJobParameters(jobInfo.getID(),
						jobParams);
				if (lookupStatus != -1) {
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
								int componentLookupStatus = lookUpJob(jID, componentJobInfo);
								// Unknown or duplicated component IDs give a negative status and
								// are left out of the description.
								if (componentLookupStatus >= 0) {
									resultBuf = describeJobInto(componentJobInfo, resultBuf, indentLevel + 1);
								}
							}
						}
					}
				}
			}
			// The trailing blank line separates this job from the next one in the same buffer.
			appendIndentedLine(resultBuf, "", indentLevel);
		}
		return resultBuf;
	}
	
	private static String getLocalHostName() {
		if (defaultHost.equals(LOCAL_HOST)) {
			String hostname = "";
			try {
				InetAddress addr = InetAddress.getLocalHost();
				if (addr != null) {
					hostname = addr.getHostName();
					if ((hostname == null) || hostname.equals("")) {
						defaultHost = addr.getHostAddress();
					}
				}
			} catch (UnknownHostException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return defaultHost;
	}
	
	private String describeJobAsString(boolean customized, JobInfo jobInfo) {
		StringBuffer strBuf;
		strBuf = new StringBuffer();
		// The description is followed by one extra line separator, which leaves a blank line after
		// the job.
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
	
	private void sendEmail(String address, String subject, String text) 
	{
		logger.info("SendEMail(" + address + "," + subject + "," + text + ")");
		// An SMTP server and a from address are required. The username and password are passed on
		// even when unset.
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

		// Send failures and exceptions are only logged, so a notification never fails the caller.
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

	private void sendPopUpMessage(String expiration, String serverURL, String clientURL)
	{
		DMSPopUpMessage.Send(expiration, serverURL, clientURL);
	}
	
	/**
	 * Retry is allowed for every service but the batch service.
	 */
	boolean allowsRetryForService(String service, boolean retry) {
		// Retry is granted only when it is requested and the service is not the batch service,
		// compared case-insensitively; a null service throws.
		boolean batch_service = service.equalsIgnoreCase(BATCH_SERVICE);
		return !batch_service && retry; 
	}
}
