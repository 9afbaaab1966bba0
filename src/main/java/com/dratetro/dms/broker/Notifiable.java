/*
 * notify(int) overloads Object.notify(), which takes no argument; it does not override it.
 */
package com.dratetro.dms.broker;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback of a provider connection. The broker calls notify over RMI with a reason code when
 * work for the provider arrives or changes.
 */
public interface Notifiable extends Remote {

	void notify(int code) throws RemoteException;
}
