/*
 * Holds one RADIUS client's address, shared secret, optional identifier, CoA and Disconnect
 * permissions, and the vendor-specific tags it may send longer than 255 bytes. Every constructor
 * fills the text address and encodes the secret to bytes at once, so getSecret only re-encodes
 * when an instance was built empty. NASList owns refCount and keys entries by NASAddress. equals
 * and hashCode use only the address and the secret, and both equals and verify may set a null
 * identifier to "Undefined" as a side effect.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;

/**
 * Holds a NAS IP Address and Identifier string. Sometimes referred to as the
 * RADIUS client.
 */
public class NAS
{
	/**
	 * Key under which NASList stores and finds this entry. The no-argument constructor leaves it
	 * null, and verify then rejects the entry.
	 */
	public InetAddress		NASAddress;
	public String			NASIdentifier;
	/**
	 * Set only by the four-argument constructor; the other constructors leave it false.
	 */
	public boolean			NASIdEnforced;
	/**
	 * Dotted text form from getHostAddress, filled once by the constructors and not updated if
	 * NASAddress is later reassigned.
	 */
	public String			NAS_Address;
	public String			secret;
	
	/**
	 * Cached UTF-8 form of secret, built once by getSecret. After it is built, assigning a new
	 * string to secret does not change what getSecret returns.
	 */
	private byte[]			secretBytes;
	/**
	 * Managed by NASList: set to 1 on first add, raised for each add of the same address, and the
	 * entry leaves the list when releaseNAS brings it to 0.
	 */
	protected int			refCount;
	private boolean			disconnectAllowed;
	private boolean			coaAllowed;
	/**
	 * Starts empty, so hasLongVendorSpecificTags returns false until a tag is added.
	 */
	private int[]	longVendorSpecificTags	= new int[0];

	/**
	 * Leaves every field null. NASList.addNAS will throw from verify until NASAddress and secret
	 * are assigned.
	 */
	public NAS()
    {
    
    }
	/**
	 * Creates a NAS entry with a known Address, Identifier string and secret.
	 * Note: A null secret is treated as a zero length secret. Null in Address,
	 * however, is invalid and will cause the creation to fail.
	 * 
	 * @param Address
	 * @param Identifier
	 * @param Secret
	 * @param IdMatch
	 *            true for mutually matched ID
	 */
    public NAS( final InetAddress Address, final String Identifier,
        String Secret, final boolean IdMatch )
	{
		NASAddress = Address;
        // A null Address throws NullPointerException here, which is how construction fails for it.
        NAS_Address = NASAddress.getHostAddress();
		NASIdentifier = Identifier;
		if ( Secret == null )
			Secret = "";
		secret = Secret;
		NASIdEnforced = IdMatch;
		// Encodes the secret now, so later reads of secretBytes are already filled.
		getSecret(); // Lazy initialization of secretBytes.
    }

    /**
     * NASIdentifier stays null here. NASList replaces it with "" when the entry is added.
     */
    public NAS( final InetAddress Address, String Secret )
	{
		NASAddress = Address;
        NAS_Address = NASAddress.getHostAddress();
		if ( Secret == null )
			Secret = "";
		secret = Secret;
		getSecret(); // Lazy initialization of secretBytes.
    }

    public NAS( final InetAddress Address, final String Identifier,
        String Secret )
	{
		NASAddress = Address;
        NAS_Address = NASAddress.getHostAddress();
		if ( Secret == null )
			Secret = "";
		secret = Secret;
		NASIdentifier = Identifier;
		getSecret(); // Lazy initialization of secretBytes.
    }

	/**
	 * Enables/Disables the CoA-Request type.
	 * 
	 * @param enable
	 *            <b>true</b> to enable CoA-Requests for this NAS.
	 */
	public final void enableCoARequests( boolean enable )
	{
		coaAllowed = enable;
	}

	/**
	 * Enables/Disables the Disconnect-Message type.
	 * 
	 * @param enable
	 *            <b>true</b> to enable Disconnect-Messages for this NAS.
	 */
	public final void enableDMRequests( boolean enable )
	{
		disconnectAllowed = enable;
	}

	/**
	 * Tests if CoA-Requests are enabled.
	 * 
	 * @return <b>true</b> if CoA-Requests are enabled for this NAS.
	 */
	public final boolean allowCoARequests()
	{
		return coaAllowed;
	}

	/**
	 * Tests if Disconnect-Messages are enabled.
	 * 
	 * @return <b>true</b> if Disconnect-Messages are enabled for this NAS.
	 */
	public final boolean allowDisconnectRequests()
	{
		return disconnectAllowed;
	}

