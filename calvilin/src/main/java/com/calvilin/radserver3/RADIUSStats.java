package com.calvilin.radserver3;

/**
 * This class collects running statistics for the RADIUS server.
 * Statistics are kept in memory only.
 */
public final class RADIUSStats {
	/**
	 * Total requests sent to an external target
	 */
	public int totalProxyAccess;

	/**
	 * Total responses received from an external target
	 */
	public int totalProxyResponse;

	/**
	 * Total Access request packets received, no regard to internal
	 * handling.
	 */
	public int totalAccess;

	/**
	 * Number of dropped packets, packets where there are no sessions 
	 * available.
	 */
	public int totalDropped;

	/**
	 * Total failed, invalid credentials packets sent.
	 */
	public int totalFailed;

	/**
	 * Total success access request packets.
	 */
	public int totalSucceeded;

	/**
	 * The highest amount of sessions in process at any given time.
	 */
	public int highWaterPackets;

	/**
	 * Keeps track of how many malformed packets we've received.
	 */
	public int malformed;
}
