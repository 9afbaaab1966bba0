/*
 * Producers call addInfoUpdateToQueue from any thread, and the single run loop takes the updates
 * one at a time and hands each to every registered UI in turn. A slow or blocked RMI callback
 * therefore delays every later update for all UIs. The map and the queue are both concurrent, so
 * UIs may join or leave while a delivery is under way, and the loop sees whatever entries the map
 * holds as it iterates.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.ProviderInfo;
import com.dratetro.dms.utils.ServiceInfo;
import com.dratetro.dms.utils.UserInfo;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Passes the queued updates (jobs, services, users, providers, job list changes) on to every
 * connected UI. The UIs are kept by connection ID; one whose call fails is dropped.
 */
public class BrokerInfoUpdateNotificationThread extends Thread {

	/**
	 * An update equal to this string triggers OnJobListChanged; the test uses equals, so any
	 * String with the same text counts.
	 */
	private static final String JOB_LIST_CHANGED = "JobListChanged";

	private final Broker broker;
	private final Map<String, IUIUpdates> listeners = new ConcurrentHashMap<String, IUIUpdates>();
	private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public BrokerInfoUpdateNotificationThread(Broker broker) {
		super("BrokerInfoUpdateNotificationThread");
		this.broker = broker;
		// Daemon, so the endless loop never keeps the JVM alive.
		setDaemon(true);
	}

	public void addUiListener(IUIUpdates listener, String connectionId) {
		// A second UI under the same connection ID replaces the first.
		listeners.put(connectionId, listener);
	}

	/**
	 * Returns false when no UI is registered under this connection ID.
	 */
	public boolean removeUiListener(String connectionId) {
		return connectionId != null && listeners.remove(connectionId) != null;
	}

	public void addInfoUpdateToQueue(Object info) {
		// null is dropped here because LinkedBlockingQueue rejects null with a
		// NullPointerException.
		if (info != null) {
			queue.add(info);
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks while the queue is empty; an interrupt there ends the loop and the
				// thread.
				Object info = queue.take();
				for (Map.Entry<String, IUIUpdates> entry : listeners.entrySet()) {
					try {
						deliver(entry.getValue(), info);
					} catch (Exception e) {
						broker.Log("Dropping UI listener " + entry.getKey() + ": ", e);
						// The two-argument remove drops the entry only while it still maps to the
						// failed listener, so a UI that re-registered under that ID in the
						// meantime is kept; removing during iteration is allowed on a
						// ConcurrentHashMap.
						listeners.remove(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (InterruptedException e) {
			// interrupted: stop
		}
	}

	/**
	 * Makes the call that matches the update; a Profile, or anything else, has no callback.
	 */
	private void deliver(IUIUpdates listener, Object info) throws RemoteException {
		if (info instanceof JobInfo) {
			listener.OnJobInfoUpdate((JobInfo) info);
		} else if (info instanceof ServiceInfo) {
			listener.OnServiceInfoUpdate((ServiceInfo) info);
		} else if (info instanceof UserInfo) {
			listener.OnUserInfoUpdate((UserInfo) info);
		} else if (info instanceof ProviderInfo) {
			listener.OnProviderInfoUpdate((ProviderInfo) info);
		} else if (JOB_LIST_CHANGED.equals(info)) {
			listener.OnJobListChanged();
		}
	}
}
