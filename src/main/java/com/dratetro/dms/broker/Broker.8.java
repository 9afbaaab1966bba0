package com.dratetro.dms.broker;

import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.broker.storage.dbProviderInfo;
import com.dratetro.dms.broker.storage.dbServiceInfo;
import com.dratetro.dms.utils.BadDMSXMLException;
import com.dratetro.dms.utils.CapabilitiesParameterList;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.Parameter;
import com.dratetro.dms.utils.ParameterList;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProfileWithFD;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceDefinition;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.XMLParser;
import com.dratetro.dms.utils.fd.JXDKResolutionRetrieverInterface;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Broker behind the service, provider, profile and connection interfaces; profiles, providers and
 * services live in iStore, and live connections live in connectionInfos.
 */
public class Broker
	implements BrokerApi,IServices,IProfiles,ConnectionRegistry,IBrokerSettings,IJobs,BrokerLogger
{
	private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
	private static final int	DEFAULT_PRIORITY = 2;
	private static final int	DEFAULT_INDEX = 0;
	private static final long	TIMEOUT_MILLIS = 300000; // 5 mins in ms
	private static final boolean	enabled = true;
	private static final Logger logger = Logger.getLogger(Broker.class.getPackage().getName());
	static final DMSResult	errNotLicensed = new DMSResult("Production Services Engine is not licensed");
	public static final DMSResult errResolutionIsNotOnUniversalList = new DMSResult("resolution specified is not on universal list");
	static String			defaultHost = "localhost";
	protected IBrokerStore iStore;
	private ConcurrentHashMap<String, ConnectionInfo2> connectionInfos = new ConcurrentHashMap<>();
	
	JXDKResolutionRetrieverInterface resolutionRetriever = null;
	InterplayConnectionInterface interplayConnection = null;
	
	/** 
	 * Gets the database-stored Profiles, only those of one service if a service name is given.
	 */
	@Override
	public DMSResult ListProfilesInfo(ConnectionID connectionId, String serviceName, Vector<Profile> profileList)
	{
		DMSResult result = checkPrivileges(connectionId, 0);
		if(result.equals(DMSResult.errNone))
		{
			dbProfile profile = null;
			// A null service name leaves the filter null, so profiles of all services are
			// returned; records whose XML document is null are skipped.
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
					// An empty or null result is reported as errNoKnownProfiles, not as success
					// with an empty list.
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

	@Override
	public DMSResult AddProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile)
	{
		DMSResult result = addProfileChecked(connectionId, serviceName, profileName, profile);
    queueInfoUpdate(profile);
		return(result);
	}

	/*
	 * Fetches the resolution list with the credentials of the given connection.
	 */
	void retrieveResolutions(ConnectionID cid)
	{
		logger.info("Broker.getResolutionList("+cid+"),retriever="+resolutionRetriever);
		if(resolutionRetriever!=null){
			ConnectionInfo2 cInfo2 = new ConnectionInfo2();
			LookUpConnection(cid,cInfo2);
			ConnectionInfo c = cInfo2.getConnectionInfo();
			String userName = c.getUserName();
			Password pwd = c.getPassword();
			String password=pwd.getUnencryptedPassword();
			String workgroupName=System.getProperty("com.dratetro.dms.broker.WorkgroupServerName");
			retrieveResolutionList(workgroupName,userName,password);
		}
	}
	
	/**
	 * Lets the resolution retriever load the resolution list from the workgroup server.
	 */
	void retrieveResolutionList(String workgoupServerName, String userName,String password)
	{
		logger.info("Broker.retrieveJXDKResolutionList("+workgoupServerName+","+userName+")");
		// Nothing is fetched when that property is unset or empty, or when no retriever is set.
		if(resolutionRetriever!=null && workgoupServerName!=null && workgoupServerName.length()>0)
			resolutionRetriever.execute(workgoupServerName,userName,password);
	}
	
	/**
	 * Highest, All and Lowest are accepted without asking the retriever; any other value needs a
	 * non-null resolutionRetriever, which calculateFDs ensures by being called only when one is
	 * set.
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
	
	private DMSResult addProfileChecked(ConnectionID connectionId,String serviceName, String profileName, Profile profile)
	{
   	DMSResult result = checkPrivileges(connectionId, 6);
   	if(result.equals(DMSResult.errNone)) {
   		retrieveResolutions(connectionId);
			// The scratch Profile only receives the lookup result; the index alone decides between
			// add and update.
			result = addOrUpdateProfile(connectionId, serviceName, profileName, profile, lookUpProfile(serviceName, profileName, new Profile()));
   	}
		return(result);
	}
	
	private DMSResult addOrUpdateProfile(ConnectionID connectionId,String serviceName,String profileName,Profile profile,int iStoreIndex){
		DMSResult result = DMSResult.errNone;
		// -1 means no stored profile of this name, so a new record is added; any other value is
		// the record index of an existing profile.
		if(iStoreIndex == -1)
		{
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
					if(element.getName().compareToIgnoreCase("mobid") == 0
							|| element.getName().compareToIgnoreCase("mmCredentials") == 0
							|| element.getName().compareToIgnoreCase("mob") == 0) {
						// Decrementing after remove keeps the element that slid into this slot
						// from being skipped; mobid, mmCredentials and mob are matched ignoring
						// case.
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
				// Format descriptors are worked out only when parameters were supplied and a
				// retriever is set; a failure here is only logged and the profile is still stored.
				DMSResult resultFD = calculateFDs(connectionId,newProfile,profile.getParameters());
				if(resultFD!=null){
					logger.info("calculateFD failed and return "+resultFD);
				}
			}
			try	{
				// The ProfileWithFD is stored only when at least one descriptor was found;
				// otherwise the plain profile is stored.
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
			// An existing profile is updated in place, yet the caller still gets errProfileExists
			// when the update succeeds; only a store error replaces it.
			result = DMSResult.errProfileExists;
			dbProfile aProfile = new dbProfile();
			aProfile.AddProvider(profile);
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
	 * Returns null when every TargetVideoQuality value is valid. The first invalid value stops the
	 * loop, and descriptors stored for earlier parameters stay in the profile.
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
	 * Descriptors are keyed by the parameter's sub-job ID, so a later parameter with the same
	 * sub-job ID is passed to addFD under the same key.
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
		DMSResult result = DMSResult.errNone;
		retrieveResolutions(connectionId);
		result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone))
		{
			for(Profile profile : profileList) {
				result = updateProfileHelper(connectionId, serviceName, profile);
			}
		}
		
		return(result);
	}
	
	private DMSResult updateProfileHelper(ConnectionID connectionId,String serviceName,Profile profile){
		DMSResult result = DMSResult.errNone;
			Profile	outProfile = new Profile();
			int	iStoreIndex = lookUpProfile(serviceName, profile.getName(), outProfile);
			if(iStoreIndex != -1)
			{
				// delete the record and re add it.
				result = deleteProfileRecord(result, iStoreIndex);
			}
			result = addOrUpdateProfile(connectionId, serviceName, profile.getName(), profile,-1);
		return result;	
	}
	
	@Override
	public DMSResult UpdateProfile(ConnectionID connectionId, String serviceName, String profileName, Profile profile)
	{
  	DMSResult result = checkPrivileges(connectionId, 6);
  	if(result.equals(DMSResult.errNone)) {
  		result = updateProfileHelper(connectionId, serviceName, profile);
  	}
    queueInfoUpdate(profile);
  	return(result);
	}

	/** 
	 * delete a profile from the database.
	 */
	@Override
	public DMSResult DeleteProfile(ConnectionID connectionId, String serviceName, String profileName)
	{
		DMSResult result = deleteProfileByName(connectionId, serviceName, profileName);
    // A deletion notice is queued only on success; it carries just the name, the service and the
    // deleted flag.
    if(result.equals(DMSResult.errNone)) {
      Profile profile = new Profile();
      profile.setName(profileName);
      profile.setServiceName(serviceName);
      profile.SetDeletedFlag(true);
      queueInfoUpdate(profile);
    }
    
		return(result);
	}

	private DMSResult deleteProfileByName(ConnectionID connectionId, String serviceName, String profileName)
	{
		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone))
		{
			int	iStoreIndex = lookUpProfile(serviceName, profileName, (Profile)null);
			if(iStoreIndex == -1)
			{
				result = DMSResult.errUnknownProfile;
			}else{
				result = deleteProfileRecord(result, iStoreIndex);
			}
		}
		return result;
	}
	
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

	private DMSResult collectConnectedProviders(String serviceName,Vector<String> providerList) {
		// Stays errNoConnectedProviders unless at least one provider matches.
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

	private DMSResult collectUnconnectedProviders(String serviceName,Vector<String> providerList) {
		// Same rule as the connected case: the initial result stands unless a provider is added.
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
		DMSResult result = checkPrivileges(connectionId, 0);
		if (result.equals(DMSResult.errNone))
			collectConnectedProviders(serviceName,providerList);
		return(result);
	}

	/** 
	 *  get Provider information.
	 */
	@Override
	public DMSResult GetProviderInfo(ConnectionID connectionId,String serviceName,String providerName,ProviderInfo providerInfo) {
		DMSResult result = checkPrivileges(connectionId, 1); 
		if (result.equals(DMSResult.errNone)) {
			if(-1 == lookUpProvider(serviceName, providerName, providerInfo)) {
				// An unknown provider is always reported as not connected.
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

	private DMSResult updateProvider(String serviceName,String providerName,ProviderInfo info) {
		DMSResult result = DMSResult.errNone;
		int	iStoreIndex = lookUpProvider(serviceName, providerName, (ProviderInfo)null);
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
		result = checkProviderServicePrivileges(connectionId, 5, providerName, serviceName);
		if(result.equals(DMSResult.errNone)) {
			result = updateProvider(serviceName,providerName,info);
		}
		return(result);
	}

	protected DMSResult returnProviderExist() {
		return DMSResult.errProviderExists; }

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
				// The transport info is stored as the provider's application name.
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

	@Override
	public DMSResult DeleteProvider(ConnectionID connectionId, String serviceName, String providerName) {

		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone)) {
			int	iStoreIndex = lookUpProvider(serviceName, providerName, (ProviderInfo)null);
			if(iStoreIndex != -1) {
				// A connected provider cannot be deleted. Profiles are cleaned first, and the
				// provider record is removed only if that succeeded.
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
							if(serviceName != null && !serviceName.equals("com.dratetro.dms.Batch")) {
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
							if(name != null && !name.equals("com.dratetro.dms.Batch")) {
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
		DMSResult result = checkPrivileges(connectionId, 0);

		if(result.equals(DMSResult.errNone)) {
			HashSet<String> uniqueServices = new HashSet<String>();
			// Iterating the ConcurrentHashMap is weakly consistent, so connections added or
			// removed during the loop may or may not be counted. Only type 0 connections count,
			// and the HashSet drops duplicate services, so the output order is not defined.
			for(ConnectionInfo2 connectionInfo2 : this.connectionInfos.values()) {
				ConnectionInfo info2 = connectionInfo2.getConnectionInfo();
				if(info2.getType() == 0)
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
		DMSResult result = checkPrivileges(connectionId, 6);
		if(result.equals(DMSResult.errNone)) {
			// Only an existing service is updated; an unknown name gives errUnknownService.
			int	iStoreIndex = lookUpService(serviceName, (ServiceInfo)null);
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
	 * Returns null when the root element of the XML is not a ServiceDefinition.
	 */
	private ServiceDefinition parseServiceDefinition(String sdfDefinition)
	throws BadDMSXMLException	{
		XMLParser parser = new XMLParser(sdfDefinition);
		ServiceDefinition sd = null;
		DMSBase serviceDefn = parser.getObject();
		if((Object)serviceDefn instanceof ServiceDefinition) {
			sd = (ServiceDefinition)(Object)serviceDefn;
		}
		return sd;
	}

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
        		// replaceAll reads the replacement as a regex replacement, so a $ or \ in the host
        		// or service name is taken as a group reference or escape.
        		getUrl		= getUrl.replaceAll("BASE", baseURL);
        
        		serviceInfo.setGUIURL(getUrl);	
      		}
    	}

		return result;
	}

	private DMSResult addServiceDefinition(ConnectionID connectionId,ServiceDefinition definition)
	{
		ServiceInfo	serviceInfo = definition.getInfo();

		DMSResult result = resolveGuiUrl(serviceInfo);
		if(!result.equals(DMSResult.errNone)) {
			String msg = result.toString();
			logger.info(result.toString() + ',' + msg);
			return(result);
		}
     
		// Parameter lists are set only after the service itself was added.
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

	public DMSResult AddServiceFromXMLString(ConnectionID connectionId,String xmlService) { 
		DMSResult result = DMSResult.errNone;

		try	{
			ServiceDefinition serviceDefinition = parseServiceDefinition(xmlService);
			// Bad XML and a root element that is not a ServiceDefinition both give errBadSDF.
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
}
