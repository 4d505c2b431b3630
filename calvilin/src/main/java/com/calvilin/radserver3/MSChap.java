/*
 * MS-CHAP version 1 primitives (RFC 2433): the NT password hash (MD4 of the Unicode password),
 * its hash, the 24-byte challenge response made by DES-encrypting an 8-byte challenge under three
 * keys cut from the zero-padded hash, and random 8-byte challenges. LEAP uses them on both sides.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.RadRand;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MS-CHAP (version 1) hashes and responses.
 */
public class MSChap {
	/**
	 * Starts the random source used by createChallenge.
	 * @throws RADIUSException If the random source cannot be started.
	 */
	public MSChap() throws RADIUSException {
		RadRand.start();
	}

	/**
	 * Converts a password to Unicode (UTF-16, little-endian), as the NT hash expects.
	 * @param password The password as UTF-8 bytes.
	 */
	public byte[] toUnicode(byte[] password) {
		return new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * @param unicodePassword The password in Unicode (see toUnicode).
	 * @return The 16-byte MD4 hash of the password.
	 */
	public byte[] NtPasswordHash(byte[] unicodePassword) {
		return md4(unicodePassword);
	}

	/**
	 * @return The 16-byte MD4 hash of the NT password hash.
	 */
	public byte[] HashNtPasswordHash(byte[] passwordHash) {
		return md4(passwordHash);
	}

	/**
	 * Computes the 24-byte response to an 8-byte challenge.
	 * @param challenge The 8-byte challenge.
	 * @param passwordHash The 16-byte key (an NT password hash or its hash).
	 * @throws RADIUSException If DES is not available.
	 */
	public byte[] ChallengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException {
		byte[] zPasswordHash = new byte[21];
		System.arraycopy(passwordHash, 0, zPasswordHash, 0, 16);
		byte[] response = new byte[24];
		for (int i = 0; i < 3; i++)
			System.arraycopy(DesEncrypt(challenge, zPasswordHash, 7 * i), 0, response, 8 * i, 8);
		return response;
	}

	/**
	 * Computes the NT response to a challenge.
	 * @param challenge The 8-byte challenge.
	 * @param password The password, or its 16-byte NT hash when ntHash is true.
	 * @param ntHash true if password is already the NT password hash.
	 * @throws RADIUSException If DES is not available.
	 */
	public byte[] NtChallengeResponse(byte[] challenge, byte[] password, boolean ntHash) throws RADIUSException {
		byte[] passwordHash = ntHash ? password : NtPasswordHash(toUnicode(password));
		return ChallengeResponse(challenge, passwordHash);
	}

	/**
	 * @return A random 8-byte challenge.
	 */
	public byte[] createChallenge() {
		return RadRand.nextBytes(new byte[8]);
	}

	/**
	 * DES-encrypts one 8-byte block with the 7-byte key at keyOffset, spread to 8 bytes.
	 */
	protected final byte[] DesEncrypt(byte[] clear, byte[] key7, int keyOffset) throws RADIUSException {
		byte[] key = new byte[8];
		int bits = 0;
		int count = 0;
		int k = 0;
		for (int i = 0; i < 7; i++) {
			bits = (bits << 8) | (key7[keyOffset + i] & 0xff);
			count += 8;
			while (count >= 7) {
				count -= 7;
				key[k++] = (byte) (((bits >> count) & 0x7f) << 1);
			}
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(clear, 0, 8);
		} catch (GeneralSecurityException e) {
			throw new RADIUSException(e.toString());
		}
	}

	private static byte[] md4(byte[] data) {
		MD4Digest md4 = new MD4Digest();
		md4.update(data, 0, data.length);
		byte[] hash = new byte[16];
		md4.doFinal(hash, 0);
		return hash;
	}
}
