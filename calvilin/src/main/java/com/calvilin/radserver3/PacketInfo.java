/*
 * Gives a plugin one view of the request being handled. It reads packet data from the
 * RADIUSSession (datagram, ID, type, user-name, attributes, authenticator, NAS) and server data
 * from the ServerContext (server, realms, modules, prefix and proxy characters). It also holds the
 * plugin's response: a type stored in 8 bits and an attribute list created on first use. encode
 * and decode pass the NAS secret and the request authenticator to RADIUSEncrypt. The user-name
 * helpers split a name into prefix, name and realm using the context's prefix and proxy
 * characters.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps a RADIUS packet and its related data.
 * <p>
 * It presents in one container the fields related to a RADIUS packet so that
 * plugins may read and modify them.
 */
public class PacketInfo
{
	/**
	 * Per-request state; every session accessor assumes it is non-null, which the no-argument
	 * constructor does not provide.
	 */
	protected RADIUSSession		session;
	/**
	 * Length in bytes of the request authenticator, also the block size that a User-Password must
	 * be a multiple of.
	 */
	public static final int		AUTH_LENGTH			= 16;
	public static final byte	AUTH_STATE_OBJECT	= (byte) 0x01;

	/**
	 * Always 0 to 255, because setResponseType masks it.
	 */
	protected int				responseType;
	/**
	 * Null until a plugin sets or appends attributes.
	 */
	protected AttributeList		responseAttributes;
	protected Object			userData;
	protected ServerContext		packetContext;

	protected PacketInfo()
	{
		/* Nothing needed */
	}

	protected PacketInfo( RADIUSSession session, ServerContext packetContext )
	{
		this.packetContext = packetContext;
		this.session = session;
	}

	/**
	 * The shared secret used for the current packet.
	 * <p>
	 * <b>WARNING: DO NOT CHANGE ANY OF THE BYTES!</b>
	 */
	public final byte[] getSecret()
	{
		// Returns the NAS's cached array, so a change to it would alter the secret for every later
		// packet from that NAS.
		return session.nas.getSecret();
	}

	/** Returns the NAS entry for the associated RADIUS session. */
	public final NAS getNAS()
	{
		return session.nas;
	}

	/**
	 * The raw, encoded User-Password. This field will be <b>null</b>
	 * if the attribute was not present.
	 */
	public final byte[] getUserPassword()
	{
		// Attribute 2 is User-Password in RADIUS.
		return session.requestAttributes.getBinaryAttribute( A.User_Password );
	}

	/**
	 * Returns the User-Password attribute, else attribute 60, else a copy of
	 * the request authenticator.
	 */
	final byte[] getCredentialBytes()
	{
		final AttributeList list = this.getRequestAttributeList();
		// Order of preference: User-Password, then attribute 60, which is CHAP-Challenge in
		// RADIUS, then the authenticator.
		byte[] a = list.getBinaryAttribute( A.User_Password );
		if ( a == null )
		{
			a = list.getBinaryAttribute( A.CHAP_Challenge );
			if ( a == null )
			{
				// Copied so the caller can keep or change the result without touching the
				// session's authenticator.
				a = new byte[AUTH_LENGTH];
				System.arraycopy(
						this.getAuthenticator(),
						0,
						a,
						0,
						AUTH_LENGTH );
			}
		}
		return a;
	}

	/**
	 * A plaintext copy of the User-Password.
	 * <p>
	 * <b>WARNING:DO NOT ALTER THE RETURNED BYTES. WILL DEGRADE SECURITY.</b>
	 * 
	 * @return null if the attribute is missing or its length is not a multiple
	 *         of 16
	 */
	public final byte[] getDecodedUserPassword()
	{
		final byte[] encoded = session.requestAttributes.getBinaryAttribute( A.User_Password );

		// Look for an attribute first. It may not exist.
		if ( encoded == null )
			return null;

		// The field is: MOD 16
		if ( encoded.length % AUTH_LENGTH != 0 )
			return null;

		// Make a plaintext copy
		return this.decode( encoded );
	}

