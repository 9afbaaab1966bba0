/*
 * Forwards DMS broker operations over Java RMI. Each method wraps its arguments in a request
 * object, calls the stub held in broker, copies reply data into caller-supplied output objects and
 * returns the reply's DMSResult, turning remote exceptions into result codes. Connect must come
 * first: it resets the shared connect state under connectLock, then dmsConnect starts DMSConnector
 * threads that each run connectToRegistry on one registry port and report back until the outcome
 * is settled. The instance itself is exported and registered with the broker as a listener, and
 * incoming callbacks are passed on to the receivers set through SetCallBack and SetUICallBack.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.broker.rmi.AcceptMessageRequest;
import com.dratetro.dms.broker.rmi.AcceptMessageResponse;
import com.dratetro.dms.broker.rmi.AcceptRequestRequest;
import com.dratetro.dms.broker.rmi.AcceptRequestResponse;
import com.dratetro.dms.broker.rmi.AcceptResultsRequest;
import com.dratetro.dms.broker.rmi.AcceptResultsResponse;
import com.dratetro.dms.broker.rmi.AddJobInfoRequest;
import com.dratetro.dms.broker.rmi.AddJobInfoResponse;
import com.dratetro.dms.broker.rmi.AddJobParametersRequest;
import com.dratetro.dms.broker.rmi.AddJobParametersResponse;
import com.dratetro.dms.broker.rmi.AddProfileRequest;
import com.dratetro.dms.broker.rmi.AddProfileResponse;
import com.dratetro.dms.broker.rmi.AddProviderRequest;
import com.dratetro.dms.broker.rmi.AddProviderResponse;
import com.dratetro.dms.broker.rmi.AddServiceFromXMLStringRequest;
import com.dratetro.dms.broker.rmi.AddServiceRequest;
import com.dratetro.dms.broker.rmi.AddServiceResponse;
import com.dratetro.dms.broker.rmi.AddUserRequest;
import com.dratetro.dms.broker.rmi.AddUserResponse;
import com.dratetro.dms.broker.rmi.AllocateJobRequest;
import com.dratetro.dms.broker.rmi.AllocateJobResponse;
import com.dratetro.dms.broker.rmi.BrokerResponse;
import com.dratetro.dms.broker.rmi.CancelJobRequest;
import com.dratetro.dms.broker.rmi.CancelJobResponse;
import com.dratetro.dms.broker.rmi.CancelJobsRequest;
import com.dratetro.dms.broker.rmi.CancelJobsResponse;
import com.dratetro.dms.broker.rmi.ChangePasswordRequest;
import com.dratetro.dms.broker.rmi.ChangePasswordResponse;
import com.dratetro.dms.broker.rmi.ConnectRequest;
import com.dratetro.dms.broker.rmi.ConnectResponse;
import com.dratetro.dms.broker.rmi.DelProviderRequest;
import com.dratetro.dms.broker.rmi.DelProviderResponse;
import com.dratetro.dms.broker.rmi.DelServiceRequest;
import com.dratetro.dms.broker.rmi.DelServiceResponse;
import com.dratetro.dms.broker.rmi.DeleteJobRequest;
import com.dratetro.dms.broker.rmi.DeleteJobResponse;
import com.dratetro.dms.broker.rmi.DeleteJobsRequest;
import com.dratetro.dms.broker.rmi.DeleteJobsResponse;
import com.dratetro.dms.broker.rmi.DeleteMsgRequest;
import com.dratetro.dms.broker.rmi.DeleteMsgResponse;
import com.dratetro.dms.broker.rmi.DeleteProfileRequest;
import com.dratetro.dms.broker.rmi.DeleteProfileResponse;
import com.dratetro.dms.broker.rmi.DeleteUserRequest;
import com.dratetro.dms.broker.rmi.DeleteUserResponse;
import com.dratetro.dms.broker.rmi.DisconnectRequest;
import com.dratetro.dms.broker.rmi.DisconnectResponse;
import com.dratetro.dms.broker.rmi.GetBrokerSettingsRequest;
import com.dratetro.dms.broker.rmi.GetBrokerSettingsResponse;
import com.dratetro.dms.broker.rmi.GetCapabilitiesRequest;
import com.dratetro.dms.broker.rmi.GetCapabilitiesResponse;
import com.dratetro.dms.broker.rmi.GetConInfoRequest;
import com.dratetro.dms.broker.rmi.GetConInfoResponse;
import com.dratetro.dms.broker.rmi.GetInSParamRequest;
import com.dratetro.dms.broker.rmi.GetInSParamResponse;
import com.dratetro.dms.broker.rmi.GetJobInfoRequest;
import com.dratetro.dms.broker.rmi.GetJobInfoResponse;
import com.dratetro.dms.broker.rmi.GetJobParamsRequest;
import com.dratetro.dms.broker.rmi.GetJobParamsResponse;
import com.dratetro.dms.broker.rmi.GetJobResultsRequest;
import com.dratetro.dms.broker.rmi.GetJobResultsResponse;
import com.dratetro.dms.broker.rmi.GetMsgInfoRequest;
import com.dratetro.dms.broker.rmi.GetMsgInfoResponse;
import com.dratetro.dms.broker.rmi.GetOffInSParamReq;
import com.dratetro.dms.broker.rmi.GetOffInSParamRes;
import com.dratetro.dms.broker.rmi.GetOutSParamRequest;
import com.dratetro.dms.broker.rmi.GetOutSParamResponse;
import com.dratetro.dms.broker.rmi.GetProfileRequest;
import com.dratetro.dms.broker.rmi.GetProfileResponse;
import com.dratetro.dms.broker.rmi.GetPrvdrInfRequest;
import com.dratetro.dms.broker.rmi.GetPrvdrInfResponse;
import com.dratetro.dms.broker.rmi.GetRawInSParamRequest;
import com.dratetro.dms.broker.rmi.GetRawInSParamResponse;
import com.dratetro.dms.broker.rmi.GetSrvcInfRequest;
import com.dratetro.dms.broker.rmi.GetSrvcInfResponse;
import com.dratetro.dms.broker.rmi.GetUserInfoRequest;
import com.dratetro.dms.broker.rmi.GetUserInfoResponse;
import com.dratetro.dms.broker.rmi.GetVersionRequest;
import com.dratetro.dms.broker.rmi.GetVersionResponse;
import com.dratetro.dms.broker.rmi.HeartbeatRequest;
import com.dratetro.dms.broker.rmi.HeartbeatResponse;
import com.dratetro.dms.broker.rmi.KickOffJobRequest;
import com.dratetro.dms.broker.rmi.KickOffJobResponse;
import com.dratetro.dms.broker.rmi.ListConPrvdrsReq;
import com.dratetro.dms.broker.rmi.ListConPrvdrsResp;
import com.dratetro.dms.broker.rmi.ListConSrvcsReq;
import com.dratetro.dms.broker.rmi.ListConSrvcsResp;
import com.dratetro.dms.broker.rmi.ListConUsersRequest;
import com.dratetro.dms.broker.rmi.ListConUsersResponse;
import com.dratetro.dms.broker.rmi.ListJobStatesRequest;
import com.dratetro.dms.broker.rmi.ListJobStatesResponse;
import com.dratetro.dms.broker.rmi.ListJobsInfoRequest;
import com.dratetro.dms.broker.rmi.ListJobsInfoResponse;
import com.dratetro.dms.broker.rmi.ListJobsInfoSmallRequest;
import com.dratetro.dms.broker.rmi.ListJobsInfoSmallResponse;
import com.dratetro.dms.broker.rmi.ListJobsInfoSmallResponseNoXML;
import com.dratetro.dms.broker.rmi.ListJobsRequest;
import com.dratetro.dms.broker.rmi.ListJobsResponse;
import com.dratetro.dms.broker.rmi.ListMessagesRequest;
import com.dratetro.dms.broker.rmi.ListMessagesResponse;
import com.dratetro.dms.broker.rmi.ListMyMessagesRequest;
import com.dratetro.dms.broker.rmi.ListMyMessagesResponse;
import com.dratetro.dms.broker.rmi.ListProfilesInfoRequest;
import com.dratetro.dms.broker.rmi.ListProfilesInfoResponse;
import com.dratetro.dms.broker.rmi.ListProfilesRequest;
import com.dratetro.dms.broker.rmi.ListProfilesResponse;
import com.dratetro.dms.broker.rmi.ListProvidersRequest;
import com.dratetro.dms.broker.rmi.ListProvidersResponse;
import com.dratetro.dms.broker.rmi.ListRequestRequest;
import com.dratetro.dms.broker.rmi.ListRequestResponse;
import com.dratetro.dms.broker.rmi.ListResultsRequest;
import com.dratetro.dms.broker.rmi.ListResultsResponse;
import com.dratetro.dms.broker.rmi.ListServicesInfoRequest;
import com.dratetro.dms.broker.rmi.ListServicesInfoResponse;
import com.dratetro.dms.broker.rmi.ListServicesRequest;
import com.dratetro.dms.broker.rmi.ListServicesResponse;
import com.dratetro.dms.broker.rmi.ListUsersInfoRequest;
import com.dratetro.dms.broker.rmi.ListUsersInfoResponse;
import com.dratetro.dms.broker.rmi.ListUsersRequest;
import com.dratetro.dms.broker.rmi.ListUsersResponse;
import com.dratetro.dms.broker.rmi.PauseJobRequest;
import com.dratetro.dms.broker.rmi.PauseJobResponse;
import com.dratetro.dms.broker.rmi.PurgeJobsRequest;
import com.dratetro.dms.broker.rmi.PurgeJobsResponse;
import com.dratetro.dms.broker.rmi.RestartJobRequest;
import com.dratetro.dms.broker.rmi.RestartJobResponse;
import com.dratetro.dms.broker.rmi.ResumeJobRequest;
import com.dratetro.dms.broker.rmi.ResumeJobResponse;
import com.dratetro.dms.broker.rmi.SetCapabilitiesRequest;
import com.dratetro.dms.broker.rmi.SetCapabilitiesResponse;
import com.dratetro.dms.broker.rmi.SetJobInfoRequest;
import com.dratetro.dms.broker.rmi.SetJobInfoResponse;
import com.dratetro.dms.broker.rmi.SetJobParametersRequest;
import com.dratetro.dms.broker.rmi.SetJobParametersResponse;
import com.dratetro.dms.broker.rmi.SetPrvdrInfRequest;
import com.dratetro.dms.broker.rmi.SetPrvdrInfResponse;
import com.dratetro.dms.broker.rmi.SetSParamRequest;
import com.dratetro.dms.broker.rmi.SetSParamResponse;
import com.dratetro.dms.broker.rmi.SetSrvcInfRequest;
import com.dratetro.dms.broker.rmi.SetSrvcInfResponse;
import com.dratetro.dms.broker.rmi.SetUserInfoRequest;
import com.dratetro.dms.broker.rmi.SetUserInfoResponse;
import com.dratetro.dms.broker.rmi.SubmitBatchRequest;
import com.dratetro.dms.broker.rmi.SubmitBatchResponse;
import com.dratetro.dms.broker.rmi.SubmitJobRequest;
import com.dratetro.dms.broker.rmi.SubmitJobResponse;
import com.dratetro.dms.broker.rmi.SubmitMessageRequest;
import com.dratetro.dms.broker.rmi.SubmitMessageResponse;
import com.dratetro.dms.broker.rmi.SubmitReplyRequest;
import com.dratetro.dms.broker.rmi.SubmitReplyResponse;
import com.dratetro.dms.broker.rmi.SubmitResultsRequest;
import com.dratetro.dms.broker.rmi.SubmitResultsResponse;
import com.dratetro.dms.broker.rmi.UpdatePrflRequest;
import com.dratetro.dms.broker.rmi.UpdatePrflResponse;
import com.dratetro.dms.broker.rmi.brokerRMI;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobIDList;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfoList;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.JobStuffList;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageIDList;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.NameList;
import com.dratetro.dms.utils.NotifyInfo;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProfileList;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceInfoList;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.UserInfoList;
import com.dratetro.dms.utils.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * As a UnicastRemoteObject, each instance is exported for remote calls as soon as it is
 * constructed, which is what lets registerNotification hand this very object to the broker as a
 * callback target. connectLock guards the connect fields. broker, notifiable and uiUpdates are
 * read by the request and callback methods without any locking, and broker is written only when a
 * connect round has succeeded.
 */
