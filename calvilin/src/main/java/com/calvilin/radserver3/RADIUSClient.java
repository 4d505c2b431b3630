/*
 * A RADIUS client over UDP. Each call sends one request to the server given to the constructor,
 * waits up to the timeout for the reply with the same identifier, checks its Response
 * Authenticator (and Message-Authenticator, if any) and returns its code. Retries are left to the
 * caller: a timeout throws ClientReceiveException and the next call sends the same identifier and
 * authenticator again. A checked reply ends the exchange, and the next request gets a new
 * identifier and Request Authenticator.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Sends Access-Requests, Accounting-Requests and DM/CoA requests to a RADIUS server.
 */
public class RADIUSClient {

	/** getError(): the reply's Response Authenticator is wrong */
	public static final int BAD_AUTHENTICATOR = 1;
	/** getError(): the reply's Message-Authenticator is wrong */
	public static final int BAD_MESSAGE_AUTHENTICATOR = 2;
	/** getError(): the reply is not a RADIUS packet */
	public static final int MALFORMED_REPLY = 3;

	private static final int HEADERSIZE = RADIUSSession.HEADERSIZE;
	private static final int MAX_PACKET = 4096;
	private static final SecureRandom random = new SecureRandom();

	private InetAddress server;
	private int port;
	private byte[] secret;
	private int timeout;
	private DatagramSocket socket;

	private int identifier;
	private byte[] requestAuthenticator = new byte[16];
	private AttributeList attributes;
	private int error;
	private String errorString;

	private boolean debug;
	private PrintWriter debugLog;

	/**
	 * @param server address of the RADIUS server
	 * @param port its port (e.g. 1812, 1813 or 3799)
	 * @param secret the shared secret
	 * @param timeout how long each call waits for the reply, in milliseconds
	 */
	public RADIUSClient(InetAddress server, int port, byte[] secret, int timeout) throws SocketException {
		this.server = server;
		this.port = port;
		this.secret = secret;
		this.timeout = timeout;
		socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
		newExchange();
	}

	/** Sends an Access-Request; User-Password values must already be hidden (RADIUSEncrypt). */
	public int authenticate(AttributeList list) throws ClientSendException, ClientReceiveException {
		return exchange(1, list);
	}

	/** Sends an Accounting-Request; returns 5 for an Accounting-Response. */
	public int accounting(AttributeList list) throws ClientSendException, ClientReceiveException {
		return exchange(4, list);
	}

	/** Sends a Disconnect-Request (40) or CoA-Request (43); returns the ACK or NAK code. */
	public int dmcoa(int code, AttributeList list) throws ClientSendException, ClientReceiveException {
		return exchange(code, list);
	}

	/**
	 * Returns the reply code, or 0 when the reply failed its checks (see getError()).
	 */
	private int exchange(int code, AttributeList list) throws ClientSendException, ClientReceiveException {
		reset();
		byte[] attrs = list.createRadiusAttributeBlock();
		int length = HEADERSIZE + attrs.length;
		byte[] packet = new byte[length];
		packet[0] = (byte) code;
		packet[1] = (byte) identifier;
		packet[2] = (byte) (length >>> 8);
		packet[3] = (byte) length;
		System.arraycopy(attrs, 0, packet, HEADERSIZE, attrs.length);
		// An Access-Request carries the random authenticator; the others carry
		// MD5(packet with a zero authenticator + secret), and the Message-Authenticator is
		// computed over the zero authenticator.
		if (code == 1) System.arraycopy(requestAuthenticator, 0, packet, 4, 16);
		int position = list.findPosition(A.Message_Authenticator);
		if (position >= 0) {
			byte[] mac = RADIUSSession.computeMessageAuthenticator(position, packet, length, null, secret);
			System.arraycopy(mac, 0, packet, HEADERSIZE + position + 2, 16);
		}
		byte[] sent = requestAuthenticator;
		if (code != 1) {
			sent = digest(packet, length);
			System.arraycopy(sent, 0, packet, 4, 16);
		}
		if (debug) logToDebug("Sending code " + code + " id " + identifier + " to " + server.getHostAddress() + ":" + port + "\n" + list);
		try {
			socket.send(new DatagramPacket(packet, length, server, port));
		}
		catch (IOException e) {
			throw new ClientSendException("Can't send to " + server.getHostAddress() + ":" + port + ": " + e);
		}
		byte[] buf = new byte[MAX_PACKET];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		long end = System.currentTimeMillis() + timeout;
		do {
			try {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				socket.setSoTimeout((int) left);
				reply.setLength(buf.length);
				socket.receive(reply);
			}
			catch (SocketTimeoutException e) {
				break;
			}
			catch (IOException e) {
				throw new ClientReceiveException("Can't receive from " + server.getHostAddress() + ":" + port + ": " + e);
			}
			// Anything but a reply to this request is ignored.
			if (reply.getLength() >= HEADERSIZE && (buf[1] & 0xff) == identifier
					&& reply.getAddress().equals(server) && reply.getPort() == port)
				return check(buf, reply.getLength(), sent);
		} while (true);
		throw new ClientReceiveException("No reply from " + server.getHostAddress() + ":" + port + " in " + timeout + " ms.");
	}

