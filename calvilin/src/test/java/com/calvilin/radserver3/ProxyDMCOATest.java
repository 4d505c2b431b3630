/*
 * Runs two RADIUSServer instances on separate loopback addresses and a NAS served from a plain UDP
 * socket, then checks proxying and DM/CoA relaying end to end. start builds server B first, then
 * server A, whose realmB target points at B's ports, and finally the NAS on port 3799. The tests
 * share these objects through static fields and depend on that setup order. Requests are either
 * built byte by byte with the helpers imported from RADIUSServerTest or sent through RADIUSClient
 * and SendDMCOA. What A's proxy hooks and B's accounting handler see reaches the tests through the
 * volatile and synchronized fields.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.calvilin.radserver3.RADIUSServerTest.*;
import static com.calvilin.radserver3.auth.LoopbackServer.QUIET;

import com.calvilin.radserver3.dmcoaserver.SendDMCOA;
import com.sun.management.UnixOperatingSystemMXBean;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Server A (127.0.0.1, realm "home") proxies realm "realmB" to server B (127.0.0.2) and relays
 * DM/CoA to a NAS stand-in (127.0.0.3, port 3799); test requests come from 127.0.0.1.
 */
@Timeout(30)
class ProxyDMCOATest {

	/**
	 * NAS_SECRET signs what A receives from aAddr. NAS3_SECRET is shared by A and the NAS thread
	 * at nas3. B_SECRET is the secret between A and B, and it also signs CoA-Requests sent from
	 * bAddr.
	 */
	static final byte[] NAS_SECRET = "nas1".getBytes(), NAS3_SECRET = "nas3".getBytes(), B_SECRET = "s2".getBytes();
	/**
	 * cAddr is realmC's address. It is used only as the source of a CoA-Request that A must not
	 * relay.
	 */
	static InetAddress aAddr, bAddr, nas3, cAddr;
	static RADIUSServer a, b;
	/**
	 * Each array holds three ports from freePorts: [0] authentication, [1] accounting, [2] DM/CoA.
	 * Only A starts a DM/CoA server, on pa[2].
	 */
	static int[] pa, pb;
	static DatagramSocket nas;
	/**
	 * Counts only requests whose authenticator the NAS thread accepted. The realmC test compares
	 * it before and after a CoA to prove nothing was forwarded.
	 */
	static final AtomicInteger nasRequests = new AtomicInteger();
	/**
	 * Filled on B's server thread and read on the test thread, hence the synchronized list.
	 */
	static final List<String> seenByB = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Written by A's changeResponse on a server thread and read by the test thread.
	 */
	static volatile String respondingServer, roundTrip;

