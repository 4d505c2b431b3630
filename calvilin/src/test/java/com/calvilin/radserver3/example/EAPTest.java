/*
 * Runs a RADIUS server on loopback whose AccessImpl checks users against a fixed table (bob and
 * eve) and drives EAP-MD5 and LEAP exchanges against it. Each test builds raw EAP packets, sends
 * them with send, and reads the reply's EAP-Message with eap. The State from each reply is kept in
 * the field state and echoed in the next request, so the steps within a test must follow the
 * protocol order. The server wrapper also records the LEAP session key it issues, so the test can
 * compare it with the client module's key.
 */
package com.calvilin.radserver3.example;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSEncrypt;
import com.calvilin.radserver3.auth.LoopbackServer;
import com.calvilin.radserver3.module.LEAPCLIENT;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EAP-MD5 and LEAP through the example's AccessImpl over UDP on loopback. */
class EAPTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static LoopbackServer stand;
	/** The LEAP session key the server put in its last Access-Accept, decoded on the server side. */
	static volatile byte[] serverKey;
	/**
	 * JUnit creates a new instance for each test method by default, so every test starts with no
	 * State attribute.
	 */
	AttributeList state = new AttributeList();

	@BeforeAll
	static void start() throws Exception {
		AccessImpl users = new ExampleServer.Users(Map.of("bob", "secret1", "eve", "secret2"));
		stand = new LoopbackServer(new AccessImpl() {
			public void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException {
				users.authenticate(info);
				// Only a reply holding exactly one vendor 9, type 1 attribute updates serverKey;
				// otherwise the previous value stays.
				Attribute[] key = info.getResponseAttributeList().getVendorSpecific(9, 1);
				if (key.length == 1) {
					byte[] v = key[0].getAttributeData();
					serverKey = RADIUSEncrypt.saltDecode(Arrays.copyOfRange(v, 17, v.length), info.getSecret(), info.getAuthenticator());
				}
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		stand.server.stopServer();
	}

	static RADIUSClient client(int timeout) throws Exception {
		return new RADIUSClient(LOOPBACK, stand.port, "testing123".getBytes(), timeout);
	}

	@Test
	void md5RightPasswordAcceptedWrongRejected() throws Exception {
		RADIUSClient c = client(3000);
		// An empty EAP-Message opens the exchange: 11 is Access-Challenge, carrying an EAP Request
		// (code 1) with identifier 0, length 5, type 1 (Identity).
		assertEquals(11, send(c, "bob", new byte[0]));
		byte[] identityRequest = eap(c);
		assertArrayEquals(new byte[] {1, 0, 0, 5, 1}, identityRequest);
		// identifier 255 wraps to 0 in the challenge
		byte[] challenge = challenge(c, "bob", 255);
		assertEquals(0, challenge[1]);
		assertEquals(2, send(c, "bob", md5Response(challenge, "secret1")));
		assertArrayEquals(new byte[] {3, 0, 0, 4}, eap(c));

		// An Identity with identifier 7 yields a challenge with identifier 8, so the Failure (code
		// 4) sent with Access-Reject (3) carries 8.
		assertEquals(3, send(c, "bob", md5Response(challenge(c, "bob", 7), "wrong")));
		assertArrayEquals(new byte[] {4, 8, 0, 4}, eap(c));
	}

	@Test
	void md5ResponseUnderAnotherNameIsDropped() throws Exception {
		RADIUSClient c = client(700);
		byte[] challenge = challenge(c, "bob", 1);
		// The response is correct for eve but sent with bob's State, and the server sends nothing
		// back, so the 700 ms receive fails.
		assertThrows(ClientReceiveException.class, () -> send(c, "eve", md5Response(challenge, "secret2")));
	}

	@Test
	void leapClientModuleGetsTheServersSessionKey() throws Exception {
		RADIUSClient c = client(3000);
		LEAPCLIENT leap = (LEAPCLIENT) stand.server.getModuleInstance("leapclient", c);
		leap.setUserName("bob");
		leap.setPassword("secret1".getBytes());
		// Cleared first, so the comparison below cannot pass on a key left over from an earlier
		// test.
		serverKey = null;
		assertTrue(leap.authenticate());
		assertEquals(16, leap.getSessionKey().length);
		assertArrayEquals(serverKey, leap.getSessionKey());

		leap.setPassword("wrong".getBytes());
		assertFalse(leap.authenticate());
		assertEquals(4, c.getAttributes().getBinaryAttribute(79)[0], "Access-Reject carries the EAP-Failure");
	}

	@Test
	void md5UnknownUserRejectedWithFailure() throws Exception {
		RADIUSClient c = client(3000);
		assertEquals(3, send(c, "carol", identity("carol", 9)));
		assertArrayEquals(new byte[] {4, 9, 0, 4}, eap(c));
	}

	/** The EAP Identity response of user with the identifier id. */
	static byte[] identity(String user, int id) {
		// Layout is code 2, identifier, a two-byte length, type 1, then the name; "bob" gives 8
		// bytes with 8 in byte 3.
		byte[] name = user.getBytes();
		byte[] identity = new byte[5 + name.length];
		identity[0] = 2;
		identity[1] = (byte) id;
		identity[3] = (byte) identity.length;
		identity[4] = 1;
		System.arraycopy(name, 0, identity, 5, name.length);
		return identity;
	}

	/** Identity response with the identifier id, then the MD5 challenge's EAP packet. */
	byte[] challenge(RADIUSClient c, String user, int id) throws Exception {
		assertEquals(11, send(c, user, identity(user, id)));
		byte[] request = eap(c);
		assertEquals(4, request[4], "MD5-Challenge");
		return request;
	}

	static byte[] md5Response(byte[] challenge, String password) throws Exception {
		// The digest covers the identifier byte, the password and the challenge value, whose
		// length is in byte 5 and whose bytes start at 6.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(challenge[1]);
		md5.update(password.getBytes());
		md5.update(challenge, 6, challenge[5]);
		byte[] r = new byte[22];
		r[0] = 2;
		r[1] = challenge[1];
		r[3] = 22;
		r[4] = 4;
		r[5] = 16;
		System.arraycopy(md5.digest(), 0, r, 6, 16);
		return r;
	}

	/** Sends User-Name, the EAP packet, the last State and a Message-Authenticator; returns the reply code. */
	int send(RADIUSClient c, String user, byte[] eap) throws Exception {
		AttributeList l = new AttributeList(state);
		l.addAttribute(1, user);
		l.addAttribute(79, eap);
		l.addAttribute(80, new byte[16]);
		int code = c.authenticate(l);
		// Keeps only this reply's State; a reply without one leaves the next request with no
		// State.
		state = new AttributeList(c.getAttributes().getAttributeArray(24));
		return code;
	}

	static byte[] eap(RADIUSClient c) {
		return c.getAttributes().getBinaryAttribute(79);
	}
}