public class BrokerProxy extends UnicastRemoteObject implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs, BrokerLogger , Notifiable, IUIUpdates {
	
	
    /**
     * The logger is named after the package rather than the class, so level and handler settings
     * made for the whole package govern everything this proxy logs, including the INFO traces from
     * logException and the callback methods.
     */
    private static final Logger logger = Logger.getLogger(BrokerProxy.class.getPackage().getName());

	
    /**
     * Stub of the remote broker, null until dmsConnect adopts the stub a connector found. The
     * request methods call it without testing for null, so before a successful Connect each call
     * throws inside its inner try and comes back as errUnknown. Disconnect is the only method that
     * checks it first. Connect never clears it, so a failed reconnect leaves the stub from an
     * earlier success in place.
     */
    RemoteBroker broker = null;
    /**
     * Receiver for notify callbacks, set through SetCallBack. While it is null, notify only logs
     * that no callback is set, and the code is dropped.
     */
    Notifiable notifiable = null;
    /**
     * Receiver for the UI update callbacks. registerNotification reads it during Connect, so
     * SetUICallBack must be called before Connect for a non-provider connection to be registered
     * as a UI listener; setting it afterwards registers nothing by itself.
     */
    IUIUpdates  uiUpdates = null;
    /**
     * Connect resets pendingConnectAttempts to this value at the start of every round. By default
     * three lookups run in parallel, on the initial port and on the next two ports produced by
     * getNextRMIPort. dmsConnect lowers the count to one when the initial port is not the standard
     * registry port.
     */
    int defaultConnectAttempts = 3;
    /**
     * Besides holding a name, this String is the monitor that guards connected, refused,
     * connectResult, connectedBroker, pendingConnectAttempts and connectRound. The constructor
     * appends the hash code, for example "ConnectCS_" + 1234 gives "ConnectCS_1234", so each
     * instance locks its own object. Once connector threads can run it must not be reassigned, or they and dmsConnect
     * would synchronize on different objects.
     */
    String connectLock = new String("ConnectCS_");
    /**
     * Counts connector threads of the current round that have not yet reported back. Each one
     * decrements it exactly once in connectToRegistry. dmsConnect treats a value of zero or less
     * as "every attempt has finished".
     */
    int pendingConnectAttempts = defaultConnectAttempts;
    /**
     * Numbers the rounds that Connect starts. A connector reports only into the round it was
     * started for, so lookups of an earlier round that are still running change nothing.
     */
    int connectRound = 0;
    /**
     * connected, refused, connectResult and connectedBroker are the shared outcome of the parallel
     * registry lookups. They are written only inside the connectLock monitor and are not the
     * same as the like-named locals in connectToRegistry.
     */
    boolean connected = false;
    /**
     * Set by any connector whose lookup failed with a malformed URL, an unmarshalling error or an
     * unknown host. One refusal ends dmsConnect's wait even while lookups on other ports are still
     * running, unless a success has already been recorded when that poll happens.
     */
    boolean refused = false;
    /**
     * Null means no attempt of the round has recorded a code yet. If the wait ends on a refusal or
     * a finished round with it still null, dmsConnect reports errConnectionRefused.
     */
    DMSResult connectResult = null;
    /**
     * First stub found in the current round. A later success in the same round does not replace
     * it. dmsConnect copies it into broker once it sees connected.
     */
    RemoteBroker connectedBroker = null;
    /**
     * Host part of the URL given to the constructor. It names the machine in the default registry
     * URL built by connectToRegistry and appears in Connect's failure logs.
     */
    String host = "";
	
    /**
     * Prefix that marks a refused connection. The request methods, apart from Connect and
     * DeleteJob, compare the start of a caught exception's message with it, ignoring case, and map
     * a match to errConnectionRefused.
     */
    private static String refusedMessage = "Connection refused to host";
    /**
     * Computed once from the prefix: 26 characters. The comparisons take substring(0, 26) of the
     * message, which throws StringIndexOutOfBoundsException for a shorter message. In the request
     * methods that exception leaves the inner catch, and the outer catch returns errUnknown, the
     * same code a non-matching message gets.
     */
    private static int refusedMessageLength = BrokerProxy.refusedMessage.length();
	
    /**
     * Upper bound on dmsConnect's wait: 120000 ms, that is 120 seconds. When it passes, the
     * connector threads keep running. Anything they report afterwards still lands in the shared
     * state of the same round, but nothing reads it until the next Connect resets that state.
     */
    private static int connectTimeoutMillis = 120000;
    public static final int BProxyPendingServiceJobs = -1;
    
    
    /**
     * Logs a caught exception at INFO with its stack trace attached. getMessage may be null, for
     * example for an exception created without a message, so toString supplies the class name
     * instead. The second test matters only if a toString override returned null.
     */
    private void logException(Exception e) {
    	
        logger.info("EXCEPTION CAUGHT.");
    	
        String msg = e.getMessage();
        
        if(msg == null)    
            msg = e.toString();

        if(msg != null) 
            logger.log(Level.INFO,"Exception = '" + msg + "'", e);
    }
    

    /**
     * hostname must be a full URL with a protocol that java.net.URL knows, otherwise
     * MalformedURLException is thrown; a bare machine name fails. RemoteException comes from the
     * superclass constructor, which exports the object.
     */
    public BrokerProxy (String hostname) throws MalformedURLException, RemoteException
    {
        super();
        this.connectLock += this.hashCode();
        // Port, path and protocol of the URL are discarded; dmsConnect takes the registry port
        // from GlobalBrokerCore instead. Example: a URL whose host is h and whose port is 8080
        // leaves host set to "h".
        this.host = (new URL(hostname)).getHost();
    }