	/**
	 * Records a vendor specific tag that, for this NAS, is allowed to exceed
	 * 255 bytes.
	 * 
	 * @param tag
	 *            The tag that will be accepted if <u>greater</u> than 255 bytes.
	 */
	public final synchronized void addLongVendorSpecificTags( final int tag )
	{
		// The array is replaced with a copy one element longer. A tag is not checked for
		// duplicates, but a repeated tag does not change lookup results.
		final int[]	old = longVendorSpecificTags;

		longVendorSpecificTags = new int[old.length + 1];
		System.arraycopy( old, 0, longVendorSpecificTags, 0, old.length );
		longVendorSpecificTags[old.length] = tag;
	}

	/**
	 * Tests if the specified tag is allowed to exceed 255 bytes
	 * 
	 * @param tag
	 *            The tag being tested.
	 * @return <b>true</b> if the tag is allowed to exceed 255 bytes.
	 */
	public final boolean hasLongVendorSpecificTags( final int tag )
	{
		// Linear scan; lists are expected to hold few tags.
		for ( int i = 0; i < longVendorSpecificTags.length; i++ )
			if ( longVendorSpecificTags[i] == tag )
				return true;
		return false;
	}

	/**
	 * Returns the NAS Identifier Attribute value.
	 * 
	 * @return the NAS Identifier attribute value.
	 */
	public final String getIdentifier()
	{
		return NASIdentifier;
	}

	/**
	 * Returns the NAS IP address.
	 * 
	 * @return the NAS IP address.
	 */
	public final InetAddress getAddress()
	{
		return NASAddress;
	}

	/**
	 * Returns the NAS Secret in bytes. The UTF-8 encoding is assumed.
	 * <p>
	 * A null secret is treated as an empty one.
	 * 
	 * @return the NAS Secret in bytes.
	 */
	public final byte[] getSecret()
	{
		// Lazy path, taken only when no constructor ran getSecret or when secretBytes was never
		// set.
		if ( secretBytes == null )
		{
			if ( secret == null )
				secret = "";
			secretBytes = Util.toUTF8( secret );
		}
		return secretBytes;
	}

	/**
	 * Verifies that the fields are nonnull.
	 * <p>
	 * Throws an exception naming the bad field if the NAS is corrupted.
	 * 
	 * @return True if no errors found.
	 * @exception RADIUSServerException
	 *                Field data was null (invalid).
	 */
	public final boolean verify() throws RADIUSServerException
	{
		if ( NASAddress == null )
			throw new RADIUSServerException( "NASaddress field is null" );
		if ( secret == null )
			throw new RADIUSServerException( "Secret field is null" );
		// Ensures secretBytes is filled before the entry is used for packet work.
		getSecret();
		// verify changes the entry here, so equals, which calls verify, can replace a null
		// identifier with "Undefined".
		if ( NASIdentifier == null )
			NASIdentifier = "Undefined";
		return true;
	}

	/**
	 * Returns a human readable string describing this entry.
	 * 
	 * @return Description of this NAS.
	 */
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "Address: " ).append( NASAddress.getHostAddress() );
		sb.append( ", " );
		// Needs a non-null identifier. Entries added through NASList get "" when none was given,
		// and that prints as "None, ".
		if ( NASIdentifier.equals( "" ) )
			sb.append( "None, " );
		else
			sb.append( NASIdentifier );
		sb.append( ", " );
		// The shared secret is masked.
		sb.append( "Secret '****'" );
		// The printed hash is the same value that NASList.findNASByHash matches on.
		sb.append( ", #" ).append( Integer.toHexString( this.hashCode() ) );
		sb.append( ", DisconnectReq " ).append( disconnectAllowed );
		sb.append( ", CoAReq " ).append( coaAllowed );
		return sb.toString();
	}

	/**
	 * Test for object equality.
	 * 
	 * @param object
	 *            The NAS object being compared. Must be != null.
	 */
	public final boolean equals( final Object object )
	{
		// Both sides must pass verify. If either has a null address or secret, the result is false
		// rather than an exception.
		final NAS target = (NAS) object;

		try
		{
			// Must insure, before operating, that the objects are valid.
			if ( !target.verify() )
				return false;
			if ( !this.verify() )
				return false;
		}
		catch ( final RADIUSServerException e )
		{
			return false;
		}
        // Identifier, permissions and long-tag list are ignored, so two entries with the same
        // address and secret are equal.
        return target.NASAddress.equals( NASAddress ) && target.secret.equals( secret );
	}

	/**
	 * Returns the hashcode for the NAS entry. hash = Address.hashCode() ^
	 * secret.hashCode();
	 */
	public final int hashCode()
	{
		// XOR of the two hashes keeps hashCode consistent with equals, which compares the same two
		// fields.
		return NASAddress.hashCode() ^ secret.hashCode();
    }
}
