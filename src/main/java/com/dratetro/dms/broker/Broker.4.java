package com.dratetro.dms.broker;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.broker.storage.dbJobParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfo2;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStatus;
import com.dratetro.dms.utils.JobStuff;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterList;
import com.dratetro.dms.utils.ParameterType;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.SimpleInteger;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import com.dratetro.security.Security;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Jobs are kept in store table 0 as JobInfo2 records and their parameters in table 10. Batch IDs
 * carry a leading "B", and their sub-jobs share the rest of the ID with a numbered suffix.
 */
public class Broker implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs, BrokerLogger {

    private static final int DEFAULT_PRIORITY = 2;
    private static final int INT_TRUE = 1;
    private static final boolean BOOL_FALSE = false;
    private static final boolean BOOL_TRUE = true;
    static final DMSResult errNotLicensed = new DMSResult("Production Services Engine is not licensed");
    private static final String SEND_TO_PROTOOLS_SERVICE = "com.dratetro.dms.sendtoprotools";
    private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
    private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
    static String brokerHost = "localhost";
    protected IBrokerStore iStore;
    private static final int INT_FALSE = 0;
    private static final long FIVE_MINUTES_MS = 300000L;
    private BrokerProviderNotificationThread providerNotificationThread = null;
    private BrokerInfoUpdateNotificationThread infoUpdateThread = null;
    private static final Logger logger = Logger.getLogger(Broker.class.getPackage().getName());
    InterplayConnectionInterface interplayConnection = null;

    /**
     * Needs privilege 5 over the job's owner. The job must already exist and have a stored
     * parameter list, and that record is replaced by jobParams. The list filled by the lookup only
     * serves to find the record index.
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
     * Copies only parameters named "JOBINFO_..." into info and leaves all others for the job
     * itself. Does nothing when info or params is null, and skips null entries after logging them.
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
                    // A priority that is not an integer is logged and leaves the priority
                    // unchanged.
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
                    // True when the value starts with 'T' or 't' or parses as a non-zero integer.
                    // "true" and "5" give true, while "0" and "no" give false. Non-numeric text
                    // also logs a NumberFormatException.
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
                    // JOBINFO_NOTIFY only produces a warning and does not change the notify
                    // settings.
                    Log("Warning: Trying to specify notification via JOBINFO_NOTIFY parameter--not yet supported.");
                }
            }
        }
    }
    /**
     * Same as submitSingleJob, with the service-definition check always applied.
     */
    private DMSResult submitSingleJobDefault(
        String user, String consumer,           // the user and consuming app names
        String service,                         // the software service
        com.dratetro.dms.utils.JobInfo info,        // job data info 
        JobParameterList params,                // the actual parameters
        boolean bGetSubmitPriority,             // selects the initial state of the job
        JobID id ) {                            // ID assigned to the submitted job
        return submitSingleJob(user, consumer, service, info, params, bGetSubmitPriority, id, false);
    }

