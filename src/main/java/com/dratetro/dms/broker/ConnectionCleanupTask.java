/*
 * Constructing the task also starts it: the constructor creates a daemon Timer and schedules run
 * every 60000 ms, the first time one period after creation, so each instance owns its own timer
 * thread.
 */
package com.dratetro.dms.broker;

import com.dratetro.dms.utils.ConnectionInfo;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drops the connections that have sent no heartbeat for longer than the broker's timeout. The task
 * schedules itself, once a minute, on its own daemon timer.
 */
public class ConnectionCleanupTask extends TimerTask {

	private static final long PERIOD_MILLIS = 60000;

	private static final Logger logger = Logger.getLogger( ConnectionCleanupTask.class.getPackage().getName() );

	private final Broker broker;

	public ConnectionCleanupTask(Broker broker) {
		this.broker = broker;
		// broker is assigned before scheduling, so the first run, a minute later, always sees it
		// set.
		new Timer("ConnectionCleanupTask", true).schedule(this, PERIOD_MILLIS, PERIOD_MILLIS);
	}

	/**
	 * Checks every live connection; the broker disconnects those whose heartbeat is too old. An
	 * exception is only logged, so the timer keeps running.
	 */
	@Override
	public void run() {
		try {
			for (ConnectionInfo connInfo : broker.listConnections()) {
				// With a timeout of T, a silent connection is dropped between T and T plus one
				// minute after its last heartbeat, depending on where the check falls.
				broker.isConnectionStillValid(connInfo.getID(), false);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "ConnectionCleanupTask: " + t.getMessage(), t);
		}
	}
}
