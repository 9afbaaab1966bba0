/*
 * Each update carries one changed object by value over RMI, so the UI receives a copy;
 * OnJobListChanged carries no data.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.UserInfo;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback of a user interface connection. The broker calls these methods over RMI when a job,
 * service, user or provider changes, or when the job list changes.
 */
public interface IUIUpdates extends Remote {

	/**
	 * Any of these calls may throw RemoteException; BrokerInfoUpdateNotificationThread drops a UI
	 * whose call throws.
	 */
	void OnJobInfoUpdate(JobInfo job) throws RemoteException;

	void OnServiceInfoUpdate(ServiceInfo service) throws RemoteException;

	void OnUserInfoUpdate(UserInfo user) throws RemoteException;

	void OnJobListChanged() throws RemoteException;

	void OnProviderInfoUpdate(ProviderInfo info) throws RemoteException;
}