	/** Checks a reply to the request sent with authenticator sent, and ends the exchange. */
	private int check(byte[] buf, int length, byte[] sent) {
		newExchange();
		int stated = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if (stated < HEADERSIZE || stated > length) return fail(MALFORMED_REPLY, "Reply length " + stated + " but " + length + " bytes received.");
		if (!checkAuthenticator(buf, stated, sent, secret)) return fail(BAD_AUTHENTICATOR, "Reply has a wrong Response Authenticator.");
		AttributeList list = new AttributeList();
		try {
			list.loadRadiusAttributes(buf, HEADERSIZE, stated - HEADERSIZE);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return fail(MALFORMED_REPLY, "Reply attributes malformed: " + e.getMessage());
		}
		int position = list.findPosition(A.Message_Authenticator);
		if (position >= 0) {
			if (!Util.cmp(RADIUSSession.computeMessageAuthenticator(position, buf, stated, sent, secret), list.getBinaryAttribute(A.Message_Authenticator)))
				return fail(BAD_MESSAGE_AUTHENTICATOR, "Reply has a wrong Message-Authenticator.");
		}
		attributes = list;
		if (debug) logToDebug("Received code " + (buf[0] & 0xff) + "\n" + list);
		return buf[0] & 0xff;
	}

	private int fail(int code, String message) {
		error = code;
		errorString = message;
		logToDebug(message);
		return 0;
	}

	private byte[] digest(byte[] packet, int length) {
		MessageDigest md5 = MD5Digest.get();
		md5.update(packet, 0, length);
		md5.update(secret);
		return md5.digest();
	}

	/**
	 * True if the authenticator of the reply pkt (len bytes) is MD5(code + identifier + length +
	 * reqAuth + attributes + secret).
	 */
	public static boolean checkAuthenticator(byte[] pkt, int len, byte[] reqAuth, byte[] secret) {
		if (len < HEADERSIZE) return false;
		MessageDigest md5 = MD5Digest.get();
		md5.update(pkt, 0, 4);
		md5.update(reqAuth, 0, 16);
		md5.update(pkt, HEADERSIZE, len - HEADERSIZE);
		md5.update(secret);
		return Util.cmp(md5.digest(), 0, pkt, 4, 16);
	}

	/** Picks the identifier and Request Authenticator of the next request. */
	private void newExchange() {
		byte[] b = new byte[17];
		random.nextBytes(b);
		identifier = b[16] & 0xff;
		requestAuthenticator = new byte[16];
		System.arraycopy(b, 0, requestAuthenticator, 0, 16);
	}

	/** Clears the last reply and error; the next request keeps its identifier and authenticator. */
	public void reset() {
		attributes = null;
		error = 0;
		errorString = null;
	}

	/** The Request Authenticator the next Access-Request will carry. */
	public byte[] getRequestAuthenticator() {
		return requestAuthenticator;
	}

	public byte[] getSecret() {
		return secret;
	}

	/** The attributes of the last reply, or null. */
	public AttributeList getAttributes() {
		return attributes;
	}

	/** 0, or the reason the last reply was refused. */
	public int getError() {
		return error;
	}

	public String getErrorString() {
		return errorString == null ? "" : errorString;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Turns debugging on or off, logging to the file (appended) instead of the console. */
	public void setDebug(boolean debug, String file) throws IOException {
		this.debug = debug;
		debugLog = new PrintWriter(new FileWriter(file, true), true);
	}

	public void logToDebug(String message) {
		if (!debug) return;
		if (debugLog != null) debugLog.println(message);
		else System.out.println(message);
	}

	public void close() {
		socket.close();
		if (debugLog != null) debugLog.close();
		debugLog = null;
	}
}
