/*
 * Runs one PAP server for most tests, with hook factories for snooping, unknown NASes and an
 * extended-packet handler. Extra servers on fresh ports serve the cipher, busy-port and state
 * tests. Log output goes into Lines objects whose lists the tests read, polling with waitFor
 * because the writes happen on server threads. Requests come from RADIUSServerTest's builders,
 * signed with testing123, the secret of every NAS added here.
 */
package com.calvilin.radserver3;

import static com.calvilin.radserver3.RADIUSServerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's hooks, packet-type registry, logs and start failures, over UDP on loopback. */
class RADIUSServerHooksTest {

	/**
	 * Not added as a NAS, so only the NASCallBack can let its requests in.
	 */
	static final InetAddress OTHER = addr("127.0.0.2");
	static final Lines svr = new Lines(), dbg = new Lines();
	static final List<String> snooped = new CopyOnWriteArrayList<>();
	/**
	 * Read by the callback on a server thread and set by the test thread.
	 */
	static volatile NAS unknownNas;
	static RADIUSServer server;
	static int[] ports;

	/**
	 * Collects each line in a thread-safe list. open and close do nothing.
	 */
	static final class Lines extends LogImpl {
		final List<String> lines = new CopyOnWriteArrayList<>();
		public void open() {}
		public void close() {}
		public void write(String line) { lines.add(line); }
	}

	/** Accepts the password secret1 and rejects any other. */
	static final class Pap extends AccessImpl {
		public void authenticate(AuthInfo info) throws AccessRejectException {
			if (!Arrays.equals(info.trim(info.getDecodedUserPassword()), "secret1".getBytes()))
				throw new AccessRejectException("wrong password");
		}
	}

	/** A server on free ports with the given logs, NAS 127.0.0.1, and the PAP handler. */
	static RADIUSServer papServer(int[] p, LogImpl s, LogImpl d) throws Exception {
		// No accounting handler: the factory passed on is null.
		RADIUSServer r = newServer(LOOPBACK, "hooks", p, () -> s, () -> d, new Pap(), null);
		r.addNAS(new NAS(LOOPBACK, "testing123"));
		return r;
	}

	@BeforeAll
	static void start() throws Exception {
		server = papServer(ports = freePorts(), svr, dbg);
		server.setSnoopImplFactory(() -> new SnoopImpl() {
			// Records "code/length" for each packet, e.g. "4/3" for a three-byte packet starting
			// with 4.
			public void packet(int code, DatagramPacket p) { snooped.add(code + "/" + p.getLength()); }
		});
		server.setNASCallBackFactory(() -> new NASCallBack() {
			// Returns unknownNas only for OTHER, and null for any other source.
			public NAS unknownNAS(NASInfo info) { return OTHER.equals(info.getSourceAddress()) ? unknownNas : null; }
		});
		server.setExtendedPacketImplFactory(() -> new ExtendedPacketImpl() {
			public void packet(ExtendedInfo info) {
				AttributeList l = new AttributeList();
				l.addAttribute(18, "pong " + info.getUserName());
				info.setResponseAttributes(l);
				// Type 2 together with Reply-Message (18) "pong <user>" is what the
				// extended-packet test reads back.
				info.setResponseType(2);
			}
		});
		server.startAuthenticationServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stopServer();
	}

	@Test
	void unknownNasIsAskedAndItsNasServesThatRequestOnlyNullDrops() throws Exception {
		unknownNas = new NAS(OTHER, "testing123");
		byte[] ra = random16();
		// An Accept with a valid Response Authenticator shows the NAS returned by the callback,
		// with its secret, served this request.
		byte[] reply = send(OTHER, ports[0], accessRequest(1, ra, "secret1", true), 3000);
		assertEquals(2, reply[0]);
		assertTrue(responseAuthenticatorOk(reply, ra));
		// The callback's NAS is not added to the server's NAS list.
		assertNull(server.getClientNAS(OTHER));
		unknownNas = null;
		assertNull(send(OTHER, ports[0], accessRequest(2, random16(), "secret1", false), 700));
	}

	@Test
	void snoopIsToldOfEachPacketOnceWithItsCodeEvenARunt() throws Exception {
		snooped.clear();
		byte[] request = accessRequest(3, random16(), "secret1", false);
		assertEquals(2, send(LOOPBACK, ports[0], request, 3000)[0]);
		assertEquals(List.of("1/" + request.length), snooped);
		snooped.clear();
		// A three-byte runt still reaches snoop with its code, but gets no answer.
		assertNull(send(LOOPBACK, ports[0], new byte[] {4, 9, 0}, 500));
		assertEquals(List.of("4/3"), snooped);
	}

