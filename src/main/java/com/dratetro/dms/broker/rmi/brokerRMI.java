/*
 * Remote calls arrive as serializable request objects whose package-private fields this class
 * reads directly. Replies leave as BrokerResponse subclasses whose inherited dmsresult holds
 * Broker's result code. When Broker fills a Vector, fill copies its values into the list type the
 * response declares; maps and single objects go back as the very objects Broker filled. No remote
 * method catches anything, so an exception from Broker leaves the method in place of a response.
 * main sets up the Broker completely before this object is exported and bound, so no remote call
 * can reach a Broker that is only partly set up.
 */
package com.dratetro.dms.broker.rmi;

import com.dratetro.dms.broker.Broker;
import com.dratetro.dms.broker.GlobalBrokerCore;
import com.dratetro.dms.broker.IUIUpdates;
import com.dratetro.dms.broker.Notifiable;
import com.dratetro.dms.broker.RemoteBroker;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobIDList;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobInfoList;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageIDList;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.NameList;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProfileList;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceInfoList;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.UserInfoList;
import com.dratetro.dms.utils.Version;
import com.dratetro.dms.utils.fd.JXDKResolutionRetriever;
import com.dratetro.dms.utils.interplayconnection.InterplayConnection;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The RMI server over one Broker, bound in the registry as DMSBroker. Each method unpacks its
 * request, calls the Broker method of the same purpose with fresh out-values, and returns the
 * result code together with those out-values, also when the call failed. main starts the
 * program.
 */
public class brokerRMI extends UnicastRemoteObject implements RemoteBroker {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger is named after the package rather than the class, so its level and handlers are
	 * configured under the package name. Only main logs through it.
	 */
	private static final Logger logger = Logger.getLogger(brokerRMI.class.getPackage().getName());

	/**
	 * The registry and the exported server of the running program, held so they stay reachable
	 * for as long as the JVM runs.
	 */
	private static Registry registry = null;
	/**
	 * Like registry, this is assigned only in main, after the registry exists, and is never
	 * cleared; both are null until main has run.
	 */
	private static brokerRMI server = null;

	/**
	 * Every remote method delegates to this one Broker. RMI may dispatch calls on separate
	 * threads, and no method here synchronizes, so concurrent client calls reach this Broker
	 * concurrently.
	 */
	private final Broker broker;

	/**
	 * The no-argument UnicastRemoteObject constructor exports the object on an anonymous port. A
	 * failed export therefore surfaces here as RemoteException, and the object can take calls
	 * through stubs even before any registry binding.
	 */
	public brokerRMI(Broker broker) throws RemoteException {
		super();
		this.broker = broker;
	}

	/**
	 * The registry port tried after the given one.
	 */
	public static int getNextRMIPort(int port) {
		// Example: 1099 gives 1100. There is no range check or wrap-around, so 65535 gives 65536.
		return port + 1;
	}

	/**
	 * Copies the values Broker put into a Vector into the list type a response carries.
	 */
	private static <T, L extends Vector<T>> L fill(L list, Vector<T> values) {
		// Appends the elements in Vector iteration order, after anything list already held. Every
		// caller passes a new empty list, so the result holds exactly Broker's entries in Broker's
		// order, and an empty Vector gives an empty list, never null. The type bound turns a list
		// of the wrong element type into a compile error.
		list.addAll(values);
		return list;
	}

	@Override
	public BrokerResponse Connect(ConnectRequest request) throws RemoteException {
		ConnectResponse response = new ConnectResponse();
		// Broker has to fill this object in place, because the response takes this reference after
		// the call, not a return value. Later requests carry a ConnectionID of this same type. The
		// create, call, attach pattern repeats through the class.
		ConnectionID id = new ConnectionID();
		response.dmsresult = broker.Connect(id, request.info);
		response.id = id;
		return response;
	}

	@Override
	public BrokerResponse Disconnect(DisconnectRequest request) throws RemoteException {
		DisconnectResponse response = new DisconnectResponse();
		// Only the caller's connectionID goes in, and only the result code comes back.
		response.dmsresult = broker.Disconnect(request.connectionID);
		return response;
	}

