/*
 * Offers the whole broker API over RMI in request and response form: each call of
 * ConnectionRegistry, IJobs, BrokerApi, IProfiles, IServices and IBrokerSettings has a method here
 * that takes one request object. The results travel back inside the returned BrokerResponse,
 * because an ordinary serializable RMI argument reaches the server as a copy, and filling it there
 * would leave the caller's object unchanged. The two listener methods work the other way: their
 * Remote parameters let the broker call back into the client, keyed as
 * BrokerProviderNotificationThread and BrokerInfoUpdateNotificationThread keep them.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.broker.rmi.AcceptMessageRequest;
import com.dratetro.dms.broker.rmi.AcceptRequestRequest;
import com.dratetro.dms.broker.rmi.AcceptResultsRequest;
import com.dratetro.dms.broker.rmi.AddJobInfoRequest;
import com.dratetro.dms.broker.rmi.AddJobParametersRequest;
import com.dratetro.dms.broker.rmi.AddProfileRequest;
import com.dratetro.dms.broker.rmi.AddProviderRequest;
import com.dratetro.dms.broker.rmi.AddServiceFromXMLStringRequest;
import com.dratetro.dms.broker.rmi.AddServiceRequest;
import com.dratetro.dms.broker.rmi.AddUserRequest;
import com.dratetro.dms.broker.rmi.AllocateJobRequest;
import com.dratetro.dms.broker.rmi.BrokerResponse;
import com.dratetro.dms.broker.rmi.CancelJobRequest;
import com.dratetro.dms.broker.rmi.CancelJobsRequest;
import com.dratetro.dms.broker.rmi.ChangePasswordRequest;
import com.dratetro.dms.broker.rmi.ConnectRequest;
import com.dratetro.dms.broker.rmi.DelProviderRequest;
import com.dratetro.dms.broker.rmi.DelServiceRequest;
import com.dratetro.dms.broker.rmi.DeleteJobRequest;
import com.dratetro.dms.broker.rmi.DeleteJobsRequest;
import com.dratetro.dms.broker.rmi.DeleteMsgRequest;
import com.dratetro.dms.broker.rmi.DeleteProfileRequest;
import com.dratetro.dms.broker.rmi.DeleteUserRequest;
import com.dratetro.dms.broker.rmi.DisconnectRequest;
import com.dratetro.dms.broker.rmi.GetBrokerSettingsRequest;
import com.dratetro.dms.broker.rmi.GetCapabilitiesRequest;
import com.dratetro.dms.broker.rmi.GetConInfoRequest;
import com.dratetro.dms.broker.rmi.GetInSParamRequest;
import com.dratetro.dms.broker.rmi.GetJobInfoRequest;
import com.dratetro.dms.broker.rmi.GetJobParamsRequest;
import com.dratetro.dms.broker.rmi.GetJobResultsRequest;
import com.dratetro.dms.broker.rmi.GetMsgInfoRequest;
import com.dratetro.dms.broker.rmi.GetOffInSParamReq;
import com.dratetro.dms.broker.rmi.GetOutSParamRequest;
import com.dratetro.dms.broker.rmi.GetProfileRequest;
import com.dratetro.dms.broker.rmi.GetPrvdrInfRequest;
import com.dratetro.dms.broker.rmi.GetRawInSParamRequest;
import com.dratetro.dms.broker.rmi.GetSrvcInfRequest;
import com.dratetro.dms.broker.rmi.GetUserInfoRequest;
import com.dratetro.dms.broker.rmi.GetVersionRequest;
import com.dratetro.dms.broker.rmi.HeartbeatRequest;
import com.dratetro.dms.broker.rmi.KickOffJobRequest;
import com.dratetro.dms.broker.rmi.ListConPrvdrsReq;
import com.dratetro.dms.broker.rmi.ListConSrvcsReq;
import com.dratetro.dms.broker.rmi.ListConUsersRequest;
import com.dratetro.dms.broker.rmi.ListJobStatesRequest;
import com.dratetro.dms.broker.rmi.ListJobsInfoRequest;
import com.dratetro.dms.broker.rmi.ListJobsInfoSmallRequest;
import com.dratetro.dms.broker.rmi.ListJobsRequest;
import com.dratetro.dms.broker.rmi.ListMessagesRequest;
import com.dratetro.dms.broker.rmi.ListMyMessagesRequest;
import com.dratetro.dms.broker.rmi.ListProfilesInfoRequest;
import com.dratetro.dms.broker.rmi.ListProfilesRequest;
import com.dratetro.dms.broker.rmi.ListProvidersRequest;
import com.dratetro.dms.broker.rmi.ListRequestRequest;
import com.dratetro.dms.broker.rmi.ListResultsRequest;
import com.dratetro.dms.broker.rmi.ListServicesInfoRequest;
import com.dratetro.dms.broker.rmi.ListServicesRequest;
import com.dratetro.dms.broker.rmi.ListUsersInfoRequest;
import com.dratetro.dms.broker.rmi.ListUsersRequest;
import com.dratetro.dms.broker.rmi.PauseJobRequest;
import com.dratetro.dms.broker.rmi.PurgeJobsRequest;
import com.dratetro.dms.broker.rmi.RestartJobRequest;
import com.dratetro.dms.broker.rmi.ResumeJobRequest;
import com.dratetro.dms.broker.rmi.SetCapabilitiesRequest;
import com.dratetro.dms.broker.rmi.SetJobInfoRequest;
import com.dratetro.dms.broker.rmi.SetJobParametersRequest;
import com.dratetro.dms.broker.rmi.SetPrvdrInfRequest;
import com.dratetro.dms.broker.rmi.SetSParamRequest;
import com.dratetro.dms.broker.rmi.SetSrvcInfRequest;
import com.dratetro.dms.broker.rmi.SetUserInfoRequest;
import com.dratetro.dms.broker.rmi.SubmitBatchRequest;
import com.dratetro.dms.broker.rmi.SubmitJobRequest;
import com.dratetro.dms.broker.rmi.SubmitMessageRequest;
import com.dratetro.dms.broker.rmi.SubmitReplyRequest;
import com.dratetro.dms.broker.rmi.SubmitResultsRequest;
import com.dratetro.dms.broker.rmi.UpdatePrflRequest;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The broker as RMI clients see it, bound in the registry as DMSBroker. Each call takes its
 * request object and returns the matching BrokerResponse subclass; brokerRMI implements it over
 * one Broker.
 */
