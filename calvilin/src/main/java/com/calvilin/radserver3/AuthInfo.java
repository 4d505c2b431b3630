/*
 * The AccessImpl's view of one Access-Request. It starts as an Access-Accept; the handler may
 * change the answer and add response attributes. eapInfo is set when the request carries EAP.
 */
package com.calvilin.radserver3;

/**
 * Describes the Access-Request being authenticated.
 */
public final class AuthInfo extends PacketInfo
{
	/** The EAP packet of the request, or null when it has no EAP-Message. */
	public EAPInfo eapInfo;

	AuthInfo( RADIUSSession session, ServerContext packetContext )
	{
		super( session, packetContext );
		setAccessAccept();
	}

	public final void setAccessAccept()
	{
		setResponseType( 2 );
	}

	public final void setAccessChallenge()
	{
		setResponseType( 11 );
	}

	/**
	 * Keeps an object for the next request of this conversation (sent back in the State attribute).
	 */
	public final void setStateObject( final Object value )
	{
		setStateObject( AUTH_STATE_OBJECT, value );
	}

	/** Returns the object kept by setStateObject in an earlier request, or null. */
	public final Object getStateObject()
	{
		return getStateObject( AUTH_STATE_OBJECT );
	}
}