    Security getSecurity(){
        return Security.getInstanceNoCreate();
    }
    /**
     * A missing Security instance counts as licensed. Only an existing instance that rejects the
     * broker fails the check.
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
     * Sets the job to state 4 with a fatal "not licensed" error, zero progress and one item still
     * to do.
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
        info.setState(4);
    }
    /**
     * Stores a JobInfo2 built from info in table 0. When params is given, it also stores the
     * parameter list in table 10, tagged with the job ID. The setters here act on info2, not on
     * the caller's info. Store errors become errDatabaseError with the exception text appended.
     */
    DMSResult submitSingleJob(
        String user, String consumer,           // the user and consuming app names
        String service,                         // the software service
        com.dratetro.dms.utils.JobInfo info,        // job data info
        JobParameterList params,                // the actual parameters
        boolean bGetSubmitPriority,             // selects the initial state of the job
        JobID id,                               // ID assigned to the submitted job
        boolean skipServiceCheck) {             // skip service check 

        logger.info("SubmitASingleJob(" +user+","+consumer+","+service+","+info+","+params+","+bGetSubmitPriority+","+id+","+skipServiceCheck+")");
        DMSResult result = DMSResult.errNone;

        JobInfo2 info2 = new JobInfo2();
        info2.copy(info);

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
                // Held jobs start in state 0 and are moved to 1 later by moveBatchJobsToQueued or
                // changeJobState. Other jobs start directly in state 1.
                info2.setState(bGetSubmitPriority ? 0 : 1);
                info2.setStateTime(now);
                info2.setUser(user);

                // check license validity
                if ( !isLicenseValid() ) {
                    markJobNotLicensed( info2 );
                }
                
                // apply the params to the info2 record
                if (params != null) {
                    // Tagging params with the job ID ties the table-10 record to this job. It also
                    // alters the caller's list.
                    params.setJobID(id);
                    applyJobInfoParams(info2, params);
                }
                // the job always belongs to the user of the connection
                info2.setUser(user);

                logger.info("adding record for JobInfo2 retry="+info2.getNumOfRetry()+",retryPriority="+info2.getRetryPriority());
                iStore.AddRecord(0, info2);

                // The job record is added first. If adding the parameters then fails, the job
                // record stays and the result is a database error.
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

    @Override
    public DMSResult SubmitJob(ConnectionID connID, String service, JobInfo jobInfo, JobParameterList params, JobID id) {
        logger.info("SubmitJob(" + connID+","+service+","+jobInfo+","+jobInfo+","+params+","+id+")");
        DMSResult retVal = checkPrivileges(connID, 1);
        if (retVal.equals(DMSResult.errNone)) {
            JobID newID = newJobID();
            String strs[] = new String[3];
            retVal = getInfoFromConnectionID(connID, strs);
            if (retVal.equals(DMSResult.errNone)) {
                String user = strs[0];
                String consumer = strs[1];
                String clientIP = strs[2];
                params.addElement(new Parameter("ClientIP",clientIP,ParameterType.kString));
                retVal = submitSingleJobDefault(user,consumer,service, jobInfo, params,false, newID);
                if (id != null && retVal.equals(DMSResult.errNone)) {
                    id.copy(newID);
                }
            }
        }
        return retVal;
    }

    /**
     * Fills strs[0] with the user and strs[1] with the application. strs[2] gets the client IP
     * only when the array has a third slot, and AllocateJob passes two slots. Any spelling of
     * "Administrator" is normalized to that exact form. On a null or unknown connection the array
     * is left untouched.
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
     * Store errors are logged and reported as no records, so the ID then counts as unused.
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
            // More than one record with the same ID is only logged, and the job still counts as
            // existing.
            logDuplicateJobIds(id, recs.length);
            iRetVal = true;
        }
        return iRetVal;
    }

    private void logDuplicateJobIds(JobID id, int len) {
        if (len > 1)
            Log("We have " + len + " jobs with ID of " + id.toString() + ".");
    }

    /**
     * A batch ID is a new job ID with a "B" prefix, for example "BX" from "X". queueInfoUpdate and
     * stripBatchPrefix rely on that single leading character.
     */
    private JobID newBatchJobID() {
        JobID baseID = newJobID();
        JobID newID = new JobID("B" + baseID.toString());
        return newID;
    }
    private JobID newJobID() {
        return nextJobID( null );
    }
    /**
     * Builds the next job ID. A base such as "X.3" gives "X.4", and a base "X" with no dot gives
     * "X.1". A base ID is used without a store lookup. Without a base, a fresh JobID is tried
     * first, then "X.1", "X.2" and so on, until hasJobRecords finds no match.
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
                // The text after the last dot must be a decimal integer, otherwise
                // Integer.parseInt throws NumberFormatException out of this method.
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
        while (!bUnique) {
            bUnique = !hasJobRecords(newID);
            if (!bUnique) {
                newID = new JobID(str + "." + index ++);        // bump the index
            }
        }
        return newID;
    }

    /**
     * Drops only the first character, so the ID must be a "B"-prefixed batch ID.
     */
    private JobID stripBatchPrefix(JobID id) {
        String strID = id.toString();
        JobID newID = new JobID(strID.substring(1));
        return newID;
    }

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
            String model = "com.dratetro.dms.Batch";
            String name2 = name;

            String strs[] = new String[3];
            retVal = getInfoFromConnectionID(connID, strs);
            String clientIP = strs[2];

            JobInfo jobInfo = new JobInfo();
            JobID newID = newBatchJobID();
            if (id != null) {
                id.copy(newID);
            }

            jobInfo.setNotify(notify);
            jobInfo.setName(name2);
            jobInfo.setProfileName(name2);

            retVal = submitSingleJobDefault(strs[0],strs[1],model,jobInfo,null,false,newID);
            if (retVal.equals(DMSResult.errNone)) {
                JobParameterList dbParams = new JobParameterList(newID);
                // Sub-job IDs come from the batch ID without its leading "B". A batch "BX" gets
                // sub-jobs "X.1", "X.2", and so on. If newJobID had to bump to "X.1", the batch is
                // "BX.1" and the first sub-job becomes "X.2".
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
                    info2.setProfileName(name2);
                    info2.setNotify(notify);
                    // With profile sub-jobs, each item is submitted once per profile sub-job, so
                    // two items and three profile sub-jobs give six jobs. They share one info2, so
                    // a priority or provider set by one profile entry carries into the next unless
                    // set again.
                    if (dependCount > 0) {
                        for (dependIndex = 0; dependIndex < dependCount; dependIndex++) {
                            JobID jobID = nextJobID(subID);     // puts the job in same batch and uses the correct next serial number
                            subID = jobID;
                            dependencyList = applyProfileParams(((ParameterList) depends.elementAt(dependIndex)), stuff, info2);
                            // We pass the client ip
                            dependencyList.addElement(new Parameter("ClientIP",clientIP,ParameterType.kString));
                            // CheckIfServiceIsValid still runs for every sub-job, even when the
                            // service-definition check is skipped.
                            retVal = submitSingleJob(strs[0], strs[1], stuff.getServiceName(), info2, dependencyList, true, jobID, bFirstStuff);
                            bFirstStuff = true;
                            // A failed sub-job stops submission of all remaining sub-jobs and
                            // items. retVal then holds the failure, so the batch is not moved to
                            // queued.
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
                        usedParams.addElement(new Parameter("display_name", info2.getName(), ParameterType.kString));
                        usedParams.addElement(new Parameter("ClientIP", clientIP, ParameterType.kString));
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
                // The SubJobID list is stored even after a failed sub-job and then holds only the
                // sub-jobs that were submitted.
                try {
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
        // Providers are notified whatever the result, including when the privilege check failed.
        NotifyProvidersOfSubmitBatch(items);
        return retVal;
    }
    
    /**
     * On success, records newID in jobIDs and as a SubJobID parameter, and returns true. On
     * failure it always returns false. When earlier sub-jobs exist, each of the count passes looks
     * newID up again and deletes the first matching job record, so up to count records with that
     * ID are removed. With no earlier sub-jobs nothing is deleted.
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
     * Builds a new list from the item's parameters plus the profile entries whose names the item
     * lacks, so item values win over profile values. A "priority" entry, in any case, is not
     * copied. Instead it sets the priority on both info and stuff, so later sub-jobs of the same
     * item keep it unless another entry sets it again.
     */
    protected JobParameterList applyProfileParams(ParameterList dependency, JobStuff stuff, JobInfo2 info) {
        JobParameterList stuffList = stuff.getParams();
        JobParameterList jobParameters = new JobParameterList();
        jobParameters.Append(stuffList);

        for (int i = 0; i < dependency.size(); i++) {
            Parameter param = dependency.elementAt(i);
            if (param.getName().compareToIgnoreCase("priority") == 0) {
                // The profile priority must be a decimal integer, otherwise the
                // NumberFormatException leaves this method and SubmitBatch.
                Integer p = new Integer(param.getValue());
                info.setPriority(p);
                stuff.setPriority(p);
            } else if (jobParameters.GetParameter(param.getName()) == null) {
                jobParameters.addElement(param);
            }
        }
        if (jobParameters.GetParameter("display_name") == null) {
            jobParameters.addElement(new Parameter("display_name", info.getName(), ParameterType.kString));
        }

        Parameter param = jobParameters.GetParameter("Requested Provider");
        if ( param != null){
            info.setPreferredProvider(param.getValue());
        }

        param = jobParameters.GetParameter("Retry");
        if ( param != null){
            try {
		// A Retry value that is not an integer is logged and ignored. RetryPriority below is
		// handled the same way.
		logger.info("setting info2.setNumOfRetry to "+Integer.parseInt(param.getValue()));
                info.setNumOfRetry(new SimpleInteger(Integer.parseInt(param.getValue())));
            }catch ( NumberFormatException nfe) {
                logger.log(Level.INFO, "Failed to parse Retry parameter which is "+param.getValue());
            }
        }

        param = jobParameters.GetParameter("RetryPriority");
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
     * providerNotificationThread starts as null and must be set before listeners are added or
     * removed. The same holds for infoUpdateThread and the UI listener methods.
     */
    public void AddProviderListener(Notifiable listener, String sServiceName, String sProviderName) {
        providerNotificationThread.addProviderListener(listener, sServiceName, sProviderName);
    }

    public void RemoveProviderListener(String sGUID) {
        String msg = "RemoveProviderListener";
        LogTimer startTime = newTimerForListener(msg, sGUID);
        providerNotificationThread.removeProviderListener(sGUID);
        logElapsedTime(msg, startTime);
    }

    public void AddUIListener(IUIUpdates listener, String sName) {
        infoUpdateThread.addUiListener(listener, sName);
    }

    public void RemoveUIListener(String sGUID) {
        String msg = "RemoveUIListener";
        LogTimer startTime = newTimerForListener(msg, sGUID);
        // A listener that is not found is only logged, and the call still completes.
        if (!infoUpdateThread.removeUiListener(sGUID)) {
            logger.info("RemoveUIListener failed to remove listener " + sGUID);
        }
        logElapsedTime(msg, startTime);
    }

    public class LogTimer {
        public long startTime = 0L;
        public ConnectionID id = null;
        public ConnectionInfo2 ci = null;
        public String listenerName = "";
    }

    /**
     * Table 3 records hold ProviderInfo documents. Every provider is visited once, in random
     * order. Each connected provider gets one notification per batch item with exactly the same
     * service name, so three matching items mean three calls with count 1. Any exception is logged
     * and ends the pass.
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
                    v.add(new Integer(j));
                }
                // Removing each drawn index from v gives a random order in which no provider is
                // visited twice.
                Random rand = new Random(System.currentTimeMillis());
                while (v.size() > 0) {
                    int index = rand.nextInt(v.size());
                    Integer i2 = (Integer) v.elementAt(index);
                    int i3 = i2.intValue();
                    v.removeElementAt(index);
                    ProviderInfo pinfo = (ProviderInfo) records[i3].GetXMLDoc();
                    if (pinfo != null) {
                        serviceName = pinfo.getServiceName();
                        providerName = pinfo.getProviderName();
                        if (isServiceProviderConnected(serviceName, providerName)) {
                            int jsCount = jsl.size();
                            for (int jx = 0; jx < jsCount; jx++) {
                                if (0 == ((JobStuff) jsl.elementAt(jx)).getServiceName().compareTo(serviceName)) {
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
     * Queues a copy of each JobInfo for UI update, except jobs whose ID starts with "B", which are
     * dropped. Other objects are queued as they are. Nothing is queued while infoUpdateThread is
     * null. Always returns true.
     */
    private boolean queueInfoUpdate(Object o) {
        if (o instanceof com.dratetro.dms.utils.JobInfo) {
            JobInfo theInfo = new JobInfo();
            theInfo.copy((com.dratetro.dms.utils.JobInfo) o);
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

    private boolean queueProviderNotification(String providerName, int count) {
        providerNotificationThread.addProviderNotificationToQueue(providerName, count);
        return true;
    }

    /**
     * With an SQL store, a stored procedure moves the batch's jobs in one call, skipped when
     * jobInfo is in state 4, and each record is then queued for UI update. Other stores change
     * each record to state 1 one at a time and stop at the first failure.
     */
    private DMSResult moveBatchJobsToQueued(JobInfo jobInfo, JobID newID) {
        logger.info("MoveBatchJobsToQueued JobID = "+newID.toString());
        DMSResult retVal = DMSResult.errNone;
        try {
            if (iStore instanceof SQLBrokerStore) {
                if (jobInfo.getState() != 4) {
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
                        retVal = changeRecordState(info, recs[i].GetRecID(), 1, false);
                    }
                }
            }
        } catch (BrokerStoreException bs) {logger.log(Level.SEVERE, bs.getMessage(), bs);
            retVal = new DMSResult(DMSResult.errDatabaseError.toString() + bs.toString());
        }
        return retVal;
    }
    /**
     * The job gets a "B"-prefixed ID and starts in state 0. A value of -1 queues it through
     * moveBatchJobsToQueued. Any other value is negated and applied with changeJobState, so 3 sets
     * state -3. Only user and application are looked up, not the client IP.
     */
    @Override
    public DMSResult AllocateJob(
        ConnectionID connID,                        // the caller ID identifying the client application and user associated with this call
        String service,                             // the software service
        com.dratetro.dms.utils.JobInfo info,            // job info data structure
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
                        retVal = moveBatchJobsToQueued(info, lookUpJob(outputJobID, new JobInfo()));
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


}
