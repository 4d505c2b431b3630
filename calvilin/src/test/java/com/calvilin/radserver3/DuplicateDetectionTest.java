package com.calvilin.radserver3;

import static com.calvilin.radserver3.RADIUSServerTest.*;
import static com.calvilin.radserver3.auth.LoopbackServer.QUIET;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

/** Retransmitted requests over UDP on loopback, sent from one client port. */
class DuplicateDetectionTest {

	/** A server on p[0] (and p[1] with accounting) that accepts every request. */
	static RADIUSServer start(int[] p, int method, boolean acct) throws Exception {
		RADIUSServer s = newServer(LOOPBACK, "dup", p, QUIET, QUIET, new AccessImpl() {
			public void authenticate(AuthInfo info) {}
		}, new AccountingImpl() {
			public void accounting(AccountingInfo info) {}
		});
		s.addNAS(new NAS(LOOPBACK, "testing123"));
		s.setDuplicateDetectionMethod(method);
		s.startAuthenticationServer();
		s.setAuthDuplicateTTL(2);
		if (acct) {
			s.startAccountingServer();
			s.setAcctDuplicateTTL(2);
		}
		return s;
	}

	static boolean answered(DatagramSocket s, int port, byte[] packet, int timeout) throws IOException {
		byte[] reply = send(s, port, packet, timeout);
		if (reply != null) assertEquals(packet[1], reply[1]);
		return reply != null;
	}

	@Test
	void requestSeenWithinTtlIsAnsweredOnceByBothMethods() throws Exception {
		int[] methods = {RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR, RADIUSServer.DUPLICATE_DETECTION_NASPORTID};
		int[][] p = {freePorts(), freePorts(), freePorts()};
		RADIUSServer[] servers = new RADIUSServer[3];
		long lastSeen = 0;
		try (DatagramSocket c = new DatagramSocket(0, LOOPBACK)) {
			byte[] auth = accessRequest(21, random16(), "x", false);
			byte[] acct = accountingRequest(22);
			for (int i = 0; i < 2; i++) {
				servers[i] = start(p[i], methods[i], true);
				assertTrue(answered(c, p[i][0], auth, 3000));
				assertFalse(answered(c, p[i][0], auth, 300));
				assertTrue(answered(c, p[i][1], acct, 3000));
				lastSeen = System.currentTimeMillis();
				assertFalse(answered(c, p[i][1], acct, 300));
				// Only the NAS, port and id method takes a new request with the same id as a repeat.
				assertEquals(i == 0, answered(c, p[i][0], accessRequest(21, random16(), "x", false), 300));
			}
			// The NAS, port and id method also works with the authentication server alone.
			servers[2] = start(p[2], methods[1], false);
			assertTrue(answered(c, p[2][0], auth, 3000));
			assertFalse(answered(c, p[2][0], auth, 300));

			Thread.sleep(Math.max(0, lastSeen + 2300 - System.currentTimeMillis()));
			for (int i = 0; i < 2; i++) {
				assertTrue(answered(c, p[i][0], auth, 3000));
				assertTrue(answered(c, p[i][1], acct, 3000));

				servers[i].disableAuthDuplicateChecking();
				servers[i].disableAcctDuplicateChecking();
				assertTrue(answered(c, p[i][0], auth, 3000));
				assertTrue(answered(c, p[i][1], acct, 3000));
			}
		}
		finally {
			for (RADIUSServer s : servers)
				if (s != null) s.stopServer();
		}
	}
}
