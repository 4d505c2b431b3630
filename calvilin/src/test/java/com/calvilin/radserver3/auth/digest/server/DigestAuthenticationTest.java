/*
 * Sends Access-Requests carrying Digest-Response (206) and Digest-Attributes (207) to a
 * LoopbackServer whose AccessImpl checks them with DigestAuthentication. Each test sets the static
 * password and ha1 flag before sending, and the server thread reads them in authenticate().
 * process() returning true accepts the request, while false or a RADIUSException rejects it. One
 * server and one client serve all tests and are stopped after the last one.
 */
package com.calvilin.radserver3.auth.digest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.auth.LoopbackServer;

import java.security.MessageDigest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Digest-Response (206) and Digest-Attributes (207) in Access-Requests over UDP, checked by a caller's AccessImpl. */
class DigestAuthenticationTest {

	/**
	 * The qop-related sub-attributes of the specification's example, appended to the common ones
	 * in send().
	 */
	static final String[] RFC2617 = {"3=GET", "5=auth", "9=00000001", "8=0a4f113b"};
	/**
	 * Written by the test thread and read by the server thread handling the request; volatile
	 * makes each new value visible there.
	 */
	static volatile byte[] password;
	/**
	 * When true, password holds the raw MD5 of "user:realm:password" rather than the clear
	 * password.
	 */
	static volatile boolean ha1;
	static LoopbackServer stand;
	static RADIUSClient client;

	@BeforeAll
	static void start() throws Exception {
		stand = new LoopbackServer(new AccessImpl() {
			public void authenticate(AuthInfo info) throws AccessRejectException {
				try {
					DigestAuthentication digest = new DigestAuthentication(info);
					digest.haveHA1(ha1);
					if (digest.process(password)) return;
				}
				catch (RADIUSException e) {}
				throw new AccessRejectException("Digest refused.");
			}
		});
		client = stand.client();
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		stand.server.stopServer();
	}

	/** Mufasa's request for /dir/index.html in testrealm@host.com (RFC 2617 3.5) with more "tag=value" sub-attributes. */
	static int send(String response, String... more) throws Exception {
		AttributeList list = new AttributeList();
		list.addAttribute(1, "Mufasa");
		list.addAttribute(206, response);
		String[] common = {"1=testrealm@host.com", "2=dcd98b7102dd2f0e8b11d0f600bfb0c093", "4=/dir/index.html", "10=Mufasa"};
		for (String[] group : new String[][] {common, more})
			for (String s : group) {
				int eq = s.indexOf('=');
				byte[] value = s.substring(eq + 1).getBytes();
				// Each "tag=value" is encoded as a tag byte, a length byte that counts itself and
				// the tag, then the value; "3=GET" becomes {3, 5, 'G', 'E', 'T'}.
				byte[] data = new byte[value.length + 2];
				data[0] = (byte) Integer.parseInt(s.substring(0, eq));
				data[1] = (byte) data.length;
				System.arraycopy(value, 0, data, 2, value.length);
				list.addAttribute(207, data);
			}
		// Returns the reply code: 2 for Access-Accept, 3 for Access-Reject.
		return client.authenticate(list);
	}

	@Test
	void rfc2617ExampleIsAcceptedAndWrongPasswordRefused() throws Exception {
		ha1 = false;
		password = "Circle Of Life".getBytes();
		assertEquals(2, send("6629fae49393a05397450978507c4ef1", RFC2617));
		password = "Circle of Life".getBytes();
		// Changing only the case of one letter in the password makes the same response fail.
		assertEquals(3, send("6629fae49393a05397450978507c4ef1", RFC2617));
	}

	@Test
	void noQopFormAndStoredHA1AreAccepted() throws Exception {
		ha1 = false;
		password = "Circle Of Life".getBytes();
		// Without qop, nc or cnonce, the expected response differs from the qop=auth one.
		assertEquals(2, send("670fd8c2df070c60b045671b8b24ff02", "3=GET"));
		// The 16 raw digest bytes stand in for the password once ha1 is true, and the qop=auth
		// example must still match.
		password = MessageDigest.getInstance("MD5").digest("Mufasa:testrealm@host.com:Circle Of Life".getBytes());
		ha1 = true;
		assertEquals(2, send("6629fae49393a05397450978507c4ef1", RFC2617));
	}

	@Test
	void md5SessWithAuthIntUsesNonceTextAndBodyDigestText() throws Exception {
		ha1 = false;
		password = "Circle Of Life".getBytes();
		// Uses POST, auth-int and MD5-sess, with the body digest passed as text in tag 7.
		assertEquals(2, send("bf61ade14c27177600e1e16a7c68f77f", "3=POST", "5=auth-int", "6=MD5-sess",
				"7=d41d8cd98f00b204e9800998ecf8427e", "9=00000001", "8=0a4f113b"));
	}
}
