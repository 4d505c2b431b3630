/*
 * The RADIUSServer's own part of the server state: the session pool sizes and the three receivers
 * with their threads. Everything the other parts read lives in ServerContext.
 */
package com.calvilin.radserver3;

import java.util.Observer;

/**
 * Server state as RADIUSServer holds it.
 */
public final class ServerState extends ServerContext {

	/** Maximum number of sessions. */
	int maxSessions;
	/** Number of sessions kept ready. */
	int poolSize;

	/** Accounting receiver and its thread. */
	Thread acctThread;
	RADIUSReceiver acctReceiver;
	/** Authentication receiver and its thread. */
	Thread authThread;
	RADIUSReceiver authReceiver;
	/** DM/CoA receiver and its thread. */
	Thread dmcoaThread;
	RADIUSReceiver dmcoaReceiver;

	/** Tells the observer of every change to the client NAS list. */
	public final void addClientNASListObserver(Observer o) {
		clientNASList.addObserver(o);
	}

	public final void deleteClientNASListObserver(Observer o) {
		clientNASList.deleteObserver(o);
	}
}