	@BeforeAll
	static void start() throws Exception {
		aAddr = InetAddress.getByName("127.0.0.1");
		bAddr = InetAddress.getByName("127.0.0.2");
		nas3 = InetAddress.getByName("127.0.0.3");
		cAddr = InetAddress.getByName("127.0.0.4");
		pa = freePorts(aAddr);
		pb = freePorts(bAddr);

		// B accepts only the password "pw". In accessRequestForRealmIsAnsweredByTarget this check
		// alone decides between the Accept (2) and the Reject (3).
		b = newServer(bAddr, "realmB", pb, QUIET, QUIET, new AccessImpl() {
			public void authenticate(AuthInfo info) throws AccessRejectException {
				if (!"pw".equals(new String(info.trim(info.getDecodedUserPassword())))) throw new AccessRejectException("wrong password");
			}
		}, new AccountingImpl() {
			public void accounting(AccountingInfo info) {
				seenByB.add(info.getUserName());
			}
		});
		b.setMultihome(false);
		// B knows A as a NAS with secret s2. That is the same secret A's realmB ProxyTarget uses,
		// so B can verify A's proxied requests.
		b.addNAS(new NAS(aAddr, "home", "s2"));
		b.startAuthenticationServer();
		b.startAccountingServer();

		// Any user but "viaClient" that reaches this handler gets a Reject (3).
		a = newServer(aAddr, "home", pa, QUIET, QUIET, new AccessImpl() {
			// A local handler forwards "viaClient" itself and lets the target answer.
			public void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException {
				if (!"viaClient".equals(info.getUserName())) throw new AccessRejectException("unknown user");
				try {
					info.getProxyClient(false, 1, info.getRequestAttributeList(), null).send("realmB");
				}
				catch (RADIUSServerException e) {
					throw new AccessRejectException(e.getMessage());
				}
				// Reached only after send returns. The test expects the Accept (2) B gives for
				// password pw, with A adding no answer of its own.
				throw new AccessDropException("answered by realmB");
			}
		}, new AccountingImpl() {
			public void accounting(AccountingInfo info) {
			}
		});
		a.setMultihome(false);
		a.setProxyImplFactory(() -> new ProxyImpl() {
			public void changeRequest(ProxyInfo info) throws AccessRejectException, AccessDropException {
				// Turned on per request so that changeResponse gets a non-empty timing string,
				// which the first test asserts.
				info.setRoundTripTiming(true);
				String user = info.getUserName();
				// For "rejected@realmB" the test expects a 3 even though B would accept password
				// pw. The Reject therefore comes from this exception, before anything is
				// forwarded.
				if (user != null && user.startsWith("reject")) throw new ProxyInfo.ProxyRejectException("refused");
				// "direct" gets an Accounting-Response (5) straight from A. The drop that follows
				// stops A from also forwarding the request.
				if ("direct".equals(user)) {
					try {
						info.sendClientResponse(5, new AttributeList());
					}
					catch (RADIUSServerException e) {
						throw new AccessRejectException(e.getMessage());
					}
					throw new AccessDropException("answered directly");
				}
			}

			public void changeResponse(ProxyInfo info) {
				// Runs for the target's answer, recording which target answered and how long the
				// round trip took.
				respondingServer = info.getRespondingServerName();
				roundTrip = info.getRoundTripTimingString();
			}
		});
		a.addNAS(new NAS(aAddr, "local", "nas1"));
		NAS n3 = new NAS(nas3, "nas3", "nas3");
		// Only nas3 has CoA enabled. The two CoA tests count on this when A relays CoA-Requests to
		// it.
		n3.enableCoARequests(true);
		a.addNAS(n3);
		// The realmB and realmC targets differ, apart from addresses, ports and secrets, only in
		// the last argument. The tests expect CoA from bAddr to be relayed and CoA from cAddr to
		// be dropped.
		a.addProxyTarget(new ProxyTarget("realmB", bAddr, pb[0], pb[1], "s2", true));
		// Ports 0 and nothing listening at cAddr: realmC exists only as a CoA source.
		a.addProxyTarget(new ProxyTarget("realmC", cAddr, 0, 0, "s4", false));
		a.startAuthenticationServer();
		a.startAccountingServer();
		a.startDMCOAServer(pa[2]);
		// Started last and may be null. Tests that need it skip themselves through assumeTrue.
		nas = startNas(nas3);
	}

