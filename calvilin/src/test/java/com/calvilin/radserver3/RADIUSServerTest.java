/*
 * Starts ExampleServer on four free loopback ports and checks authentication, accounting, restart
 * and RADIUSClient end to end. It also holds the static packet helpers that the other test classes
 * import. Packets are put together from header, authenticator and type-length-value attributes
 * with packet, attr and concat. The signing helpers use md5 and hmac with SECRET, so they suit
 * only servers whose NAS has secret testing123.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.radserver3.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example server's jobs over UDP on loopback; packets are built and checked here byte by byte. */
class RADIUSServerTest {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final byte[] SECRET = "testing123".getBytes();
	static RADIUSServer server;
	static int[] ports;

	@BeforeAll
	static void start() throws Exception {
		server = startExample(ports = freePorts());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stopServer();
	}

	static int[] freePorts() throws IOException {
		int[] p = new int[4];
		DatagramSocket[] s = new DatagramSocket[4];
		// All four sockets stay bound until each port is read, so the ports differ. By
		// startExample's order they are authentication, accounting, DM/CoA and SNMP.
		for (int i = 0; i < 4; i++) p[i] = (s[i] = new DatagramSocket(0, LOOPBACK)).getLocalPort();
		for (DatagramSocket d : s) d.close();
		return p;
	}

	/** Authentication, accounting, DM/CoA and SNMP on the given ports, NAS 127.0.0.1, user bob. */
	static RADIUSServer startExample(int[] p) throws Exception {
		return ExampleServer.start(p[0], p[1], p[2], p[3], LOOPBACK, "testing123", Map.of("bob", "secret1"));
	}

	@Test
	void rightPasswordIsAcceptedWithAuthenticators() throws Exception {
		byte[] ra = random16();
		byte[] reply = send(LOOPBACK, ports[0], accessRequest(7, ra, "secret1", false), 3000);
		assertEquals(2, reply[0]);
		assertEquals(7, reply[1]);
		assertTrue(responseAuthenticatorOk(reply, ra));
		// No Message-Authenticator in the request, none in the Accept.
		assertEquals(-1, find(reply, 80));

		reply = send(LOOPBACK, ports[0], accessRequest(8, ra = random16(), "secret1", true), 3000);
		assertEquals(2, reply[0]);
		assertTrue(responseAuthenticatorOk(reply, ra));
		int ma = find(reply, 80);
		assertTrue(ma > 0, "Message-Authenticator in the Accept");
		byte[] copy = reply.clone();
		// The Accept's Message-Authenticator is HMAC-MD5 over the reply with the request
		// authenticator in the header and the attribute value zeroed.
		System.arraycopy(ra, 0, copy, 4, 16);
		Arrays.fill(copy, ma + 2, ma + 18, (byte) 0);
		assertArrayEquals(hmac(copy), Arrays.copyOfRange(reply, ma + 2, ma + 18));
	}

	@Test
	void wrongPasswordIsRejectedUnknownNasAndBadMessageAuthenticatorGetNoAnswer() throws Exception {
		byte[] ra = random16();
		byte[] reply = send(LOOPBACK, ports[0], accessRequest(9, ra, "guess", false), 3000);
		assertEquals(3, reply[0]);
		assertTrue(responseAuthenticatorOk(reply, ra));

		// An unregistered source address gets no answer.
		assertNull(send(InetAddress.getByName("127.0.0.2"), ports[0], accessRequest(10, random16(), "secret1", false), 700));

		byte[] bad = accessRequest(11, random16(), "secret1", true);
		// The last byte belongs to the Message-Authenticator, so flipping it must make the server
		// drop the request.
		bad[bad.length - 1] ^= 1;
		assertNull(send(LOOPBACK, ports[0], bad, 700));
	}

