/*
 * HMAC-MD5 (RFC 2104) for the Message-Authenticator attribute, over javax.crypto.Mac.
 */
package com.calvilin.radserver3.radutil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HMAC_MD5 {

	private final Mac mac;

	private HMAC_MD5(Mac mac) {
		this.mac = mac;
	}

	public static HMAC_MD5 get() {
		try {
			return new HMAC_MD5(Mac.getInstance("HmacMD5"));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("HmacMD5 is not available: " + e.getMessage());
		}
	}

	/**
	 * Keys the MAC with the key's raw bytes, whatever algorithm name the key carries.
	 */
	public void init(Key key) throws InvalidKeyException {
		byte[] raw = key.getEncoded();
		if (raw == null)
			throw new InvalidKeyException("Key has no raw encoding");
		mac.init(new SecretKeySpec(raw, "HmacMD5"));
	}

	public byte[] doFinal(byte[] data) {
		return mac.doFinal(data);
	}

}
