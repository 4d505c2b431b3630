/*
 * Lets the caller watch the packets the server receives.
 */
package com.calvilin.radserver3;

import java.net.DatagramPacket;

/**
 * Told of every packet received.
 */
public abstract class SnoopImpl {

	/** The server and debug logs, set when the first server starts. */
	protected LogImpl serverLog;
	protected LogImpl debugLog;

	/**
	 * @param code the packet code
	 * @param packet the datagram as received; it must not be changed
	 */
	public abstract void packet(int code, DatagramPacket packet);

	public void logs(LogImpl serverLog, LogImpl debugLog) {
		this.serverLog = serverLog;
		this.debugLog = debugLog;
	}
}