	@Test
	void cipherDecryptsTheReceivedBytesAndEncryptsTheReplyPlainRequestsGetNoAnswer() throws Exception {
		int[] p = freePorts();
		List<Integer> lengths = new CopyOnWriteArrayList<>();
		RADIUSServer s = papServer(p, new Lines(), new Lines());
		s.setEncryptImplFactory(() -> new EncryptImpl() {
			// XOR with 0x5a is its own inverse, so decrypt and encrypt are the same operation.
			public byte[] decrypt(byte[] data) { lengths.add(data.length); return xor(data); }
			public byte[] encrypt(byte[] packet, boolean hasProxyState) { return xor(packet); }
		});
		s.startAuthenticationServer();
		try {
			byte[] ra = random16();
			byte[] request = accessRequest(4, ra, "secret1", true);
			byte[] reply = xor(send(LOOPBACK, p[0], xor(request), 3000));
			assertEquals(2, reply[0]);
			assertTrue(responseAuthenticatorOk(reply, ra));
			// decrypt was called once, with the raw received length.
			assertEquals(List.of(request.length), lengths);
			// A plain request becomes garbage after the XOR, so it gets no answer.
			assertNull(send(LOOPBACK, p[0], accessRequest(5, random16(), "secret1", true), 700));
		}
		finally {
			s.stopServer();
		}
	}

	@Test
	void statedLengthPastTheBufferIsDroppedAsMalformedWithoutAnException() throws Exception {
		long malformed = server.getSNMPStats().radiusAuthServTotalMalformedAccessRequests;
		byte[] request = accessRequest(9, random16(), "secret1", false);
		// Sets the stated length's high byte, giving at least 8192, which is far past the bytes
		// actually sent.
		request[2] = 0x20;
		assertNull(send(LOOPBACK, ports[0], request, 500));
		assertEquals(malformed + 1, server.getSNMPStats().radiusAuthServTotalMalformedAccessRequests);
		// Waits so that any log line from a thrown exception would have time to arrive.
		Thread.sleep(200);
		assertFalse(has(svr, "Exception"), svr.lines.toString());
	}