	/**
	 * Returns the datagram received from the client.
	 * <p>
	 * <b>WARNING:DO NOT ALTER THE RETURNED BUFFER.</b>
	 * 
	 * @return DatagramPacket instance from that peer.
	 */
	public final DatagramPacket getDatagram()
	{
		return session.packet;
	}

	/**
	 * retrieves the ID of the packet, which is the same ID that the sending
	 * client awaits in reply.
	 */
	public final int getPacketID()
	{
		return session.packetId;
	}

	/** Requested packet type */
	public final int getRequestType()
	{
		return session.packetType.getType();
	}

	/** Requested packet type name */
	public final String getRequestTypeName()
	{
		return session.packetType.getTypeName();
	}

	/** Response packet type */
	public final int getResponseType()
	{
		return responseType;
	}

	/** Response packet type name */
	public final String getResponseTypeName()
	{
		// A new PacketType is made on each call; no lookup is cached.
		return new PacketType().getName( responseType );
	}

	/**
	 * Converts to a packet name string the packet type specified.
	 * 
	 * @return string describing the specified packet type.
	 */
	public final String getPacketTypeName( int type )
	{
		return new PacketType().getName( type );
	}

	/**
	 * Utility method that compares value arrays for equality.
	 * 
	 * @return true If the arrays are of equal length and have identical bytes.
	 */
	public final boolean cmp( final byte buffer[], final byte value[] )
	{
		return Util.cmp( buffer, value );
	}

	/**
	 * Returns the user-name of the current session.
	 */
	public final String getUserName()
	{
		return session.userName;
	}

	/**
	 * Returns the part of the user-name before the prefix character.
	 * <p>
	 * An empty string is returned if there is no user-name, no prefix, or the
	 * prefix character follows the proxy character.
	 * 
	 * @return nonnull value
	 */
	public final String getPrefix()
	{
		if ( session.userName == null )
			return "";
		// Worked example, assuming the prefix character is '/' and the proxy character is '@': for
		// "pre/joe@corp", prefixPosition is 3, proxyPosition is 7, so the result is "pre".
		final int prefixPosition = session.userName.indexOf( packetContext.getPrefixCharacter() );
		// A prefix character at index 0 leaves an empty prefix, which is returned as "" like no
		// prefix at all.
		if ( prefixPosition <= 0 )
			return "";
		// A prefix character inside the realm part is not a prefix.
		final int proxyPosition = session.userName.indexOf( packetContext.getProxyCharacter() );
		// For "joe@corp/x" the '/' falls after the '@', so it counts as part of the realm and the
		// prefix is "".
		if ( proxyPosition >= 0 && prefixPosition > proxyPosition )
			return "";
		return session.userName.substring( 0, prefixPosition );
	}

	/**
	 * Returns the name portion of the user-name.
	 * <p>
	 * The realm (from the proxy character on) is stripped along with the
	 * prefix.
	 * <p>
	 * If there is no user-name, an empty string is returned.
	 * 
	 * @return The name portion of the user-name.
	 */
	public final String getName()
	{
		// Skip this process if getUserName() returns null or an empty.
		String userName = session.userName;
		if ( userName == null || userName.length() == 0 )
			return "";
		// Strip the proxy if it exists.
		final int proxyPosition = session.userName.indexOf( packetContext.getProxyCharacter() );
		// With the same example characters, "pre/joe@corp" is cut to "pre/joe" here and then
		// returned as "joe". A name starting with the proxy character becomes "".
		if ( proxyPosition >= 0 )
			userName = userName.substring( 0, proxyPosition );
		// Strip everything up to and including the prefix character.
		final int prefixPosition = userName.indexOf( packetContext.getPrefixCharacter() );
		if ( prefixPosition < 0 ) // No prefix
			return userName;
		return userName.substring( prefixPosition + 1 );
	}

