/*
 * A RADIUS server built on the library, doing only the caller's part: console logs, the server's
 * identity, SNMP, an AccessImpl that checks PAP, EAP-MD5 or LEAP against the users given on the
 * command line, an AccountingImpl that prints each request's detail entry, one NAS, and the
 * authentication, accounting and DM/CoA receivers.
 *
 * java -cp ... com.calvilin.radserver3.example.ExampleServer [-a authPort] [-c acctPort]
 *      [-d dmcoaPort] [-s snmpPort] nasAddress secret user:password ...
 */
package com.calvilin.radserver3.example;

import com.calvilin.misc.GetOpt;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessImplFactory;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingImplFactory;
import com.calvilin.radserver3.AccountingInfo;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.LogImplFactory;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.PersistentState;
import com.calvilin.radserver3.RADIUSServer;
import com.calvilin.radserver3.RADIUSServerException;
import com.calvilin.radserver3.eap.EAPMD5Auth;
import com.calvilin.radserver3.module.LEAP;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Example RADIUS server: PAP, EAP-MD5 and LEAP users from the command line, accounting to the
 * console.
 */
public final class ExampleServer {

	/** Default SNMP agent port, above 1024 so no privilege is needed. */
	public static final int SNMP_PORT = 1161;

	/** Writes log lines to the console. */
	static final class ConsoleLog extends LogImpl {
		public void open() {}
		public void close() {}
		public synchronized void write(String line) { System.out.println(line); }
	}

	/**
	 * Accepts the users of the table with their password (PAP, EAP-MD5 or LEAP), rejects
	 * everything else.
	 */
	static final class Users extends AccessImpl {
		private static final int LEAP_TYPE = 17;
		private final Map users;

		Users(Map users) { this.users = users; }

		public void authenticate(AuthInfo info) throws AccessRejectException, AccessDropException {
			if (info.eapInfo != null) {
				eap(info);
				return;
			}
			byte[] password = info.getDecodedUserPassword();
			String expected = (String) users.get(info.getUserName());
			if (password == null || expected == null
					|| !Arrays.equals(info.trim(password), expected.getBytes(StandardCharsets.UTF_8)))
				throw new AccessRejectException("Wrong user name or password.");
		}

		/**
		 * An EAP-Start gets an Identity request; the Identity gets an EAP-MD5 challenge. A peer that
		 * answers it with a Nak asking for LEAP gets a new Identity request, and the rest of its
		 * conversation goes to the LEAP module.
		 */
		private void eap(AuthInfo info) throws AccessRejectException, AccessDropException {
			String expected = (String) users.get(info.getUserName());
			EAPPacket packet = info.eapInfo.getPacket();
			try {
				if (info.eapInfo.handleStartPacket(null)) return;
				if (expected == null) {
					info.setResponseAttributes(packet.createFailure(packet.getPacketIdentifier()));
					throw new EAPException("Unknown user " + info.getUserName() + ".");
				}
				byte[] password = expected.getBytes(StandardCharsets.UTF_8);
				if (info.getStateObject(PersistentState.STATE_LEAP) != null) {
					((LEAP) info.getModule("leap", info)).process(info);
					return;
				}
				int type = packet.getType();
				if (type == 1 || type == 3 || type == 4) {
					EAPMD5Auth md5 = new EAPMD5Auth(info, packet);
					if (md5.MD5(password, null)) return;
					if (md5.getNAK() == LEAP_TYPE) {
						((LEAP) info.getModule("leap", info)).setParameters(info.getUserName(), null, password);
						info.setResponseAttributes(packet.createIdentityRequest(0, new byte[0]));
						info.setAccessChallenge();
						return;
					}
				}
				info.setResponseAttributes(packet.createFailure(packet.getPacketIdentifier()));
				throw new EAPException("EAP " + packet.getTypeName() + " is not supported.");
			}
			catch (EAPException e) {
				throw reject(info, e);
			}
			catch (RADIUSServerException e) {
				throw reject(info, e);
			}
		}

		/** An Access-Reject with the exception's message and the response attributes set so far. */
		private static AccessRejectException reject(AuthInfo info, Exception e) {
			AccessRejectException r = new AccessRejectException(e.getMessage());
			r.setAttributes(info.getResponseAttributeList());
			return r;
		}
	}

	/** Prints the detail entry of every Accounting-Request. */
	static final class Detail extends AccountingImpl {
		public void accounting(AccountingInfo info) {
			System.out.print(info.getLivingstonEntry());
		}
	}

	/**
	 * Sets up and starts the server; its receiver threads keep running after this returns.
	 */
	public static RADIUSServer start(int authPort, int acctPort, int dmcoaPort, int snmpPort,
			InetAddress nasAddress, String secret, final Map users) throws Exception {
		RADIUSServer server = new RADIUSServer();
		LogImplFactory console = new LogImplFactory() {
			public LogImpl createLogImpl() { return new ConsoleLog(); }
		};
		server.setServerLogImplFactory(console);
		server.setDebugLogImplFactory(console);
		server.setServerLogAll();
		server.setServerInfo(InetAddress.getLoopbackAddress(), "example", authPort, acctPort);
		server.startSNMP("public", "private", "admin", snmpPort, InetAddress.getLoopbackAddress(), 0);
		server.setAccessImplFactory(new AccessImplFactory() {
			public AccessImpl createAccessImpl() { return new Users(users); }
		});
		server.setAccountingImplFactory(new AccountingImplFactory() {
			public AccountingImpl createAccountingImpl() { return new Detail(); }
		});
		server.addNAS(new NAS(nasAddress, secret));
		server.startAuthenticationServer();
		server.startAccountingServer();
		server.startDMCOAServer(dmcoaPort);
		return server;
	}

	private static void usage() {
		System.err.println("Usage: ExampleServer [-a authPort] [-c acctPort] [-d dmcoaPort] [-s snmpPort] "
				+ "nasAddress secret user:password ...");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		GetOpt g = new GetOpt(GetOpt.separateArgs(args), "ay cy dy sy");
		Properties p = g.getOpt();
		if (g.getFlatCount() < 3) usage();
		Map users = new HashMap();
		for (int i = 2; i < g.getFlatCount(); i++) {
			String user = p.getProperty(Integer.toString(i));
			int colon = user.indexOf(':');
			if (colon < 0) usage();
			users.put(user.substring(0, colon), user.substring(colon + 1));
		}
		start(Integer.parseInt(p.getProperty("-a", Integer.toString(RADIUSServer.AUTH_PORT))),
				Integer.parseInt(p.getProperty("-c", Integer.toString(RADIUSServer.ACCT_PORT))),
				Integer.parseInt(p.getProperty("-d", Integer.toString(RADIUSServer.DMCOA_PORT))),
				Integer.parseInt(p.getProperty("-s", Integer.toString(SNMP_PORT))),
				InetAddress.getByName(p.getProperty("0")), p.getProperty("1"), users);
		System.out.println("ExampleServer running: " + users.size() + " user(s), NAS " + p.getProperty("0"));
	}
}