	@Test
	void startsOnBusyPortsFailAndLeaveTheServerStoppableAndStartable() {
		// Preemptive, so a stop that waits forever on a failed start fails the test rather than
		// hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			int[] p = freePorts();
			RADIUSServer s = papServer(p, new Lines(), new Lines());
			s.setAccountingImplFactory(() -> new AccountingImpl() {
				public void accounting(AccountingInfo info) {}
			});
			try {
				// All three ports are held, so each start must throw.
				try (DatagramSocket auth = new DatagramSocket(p[0], LOOPBACK); DatagramSocket acct = new DatagramSocket(p[1], LOOPBACK);
						DatagramSocket dm = new DatagramSocket(p[2], LOOPBACK)) {
					assertThrows(RADIUSServerException.class, s::startAuthenticationServer);
					assertThrows(RADIUSServerException.class, s::startAccountingServer);
					assertThrows(RADIUSServerException.class, () -> s.startDMCOAServer(p[2]));
				}
				// The blocking sockets are closed by now, so this start has to succeed.
				s.startAccountingServer();
				// With accounting running, these stops must neither wait on a failed start nor release what accounting uses.
				s.stopAuthenticationServer();
				s.stopDMCOAServer();
				s.startAuthenticationServer();
				assertEquals(2, send(LOOPBACK, p[0], accessRequest(1, random16(), "secret1", false), 3000)[0]);
				byte[] reply = send(LOOPBACK, p[1], accountingRequest(2), 3000);
				assertNotNull(reply);
				assertEquals(5, reply[0]);
			}
			finally {
				s.stopServer();
			}
		});
	}

	@Test
	void registeredCodeIsDivertedToTheExtendedHandlerUnregisteredIsDropped() throws Exception {
		byte[] ra = random16();
		byte[] status = packet(12, 6, ra, attr(1, "bob".getBytes()));
		// Code 12 before registration: no answer.
		assertNull(send(LOOPBACK, ports[0], status, 700));
		// Registered and diverted, code 12 reaches the ExtendedPacketImpl, which answers with type
		// 2.
		server.addAuthPacketType(12, 1);
		server.divertExtendedPacket(12);
		byte[] reply = send(LOOPBACK, ports[0], status, 3000);
		assertEquals(2, reply[0]);
		assertTrue(responseAuthenticatorOk(reply, ra));
		// The value starts 2 bytes after the attribute's type byte. "pong bob" is 8 bytes.
		assertEquals("pong bob", new String(reply, find(reply, 18) + 2, 8));
		server.removeAuthPacketType(12);
		// After removal code 12 is dropped again. The new id keeps it apart from the earlier
		// request.
		assertNull(send(LOOPBACK, ports[0], packet(12, 7, random16(), attr(1, "bob".getBytes())), 700));
	}

	@Test
	void logLevelsAndDebugFiltersChooseTheLinesConsoleWithoutLogs() throws Exception {
		// Success level: only "succeeded" lines, none with "Failed". The failure level below is
		// the reverse, and none writes nothing.
		server.setServerLogSuccess();
		svr.lines.clear();
		assertEquals(3, auth("guess"));
		assertEquals(2, auth("secret1"));
		assertTrue(waitFor(svr, "succeeded"));
		assertFalse(has(svr, "Failed"));
		server.setServerLogFailure();
		svr.lines.clear();
		assertEquals(2, auth("secret1"));
		assertEquals(3, auth("guess"));
		assertTrue(waitFor(svr, "Failed"));
		assertFalse(has(svr, "succeeded"));
		server.setServerLogNone();
		svr.lines.clear();
		auth("guess");
		auth("secret1");
		Thread.sleep(200);
		assertTrue(svr.lines.isEmpty(), svr.lines.toString());

		server.startDebug();
		// The filter names only OTHER, so requests from LOOPBACK leave the debug log empty until
		// clearDebugFilter.
		server.addDebugFilter(OTHER);
		assertEquals(2, auth("secret1"));
		Thread.sleep(200);
		assertTrue(dbg.lines.isEmpty(), dbg.lines.toString());
		server.clearDebugFilter();
		assertEquals(2, auth("secret1"));
		assertTrue(waitFor(dbg, "PACKET ARRIVED") && waitFor(dbg, "succeeded"));
		server.stopDebug();
		dbg.lines.clear();
		assertEquals(2, auth("secret1"));
		Thread.sleep(200);
		assertTrue(dbg.lines.isEmpty(), dbg.lines.toString());

		// Captures the console, because a server with no log factories writes both logs there.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		System.setErr(new PrintStream(console, true));
		try {
			RADIUSServer bare = new RADIUSServer();
			bare.log("fallback-server", RADIUSServer.SL_FAILURE);
			bare.debugLog("fallback-debug");
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertTrue(console.toString().contains("fallback-server"), console.toString());
		assertTrue(console.toString().contains("fallback-debug"), console.toString());
	}

	@Test
	void stateObjectsOfTwoTypesWithEqualValuesBothComeBackWithTheState() throws Exception {
		int[] p = freePorts();
		RADIUSServer s = newServer(LOOPBACK, "state", p, () -> new Lines(), () -> new Lines(), new AccessImpl() {
			public void authenticate(AuthInfo info) throws AccessRejectException {
				// Reads the default state slot and the STATE_TEST slot. Both empty means a first
				// request, which gets a challenge.
				Object a = info.getStateObject(), b = info.getStateObject(PersistentState.STATE_TEST);
				if (a == null && b == null) {
					info.setStateObject("bob");
					info.setStateObject(PersistentState.STATE_TEST, "bob");
					info.setAccessChallenge();
				}
				else if (!"bob".equals(a) || !"bob".equals(b))
					throw new AccessRejectException("state lost");
			}
		}, null);
		s.addNAS(new NAS(LOOPBACK, "testing123"));
		s.startAuthenticationServer();
		try {
			byte[] challenge = send(LOOPBACK, p[0], accessRequest(9, random16(), "x", false), 3000);
			assertEquals(11, challenge[0]);
			// State (24) is the attribute that carries the session back.
			int at = find(challenge, 24);
			// The State attribute from the challenge is appended to a new request. That request is
			// 43 bytes before it: 20 header, 5 User-Name, 18 User-Password.
			byte[] request = concat(accessRequest(10, random16(), "x", false), Arrays.copyOfRange(challenge, at, at + challenge[at + 1]));
			// Only the low length byte is rewritten, since the total stays under 256.
			request[3] = (byte) request.length;
			assertEquals(2, send(LOOPBACK, p[0], request, 3000)[0]);
		}
		finally {
			s.stopServer();
		}
	}

	/**
	 * Sends without a Message-Authenticator and returns the reply's code byte.
	 */
	static int auth(String password) throws Exception {
		return send(LOOPBACK, ports[0], accessRequest(8, random16(), password, false), 3000)[0];
	}

	static boolean has(Lines l, String s) {
		return l.lines.stream().anyMatch(x -> x.contains(s));
	}

	static boolean waitFor(Lines l, String s) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, about two seconds.
		for (int i = 0; i < 100 && !has(l, s); i++) Thread.sleep(20);
		return has(l, s);
	}

	static byte[] xor(byte[] b) {
		byte[] r = b.clone();
		for (int i = 0; i < r.length; i++) r[i] ^= 0x5a;
		return r;
	}

	/**
	 * Wraps the checked exception so it can set a static final field.
	 */
	static InetAddress addr(String a) {
		try {
			return InetAddress.getByName(a);
		}
		catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
