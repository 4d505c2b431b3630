/*
 * Runs RSAACEClient against a LoopbackServer whose StandIn AccessImpl answers passcode 1234 with
 * an Access-Challenge carrying a Reply-Message (18) prompt and a State. Only 5678 sent back with
 * that State is accepted, and every other request is rejected. run() drives process() a fixed
 * number of times, records each state and message the handler sees, supplies the code when the
 * state is 2, and checks the final error code.
 */
package com.calvilin.radserver3.auth.rsaace.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.auth.LoopbackServer;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RSAACEClient against a stand-in for the RSA ACE server, a RADIUS server on this library. */
class RSAACEClientTest {

	static final String PROMPT = "Enter the next tokencode:";
	static LoopbackServer stand;

	/** The stand-in: passcode 1234 gets a challenge with a prompt and State, whose right answer is 5678. */
	static final class StandIn extends AccessImpl {
		public void authenticate(AuthInfo info) throws AccessRejectException {
			String answer = new String(info.trim(info.getDecodedUserPassword()));
			Object state = info.getStateObject();
			// A null State marks the first round; 1234 sent with a State, or any other first
			// passcode, goes to the rejection below.
			if (state == null && answer.equals("1234")) {
				// The server keeps this object and hands it back on the request that returns the
				// State.
				info.setStateObject("next tokencode");
				info.setAccessChallenge();
				AttributeList reply = new AttributeList();
				reply.addAttribute(18, PROMPT);
				info.setResponseAttributes(reply);
			}
			else if (!"next tokencode".equals(state) || !answer.equals("5678"))
				throw new AccessRejectException("Wrong passcode.");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		stand = new LoopbackServer(new StandIn());
	}

	@AfterAll
	static void stop() throws Exception {
		stand.server.stopServer();
	}

	/** Runs the exchange: the handler notes each step and answers the prompt with code. */
	static List<String> run(String code, int calls, int error) throws Exception {
		List<String> seen = new ArrayList<>();
		RADIUSClient client = stand.client();
		try {
			// The handler records "state message" on every step, so the returned list shows the
			// sequence of states the client went through.
			RSAACEClient ace = new RSAACEClient(client, "alice", "1234".toCharArray(), new AttributeList(), info -> {
				seen.add(info.getState() + " " + info.getMessage());
				if (info.getState() == 2) info.setResponse(code.getBytes());
			});
			RSAACEInfo info = null;
			// Only the info from the last call is kept, so calls must be at least 1.
			for (int i = 0; i < calls; i++) info = ace.process();
			assertEquals(error, info.getErrorCode(), info.getErrorMessage());
			return seen;
		}
		finally {
			client.close();
		}
	}

	@Test
	void rightCodeIsAcceptedAndAFurtherCallIsAnError() throws Exception {
		// Three calls record states 2, 3 and 4, each with the prompt, and the last call ends with
		// error code -1.
		assertEquals(List.of("2 " + PROMPT, "3 " + PROMPT, "4 " + PROMPT), run("5678", 3, -1));
	}

	@Test
	void wrongCodeIsRejected() throws Exception {
		// The wrong code goes from state 2 straight to 4, and the exchange ends with error code
		// -2.
		assertEquals(List.of("2 " + PROMPT, "4 " + PROMPT), run("0000", 2, -2));
	}
}
