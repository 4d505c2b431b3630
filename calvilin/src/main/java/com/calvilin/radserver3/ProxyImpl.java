/*
 * The caller's view of proxying: sees each request before it is handled or forwarded, and each
 * reply a proxy target sends back.
 */
package com.calvilin.radserver3;

/**
 * Inspects and changes proxied traffic.
 */
public abstract class ProxyImpl {

	/** The server and debug logs, set when the first server starts. */
	protected LogImpl serverLog;
	protected LogImpl debugLog;

	/**
	 * Called for each request. The handler may replace the request attributes, pick the target
	 * realm (setTransparentProxy) and attach an object for changeResponse. AccessDropException
	 * drops the request, AccessRejectException rejects it and ProxyInfo.ProxyChallengeException
	 * answers with an Access-Challenge.
	 */
	public abstract void changeRequest(ProxyInfo info) throws AccessDropException, AccessRejectException;

	/**
	 * Called for each reply from a proxy target. The handler may replace the reply attributes;
	 * AccessDropException drops the reply and AccessRejectException rejects the client.
	 */
	public abstract void changeResponse(ProxyInfo info) throws AccessDropException, AccessRejectException;

	public void logs(LogImpl serverLog, LogImpl debugLog) {
		this.serverLog = serverLog;
		this.debugLog = debugLog;
	}
}
