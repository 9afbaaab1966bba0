/*
 * Producers queue pairs of provider name and code, and the single run loop takes them in order and
 * looks up the listener only at delivery time. A notification for a provider that has no listener
 * then is dropped, and one whose listener registered after it was queued still reaches that
 * listener. The map and the queue are concurrent, so registering and queuing need no extra
 * locking.
 */
package com.dratetro.dms.broker;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Sends the queued notifications (new job, cancel, restart) to the listener of each provider. The
 * listeners are kept by provider name; a listener whose call fails is dropped.
 */
public class BrokerProviderNotificationThread extends Thread {

	/** One queued notification: the provider to tell, and the code to send. */
	private static final class ProviderNotification {
		final String provider;
		final int code;

		ProviderNotification(String provider, int code) {
			this.provider = provider;
			this.code = code;
		}
	}

	private static final Logger logger = Logger.getLogger( BrokerProviderNotificationThread.class.getPackage().getName() );

	private final Map<String, Notifiable> listeners = new ConcurrentHashMap<String, Notifiable>();
	private final BlockingQueue<ProviderNotification> queue = new LinkedBlockingQueue<ProviderNotification>();

	public BrokerProviderNotificationThread() {
		super("BrokerProviderNotificationThread");
		setDaemon(true);
	}

	/**
	 * The client registers as (listener, provider name, connection ID); the listener is kept
	 * under the provider name and replaces an earlier one of that name.
	 */
	public void addProviderListener(Notifiable listener, String provider, String connectionId) {
		logger.info("addProviderListener(" + provider + "," + connectionId + ")");
		// connectionId is only logged, never stored, so removal works by provider name alone.
		listeners.put(provider, listener);
	}

	public void removeProviderListener(String provider) {
		if (provider != null) {
			// ConcurrentHashMap rejects a null key with a NullPointerException, hence the check.
			listeners.remove(provider);
		}
	}

	/**
	 * A null provider is tolerated: there is nobody to notify.
	 */
	public void addProviderNotificationToQueue(String provider, int code) {
		// Dropped rather than queued, since the run loop's map lookup would throw on a null key.
		if (provider != null) {
			queue.add(new ProviderNotification(provider, code));
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				ProviderNotification n = queue.take();
				Notifiable listener = listeners.get(n.provider);
				if (listener != null) {
					try {
						// A failing call is not retried: the notification is lost and the listener
						// is dropped.
						listener.notify(n.code);
					} catch (Exception e) {
						logger.info("Dropping provider listener " + n.provider + ": " + e);
						// The two-argument remove leaves in place a listener that has replaced the
						// failed one since the lookup.
						listeners.remove(n.provider, listener);
					}
				}
			}
		} catch (InterruptedException e) {
			// interrupted: stop
		}
	}
}
