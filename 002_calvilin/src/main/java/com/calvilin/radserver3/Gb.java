/*
 * The RADIUSServer's own part of the server state: the session pool sizes and the three receivers
 * with their threads. Everything the other parts read lives in ServerContext.
 */
package com.calvilin.radserver3;

import java.util.Observer;

/**
 * Server state as RADIUSServer holds it.
 */
public final class Gb extends ServerContext {

	/** Maximum number of sessions. */
	int i;
	/** Number of sessions kept ready. */
	int j;

	/** Accounting receiver and its thread. */
	Thread c;
	RADIUSReceiver d;
	/** Authentication receiver and its thread. */
	Thread e;
	RADIUSReceiver f;
	/** DM/CoA receiver and its thread. */
	Thread g;
	RADIUSReceiver h;

	/** Tells the observer of every change to the client NAS list. */
	public final void addClientNASListObsever(Observer o) {
		clientNASList.addObserver(o);
	}

	public final void deleteClientNASListObsever(Observer o) {
		clientNASList.deleteObserver(o);
	}
}
