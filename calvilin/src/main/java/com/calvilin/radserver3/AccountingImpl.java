/*
 * The caller's accounting: one instance, made by the AccountingImplFactory, handles every
 * Accounting-Request that is not proxied, from all session threads.
 */
package com.calvilin.radserver3;

/**
 * Handles Accounting-Requests.
 */
public abstract class AccountingImpl {

	/** The server and debug logs, set when the first server starts. */
	protected LogImpl serverLog;
	protected LogImpl debugLog;

	/**
	 * Records the request. A normal return sends info's response type (Accounting-Response unless
	 * changed) with its response attributes; AccessRejectException sends an Access-Reject;
	 * AccessDropException sends nothing.
	 */
	public abstract void accounting(AccountingInfo info) throws AccessRejectException, AccessDropException;

	public void logs(LogImpl serverLog, LogImpl debugLog) {
		this.serverLog = serverLog;
		this.debugLog = debugLog;
	}
}
