package com.dratetro.dms.broker;

import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.broker.storage.dbJobParameterList;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.utils.BrokerInternalConnectionID;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.Version;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs,BrokerLogger{
    private static final int VERSION_MAJOR = 2;
    private static final boolean ENABLED = true;
    static final DMSResult NOT_LICENSED = new DMSResult("Production Services Engine is not licensed");
    private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
    private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
    static String brokerHost = "localhost";
    protected IBrokerStore iStore;
    private static final int VERSION_MINOR = 0;
    private static final long TIMEOUT_MILLIS = 300000L;

    // LOGGER
    private static final Logger logger = Logger.getLogger(Broker.class.getPackage().getName());
    
    InterplayConnectionInterface interplayConnection = null;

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

                if( state == 3
                    ||
                    state == 4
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
    
    private DMSResult checkPrivileges(ConnectionID connectionID, int code) {
        return checkPrivilegesCore(connectionID, code, null, null, null);
    }
    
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

    private DMSResult checkUserPrivileges(ConnectionID connectionID, int code, String userName) {
        return checkPrivilegesCore(connectionID, code, userName, null, null);
    }
    
    private DMSResult checkProviderServicePrivileges(ConnectionID connectionID, int code, String providerName, String serviceName) {
        return checkPrivilegesCore(connectionID, code, null, providerName, serviceName);
    }

    private DMSResult checkPrivilegesCore(ConnectionID connectionID, int code, String userName, 
            String providerName, String serviceName) {
    	
        DMSResult retCode = DMSResult.errInsufficientPrivileges;
                
       	logger.fine( "ValidatePrivileges(" + connectionID + "," + code + "," 
                    + userName + "," + providerName + "," + serviceName + ")");
        
        //********** handle internal broker id
        
       	if ( null != connectionID ) {
       		if (((Object) connectionID).equals( BrokerInternalConnectionID.BROKER_INTERNAL_ID ))
       			return DMSResult.errNone;
       	}
            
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
                if( requesterType == 2 ) {
                	return DMSResult.errNone;
                }
                
                // Provider connections
                if (requesterType == 0) {
                	if (!CheckIfServiceIsValid(cInfo.getService())) {
                	  logger.info( "ValidatePrivileges: CheckIfServiceIsValid returned false " );
                	  return DMSResult.errProviderDongleNotFound;
                   	}
                }
                     
                retCode = DMSResult.errInsufficientPrivileges;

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
                        if (requesterType == 0) {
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
                        if (requesterType == 0) {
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
                            if( requesterType == 0 )
                            {
                                if (providerName != null
                                        && serviceName != null) {
                                    String job = cInfo.getProvider();
                                    String service = cInfo.getService();
                                    if (providerName.equals(job)) {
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
    
    private Recipient getRecipient(ConnectionID cID){
    	Recipient retVal = null;
        ConnectionInfo2 cInfo2 = new ConnectionInfo2();
        int id = this.LookUpConnection(cID, cInfo2);
        ConnectionInfo cInfo = cInfo2.getConnectionInfo();
        if (id != -1) {
            if (cInfo.getType() == 0) {
                retVal = Recipient.createProviderRecipient(cInfo.getService(), cInfo.getProvider());
            }
            else {
                retVal = Recipient.createUserRecipient(cInfo.getUserName());
            }
        }
        return retVal;
    }

    public DMSResult GetVersion(ConnectionID connectionID, Version version) {
        logger.info("ValidatePrivileges(" + connectionID + "," + version + ")");
        
        DMSResult retCode = this.checkPrivileges(connectionID, 0);
        
        // DMS Version
        version.setRevision(2, 0);
        version.setInfo("AVID DMS Broker Version 2.0");
        
        return retCode;
    }
    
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

	private ConcurrentHashMap<String, ConnectionInfo2> connections = new ConcurrentHashMap<String, ConnectionInfo2>();

	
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

	boolean hasTokenUser(String token, Map<String, ConnectionInfo2> connMap) {
		boolean found = false;
		for (ConnectionInfo2 connInfo2 : connMap.values()) {
			ConnectionInfo connInfo = connInfo2.getConnectionInfo();
			if (3 == connInfo.getType()) {
				String user = connInfo.getUserName();				
				if (user != null && 
						user.toString().equals(token)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	protected boolean checkWithInterplayEngineIfNeeded( String username, String secretOrToken, UserInfo userInfo, boolean isToken){
	// Check the Username AND Password against the Avid Interplay Engine for the workgroup
	String interplayEngineHost = (String)System.getProperty("com.dratetro.dms.broker.WorkgroupServerName"); 	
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

    DMSResult handleUserConnect(ConnectionInfo connInfo) {
		// Username & Password
		String username = connInfo.getUserName();
		Password password = connInfo.getPassword();
		DMSResult retCode = DMSResult.errUnknownUser;
		logger.info("HandleUserConnect(" + username + ")");
		if (username != null && password != null) {
			// First try internal authentication against DB
			Password copyItem = password;
			if (!copyItem.isEncrypted()) {
				copyItem.encryptPassword();
			}
			UserInfo userInfo = new UserInfo();
						
			// Check in the DMS User List
			if (this.hasUserWithPassword(
					username, 
					copyItem,
					Collections.unmodifiableMap(connections))) {
				retCode = DMSResult.errNone;
			}
			else {
				logger.info("user DMS authentication, username=" + username);
				if(lookUpUser(username, userInfo) != -1) {
					Password dbPassword = userInfo.getPassword();					
					
					if (dbPassword.equals(copyItem)) {
						retCode = DMSResult.errNone;					
					}
				}
				// Not found
				// OR not matching pwd
				if( retCode != DMSResult.errNone ){
				   logger.info("user Interplay Engine authentication, username=" + username);

				   if (checkWithInterplayEngineIfNeeded(username, copyItem.getEncryptedPassword(),userInfo,false))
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
    
    DMSResult handleTokenConnect(ConnectionInfo connInfo) {
		// The token is passed as the user name
		String tokenName = connInfo.getUserName();
		DMSResult retCode = DMSResult.errUnknownUser;
		logger.info("HandleTokenConnect()");
		if (tokenName == null ) 
			return DMSResult.errBadConnectionInfo;
			
		// First try internal authentication against DB
			UserInfo userInfo = new UserInfo();
						
			// Check in the DMS User List
			if (this.hasTokenUser(
					tokenName,
					Collections.unmodifiableMap(connections))) {
				retCode = DMSResult.errNone;
			}
			else {
				logger.info("user Interplay Engine authentication by token");
		
				if (checkWithInterplayEngineIfNeeded("", tokenName,userInfo,true))
				{	
					//save token user to DMS Database
					String savedUsername = userInfo.getUserName();
					connInfo.setUserName(savedUsername);
					saveUserInfo(BrokerInternalConnectionID.BROKER_INTERNAL_ID, savedUsername, userInfo);
					retCode = DMSResult.errNone;
				}
				else
					retCode = DMSResult.errBadUserOrPassword;
									
				
			}
		
        return retCode;
    }
	

	public DMSResult Connect(ConnectionID connectionID, ConnectionInfo connInfo, String wgID) {
        logger.info("Connect " + connectionID + "," + connInfo + "," + wgID + ")");
		DMSResult retCode = DMSResult.errNone;
		// The connectionID must be empty
		ConnectionID emptyConnectionID = new ConnectionID();
		connectionID.copy(emptyConnectionID);
		
		
		connInfo.setID(connectionID);
		ConnectionInfo2 connInfo2 = new ConnectionInfo2(connInfo, wgID);
		LogTimer tm = newTimerForConnectionInfo("Connect", connInfo2);

		// Remember the connection info
		int type = connInfo.getType();
		// Encrypt the password and remember it
		Password password = connInfo.getPassword();
		if (password != null && !password.isEncrypted()) {
			password.encryptPassword();
		}
		if (type == 0) {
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
					retCode = AddProvider(BrokerInternalConnectionID.BROKER_INTERNAL_ID, service, provider, connInfo.iMachine, connInfo.iApplication, pInfo);
					// In case the provider already existed,
					// we simply disconnect it first
					if (DMSResult.errNone.equals(retCode)
							|| DMSResult.errProviderExists.equals(retCode)) {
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
		}
		if (retCode == DMSResult.errNone) {
			try {
				this.updateHeartbeat(1, connInfo2);
			}
			catch(Exception exc) {
                logger.log(Level.SEVERE, exc.getMessage(), exc);
				retCode = new DMSResult(DMSResult.errDatabaseError.toString() + exc.toString());				
			}
		}
        logger.info( "Connect returns: " + retCode.toString() );
		this.logElapsedTime("Connect", tm);
		this.Log("Number of current connections: " + connections.size());
		return retCode;
	}

	@Override
	public DMSResult Connect(ConnectionID connectionID, ConnectionInfo connectionInfo) {
		return this.Connect(connectionID,connectionInfo,"");
	}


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
	            tm.ci = clientConnInfo;
	            // Remember the providername and service to disconnect
	            if (cInfo.getType() == 0) {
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
	
	@Override
	public DMSResult Heartbeat(ConnectionID conID) {
		logger.fine("Heartbeat " + "" + conID + ")");
		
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

	@Override
	public DMSResult GetConnectionInfo(ConnectionID connectionID,
			ConnectionID connectionID2, ConnectionInfo connectionInfo) {
		logger.info("GetConnectionInfo " + "" + connectionID + "," + connectionID2 + "," + connectionInfo + ")");
		
		DMSResult retCode = this.checkPrivileges( 
				connectionID, 
				5 );

		// Is the Client allowed?
		if (retCode.equals( DMSResult.errNone ) ) {
			// Default to own connection
			if (null == connectionID2) connectionID2 = connectionID;
			
			ConnectionInfo2 connInfo2 = new ConnectionInfo2(connectionInfo, ""); 
			int recID = this.LookUpConnection(connectionID2, connInfo2);
			if (recID != -1) {
				retCode = DMSResult.errNone;
			}
			// Do NOT report back, since this would expose the password
			connectionInfo.setPassword(null);
		}
		return retCode;
	};

    private DMSResult removeProviderFromProfiles(String providerName, String serviceName) {
        return this.markProfilesWithProvider(providerName, serviceName, 1);
    }

    private DMSResult markProfilesWithProvider(String providerName, String serviceName, int mode) {
		// First we take the logged in Provider information to check what profiles he is listed under
		logger.info("MarkProfilesWithProviderCore " + "" + providerName + "," + serviceName + "," + mode + ")");
		
		DMSResult retCode = DMSResult.errNone;
		
        ProviderInfo pInfo = new ProviderInfo();
        int recID = this.lookUpProvider(providerName, serviceName, pInfo);
		if (recID != -1) {
			String profilesString = pInfo.getPrivateInfo();
			// The next profile
			while (profilesString != null && retCode.equals(DMSResult.errNone)) {
				int index = profilesString.indexOf((byte)'|');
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

	public DMSResult GetJobsInfo(
			ConnectionID connectionID, 
			Vector<String> jobIDs,
			HashMap<String,JobInfo> jobInfoList) {
		logger.info("GetJobsInfo " + "" + connectionID + "," + jobIDs + "," + jobInfoList + ")");
		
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


	@Override
	public DMSResult GetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo) {
		logger.info("GetJobsInfo " + "" + connectionID + "," + jobID + "," + jInfo + ")");
		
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

	@Override
	public DMSResult SetJobInfo(ConnectionID connectionID, JobID jobID, JobInfo jInfo) {
		logger.info("SetJobInfo " + "" + connectionID + "," + jobID + "," + jInfo + ")");
		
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

	@Override
	public DMSResult GetJobParams(ConnectionID connectionID, JobID jobID, JobParameterList pList) {
		logger.info("GetJobParams " + "" + connectionID + "," + jobID + "," + pList + ")");
		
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

	public class LogTimer {
		public long startTime = 0;
		public ConnectionID id = null;
		public ConnectionInfo2 ci = null;
		public String listenerName = "";
	}
}
