package com.dratetro.dms.broker;
import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.dbJobInfo;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.broker.storage.dbProviderInfo;
import com.dratetro.dms.broker.storage.dbServiceParameterList;
import com.dratetro.dms.broker.storage.dbUserInfo;
import com.dratetro.dms.upgrade.ServiceVersionUtil;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.Password;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.ServiceParameterList;
import com.dratetro.dms.utils.UserInfo;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import com.dratetro.utils.IniFile;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Broker implements
                       BrokerApi,
                       IServices,
                       IProfiles,
                       ConnectionRegistry,
                       IBrokerSettings,
                       IJobs, BrokerLogger {

    private static final int DEFAULT_PRIORITY = 2;
    private static final int DEFAULT_RECORD_LIMIT = 1;

    private static final boolean enabled = true;


    final static DMSResult errNotLicensed = new DMSResult(
            "Production Services Engine is not licensed");

  

    private static final String sendToProToolsService = "com.dratetro.dms.sendtoprotools";

    private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
    private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";

    static String defaultHost = "localhost";

    protected IBrokerStore iStore;
    private IniFile brokerIni = null;

    /**
     * Keyed by connection id string and read without locking by methods such as
     * ListConnectedUsers, hence the concurrent map.
     */
    private ConcurrentHashMap<String, ConnectionInfo2> connections = new ConcurrentHashMap<String, ConnectionInfo2>();
    private static final Logger logger =
           Logger.getLogger(Broker.class.getPackage().getName());
    InterplayConnectionInterface interplayConnection = null;
    private static final int DEFAULT_INDEX = 0;

    private static final long TIMEOUT_MILLIS = 300 * 1000; // 5 minutes

    public class LogTimer {

        public long startTime = 0;

        public ConnectionID id = null;
        public ConnectionInfo2 ci = null;
        public String listenerName = "";
    }


    @Override
	public DMSResult AddService(ConnectionID id, String service,
                                ServiceInfo si) {

        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {
            ServiceInfo checkedService = new ServiceInfo();
            if (fetchService(service, checkedService)) {

            	// An existing record is compared with the incoming one. Equal, nonconformant or
            	// higher versions return at once. A lower version is replaced. Any other result
            	// leaves ret as returned, so the UI name is cached only when that result is
            	// errNone.
            	ret = ServiceVersionUtil.toDMSResult(checkedService, si);

               if (ret.equals(DMSResult.errNonConformantVersionService)) {
                    return ret;
                } else if (ret.equals(DMSResult.errSameVersionServiceExists)) {
                    return ret;
                } else if (ret.equals(DMSResult.errLowerVersionServiceExists)) {
                    // fromUninstall is true, so the provider, profile and running-job checks are
                    // skipped and an upgrade goes ahead even while dependents exist. The removal
                    // needs the same privilege level as this method, so it fails here only on a
                    // store or lookup error.
                    ret = this.removeService(id, service, true);
                    if (!ret.equals(DMSResult.errNone)) {
                        return DMSResult.errServiceUpgradeFailure;
                    }

                    si.setName(service);
                    // The old record is already gone at this point. If this add fails, the service
                    // stays deleted and the caller gets errServiceUpgradeFailure.
                    ret = addServiceRecord(si);

                    if (!ret.equals(DMSResult.errNone)) {
                        return DMSResult.errServiceUpgradeFailure;
                    }
                }
                // After a successful upgrade ret is errNone, so this matches only when the version
                // comparison itself reported a higher stored version.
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
        // Runs whether or not the add succeeded, including a privilege failure. The early returns
        // above skip it.
        queueInfoUpdate(si);
        return ret;
    }


    private DMSResult addServiceRecord(ServiceInfo si) {
    	DMSResult ret = DMSResult.errNone;

    	// The stored record never carries a null parameter-type list. An empty Vector with initial
    	// capacity DEFAULT_RECORD_LIMIT (1) is put in its place.
    	if(si.getRequiredParameterTypes()==null)
    		si.setRequiredParameterTypes(new Vector<>(DEFAULT_RECORD_LIMIT));



    	try {
    		iStore.AddRecord(2, si);
    	} catch (BrokerStoreException bsex) {
                Log("AddService", bsex);
    		// The message is the database error text followed by the exception text, so callers
    		// cannot compare this result with errDatabaseError by equality.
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
        DMSResult ret = removeService(id, service, false);
        // An empty ServiceInfo is queued whatever the outcome, including privilege or dependency
        // failures.
        queueInfoUpdate(new ServiceInfo());
        return ret;
    }
  
	private DMSResult removeService(ConnectionID id, String service,
			boolean fromUninstall) {
		DMSResult ret = checkPrivileges(id, 6);
		if (ret.equals(DMSResult.errNone)) {
			if (isServiceDefined(service)) {
				
			    if (!fromUninstall) {
			    	// Only a user-requested delete checks dependents. The upgrade path in
			    	// AddService passes true to bypass this.
			    	ret = checkServiceDependencies(service);
	    			}

				if (ret.equals(DMSResult.errNone)) {
					int index = -1;
					int inserviceParamsindex = -1;
					int outserviceParamsindex = -1;

					ServiceParameterList ips = new ServiceParameterList();
					ServiceParameterList ops = new ServiceParameterList();

					// All three positions are looked up before anything is deleted. The service
					// record goes first, then the input list (store 8), then the output list
					// (store 9). A missing parameter list is not an error.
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
     * Checks providers, then job profiles, then jobs, and returns the first dependency found. A
     * store failure returns a database error, which also blocks the delete.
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
	                        // Only states 0 to 2 count as running. Jobs in any other state, or
	                        // records with no document, do not block deletion.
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
        return getServiceParameters(id, service,
                                    0,
                                    true, list, false);
    }

    @Override
    public DMSResult GetServiceInputParameterList(ConnectionID id,
                                                  String service,
                                                  ServiceParameterList list) {
        return getServiceParameters(id, service,
                                    0,
                                    false, list, true);
    }

    @Override
    public DMSResult GetOfflineServiceInputParameterList(ConnectionID id,
                                                         String service,
                                                         ServiceParameterList list) {
        return getServiceParameters(id, service,
                                    0,
                                    false, list, false);
    }

    @Override
    public DMSResult GetServiceOutputParameterList(ConnectionID id,
                                                   String service,
                                                   ServiceParameterList list) {
        return getServiceParameters(id, service,
                                    1,
                                    false, list, false);
    }

    /**
     * type 0 selects input parameters and 1 selects output parameters. Only a non-raw input list
     * gets provider data merged in. getMediaLocations chooses connected (true) or unconnected
     * (false) providers.
     */
    private DMSResult getServiceParameters(ConnectionID id, String service,
                                           int type, boolean getRaw,
                                           ServiceParameterList list,
                                           boolean getMediaLocations) {
        DMSResult ret = DMSResult.errNone;
        try {
            //	check privileges
            ret = this.checkPrivileges(id, 0);
            if (ret.equals(DMSResult.errNone)) {
                if (isServiceDefined(service)) {
                    // Preset so that a defined service with no stored list reports
                    // errNoServiceParameters rather than errNone.
                    ret = DMSResult.errNoServiceParameters;
                    int index = lookUpServiceParameters(service, type, list);
                    if (index != -1) {
                        if (type == 0 &&
                            !getRaw) {
                            loadServiceParameters(list, service,
                                                  getMediaLocations);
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

    public DMSResult GetBrokerSettings(HashMap<String, String> settings) {
        DMSResult ret = DMSResult.errUnknown;
        try {

            // The ini file is re-read on every call, so edits show up without a restart. The keys
            // are copied verbatim, prefixes included, and must match the ini entries character for
            // character.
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

    private void loadServiceParameters(ServiceParameterList list, String service,
                                       boolean includeCRLs) {
        Vector<String> CRLs = new Vector<String>();

        if (includeCRLs) {
           collectConnectedProviders (service, CRLs);
        } else {
           collectUnconnectedProviders (service, CRLs);
        }
    }


    @Override
    public DMSResult SetServiceParameterList(ConnectionID id, String service,
                                             ServiceParameterList inList,
                                             ServiceParameterList outList) {
        DMSResult ret = checkPrivileges(id,
                                        6);

        if (ret.equals(DMSResult.errNone)) {
            if (isServiceDefined(service)) {
                int index = -1;
                ServiceParameterList storedInList = new ServiceParameterList();
                // An existing input list is overwritten in place; otherwise a new record is added.
                // The output list is handled only if the input step succeeded and outList is not
                // null.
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
                        //update or add Output Parameter List
                        index = lookUpServiceParameters(service,
                                1,
                                storedInList);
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
                                // handed out.
                                password.setEncrypted(true);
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

    @Override
    public DMSResult ListConnectedUsers(ConnectionID id, Vector<String> users) {
        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {

            // A user with several open connections is listed once. Only connections of type 1 are
            // counted. Names are appended to the caller's vector without clearing it.
            HashSet<String> usernames = new HashSet<String>();

            // Iteration over the ConcurrentHashMap is weakly consistent. Connections added or
            // removed during the loop may or may not appear.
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

    @Override
    public DMSResult GetUserInfo(ConnectionID id, String username,
                                 UserInfo userInfo) {
        logger.info("GetUserInfo " + username);
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {
            if (this.lookUpUser(username, userInfo) == -1) {
                // The password is cleared before errUnknownUser is returned, so a partly filled
                // userInfo never carries one back.
                userInfo.setPassword(null);
                ret = DMSResult.errUnknownUser;
            }
        }
        return ret;
    }

    DMSResult saveUserInfo(ConnectionID id, String username, UserInfo targetUserInfo) {
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {

            UserInfo storedUserInfo = new UserInfo();

            int index = lookUpUser(username, storedUserInfo);
            if (index != -1) {

               // The admin flag is forced on for the administrator name and for any user already
               // stored as admin, so this path can never demote an admin.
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

                // A new user is stored only with a valid password. Otherwise nothing is written,
                // yet ret stays errNone.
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
            // Queued after both the update and the add branches, even when the store call failed.
            queueInfoUpdate(targetUserInfo);
        }
        return ret;

    }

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
     * synchronized, so two AddUser calls cannot both pass the missing-user lookup for the same
     * name. saveUserInfo adds users without this lock.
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

    @Override
    public DMSResult DeleteUser(ConnectionID id, String username) {
        logger.info("DeleteUser " + username);
        DMSResult ret = checkPrivileges(id, 6);
        if (ret.equals(DMSResult.errNone)) {

            ConnectionInfo2 ci = new ConnectionInfo2();
            // The caller's own connection must still be registered. Its user name is what the
            // self-delete check compares against.
            int index = LookUpConnection(id, ci);
            ConnectionInfo connectionInfo = ci.getConnectionInfo();
            if (index == -1) {
                ret = DMSResult.errBadConnectionID;
                logger.info("DeleteUser did not get a valid connection ID. Result: " + ret.toString() +
                            " ID: " + id.getID() + " Username: " + username);
            } else {
                String loggedInName = connectionInfo.getUserName();
                logger.info("********loggedInName " + loggedInName);
                // The administrator account and the caller's own account cannot be deleted. The
                // self-check compares names case-sensitively with equals.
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

    @Override
    public DMSResult ChangePassword(ConnectionID id, String username,
                                    Password password) {
        logger.info("ChangePassword " + username);
        DMSResult ret = checkUserPrivileges(id,
                5, username);
        if (ret.equals(DMSResult.errNone)) {
            // The full stored record is loaded first, so only the password changes when it is
            // written back.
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
     * Writes to standard output and to the package logger at FINE, so the logger copy appears only
     * when FINE is enabled.
     */
    public void Log(String message) {
        System.out.println(message);
        logger.fine(message);
    }

    public void Log(String message, Throwable ex) {
        // A null exception message is printed as the text "null" after the message.
        System.out.println(message + ex.getMessage());
        logger.log(Level.SEVERE, message, ex);
    }

  
    protected boolean CheckIfServiceIsValid(String serviceName) {
        boolean result = false;

        // Names in this fixed list are accepted in any letter case, with no dongle property
        // needed.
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

        String dTranscode = System.getProperty("com.dratetro.dms.dongle.STB");
        String dArchive = System.getProperty("com.dratetro.dms.dongle.STA");
        String dProtools = System.getProperty("com.dratetro.dms.dongle.STP");
        String dProEncode = System.getProperty("com.dratetro.dms.dongle.Proencode");
        String dIPM = System.getProperty("com.dratetro.dms.dongle.DS");
        // These names are matched case-sensitively, and each is enabled only when its own dongle
        // system property is "true" in any case.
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
       
        // Reached only when the suffix property did not enable the service. The logged result
        // reflects only the named checks above.
        logger.info("ServiceName="+serviceName+",Result = " + result);
    }
        return result;
    }

    /**
     * Accepts names ending in .sdf in any case, so both "a.sdf" and "A.SDF" pass. The directory is
     * ignored.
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