public interface RemoteBroker extends Remote {

	/**
	 * Counterpart of ConnectionRegistry.Connect, whose ConnectionID the client passes to every
	 * later call; over RMI that ID can only reach the client inside the response.
	 */
	BrokerResponse Connect(ConnectRequest request) throws RemoteException;

	BrokerResponse Disconnect(DisconnectRequest request) throws RemoteException;

	BrokerResponse GetConnectionInfo(GetConInfoRequest request) throws RemoteException;

	/**
	 * ConnectionCleanupTask has the broker drop connections whose last heartbeat is older than the
	 * timeout, so a client that stops calling this is disconnected within about a minute after the
	 * timeout passes.
	 */
	BrokerResponse Heartbeat(HeartbeatRequest request) throws RemoteException;

	/**
	 * The job calls from here to ResumeJob, and AllocateJob through KickOffJob further down, pair
	 * one to one with IJobs; only their request type names differ, such as SetJobParametersRequest
	 * for SetJobParams.
	 */
	BrokerResponse GetJobInfo(GetJobInfoRequest request) throws RemoteException;

	BrokerResponse SetJobInfo(SetJobInfoRequest request) throws RemoteException;

	BrokerResponse GetJobParams(GetJobParamsRequest request) throws RemoteException;

	BrokerResponse SetJobParams(SetJobParametersRequest request) throws RemoteException;

	/**
	 * SubmitJob fills a caller's JobID in IJobs; here the new job's ID can only come back in the
	 * response.
	 */
	BrokerResponse SubmitJob(SubmitJobRequest request) throws RemoteException;

	BrokerResponse SubmitBatch(SubmitBatchRequest request) throws RemoteException;

	BrokerResponse ListResults(ListResultsRequest request) throws RemoteException;

	BrokerResponse GetJobResults(GetJobResultsRequest request) throws RemoteException;

