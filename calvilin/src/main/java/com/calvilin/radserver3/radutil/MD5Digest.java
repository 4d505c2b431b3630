/*
 * Hands out a fresh MD5 MessageDigest for each call, so callers never share digest state.
 */
package com.calvilin.radserver3.radutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Digest {

	private MD5Digest() {
	}

	public static MessageDigest get() {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to supply MD5.
			throw new IllegalStateException("MD5 is not available: " + e.getMessage());
		}
	}
}