	/**
	 * Returns the User-Name's realm value. If no realm is specified an empty
	 * string is returned
	 * 
	 * @return realm string with case intact
	 */
	public final String getRealm()
	{
		int proxyPosition;

		if ( session.userName == null )
			return "";
		// Requires index > 0, so a name starting with the proxy character, such as "@corp", has no
		// realm. getName cuts at index >= 0.
		if ( ( proxyPosition = session.userName.indexOf( packetContext.getProxyCharacter() ) ) > 0 )
			return session.userName.substring( proxyPosition + 1 );
		return "";
	}

	/**
	 * Returns the original request packet authenticator.
	 * <p>
	 * <b>WARNING:DO NOT ALTER THE RETURNED BUFFER. SERIOUS COMPLICATIONS WILL
	 * OCCUR.</b>
	 * 
	 * @return byte [] containing the authenticator.
	 */
	public final byte[] getAuthenticator()
	{
		return session.requestAuthenticator;
	}

	/**
	 * Returns the request packet attributes.
	 * <p>
	 * 
	 * @return AttributeList that can be modified by the plugin.
	 */
	public final AttributeList getRequestAttributeList()
	{
		return session.requestAttributes;
	}

	/**
	 * Convenience method. Returns the Request packet attributes.
	 * <p>
	 * This is a shorthand for getRequestAttributeList().getAttributes().
	 * 
	 * @return array of request attributes.
	 */
	public final Attribute[] getRequestAttributes()
	{
		return session.requestAttributes.getAttributes();
	}

	/**
	 * Replaces the response packet's AttributeList.
	 */
	public final void setResponseAttributes( final AttributeList newList )
	{
		// Replaces the list outright; merged attributes from earlier appendResponseAttributes
		// calls are lost.
		responseAttributes = newList;
	}

	/**
	 * Merges the given attributes into the response AttributeList, creating
	 * it if needed.
	 * <p>
	 * 
	 * @return the response AttributeList.
	 */
	public final AttributeList appendResponseAttributes( final AttributeList prefilled )
	{
		// Creates the list on first use, so later calls keep merging into the same list.
		if ( responseAttributes == null )
			responseAttributes = new AttributeList();
		responseAttributes.mergeAttributes( prefilled );
		return responseAttributes;
	}

	/**
	 * Returns the current response AttributeList. The list may be null if
	 * none were added.
	 * <p>
	 * 
	 * @return AttributeList that can be modified by the plugin.
	 */
	public final AttributeList getResponseAttributeList()
	{

		return responseAttributes;
	}

	/**
	 * Convenience method. Replaces the response packet's entire attribute list.
	 * 
	 * @param newAttributeList
	 *            A new Attribute[] to send.
	 */
	public final void setResponseAttributes( final Attribute[] newAttributeList )
	{
		responseAttributes = new AttributeList( newAttributeList );
	}

	/**
	 * Decodes the specified field, such as the User-Password, for the
	 * current RADIUS session. Caller must take steps to insure the correct
	 * length.
	 * 
	 * @param encodedValue
	 *            Raw user-password to decrypt.
	 * @return The decoded bytes or null if the raw field was null.
	 */
	public final byte[] decode( final byte[] encodedValue )
	{
		if ( encodedValue == null )
			return null;
		// Uses the request authenticator, so the result only matches values the client encoded for
		// this request. Callers must pass a multiple of 16 bytes, as getDecodedUserPassword
		// checks.
		return RADIUSEncrypt.decrypt(
				encodedValue,
				session.nas.getSecret(),
				session.requestAuthenticator );
	}

