/*
 * Checks MSChapV2 hashes, challenge responses and key derivation against fixed vectors, and that
 * MPPEServer's encoded MS-CHAPv2 keys salt-decode to the expected start keys while its EAP-TLS
 * keys stay as given.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.calvilin.radserver3.radutil.Util;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class MSChapTest {
	static final HexFormat HEX = HexFormat.of();
	static final byte[] PASSWORD = Util.toUTF8("clientPass");
	static final byte[] CHALLENGE = HEX.parseHex("D02E4386BCE91226");
	static final byte[] PASSWORD_HASH = HEX.parseHex("444538ACA1D5C71E2B88E081E5788586");
	static final byte[] NT_RESPONSE = HEX.parseHex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF");
	static final byte[] MASTER_KEY = HEX.parseHex("FD982C0A01EF01EEF23CFF82CD8C8057");
	static final byte[] SEND_START_KEY_128 = HEX.parseHex("8BFBD3B1DC1AC5A1A118CB153F56DCCB");

	/** RFC 2759 section 9.2 and RFC 3079 section 3.5. */
	@Test
	void rfcVectors() throws Exception {
		MSChapV2 chap = new MSChapV2();
		// The password is converted with toUnicode before hashing.
		assertArrayEquals(PASSWORD_HASH, chap.NtPasswordHash(chap.toUnicode(PASSWORD)));
		byte[] hashHash = chap.HashNtPasswordHash(PASSWORD_HASH);
		assertArrayEquals(HEX.parseHex("41C00C584BD2D91C4017A2A12FA59F3F"), hashHash);
		assertArrayEquals(NT_RESPONSE, chap.ChallengeResponse(CHALLENGE, PASSWORD_HASH));
		// The last argument tells whether the third is a plain password or its hash; both paths
		// must give the same response.
		assertArrayEquals(NT_RESPONSE, chap.NtChallengeResponse(CHALLENGE, PASSWORD, false));
		assertArrayEquals(NT_RESPONSE, chap.NtChallengeResponse(CHALLENGE, PASSWORD_HASH, true));
		// The master key is derived from the hash of the password hash and the NT response.
		assertArrayEquals(MASTER_KEY, chap.getMasterKey(hashHash, NT_RESPONSE));
		assertArrayEquals(SEND_START_KEY_128, chap.getAsymmetricStartKey(MASTER_KEY, 16, true, true));
		// the server's send key is the client's receive key
		assertArrayEquals(SEND_START_KEY_128, chap.getAsymmetricStartKey(MASTER_KEY, 16, false, false));
		// Asking for 8 bytes returns the first 8 bytes of the 16-byte key.
		assertArrayEquals(HEX.parseHex("8BFBD3B1DC1AC5A1"), chap.getAsymmetricStartKey(MASTER_KEY, 8, true, true));
		assertArrayEquals(HEX.parseHex("E5991052A854EFB93B16FA52F622F879"), chap.LmPasswordHash(Util.toUTF8("password")));
	}

	@Test
	void mppeKeysDecodeBack() throws Exception {
		byte[] msChap2Response = new byte[50];
		// The NT response is placed at offset 26 of a 50-byte response value; the other bytes stay
		// zero.
		System.arraycopy(NT_RESPONSE, 0, msChap2Response, 26, 24);
		VendorSpecific ms = new VendorSpecific(311);
		ms.addAttribute(25, msChap2Response);
		AttributeList request = new AttributeList();
		request.addAttribute(ms.getAttribute());
		byte[] secret = Util.toUTF8("testing123");
		// The secret and this authenticator must be the same on encoding and decoding, or
		// saltDecode yields other bytes.
		byte[] auth = HEX.parseHex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

		MPPEServer mppe = new MPPEServer();
		VendorSpecific[] keys = mppe.encode(mppe.createV2MPPEKeys(PASSWORD, false, MPPEServer.KEY_128, request), secret, auth);
		AttributeList reply = new AttributeList();
		for (VendorSpecific k : keys) reply.addAttribute(k.getAttribute());
		// Vendor attribute 16 carries the send start key once salt-decoded.
		assertArrayEquals(SEND_START_KEY_128, RADIUSEncrypt.saltDecode(reply.getVendorSpecific(311, 16)[0].getAttributeData(), secret, auth));
		// The expected key for attribute 17 is derived with the second flag false.
		byte[] recv = new MSChapV2().getAsymmetricStartKey(MASTER_KEY, 16, true, false);
		assertArrayEquals(recv, RADIUSEncrypt.saltDecode(reply.getVendorSpecific(311, 17)[0].getAttributeData(), secret, auth));

		// EAP-TLS keys: each attribute keeps its own key
		VendorSpecific[] tls = mppe.createTLSMPPEKeys(recv, SEND_START_KEY_128);
		assertArrayEquals(recv, tls[0].getAttributes()[0].getAttributeData());
		assertArrayEquals(SEND_START_KEY_128, tls[1].getAttributes()[0].getAttributeData());
	}
}