	@Test
	void accountingRequestIsAnsweredAndHandled() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The example server prints accounting attributes to standard output, so the test captures
		// it.
		System.setOut(new PrintStream(seen, true));
		try {
			byte[] attrs = concat(attr(1, "bob".getBytes()), attr(40, new byte[] {0, 0, 0, 1}), attr(44, "session-42".getBytes()));
			byte[] request = packet(4, 12, new byte[16], attrs);
			System.arraycopy(md5(request, SECRET), 0, request, 4, 16);
			byte[] reply = send(LOOPBACK, ports[1], request, 3000);
			assertEquals(5, reply[0]);
			assertTrue(responseAuthenticatorOk(reply, Arrays.copyOfRange(request, 4, 20)));
			// Polls up to 50 times, 20 ms apart, because the printing happens on a server thread.
			for (int i = 0; i < 50 && !seen.toString().contains("session-42"); i++) Thread.sleep(20);
			assertTrue(seen.toString().contains("Acct-Session-Id = session-42"), seen.toString());
			assertTrue(seen.toString().contains("Acct-Status-Type = Start"), seen.toString());

			// The request authenticator no longer matches, so there is no reply. The id is changed
			// as well.
			request[4] ^= 1;
			request[1] = 13;
			assertNull(send(LOOPBACK, ports[1], request, 700));
		}
		finally {
			System.setOut(out);
		}
	}

	@Test
	void stoppedServerAnswersAfterStartAgain() throws Exception {
		int[] p = freePorts();
		RADIUSServer s = startExample(p);
		int auth = p[0];
		try {
			assertEquals(2, send(LOOPBACK, auth, accessRequest(1, random16(), "secret1", false), 3000)[0]);
			// Stopping DM/CoA twice must not tear down what authentication still uses.
			s.stopDMCOAServer();
			s.stopDMCOAServer();
			s.stopAccountingServer();
			assertEquals(2, send(LOOPBACK, auth, accessRequest(2, random16(), "secret1", false), 3000)[0]);
			s.stopServer();
			// After stopServer the port does not answer within 500 ms.
			assertNull(send(LOOPBACK, auth, accessRequest(3, random16(), "secret1", false), 500));
			s.startAuthenticationServer();
			assertEquals(2, send(LOOPBACK, auth, accessRequest(4, random16(), "secret1", false), 3000)[0]);
		}
		finally {
			s.stopServer();
		}
	}

	@Test
	void clientAuthenticatorsAndTimeout() throws Exception {
		RADIUSClient client = new RADIUSClient(LOOPBACK, ports[0], SECRET, 2000);
		AttributeList list = new AttributeList();
		list.addAttribute(1, "bob");
		// Hidden with the client's request authenticator, the same one the client sends.
		list.addAttribute(2, RADIUSEncrypt.encrypt("secret1".getBytes(), SECRET, client.getRequestAuthenticator()));
		list.addAttribute(80, new byte[16]);
		assertEquals(2, client.authenticate(list));
		assertEquals(0, client.getError());
		assertTrue(client.getAttributes().exists(80));
		client.close();

		client = new RADIUSClient(LOOPBACK, ports[1], SECRET, 2000);
		list = new AttributeList();
		list.addAttribute(40, 2);
		list.addAttribute(44, "session-43");
		assertEquals(5, client.accounting(list));
		client.close();

		// A free port nobody binds, so the 300 ms receive times out and throws.
		RADIUSClient silent = new RADIUSClient(LOOPBACK, freePorts()[0], SECRET, 300);
		assertThrows(ClientReceiveException.class, () -> silent.accounting(new AttributeList()));
		silent.close();
	}

	/** A server at addr on ports p[0] and p[1] with these logs, answering with access and acct; SNMP counters only. */
	static RADIUSServer newServer(InetAddress addr, String name, int[] p, LogImplFactory svr, LogImplFactory dbg,
			AccessImpl access, AccountingImpl acct) throws Exception {
		// acct may be null, and the factory then hands out null.
		RADIUSServer s = new RADIUSServer();
		s.setServerLogImplFactory(svr);
		s.setDebugLogImplFactory(dbg);
		s.setServerInfo(addr, name, p[0], p[1]);
		s.startSNMP();
		s.setAccessImplFactory(() -> access);
		s.setAccountingImplFactory(() -> acct);
		return s;
	}

	static byte[] send(InetAddress from, int port, byte[] packet, int timeout) throws IOException {
		// Binding to from sets the source address the server sees. The socket closes after one
		// exchange.
		try (DatagramSocket s = new DatagramSocket(0, from)) {
			return send(s, port, packet, timeout);
		}
	}

	/** Sends packet from s to port on loopback; the reply, or null when none comes within timeout ms. */
	static byte[] send(DatagramSocket s, int port, byte[] packet, int timeout) throws IOException {
		// The timeout applies only to the receive below.
		s.setSoTimeout(timeout);
		s.send(new DatagramPacket(packet, packet.length, LOOPBACK, port));
		DatagramPacket r = new DatagramPacket(new byte[4096], 4096);
		try {
			s.receive(r);
		}
		catch (SocketTimeoutException e) {
			return null;
		}
		// Trimmed to the received length, because the buffer holds 4096 bytes.
		return Arrays.copyOf(r.getData(), r.getLength());
	}

	/** User-Name bob with the password hidden as RFC 2865 5.2 says, and an optional Message-Authenticator. */
	static byte[] accessRequest(int id, byte[] ra, String password, boolean withMA) throws Exception {
		// Zero-padded to 16 bytes, so only passwords of up to 16 bytes fit. "secret1" becomes 7
		// characters and 9 zeros.
		byte[] pw = Arrays.copyOf(password.getBytes(), 16);
		byte[] b = md5(SECRET, ra);
		for (int i = 0; i < 16; i++) pw[i] ^= b[i];
		byte[] attrs = concat(attr(1, "bob".getBytes()), attr(2, pw), withMA ? attr(80, new byte[16]) : new byte[0]);
		byte[] p = packet(1, id, ra, attrs);
		// The Message-Authenticator comes last, so the HMAC of the packet, computed while it is
		// still zero, fills its final 16 bytes.
		if (withMA) System.arraycopy(hmac(p), 0, p, p.length - 16, 16);
		return p;
	}

	/** An Accounting-Request (Start, session s1) signed as RFC 2866 3 says. */
	static byte[] accountingRequest(int id) throws Exception {
		// Acct-Status-Type 1 (Start) and Acct-Session-Id "s1". The authenticator is zero until MD5
		// of packet plus secret is written in.
		byte[] request = packet(4, id, new byte[16], concat(attr(40, new byte[] {0, 0, 0, 1}), attr(44, "s1".getBytes())));
		System.arraycopy(md5(request, SECRET), 0, request, 4, 16);
		return request;
	}

	static boolean responseAuthenticatorOk(byte[] reply, byte[] ra) throws Exception {
		byte[] copy = reply.clone();
		// Puts the request authenticator in place of the response's, then MD5s with the secret.
		System.arraycopy(ra, 0, copy, 4, 16);
		return Arrays.equals(md5(copy, SECRET), Arrays.copyOfRange(reply, 4, 20));
	}

	/** Offset of the first attribute of this type, or -1. */
	static int find(byte[] p, int type) {
		// Jumps by each attribute's length byte. From offset 20, User-Name "bob" has length 5, so
		// the next attribute starts at 25.
		for (int i = 20; i < p.length; i += p[i + 1] & 0xff)
			if ((p[i] & 0xff) == type) return i;
		return -1;
	}

	static byte[] packet(int code, int id, byte[] auth, byte[] attrs) {
		// Big-endian total length. With 23 attribute bytes it is 43, written as 0 and 43.
		return concat(new byte[] {(byte) code, (byte) id, (byte) ((20 + attrs.length) >> 8), (byte) (20 + attrs.length)}, auth, attrs);
	}

	static byte[] attr(int type, byte[] value) {
		// The length byte counts type and length: a 3-byte value gives 5.
		return concat(new byte[] {(byte) type, (byte) (value.length + 2)}, value);
	}

	static byte[] concat(byte[]... parts) {
		byte[] r = new byte[0];
		for (byte[] p : parts) {
			int n = r.length;
			r = Arrays.copyOf(r, n + p.length);
			System.arraycopy(p, 0, r, n, p.length);
		}
		return r;
	}

	/**
	 * MD5 of a followed by b.
	 */
	static byte[] md5(byte[] a, byte[] b) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(a);
		return md.digest(b);
	}

	static byte[] hmac(byte[] p) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(SECRET, "HmacMD5"));
		return mac.doFinal(p);
	}

	static byte[] random16() {
		byte[] b = new byte[16];
		new java.util.Random().nextBytes(b);
		return b;
	}
}