	BrokerResponse AcceptResults(AcceptResultsRequest request) throws RemoteException;

	BrokerResponse ListRequests(ListRequestRequest request) throws RemoteException;

	BrokerResponse AcceptRequests(AcceptRequestRequest request) throws RemoteException;

	BrokerResponse SubmitResults(SubmitResultsRequest request) throws RemoteException;

	/**
	 * Has a request type although IBrokerSettings.GetBrokerSettings itself takes no ConnectionID.
	 */
	BrokerResponse GetBrokerSettings(GetBrokerSettingsRequest request) throws RemoteException;

	BrokerResponse ListJobStates(ListJobStatesRequest request) throws RemoteException;

	/**
	 * The per-job map of DMSResult that IJobs.DeleteJobs fills also has to travel back in the
	 * response, as with CancelJobs below.
	 */
	BrokerResponse DeleteJobs(DeleteJobsRequest request) throws RemoteException;

	BrokerResponse ListJobs(ListJobsRequest request) throws RemoteException;

	BrokerResponse ListJobsInfo(ListJobsInfoRequest request) throws RemoteException;

	BrokerResponse ListJobsInfoSmall(ListJobsInfoSmallRequest request) throws RemoteException;

	/**
	 * Takes the same ListJobsInfoSmallRequest as ListJobsInfoSmall and has no counterpart in
	 * IJobs, so the request alone does not tell the two apart; the method called does.
	 */
	BrokerResponse ListJobsInfoSmallNoXML(ListJobsInfoSmallRequest request) throws RemoteException;

	BrokerResponse PurgeJobs(PurgeJobsRequest request) throws RemoteException;

	BrokerResponse DeleteJob(DeleteJobRequest request) throws RemoteException;

	BrokerResponse CancelJobs(CancelJobsRequest request) throws RemoteException;

	BrokerResponse CancelJob(CancelJobRequest request) throws RemoteException;

	BrokerResponse RestartJob(RestartJobRequest request) throws RemoteException;

	BrokerResponse PauseJob(PauseJobRequest request) throws RemoteException;

	BrokerResponse ResumeJob(ResumeJobRequest request) throws RemoteException;

	/**
	 * The message calls up to DeleteMessage pair with BrokerApi; GetMessageInfo and DeleteMessage
	 * use the shortened request names GetMsgInfoRequest and DeleteMsgRequest.
	 */
	BrokerResponse SubmitMessage(SubmitMessageRequest request) throws RemoteException;

	BrokerResponse SubmitReply(SubmitReplyRequest request) throws RemoteException;

	BrokerResponse ListMessages(ListMessagesRequest request) throws RemoteException;

	BrokerResponse ListMyMessages(ListMyMessagesRequest request) throws RemoteException;

	BrokerResponse AcceptMessage(AcceptMessageRequest request) throws RemoteException;

	BrokerResponse GetMessageInfo(GetMsgInfoRequest request) throws RemoteException;

	BrokerResponse DeleteMessage(DeleteMsgRequest request) throws RemoteException;

	/**
	 * The profile calls up to DeleteProfile pair with IProfiles; UpdateProfile takes an
	 * UpdatePrflRequest.
	 */
	BrokerResponse ListProfiles(ListProfilesRequest request) throws RemoteException;

	BrokerResponse ListProfilesInfo(ListProfilesInfoRequest request) throws RemoteException;

	BrokerResponse GetProfile(GetProfileRequest request) throws RemoteException;

	BrokerResponse AddProfile(AddProfileRequest request) throws RemoteException;

	BrokerResponse UpdateProfile(UpdatePrflRequest request) throws RemoteException;

	BrokerResponse DeleteProfile(DeleteProfileRequest request) throws RemoteException;

	/**
	 * The provider and service calls up to SetServiceParameterList pair with IServices; several
	 * use shortened request names, such as ListConPrvdrsReq for ListConnectedProviders and
	 * DelProviderRequest for DeleteProvider.
	 */
	BrokerResponse ListProviders(ListProvidersRequest request) throws RemoteException;

	BrokerResponse ListConnectedProviders(ListConPrvdrsReq request) throws RemoteException;