	@Override
	public BrokerResponse GetConnectionInfo(GetConInfoRequest request) throws RemoteException {
		GetConInfoResponse response = new GetConInfoResponse();
		ConnectionInfo info = new ConnectionInfo();
		// Two ConnectionIDs of the same type go in, connectionID first and targetConnectionID
		// second; swapping them would still compile, so keep this order.
		response.dmsresult = broker.GetConnectionInfo(request.connectionID, request.targetConnectionID, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse Heartbeat(HeartbeatRequest request) throws RemoteException {
		HeartbeatResponse response = new HeartbeatResponse();
		// The response carries no out-values, so dmsresult is all a heartbeat caller gets back.
		response.dmsresult = broker.Heartbeat(request.connectionID);
		return response;
	}

	@Override
	public BrokerResponse GetJobInfo(GetJobInfoRequest request) throws RemoteException {
		GetJobInfoResponse response = new GetJobInfoResponse();
		// A fresh JobInfo per call means nothing is shared between concurrent requests; Broker
		// fills this one for request.jobID.
		JobInfo jobInfo = new JobInfo();
		response.dmsresult = broker.GetJobInfo(request.connectionID, request.jobID, jobInfo);
		response.jobInfo = jobInfo;
		return response;
	}

	@Override
	public BrokerResponse SetJobInfo(SetJobInfoRequest request) throws RemoteException {
		SetJobInfoResponse response = new SetJobInfoResponse();
		// request.jobInfo is the copy RMI deserialized on the server, so any change Broker makes
		// to it never reaches the client's object.
		response.dmsresult = broker.SetJobInfo(request.connectionID, request.jobID, request.jobInfo);
		return response;
	}

	@Override
	public BrokerResponse GetJobParams(GetJobParamsRequest request) throws RemoteException {
		GetJobParamsResponse response = new GetJobParamsResponse();
		// The JobParameterList is already the type the response declares, so it goes back whole,
		// without a fill copy.
		JobParameterList parameterList = new JobParameterList();
		response.dmsresult = broker.GetJobParams(request.connectionID, request.jobID, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse SetJobParams(SetJobParametersRequest request) throws RemoteException {
		SetJobParametersResponse response = new SetJobParametersResponse();
		// AddJobParameters further down passes the same three fields to a different Broker method;
		// the two differ only in which method runs.
		response.dmsresult = broker.SetJobParams(request.connectionID, request.jobID, request.jobParamList);
		return response;
	}

	@Override
	public BrokerResponse SubmitJob(SubmitJobRequest request) throws RemoteException {
		SubmitJobResponse response = new SubmitJobResponse();
		// Broker writes the new job's ID into this object, which is the last argument, after
		// serviceName, jobInfo and jobParamList.
		JobID jobID = new JobID();
		response.dmsresult = broker.SubmitJob(request.connectionID, request.serviceName, request.jobInfo, request.jobParamList, jobID);
		response.jobID = jobID;
		return response;
	}

	@Override
	public BrokerResponse SubmitBatch(SubmitBatchRequest request) throws RemoteException {
		SubmitBatchResponse response = new SubmitBatchResponse();
		// There are two out-values: Broker appends the sub-job IDs to this Vector and writes the
		// batch's own ID into batchID, in that argument order.
		Vector<JobID> subJobIDs = new Vector<JobID>();
		JobID batchID = new JobID();
		response.dmsresult = broker.SubmitBatch(request.connectionID, request.name, request.jobStuffList, request.notifyInfo, subJobIDs, batchID);
		response.batchID = batchID;
		// Only the sub-job IDs go into jobIDList, and the batch ID travels separately, so a client
		// must read both fields. Example: if Broker appends three IDs, jobIDList holds those three
		// in the same order.
		response.jobIDList = fill(new JobIDList(), subJobIDs);
		return response;
	}

	@Override
	public BrokerResponse ListResults(ListResultsRequest request) throws RemoteException {
		ListResultsResponse response = new ListResultsResponse();
		Vector<JobID> jobIDs = new Vector<JobID>();
		// Broker appends to jobIDs, and fill then copies them into a JobIDList, the type the
		// response field declares.
		response.dmsresult = broker.ListResults(request.connectionID, jobIDs);
		response.jobIDList = fill(new JobIDList(), jobIDs);
		return response;
	}

	@Override
	public BrokerResponse GetJobResults(GetJobResultsRequest request) throws RemoteException {
		GetJobResultsResponse response = new GetJobResultsResponse();
		JobParameterList parameterList = new JobParameterList();
		// This returns only the parameters. AcceptResults below also returns the job's JobInfo.
		response.dmsresult = broker.GetJobResults(request.connectionID, request.jobID, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse AcceptResults(AcceptResultsRequest request) throws RemoteException {
		AcceptResultsResponse response = new AcceptResultsResponse();
		JobInfo jobInfo = new JobInfo();
		JobParameterList parameterList = new JobParameterList();
		// One Broker call fills two out-objects, and both are attached even when dmsresult reports
		// a problem.
		response.dmsresult = broker.AcceptResults(request.connectionID, request.jobID, jobInfo, parameterList);
		response.jobInfo = jobInfo;
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse ListRequests(ListRequestRequest request) throws RemoteException {
		ListRequestResponse response = new ListRequestResponse();
		Vector<JobID> jobIDs = new Vector<JobID>();
		// Here requestsCount follows the out-Vector, unlike the other calls here, where the
		// out-value comes last. This order matches Broker.ListRequests.
		response.dmsresult = broker.ListRequests(request.connectionID, jobIDs, request.requestsCount);
		response.jobIDList = fill(new JobIDList(), jobIDs);
		return response;
	}

	@Override
	public BrokerResponse AcceptRequests(AcceptRequestRequest request) throws RemoteException {
		AcceptRequestResponse response = new AcceptRequestResponse();
		JobInfo jobInfo = new JobInfo();
		JobParameterList parameterList = new JobParameterList();
		// This has the same two out-values as AcceptResults, but it runs Broker.AcceptRequests.
		response.dmsresult = broker.AcceptRequests(request.connectionID, request.jobID, jobInfo, parameterList);
		response.jobInfo = jobInfo;
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse SubmitResults(SubmitResultsRequest request) throws RemoteException {
		SubmitResultsResponse response = new SubmitResultsResponse();
		// The JobInfo and JobParameterList go in as received, and only a result code comes back.
		response.dmsresult = broker.SubmitResults(request.connectionID, request.jobID, request.jobInfo, request.jobParamList);
		return response;
	}

	@Override
	public BrokerResponse GetBrokerSettings(GetBrokerSettingsRequest request) throws RemoteException {
		GetBrokerSettingsResponse response = new GetBrokerSettingsResponse();
		// This is the only call here that passes no ConnectionID, so Broker gets nothing that
		// identifies the caller. The filled HashMap is sent back as is.
		HashMap<String, String> settings = new HashMap<String, String>();
		response.dmsresult = broker.GetBrokerSettings(settings);
		response.brokerSettingsMap = settings;
		return response;
	}

	@Override
	public BrokerResponse ListJobStates(ListJobStatesRequest request) throws RemoteException {
		ListJobStatesResponse response = new ListJobStatesResponse();
		HashMap<String, String> states = new HashMap<String, String>();
		// request.jobList passes through unchanged. The states come back as a String-to-String
		// map, exactly as Broker filled it.
		response.dmsresult = broker.ListJobStates(request.connectionID, request.jobList, states);
		response.jobStatesMap = states;
		return response;
	}

	@Override
	public BrokerResponse DeleteJobs(DeleteJobsRequest request) throws RemoteException {
		DeleteJobsResponse response = new DeleteJobsResponse();
		HashMap<String, DMSResult> results = new HashMap<String, DMSResult>();
		// There are two levels of outcome: dmsresult for the whole call and one DMSResult per key
		// in results. Both come back, so a client has to check each map entry as well as
		// dmsresult.
		response.dmsresult = broker.DeleteJobs(request.connectionID, request.jobList, results);
		response.resultsMap = results;
		return response;
	}

	@Override
	public BrokerResponse ListJobs(ListJobsRequest request) throws RemoteException {
		ListJobsResponse response = new ListJobsResponse();
		Vector<JobID> jobIDs = new Vector<JobID>();
		// ListJobs and ListJobsInfo take the same request fields; this one returns only IDs, and
		// the next returns whole JobInfo objects.
		response.dmsresult = broker.ListJobs(request.connectionID, request.jobInfo, jobIDs);
		response.jobIDList = fill(new JobIDList(), jobIDs);
		return response;
	}

	@Override
	public BrokerResponse ListJobsInfo(ListJobsInfoRequest request) throws RemoteException {
		ListJobsInfoResponse response = new ListJobsInfoResponse();
		Vector<JobInfo> jobs = new Vector<JobInfo>();
		response.dmsresult = broker.ListJobsInfo(request.connectionID, request.jobInfo, jobs);
		response.jobInfoList = fill(new JobInfoList(), jobs);
		return response;
	}

	@Override
	public BrokerResponse ListJobsInfoSmall(ListJobsInfoSmallRequest request) throws RemoteException {
		// Both calls share the helper below, and only the runtime class of the response differs.
		// ListJobsInfoSmallResponseNoXML must extend ListJobsInfoSmallResponse for this argument
		// to compile.
		return listJobsInfoSmall(request, new ListJobsInfoSmallResponse());
	}

	@Override
	public BrokerResponse ListJobsInfoSmallNoXML(ListJobsInfoSmallRequest request) throws RemoteException {
		return listJobsInfoSmall(request, new ListJobsInfoSmallResponseNoXML());
	}

	/**
	 * Broker has one ListJobsInfoSmall, which answers both calls. The three strings pass through
	 * unchanged.
	 */
	private BrokerResponse listJobsInfoSmall(ListJobsInfoSmallRequest request, ListJobsInfoSmallResponse response) {
		// Broker reports the matching-record count as String elements of a Vector, not as a
		// number.
		Vector<String> matchingRecordsCount = new Vector<String>();
		Vector<JobInfo> jobs = new Vector<JobInfo>();
		response.dmsresult = broker.ListJobsInfoSmall(request.connectionID, request.jobInfo, request.startingRecord, request.recordsRequested, request.sortRecords, matchingRecordsCount, jobs);
		// The count goes into a NameList, the list type used elsewhere for names, so a client
		// reads it as a string element.
		response.matchingRecordsCount = fill(new NameList(), matchingRecordsCount);
		response.jobInfoList = fill(new JobInfoList(), jobs);
		return response;
	}

	@Override
	public BrokerResponse PurgeJobs(PurgeJobsRequest request) throws RemoteException {
		PurgeJobsResponse response = new PurgeJobsResponse();
		// userName, serviceName and state go to Broker in this order; nothing here checks them.
		response.dmsresult = broker.PurgeJobs(request.connectionID, request.userName, request.serviceName, request.state);
		return response;
	}

	@Override
	public BrokerResponse DeleteJob(DeleteJobRequest request) throws RemoteException {
		DeleteJobResponse response = new DeleteJobResponse();
		// The single-job calls from here to ResumeJob share one shape: connectionID and jobID in,
		// result code out.
		response.dmsresult = broker.DeleteJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse CancelJobs(CancelJobsRequest request) throws RemoteException {
		CancelJobsResponse response = new CancelJobsResponse();
		HashMap<String, DMSResult> results = new HashMap<String, DMSResult>();
		// As in DeleteJobs, an overall code comes back plus a per-key DMSResult map. CancelJob
		// below handles one job and returns a code only.
		response.dmsresult = broker.CancelJobs(request.connectionID, request.jobList, results);
		response.resultsMap = results;
		return response;
	}

	@Override
	public BrokerResponse CancelJob(CancelJobRequest request) throws RemoteException {
		CancelJobResponse response = new CancelJobResponse();
		response.dmsresult = broker.CancelJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse RestartJob(RestartJobRequest request) throws RemoteException {
		RestartJobResponse response = new RestartJobResponse();
		response.dmsresult = broker.RestartJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse PauseJob(PauseJobRequest request) throws RemoteException {
		PauseJobResponse response = new PauseJobResponse();
		response.dmsresult = broker.PauseJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse ResumeJob(ResumeJobRequest request) throws RemoteException {
		ResumeJobResponse response = new ResumeJobResponse();
		response.dmsresult = broker.ResumeJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse SubmitMessage(SubmitMessageRequest request) throws RemoteException {
		SubmitMessageResponse response = new SubmitMessageResponse();
		// No out-value is returned, so the client gets no MessageID back from this call.
		response.dmsresult = broker.SubmitMessage(request.connectionID, request.recipient, request.msgInfo);
		return response;
	}

	@Override
	public BrokerResponse SubmitReply(SubmitReplyRequest request) throws RemoteException {
		SubmitReplyResponse response = new SubmitReplyResponse();
		// This call names an existing MessageID instead of a recipient, which is how it differs
		// from SubmitMessage.
		response.dmsresult = broker.SubmitReply(request.connectionID, request.msgID, request.msgInfo);
		return response;
	}

	@Override
	public BrokerResponse ListMessages(ListMessagesRequest request) throws RemoteException {
		ListMessagesResponse response = new ListMessagesResponse();
		Vector<MessageID> messageIDs = new Vector<MessageID>();
		// request.msgInfo goes to Broker along with the caller's ID; ListMyMessages below takes
		// only the ID.
		response.dmsresult = broker.ListMessages(request.connectionID, request.msgInfo, messageIDs);
		response.messageList = fill(new MessageIDList(), messageIDs);
		return response;
	}

	@Override
	public BrokerResponse ListMyMessages(ListMyMessagesRequest request) throws RemoteException {
		ListMyMessagesResponse response = new ListMyMessagesResponse();
		Vector<MessageID> messageIDs = new Vector<MessageID>();
		response.dmsresult = broker.ListMyMessages(request.connectionID, messageIDs);
		response.messageList = fill(new MessageIDList(), messageIDs);
		return response;
	}

	@Override
	public BrokerResponse AcceptMessage(AcceptMessageRequest request) throws RemoteException {
		AcceptMessageResponse response = new AcceptMessageResponse();
		MessageInfo info = new MessageInfo();
		// AcceptMessage and GetMessageInfo both fill a fresh MessageInfo for msgID and differ only
		// in which Broker method runs.
		response.dmsresult = broker.AcceptMessage(request.connectionID, request.msgID, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse GetMessageInfo(GetMsgInfoRequest request) throws RemoteException {
		GetMsgInfoResponse response = new GetMsgInfoResponse();
		MessageInfo info = new MessageInfo();
		response.dmsresult = broker.GetMessageInfo(request.connectionID, request.msgID, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse DeleteMessage(DeleteMsgRequest request) throws RemoteException {
		DeleteMsgResponse response = new DeleteMsgResponse();
		// Only a result code comes back.
		response.dmsresult = broker.DeleteMessage(request.connectionID, request.msgID);
		return response;
	}

	@Override
	public BrokerResponse ListProfiles(ListProfilesRequest request) throws RemoteException {
		ListProfilesResponse response = new ListProfilesResponse();
		Vector<String> names = new Vector<String>();
		// This returns profile names for the service; ListProfilesInfo below returns whole Profile
		// objects for the same arguments.
		response.dmsresult = broker.ListProfiles(request.connectionID, request.serviceName, names);
		response.profileList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse ListProfilesInfo(ListProfilesInfoRequest request) throws RemoteException {
		ListProfilesInfoResponse response = new ListProfilesInfoResponse();
		Vector<Profile> profiles = new Vector<Profile>();
		response.dmsresult = broker.ListProfilesInfo(request.connectionID, request.serviceName, profiles);
		response.profileInfoList = fill(new ProfileList(), profiles);
		return response;
	}

	@Override
	public BrokerResponse GetProfile(GetProfileRequest request) throws RemoteException {
		GetProfileResponse response = new GetProfileResponse();
		// Broker fills this Profile for the given serviceName and profileName pair.
		Profile profile = new Profile();
		response.dmsresult = broker.GetProfile(request.connectionID, request.serviceName, request.profileName, profile);
		response.profile = profile;
		return response;
	}

	@Override
	public BrokerResponse AddProfile(AddProfileRequest request) throws RemoteException {
		AddProfileResponse response = new AddProfileResponse();
		// AddProfile and UpdateProfile pass identical argument lists; only the Broker method
		// differs.
		response.dmsresult = broker.AddProfile(request.connectionID, request.serviceName, request.profileName, request.profile);
		return response;
	}

	@Override
	public BrokerResponse UpdateProfile(UpdatePrflRequest request) throws RemoteException {
		UpdatePrflResponse response = new UpdatePrflResponse();
		response.dmsresult = broker.UpdateProfile(request.connectionID, request.serviceName, request.profileName, request.profile);
		return response;
	}

	@Override
	public BrokerResponse DeleteProfile(DeleteProfileRequest request) throws RemoteException {
		DeleteProfileResponse response = new DeleteProfileResponse();
		response.dmsresult = broker.DeleteProfile(request.connectionID, request.serviceName, request.profileName);
		return response;
	}

	@Override
	public BrokerResponse ListProviders(ListProvidersRequest request) throws RemoteException {
		ListProvidersResponse response = new ListProvidersResponse();
		Vector<String> names = new Vector<String>();
		// This lists all providers of the service; ListConnectedProviders below has the same shape
		// but calls a different Broker method.
		response.dmsresult = broker.ListProviders(request.connectionID, request.serviceName, names);
		response.providerList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse ListConnectedProviders(ListConPrvdrsReq request) throws RemoteException {
		ListConPrvdrsResp response = new ListConPrvdrsResp();
		Vector<String> names = new Vector<String>();
		response.dmsresult = broker.ListConnectedProviders(request.connectionID, request.serviceName, names);
		response.providerList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse GetProviderInfo(GetPrvdrInfRequest request) throws RemoteException {
		GetPrvdrInfResponse response = new GetPrvdrInfResponse();
		ProviderInfo info = new ProviderInfo();
		// Broker fills this ProviderInfo for the serviceName and providerName pair.
		response.dmsresult = broker.GetProviderInfo(request.connectionID, request.serviceName, request.providerName, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse SetProviderInfo(SetPrvdrInfRequest request) throws RemoteException {
		SetPrvdrInfResponse response = new SetPrvdrInfResponse();
		// providerInfo is the deserialized copy and is passed as received.
		response.dmsresult = broker.SetProviderInfo(request.connectionID, request.serviceName, request.providerName, request.providerInfo);
		return response;
	}

	@Override
	public BrokerResponse AddProvider(AddProviderRequest request) throws RemoteException {
		AddProviderResponse response = new AddProviderResponse();
		// providerType and providerVersion pass through unchanged, into Broker's machine name
		// and transport info.
		response.dmsresult = broker.AddProvider(request.connectionID, request.serviceName, request.providerName, request.providerType, request.providerVersion, request.providerInfo);
		return response;
	}

	@Override
	public BrokerResponse GetCapabilities(GetCapabilitiesRequest request) throws RemoteException {
		GetCapabilitiesResponse response = new GetCapabilitiesResponse();
		CapabilitiesParameterList capabilities = new CapabilitiesParameterList();
		// Broker fills a CapabilitiesParameterList, which the response stores in a field named
		// parameterList.
		response.dmsresult = broker.GetCapabilities(request.connectionID, request.serviceName, request.providerName, capabilities);
		response.parameterList = capabilities;
		return response;
	}

	@Override
	public BrokerResponse SetCapabilities(SetCapabilitiesRequest request) throws RemoteException {
		SetCapabilitiesResponse response = new SetCapabilitiesResponse();
		// request.capabilities passes through unchanged, and only a result code comes back.
		response.dmsresult = broker.SetCapabilities(request.connectionID, request.serviceName, request.providerName, request.capabilities);
		return response;
	}

	@Override
	public BrokerResponse DeleteProvider(DelProviderRequest request) throws RemoteException {
		DelProviderResponse response = new DelProviderResponse();
		// Only a result code comes back.
		response.dmsresult = broker.DeleteProvider(request.connectionID, request.serviceName, request.providerName);
		return response;
	}

	@Override
	public BrokerResponse ListServices(ListServicesRequest request) throws RemoteException {
		ListServicesResponse response = new ListServicesResponse();
		Vector<String> names = new Vector<String>();
		// Names come back in a NameList. ListServicesInfo below returns ServiceInfo objects and
		// ListConnectedServices returns names again.
		response.dmsresult = broker.ListServices(request.connectionID, names);
		response.serviceList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse ListServicesInfo(ListServicesInfoRequest request) throws RemoteException {
		ListServicesInfoResponse response = new ListServicesInfoResponse();
		Vector<ServiceInfo> services = new Vector<ServiceInfo>();
		response.dmsresult = broker.ListServicesInfo(request.connectionID, services);
		response.serviceList = fill(new ServiceInfoList(), services);
		return response;
	}

	@Override
	public BrokerResponse ListConnectedServices(ListConSrvcsReq request) throws RemoteException {
		ListConSrvcsResp response = new ListConSrvcsResp();
		Vector<String> names = new Vector<String>();
		response.dmsresult = broker.ListConnectedServices(request.connectionID, names);
		response.serviceList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse GetRawServiceInputParameterList(GetRawInSParamRequest request) throws RemoteException {
		GetRawInSParamResponse response = new GetRawInSParamResponse();
		// The three service parameter-list getters below share this shape and differ only in
		// request type, response type and Broker method. When editing one, keep its Broker call
		// paired with its own request type.
		ServiceParameterList parameterList = new ServiceParameterList();
		response.dmsresult = broker.GetRawServiceInputParameterList(request.connectionID, request.serviceName, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse GetServiceInputParameterList(GetInSParamRequest request) throws RemoteException {
		GetInSParamResponse response = new GetInSParamResponse();
		ServiceParameterList parameterList = new ServiceParameterList();
		response.dmsresult = broker.GetServiceInputParameterList(request.connectionID, request.serviceName, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse GetOfflineServiceInputParameterList(GetOffInSParamReq request) throws RemoteException {
		GetOffInSParamRes response = new GetOffInSParamRes();
		ServiceParameterList parameterList = new ServiceParameterList();
		response.dmsresult = broker.GetOfflineServiceInputParameterList(request.connectionID, request.serviceName, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse GetServiceOutputParameterList(GetOutSParamRequest request) throws RemoteException {
		GetOutSParamResponse response = new GetOutSParamResponse();
		ServiceParameterList parameterList = new ServiceParameterList();
		response.dmsresult = broker.GetServiceOutputParameterList(request.connectionID, request.serviceName, parameterList);
		response.parameterList = parameterList;
		return response;
	}

	@Override
	public BrokerResponse GetServiceInfo(GetSrvcInfRequest request) throws RemoteException {
		GetSrvcInfResponse response = new GetSrvcInfResponse();
		ServiceInfo info = new ServiceInfo();
		// Broker fills this ServiceInfo for request.serviceName.
		response.dmsresult = broker.GetServiceInfo(request.connectionID, request.serviceName, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse SetServiceInfo(SetSrvcInfRequest request) throws RemoteException {
		SetSrvcInfResponse response = new SetSrvcInfResponse();
		// request.serviceInfo passes through unchanged, and only a result code comes back.
		response.dmsresult = broker.SetServiceInfo(request.connectionID, request.serviceName, request.serviceInfo);
		return response;
	}

	@Override
	public BrokerResponse AddServiceFromXMLString(AddServiceFromXMLStringRequest request) throws RemoteException {
		// This call shares AddServiceResponse with AddService below, so the response class does
		// not show which of the two calls produced it.
		AddServiceResponse response = new AddServiceResponse();
		response.dmsresult = broker.AddServiceFromXMLString(request.connectionID, request.xmlService);
		return response;
	}

	@Override
	public BrokerResponse AddService(AddServiceRequest request) throws RemoteException {
		AddServiceResponse response = new AddServiceResponse();
		response.dmsresult = broker.AddService(request.connectionID, request.serviceName, request.serviceInfo);
		return response;
	}

	@Override
	public BrokerResponse DeleteService(DelServiceRequest request) throws RemoteException {
		DelServiceResponse response = new DelServiceResponse();
		// Only a result code comes back.
		response.dmsresult = broker.DeleteService(request.connectionID, request.serviceName);
		return response;
	}

	@Override
	public BrokerResponse SetServiceParameterList(SetSParamRequest request) throws RemoteException {
		SetSParamResponse response = new SetSParamResponse();
		// inputParameterList goes before outputParameterList, as Broker takes them.
		response.dmsresult = broker.SetServiceParameterList(request.connectionID, request.serviceName, request.inputParameterList, request.outputParameterList);
		return response;
	}

	@Override
	public BrokerResponse ListUsers(ListUsersRequest request) throws RemoteException {
		ListUsersResponse response = new ListUsersResponse();
		Vector<String> names = new Vector<String>();
		// Names come back in a NameList, while ListUsersInfo below returns UserInfo objects.
		response.dmsresult = broker.ListUsers(request.connectionID, names);
		response.userList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse ListUsersInfo(ListUsersInfoRequest request) throws RemoteException {
		ListUsersInfoResponse response = new ListUsersInfoResponse();
		Vector<UserInfo> users = new Vector<UserInfo>();
		response.dmsresult = broker.ListUsersInfo(request.connectionID, users);
		response.userList = fill(new UserInfoList(), users);
		return response;
	}

	@Override
	public BrokerResponse ListConnectedUsers(ListConUsersRequest request) throws RemoteException {
		ListConUsersResponse response = new ListConUsersResponse();
		Vector<String> names = new Vector<String>();
		response.dmsresult = broker.ListConnectedUsers(request.connectionID, names);
		response.userList = fill(new NameList(), names);
		return response;
	}

	@Override
	public BrokerResponse GetUserInfo(GetUserInfoRequest request) throws RemoteException {
		GetUserInfoResponse response = new GetUserInfoResponse();
		UserInfo info = new UserInfo();
		// Broker fills this UserInfo for request.userName.
		response.dmsresult = broker.GetUserInfo(request.connectionID, request.userName, info);
		response.info = info;
		return response;
	}

	@Override
	public BrokerResponse SetUserInfo(SetUserInfoRequest request) throws RemoteException {
		SetUserInfoResponse response = new SetUserInfoResponse();
		// request.userInfo passes through unchanged.
		response.dmsresult = broker.SetUserInfo(request.connectionID, request.userName, request.userInfo);
		return response;
	}

	@Override
	public BrokerResponse AddUser(AddUserRequest request) throws RemoteException {
		AddUserResponse response = new AddUserResponse();
		// The password travels inside the serialized request and is passed unchanged to Broker;
		// nothing in this class logs or stores it.
		response.dmsresult = broker.AddUser(request.connectionID, request.userName, request.password, request.userInfo);
		return response;
	}

	@Override
	public BrokerResponse DeleteUser(DeleteUserRequest request) throws RemoteException {
		DeleteUserResponse response = new DeleteUserResponse();
		response.dmsresult = broker.DeleteUser(request.connectionID, request.userName);
		return response;
	}

	@Override
	public BrokerResponse ChangePassword(ChangePasswordRequest request) throws RemoteException {
		ChangePasswordResponse response = new ChangePasswordResponse();
		// userName and password go to Broker as received, and only a result code comes back.
		response.dmsresult = broker.ChangePassword(request.connectionID, request.userName, request.password);
		return response;
	}

	@Override
	public BrokerResponse AllocateJob(AllocateJobRequest request) throws RemoteException {
		AllocateJobResponse response = new AllocateJobResponse();
		// Broker writes the allocated job's ID here; AddToJobInfo, AddJobParameters and KickOffJob
		// below each take a JobID of this type.
		JobID jobID = new JobID();
		// timeoutInSeconds passes through unchanged, as Broker's ValueToSetWhenSubmitted.
		response.dmsresult = broker.AllocateJob(request.connectionID, request.serviceName, request.jobInfo, request.timeoutInSeconds, jobID);
		response.jobID = jobID;
		return response;
	}

	@Override
	public BrokerResponse AddToJobInfo(AddJobInfoRequest request) throws RemoteException {
		AddJobInfoResponse response = new AddJobInfoResponse();
		// These calls (AddToJobInfo, AddJobParameters, KickOffJob) take connectionID and jobID
		// plus their data, and return only a result code.
		response.dmsresult = broker.AddToJobInfo(request.connectionID, request.jobID, request.jobInfo);
		return response;
	}

	@Override
	public BrokerResponse AddJobParameters(AddJobParametersRequest request) throws RemoteException {
		AddJobParametersResponse response = new AddJobParametersResponse();
		response.dmsresult = broker.AddJobParameters(request.connectionID, request.jobID, request.jobParamList);
		return response;
	}

	@Override
	public BrokerResponse KickOffJob(KickOffJobRequest request) throws RemoteException {
		KickOffJobResponse response = new KickOffJobResponse();
		response.dmsresult = broker.KickOffJob(request.connectionID, request.jobID);
		return response;
	}

	@Override
	public BrokerResponse GetVersion(GetVersionRequest request) throws RemoteException {
		GetVersionResponse response = new GetVersionResponse();
		Version version = new Version();
		// Broker fills a fresh Version, and the call still requires the caller's connectionID.
		response.dmsresult = broker.GetVersion(request.connectionID, version);
		response.version = version;
		return response;
	}

	/**
	 * The client sends the provider name second and its connection ID third; both pass through
	 * in that order.
	 */
	@Override
	public void AddProviderListener(Notifiable listener, String provider, String connectionId) throws RemoteException {
		// The two listener methods return void, so a client learns of a failure only through an
		// exception, never through a result code.
		broker.AddProviderListener(listener, provider, connectionId);
	}

	@Override
	public void AddUIListener(IUIUpdates listener, String connectionId) throws RemoteException {
		// The listener and the connection ID are handed to Broker as received, with no result code
		// returned.
		broker.AddUIListener(listener, connectionId);
	}

	/**
	 * Starts the broker: builds it, starts its notification threads, creates the RMI registry on
	 * GlobalBrokerCore.getInitialRMIPort() and binds DMSBroker there. The registry's threads keep
	 * the JVM running after main returns.
	 */
	public static void main(String[] args) throws Exception {
		// A single Broker serves every client for the life of the program.
		Broker broker = new Broker();
		// The listener calls of a connecting client need the threads, so they start before the
		// broker is bound.
		broker.initThreads();
		// The workgroup engine and the media-format library (stand-ins, see the README).
		broker.setConnection(new InterplayConnection());
		broker.setRetriever(new JXDKResolutionRetriever());
		// If this port is in use, createRegistry throws an ExportException and main ends with it;
		// no other port is tried.
		int port = GlobalBrokerCore.getInitialRMIPort();
		registry = LocateRegistry.createRegistry(port);
		// Exporting happens in the constructor, so the server can take calls through stubs from
		// here on, but clients that look it up by name find it only after bind.
		server = new brokerRMI(broker);
		// The registry was just created in this JVM, so DMSBroker is not yet bound and bind does
		// not throw AlreadyBoundException.
		registry.bind("DMSBroker", server);
		// This is logged only after bind succeeds, so the message means the name can be resolved.
		logger.info("DMS broker ready: DMSBroker bound in the RMI registry on port " + port);
	}
}
