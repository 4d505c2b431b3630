/*
 * Gives plugins a per-packet handle for changing the server's NAS list and reading a snapshot of
 * it. Adds and removes go through the RADIUSServer in the packet's ServerContext, and reads go
 * through the context's NASList. isInNetwork is a standalone byte-wise membership test.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/**
 * Exposes methods that allow interaction with the NAS data structures.
 */
public final class NASInfo extends PacketInfo
{
	protected NASInfo()
	{
		/* Nothing needed */
	}

	protected NASInfo( RADIUSSession session, ServerContext packetContext )
	{
		super( session, packetContext );
	}

	/**
	 * Add the specified NAS to the server's list.
	 * 
	 * @throws RADIUSServerException
	 *             thrown if verification of the NAS failed.
	 */
	public final void addNAS( NAS newNAS ) throws RADIUSServerException
	{
		// Delegated to the server, so reference counting and ADDED events follow NASList rules.
		packetContext.server.addNAS( newNAS );
	}

	/**
	 * Removes the specified NAS from the server's list.
	 * 
	 * @param NASToRemove
	 *            The NAS entry to remove.
	 */
	public final void removeNAS( NAS NASToRemove ) throws RADIUSServerException
	{
		packetContext.server.removeNAS( NASToRemove );
	}

	/**
	 * Returns an array representation of the current NAS list.
	 * 
	 * @return Array representation of the NAS list.
	 */
    public final NAS[] getNASList()
	{
		// Returns a new array, so later list changes do not appear in it.
		return packetContext.clientNASList.getAllNAS();
	}

	/**
	 * Tests if a host address lies in a network.
	 * <p>
	 * Every nonzero byte of the network address must match the host address;
	 * zero bytes of the network address match anything.
	 * 
	 * @param HostAddress
	 *            The InetAddress of the NAS.
     * @param NetworkAddress The address of the network.
	 * @return <b>true</b> if both Host and NetworkAddress are nonnull and the
	 *         address specified is part of the network
	 */
    public final boolean isInNetwork( final InetAddress HostAddress,
        final InetAddress NetworkAddress )
	{
		// Null on either side gives false instead of an exception.
		if ( ( HostAddress == null ) || ( NetworkAddress == null ) )
			return false;

		final byte[] host = HostAddress.getAddress();
		final byte[] network = NetworkAddress.getAddress();
		if ( host.length != network.length )
			return false;

		for ( int i = 0; i < network.length; i++ )
		{
			if ( ( network[i] != 0 ) && ( network[i] != host[i] ) )
				return false;
		}
		return true;
	}
}
