/*
 * The ExtendedPacketImpl's view of one extended packet. The handler sets the response type.
 */
package com.calvilin.radserver3;

/**
 * Describes the extended packet being handled.
 */
public final class ExtendedInfo extends PacketInfo
{
	ExtendedInfo( RADIUSSession session, ServerContext packetContext )
	{
		super( session, packetContext );
	}
}
