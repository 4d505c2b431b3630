/*
 * A cipher over whole packets, for links where the RADIUS datagrams themselves are enciphered.
 */
package com.calvilin.radserver3;

/**
 * Deciphers every received packet and enciphers every packet sent.
 */
public abstract class EncryptImpl {

	/** Returns the plain RADIUS packet, exactly as long as the packet. */
	public abstract byte[] decrypt(byte[] data);

	/**
	 * Returns the enciphered packet to send.
	 * @param hasProxyState true when the packet carries a Proxy-State attribute
	 */
	public abstract byte[] encrypt(byte[] packet, boolean hasProxyState);
}
