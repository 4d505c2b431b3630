/*
 * The caller's authentication: one instance, made by the AccessImplFactory, answers every
 * Access-Request that is not proxied, from all session threads.
 */
package com.calvilin.radserver3;

/**
 * Authenticates Access-Requests.
 */
public abstract class AccessImpl {

	/** The server and debug logs, set when the first server starts. */
	protected LogImpl serverLog;
	protected LogImpl debugLog;

	/**
	 * Decides on the request. A normal return sends info's response type (Access-Accept unless
	 * changed) with its response attributes; AccessRejectException sends an Access-Reject with the
	 * exception's attributes; AccessDropException sends nothing.
	 */
	public abstract void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException;

	public void logs(LogImpl serverLog, LogImpl debugLog) {
		this.serverLog = serverLog;
		this.debugLog = debugLog;
	}
}