	/** Binds the NAS stand-in to port 3799 of addr and serves it on a daemon thread; null when the port stays busy. */
	static DatagramSocket startNas(InetAddress addr) throws InterruptedException {
		// Tries up to 50 times, 100 ms apart, so it waits about five seconds at most for the port.
		DatagramSocket s = null;
		// RFC 3576: the NAS listens on port 3799, which another program may hold for a while.
		for (int i = 0; i < 50 && s == null; i++) {
			try {
				s = new DatagramSocket(new InetSocketAddress(addr, 3799));
			}
			catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// Null leaves nas unset, and the tests guarded by assumeTrue are skipped.
		if (s == null) return null;
		// An effectively final copy, so the lambda can capture it.
		DatagramSocket socket = s;
		Thread t = new Thread(() -> serveNas(socket), "NAS stand-in");
		// Daemon, so the JVM can exit. The loop itself ends when stop closes the socket.
		t.setDaemon(true);
		t.start();
		return s;
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing the socket makes receive throw, which ends serveNas's thread.
		if (nas != null) nas.close();
		if (a != null) a.stopServer();
		if (b != null) b.stopServer();
	}

	@Test
	void accessRequestForRealmIsAnsweredByTarget() throws Exception {
		// RADIUSClient accepts a reply only with A's Response Authenticator and Message-Authenticator.
		assertEquals(2, ask(pa[0], 1, "alice@realmB", "pw", 3000));
		// Set by changeResponse while B's Accept passed through A.
		assertEquals("realmB", respondingServer);
		assertFalse(roundTrip.isEmpty(), "round-trip time");
		assertEquals(3, ask(pa[0], 1, "alice@realmB", "guess", 3000));
	}

	@Test
	void accountingRequestForRealmIsAnsweredByTarget() throws Exception {
		// Accounting-Request (4) to A's accounting port. A proxies it to B, and the
		// Accounting-Response (5) comes back.
		assertEquals(5, ask(pa[1], 4, "carol@realmB", null, 3000));
		// B's handler got the user name with its realm suffix still attached.
		assertTrue(seenByB.contains("carol@realmB"), seenByB.toString());
	}

	@Test
	void unknownRealmIsDroppedAndProxyImplRejects() throws Exception {
		// No target exists for realm "nowhere". The test expects no reply within 700 ms, which
		// RADIUSClient reports by throwing.
		assertThrows(ClientReceiveException.class, () -> ask(pa[0], 1, "dave@nowhere", "pw", 700));
		assertEquals(3, ask(pa[0], 1, "rejected@realmB", "pw", 3000));
	}

	@Test
	void handlerProxyClientSendReturnsTargetAnswer() throws Exception {
		// "viaClient" has no realm, so it reaches A's AccessImpl, which forwards it to realmB.
		// There B's password check passes.
		assertEquals(2, ask(pa[0], 1, "viaClient", "pw", 3000));
	}

	@Test
	void sendDMCOADisconnectGetsAckForKnownSessionNakOtherwise() throws Exception {
		assumeTrue(nas != null, "port 3799 on 127.0.0.3 is busy");
		// The NAS thread answers Disconnect-ACK (41) for session s-1 and Disconnect-NAK (42) for
		// any other session.
		assertEquals(41, disconnect(nas3, "s-1", pa[2], 3000, 0));
		assertEquals(42, disconnect(nas3, "s-9", pa[2], 3000, 0));
	}

	@Test
	void sendDMCOAMakesOneTryPlusTheRetriesSet() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, aAddr)) {
			// Nothing answers on this socket. With a 150 ms timeout and retries set to 1, two
			// identical requests should be waiting in its queue.
			assertThrows(ClientReceiveException.class, () -> disconnect(nas3, "s-1", silent.getLocalPort(), 150, 1));
			silent.setSoTimeout(100);
			int tries = 0;
			try {
				// Counts datagrams until 100 ms pass with none, so tries ends as the number that
				// arrived.
				for (;; tries++) silent.receive(new DatagramPacket(new byte[4096], 4096));
			}
			catch (SocketTimeoutException e) {
			}
			assertEquals(2, tries);
		}
	}

	@Test
	void coaFromTargetIsRelayedOnlyWhenTheTargetAllowsIt() throws Exception {
		assumeTrue(nas != null, "port 3799 on 127.0.0.3 is busy");
		// NAS-IP-Address (4) names nas3 and Acct-Session-Id (44) is s-1, the session the NAS
		// thread acknowledges.
		byte[] attrs = concat(attr(4, nas3.getAddress()), attr(44, "s-1".getBytes()));
		byte[] reply = coa(bAddr, B_SECRET, attrs, pa[2], 3000);
		assertNotNull(reply, "CoA-ACK relayed to realmB");
		// serveNas maps CoA-Request 43 to 44 for a known session. A relayed the NAS's ACK back to
		// B.
		assertEquals(44, reply[0]);

		int seen = nasRequests.get();
		// realmC's CoA gets no answer, and nasRequests stays the same, so A never reached the NAS.
		assertNull(coa(cAddr, "s4".getBytes(), attrs, pa[2], 700));
		assertEquals(seen, nasRequests.get());
	}

	@Test
	void coaForANasKnownFromItsRequestsNeedsOnlyTheCoAPermission() throws Exception {
		assumeTrue(nas != null, "port 3799 on 127.0.0.3 is busy");
		// nas3 allows CoA but not Disconnect; its Accounting-Request shows it as NAS-IP-Address 192.0.2.3.
		byte[] other = attr(4, new byte[] {(byte) 192, 0, 2, 3});
		// Accounting-Request id 7 with User-Name, the other NAS-IP-Address and Acct-Status-Type 1.
		// The authenticator stays zero until the MD5 is written in.
		byte[] acct = packet(4, 7, new byte[16], concat(attr(1, "erin".getBytes()), other, attr(40, new byte[] {0, 0, 0, 1})));
		System.arraycopy(md5(acct, NAS3_SECRET), 0, acct, 4, 16);
		// Sent from nas3's address to A's accounting port. A thereby learns that nas3 reports that
		// NAS-IP-Address.
		assertNotNull(send(nas3, pa[1], acct, 3000));
		// This CoA names only the other NAS-IP-Address. A must map it to nas3 using the earlier
		// Accounting-Request.
		byte[] reply = coa(bAddr, B_SECRET, concat(other, attr(44, "s-1".getBytes())), pa[2], 3000);
		assertNotNull(reply, "CoA answer relayed to realmB");
		assertEquals(44, reply[0]);
	}

	@Test
	void proxyImplAnswersTheNasItselfWithoutKeepingSockets() throws Exception {
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Descriptor count before the loop. The assertion after it allows fewer than 10 new ones
		// over 20 requests, so per-request sockets must be closed.
		long open = os.getOpenFileDescriptorCount();
		for (int id = 0; id < 20; id++) {
			// Accounting-Request with User-Name "direct", sent from aAddr with NAS_SECRET, so it
			// takes changeRequest's direct-answer path.
			byte[] req = packet(4, id, new byte[16], attr(1, "direct".getBytes()));
			System.arraycopy(md5(req, NAS_SECRET), 0, req, 4, 16);
			byte[] reply = send(aAddr, pa[1], req, 3000);
			assertNotNull(reply, "Accounting-Response from changeRequest");
			assertEquals(5, reply[0]);
		}
		assertTrue(os.getOpenFileDescriptorCount() - open < 10, "sockets left open");
	}

	@Test
	void listingsLeaveTheSecretsOut() {
		// The toString results of a NAS and a ProxyTarget, each given the secret "hidden", joined
		// into one string that both checks search.
		String shown = new NAS(nas3, "n", "hidden") + "\n" + new ProxyTarget("r", bAddr, 0, 0, "hidden");
		assertFalse(shown.contains("hidden") || shown.toLowerCase().contains("68696464656e"), shown);
	}

	/**
	 * All three sockets stay bound until every port is read, so the three ports differ. They are
	 * closed before the servers bind them.
	 */
	static int[] freePorts(InetAddress addr) throws IOException {
		DatagramSocket[] s = new DatagramSocket[3];
		int[] p = new int[3];
		for (int i = 0; i < 3; i++) p[i] = (s[i] = new DatagramSocket(0, addr)).getLocalPort();
		for (DatagramSocket d : s) d.close();
		return p;
	}

	/** An Access-Request (with password) or Accounting-Request from 127.0.0.1, with a Message-Authenticator. */
	static int ask(int port, int code, String user, String password, int timeout) throws Exception {
		RADIUSClient c = new RADIUSClient(aAddr, port, NAS_SECRET, timeout);
		try {
			AttributeList l = new AttributeList();
			l.addAttribute(1, user);
			// Hidden with this client's own request authenticator, which is what the server uses
			// to recover it.
			if (password != null) l.addAttribute(2, RADIUSEncrypt.encrypt(password.getBytes(), NAS_SECRET, c.getRequestAuthenticator()));
			// Accounting needs Acct-Status-Type (40), here 1 (Start).
			if (code == 4) l.addAttribute(40, 1);
			l.addAttribute(80, new byte[16]);
			// Returns the reply code: 2 or 3 for authentication, 5 for accounting. A missing reply
			// throws ClientReceiveException instead.
			int reply = code == 1 ? c.authenticate(l) : c.accounting(l);
			assertEquals(0, c.getError(), c.getErrorString());
			return reply;
		}
		finally {
			// In finally, so the client's socket is released even when an assertion or receive
			// fails.
			c.close();
		}
	}

	/** A Disconnect-Request through the DM/CoA server on port, from 127.0.0.1 with NAS_SECRET, for the NAS at to. */
	static int disconnect(InetAddress to, String session, int port, int timeout, int retries) throws Exception {
		// Code 40 is a Disconnect-Request. The returned int is the reply code, 41 or 42 in these
		// tests.
		SendDMCOA dm = new SendDMCOA(40, to, NAS_SECRET);
		dm.setPort(port);
		dm.setTimeout(timeout);
		// Total sends are retries plus one, as sendDMCOAMakesOneTryPlusTheRetriesSet counts.
		dm.setRetries(retries);
		AttributeList l = new AttributeList();
		l.addAttribute(44, session);
		dm.setRequestAttributes(l);
		return dm.send();
	}

	/** A CoA-Request from the given address to the DM/CoA port on 127.0.0.1; the reply, its authenticator checked, or null. */
	static byte[] coa(InetAddress from, byte[] secret, byte[] attrs, int port, int timeout) throws Exception {
		// CoA-Request (43), id 5. Its authenticator is the MD5 of the packet with 16 zero bytes in
		// that field, followed by the secret, the same signing as accounting.
		byte[] req = packet(43, 5, new byte[16], attrs);
		System.arraycopy(md5(req, secret), 0, req, 4, 16);
		byte[] reply = send(from, port, req, timeout);
		if (reply == null) return null;
		byte[] copy = reply.clone();
		// The reply's authenticator is checked against the MD5 of the reply with the request
		// authenticator put in its place, then the secret.
		System.arraycopy(req, 4, copy, 4, 16);
		assertArrayEquals(md5(copy, secret), Arrays.copyOfRange(reply, 4, 20), "Response Authenticator");
		return reply;
	}

	/** The NAS: ACK for session s-1, NAK (Error-Cause 503) otherwise, echoing Proxy-State, signed. */
	static void serveNas(DatagramSocket nas) {
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				nas.receive(p);
				// Copied to the received length, because buf is reused for every packet.
				byte[] req = Arrays.copyOf(buf, p.getLength());
				byte[] zeroed = req.clone();
				Arrays.fill(zeroed, 4, 20, (byte) 0);
				// Requests signed with any secret but NAS3_SECRET are dropped silently and not
				// counted.
				if (!Arrays.equals(md5(zeroed, NAS3_SECRET), Arrays.copyOfRange(req, 4, 20))) continue;
				nasRequests.incrementAndGet();
				boolean known = false;
				byte[] attrs = new byte[0];
				// Steps through attributes by their length byte. It stops at the end of the packet
				// or at a length below 2, which would otherwise loop forever or read backwards.
				for (int i = 20; i + 1 < req.length && (req[i + 1] & 0xff) >= 2; i += req[i + 1] & 0xff) {
					// Value bytes only. For Acct-Session-Id "s-1" the length is 5, so it copies
					// from i+2 up to i+5.
					byte[] v = Arrays.copyOfRange(req, i + 2, i + (req[i + 1] & 0xff));
					if (req[i] == 44 && "s-1".equals(new String(v))) known = true;
					// Proxy-State (33) values are copied into the reply in the order they came.
					if (req[i] == 33) attrs = concat(attrs, attr(33, v));
				}
				if (!known) attrs = concat(attrs, attr(101, new byte[] {0, 0, 1, (byte) 0xf7}));
				// A Message-Authenticator of 16 zero bytes goes last, so the HMAC below can
				// overwrite the final 16 bytes.
				attrs = concat(attrs, attr(80, new byte[16]));
				// Maps 40 to 41 or 42 and any other code to 44 or 45, echoing the id. The header
				// holds the request authenticator while the HMAC is computed.
				byte[] reply = packet((req[0] == 40 ? 41 : 44) + (known ? 0 : 1), req[1], Arrays.copyOfRange(req, 4, 20), attrs);
				Mac mac = Mac.getInstance("HmacMD5");
				mac.init(new SecretKeySpec(NAS3_SECRET, "HmacMD5"));
				// HMAC first, over the packet with the request authenticator. The MD5 after it
				// must cover the finished Message-Authenticator, so this order cannot be swapped.
				System.arraycopy(mac.doFinal(reply), 0, reply, reply.length - 16, 16);
				System.arraycopy(md5(reply, NAS3_SECRET), 0, reply, 4, 16);
				nas.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
			catch (IOException e) {
				// Closing the socket in stop lands here and ends the thread.
				return;
			}
			catch (Exception e) {
				// Other failures, such as a missing MAC algorithm, end the thread with an
				// unchecked exception.
				throw new IllegalStateException(e);
			}
		}
	}
}
