/*
 * Extends the shared EAP state with the random challenge EAPMD5Auth issues and later hashes.
 */
package com.calvilin.radserver3.eap;

final public class EAPMD5State extends EAPState {
	public byte[] challenge;
}