	/**
	 * RADIUS-encodes a buffer to transmit, using the NAS secret and the
	 * request authenticator.
	 * 
	 * @param buffer
	 *            value to encrypt, normally a plaintext User-Password.
	 * @return RADIUS encrypted copy, or null if buffer was null.
	 */
	public final byte[] encode( final byte[] buffer )
	{
		if ( buffer == null )
			return null;
		// Uses the same secret and authenticator as decode.
		return RADIUSEncrypt.encrypt(
			 buffer,
		     session.nas.getSecret(),
		     session.requestAuthenticator );
	}

	/**
	 * Trims a byte array of padding to the last nonNUL byte.
	 * @param array the byte array to trim
	 * @return a trimmed byte array
	 */
	public final byte[] trim( final byte[] array )
	{
		return RADIUSEncrypt.trim( array );
	}

	/**
	 * Sets the response packet type.
	 * 
	 * @param responseType
	 *            The response packet type; only the low 8 bits are kept.
	 */
	public final void setResponseType( final int responseType )
	{
		// Example: 0x102 is stored as 0x02.
		this.responseType = responseType & 0xff;
	}

	/**
	 * Adds a proxy target to the server.
	 * 
	 * @throws RADIUSServerException
	 *             if errors occur when verifying the entry
	 */
	public final void addProxyTarget( final ProxyTarget newTarget )
			throws RADIUSServerException
	{
		packetContext.server.addProxyTarget( newTarget );
	}

	/**
	 * Removes a proxy target from the server.
	 * 
	 * @throws RADIUSServerException
	 *             if the removal fails.
	 */
	public final void removeProxyTarget( final String key )
			throws RADIUSServerException
	{
		packetContext.server.removeProxyTarget( key );
	}

	/**
	 * Returns the remote host address.
	 */
	public final InetAddress getSourceAddress()
	{
		// Comes from the received datagram, not from the NAS entry.
		return session.packet.getAddress();
	}

	/** Returns the host's name. */
	public final String getServerName()
	{
		// Returns the same field as getHostRealm.
		return packetContext.serverInfo.targetName;
	}

	/**
	 * Returns the port number the packet was received from.
	 */
	public final int getSourcePort()
	{
		return session.packet.getPort();
	}

	/**
	 * Returns the packet ID.
	 */
	public final int getMessageID()
	{
		return session.packetId;
	}

	/** Get the RADIUS server class instance. */
	public final RADIUSServer getRADIUSServer()
	{
		return packetContext.server;
	}

	/**
	 * Sends a client generated SNMP v2 trap.
	 * 
	 * @param message
	 *            A string to send.
	 */
	public final void sendV2Trap( final String message )
	{
		packetContext.server.sendSNMPTrap( message );
	}

	/** Returns the largest size packet that can be switched here. */
	public final int getMaximumPacketSize()
	{
		return packetContext.maxPacketSize;
	}

	/**
	 * Obtains the length of the proxy state list.
	 * 
	 * @return The byte length of the Proxy-State attributes plus the session's
	 *         proxy state attribute, if any.
	 */
	public final int getProxyStateAttributesLength()
	{
		// Attribute 33 is Proxy-State. The session's own proxy state attribute, when present, is
		// counted on top of the request's.
		final int proxyLength = getRequestAttributeList().getAttributeList( A.Proxy_State )
				.getSize();
		if ( session.proxyStateAttribute != null )
		{
			return proxyLength + session.proxyStateAttribute.getLength();
		}
		return proxyLength;
	}

	/** Obtains a list of realm names. */
	public final String[] getRealmList()
	{
		final ArrayList list = new ArrayList();
		// Copies the realm keys into a new array; later realm changes do not appear in it.
		for ( Enumeration enum1 = packetContext.realms.keys(); enum1.hasMoreElements(); )
			list.add( enum1.nextElement() );
		final Object[] a = list.toArray();
		final String[] s = new String[a.length];
		System.arraycopy( a, 0, s, 0, a.length );
		return s;
	}

