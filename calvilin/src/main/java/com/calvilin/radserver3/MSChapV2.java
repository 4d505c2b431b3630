/*
 * MS-CHAP version 2 and MPPE key derivation (RFC 2759, RFC 3079): the LAN Manager password hash,
 * the master key made from the hash of the NT password hash and the NT response, and the
 * asymmetric send and receive start keys derived from it for each side.
 */
package com.calvilin.radserver3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MS-CHAP version 2 hashes and MPPE keys.
 */
public class MSChapV2 extends MSChap {
	private static final byte[] MAGIC1 = ascii("This is the MPPE Master Key");
	private static final byte[] MAGIC2 = ascii("On the client side, this is the send key; "
			+ "on the server side, it is the receive key.");
	private static final byte[] MAGIC3 = ascii("On the client side, this is the receive key; "
			+ "on the server side, it is the send key.");
	private static final byte[] LM_MAGIC = ascii("KGS!@#$%");
	private static final byte[] SHS_PAD1 = new byte[40];
	private static final byte[] SHS_PAD2 = new byte[40];

	static {
		java.util.Arrays.fill(SHS_PAD2, (byte) 0xf2);
	}

	public MSChapV2() throws RADIUSException {
		super();
	}

	/**
	 * @param password The password (OEM characters); it is upper-cased and cut or padded to 14
	 *                 bytes.
	 * @return The 16-byte LAN Manager password hash.
	 * @throws RADIUSException If DES is not available.
	 */
	public byte[] LmPasswordHash(byte[] password) throws RADIUSException {
		byte[] upper = new String(password, StandardCharsets.ISO_8859_1).toUpperCase()
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] pwd = new byte[14];
		System.arraycopy(upper, 0, pwd, 0, Math.min(14, upper.length));
		byte[] hash = new byte[16];
		System.arraycopy(DesEncrypt(LM_MAGIC, pwd, 0), 0, hash, 0, 8);
		System.arraycopy(DesEncrypt(LM_MAGIC, pwd, 7), 0, hash, 8, 8);
		return hash;
	}

	/**
	 * @param passwordHashHash The hash of the NT password hash.
	 * @param ntResponse The 24-byte NT response.
	 * @return The 16-byte master key.
	 */
	public byte[] getMasterKey(byte[] passwordHashHash, byte[] ntResponse) throws RADIUSException {
		MessageDigest sha = sha1();
		sha.update(passwordHashHash, 0, 16);
		sha.update(ntResponse, 0, 24);
		sha.update(MAGIC1);
		byte[] masterKey = new byte[16];
		System.arraycopy(sha.digest(), 0, masterKey, 0, 16);
		return masterKey;
	}

	/**
	 * @param masterKey The master key (see getMasterKey).
	 * @param sessionKeyLength 8 for 40- and 56-bit keys, 16 for 128-bit keys.
	 * @param isSend true for the send key, false for the receive key.
	 * @param isServer true on the server side, false on the client side.
	 * @return The start key of sessionKeyLength bytes.
	 */
	public byte[] getAsymmetricStartKey(byte[] masterKey, int sessionKeyLength, boolean isSend, boolean isServer)
			throws RADIUSException {
		MessageDigest sha = sha1();
		sha.update(masterKey, 0, 16);
		sha.update(SHS_PAD1);
		sha.update(isSend == isServer ? MAGIC3 : MAGIC2);
		sha.update(SHS_PAD2);
		byte[] key = new byte[sessionKeyLength];
		System.arraycopy(sha.digest(), 0, key, 0, sessionKeyLength);
		return key;
	}

	private static MessageDigest sha1() throws RADIUSException {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RADIUSException(e.toString());
		}
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
