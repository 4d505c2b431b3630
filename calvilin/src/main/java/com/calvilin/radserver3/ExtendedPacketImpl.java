/*
 * Handles the packet codes diverted with RADIUSServer.divertExtendedPacket.
 */
package com.calvilin.radserver3;

/**
 * Answers extended packets.
 */
public abstract class ExtendedPacketImpl {

	/**
	 * Handles the request. A normal return sends the response type the handler set on info, with
	 * its response attributes; AccessRejectException sends an Access-Reject; AccessDropException
	 * sends nothing.
	 */
	public abstract void packet(ExtendedInfo info) throws AccessDropException, AccessRejectException;
}