	BrokerResponse GetProviderInfo(GetPrvdrInfRequest request) throws RemoteException;

	BrokerResponse SetProviderInfo(SetPrvdrInfRequest request) throws RemoteException;

	BrokerResponse AddProvider(AddProviderRequest request) throws RemoteException;

	BrokerResponse GetCapabilities(GetCapabilitiesRequest request) throws RemoteException;

	BrokerResponse SetCapabilities(SetCapabilitiesRequest request) throws RemoteException;

	BrokerResponse DeleteProvider(DelProviderRequest request) throws RemoteException;

	BrokerResponse ListServices(ListServicesRequest request) throws RemoteException;

	BrokerResponse ListServicesInfo(ListServicesInfoRequest request) throws RemoteException;

	BrokerResponse ListConnectedServices(ListConSrvcsReq request) throws RemoteException;

	/**
	 * Each of the four parameter list getters has its own request type, GetOffInSParamReq among
	 * them, so the variant is fixed by the method called, as in IServices.
	 */
	BrokerResponse GetRawServiceInputParameterList(GetRawInSParamRequest request) throws RemoteException;

	BrokerResponse GetServiceInputParameterList(GetInSParamRequest request) throws RemoteException;

	BrokerResponse GetOfflineServiceInputParameterList(GetOffInSParamReq request) throws RemoteException;

	BrokerResponse GetServiceOutputParameterList(GetOutSParamRequest request) throws RemoteException;

	BrokerResponse GetServiceInfo(GetSrvcInfRequest request) throws RemoteException;

	BrokerResponse SetServiceInfo(SetSrvcInfRequest request) throws RemoteException;

	/**
	 * AddServiceFromXMLString and AddService stay two methods with two request types, matching the
	 * two ways IServices adds a service.
	 */
	BrokerResponse AddServiceFromXMLString(AddServiceFromXMLStringRequest request) throws RemoteException;

	BrokerResponse AddService(AddServiceRequest request) throws RemoteException;

	BrokerResponse DeleteService(DelServiceRequest request) throws RemoteException;

	BrokerResponse SetServiceParameterList(SetSParamRequest request) throws RemoteException;

	/**
	 * The user calls up to ChangePassword pair with BrokerApi; ListConnectedUsers takes a
	 * ListConUsersRequest.
	 */
	BrokerResponse ListUsers(ListUsersRequest request) throws RemoteException;

	BrokerResponse ListUsersInfo(ListUsersInfoRequest request) throws RemoteException;

	BrokerResponse ListConnectedUsers(ListConUsersRequest request) throws RemoteException;

	BrokerResponse GetUserInfo(GetUserInfoRequest request) throws RemoteException;

	BrokerResponse SetUserInfo(SetUserInfoRequest request) throws RemoteException;

	BrokerResponse AddUser(AddUserRequest request) throws RemoteException;

	BrokerResponse DeleteUser(DeleteUserRequest request) throws RemoteException;

	BrokerResponse ChangePassword(ChangePasswordRequest request) throws RemoteException;

	/**
	 * AllocateJob, AddToJobInfo, AddJobParameters and KickOffJob are the IJobs calls listed apart
	 * from the other job calls; AddToJobInfo takes an AddJobInfoRequest.
	 */
	BrokerResponse AllocateJob(AllocateJobRequest request) throws RemoteException;

	BrokerResponse AddToJobInfo(AddJobInfoRequest request) throws RemoteException;

	BrokerResponse AddJobParameters(AddJobParametersRequest request) throws RemoteException;

	BrokerResponse KickOffJob(KickOffJobRequest request) throws RemoteException;

	/**
	 * Pairs with BrokerApi.GetVersion, which takes the Version to fill as an argument; here the
	 * version comes back in the response.
	 */
	BrokerResponse GetVersion(GetVersionRequest request) throws RemoteException;

	/**
	 * Registers the notification callback of a provider connection, keyed on the provider name.
	 */
	void AddProviderListener(Notifiable listener, String provider, String connectionId) throws RemoteException;

	/**
	 * Registers the update callback of a user interface connection, keyed on its connection ID.
	 */
	void AddUIListener(IUIUpdates listener, String connectionId) throws RemoteException;
}
