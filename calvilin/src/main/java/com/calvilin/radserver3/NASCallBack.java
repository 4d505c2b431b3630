/*
 * Asked about packets from addresses that are in no NAS list.
 */
package com.calvilin.radserver3;

/**
 * Finds a NAS for an unknown sender.
 */
public abstract class NASCallBack {

	/** The server and debug logs, set when the first server starts. */
	protected LogImpl serverLog;
	protected LogImpl debugLog;

	/**
	 * Returns the NAS to use for this one packet, or null to drop it. Only the source address and
	 * port, the packet id and the packet type of info are known at this point.
	 */
	public abstract NAS unknownNAS(NASInfo info);

	public void logs(LogImpl serverLog, LogImpl debugLog) {
		this.serverLog = serverLog;
		this.debugLog = debugLog;
	}
}