	/**
	 * Returns information about a realm. See the class Realm.
	 * 
	 * @param realmName
	 *            Realm to locate.
	 * @return realm information.
	 */
	public final Realm getRealmInfo( final String realmName )
			throws RADIUSServerException
	{
		// A new Realm is built on each call from the shared realm table.
		return new Realm( packetContext.realms, realmName );
	}

	/**
	 * Controls whether proxy-id values are translated for this session.
	 * 
	 * @param onOff
	 *            If <b>true</b>, the proxy-id values are translated.
	 */
	public final void translateProxyId( final boolean onOff )
	{
		session.rewriteAttributes = onOff;
	}

	/** Returns the host's realm. */
	public final String getHostRealm()
	{
		// Same value as getServerName; the server's target name doubles as its realm.
		return packetContext.serverInfo.targetName;
	}

	/**
	 * Returns a registered module instance.
	 * 
	 * @throws RADIUSServerException
	 *             if it was unable to locate the specified module.
	 */
	public final Object getModule( String targetName, Object defaultValue )
			throws RADIUSServerException
	{
		return packetContext.module.getInstance( targetName, defaultValue );
	}

	/**
	 * Tests whether an accounting-related packet is being processed.
	 * @return if true the packet is accounting-related
	 */
	public final boolean fromAccountingPort(  )
	{
		return session.packetType.isAccounting();
	}

	/**
	 * Tests whether an authentication-related packet is being processed.
	 * @return if true the packet is authentication-related
	 */
	public final boolean fromAuthenticationPort()
	{
		return session.packetType.isAuthentication();
	}

	/**
	 * Inserts or replaces a state object for the RADIUS session.
	 * 
	 * @param key
	 *            The key of the state object.
	 * @param value
	 *            The object to store.
	 */
	public void setStateObject( final byte key, final Object value )
	{
		session.persistentState.addStateObject( key, value );
	}

	/**
	 * Returns the state object stored under the given key, after decoding the
	 * state from the request attributes.
	 * 
	 * @param key
	 *            A byte key that was used in setStateObject(...).
	 * @return Object or null if not found
	 */
	public Object getStateObject( byte key )
	{
		// Decodes the state from the request attributes on every call before looking up the key.
		session.persistentState.decodeState( session.requestAttributes );
		return session.persistentState.getStateObject( key );
	}

	/** Returns a list of proxy targets */
	public final ProxyTarget[] getProxyTargets()
	{
		final ArrayList list = new ArrayList();
		for ( Enumeration enum1 = packetContext.realms.elements(); enum1.hasMoreElements(); )
			list.add( enum1.nextElement() );
		// Snapshot of the realm table's values, which are read here as ProxyTarget.
		return (ProxyTarget[]) list.toArray( new ProxyTarget[0] );
	}

	/**
	 * Obtains the specified proxy target by realm or synonym name.
	 * No match returns null.
	 */
	public final ProxyTarget getProxyTargetByRealm( String realm )
	{
		// Null is treated as "", so it matches a target named "" or one with an empty synonym.
		if ( realm == null )
			realm = "";
		final Set set = packetContext.realms.entrySet();
		for ( Iterator i = set.iterator(); i.hasNext(); )
		{
			// The first match in the table's iteration order wins, whether it matched by name or
			// by synonym.
			ProxyTarget client = (ProxyTarget) ( (Map.Entry) i.next() ).getValue();
			if ( client.targetName.equals( realm ) || client.containsSynonym( realm ) )
				return client;
		}
		return null;
	}

	/**
	 * Returns an initialized proxy client for this packet.
	 * 
	 * @return the ProxyClient.
	 */
	public final ProxyClient getProxyClient( boolean assignedByProfile, int targetCode,
			AttributeList proxyList, Object proxyKey ) throws RADIUSServerException,
			AccessDropException
	{
		final ProxyClient client = new ProxyClient( this );
		// If initialize throws, the exception propagates and no client is returned.
		client.initialize( assignedByProfile, targetCode, proxyList, proxyKey );
		return client;
	}
}
