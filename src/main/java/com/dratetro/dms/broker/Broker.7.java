package com.dratetro.dms.broker;

import com.dratetro.dms.broker.storage.BrokerStoreException;
import com.dratetro.dms.broker.storage.BrokerStoreRecord;
import com.dratetro.dms.broker.storage.IBrokerStore;
import com.dratetro.dms.broker.storage.SQLBrokerStore;
import com.dratetro.dms.broker.storage.dbMessageInfo;
import com.dratetro.dms.broker.storage.dbProfile;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.ConnectionInfo2;
import com.dratetro.dms.utils.DMSResult;
import com.dratetro.dms.utils.JobError;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.MessageID;
import com.dratetro.dms.utils.MessageInfo;
import com.dratetro.dms.utils.MessageType;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.Recipient;
import com.dratetro.dms.utils.interplayconnection.InterplayConnectionInterface;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

public class Broker implements BrokerApi, IServices, IProfiles, ConnectionRegistry, IBrokerSettings, IJobs,
		BrokerLogger {

	/**
	 * Timing record for one logged call: start time plus the connection it ran for, which the
	 * elapsed-time log uses.
	 */
	public class LogTimer {

		public long startTime = 0;
		public ConnectionID id = null;
		public ConnectionInfo2 ci = null;
		public String listenerName = "";

	}
	private static final Logger logger;
	static {
		// Logs under the package name, so every class in this package shares one logger and its
		// level settings.
		logger = Logger.getLogger(com.dratetro.dms.broker.Broker.class.getPackage()
				.getName());
	}
	
	static final DMSResult errNotLicensed = new DMSResult("Production Services Engine is not licensed");
	static String defaultHost = "localhost";
	private static final String sendToProToolsService = "com.dratetro.dms.sendtoprotools";
	private static final String PUB_SERVICE = "com.dratetro.dms.PubService";
	private static final String CONSOLIDATE_SERVICE = "com.dratetro.dms.consolidateservice";
	InterplayConnectionInterface interplayConnection = null;
	private static final boolean ENABLE_DEBUG = false;
	private static final boolean enabled = true;
	protected IBrokerStore iStore;
	private static final int DEFAULT_INDEX = 0;
	private static final int DEFAULT_RECORD_LIMIT = 1;
	private static final int DEFAULT_PRIORITY = 2;
	/**
	 * 300000 ms is five minutes.
	 */
	private static final long TIMEOUT_MILLIS = 300000;

	@Override
	public DMSResult DeleteJob(ConnectionID connectionID, JobID jobID) {
		logger.info("DeleteJobs(" + connectionID + "," + jobID + ")");
		DMSResult result;
		// A null, missing or empty id returns errUnknownJobID without any privilege check or store
		// access.
		if (jobID != null && jobID.iID != null && jobID.iID.length() > 0) {
			// The job's own user is checked first. Only if that fails does a provider holding the
			// job's service get a second chance at level 4.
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
					// every job through the SQL store. The cast needs iStore to be a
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
						// lookUpJob returns -1 for an unknown id, -2 when the id matches more than
						// one job, otherwise the job's index.
						index = lookUpJob(jobID, info);
						if (index == -1) {
							result = DMSResult.errUnknownJobID;
						} else if (index == -2) {
							// Duplicates are repaired here, but this call still reports
							// errJobDuplicateID, so the caller has to retry.
							repairDuplicateJob(jobID);
							result = DMSResult.errJobDuplicateID;
						} else {
							int state = 0;
							state = info.getState();
							// A job in state 2 is never deleted here and returns errJobProcessing.
							if (state != 2) {
								rowsDeleted = ((SQLBrokerStore) iStore)
										.spDeleteJob(jobID.iID);
								if (rowsDeleted == 0) {
									result = DMSResult.errNoJobs;
								} else {
									result = DMSResult.errNone;
								}
								if (result != DMSResult.errDatabaseError) {
									// State 99 is queued for the deleted job so info listeners see
									// it leave the list.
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
					// With no tag, only an administrator may purge. A non-admin with a null tag
					// deletes nothing and gets errNoJobs.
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
						// Starts at the record count and drops by one for every record cleared
						// below. It ends as the number of job records to delete and sizes the id
						// array.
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
							// Clearing the slot marks the record to be kept, so the second pass
							// only collects ids of matching records.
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
									for (int j = 0; j < rows2; j++) {
										for (int k = 0; k < jobsToPurge; k++) {
											JobID jid = (JobID) jids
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
										// errNone is also set when only parameter records were
										// removed.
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
		// Runs even when the privilege check failed or nothing was deleted.
		queueInfoUpdate("JobListChanged");
		// rowsDeleted stays 0 on the non-SQL path, so the timing log shows 0 there whatever was
		// removed.
		logElapsedTime("PurgeJobs(" + rowsDeleted + ")", timer);
		return result;
	}

	/**
	 * Variant without a connection: no privilege or admin check is made, and userGroup filters by
	 * job user.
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
				BrokerStoreRecord[] recs = (iStore)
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
						// A null userGroup matches no record here, so the non-SQL path deletes
						// nothing. The SQL path passes null straight to spPurgeJobs.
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
						// mask is reused as the write position in the id array.
						for (i = 0, mask = 0; i < rows; i++) {
							if (recs[i] != null) {
								array[mask++] = recs[i].GetRecID();
							}
						}
						(iStore).DeleteRecords(0, array);
						result = DMSResult.errNone;
					} else {
						result = DMSResult.errNoJobs;
					}
					// Remove the parameter records that belong to the purged jobs.
					int tableNames[] = (new int[] { 10, 11 });
					int k = jids.size();
					if (k > 0) {
						for (i = 0; i < tableNames.length; i++) {
							BrokerStoreRecord recs2[] = (iStore)
									.AllRecords(tableNames[i], null);
							if (recs2 != null) {
								int rows2 = recs2.length;
								int array[] = new int[k];
								int numRows = 0;
								for (int j = 0; j < rows2; j++) {
									for (int l = 0; l < k; l++) {
										JobID jid = (JobID) jids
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
									(iStore).DeleteRecords(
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
	 * Always returns errNone. Each job's own result goes into candidates under its id string, and
	 * a repeated id keeps only its last result.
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

	@Override
	public DMSResult CancelJob(ConnectionID connectionID, JobID jobID) {
		logger.info("CancelJobs(" + connectionID + "," +
				 jobID + ")");
		DMSResult result = checkUserPrivileges(connectionID, 5,
				getJobUser(jobID));
		if (result.equals(DMSResult.errNone)) {
			// Stays errCantCancel for any state other than 0, 1 or 2, and when sending the cancel
			// message throws.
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
					// A job in state 2 with a provider is not moved to state 6 directly. The
					// provider gets a CANCEL_JOB message instead, unless it is not connected.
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
								// SubmitMessage gives the message a new id and sets its sender to
								// this connection's recipient.
								this.SubmitMessage(
										connectionID, recipient, message);
								result = DMSResult.errNone;
								queueProviderNotification(provider, 2);
								if (!isServiceProviderConnected(info.iService,
										provider)) {
									// With no connected provider to act on the cancel message, the
									// job is moved to state 6 here.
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
				// States 6 and 4 go back to state 1, and the provider is notified with code 3.
				if (state == 6 || state == 4) {
					result = changeJobState(info, index, 1, true);
					queueProviderNotification(provider, 3);
				} else if (state == 1e3) {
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
				// Only jobs in state 0, 1 or 2 can pause; any other state returns errCantPause.
				if (state == 1 || state == 0 || state == 2) {
					result = changeJobState(info, index, 5, true);
				}
			}
		}
		return result;
	}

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
				// Only a job in state 5 can resume, and it returns to state 1.
				if (state == 5) {
					result = changeJobState(info, index, 1, true);
				} else {
					result = DMSResult.errCantResume;
				}
			}
		}
		return result;
	}

	@Override
	public DMSResult SubmitMessage(ConnectionID connectionID, Recipient to,
			MessageInfo message) {
		DMSResult result = checkPrivileges(connectionID, 1);
		if (result.equals(DMSResult.errNone)) {
			Recipient from = getRecipient(connectionID);
			// Any id the caller set on the message is replaced by a fresh one.
			message.setID(new MessageID());
			message.setTo(to);
			message.setFrom(from);
			try {
				(iStore).AddRecord(4, message);
			} catch (BrokerStoreException e) {
				Log("SubmitMessage", e);
				result = new DMSResult(DMSResult.errDatabaseError.toString()
						+ e.toString());
			}
		}
		return result;
	}

	@Override
	public DMSResult SubmitReply(ConnectionID connectionID,
			MessageID originalMessageID, MessageInfo replyMessage) {
		DMSResult result = checkRecipientPrivileges(connectionID, 3,
				getMessageRecipient(originalMessageID));
		if (result.equals(DMSResult.errNone)) {
			Recipient from = getRecipient(connectionID);
			// The reply goes to the original sender. An unknown original id gives a null sender
			// and errUnknownMessageID.
			Recipient to = getMessageSender(originalMessageID);
			if (to != null) {
				replyMessage.setID(new MessageID());
				replyMessage.setFrom(from);
				replyMessage.setTo(to);
				try {
					(iStore).AddRecord(4, replyMessage);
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

	private Recipient getMessageSender(MessageID messageID) {
		Recipient from = null;
		MessageInfo message = new MessageInfo();
		int ri = lookUpMessage(messageID, message);
		if (ri != -1) {
			from = message.getFrom();
		}
		return from;
	}

	private Recipient getMessageRecipient(MessageID messageID) {
		Recipient from = null;
		MessageInfo message = new MessageInfo();
		int ri = lookUpMessage(messageID, message);
		if (ri != -1) {
			from = message.getTo();
		}
		return from;
	}


	@Override
	public DMSResult ListMessages(ConnectionID connectionID,
			MessageInfo searchMask, Vector<MessageID> IDList) {
		// Lists every stored message, not only those addressed to this connection, so a higher
		// privilege level is required than for ListMyMessages.
		DMSResult result = checkPrivileges(connectionID, 6);
		if (result.equals(DMSResult.errNone)) {
			try {
				BrokerStoreRecord recs[] = (iStore).GetRecords(4,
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

	@Override
	public DMSResult ListMyMessages(ConnectionID connectionID, Vector<MessageID> IDList) {
		DMSResult result = checkPrivileges(connectionID, 1);
		if (result.equals(DMSResult.errNone)) {
			Recipient to = getRecipient(connectionID);
			// A connection with no recipient is reported as having no messages instead of an
			// error.
			if (to != null) {
				dbMessageInfo ms = new dbMessageInfo();
				ms.setTo(to);
				try {
					BrokerStoreRecord recs[] = (iStore)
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

	@Override
	public DMSResult AcceptMessage(ConnectionID connectionID,
			MessageID messageID, MessageInfo message) {
		// A null message returns errUnknownJobID before any privilege check.
		if (message == null) {
			return DMSResult.errUnknownJobID;
		}
		DMSResult result = checkRecipientPrivileges(connectionID, 3,
				getMessageRecipient(messageID));
		JobInfo info = new JobInfo();
		BrokerStoreRecord rec = null;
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
					// Accepting only changes a job in state 2 that has a provider; it moves it to
					// state 6.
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

	@Override
	public DMSResult GetMessageInfo(ConnectionID connectionID,
			MessageID messageID, MessageInfo result) {
		DMSResult r = checkPrivileges(connectionID, 5);
		if (r.equals(DMSResult.errNone)) {
			MessageInfo message = result;
			// The caller's MessageInfo is filled in place by the lookup.
			int index = lookUpMessage(messageID, message);
			if (index != -1) {
				r = DMSResult.errNone;
			} else {
				r = DMSResult.errUnknownMessageID;
			}
		}
		return r;
	}

	@Override
	public DMSResult DeleteMessage(ConnectionID connectionID, MessageID messageID) {
		DMSResult r = checkPrivileges(connectionID, 5);
		if (r.equals(DMSResult.errNone)) {
			// Only the index is needed here, so no MessageInfo is passed for the lookup to fill.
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
	 * Synchronized, so profile listings on one broker never run at the same time.
	 */
	@Override
	public synchronized DMSResult ListProfiles(ConnectionID connectionID,
			String serviceName, Vector<String> IDList) {
		String[] c;
		DMSResult result = checkPrivileges(connectionID, 0);
		if (result.equals(DMSResult.errNone)) {
			dbProfile ps = null;
			// A null serviceName leaves the filter null, so profiles of every service are listed.
			if (serviceName != null) {
				ps = new dbProfile();
				ps.setServiceName(serviceName);
			}
			try {
				dbProfile p = new dbProfile();
				// Only the name field is requested, since nothing else is read from the records.
				c = new String[] { p.getFieldName(1) };
				BrokerStoreRecord recs[] = (iStore)
						.GetRecordsNoDetails(12, ps, c);
				if (recs != null && recs.length > 0) {
					// Walks the records backwards, so IDList gets names in reverse of the store's
					// order.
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

}