    /**
     * Runs on a connector thread, makes exactly one Naming.lookup, then reports the outcome to the
     * shared fields in a single synchronized block. A success records errNone.
     * MalformedURLException records errBadConnectionInfo and UnknownHostException records
     * errBadMachineName, both marking a refusal. UnmarshalException marks a refusal without a
     * code. Any other Throwable, such as an unreachable registry or an unbound name, records
     * nothing but still counts as a finished attempt.
     */
    private void connectToRegistry (ConnectionID connectionID, ConnectionInfo connectionInfo, int rmiPort, int round) {
        // These locals shadow the shared fields of the same names. The lookup fills them with no
        // lock held, so a slow lookup never blocks the polling loop or the other connectors.
        RemoteBroker connectedBroker = null;
        DMSResult connectResult = null;
        boolean connected = false;
        boolean refused = false;
        try {
            connectedBroker = (RemoteBroker)Naming.lookup(System.getProperty("broker", "rmi://" + this.host + ":" + rmiPort + "/DMSBroker"));
            connected = true;
            connectResult = DMSResult.errNone;
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "Unable to connect to DMS RMI registry on port: " + (rmiPort) + ", aborting... " + e.getClass().getName(), e);
            connectResult = DMSResult.errBadConnectionInfo;
            refused = true;
        } catch (UnmarshalException e) {
			logger.log(Level.SEVERE, "Unable to connect to DMS RMI registry on port: " + (rmiPort) + ", aborting... " + e.getClass().getName(), e);
			refused = true;
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Unable to connect to DMS RMI registry on port: " + (rmiPort) + ", aborting... " + e.getClass().getName(), e);
            connectResult = DMSResult.errBadMachineName;
            refused = true;
        } catch (Throwable t) {
            // Intentionally ignored
        }
        // A single lock acquisition per report keeps the round check, the outcome fields and the
        // counter consistent for the polling loop in dmsConnect, which reads them under the same
        // monitor.
        synchronized(this.connectLock) {
            // A report from an earlier round is dropped whole, counter included, because Connect
            // has already reset the counter for the round now running. Example: round 1 times out
            // and Connect starts round 2. A round-1 lookup that finishes later sees 1 != 2 and
            // returns.
            if (round != this.connectRound) {
                return;
            }
            if (connected) {
                // Only the first success of a round is adopted and logged; a later success keeps
                // the stub already stored.
                if (this.connectedBroker == null) {
                    this.connectedBroker = connectedBroker;
                    this.connected = true;
                    logger.info("Connected to DMS RMI registry on port: " + (rmiPort));
                }
            } else if (refused) {
                this.refused = true;
            }
            // A success always overwrites the code. A failure writes only into an empty slot, so
            // the first failure code recorded stays. Unmarshal failures and other Throwables carry
            // null and leave an empty slot empty. Example: an unknown host on one port followed by
            // a malformed URL on another keeps errBadMachineName.
            if (this.connectResult == null || connected) {
                this.connectResult = connectResult;
            }
            // Runs for every outcome of a current-round report, so a round of n attempts counts
            // down to zero after n reports. Example: three attempts give two unreachable ports and
            // one unmarshal failure. The counter goes 3, 2, 1, 0 with refused set and no code, so
            // dmsConnect returns errConnectionRefused.
            this.pendingConnectAttempts--;
        }
    }

    /**
     * Starts the registry lookups in parallel and blocks until one of them settles the outcome. It
     * returns errNone on success, otherwise the recorded failure code, or errConnectionRefused
     * when no code was recorded, and errConnectionTimedOut when none settles in time.
     */
    public DMSResult dmsConnect(ConnectionID connectionID, ConnectionInfo connectionInfo) {

        // Stays errUnknown only when an interrupt ends the wait before any exit condition is met.
        DMSResult rc = DMSResult.errUnknown;
        int rmiPort = GlobalBrokerCore.getInitialRMIPort();
        int attempts;
        int round;
        synchronized (this.connectLock) {
            // 1099 is the standard RMI registry port. Any other initial port gets a single attempt
            // on that port alone, with no stepping to further ports.
            if (rmiPort != Registry.REGISTRY_PORT) {
                this.pendingConnectAttempts = 1;
            }
            // Copying the counter and the round under the lock ties the threads started below to
            // the round Connect just opened. attempts is fixed before any thread starts, so
            // decrements by the new threads cannot shorten the loop.
            attempts = this.pendingConnectAttempts;
            round = this.connectRound;
        }
        // One daemon thread per attempt, each on the next port. With 3 attempts starting at 1099
        // the ports are 1099, getNextRMIPort(1099) and the port after that. The count comes from
        // pendingConnectAttempts as the round begins.
        for (int attempt = attempts; attempt > 0; --attempt) {
			// Thread names count down while the port advances. With 3 attempts from 1099 they are
			// DMSConnector-3-port-1099, then DMSConnector-2 and DMSConnector-1 on the next two
			// ports from getNextRMIPort.
			Thread connector = new Thread(new DMSConnector(connectionID, connectionInfo, rmiPort, round));
			connector.setName("DMSConnector-" + attempt + "-port-" + rmiPort);
			// As daemon threads, connectors still blocked in a lookup after the caller has moved
			// on do not keep the JVM from exiting.
			connector.setDaemon(true);
			connector.start();
			rmiPort = brokerRMI.getNextRMIPort(rmiPort);
		}
        boolean done = false;
        // Example: a wait starting at time t ms gives up at about t + 120000 ms. The deadline is
        // only checked once per poll, so the last poll may overshoot it by up to about 100 ms.
        long deadline = System.currentTimeMillis() + connectTimeoutMillis;
        // Polls the shared state every 100 ms. The wait ends on a success, on any refusal, when
        // every attempt has reported back, after connectTimeoutMillis, or on an interrupt.
        while (!done) {
            synchronized (this.connectLock) {
                if (this.connected) {
                    // broker is assigned only on this path. A refused or timed-out round leaves it
                    // holding whatever an earlier successful round stored, or null.
                    this.broker = this.connectedBroker;
                    // connectToRegistry sets connected together with errNone, so this normally
                    // yields errNone; the null test only covers an empty slot.
                    rc = this.connectResult == null ? DMSResult.errNone : this.connectResult;
                    done = true;
                } else if (this.refused || this.pendingConnectAttempts <= 0) {
                    // Covers both a refusal and a round in which every attempt reported without
                    // success. Example: all three lookups hit unreachable registries. The counter
                    // reaches 0 with no code, giving errConnectionRefused.
                    rc = this.connectResult == null ? DMSResult.errConnectionRefused : this.connectResult;
                    done = true;
                } else if (System.currentTimeMillis() >= deadline) {
                    // Reached only when this poll saw no success, no refusal and attempts still
                    // outstanding.
                    rc = DMSResult.errConnectionTimedOut;
                    done = true;
                }
            }
            if (!done) {
                try {
                    // The lock is released before sleeping, so connectors can report during the
                    // pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait, with errUnknown, and stays set for the caller.
                    Thread.currentThread().interrupt();
                    done = true;
                }
            }
        }
        return rc;
    }
    
    /**
     * Returns dmsConnect's failure code when no stub is found. Otherwise it encrypts the password
     * in place, sends a ConnectRequest and passes the reply to registerNotification, returning
     * that reply's result. If the Connect call itself throws, the result is errConnectionRefused,
     * an error built from the exception message, or errUnknown.
     */
    public DMSResult Connect (ConnectionID connectionID, ConnectionInfo connectionInfo) {

        // Each Connect starts a new round with the shared state reset. Lookups of an earlier
        // round that are still running belong to the old round number and report nothing here.
        synchronized (this.connectLock) {
            this.connectRound++;
            this.pendingConnectAttempts = this.defaultConnectAttempts;
            this.connected = false;
            this.refused = false;
            this.connectResult = null;
            this.connectedBroker = null;
        }
        // Must follow the reset. dmsConnect reads the counter and round that the block above just
        // wrote, and connectors from an older round can no longer touch the cleared fields.
        DMSResult rc = this.dmsConnect(connectionID, connectionInfo);
        if (rc != DMSResult.errNone) {
            logger.severe("failed to connect to broker " + this.host + ", result=" + rc);
            return rc;
        }
        try {
            // The caller's Password object is encrypted in place before it is packed into the
            // request, so it is still encrypted after Connect returns. The isEncrypted test keeps
            // an already encrypted password from being encrypted a second time.
            Password password = connectionInfo.getPassword();
            if (password != null && !password.isEncrypted()) {
				password.encryptPassword();
			}
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            BrokerResponse connectResponse = null;
            try {
                connectResponse = this.broker.Connect(connectRequest);
            } catch (Exception e) {
                connectResponse = null;
                logger.log(Level.SEVERE, "failed to connect to broker " + this.host, e);
                String errorMessage = e.getMessage();
                // This test looks for "onnection" anywhere in the message, so both "Connection"
                // and "connection" match, in any position. That is broader than the fixed refused
                // prefix the other methods compare against.
                if (errorMessage != null && errorMessage.contains("onnection")) {
                    return DMSResult.errConnectionRefused;
					}
					// Any other message becomes a DMSResult built from the message text; an
					// exception with no message gives errUnknown.
					return errorMessage != null ? new DMSResult(errorMessage) : DMSResult.errUnknown;
            }
            // rc is errNone at this point because dmsConnect succeeded, so a null reply reports
            // success without any listener being registered.
            if (connectResponse == null) {
				return rc;
			}
			// Comes after the null check because registerNotification casts and dereferences the
			// reply.
			ConnectResponse response = this.registerNotification(connectionID, connectionInfo, connectResponse);
            return response.dmsresult;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "failed to connect to broker " + this.host, e);
            e.printStackTrace();
        }
        return rc;
    }
    
    /**
     * Casts the untyped reply to ConnectResponse, so a reply of any other type throws
     * ClassCastException into Connect's outer catch. connectionID receives the broker-assigned id
     * before any listener call and keeps it even if registration then fails. A connection whose
     * info names a provider registers this proxy as a provider listener. Otherwise it is added as
     * a UI listener only when a UI callback is already set; with neither, nothing is registered.
     */
    protected ConnectResponse registerNotification (ConnectionID connectionID, ConnectionInfo connectionInfo, Object connectResponse) throws java.rmi.RemoteException 
    {
        ConnectResponse response = (ConnectResponse)connectResponse;
        connectionID.copy(response.id);
        if(connectionInfo.iProvider != null)
        {
			logger.log(Level.INFO, "AddProviderListener using " + this + " on " + connectionInfo.iProvider + " with " + connectionID.getID());
            // this is handed over as the listener. Being exported by the constructor, it can take
            // remote calls, and those calls are forwarded through notifiable and uiUpdates.
            broker.AddProviderListener(this, connectionInfo.iProvider, connectionID.getID());
        }
        else if (uiUpdates != null)
		{
			broker.AddUIListener(this, connectionID.getID());
		}
        return response;
    }
    
    /**
     * Returns errNone at once when no stub has ever been stored, without any remote call. After a
     * reply, broker is left set, so later requests still go to the same stub.
     */
    public DMSResult Disconnect (ConnectionID connectionID) {
        DMSResult rc = DMSResult.errUnknown;
        DisconnectResponse disconnectResponse = null;
        try {
            if(broker == null)
                return DMSResult.errNone;
            DisconnectRequest disconnectRequest = new DisconnectRequest(connectionID);
            try {
                // Every request method wraps its RMI call this way. Any exception is logged
                // through logException; a message starting with the refused prefix, in any case,
                // gives errConnectionRefused, and everything else gives errUnknown. Example:
                // "connection refused to host: h; nested exception" matches. "Connection reset"
                // has only 16 characters, so substring throws, and the outer catch turns that into
                // errUnknown too.
                disconnectResponse = (DisconnectResponse)broker.Disconnect(disconnectRequest);
            } catch (Exception e) {
                disconnectResponse = null;
                logException(e);
                    String errorMessage = e.getMessage();

                    if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                       return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            // A stub that returns null gives rc, errUnknown. A reply of another type fails the
            // cast inside the inner try and also ends as errUnknown.
            if (disconnectResponse == null)
                return rc;

    		return disconnectResponse.dmsresult;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    }

    /**
     * Asks, on behalf of connectionID, about the connection identified by targetConnectionID. conInfo is
     * overwritten only when a reply arrives.
     */
    public DMSResult GetConnectionInfo(ConnectionID connectionID, ConnectionID targetConnectionID, ConnectionInfo conInfo) {
        DMSResult rc = DMSResult.errUnknown;
        GetConInfoResponse connectionInfoResponse = null;
        try {
            // Only the reply's info is copied back; the two ids travel to the broker unchanged by
            // this method.
            GetConInfoRequest connectionInfoRequest = new GetConInfoRequest(connectionID, targetConnectionID);
            try {
                connectionInfoResponse = (GetConInfoResponse) broker.GetConnectionInfo(connectionInfoRequest);
            } catch (Exception e) {
                connectionInfoResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (connectionInfoResponse == null) return rc;
            // The copy runs whatever the reply's dmsresult says, so a reply reporting an error
            // still overwrites conInfo with the info it carries. A null conInfo makes copy throw,
            // and errUnknown is returned although the broker already answered.
            conInfo.copy(connectionInfoResponse.info);
            return connectionInfoResponse.dmsresult;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
    
    /**
     * Sends a HeartbeatRequest carrying only the connection id; the returned code is the only
     * output. A refused connection comes back as errConnectionRefused, not as an exception.
     */
    public DMSResult Heartbeat (ConnectionID connectionID) {
        DMSResult rc = DMSResult.errUnknown;
        HeartbeatResponse heartbeatResponse = null;
        try {
            HeartbeatRequest heartbeatRequest = new HeartbeatRequest(connectionID);
            try {
                heartbeatResponse = (HeartbeatResponse)broker.Heartbeat(heartbeatRequest);
            } catch (Exception e) {
                heartbeatResponse = null; 	 
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (heartbeatResponse == null)
                return rc;
    		return heartbeatResponse.dmsresult;
        }        
        catch (Exception e) {
        	e.printStackTrace();
        }
        return rc;
    }

    /**
     * jInfo receives a copy of the reply's jobInfo whenever a reply arrives, before its result is
     * returned. A null jInfo makes the copy throw, and the method returns errUnknown although the
     * broker has already answered.
     */
    public DMSResult GetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo) {

        DMSResult rc = DMSResult.errUnknown;
        GetJobInfoResponse jobInfoResponse = null;
        try 
        {
            GetJobInfoRequest jobInfoRequest = new GetJobInfoRequest(connectionID, jobID);
            try {
                jobInfoResponse = (GetJobInfoResponse)broker.GetJobInfo(jobInfoRequest);
            } catch (Exception e) {
                jobInfoResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (jobInfoResponse == null)
                return rc; 	
            jInfo.copy(jobInfoResponse.jobInfo);
            return jobInfoResponse.dmsresult;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    }
    
    /**
     * jInfo travels in the request for jobID, and nothing is copied back; the reply's result is
     * the only output.
     */
    public DMSResult SetJobInfo (ConnectionID connectionID, JobID jobID,
			JobInfo jInfo) {
    	DMSResult rc = DMSResult.errUnknown;
    	SetJobInfoResponse setJobInfoResponse = null;
        try {
            SetJobInfoRequest setJobInfoRequest = new SetJobInfoRequest(connectionID, jobID, jInfo);
            try {
                setJobInfoResponse = (SetJobInfoResponse)broker.SetJobInfo(setJobInfoRequest);
            } catch (Exception e) {
                setJobInfoResponse = null;				
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (setJobInfoResponse == null)
                return rc;
    		return setJobInfoResponse.dmsresult;
        }        
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
	
    }

    /**
     * The parameter list is rebuilt by the reply's createParameterList and copied into jpl,
     * overwriting it whenever a reply arrives, even one whose result reports an error.
     */
    public DMSResult GetJobParams(ConnectionID connectionID, JobID jobID, JobParameterList jpl) {

        DMSResult rc = DMSResult.errUnknown;
        GetJobParamsResponse jobParamsResponse = null;
        try {
            GetJobParamsRequest jobParamsRequest = new GetJobParamsRequest(connectionID, jobID);
            try {
                jobParamsResponse = (GetJobParamsResponse)broker.GetJobParams(jobParamsRequest);
            } catch (Exception e) {
                jobParamsResponse = null;
                logException(e);
                
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (jobParamsResponse == null)
                return rc;
    		jpl.copy(jobParamsResponse.createParameterList());
    		return jobParamsResponse.dmsresult;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    }
    
    /**
     * Sends jpl for jobID; only the result comes back. The RMI types are SetJobParametersRequest
     * and SetJobParametersResponse, while the broker method is SetJobParams.
     */
    public DMSResult SetJobParams(ConnectionID connectionID, JobID jobID,
			JobParameterList jpl) {
    	DMSResult rc = DMSResult.errUnknown;
    	SetJobParametersResponse setJobParamsResponse = null;
        try {

            SetJobParametersRequest setJobParamsRequest = new SetJobParametersRequest(connectionID, jobID, jpl);
            try {
                setJobParamsResponse = (SetJobParametersResponse)broker.SetJobParams(setJobParamsRequest);
            } catch (Exception e) {
                setJobParamsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (setJobParamsResponse == null)
                return rc;
    		return setJobParamsResponse.dmsresult;
        }
        
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
	
    }

    /**
     * The request takes the arguments in a different order from this method: connection, jobInfo,
     * serviceName, parameters. The id the broker assigns is copied into jobID whenever a reply
     * arrives, so jobID must be a non-null object that the caller keeps.
     */
    public DMSResult SubmitJob (ConnectionID connectionID, String serviceName,
			JobInfo jobInfo, JobParameterList jobParamList,
			JobID jobID) 
	{

    	DMSResult rc = DMSResult.errUnknown;
    	SubmitJobResponse submitJobResponse = null;

    	try {				
            SubmitJobRequest submitJobRequest = new SubmitJobRequest(connectionID, jobInfo, serviceName, jobParamList);
            try {
                submitJobResponse = (SubmitJobResponse)broker.SubmitJob(submitJobRequest);
            } catch (Exception e) {
                submitJobResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (submitJobResponse == null)
                return rc;
            jobID.copy(submitJobResponse.jobID);
            return submitJobResponse.dmsresult;
        }
        
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    }
    
    
    /**
     * Sends the job set and notifyInfo under one service name. batchID takes the reply's batch id.
     * batchJobs receives the reply's per-job ids through createJobIDList and is left as it was
     * when that list is null.
     */
    public DMSResult SubmitBatch(ConnectionID connectionID, String serviceName,
			JobStuffList jobStuffList, NotifyInfo notifyInfo,
			Vector<JobID> batchJobs, JobID batchID) {

    	DMSResult rc = DMSResult.errUnknown;
    	SubmitBatchResponse submitBatchResponse = null;
        try {

            SubmitBatchRequest submitBatchRequest = new SubmitBatchRequest(connectionID, serviceName, jobStuffList, notifyInfo);
            try {
                submitBatchResponse = (SubmitBatchResponse)broker.SubmitBatch(submitBatchRequest);
            } catch (Exception e) {
                submitBatchResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
            }
            if (submitBatchResponse == null)
                return rc;

            batchID.copy(submitBatchResponse.batchID);
            JobIDList jobIDList = submitBatchResponse.createJobIDList();
    		
    		if (jobIDList != null) 
    		    jobIDList.copyToVector(batchJobs);

            return submitBatchResponse.dmsresult;
        }
        
        catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    }
    
    /**
     * Only the connection id is sent. The reply's job ids are copied into jobIDList when
     * createJobIDList returns a list; otherwise jobIDList is left as it was.
     */
    public DMSResult ListResults(ConnectionID connectionID,
			Vector<JobID> jobIDList)	{

    	DMSResult rc = DMSResult.errUnknown;

    	ListResultsResponse listResultsResponse = null;
		try {

			ListResultsRequest listResultsRequest = new ListResultsRequest (connectionID);
		    try {
		    	listResultsResponse = (ListResultsResponse)broker.ListResults(listResultsRequest);
		    } 
		    catch (Exception e) {
		    	listResultsResponse = null;
		    	logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
		    }
		    if (listResultsResponse == null)
                return rc;

			JobIDList IDList = listResultsResponse.createJobIDList();
			if (IDList != null) 
			    IDList.copyToVector(jobIDList);

			return listResultsResponse.dmsresult;
			
		} 
		catch (Exception e) {
        	e.printStackTrace();
        }
	    return rc;
    }
    
    /**
     * jobParamList is filled from the reply's createParameterList whenever a reply arrives; only
     * connectionID and jobID are sent.
     */
    public DMSResult GetJobResults(ConnectionID connectionID, JobID jobID,
			JobParameterList jobParamList) {

    	DMSResult rc = DMSResult.errUnknown;
    	GetJobResultsResponse  getJobResultsResponse = null;
		
		try {

			GetJobResultsRequest getJobResultsRequest = new GetJobResultsRequest(connectionID, jobID);
		    try {
		    	getJobResultsResponse = (GetJobResultsResponse)broker.GetJobResults(getJobResultsRequest);
		    } catch (Exception e) {
                getJobResultsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
		    }
		    if (getJobResultsResponse == null)
		        return rc;
		
			jobParamList.copy(getJobResultsResponse.createParameterList());
			return getJobResultsResponse.dmsresult;
			
            
		}
		
		catch (Exception e) {
        	e.printStackTrace();
        }
        return rc;
    	
    }
    
    
    /**
     * Only connectionID and jobID go into the request; jobInfo and jobParamList are outputs,
     * filled from the reply in that order. If the first copy throws, jobParamList stays unfilled
     * and errUnknown is returned, though the broker has already handled the request.
     */
    public DMSResult AcceptResults(ConnectionID connectionID, JobID jobID,
			JobInfo jobInfo, JobParameterList jobParamList)	{
    	
    	DMSResult rc = DMSResult.errUnknown;
    	AcceptResultsResponse acceptResultsResponse = null;
    	
		try {
			
			AcceptResultsRequest acceptResultsRequest = new AcceptResultsRequest(connectionID, jobID);
			try {
				acceptResultsResponse = (AcceptResultsResponse)broker.AcceptResults(acceptResultsRequest);
			} catch (Exception e) {
                acceptResultsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
			}
			if (acceptResultsResponse == null)
                return rc;

			jobInfo.copy(acceptResultsResponse.jobInfo);
			jobParamList.copy(acceptResultsResponse.createParameterList());
			return acceptResultsResponse.dmsresult;
			
		} 
		
		catch (Exception e) {
        	e.printStackTrace();
        }
    	return rc;
    	    	
    }

    /**
     * One-argument form: delegates with howMany set to -1 and returns the delegate's result.
     */
    public DMSResult ListRequests(ConnectionID connectionID,
			Vector<JobID> jobIDList)	
    {
        try {
            return ListRequests(connectionID,jobIDList,-1);
        }
        catch(Exception e) {    
            logger.log(Level.SEVERE, e.getMessage(), e);
        }	
	    return DMSResult.errUnknown;
    }
    
    
    public DMSResult ListRequests(ConnectionID connectionID,
			Vector<JobID> jobIDList,int howMany)	
    {

    	DMSResult rc = DMSResult.errUnknown;
    	ListRequestResponse listRequestsResponse = null;

		try {

			// The count travels as text: howMany 25 becomes "25", and the one-argument overload's
			// -1 becomes "-1". No range check happens on this side.
			String strRequestsCount = Integer.toString(howMany);
			
			ListRequestRequest listRequestsRequest = new ListRequestRequest(connectionID,strRequestsCount);
			
			try {
				listRequestsResponse = (ListRequestResponse)broker.ListRequests(listRequestsRequest);
			} 
			
			
			catch (Exception e) {
                listRequestsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
			}
			
            if (listRequestsResponse == null)
                return rc;
            	            
            JobIDList IDList = listRequestsResponse.createJobIDList();
			if (IDList != null) 
			    IDList.copyToVector(jobIDList);

			return listRequestsResponse.dmsresult;
		}      
		
		catch (Exception e) {
        	e.printStackTrace();
        logger.log(Level.SEVERE, e.getMessage(), e);

        }
	    return rc;
    	
    }
    

    /**
     * Counterpart of AcceptResults: connectionID and jobID are sent, and the reply's jobInfo and
     * parameter list are copied into jobInfo and jobParamList, in that order.
     */
    public DMSResult AcceptRequests(ConnectionID connectionID, JobID jobID,
			JobInfo jobInfo, JobParameterList jobParamList) {

    	DMSResult rc = DMSResult.errUnknown;

    	AcceptRequestResponse acceptRequestsResponse = null;
    	
		try {

			AcceptRequestRequest acceptRequestsRequest = new AcceptRequestRequest(connectionID, jobID);
			try {
				acceptRequestsResponse = (AcceptRequestResponse)broker.AcceptRequests(acceptRequestsRequest);
			}
			
			catch (Exception e) {
                acceptRequestsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
			}
            
            if (acceptRequestsResponse == null)
                return rc;

			jobInfo.copy(acceptRequestsResponse.jobInfo);
			jobParamList.copy(acceptRequestsResponse.createParameterList());
			return acceptRequestsResponse.dmsresult;			
		} 
		
		catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
	    return rc;
    	
    }

    /**
     * jobInfo and jobParamList are inputs here, sent with the request together with jobID; only
     * the reply's result comes back.
     */
    public DMSResult SubmitResults(ConnectionID connectionID, JobID jobID,
			JobInfo jobInfo, JobParameterList jobParamList) {
        
    	DMSResult rc = DMSResult.errUnknown;
    	SubmitResultsResponse submitResultsResponse = null;
        try {

            SubmitResultsRequest submitResultsRequest = new SubmitResultsRequest(connectionID, jobID,jobInfo,jobParamList);
            try {
                submitResultsResponse = (SubmitResultsResponse)broker.SubmitResults(submitResultsRequest);
            } catch (Exception e) {
                submitResultsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (submitResultsResponse == null)
                return rc;

            return submitResultsResponse.dmsresult;       
        }
        
        catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
	    return rc;
}
    
    
    /**
     * Needs no connection id: the request is built without arguments, and brokerSettings is purely
     * an output.
     */
    public DMSResult GetBrokerSettings(HashMap<String,String> brokerSettings)
    {
        DMSResult rc = DMSResult.errUnknown;
        GetBrokerSettingsResponse brokerSettingsResponse = null;
        try {
            GetBrokerSettingsRequest getBrokerSettingsRequest=new GetBrokerSettingsRequest();
            try {
                brokerSettingsResponse = (GetBrokerSettingsResponse)broker.GetBrokerSettings(getBrokerSettingsRequest);
            } catch (Exception e) {
                brokerSettingsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null && (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (brokerSettingsResponse == null)
                return rc;
                
            // Clearing first means brokerSettings holds exactly the broker's settings afterwards,
            // with no stale keys left from an earlier call on the same map.
            brokerSettings.clear();
            brokerSettings.putAll(brokerSettingsResponse.getBrokerSettingsMap());
            return brokerSettingsResponse.dmsresult;
        }
        
        catch (Exception e) 
        {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }

    /**
     * listofStates is sent with the request. The reply's map of strings to strings replaces the
     * contents of listofJobs only when createJobStatesMap returns one; a null map leaves
     * listofJobs unchanged.
     */
    public DMSResult ListJobStates(ConnectionID connectionID, Vector<String> listofStates, HashMap<String,String> listofJobs)
    {
        DMSResult rc = DMSResult.errUnknown;
        ListJobStatesResponse listJobStatesResponse=null;
        try {
            ListJobStatesRequest listJobStatesRequest=new ListJobStatesRequest(connectionID,listofStates);
            try {
                listJobStatesResponse = (ListJobStatesResponse)broker.ListJobStates(listJobStatesRequest);
            } catch (Exception e) {
                listJobStatesResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null && (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (listJobStatesResponse == null)
                return rc;
            
            Map<String,String> map = listJobStatesResponse.createJobStatesMap();
            if (map != null)
            {
            	listofJobs.clear();
            	listofJobs.putAll(map);
            }
            return listJobStatesResponse.dmsresult;
        }
        
        catch (Exception e) 
        {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }
    
    /**
     * Acts on several jobs in one call. Per-job outcomes come back as a map of strings to
     * DMSResult that replaces listofResults only when non-null. The returned code is the reply's
     * overall result and by itself says nothing about individual jobs.
     */
    public DMSResult DeleteJobs(ConnectionID connectionID, Vector<String> listofJob, HashMap<String,DMSResult> listofResults)
    {
        DMSResult rc = DMSResult.errUnknown;
        DeleteJobsResponse deleteJobsResponse=null;
        try {
            DeleteJobsRequest deleteJobsRequest=new DeleteJobsRequest(connectionID,listofJob);
            try {
                deleteJobsResponse = (DeleteJobsResponse)broker.DeleteJobs(deleteJobsRequest);
            } catch (Exception e) {
                deleteJobsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null && (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (deleteJobsResponse == null)
                return rc;
            
            Map<String,DMSResult> map = deleteJobsResponse.createResultsMap();
            if (map != null)
            {
                listofResults.clear();
                listofResults.putAll(map);
            }
            return deleteJobsResponse.dmsresult;
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }
    
    /**
     * jInfo goes into the request. The reply's job ids are copied into listofJobID when a list is
     * returned; otherwise listofJobID stays as it was.
     */
    public DMSResult ListJobs(ConnectionID connectionID,
			JobInfo jInfo, Vector<JobID> listofJobID) {

    	DMSResult rc = DMSResult.errUnknown;
    	ListJobsResponse listJobsResponse = null;
    	
		try {
            ListJobsRequest listJobsRequest = new ListJobsRequest(connectionID, jInfo);
            try {
                listJobsResponse = (ListJobsResponse)broker.ListJobs(listJobsRequest);
            } catch (Exception e) {
                listJobsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (listJobsResponse == null)
                return rc;
    				
			JobIDList IDList = listJobsResponse.createJobIDList();
			if(IDList != null) 
			    IDList.copyToVector(listofJobID);

			return listJobsResponse.dmsresult;   
		    
        } 
		        
		catch (Exception e) 
		{
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    }
    
    /**
     * Same request shape as ListJobs, but the reply's full JobInfo entries are copied into jobInfo
     * instead of bare ids.
     */
    public DMSResult ListJobsInfo(ConnectionID connectionID, JobInfo jInfo,
			Vector<JobInfo> jobInfo)  {

    	DMSResult rc = DMSResult.errUnknown;
    	ListJobsInfoResponse listJobsInfoResponse = null;
    	
		try	{

			ListJobsInfoRequest listJobsInfoRequest = new ListJobsInfoRequest(connectionID, jInfo);
		    try {
		    	listJobsInfoResponse = (ListJobsInfoResponse)broker.ListJobsInfo(listJobsInfoRequest);
		    } 
		    catch (Exception e)	{
                listJobsInfoResponse = null;				
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
		    }
            if (listJobsInfoResponse == null)
                return rc;

			JobInfoList jobInfoList = listJobsInfoResponse.createJobInfoList();
                        
			if(jobInfoList != null) 
			    jobInfoList.copyToVector(jobInfo);

			return listJobsInfoResponse.dmsresult;		
			} 

		
		catch (Exception e) 
		{
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    }

    /**
     * startingRecord, recordsRequested and sortRecords are passed through as strings, with no
     * parsing or checking here. The reply's job entries go into jobInfo, and its matching-records
     * count, carried as a NameList, goes into matchingRecordsCount. Each output is left as it was
     * when its list is null.
     */
    public DMSResult ListJobsInfoSmall(ConnectionID connectionID, JobInfo jInfo,
			String startingRecord, String recordsRequested, String sortRecords,
			Vector<String> matchingRecordsCount, Vector<JobInfo> jobInfo)
    {

    	DMSResult rc = DMSResult.errUnknown;
    	ListJobsInfoSmallResponse listJobsInfoSmallResponse = null;
    	
		try {
		    ListJobsInfoSmallRequest listJobsInfoSmallRequest = new ListJobsInfoSmallRequest(connectionID, jInfo, startingRecord, recordsRequested, sortRecords);
		    try {
		    	listJobsInfoSmallResponse = (ListJobsInfoSmallResponse)broker.ListJobsInfoSmall(listJobsInfoSmallRequest);
		    } 
		    catch (Exception e)	{
                listJobsInfoSmallResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
		    }
            if (listJobsInfoSmallResponse == null)
                return rc;
                        
			NameList nameList = listJobsInfoSmallResponse.getMatchingRecordsCount();
            JobInfoList jobInfoList = listJobsInfoSmallResponse.createJobInfoList();

            if (jobInfoList != null)
                jobInfoList.copyToVector(jobInfo);

            if (nameList != null)
			    nameList.copyToVector(matchingRecordsCount);


			return listJobsInfoSmallResponse.dmsresult;		
			}       

		catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    }

    /**
     * Builds the same ListJobsInfoSmallRequest as ListJobsInfoSmall but calls
     * ListJobsInfoSmallNoXML. Its reply type offers the same two accessors, so both outputs are
     * filled in the same way.
     */
    public DMSResult ListJobsInfoSmallNoXML(ConnectionID connectionID,
            JobInfo jInfo, String startingRecord, String recordsRequested, String sortRecords,
			Vector<String> matchingRecordsCount, Vector<JobInfo> jobInfo)
    {

    	DMSResult rc = DMSResult.errUnknown;
    	ListJobsInfoSmallResponseNoXML listJobsInfoSmallResponse = null;
    	
		try {
		    ListJobsInfoSmallRequest listJobsInfoSmallRequest = new ListJobsInfoSmallRequest(connectionID, jInfo, startingRecord, recordsRequested, sortRecords);
		    try {
		    	listJobsInfoSmallResponse = (ListJobsInfoSmallResponseNoXML)broker.ListJobsInfoSmallNoXML(listJobsInfoSmallRequest);
		    } 
		    catch (Exception e)	{
                listJobsInfoSmallResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
		    }
            if (listJobsInfoSmallResponse == null)
                return rc;

            
			NameList nameList = listJobsInfoSmallResponse.getMatchingRecordsCount();
            JobInfoList jobInfoList = listJobsInfoSmallResponse.createJobInfoList();

            if(jobInfoList != null)
                jobInfoList.copyToVector(jobInfo);

            if(nameList != null)
			    nameList.copyToVector(matchingRecordsCount);

			return listJobsInfoSmallResponse.dmsresult;		
			}       

		catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    }

    
    /**
     * Sends userName, serviceName and daysOld in one PurgeJobsRequest and returns only the result.
     * The request's fields are logged at INFO before the call, so the log shows what was asked
     * even when the call then fails.
     */
    public DMSResult PurgeJobs(ConnectionID connectionID, String userName,
			String serviceName, int daysOld) 
	{
    	DMSResult rc = DMSResult.errUnknown;
    	PurgeJobsResponse purgeJobsResponse = null;
        logger.info("Purge ");
		try{
			   PurgeJobsRequest purgeJobsRequest = new PurgeJobsRequest (connectionID, userName, serviceName, daysOld);
			   try{
                   logger.info("request = "+purgeJobsRequest + " " + purgeJobsRequest.userName + " "+purgeJobsRequest.serviceName + " "+purgeJobsRequest.state);
                   purgeJobsResponse = (PurgeJobsResponse) broker.PurgeJobs(purgeJobsRequest);
			   }  
			   catch (Exception e) {
			       purgeJobsResponse = null;
				    logException(e);
	                String errorMessage = e.getMessage();
	
	                if (errorMessage != null &&
	                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
	                    return DMSResult.errConnectionRefused;
	                
	                return DMSResult.errUnknown;
	            }
			   if (purgeJobsResponse == null)
	                return rc;
	                	    	
	    	return purgeJobsResponse.dmsresult;
			
		}	
		catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    	
    }

    /**
     * Unlike the other request methods, the inner catch here does not look for the refused prefix:
     * every exception from the call, a refused connection included, returns errUnknown.
     */
    public DMSResult DeleteJob(ConnectionID connectionID, JobID jobID) {

	  
	 	DMSResult rc = DMSResult.errUnknown;
    	DeleteJobResponse deleteJobResponse = null;
    	
		try
		{		
			  DeleteJobRequest deleteRequest = new DeleteJobRequest(connectionID, jobID);
			  try {
				   deleteJobResponse = (DeleteJobResponse) broker.DeleteJob(deleteRequest);
			  } 
			  catch (Exception e) {
                  deleteJobResponse = null;
                  logException(e);
	                
                   return DMSResult.errUnknown;

              }
			  
			
			  if (deleteJobResponse == null)
                return rc;
			

					
			return deleteJobResponse.dmsresult;
			
		}
		catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
    }
    
   
    /**
     * Batch form of CancelJob. Per-job outcomes replace listofResults only when the reply carries
     * a map, while the return value is the reply's overall result.
     */
    public DMSResult CancelJobs(ConnectionID connectionID, Vector<String> listofJobs, HashMap<String,DMSResult> listofResults)
    {
        DMSResult rc = DMSResult.errUnknown;
        CancelJobsResponse cancelJobsResponse=null;
        try {
            CancelJobsRequest cancelJobsRequest=new CancelJobsRequest(connectionID,listofJobs);
            try {
                cancelJobsResponse = (CancelJobsResponse)broker.CancelJobs(cancelJobsRequest);
            } catch (Exception e) {
                cancelJobsResponse = null;
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null && (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (cancelJobsResponse == null)
                return rc;
            
            Map<String,DMSResult> map = cancelJobsResponse.createResultsMap();
            if (map != null)
            {
                listofResults.clear();
                listofResults.putAll(map);
            }
            return cancelJobsResponse.dmsresult;
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }
    
    
  //===========================================================================
  // CancelJob - Cancel a job
  //===========================================================================
	
    
    public DMSResult CancelJob (ConnectionID connectionID, JobID jobID) {
	 	// Sends connectionID and jobID and returns only the reply's result. Like RestartJob,
	 	// PauseJob and ResumeJob, it writes no output object.
	 	DMSResult rc = DMSResult.errUnknown;
    	CancelJobResponse cancelJobResponse = null;
		try
		{		
			  CancelJobRequest cancelRequest = new CancelJobRequest(connectionID, jobID);
			  try {
				   cancelJobResponse = (CancelJobResponse) broker.CancelJob(cancelRequest);
			  } 
			  catch (Exception e)
			  {
                  cancelJobResponse = null;

                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (cancelJobResponse == null)
                return rc;
			

			
			return cancelJobResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
	}
    
	//===========================================================================
	// RestartJob - Restart job
	//===========================================================================
    
    public DMSResult RestartJob(ConnectionID connectionID, JobID jobID) {
    	// Single-job request carrying connectionID and jobID. Only the reply's result comes back,
    	// and a refused connection shows as errConnectionRefused.
    	DMSResult rc = DMSResult.errUnknown;
    	RestartJobResponse restartJobResponse = null;
    	
		try
		{		
			  RestartJobRequest restartRequest = new RestartJobRequest(connectionID, jobID);
			  try {
				  restartJobResponse = (RestartJobResponse) broker.RestartJob(restartRequest);
			  } 
			  catch (Exception e)
			  {
                  restartJobResponse = null;

                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (restartJobResponse == null)
                return rc;
			

			
			return restartJobResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
	}

  	//===========================================================================
	// PauseJob - pause a job
	//===========================================================================
    
    public DMSResult PauseJob(ConnectionID connectionID, JobID jobID) {
		
    	// Same single-id shape as CancelJob and RestartJob; the result code is the only output.
    	DMSResult rc = DMSResult.errUnknown;
    	PauseJobResponse pauseJobResponse = null;
    	
		try
		{		
			  PauseJobRequest pauseRequest = new PauseJobRequest(connectionID, jobID);

			  try {
				  
				  pauseJobResponse = (PauseJobResponse) broker.PauseJob(pauseRequest);
				  
			  } 
			  catch (Exception e){

                  pauseJobResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (pauseJobResponse == null)
                return rc;
			

			
			return pauseJobResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
	}
   
    //===========================================================================
    // ResumeJob - resume a job
    //===========================================================================
    
    public DMSResult ResumeJob(ConnectionID connectionID, JobID jobID) 
	{

    	// Same single-id shape as PauseJob; only the result is returned, and callers must read it
    	// to learn whether the broker accepted the request.
    	DMSResult rc = DMSResult.errUnknown;
    	ResumeJobResponse resumeJobResponse = null;
		try
		{		
			  ResumeJobRequest resumeRequest = new ResumeJobRequest (connectionID, jobID);

			  try {
				  resumeJobResponse =  (ResumeJobResponse) broker.ResumeJob(resumeRequest);
			  } 

			  catch (Exception e) {
                  resumeJobResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
			  }
              if (resumeJobResponse == null)
                return rc;
			

	
			return resumeJobResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rc;
	}
 
    
    
    //===========================================================================
	// SubmitMessage 
	//===========================================================================
    
    public DMSResult SubmitMessage(ConnectionID connectionID,
			Recipient recipient, MessageInfo msgInfo) 
    {
        // recipient and msgInfo go into the request. Only the result comes back, so no id for the
        // new message is returned to the caller.
        DMSResult rc = DMSResult.errUnknown;
        SubmitMessageResponse submitMessageResponse = null;
        
        try {
            SubmitMessageRequest submitMessageRequest = new SubmitMessageRequest(connectionID,recipient,msgInfo);
            try {
                submitMessageResponse = (SubmitMessageResponse)broker.SubmitMessage(submitMessageRequest);
            } 
            catch (Exception e){
                submitMessageResponse = null;
                
                logException(e);
                
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
            }
            if (submitMessageResponse == null)
                return rc;
            
            return submitMessageResponse.dmsresult;
        }
        catch (Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rc;
    }
    
    
    
    //===========================================================================
	// SubmitReply 
	//===========================================================================
    
    public DMSResult SubmitReply(ConnectionID connectionID, MessageID msgID, MessageInfo msgInfo) 
	{
    	// Sends msgInfo as a reply to msgID and returns only the result. The outer catch prints
    	// the trace without the SEVERE log entry the job methods add. The message, profile,
    	// provider, service and user methods below, apart from SubmitMessage, do the same.
    	DMSResult rc = DMSResult.errUnknown;
    	SubmitReplyResponse submitMessageResponse = null;
        
		try {
			  SubmitReplyRequest submitMessageRequest = new SubmitReplyRequest(connectionID,msgID,msgInfo);					
			  try {
				  submitMessageResponse = (SubmitReplyResponse)broker.SubmitReply(submitMessageRequest);
			  } 
			  
			  catch (Exception e)
			  {
                  submitMessageResponse = null;
                  
                  logException(e);
	              	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (submitMessageResponse == null)
                return rc;
		    			
			return submitMessageResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
	}

    
    
    //===========================================================================
	// ListMessages - list messages for a request
	//===========================================================================
    
    public DMSResult ListMessages (ConnectionID connectionID, MessageInfo msgInfo,
			 Vector<MessageID> msgIDList) 	{
    	
    	// msgInfo is sent with the request. The reply's message ids, built by createMessageList,
    	// are copied into msgIDList when present; otherwise msgIDList is left as it was.
    	DMSResult rc = DMSResult.errUnknown;
    	ListMessagesResponse listMsgResponse = null;
		try {

			  ListMessagesRequest listMessagesRequest = new ListMessagesRequest(connectionID,msgInfo);					
			  try {
				  listMsgResponse = (ListMessagesResponse)broker.ListMessages(listMessagesRequest);
			  } 
			  
			  catch (Exception e)
			  {
                  listMsgResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (listMsgResponse == null)
                return rc;
		    
			MessageIDList msgIDs = listMsgResponse.createMessageList();		
			if(msgIDs != null)
			    msgIDs.copyToVector(msgIDList);

			return listMsgResponse.dmsresult;
		 }
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
	}
    
    
    
    //===========================================================================
	// ListMyMessages - list messages for a receipient
	//===========================================================================
    
    public DMSResult ListMyMessages(ConnectionID connectionID,
			 Vector<MessageID> msgIDList) {
    	
    	// Needs only the connection id. The ids from the reply are copied into msgIDList when
    	// createMessageList returns a list.
    	DMSResult rc = DMSResult.errUnknown;
    	ListMyMessagesResponse listMsgsResponse = null;
		
    	try {
			  ListMyMessagesRequest listMsgsRequest = new ListMyMessagesRequest (connectionID);					
			  
			  try {
				  listMsgsResponse = (ListMyMessagesResponse)broker.ListMyMessages(listMsgsRequest);
			  } 
			  
			  catch (Exception e) {
                  listMsgsResponse = null;

                  logException(e);
                  
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (listMsgsResponse == null)
			    return rc;
		    

			MessageIDList msgIDs = listMsgsResponse.createMessageList();		
			if(msgIDs != null)
			    msgIDs.copyToVector(msgIDList);

			return listMsgsResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
	}
    
    
    
    //===========================================================================
	// AcceptMessage 
	//===========================================================================
        
    public DMSResult AcceptMessage(ConnectionID connectionID, MessageID msgID,
			 MessageInfo msgInfo) {

        // Only connectionID and msgID are sent. msgInfo is an output, overwritten from the reply's
        // info whenever a reply arrives, so it must not be null.
        DMSResult rc = DMSResult.errUnknown;
    	AcceptMessageResponse acceptMessageResponse = null;
        
		try {
			  AcceptMessageRequest acceptMessageRequest = new AcceptMessageRequest(connectionID,msgID);					
			  try {
				  acceptMessageResponse = (AcceptMessageResponse)broker.AcceptMessage(acceptMessageRequest);
			  } 
			  
			  catch (Exception e) {

                  acceptMessageResponse = null;
                  
                  logException(e);
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (acceptMessageResponse == null)
                return rc;
			

			
			msgInfo.copy(acceptMessageResponse.info);
			return acceptMessageResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
  	}
    
    
    
    //===========================================================================
	// GetMessageInfo 
	//===========================================================================        
  
    public DMSResult GetMessageInfo(ConnectionID conID, MessageID msgID, MessageInfo mInfo){
		// Same outputs as AcceptMessage but through GetMsgInfoRequest: mInfo receives the reply's
		// info whenever a reply arrives.
		DMSResult rc = DMSResult.errUnknown;
		GetMsgInfoResponse getMessageInfoResponse = null;
		try {
			 GetMsgInfoRequest getMessageInfoRequest = new GetMsgInfoRequest(conID,msgID);
			 try{
				  getMessageInfoResponse = (GetMsgInfoResponse)broker.GetMessageInfo(getMessageInfoRequest);
			}
			catch(Exception e){
                getMessageInfoResponse = null;				
                logException(e);
                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                return DMSResult.errUnknown;
			}
            if (getMessageInfoResponse == null)
                return rc;
			
			mInfo.copy(getMessageInfoResponse.info);
			return getMessageInfoResponse.dmsresult;
	    }
		catch (Exception e) {
				e.printStackTrace();
			}
		return rc;	
	}
	
    
	
  //===========================================================================
  // DeleteMessage message
  //===========================================================================
    

    public DMSResult DeleteMessage(ConnectionID connectionID, MessageID msgID) {
    	// Sends connectionID and msgID; the result is the only output.
    	DMSResult rc =  DMSResult.errUnknown;
		DeleteMsgResponse deleteMessageResponse = null;

		try {
			  DeleteMsgRequest deleteMessageRequest = new DeleteMsgRequest(connectionID,msgID);					
			  try {
				  deleteMessageResponse = (DeleteMsgResponse)broker.DeleteMessage(deleteMessageRequest);
			  } 
			  
			  catch (Exception e){
                  deleteMessageResponse = null;
                  
                  logException(e);
                  
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (deleteMessageResponse == null)
                return rc;
		    
			return deleteMessageResponse.dmsresult;
		}
		catch (Exception e){
				e.printStackTrace();
		}
		return rc;
	}
    
	
    //===========================================================================
	// ListProfiles
	//===========================================================================
    
    public DMSResult ListProfiles(ConnectionID connectionID,
			String serviceName, Vector<String> profiles) {
    	
    	// serviceName is sent with the request. The reply's profile names come back through
    	// createProfileList and are copied into profiles when it returns a list.
    	DMSResult rc = DMSResult.errUnknown;
		ListProfilesResponse listProfilesResponse = null;
    	
		try {
			  ListProfilesRequest listProfilesRequest = new ListProfilesRequest(connectionID,serviceName);					
			  try {
				  listProfilesResponse = (ListProfilesResponse)broker.ListProfiles(listProfilesRequest);
			  } 
			  
			  catch (Exception e){
                  listProfilesResponse = null;
                  
                  logException(e);
                  
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (listProfilesResponse == null)
                return rc;
		    		
			NameList profileList = listProfilesResponse.createProfileList();
			if(profileList != null)
			    profileList.copyToVector(profiles);

			return listProfilesResponse.dmsresult;
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		return rc;
	}
    
    
  //===========================================================================
  // ListProfilesInfo
  //===========================================================================

    public DMSResult ListProfilesInfo(ConnectionID connectionID,
			String serviceName, Vector<Profile> profiles) {
    	
    	// As ListProfiles, but full Profile objects are copied into profiles through
    	// createProfileInfoList.
    	DMSResult rc = DMSResult.errUnknown;
		ListProfilesInfoResponse listProfilesInfoResponse = null;
    	
		try {
			  ListProfilesInfoRequest listProfilesInfoRequest = new ListProfilesInfoRequest(connectionID,serviceName);					
			  try {
				  listProfilesInfoResponse = (ListProfilesInfoResponse)broker.ListProfilesInfo(listProfilesInfoRequest);
			  } 
			  
			  catch (Exception e)
			  {
                  listProfilesInfoResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (listProfilesInfoResponse == null)
                return rc;
		    
			ProfileList profileList = listProfilesInfoResponse.createProfileInfoList();
			if(profileList != null)
			    profileList.copyToVector(profiles);
			
			return listProfilesInfoResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
	}

  //===========================================================================
  //GetProfile
  //===========================================================================
  

    public DMSResult GetProfile(ConnectionID connectionID, String serviceName,
			String profileName, Profile profile)  {

    	// serviceName and profileName are sent. profile is overwritten with the object
    	// createProfile builds from the reply, so it must not be null.
    	DMSResult rc = DMSResult.errUnknown;
		GetProfileResponse getProfileResponse = null;
    	
		try {
			  GetProfileRequest getProfileRequest = new GetProfileRequest(connectionID,serviceName, profileName);					
			  try {
				  getProfileResponse = (GetProfileResponse)broker.GetProfile(getProfileRequest);
			  } 
			  
			  catch (Exception e)
			  {
                  getProfileResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (getProfileResponse == null)
                return rc;
		    
			profile.copy(getProfileResponse.createProfile());
			return getProfileResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
		
  }
    
  //===========================================================================
  //AddProfile
  //===========================================================================

    public DMSResult AddProfile(ConnectionID connectionID, String serviceName,
			String profileName, Profile profile) {
    	
    	// serviceName, profileName and profile all go into the request; nothing is copied back.
    	DMSResult rc = DMSResult.errUnknown;
    	AddProfileResponse addProfileResponse = null;
    	
		try {
			  AddProfileRequest addProfileRequest = new AddProfileRequest(connectionID,serviceName, profileName, profile);
			  						
			  try {
				  addProfileResponse = (AddProfileResponse)broker.AddProfile(addProfileRequest);
			  }  
			  catch (Exception e){
                  addProfileResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (addProfileResponse == null)
                return rc;
		    
			return addProfileResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
		
  }
    
  //===========================================================================
  //UpdateProfile
  //===========================================================================

    public DMSResult UpdateProfile(ConnectionID connectionID,
			String serviceName, String profileName, Profile profile) {
    	
    	// Same inputs as AddProfile, sent through UpdatePrflRequest; only the result is returned.
    	DMSResult rc = DMSResult.errUnknown;
    	UpdatePrflResponse updateProfileResponse = null;
    	
		try {
			  UpdatePrflRequest updateProfileRequest = new UpdatePrflRequest(connectionID,serviceName, profileName, profile);
			  						
			  try {
				  updateProfileResponse = (UpdatePrflResponse)broker.UpdateProfile(updateProfileRequest);
			  }  
			  catch (Exception e){
                  updateProfileResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (updateProfileResponse == null)
                return rc;
		    
			return updateProfileResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
		
  }
    
  //===========================================================================
  //DeleteProfile
  //===========================================================================

public DMSResult DeleteProfile(ConnectionID connectionID,
		String serviceName, String profileName) {
	
	// Sends serviceName and profileName; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	DeleteProfileResponse deleteProfileResponse = null;
	
	try {
		  DeleteProfileRequest deleteProfileRequest = new DeleteProfileRequest(connectionID,serviceName, profileName);
		  						
		  try {
			  deleteProfileResponse = (DeleteProfileResponse)broker.DeleteProfile(deleteProfileRequest);
		  }  
		  catch (Exception e){
              deleteProfileResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (deleteProfileResponse == null)
            return rc;
	    
		return deleteProfileResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
	
}
 
  //===========================================================================
  //ListProviders
  //===========================================================================

    public DMSResult ListProviders(ConnectionID connectionID,
			String serviceName, Vector<String> ProviderList) {

    	// serviceName is sent. Provider names built by createProviderList are copied into
    	// ProviderList when present; otherwise it is left as it was.
    	DMSResult rc = DMSResult.errUnknown;
    	ListProvidersResponse listProvidersResponse = null;
    	
		try {
			  ListProvidersRequest listProvidersRequest = new ListProvidersRequest(connectionID,serviceName);
			  						
			  try {
				  listProvidersResponse = (ListProvidersResponse)broker.ListProviders(listProvidersRequest);
			  }  
			  
			  catch (Exception e){
                  listProvidersResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (listProvidersResponse == null)
                return rc;
		    
			NameList proviList = listProvidersResponse.createProviderList();
			if(proviList != null)
			    proviList.copyToVector(ProviderList);
			return listProvidersResponse.dmsresult;
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		return rc;
  }

    /**
     * Lists registered providers which currently are actually connected to the broker
     * @param id - connection making the request
     * @param serviceName - name of service to get providers for
     * @param providerList - list of connected providers
     */
    public DMSResult ListConnectedProviders(ConnectionID id, String serviceName, Vector<String> providerList) {

        DMSResult rc = DMSResult.errUnknown;
        ListConPrvdrsResp listConPrvdrsResp = null;

        try {
                ListConPrvdrsReq listConPrvdrsReq = new ListConPrvdrsReq(id, serviceName);

                try {
                        listConPrvdrsResp = (ListConPrvdrsResp)broker.ListConnectedProviders(listConPrvdrsReq);
                }

                catch (Exception e){
                listConPrvdrsResp = null;

                logException(e);

                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
                }

                if (listConPrvdrsResp == null)
                        return rc;

                // Built from the reply by createProviderList, as in ListProviders; providerList is
                // left untouched when the result is null.
                NameList cprvdrs = listConPrvdrsResp.createProviderList();

                if(cprvdrs != null)
                        cprvdrs.copyToVector(providerList);

                return listConPrvdrsResp.dmsresult;
        }
        catch (Exception e) {
                e.printStackTrace();
        }
        return rc;
    }

  //===========================================================================
  //GetProviderInfo
  //===========================================================================

    public DMSResult GetProviderInfo(ConnectionID connectionID,
			String serviceName, String providerName, ProviderInfo pInfo) {

    	// serviceName and providerName are sent. pInfo is overwritten from the reply's info
    	// whenever a reply arrives.
    	DMSResult rc = DMSResult.errUnknown;
    	GetPrvdrInfResponse getProviderInfoResponse = null;
    	
		try {
			  GetPrvdrInfRequest getProviderInfoRequest = new GetPrvdrInfRequest(connectionID,serviceName,providerName);
			  						
			  try {
				  getProviderInfoResponse = (GetPrvdrInfResponse)broker.GetProviderInfo(getProviderInfoRequest);
			  }  
			  
			  catch (Exception e){
                  getProviderInfoResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (getProviderInfoResponse == null)
                return rc;
		    
			pInfo.copy(getProviderInfoResponse.info);
			return getProviderInfoResponse.dmsresult;
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		return rc;
  }

  //===========================================================================
  //SetProviderInfo
  //===========================================================================

    public DMSResult SetProviderInfo(ConnectionID connectionID,
			String serviceName, String providerName, ProviderInfo pInfo) {

    	// Sends pInfo for the named provider of serviceName; nothing is copied back.
    	DMSResult rc = DMSResult.errUnknown;
    	SetPrvdrInfResponse setProviderInfoResponse = null;
    	
		try {
			  SetPrvdrInfRequest setProviderInfoRequest = new SetPrvdrInfRequest(connectionID,serviceName,providerName, pInfo);
			  						
			  try {
				  setProviderInfoResponse = (SetPrvdrInfResponse)broker.SetProviderInfo(setProviderInfoRequest);
			  }  
			  
			  catch (Exception e){
                  setProviderInfoResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (setProviderInfoResponse == null)
                return rc;
		    
			return setProviderInfoResponse.dmsresult;
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		return rc;
	}


  //===========================================================================
  //AddProvider
  //===========================================================================

public DMSResult AddProvider(ConnectionID connectionID, String serviceName,
		String providerName, String providerType, String providerVersion,
		ProviderInfo providerInfo) {

	// providerType and providerVersion are plain strings sent alongside providerInfo; only the
	// result comes back.
	DMSResult rc = DMSResult.errUnknown;
	AddProviderResponse addProviderResponse = null;
	
	try {
		  AddProviderRequest addProviderRequest = new AddProviderRequest(connectionID,serviceName,providerName,providerType,providerVersion,providerInfo);
		  						
		  try {
			  addProviderResponse = (AddProviderResponse)broker.AddProvider(addProviderRequest);
		  }  
		  
		  catch (Exception e) {
              addProviderResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (addProviderResponse == null)
            return rc;
	    
		return addProviderResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //GetCapabilities
  //===========================================================================

public DMSResult GetCapabilities(ConnectionID connectionID,
		String serviceName, String providerName, CapabilitiesParameterList cParamList) {
	
	// serviceName and providerName are sent, and the capabilities come back as a parameter list
	// built by createParameterList.
	DMSResult rc = DMSResult.errUnknown;
	GetCapabilitiesResponse getCapabilitiesResponse = null;
	
	try {
		  GetCapabilitiesRequest getCapabilitiesRequest = new GetCapabilitiesRequest(connectionID,serviceName,providerName);
		  						
		  try {
			  getCapabilitiesResponse = (GetCapabilitiesResponse)broker.GetCapabilities(getCapabilitiesRequest);
		  }  
		  
		  catch (Exception e){
              getCapabilitiesResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (getCapabilitiesResponse == null)
            return rc;
	    
		CapabilitiesParameterList capabilityList = getCapabilitiesResponse.createParameterList();
		// Unlike the other getters, a null cParamList is accepted: the reply is still read and its
		// result returned, and nothing is copied.
		if (cParamList != null)
			cParamList.copy(capabilityList);
		
		
		return getCapabilitiesResponse.dmsresult;
	}
	catch (Exception e) {
			e.printStackTrace();
	}
	return rc;
}

//===========================================================================
//SetCapabilities
//===========================================================================

public DMSResult SetCapabilities(ConnectionID connectionID,
		String serviceName, String providerName, CapabilitiesParameterList cParamList) {

	// Sends cParamList for the named provider; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	SetCapabilitiesResponse setCapabilitiesResponse = null;
	
	try {
		  SetCapabilitiesRequest setCapabilitiesRequest = new SetCapabilitiesRequest(connectionID,serviceName,providerName,cParamList);
		  						
		  try {
			  setCapabilitiesResponse = (SetCapabilitiesResponse)broker.SetCapabilities(setCapabilitiesRequest);
		  }  
		  
		  catch (Exception e){
              setCapabilitiesResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (setCapabilitiesResponse == null)
            return rc;
	    
		return setCapabilitiesResponse.dmsresult;
	}
	catch (Exception e) {
			e.printStackTrace();
	}
	return rc;
}


//===========================================================================
//DeleteProvider
//===========================================================================



public DMSResult DeleteProvider(ConnectionID connectionID,
		String serviceName, String providerName)  {

	// Sends serviceName and providerName through DelProviderRequest; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	DelProviderResponse delProviderResponse = null;
	
	try {
		  DelProviderRequest delProviderRequest = new DelProviderRequest(connectionID,serviceName,providerName);
		  						
		  try {
			  delProviderResponse = (DelProviderResponse)broker.DeleteProvider(delProviderRequest);
		  }  
		  
		  catch (Exception e){
              delProviderResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (delProviderResponse == null)
            return rc;
	    
		return delProviderResponse.dmsresult;
	}
	catch (Exception e){
			e.printStackTrace();
	}
	return rc;
}
    
  //===========================================================================
  //ListServices
  //===========================================================================

public DMSResult ListServices(ConnectionID connectionID,
		Vector<String> ServiceList) {

	// Only the connection id is sent. Service names built by createServiceList are copied into
	// ServiceList when present.
	DMSResult rc = DMSResult.errUnknown;
	ListServicesResponse listServicesResponse = null;
	
	try {
		  ListServicesRequest listServicesRequest = new ListServicesRequest(connectionID);
		  						
		  try {
			  listServicesResponse = (ListServicesResponse)broker.ListServices(listServicesRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  listServicesResponse = null;
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (listServicesResponse == null)
			  	return rc;
	    
		NameList serviList = listServicesResponse.createServiceList();
		
		if(serviList != null)
		    serviList.copyToVector(ServiceList);
			
		return listServicesResponse.dmsresult;
	}
	catch (Exception e) {
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //ListServicesInfo
  //===========================================================================

public DMSResult ListServicesInfo(ConnectionID connectionID,
		Vector<ServiceInfo> serviceList) {

	// As ListServices, but full ServiceInfo entries are copied into serviceList through the
	// reply's createServiceList.
	DMSResult rc = DMSResult.errUnknown;
	ListServicesInfoResponse listServicesInfoResponse = null;
	
	try {
		  ListServicesInfoRequest listServicesInfoRequest = new ListServicesInfoRequest(connectionID);
		  						
		  try {
			  listServicesInfoResponse = (ListServicesInfoResponse)broker.ListServicesInfo(listServicesInfoRequest);
		  }  
		  
		  catch (Exception e){
              listServicesInfoResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (listServicesInfoResponse == null)
			  	return rc;
	    
		ServiceInfoList serviList = listServicesInfoResponse.createServiceList();
		if(serviList != null)
		    serviList.copyToVector(serviceList);
		
		return listServicesInfoResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

    /**
     * Only the connection id is sent. Names from the reply's createServiceList are copied into
     * ServiceList when present; otherwise it is left as it was.
     */
    public DMSResult ListConnectedServices(ConnectionID connectionID, Vector<String> ServiceList) {

        DMSResult rc = DMSResult.errUnknown;
        ListConSrvcsResp listConSrvcsResp = null;

        try {
                ListConSrvcsReq listConSrvcsReq = new ListConSrvcsReq(connectionID);

                try {
                        listConSrvcsResp = (ListConSrvcsResp)broker.ListConnectedServices(listConSrvcsReq);
                }

                catch (Exception e){
                    listConSrvcsResp = null;

                    logException(e);

                    String errorMessage = e.getMessage();
                    if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                        return DMSResult.errConnectionRefused;

                    return DMSResult.errUnknown;
                }
                if (listConSrvcsResp == null)
                        return rc;

                NameList csrvcs = listConSrvcsResp.createServiceList();
                if(csrvcs != null)
                        csrvcs.copyToVector(ServiceList);

                return listConSrvcsResp.dmsresult;
        }
        catch (Exception e) {
                e.printStackTrace();
        }
        return rc;
    }

    //===========================================================================
  //GetRawServiceInputParameterList
  //===========================================================================


public DMSResult GetRawServiceInputParameterList(ConnectionID connectionID,
		String serviceName, ServiceParameterList sParamList) {

	// serviceName is the only input besides the connection. sParamList is overwritten from
	// createParameterList whenever a reply arrives.
	DMSResult rc = DMSResult.errUnknown;
	GetRawInSParamResponse getRawServiceInputParameterListResponse = null;
	
	try {
		  GetRawInSParamRequest getRawServiceInputParameterListRequest = new GetRawInSParamRequest(connectionID,serviceName);
		  						
		  try {
			  getRawServiceInputParameterListResponse = (GetRawInSParamResponse)broker.GetRawServiceInputParameterList(getRawServiceInputParameterListRequest);
		  }  
		  
		  catch (Exception e){
              getRawServiceInputParameterListResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
		  }
		  if (getRawServiceInputParameterListResponse == null)
			  	return rc;
	    
		sParamList.copy(getRawServiceInputParameterListResponse.createParameterList());
		   
		return getRawServiceInputParameterListResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //GetServiceInputParameterList
  //===========================================================================

public DMSResult GetServiceInputParameterList(ConnectionID connectionID, String serviceName, 
ServiceParameterList sParamList) {

	// Same shape as GetRawServiceInputParameterList but through GetInSParamRequest. sParamList is
	// overwritten whenever a reply arrives.
	DMSResult rc = DMSResult.errUnknown;
	GetInSParamResponse getServiceInputParameterListResponse = null;
	
	try {
		  GetInSParamRequest getServiceInputParameterListRequest = new GetInSParamRequest (connectionID,serviceName);
		  						
		  try {
			  getServiceInputParameterListResponse = (GetInSParamResponse)broker.GetServiceInputParameterList(getServiceInputParameterListRequest);
		  }  
		  
		  catch (Exception e)
		  {
                    getServiceInputParameterListResponse = null;
                    
                    logException(e);
                
                    String errorMessage = e.getMessage();

                    if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                            return DMSResult.errConnectionRefused;
            
                    return DMSResult.errUnknown;
	     }
	     if (getServiceInputParameterListResponse == null)
                return rc;
	    
		sParamList.copy(getServiceInputParameterListResponse.createParameterList());
		   
		return getServiceInputParameterListResponse.dmsresult;
	}
	catch (Exception e) {
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //GetOfflineServiceInputParameterList
  //===========================================================================

  public DMSResult GetOfflineServiceInputParameterList (ConnectionID conID, String serviceName,
                                                        ServiceParameterList sParamList)
  {
      // Same shape again, through GetOffInSParamReq and GetOffInSParamRes; sParamList receives the
      // reply's list.
      DMSResult rc = DMSResult.errUnknown;
      GetOffInSParamRes getOfflineServiceInputParameterListResponse = null;

      try {
          GetOffInSParamReq getOfflineServiceInputParameterListRequest = new GetOffInSParamReq (conID,serviceName);

          try {
              getOfflineServiceInputParameterListResponse = (GetOffInSParamRes)broker.GetOfflineServiceInputParameterList(getOfflineServiceInputParameterListRequest);
          }

          catch (Exception e) {
              getOfflineServiceInputParameterListResponse = null;

              logException(e);

              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                      (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                  return DMSResult.errConnectionRefused;

              return DMSResult.errUnknown;
          }

          if (getOfflineServiceInputParameterListResponse == null)
              return rc;

          sParamList.copy(getOfflineServiceInputParameterListResponse.createParameterList());

          return getOfflineServiceInputParameterListResponse.dmsresult;
      }

      catch (Exception e) {
          e.printStackTrace();
      }

      return rc;
  }


//===========================================================================
//GetServiceOutputParameterList
//===========================================================================



public DMSResult GetServiceOutputParameterList(ConnectionID connectionID,
		String serviceName, ServiceParameterList sParamList) {
	
	// Output-side counterpart of the input getters; sParamList receives the reply's parameter list
	// whenever a reply arrives.
	DMSResult rc = DMSResult.errUnknown;
	GetOutSParamResponse getServiceOutputParameterListResponse = null;
	
    try {
		  GetOutSParamRequest getServiceOutputParameterListRequest = new GetOutSParamRequest(connectionID,serviceName);
		  						
		  try {
			  getServiceOutputParameterListResponse = (GetOutSParamResponse)broker.GetServiceOutputParameterList(getServiceOutputParameterListRequest);
		  }  
		  
		  catch (Exception e)
		  {
                    getServiceOutputParameterListResponse = null;
                    
                    logException(e);
                
                    String errorMessage = e.getMessage();

                    if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                            return DMSResult.errConnectionRefused;
            
                    return DMSResult.errUnknown;
		  }
		  if (getServiceOutputParameterListResponse == null)
              return rc;
	    
		sParamList.copy(getServiceOutputParameterListResponse.createParameterList());
		
		return getServiceOutputParameterListResponse.dmsresult ;
	}
	
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //GetServiceInfo
  //===========================================================================


public DMSResult GetServiceInfo(ConnectionID connectionID,
		String serviceName, ServiceInfo serviceInfo) {
	
	// serviceName is the only input besides the connection id; serviceInfo must not be null, or
	// the copy below throws and errUnknown is returned.
	DMSResult rc = DMSResult.errUnknown;
	GetSrvcInfResponse getServiceInfoResponse = null;
	
    try {
		  GetSrvcInfRequest getServiceInfoRequest = new GetSrvcInfRequest(connectionID,serviceName);
		  						
		  try {
			  getServiceInfoResponse = (GetSrvcInfResponse)broker.GetServiceInfo(getServiceInfoRequest);
		  }  
		  
		  catch (Exception e){
              getServiceInfoResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (getServiceInfoResponse == null)
              return rc;
	    
		// serviceInfo is overwritten from createInfo on the reply.
		serviceInfo.copy(getServiceInfoResponse.createInfo());
		
		return getServiceInfoResponse.dmsresult ;
	    
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //SetServiceInfo
  //===========================================================================

public DMSResult SetServiceInfo(ConnectionID connectionID,
		String serviceName, ServiceInfo serviceInfo) {

	// Sends serviceInfo for serviceName; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	SetSrvcInfResponse setServiceInfoResponse = null;
	
    try {
		  SetSrvcInfRequest setServiceInfoRequest = new SetSrvcInfRequest(connectionID,serviceName,serviceInfo);
		  						
		  try {
			  setServiceInfoResponse = (SetSrvcInfResponse)broker.SetServiceInfo(setServiceInfoRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  setServiceInfoResponse = null;
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (setServiceInfoResponse == null)
                return rc;
	    
		return setServiceInfoResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}
    
    /**
     * The service description arrives here as a String and is sent as it stands. The reply type is
     * shared with AddService, and only its result is returned.
     */
    public DMSResult AddServiceFromXMLString (ConnectionID id, String serviceInfo) {
        DMSResult rc = DMSResult.errUnknown;
        AddServiceResponse addServiceResponse = null;
        try {
            AddServiceFromXMLStringRequest request = new AddServiceFromXMLStringRequest(id, serviceInfo);
            try {
                addServiceResponse = (AddServiceResponse)broker.AddServiceFromXMLString(request);
            }
            catch (Exception e) {
                addServiceResponse = null;
                logException(e);
                String errorMessage = e.getMessage();
                if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage)) {
                    return DMSResult.errConnectionRefused;
                }
                return DMSResult.errUnknown;
            }
            if (addServiceResponse == null)
                return rc;
            return addServiceResponse.dmsresult;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }


  //===========================================================================
  //AddService
  //===========================================================================

public DMSResult AddService(ConnectionID connectionID,
		String serviceName, ServiceInfo serviceInfo) {

	// Sends serviceName with serviceInfo; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	AddServiceResponse addServiceResponse = null;
	
    try {
		  AddServiceRequest addServiceRequest = new AddServiceRequest(connectionID,serviceName,serviceInfo);
		  						
		  try {
			  addServiceResponse = (AddServiceResponse)broker.AddService(addServiceRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  addServiceResponse = null;
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		    if (addServiceResponse == null)
                return rc;
	    
		return addServiceResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //DeleteService
  //===========================================================================


public DMSResult DeleteService(ConnectionID connectionID,
		String serviceName) {
	
	// Sends serviceName through DelServiceRequest; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	DelServiceResponse deleteServiceResponse = null;
	
    try {
		  DelServiceRequest deleteServiceRequest = new DelServiceRequest(connectionID,serviceName);
		  						
		  try {
			  deleteServiceResponse = (DelServiceResponse)broker.DeleteService(deleteServiceRequest);
		  }  
		  
		  catch (Exception e){
              deleteServiceResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (deleteServiceResponse == null)
                return rc;
	    
		return deleteServiceResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}
  //===========================================================================
  //SetServiceParameterList
  //===========================================================================


public DMSResult SetServiceParameterList(ConnectionID connectionID,
		String serviceName, ServiceParameterList inputParameterList,
		ServiceParameterList outputParameterList) {

	// Both lists are inputs, sent together in one request; nothing is copied back into either.
	DMSResult rc = DMSResult.errUnknown;
	SetSParamResponse setServiceParameterListResponse = null;
	
    try {
		  SetSParamRequest setServiceParameterListRequest = new SetSParamRequest(connectionID,serviceName,inputParameterList,outputParameterList);
		  						
		  try {
			  setServiceParameterListResponse = (SetSParamResponse)broker.SetServiceParameterList(setServiceParameterListRequest);
		  }  
		  
		  catch (Exception e){
              setServiceParameterListResponse = null;			  
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (setServiceParameterListResponse == null)
                return rc;
	    
		return setServiceParameterListResponse.dmsresult;
	}
	catch (Exception e)
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //ListUsers
  //===========================================================================



public DMSResult ListUsers(ConnectionID connectionID, Vector<String> UserList) {
	
	// Only the connection id is sent. User names built by createUserList are copied into UserList
	// when present.
	DMSResult rc = DMSResult.errUnknown;
	ListUsersResponse listUsersResponse = null;
	
    try {
		  ListUsersRequest listUsersRequest = new ListUsersRequest(connectionID);
		  						
		  try {
			  listUsersResponse = (ListUsersResponse)broker.ListUsers(listUsersRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  listUsersResponse = null;
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (listUsersResponse == null)
                return rc;
	    
		NameList userList = listUsersResponse.createUserList(); 
		if(userList != null)
		    userList.copyToVector(UserList);
		
		return listUsersResponse.dmsresult;
		
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //ListUsersInfo
  //===========================================================================

public DMSResult ListUsersInfo(ConnectionID connectionID, Vector<UserInfo> userInfos) {
	// As ListUsers, but full UserInfo entries are copied into userInfos through the reply's
	// createUserList.
	DMSResult rc = DMSResult.errUnknown;
	ListUsersInfoResponse listUsersInfoResponse = null;
	
    try {
		  ListUsersInfoRequest listUsersInfoRequest = new ListUsersInfoRequest(connectionID);
		  						
		  try {
			  listUsersInfoResponse = (ListUsersInfoResponse)broker.ListUsersInfo(listUsersInfoRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  listUsersInfoResponse = null;				  
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (listUsersInfoResponse == null)
              return rc;
	    
		UserInfoList usrInfoList = listUsersInfoResponse.createUserList(); 
		if(usrInfoList != null)
		    usrInfoList.copyToVector(userInfos);
		
		return listUsersInfoResponse.dmsresult;
		
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

    /**
     * Only the connection id is sent. Names from the reply's createUserList are copied into
     * UserList when present; otherwise it is left as it was.
     */
    public DMSResult ListConnectedUsers (ConnectionID connectionID, Vector<String> UserList) {
        DMSResult rc = DMSResult.errUnknown;
        ListConUsersResponse listConUsersResponse = null;

        try {
                ListConUsersRequest listConUsersRequest = new ListConUsersRequest(connectionID);

                try {
                        listConUsersResponse = (ListConUsersResponse)broker.ListConnectedUsers(listConUsersRequest);
                }

                catch (Exception e){
                listConUsersResponse = null;

                logException(e);

                String errorMessage = e.getMessage();

                if (errorMessage != null &&
                (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;

                return DMSResult.errUnknown;
                }
                if (listConUsersResponse == null)
                    return rc;

                NameList connectedUserList = listConUsersResponse.createUserList();
                if(connectedUserList != null)
                    connectedUserList.copyToVector(UserList);

                return listConUsersResponse.dmsresult;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rc;
    }

  //===========================================================================
  //GetUserInfo
  //===========================================================================

public DMSResult GetUserInfo(ConnectionID connectionID, String userName,
		UserInfo userInfo) {
	
	// userName is sent. userInfo is overwritten from the reply's info whenever a reply arrives, so
	// it must not be null.
	DMSResult rc = DMSResult.errUnknown;
	GetUserInfoResponse getInfoResponse = null;
	
    try {
		  GetUserInfoRequest getInfoRequest = new GetUserInfoRequest(connectionID,userName);
		  						
		  try {
			  getInfoResponse = (GetUserInfoResponse)broker.GetUserInfo(getInfoRequest);
		  }  
		  
		  catch (Exception e){
              getInfoResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (getInfoResponse == null) 
                return rc;
	    
		userInfo.copy(getInfoResponse.info);
		
		return getInfoResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //SetUserInfo
  //===========================================================================

public DMSResult SetUserInfo(ConnectionID connectionID, String userName,
		UserInfo userInfo) {

	// The password inside userInfo is encrypted in place, so the caller's UserInfo keeps the
	// encrypted form afterwards. Nothing is copied back.
	DMSResult rc = DMSResult.errUnknown;
	SetUserInfoResponse setInfoResponse = null;
	
    try {
    		// Make sure we are sending an encrypted password.
    		Password pwd = userInfo.getPassword();
    		if (pwd != null && !pwd.isEncrypted() ) {
				pwd.encryptPassword();
			}

		    SetUserInfoRequest setInfoRequest = new SetUserInfoRequest(connectionID,userName,userInfo);
		  						
		  try {
			  setInfoResponse = (SetUserInfoResponse)broker.SetUserInfo(setInfoRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  setInfoResponse = null;				  
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (setInfoResponse == null)
                return rc;
	    
		return setInfoResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //AddUser
  //===========================================================================

public DMSResult AddUser(ConnectionID connectionID, String userName,
		Password password, UserInfo userInfo) {
	
	DMSResult rc = DMSResult.errUnknown;
	AddUserResponse addUserResponse = null;
	
    try {
    		// Make sure we are sending an encrypted password.
    		if (password != null && !password.isEncrypted() ) {
				password.encryptPassword();
			}
    		// setPassword on userInfo is given the password after encryption, or null, before the
    		// request is built from both.
    		userInfo.setPassword(password);
		    AddUserRequest addUserRequest = new AddUserRequest(connectionID,userName,password, userInfo);
		  						
		  try {
			  addUserResponse = (AddUserResponse)broker.AddUser(addUserRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  addUserResponse = null;				  
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (addUserResponse == null)
                return rc;
	    
		return addUserResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}

  //===========================================================================
  //DeleteUser
  //===========================================================================


public DMSResult DeleteUser(ConnectionID connectionID, String userName) {

	// Sends userName; only the result comes back.
	DMSResult rc = DMSResult.errUnknown;
	DeleteUserResponse deleteUserResponse = null;
    try {
		  DeleteUserRequest deleteUserRequest = new DeleteUserRequest(connectionID,userName);
		  						
		  try {
			  deleteUserResponse = (DeleteUserResponse)broker.DeleteUser(deleteUserRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  deleteUserResponse = null;
                  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (deleteUserResponse == null)
                return rc;
	    
		return deleteUserResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
	
}

  //===========================================================================
  //ChangePassword
  //===========================================================================


public DMSResult ChangePassword (ConnectionID connectionID, String userName,
		Password password) {
	
	// Sends userName with the new password; the caller's Password object remains encrypted after
	// the call.
	DMSResult rc = DMSResult.errUnknown;
	ChangePasswordResponse changePasswordResponse = null;
	
    try {
		  // Make sure we are sending an encrypted password, as AddUser and SetUserInfo do.
		  if (password != null && !password.isEncrypted()) {
			  password.encryptPassword();
		  }
		  ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(connectionID,userName,password);
		  						
		  try {
			  changePasswordResponse = (ChangePasswordResponse)broker.ChangePassword(changePasswordRequest);
		  }  
		  
		  catch (Exception e)
		  {
                  changePasswordResponse = null;				  
                  logException(e);
                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
            
                  return DMSResult.errUnknown;
		  }
		  if (changePasswordResponse == null)
                return rc;
	    
		return changePasswordResponse.dmsresult;
	}
	catch (Exception e)
	{
			e.printStackTrace();
	}
	return rc;
	
}

  //===========================================================================
  //AllocateJob
  //===========================================================================


public DMSResult AllocateJob(ConnectionID connectionID, String serviceName,
		JobInfo jobInfo, int timeoutInSeconds, JobID jobID) {

	// timeoutInSeconds goes into the request unchanged. The id the broker assigns is copied into
	// jobID whenever a reply arrives, so jobID must not be null. AddToJobInfo, AddJobParameters
	// and KickOffJob below each take such a JobID.
	DMSResult rc = DMSResult.errUnknown;
	AllocateJobResponse allocateJobResponse = null;
	
    try {
		  AllocateJobRequest allocateJobRequest = new AllocateJobRequest(connectionID,serviceName,jobInfo,timeoutInSeconds);
		  						
		  try {
			  allocateJobResponse = (AllocateJobResponse)broker.AllocateJob(allocateJobRequest);
		  }  
		  
		  catch (Exception e){
              allocateJobResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (allocateJobResponse == null)
                return rc;
	    
		jobID.copy(allocateJobResponse.jobID);
		
		return allocateJobResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}
    
  //===========================================================================
  //AddJobInfo
  //===========================================================================

  public DMSResult AddToJobInfo (ConnectionID connectionID, JobID jobID,
		  JobInfo jobInfo) {

	  // Sends jobInfo for jobID through AddJobInfoRequest; only the result comes back.
	  DMSResult rc = DMSResult.errUnknown;
	  AddJobInfoResponse addJobInfoResponse = null;
	
	  try {
		  AddJobInfoRequest addJobInfoRequest = new AddJobInfoRequest(connectionID,jobID,jobInfo);
		  try {
			  addJobInfoResponse = (AddJobInfoResponse)broker.AddToJobInfo(addJobInfoRequest);
		  }  
		  
		  catch (Exception e){
              addJobInfoResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (addJobInfoResponse == null)
                return rc;
	    	    	
		return addJobInfoResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
  }
    
  //===========================================================================
  //AddJobParameters
  //===========================================================================

public DMSResult AddJobParameters (ConnectionID connectionID, JobID jobID,
		JobParameterList jobParamList) {
    	
    	// Sends jobParamList for jobID; only the result comes back.
    	DMSResult rc = DMSResult.errUnknown;
    	AddJobParametersResponse addJobParametersResponse = null;
    	
		try {
			  AddJobParametersRequest addJobParametersRequest = new AddJobParametersRequest(connectionID,jobID,jobParamList);
			  						
			  try {
				  addJobParametersResponse = (AddJobParametersResponse)broker.AddJobParameters(addJobParametersRequest);
			  }  
			  
			  catch (Exception e)
			  {
                  addJobParametersResponse = null;
                  
                  logException(e);
	                
                  String errorMessage = e.getMessage();

                  if (errorMessage != null &&
                        (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                    return DMSResult.errConnectionRefused;
                
                  return DMSResult.errUnknown;
              }
              if (addJobParametersResponse == null)
                return rc;
			    
			return addJobParametersResponse.dmsresult;
		}
		catch (Exception e) 
		{
				e.printStackTrace();
		}
		return rc;
	}

  //===========================================================================
  //KickOffJob
  //===========================================================================


public DMSResult KickOffJob(ConnectionID connectionID, JobID jobID) {
	
	// Sends only connectionID and jobID; the result is the only output.
	DMSResult rc = DMSResult.errUnknown;
	KickOffJobResponse kickOffJobResponse = null;
	
    try {
		  KickOffJobRequest kickOffJobRequest = new KickOffJobRequest(connectionID,jobID);
		  						
		  try {
			  kickOffJobResponse = (KickOffJobResponse)broker.KickOffJob(kickOffJobRequest);
		  }  
		  
		  catch (Exception e){
              kickOffJobResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (kickOffJobResponse == null)
                return rc;
	    
		return kickOffJobResponse.dmsresult;
	}
	
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
	
}
    
//===========================================================================
//GetVersion
//===========================================================================

    
public DMSResult GetVersion(ConnectionID connectionID, Version version) {
	// Only the connection id is sent. version is filled from the reply's version whenever a reply
	// arrives, so it must not be null.
	DMSResult rc = DMSResult.errUnknown;
	GetVersionResponse getVersionResponse = null;
	
    try {
		  GetVersionRequest getVersionRequest = new GetVersionRequest(connectionID);
		  						
		  try {
			  getVersionResponse = (GetVersionResponse)broker.GetVersion(getVersionRequest);
		  }  
		  
		  catch (Exception e){
              getVersionResponse = null;
              
              logException(e);
                
              String errorMessage = e.getMessage();

              if (errorMessage != null &&
                    (errorMessage.substring(0,this.refusedMessageLength)).equalsIgnoreCase(BrokerProxy.refusedMessage))
                return DMSResult.errConnectionRefused;
            
              return DMSResult.errUnknown;
          }
          if (getVersionResponse == null)
                return rc;
	    
		version.copy(getVersionResponse.version);
		
		return getVersionResponse.dmsresult;
	}
	catch (Exception e) 
	{
			e.printStackTrace();
	}
	return rc;
}
    
 //===========================================================================
 // ---------------------------RemoteBroker Callback Methods-----------------
 //===========================================================================   
		
	public void notify(int code) throws RemoteException
	{
		// Overloads, and does not override, Object.notify(), which takes no argument. When invoked
		// remotely it runs on an RMI runtime thread. The code goes to notifiable, and any
		// exception the receiver throws is logged here instead of travelling back to the caller.
		try
		{
			if(notifiable != null)
			{
				notifiable.notify(code);
				// Logged after forwarding, so this line appears only when the receiver returned
				// normally.
				logger.info("Notify was called with Reason :" + code);
			}
			else
			{
				logger.info("Callback not set  -unable to notify ");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Callback threw exception in notify " + e.getMessage(), e);
		}
	} 
	
	/**
	 * Forwards to uiUpdates. Unlike the other UI callbacks, it logs nothing when no receiver is
	 * set. Exceptions from the receiver or from reading job.iID for the log are caught and logged,
	 * not returned to the caller.
	 */
	public void OnJobInfoUpdate(JobInfo job) throws RemoteException
	{
		try
		{
			if(uiUpdates != null)
			{
				uiUpdates.OnJobInfoUpdate(job);
				logger.info("OnJobUpdate was called for job :" + job.iID);
			}
		
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "UI Callback threw exception for OnJobInfoUpdate " + e.getMessage(), e);
		}
		
		
	}
	
	/**
	 * Forwards to uiUpdates and logs the service name afterwards; a missing receiver is logged at
	 * INFO and the update is dropped.
	 */
	public void OnServiceInfoUpdate(ServiceInfo service) throws RemoteException
	{
		try
		{
			if(uiUpdates != null)
			{
				uiUpdates.OnServiceInfoUpdate(service);
				logger.info("OnServiceInfoUpdate was called for Service :" + service.getName());
			}
			else
			{
				logger.info("UI Callback not set  - unable to notify OnServiceInfoUpdate");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "UI Callback threw exception in OnServiceInfoUpdate " + e.getMessage(), e);
		}
	}
	
	/**
	 * Same forwarding as OnServiceInfoUpdate, identified in the log by user.iUserName.
	 */
	public void OnUserInfoUpdate(UserInfo user) throws RemoteException
	{
		
		try
		{
			if(uiUpdates != null)
			{
				uiUpdates.OnUserInfoUpdate(user);
				logger.info("OnUserInfoUpdate was called for user :" + user.iUserName);
			}
			else
			{
				logger.info("UI Callback not set  -unable to notify OnUserInfoUpdate");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "UI Callback threw exception in OnUserInfoUpdate " + e.getMessage(), e);
		}
	}
	
	/**
	 * Carries no data, so a receiver that wants details has to ask for them with calls such as
	 * ListJobsInfo.
	 */
	public void OnJobListChanged() throws RemoteException 
	{
		try
		{
            if(uiUpdates != null)
            {
                uiUpdates.OnJobListChanged();
                logger.info("OnJobListChanged ");
            }
            else
            {
                logger.info("UI Callback not set  -unable to notify OnJobListChanged");
            }
         }catch(Exception e){
             e.printStackTrace();
             logger.log(Level.SEVERE, "UI Callback threw exception in OnJobListChanged " + e.getMessage(), e);
         }
 	}
 	
    
    /* (non-Javadoc)
	 * @see com.dratetro.dms.broker.IUIUpdates#OnProviderInfoUpdate(com.dratetro.dms.utils.ProviderInfo)
	 */
	public void OnProviderInfoUpdate(ProviderInfo info) throws java.rmi.RemoteException {
		
		// Forwards to uiUpdates. The failure log passes only the message, not the exception, so
		// the stack trace reaches the output only through printStackTrace.
		try
		{
			if(uiUpdates != null)
			{
				uiUpdates.OnProviderInfoUpdate(info);
				logger.info("OnProviderInfoUpdate was called for job :" + info.getProviderName());
			}
			else
			{
				logger.info("UI Callback not set  -unable to notify OnProviderInfoUpdate");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "UI Callback threw exception for OnProviderInfoUpdate " + e.getMessage());
		}
		
		
	}

	/**
	 * Plain assignment. Passing null makes notify drop codes with an INFO line.
	 */
	public void SetCallBack(Notifiable callback)
	{
		notifiable = callback;
	}
	
	/**
	 * Call this before Connect if the connection should be registered as a UI listener, because
	 * registerNotification checks this field only during Connect.
	 */
	public void SetUICallBack(IUIUpdates uiCallback)
	{
		uiUpdates =  uiCallback;
	}
	
    // Performs one registry lookup attempt on its own thread
    public class DMSConnector implements Runnable 
    {
        ConnectionID connectionId;
        ConnectionInfo connectionInfo;
        int rmiPort;
        /**
         * Round number captured when dmsConnect started this connector; connectToRegistry drops
         * the report if Connect has since opened a newer round.
         */
        int round;
        
        /**
         * Captures everything the thread needs up front, so run reads no shared connect state
         * until connectToRegistry takes connectLock.
         */
        public DMSConnector (ConnectionID connectionId, ConnectionInfo connectionInfo, int rmiPort, int round) 
        {
            this.connectionId = connectionId;
            this.connectionInfo = connectionInfo;
            this.rmiPort = rmiPort;
            this.round = round;
        }
        public void run () 
        {
            // Makes exactly one lookup attempt. connectToRegistry decrements the counter while its
            // round is the current one, so every connector of that round is counted once.
            BrokerProxy.this.connectToRegistry(this.connectionId, this.connectionInfo, this.rmiPort, this.round);
        }
    }
}
