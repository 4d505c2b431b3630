/*
 * Handles one received RADIUS datagram per cycle on a reusable worker thread. It checks the
 * header, length, source NAS and authenticators, then sends the packet to authentication,
 * accounting, extended or dynamic-authorization handling. A request is either answered locally
 * through the configured handlers or forwarded to a realm's proxy target, and the target's reply
 * is relayed back to the original client. The caller fills `packet`, calls initialize and then go.
 * run wakes, calls processPacket, then reset, and releases the session to the session manager. All
 * per-packet data lives in shared instance fields, so methods depend on order: packetType, nas and
 * the statistics holders must be set before the drop and counter helpers run, and
 * requestAttributes must be parsed before any proxy or reply work. sendReply builds the outgoing
 * packet, fills in the Message-Authenticator and response authenticator, optionally passes it
 * through packetCipher, and retries the send.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.radutil.HMAC_MD5;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

/**
 * Processes incoming RADIUS datagram packets.  The object is runnable and is reused, processing one
 * packet at a time.
 */

public class RADIUSSession implements Runnable {
/**
 * Size in bytes of the message authenticator signature attribute body
 */
public static final int HMAC_LENGTH =16;
/**
 * Position of the packet-code byte
 */
public static final int CODEPOSN = 0;
/**
 * Position of the packet-id byte
 */
public static final int IDPOSN = 1;
/**
 * Position of the 2 byte length field
 */
public static final int LENPOSN = 2;
/**
 * Byte position of the authenticator field
 */
public static final int AUTHPOSN = 4;
/**
 * Byte position of the first attribute
 */
public static final int ATTRPOSN = 20;
/**
 * The size of the authenticator field in bytes
 */
public static final int AUTHSIZE = 16;
/**
 * The RADIUS packet header size in bytes
 */
public static final int HEADERSIZE = 20;

/**
 * Boolean synonyms used as return values and as the flag passed to sendReply and
 * returnProxyPacket, where ENABLED means a direct or relayed reply and DISABLED means forwarding
 * to a proxy target.
 */
protected static final boolean ENABLED = true;

protected static final boolean DISABLED = false;

/**
 * How many times we will attempt to send a packet before we give up
 */
protected static final int MAX_SEND_ATTEMPTS = 3;

/**
 * isSelf, findProxyTarget and getRealmPart substitute this for a null realm, so a missing realm is
 * treated as a blank one and handled locally.
 */
protected static final String EMPTY_STRING = "";

/**
 * Gives access to configuration, NAS lists, proxy targets, caches, handlers, logs and counters;
 * almost every method reads it.
 */
protected ServerContext context;

/**
 * The MD5 digest used for RADIUS authenticators.
 */
protected MessageDigest digest = MD5Digest.get();

/**
 * The datagram packet received from the client.  It is reused for every incoming packet.
 */
protected DatagramPacket packet;

/**
 * Size of current packet buffer
 */
protected int bufferSize;

/**
 * The socket used to send the response.
 */
protected DatagramSocket socket;

/**
 * A 16 byte array containing the authenticator sent from the remote NAS.  This is used for generating a message
 * authenticator code and as the auth nonce for User-Password decoding.
 */
protected byte[] requestAuthenticator;

/**
 * Source UDP port of the packet; replaced by the target port when the request is proxied.
 */
protected int remotePort;

/**
 * local bind port.
 */
protected int localPort;

/**
 * The physical source address of the packet.
 */
protected InetAddress clientAddress;

/**
 * The source address of the packet; replaced by the proxy target address when the request is proxied.
 */
protected InetAddress sourceAddress;

/**
 * The packet id uniquely identifying this packet.
 */
protected int packetId;

/**
 * The packet code.
 */
protected int packetCode;

/**
 * The User-Name of the request.
 */
protected String userName;

/**
 * The Network Access Server.
 */
protected NAS nas;

/**
 * The authentication NAS information recorded in the SNMP track.
 */
protected SNMPStats.AuthNasStats authNasStats;

/**
 * The accounting NAS information recorded in the SNMP track.
 */
protected SNMPStats.AcctNasStats acctNasStats;

/**
 * The dynamic authorization (Disconnect / CoA) NAS information recorded in the SNMP track.
 */
protected SNMPStats.DynAuthNasStats dynAuthNasStats;

/**
 * The Attributes List corresponding to the request from the NAS.
 */
protected AttributeList requestAttributes;

/**
 * The Attribute list created for sending a response to the NAS.
 */
protected AttributeList responseAttributes;

/**
 * Our proxy state attribute if we are talking to a proxy server.
 */
protected Attribute proxyStateAttribute;

/**
 * The type of packet currently being processed by the server.
 */
protected PacketType packetType;

/**
 * The length of the packet as sent from the client.
 */
protected int packetLength;

/**
 * Contains the Proxy Realm to use when going out.
 */
protected String proxyRealm;

/**
 * The NAS as defined by the proxy realm name.
 */
protected NAS proxyNas;

/**
 * The proxy state of a request sent to, or a response received from, a proxy server.
 */
protected ProxyState proxyState;

/**
 * User data carried by the proxy handler from the request to the response.
 */
protected Object proxyData;

/**
 * Set to true when the thread was interrupted while retrying a send.
 */
protected boolean stopped =false;

/**
 * Set to true when a packet is available in the packet buffer.
 */
private boolean goSignal = false;

/**
 * Set when the packet is to be counted as dropped.
 */
private boolean dropPending = false;

/**
 * Allows the NAS to pass information between the multiple access packets
 */
protected PersistentState persistentState;

/**
 * Rewrite NAS-IP-Address and NAS-Identifier on proxied requests.
 */
protected boolean rewriteAttributes;

/**
 * Constructor
 */
RADIUSSession(ServerContext context) {
this.context = context;
// Allocates `packet` at construction so initialize and run always have a datagram buffer to read
// from.
ensureBuffer();
// One PersistentState object per session, backed by the context's table; reset clears it each
// cycle rather than creating a new one.
persistentState = new PersistentState(context.persistentStateTable);
// Per-session copy of the server default; reset restores it each cycle, so a change made while
// handling one packet does not carry over to the next.
rewriteAttributes = context.rewriteAttributes;
}

/**
 * This routine ensures that the packet buffer is large enough to contain another incoming packet.  To save
 * memory the buffer is allowed to grow to the maximum size required for maximum packet, and stay at that
 * length.
 */
final void ensureBuffer() {
// The buffer is one byte larger than maxPacketSize so an oversized datagram still shows up as too
// long. With a maximum of 4096 the buffer is 4097; a 5000-byte datagram is clipped to 4097 on
// receipt, and processPacket sees 4097 > 4096 and reports truncation. The buffer is reallocated
// only when it is missing or the maximum has grown, so it never shrinks.
if (packet == null || bufferSize < context.maxPacketSize+1) {
	bufferSize= context.maxPacketSize+1;
	byte data[] = new byte[bufferSize];
	packet = new DatagramPacket(data,bufferSize);
	}
}

/**
 * This routine is called prior to setting the Go signal on the thread.  It should be called soon after getting
 * a packet in order to ensure the contents of the datagram fields do not change while the packet is still being
 * processed.
 */
final void initialize(DatagramSocket socket, int port) {
// The port and addresses are copied out now because checkProxy later overwrites remotePort and
// sourceAddress with the proxy target's values.
remotePort = packet.getPort();
// clientAddress always stays the physical sender, so isDebugEnabled filters on the real client
// even after sourceAddress has been replaced by a proxy target.
clientAddress = packet.getAddress();
sourceAddress = packet.getAddress();
// localPort decides which rules and counters apply throughout: the auth, acct or dmcoa port of
// serverInfo.
this.localPort = port;
this.socket = socket;
}
/**
 * This is the main thread that processes RADIUS requests.
 */
public final void run() {
   // awaitGo returns false only when the thread is interrupted while waiting, which ends the loop
   // and the thread.
   while (awaitGo()) {
      try {
		processPacket();
         // stopped is set only by sendReply when interrupted during a retry pause; returning here
         // leaves the thread without running reset or release.
         if (stopped) return;
      }
       catch (Exception e) {
      CharArrayWriter ca = new CharArrayWriter();
      e.printStackTrace(new PrintWriter(ca));
      String tmp = ca.toString();
      // Adds the datagram length and source to the stack trace; sourceAddress and remotePort may
      // already point at a proxy target if checkProxy ran before the failure.
      tmp = "Exception in thread: DATAGRAM LEN = " + packet.getLength() + " FROM " +  sourceAddress.getHostAddress() + ":" + remotePort +"\n" + tmp;
      context.svrLog.write(tmp);
      context.dbgLog.write(tmp);

      // Line breaks become '%' so the trap text is a single line.
      tmp = tmp.replace('\n', '%');
		context.server.sendSNMPTrap(tmp);
		} catch (Error e) {
		// Any Error prints to standard output and then terminates the whole JVM with status 0, not
		// just this thread.
		System.out.println("Error ");
		System.out.println(e + "\nStack trace:");
		e.printStackTrace();
		System.out.println("end stacktrace");
		System.exit(0);
	}
		// Order matters: per-packet state is cleared, then goSignal is lowered, and only then is
		// the session released. If release came first, a go() arriving in between would set
		// goSignal and this line would then wipe it, losing that wake-up.
		reset();
		goSignal = false;
		context.sessionMgr.releaseSession(this);
	}
}
/**
 * Marks the current packet as dropped.
 */
protected final void markDropped() {
// processPacket checks this flag after the attributes are parsed and, if set, counts the packet as
// dropped and stops without any reply.
dropPending = true;
}
/**
 * Waits until a packet is available.  Returns false if the thread was interrupted.
 */
private final synchronized boolean awaitGo() {
// The loop guards against spurious wakeups. goSignal is not cleared here; run clears it after
// processing, so a go() arriving before wait() is still seen.
while(!goSignal) {
	try {
      wait();
	}
	catch (InterruptedException e) {
		return false;
	}
}
return true;
}
/**
 * Signals that a packet is available for processing.
 */
public final synchronized void go() {
   // notify wakes the single thread blocked in awaitGo; initialize must already have been called
   // so the datagram fields are captured before processing starts.
   goSignal=true;
   notify();
}
/**
 * Resets the per-packet state after every processing loop so the object can be reused.  References are cleared
 * so they are made available to the garbage collector.
 */
protected final void reset() {
// Every reference is cleared so nothing from the previous packet leaks into the next. For example,
// sendReply treats a null proxyState as a direct reply, so a stale value would send the reply to
// the wrong place.
socket = null;
userName = null;
nas = null;
authNasStats = null;
acctNasStats = null;
dynAuthNasStats = null;
requestAttributes = null;
responseAttributes = null;
proxyStateAttribute = null;
requestAuthenticator = null;
proxyNas = null;
proxyRealm = null;
proxyState = null;
packetType = null;
proxyData = null;
dropPending = false;
remotePort = 0;
localPort = 0;
clientAddress = null;
sourceAddress = null;
packetId = 0;
packetCode = 0;
// DatagramSocket.receive stores at most the packet's current length, and after a receive that
// length is the size of the datagram just received. Without this reset, the next receive would
// accept only as many bytes as the previous datagram had.
packet.setLength(bufferSize); // Make sure the packet is set up for the maximum possible packet size.
persistentState.reset();
rewriteAttributes = context.rewriteAttributes;
}
/**
 * This is the entry point called after we receive a packet.
 */
protected final void processPacket() {
// The NAS is not known yet, so the statistics holders are fetched with null; countNasRequest
// replaces them once lookupNas or findNas identifies the NAS.
if (isCoA() || isDisconnect()) dynAuthNasStats = context.snmpstats.getDynAuthNAS(null);
else if (localPort == context.serverInfo.authPort) {
	this.authNasStats = context.snmpstats.getAuthNAS(null);
	// The request total is counted before any validation, so packets dropped later are included in
	// it.
	context.snmpstats.radiusAuthServTotalAccessRequests++;
}
else if (localPort == context.serverInfo.acctPort) {
	acctNasStats = context.snmpstats.getAcctNAS(null);
	context.snmpstats.radiusAccServTotalRequests++;
}
byte buff[] = packet.getData();
packetLength = packet.getLength();
// With a packet cipher, the received bytes are decrypted back into the datagram and packetLength
// becomes the decrypted length; every later check works on the decrypted bytes.
if (context.packetCipher != null) {
	byte plain[] = new byte[packetLength];
	System.arraycopy(buff,0,plain,0,packetLength);
	plain = context.packetCipher.decrypt(plain);
	packetLength = Math.min(plain.length, buff.length);
	System.arraycopy(plain,0,buff,0,packetLength);
	packet.setLength(packetLength);
}
// Cant do much without at least a header
if (packetLength < HEADERSIZE) {
	// Code and id are kept even for a runt packet so the logs and dump show them. A 3-byte
	// datagram gives code buff[0] and id buff[1] and is then dropped.
	if (packetLength > 0) packetCode = buff[0] & 0xFF; // Store the code so that it can be dumped
	else packetCode = 0;
	// A placeholder type is needed because log() calls packetType.getName and would fail on null.
	packetType = new PacketType();
	if (packetLength >=1) packetId = buff[1] & 0xFF; // Store the ID so that it can be seen
	else packetId = 0;
	if (context.packetTracker != null) context.packetTracker.packet(packetCode, packet);
	String tmp = "Packet too small - "+packetLength+ " bytes - (minimum size "+HEADERSIZE+" bytes).";
	// findNas also points the counters at the NAS it finds, so a known sender is counted as
	// malformed and an unknown one as invalid.
	if (findNas()) dropMalformed("PACKET DROPPED - "+tmp);
	else {
		tmp += " from unknown NAS [" + packet.getAddress().getHostAddress() + "]";
		dropInvalid("PACKET DROPPED - "+tmp);
	}
	// The raw datagram is dumped; dumpPacket supplies an empty attribute list because nothing was
	// parsed.
	dumpPacket("Packet Arrived",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
// & 0xFF turns the signed byte into 0..255; a byte of 0x8B (-117) becomes id 139.
packetId = buff[IDPOSN] & 0xFF; // Store the ID so that it can be seen
packetCode = buff[CODEPOSN] & 0xFF; // Store the code so that it can be dumped
if (context.packetTracker != null) context.packetTracker.packet(packetCode, packet);
// The type is looked up by code together with the port family, so the same code can be known on
// one port and unknown on another. A port matching none of the three leaves packetType null and
// takes the unknown branch below.
if (localPort == context.serverInfo.authPort) packetType = context.packetTypeList.findType(packetCode, 0);
else if (localPort == context.serverInfo.acctPort) packetType = context.packetTypeList.findType(packetCode, 1);
else if (localPort == context.serverInfo.dmcoaPort) packetType = context.packetTypeList.findType(packetCode, 2);
if (packetType == null) {
	// Make up a packet type to see if we can send a response
	packetType = new PacketType(packetCode, 1, localPort, 0);
	// The message names the port, for example "... is unknown to the Acct port"; any other port is
	// shown by its number.
	String tmp = "Packet type of " + (new PacketType()).getName(packetCode) + " is unknown to the ";
	if (localPort == context.serverInfo.authPort) tmp += "Auth";
	else if (localPort == context.serverInfo.acctPort) tmp += "Acct";
	else if (localPort == context.serverInfo.dmcoaPort) tmp += "DMCOA";
	else tmp += localPort;
	tmp += " port";
	if (findNas()) dropUnknownType("PACKET DROPPED - "+tmp);
	else {
		tmp += " from unknown NAS [" + packet.getAddress().getHostAddress() + "]";
		dropInvalid("PACKET DROPPED - "+tmp);
	}
	dumpPacket("Packet Arrived",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
// At this point the packet Type is known.  If the NAS is not known an unknown NAS resolution is attempted,
// and if that fails the packet is dropped.
if (!lookupNas()) return; // At this point we should have a NAS.
// A separate copy is kept for the checks and the proxy state that follow.
requestAuthenticator = new byte[AUTHSIZE];
System.arraycopy(buff,AUTHPOSN,requestAuthenticator,0,AUTHSIZE);
// Because the buffer is one byte larger than the maximum, a length above maxPacketSize proves the
// datagram was clipped on receipt, so it is dropped as malformed.
if (packetLength > context.maxPacketSize) {
	dropMalformed("PACKET TRUNCATED - Packet too large - (maximum size "+context.maxPacketSize+" bytes - packet may have been larger)");
	packetLength = context.maxPacketSize;
	byte oldBuff[] = buff;
	buff = new byte[context.maxPacketSize];
	System.arraycopy(oldBuff,0,buff,0,context.maxPacketSize);
	dumpPacket("Packet Arrived",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
// Check the size of the packet as reported by the length field
int statedLength =  ((buff[LENPOSN] & 0xFF) << 8) | (buff[LENPOSN+1] & 0xFF);
// A stated length larger than the received data is dropped as malformed. For example, 40 bytes
// received with 60 stated is dropped.
if (statedLength > packetLength) {
	String tmp = "PACKET BAD LENGTH - Packet's physical size ("+packetLength+") is smaller for it's stated size ("+statedLength+")";
	dropMalformed(tmp);
	logDebug(tmp);
	packetLength = statedLength;
	byte oldBuff[] = buff;
	buff = new byte[packetLength];
	System.arraycopy(oldBuff,0,buff,0,packet.getLength());
	dumpPacket("Packet Arrived",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
// If there is garbage at the end of the packet... then only accept valid data.
if (statedLength < packetLength) {
	packetLength = statedLength;
	byte oldBuff[] = buff;
	buff = new byte[packetLength];
	System.arraycopy(oldBuff,0,buff,0,packetLength);
}
// See if we can parse it's attributes BEFORE we hand the packet on
int attrLength = packetLength - HEADERSIZE;
if (attrLength < 0) {
	dropMalformed("PACKET DROPPED - Attribute length is negative = "+attrLength+".");
	dumpPacket("Packet Contents",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
try {
	requestAttributes = new AttributeList();
	// A broken attribute block surfaces as ArrayIndexOutOfBoundsException from the parser and is
	// caught below. responseAttributes is created only after parsing succeeds.
	requestAttributes.loadRadiusAttributes(buff, ATTRPOSN, packetLength - HEADERSIZE, true);
	responseAttributes = new AttributeList();
}
catch (ArrayIndexOutOfBoundsException e) {
	dropMalformed("PACKET DROPPED - Badly formed Attribute Block, "+e.getMessage());
	dumpPacket("Packet Contents",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
	return;
}
// The dump comes after parsing so the attribute list is printed with the bytes.
if (isDebugEnabled()) {
	logDebug("PACKET ARRIVED");
	dumpPacket("Packet Arrived",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
}
// dropPending is set only through markDropped; such packets are counted per port but not logged,
// and no reply is sent.
if (dropPending) {
	if (localPort == context.serverInfo.authPort) {
		context.snmpstats.radiusAuthServTotalPacketsDropped++;
		authNasStats.droppedPackets++;
	}
	else if (localPort == context.serverInfo.acctPort) {
		context.snmpstats.radiusAccServTotalPacketsDropped++;
		acctNasStats.droppedPackets++;
	}
	else if (isCoA()) dynAuthNasStats.coaDropped++;
	else if (isDisconnect()) dynAuthNasStats.disconnectPacketsDropped++;
	return;
}
// Accepted sizes are 16, 32, … 128 bytes; a 20-byte or 144-byte value is dropped as malformed.
if (requestAttributes.exists(A.User_Password)) { // User-Password
	byte pw[] = requestAttributes.getBinaryAttribute(A.User_Password);
	//  The User-Password attribute is always in 16 byte chunks
	if (((pw.length % 16) != 0) || (pw.length > 128)) {
		dropMalformed("PACKET DROPPED - Badly formed User-Password attribute, expecting a multiple of 16 and less than 128 bytes. Found "+pw.length+" bytes.");
		dumpPacket("Packet Contents",packet.getData(),packet.getLength(),packet.getAddress(),packet.getPort());
		return;
	}
}
// Disconnect and CoA packets are handled entirely by a DMCOASession that receives a copy of this
// session's fields.
if (packetType.isDynAuth()) {
	DMCOASession dmcoaSession = new DMCOASession(context);
	dmcoaSession.copyFieldsFrom(this);
	dmcoaSession.process();
	return;
}
// Requests are recorded for later CoA or Disconnect use only when a CoA handler is configured.
if (context.coaHandler != null) addCoARequest();
// On the accounting path, a response is a reply from a home server that is relayed back, and a
// request is handled or forwarded here; anything else is counted as malformed.
if (packetType.isAccounting()) {
	if (packetType.isExtended()) handleExtended();
	// A reply from the Home server that is relayed back to the originating client
	else if (packetType.isResponse()) returnProxyPacket(ENABLED);
	else if (packetType.isRequest()) {
		if (!isDuplicate()) handleAccounting();
	}
	else dropMalformed("PACKET DROPPED - From wrong port.");
	return;
}
if (packetType.isAuthentication()) {
	if (packetType.isExtended()) {
		if (packetType.isExtended()) handleExtended();
	}
	else if (packetType.isRequest()) {
		if (isDuplicate()) return;
		// These tag-89 attributes are saved before processing because sendReply makes
		// requestAttributes point at the response list. When handleAccessRequest returns ENABLED,
		// that list's copies are replaced with the request's originals.
		Attribute origResponseAttributes[] = requestAttributes.getAttributeArray(A.Chargeable_User_Identity);
		// Counts every Access-Request that reaches this point, including those later rejected or
		// dropped.
		context.stats.totalAccess++;
		if (handleAccessRequest() && origResponseAttributes != null) {
			// We have to remove the old attributes and put the original ones back in
			requestAttributes.delete(A.Chargeable_User_Identity);
			requestAttributes.mergeAttributes(origResponseAttributes);
		}
	}
	else if (packetType.isResponse()) {
		context.stats.totalProxyAccess++;
		returnProxyPacket(ENABLED);
	}
	else dropMalformed("PACKET DROPPED - From wrong port.");
}
}
/**
 * This routine continues processing an access/proxy request arriving on the auth port.
 */
private final boolean handleAccessRequest() {
// Returns ENABLED when a reply was sent, the request was forwarded, or the proxy handler has
// already dealt with it; returns DISABLED when the packet was dropped or rejected here.
AuthInfo info = null;
// The Message-Authenticator is checked before any attribute is trusted; a failure is already
// logged and counted.
if (!validateMessageAuthenticator()) return DISABLED;
userName = getUserName();
// If the proxy handler dropped, rejected or challenged the request, it has already logged or
// replied, so processing stops.
if (context.proxyHandler != null && !handleProxyRequest()) return ENABLED;
// checkProxy returning true means proxy state and target address are set, and sendReply(DISABLED)
// forwards the request to the target.
try { if (checkProxy()) {
	sendReply(DISABLED);
	return ENABLED;
}
} catch (AccessDropException e) {
dropPacket("PACKET DROPPED - Access-Request by " + userName + " REQUEST PACKET FAILED PROXY VALIDATION " + e);
return DISABLED;
}
info = new AuthInfo(this,context);
// An EAP-Message is decoded before authentication; a decoding failure is counted as malformed and
// nothing is sent.
if (requestAttributes.exists(A.EAP_Message)) { // EAP-Message
	try { info.eapInfo = new EAPInfo(info); }
	catch (EAPException ex) {
		dropMalformed("PACKET DROPPED: EAP-MESSAGE ATTRIBUTE CANNOT BE DECODED: " + ex.getMessage());
		info.eapInfo = null;
		return DISABLED;
	}
}
try {
	context.authHandler.authenticate(info);
	// The handler's responseType becomes the reply code written by writeHeader.
	packetCode = info.responseType;
	responseAttributes.mergeAttributes(info.responseAttributes);
	// Any Proxy-State or Message-Authenticator the handler supplied is removed; sendReply echoes
	// the request's Proxy-State and computes a fresh authenticator.
	stripResponseState(ENABLED);
}
catch (AccessRejectException e) {
	reject(e,"Access-Request by " + userName + " Failed: " + e);
	return DISABLED;
}
catch (AccessDropException e) {
	dropPacket("Access-Request by " + userName + " RESPONSE PACKET NOT SENT - FAILED VALIDATION " + e);
	return DISABLED;
}
sendReply(ENABLED);
String tmp;
// Only the log text differs for a challenge; both outcomes count as succeeded.
if (packetCode == 11) { // Access-Challenge
	tmp = "Access-Request by " + userName + " resulted in Access-Challenge.";
}
else tmp = "Access-Request by " + userName + " succeeded";
logDebug(tmp);
log(tmp, 1);
context.stats.totalSucceeded++;
return ENABLED;
}
/**
 * Processes an Accounting-Request arriving from a NAS.
 */
private final void handleAccounting() {
userName = getUserName();
// A failed request authenticator is logged and counted as a bad authenticator (RFC 4671).
if (!validateAccountingAuthenticator()) {
	dropBadAuthenticator("PACKET DROPPED - FAILED ACCOUNTING AUTHENTICATOR VALIDATION.");
	return;
}
// Same order as the access path: proxy handler first, then realm-based forwarding, then the local
// accounting handler.
if (context.proxyHandler != null && !handleProxyRequest()) return;
try {
if (checkProxy()) {
	sendReply(DISABLED);
	return;
	}
} catch (AccessDropException e) {
	dropPacket("PACKET DROPPED - Accounting-Request by " + userName + " REQUEST PACKET FAILED PROXY VALIDATION " + e);
	return;
}
AccountingInfo info = new AccountingInfo(this,context);
try {
	context.accountingHandler.accounting(info);
	responseAttributes.mergeAttributes(info.getResponseAttributeList());
	stripResponseState(ENABLED);
}
catch (AccessRejectException e) {
	reject(e,"Accounting-Request by " + userName + " Failed: " + e);
	return;
}
catch (AccessDropException e) {
	dropPacket("Accounting-Request by " + userName + " Failed, no response sent: " + e);
	return;
}
// The handler can override the reply code; getResponseType() of 0 keeps 5.
packetCode = 5; // Accounting-Response
if (info.getResponseType() != 0) packetCode = info.getResponseType();
sendReply(ENABLED);
// A request without User-Name is logged as 'Unknown'.
String tmp = "Accounting successfully completed by '" + ((userName == null)? "Unknown" : userName) + "'";
logDebug(tmp);
log(tmp, 1);
context.stats.totalSucceeded++;
}
/**
 * Sends an Access-Reject.
 */
private final void reject(AccessRejectException e, String loggingInfo) {
// The failure is logged here; the reject itself is counted by updateStats after a successful send.
logFailure(loggingInfo);
packetCode = 3; // Access-Reject
// e may be null, in which case the reject carries only the request's Proxy-State and any
// placeholder Message-Authenticator.
if (e != null) responseAttributes.mergeAttributes(e.getAttributeList());
stripResponseState(ENABLED);
sendReply(ENABLED);
}
/**
 * Sends an Access-Challenge.
 */
private final void challenge(AccessRejectException e, String loggingInfo) {
// Same as reject but with code 11 and without logging.
packetCode = 11; // Access-Challenge
if (e != null) responseAttributes.mergeAttributes(e.getAttributeList());
stripResponseState(ENABLED);
sendReply(ENABLED);
}
/**
 * This routine handles extended packet types.
 */
private final void handleExtended() {
// Replies from a proxy target go back to the original client through the proxy-reply path.
if (packetType.isResponse()) {
	returnProxyPacket(ENABLED);
	return;
}
userName = getUserName();
if (context.proxyHandler != null && !handleProxyRequest()) return;
try {
	if (checkProxy()) {
		// Responses returned above, so isResponse() is false here and this call forwards the
		// request to the target.
		sendReply(packetType.isResponse());
		return;
	}
} catch (AccessDropException e) {
	dropPacket("PACKET DROPPED - EXTENDED PACKET FAILED PROXY VALIDATION " + e);
	return;
}
if (packetType.isResponse()) {
	returnProxyPacket(ENABLED);
	return;
}
// Hand the request off to the extended packet processor if there is one.
if (context.extendedHandler != null) {
	ExtendedInfo info = new ExtendedInfo(this,context);
	try {
		context.extendedHandler.packet(info);
		responseAttributes.mergeAttributes(info.getResponseAttributeList());
		// The reply code is taken from the handler after its attributes are merged.
		packetCode = info.responseType;
		sendReply(ENABLED);
		String tmp = "Extended packet Succeeded.";
		logDebug(tmp);
		log(tmp, 1);
		context.stats.totalSucceeded++;
	} catch (AccessDropException e) {
		dropPacket("Extended Packet type " + packetCode + " Failed, no response sent: " + e);
		return;
	} catch (AccessRejectException e) {
		reject(e,"Extended Packet type " + packetCode + " Access-Reject sent: " + e);
		return;
	}
}
}
/**
 * This routine creates a RADIUS packet from the current Attribute List, and sends it to the remote NAS or, when
 * proxying, to the proxy target.
 */
protected final void sendReply(boolean proxyRequest) {
InetAddress responseAddress;
int responsePort;
byte[] replyAuthenticator;
byte[] secret;
int packetLength = 0;
byte[] attrBytes = null;
int attrLength = 0;
//
// Are we talking directly to a NAS, a proxy target or a Proxy Client
if (!proxyRequest) { // Forwarding a request to a proxy target
	// Without a Proxy-State of our own, the request's Proxy-State is copied. Otherwise ours is
	// appended after the request's attributes merged by checkProxy, so it ends up last, which is
	// where getProxyAttributes looks for it in the reply.
	if (proxyStateAttribute == null)
		responseAttributes.mergeAttributes(requestAttributes.getAttributeArray(A.Proxy_State)); // Proxy-State
		else responseAttributes.addAttribute(proxyStateAttribute);
	if (rewriteAttributes) rewriteTargets();
	responseAddress = proxyState.getServerNAS().getAddress();
	responsePort = remotePort;
	if (!packetType.isAccounting() && !packetType.isDynAuth()) {
		replyAuthenticator = proxyState.getServerAuthenticator();
		try {
			reencryptAttributes(proxyState.getClientNAS(), proxyState.getClientAuthenticator(), proxyState.getServerNAS(),replyAuthenticator);
		}
		catch (AccessDropException e) {
			dropMalformed(e.getMessage());
			return;
		}
	}
	else replyAuthenticator = ServerContext.EmptyAuthenticator;
	secret = proxyState.getServerNAS().getSecret();
}
else if (proxyState == null) { // Direct to a NAS reply with no proxy attributes to strip
	replyAuthenticator = requestAuthenticator;
	secret = nas.getSecret();
	responseAddress = sourceAddress;
	responsePort = remotePort;
	responseAttributes.mergeAttributes(requestAttributes.getAttributeArray(A.Proxy_State)); // Proxy-State
}
else { // Being relayed back to a proxy client
	replyAuthenticator = proxyState.getClientAuthenticator();
	secret = proxyState.getClientNAS().getSecret();
	responseAddress = proxyState.getClientAddress();
	responsePort = proxyState.getClientPort();
	// strip ours from list
	responseAttributes = stripProxyState(responseAttributes);
	if (context.rewriteAttributes) rewriteSourceAddress();
	//
	// Re-encrypt the password information to send back to the originating NAS.
	//
	try {
		reencryptAttributes(proxyState.getServerNAS(), proxyState.getServerAuthenticator(), proxyState.getClientNAS(), proxyState.getClientAuthenticator());
	}
	catch (AccessDropException e) {
		dropMalformed(e.getMessage());
		return;
	}
} // End else
//
// Add or update the persistant state info
responseAttributes.addAttribute(persistentState.getStateAttribute());
//
if (responseAttributes.size() > 0) {
	attrBytes = responseAttributes.createRadiusAttributeBlock();
	attrLength = attrBytes.length;
}
// Create a reply packet
packetLength = HEADERSIZE + attrLength;
byte replyBytes[] = new byte[packetLength];
writeHeader(replyBytes,packetLength);
// The authenticator field first holds the request or placeholder authenticator, because both the
// HMAC and the MD5 below are computed over it.
System.arraycopy(replyAuthenticator,0,replyBytes,AUTHPOSN,AUTHSIZE);
if (attrLength > 0) System.arraycopy(attrBytes,0,replyBytes,ATTRPOSN,attrLength);
// The Message-Authenticator must be filled in before the MD5 step, because the response
// authenticator covers the whole packet including that value.
setMessageAuthenticator(replyAuthenticator, replyBytes);
// For replies and for accounting or dynamic-authorization forwards, the authenticator becomes MD5
// of the packet followed by the secret. A forwarded access request keeps its random authenticator.
if (proxyRequest || packetType.isAccounting() || packetType.isDynAuth()) {
	digest.reset();
	digest.update(replyBytes);
	digest.update(secret);
	replyAuthenticator = digest.digest();
	System.arraycopy(replyAuthenticator,0,replyBytes,AUTHPOSN,AUTHSIZE);
	// For a forwarded accounting or dynamic-authorization request, the computed authenticator is
	// stored so verifyProxyAuthenticator can check the target's reply against it.
	if (!proxyRequest && (packetType.isAccounting() || packetType.isDynAuth())) proxyState.setServerAuthenticator(replyAuthenticator);
}
if (context.packetCipher != null) {
	// This local flag shadows the proxyState field and tells the cipher only whether a Proxy-State
	// is present.
	boolean proxyState;
	if (responseAttributes.getBinaryAttribute(A.Proxy_State) == null) proxyState = false;
	else proxyState = true;
	replyBytes = context.packetCipher.encrypt(replyBytes, proxyState);
	packetLength = replyBytes.length;
}
// After this, requestAttributes is the outgoing list; dumpPacket prints it, updateStats reads it,
// and processPacket's tag-89 restore works on it.
requestAttributes = responseAttributes;
// An oversized reply is logged and not sent, and no drop counter is updated.
if (packetLength > context.maxPacketSize) {
	String tmp = "FAILED - PACKET TOO LONG MAX="+context.maxPacketSize;
	logDebug(tmp);
	log(tmp,2);
	return;
}
DatagramPacket reply = new DatagramPacket(replyBytes, packetLength, responseAddress, responsePort);
if (isDebugEnabled()) {
	logDebug("SENDING PACKET");
	dumpPacket("Packet About to be Sent",reply.getData(),reply.getLength(),reply.getAddress(),reply.getPort());
}
// Up to three attempts, 500 ms apart. If two sends fail and the third succeeds, retries ends at 2
// and the statistics are updated; the logged try number starts at 0.
int retries = 0;
for (; retries<MAX_SEND_ATTEMPTS; retries++) {
	try {
		socket.send(reply);
		break;
	} catch (IOException e) {
		logDebug("PACKET FAILED TO BE SENT, try "+retries+" of "+MAX_SEND_ATTEMPTS+" "+e);
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			// An interruption during the pause stops the retries; run sees stopped and ends the
			// thread.
			stopped = true;
			return;
		}
	}

}
// retries reaches MAX_SEND_ATTEMPTS only when every attempt failed, and the packet is then counted
// as dropped.
if (retries == MAX_SEND_ATTEMPTS) dropPacket("PACKET FAILED TO BE SENT TO "+sourceAddress.getHostAddress()+":"+remotePort);
else {
	updateStats();
	logDebug("PACKET SUCCESSFULLY SENT");
}
}
/**
 * Write the header fields.
 * @param     bytes the packet buffer
 * @param     packetLength the total packet length
 */
private void writeHeader(byte[] bytes, int packetLength) {
// The id fits in one byte because it was read with & 0xFF. The length is written big-endian, so
// 300 gives 0x01 then 0x2C.
bytes[CODEPOSN] = (byte)(packetCode & 0xff);
bytes[IDPOSN] = (byte)packetId;
bytes[LENPOSN] = (byte)(packetLength >>> 8);
bytes[LENPOSN+1] = (byte)(packetLength & 0xff);
}
/**
 * This routine sets NAS-IP-Address and NAS-Identifier to this server's target address and name.
 */
private final void rewriteTargets() {
// Applies only while forwarding with proxy state. Only attributes already present are replaced;
// none are added.
if (proxyState == null) return;
if (responseAttributes.exists(A.NAS_IP_Address)) responseAttributes.setAttribute(A.NAS_IP_Address, context.serverInfo.targetAddr.getAddress());
if (responseAttributes.exists(A.NAS_Identifier)) responseAttributes.setAttribute(A.NAS_Identifier, Util.toUTF8(context.serverInfo.targetName));
}
/**
 * This routine sets NAS-IP-Address to the address of the proxy target.
 */
private final void rewriteSourceAddress() {
// On the relay back, an existing NAS-IP-Address is replaced with the proxy target's address.
if (proxyState == null) return;
if (responseAttributes.exists(A.NAS_IP_Address)) responseAttributes.setAttribute(A.NAS_IP_Address, proxyState.getServerNAS().getAddress().getAddress());
}
/**
 * Removes Proxy-State and Message-Authenticator from the response, and adds an empty Message-Authenticator
 * when the request carried one.
 */
private final void stripResponseState(boolean isThroughTunnel) {
// All copies are removed so sendReply's own Proxy-State handling and authenticator computation
// start from a known list.
responseAttributes.deleteAll(A.Proxy_State);
responseAttributes.deleteAll(A.Message_Authenticator);
// Create a message authenticator block.
if (requestAttributes.exists(A.Message_Authenticator)) responseAttributes.addAttribute(A.Message_Authenticator, ServerContext.EmptyAuthenticator);
}
/**
 * Sets the 'nas' variable if we can find a match for the source address in either NAS list, null otherwise.
 */
private final boolean findNas() {
// Used only on early-drop paths, where the packet type is not trusted: the client list is searched
// first, then the server list, and a match is counted against that NAS.
nas = context.clientNASList.getNAS(sourceAddress);
if (nas == null) nas = context.serverNASList.getNAS(sourceAddress);
if (nas != null) countNasRequest();
return nas != null;
}
/**
 * Finds the NAS for the source address, falling back to the unknown NAS handler.
 */
protected final boolean lookupNas() {
	// Dynamic-authorization packets may come from either list, as requests also come from proxy
	// targets; other requests must come from a client NAS, and other responses from a server (proxy
	// target) NAS. Anything unmatched goes to the unknown-NAS handler.
	if (packetType.isDynAuth()) {
		nas = context.clientNASList.getNAS(sourceAddress);
		if (nas == null)
		nas = context.serverNASList.getNAS(sourceAddress);
	}
	else if (packetType.isRequest()) nas = context.clientNASList.getNAS(sourceAddress);
	else nas = context.serverNASList.getNAS(sourceAddress);
	if (nas == null) {
		if (findUnknownNas()) {
			countNasRequest();
			return true;
		}
		else {
			dropInvalid("Packet DROPPED: Source IP address [" + sourceAddress.getHostAddress() + "] does not have a NAS entry.");
			return false;
		}
	}
	countNasRequest();
	return true;
}
/**
 * Returns true, after logging the drop, if the request was already seen.
 */
private final boolean isDuplicate() {
// Mode 1 detects duplicates by request authenticator for each port; other modes key by NAS, source
// port and packet id. A port whose detector is not running (checking disabled) has no duplicates.
if (context.duplicateCheckMode == 1) {
	if (localPort == context.serverInfo.authPort) {
		if (context.authAuthenticatorCache != null && context.authAuthenticatorCache.exists(requestAuthenticator)) {
			dropDuplicate();
			return ENABLED;
		}
	}
	else if (localPort == context.serverInfo.acctPort) {
		if (context.acctAuthenticatorCache != null && context.acctAuthenticatorCache.exists(requestAuthenticator)) {
			dropDuplicate();
			return ENABLED;
		}
	}

}
else {
	if (localPort == context.serverInfo.authPort) {
		if (context.authIdCache != null && context.authIdCache.exists(nas, remotePort, packetId)) {
			dropDuplicate();
			return ENABLED;
		}
	}
	else if (localPort == context.serverInfo.acctPort) {
		if (context.acctIdCache != null && context.acctIdCache.exists(nas, remotePort, packetId)) {
			dropDuplicate();
			return ENABLED;
		}
	}
}
return DISABLED;
}
/**
 * The Unknown NAS is a NAS that is outside of our normal configured NAS list.  It may be one of several possible sources :
 * O A RADIUS proxy server chaining traffic to a RADIUS proxy Home Server.
 * O A NAS that is constructed in a dynamic manner
 * O A NAS that is in a separate local administrative domain.
 */
private final boolean findUnknownNas() {
// The handler may build a NAS on the fly from the NASInfo of this session; the counters are
// re-pointed even when it returns null. Any port other than auth uses the accounting holder.
nas = null;
if (context.unknownNASHandler != null) {
	NASInfo nasInfo = new NASInfo(this,context);
	nas = context.unknownNASHandler.unknownNAS(nasInfo);
}
if (localPort == context.serverInfo.authPort)
	authNasStats = context.snmpstats.getAuthNAS(nas);
else acctNasStats = context.snmpstats.getAcctNAS(nas);
if (nas != null) return true;
return false;
}
/**
 * Validate the message authenticator in an incoming packet
 */
protected final boolean validateMessageAuthenticator() {
// By default the HMAC is keyed on the received request authenticator; proxied packets switch to
// the authenticator stored in ProxyState.
byte[] authenticator = requestAuthenticator;
// position is the offset within the attribute block, not within the packet;
// computeMessageAuthenticator adds the header size.
int position = requestAttributes.findPosition(A.Message_Authenticator);
// An EAP-Message without a Message-Authenticator is always dropped as malformed.
if (requestAttributes.exists(A.EAP_Message) && position < 0) {
	dropMalformed("PACKET DROPPED - EAP_MESSAGE NOT ACCOMPANIED BY MESSAGE AUTHENTICATOR");
	return false;
}
if (position < 0) return true; // No message authenticator block found in the packet

byte[] packetBytes = packet.getData();
int packetLen = packet.getLength();
// Access-Request uses the client's authenticator when proxied. Replies to a proxied request use
// the authenticator this server sent to the target. Accounting and dynamic-authorization requests
// are keyed with EmptyAuthenticator in the authenticator field (RFC 3576, RFC 5080).
switch (packetCode) {
	case 1: // Access-Request
		if (proxyState != null) authenticator = proxyState.getClientAuthenticator();
		break;

	case 2: // Access-Accept
	case 3: // Access-Reject
	case 11: // Access-Challenge
	case 5: // Accounting-Response
	case 41:
	case 42:
	case 44:
	case 45:
		if (proxyState != null) authenticator = proxyState.getServerAuthenticator();
		break;

	case 4: // Accounting-Request
	case 40:
	case 43:
		authenticator = ServerContext.EmptyAuthenticator;
		break;

	default:
		// Any other code passes without a check.
		return true; // Message authenticator not checked for this packet type.
} // End switch
// nas is the sender. On the proxy-reply path, restoreProxyState has already set it to the target
// NAS, so the target's secret is used.
byte key[] = computeMessageAuthenticator(position, packetBytes, packetLen, authenticator, nas.getSecret());
byte received[] = requestAttributes.getBinaryAttribute(A.Message_Authenticator);
if (!Util.cmp(key, received)) {
	dropBadAuthenticator("PACKET DROPPED - MESSAGE AUTHENTICATOR IS INCORRECT");
	return false;
}
return true;
}
/**
 * Create a message authenticator, and insert it into the given outgoing packet.
 */
protected final void setMessageAuthenticator(byte[] authenticator,byte[] data) {
NAS signingNas;
// Nothing is done unless the response list holds a Message-Authenticator, such as the placeholder
// added by stripResponseState.
int position = responseAttributes.findPosition(A.Message_Authenticator);
if (position < 0) return;
signingNas = nas;
// Requests are forwarded ones, keyed with nas, which createProxyState switched to the target.
// Replies being relayed use the client NAS secret. Other codes are signed only for extended
// packet types.
switch (packetCode) {
	case 1:
	case 4:
	case 40:
	case 43:
		break;

	case 2:
	case 3:
	case 11:
	case 5:
	case 41:
	case 42:
	case 44:
	case 45:
	if (proxyState != null) signingNas = proxyState.getClientNAS();
	break;

	default:
	if (packetType.isExtended()) break;
	else return;
} // End switch
byte key[] = computeMessageAuthenticator(position, data, data.length, authenticator, signingNas.getSecret());
// The value starts two bytes after the attribute's start, past its type and length bytes. An
// attribute at position 12 has its value at packet bytes 34 to 49.
System.arraycopy(key, 0, data, ATTRPOSN+position+2, HMAC_LENGTH);
// Reflect the computed value in the attribute list so it shows in the debug dump.
if (isDebugEnabled()) responseAttributes.setAttribute(A.Message_Authenticator, key);
}
//
// This routine copies the 'packet bytes' passed in.  The data passed in is EXPECTED to include a packet header and attributes
// The message authenticator position is the offset into the ATTRIBUTE portion and NOT into
// the full packet data stream. The 'empty authenticator' is placed into the message authenticator
// value for the computation of the hash, and the given authenticator, if any, into the authenticator field.
static final byte[] computeMessageAuthenticator(int attrPosn, byte[] data, int datalen, byte[] nasAuth, byte[] secret) {
// Works on a copy so the caller's buffer keeps its real Message-Authenticator and authenticator
// bytes.
byte[] copy = new byte[datalen];
System.arraycopy(data,0,copy,0,datalen);
if (nasAuth == null) System.arraycopy(ServerContext.EmptyAuthenticator, 0, copy, HEADERSIZE+attrPosn+2, HMAC_LENGTH);
else {
	System.arraycopy(nasAuth, 0, copy, AUTHPOSN, AUTHSIZE);
	System.arraycopy(ServerContext.EmptyAuthenticator, 0, copy, HEADERSIZE+attrPosn+2, HMAC_LENGTH);
}
HMAC_MD5 hmac = HMAC_MD5.get();
try {
	hmac.init(new SecretKeySpec(secret, "NONE"));
}
catch (InvalidKeyException e) {
	// If the key cannot be set, a fresh 16-byte array is returned instead of an exception.
	return new byte[HMAC_LENGTH];
}
return hmac.doFinal(copy);
}
/**
 * This routine handles Proxy Replies from a home server or proxy server.  It's main purpose is to decode the
 * proxy-state attribute, check the Packet Authenticator, check the Message Authenticator, and resend the
 * packet back to the NAS or Proxy-client that originally sent the first part of the request.
 */
protected final void returnProxyPacket(boolean validateProxyReply) {
// handleProxyReply restores proxyState and switches nas to the target before anything else, and
// the checks below need both.
if (!handleProxyReply()) return; // We have already logged and discarded the packet here.
// The reply's authenticator is checked against the authenticator sent to the target and the
// target's secret.
if (validateProxyReply && !verifyProxyAuthenticator()) {
	dropBadAuthenticator("PACKET DROPPED - PROXY FAILED - AUTHENTICATOR IS INCORRECT");
	return;
}
if (isDebugEnabled()) logDebug("Returning Proxy Packet to: "+proxyState.getClientAddress().getHostAddress()+":"+proxyState.getClientPort());
//
// This function is a hook that allows us to inspect all Proxy responses.
//
if (context.proxyHandler != null && validateProxyReply && !handleProxyResponse()) return; // We have already logged the packet here.
// proxyState is now set, so with ENABLED sendReply takes the relay branch back to the original
// client.
sendReply(validateProxyReply);
}
/**
 * Restores our proxy state from a proxy reply and prepares the response attributes.
 */
private final boolean handleProxyReply() {
// Get our state. If it is missing the packet is bad anyway and we can drop it.
AttributeList list = getProxyStateList();
// A reply without our Proxy-State as its last Proxy-State cannot be matched to a request and is
// dropped.
if (list == null) {
	dropPacket("PACKET DROPPED - PROXY FAILED - OUR PROXY-STATE INFORMATION IS MISSING");
	return DISABLED;
}
try {
	// restoreProxyState removes the stored entry, so a second reply carrying the same Proxy-State
	// is dropped here.
	restoreProxyState(list);
} catch (RADIUSServerException e) {
	dropPacket("PACKET DROPPED - PROXY FAILED - OUR PROXY-STATE ERROR "+e.getMessage());
	return DISABLED;
}
if (!validateMessageAuthenticator()) return DISABLED; // Already logged and counted.
//
// strip our proxy-state attributes from responses.
//
responseAttributes = stripProxyState(requestAttributes);
//
return true;

}
/**
 * This routine initializes information in the proxyState in readyness for sending a packet out to the Proxy Server.
 */
protected final Attribute createProxyState(NAS to, InetAddress clientAddress, int clientPort) {
// Everything needed to route the reply back is kept here, because sourceAddress, remotePort and
// nas are overwritten for the forward.
proxyState = new ProxyState();
proxyState.setClientAuthenticator(requestAuthenticator);
proxyState.setClientPort(clientPort);
proxyState.setClientAddress(clientAddress);
proxyState.setClientNAS(nas);
proxyState.setServerNAS(proxyNas);
proxyState.userObject = proxyData;
proxyState.setTimingEnabled(context.proxyTimingEnabled);
proxyState.startTiming();
// From here on nas is the target, so setMessageAuthenticator signs the forwarded request with the
// target's secret.
nas = proxyNas;
//
// A CHAP-Password without CHAP-Challenge relies on the request authenticator, which changes when proxied,
// so pass it on as a CHAP-Challenge.
//
if (requestAttributes.exists(A.CHAP_Password) && !requestAttributes.exists(A.CHAP_Challenge)) {
	requestAttributes.addAttribute(A.CHAP_Challenge, requestAuthenticator);
}
// The target gets a fresh random request authenticator, which is used for re-encryption and later
// for verifying its reply.
byte newServerAuthenticator[] = new byte[AUTHSIZE];
RadRand.nextBytes(newServerAuthenticator);
proxyState.setServerAuthenticator(newServerAuthenticator);
int proxyStateId = context.proxyStates.getKey();
proxyState.setProxyId(proxyStateId);
byte key[] = context.proxyStatePrefix;
// The 12-byte Proxy-State value is the 8-byte server prefix followed by 4 id bytes.
// isOurProxyState matches the prefix, and restoreProxyState reads the id back from offset 8 with
// the matching ByteIterator conversion.
byte psraw[] = new byte[12];
psraw[0] = key[0]; psraw[1] = key[1]; psraw[2] = key[2]; psraw[3] = key[3];
psraw[4] = key[4]; psraw[5] = key[5]; psraw[6] = key[6]; psraw[7] = key[7];
byte intarray[] = ByteIterator.toBytes(proxyStateId);
psraw[8] = intarray[0]; psraw[9] = intarray[1]; psraw[10] = intarray[2]; psraw[11] = intarray[3];
// The entry stays in proxyStates until restoreProxyState removes it when the reply arrives.
context.proxyStates.put(proxyStateId, proxyState);
return new Attribute(A.Proxy_State,psraw);
}
/**
 * Looks up the stored proxy state referenced by our Proxy-State attribute.
 */
private final boolean restoreProxyState(AttributeList list) throws RADIUSServerException {
// The list comes from getProxyStateList and holds exactly our one Proxy-State.
Attribute stateAttribute = list.getAttributeAt(0);
if (stateAttribute == null) {
	removeProxyState();
	throw new RADIUSServerException("ProxyState is missing.");
}
int proxyStateId = ByteIterator.toInt(stateAttribute.getAttributeData(), 8);
try {
	// An unknown id makes get throw; the duplicate-cache entry is removed and the reply is
	// rejected.
	proxyState = (ProxyState)context.proxyStates.get(proxyStateId);
}
catch (RADIUSServerException e) {
	removeProxyState();
	throw new RADIUSServerException("Can't find associated proxy state session: " + e.getMessage());
}
NAS proxyNas =null;
// On the dmcoa port the target may be in either NAS list; elsewhere it must be a server NAS that
// is still configured.
if (localPort == context.serverInfo.dmcoaPort) {
	proxyNas = context.serverNASList.findNASByHash(proxyState.getServerNAS().hashCode());
	if (proxyNas == null) proxyNas = context.clientNASList.findNASByHash(proxyState.getServerNAS().hashCode());
}
else proxyNas = context.serverNASList.findNASByHash(proxyState.getServerNAS().hashCode());
if (proxyNas == null) { // We don't have a proxy server for this so drop the request
	removeProxyState();
	throw new RADIUSServerException("Proxy-State: Can't find associated Proxy Target NAS " + proxyState.getServerNAS().getAddress());
}
// Removed so each stored state is used by only one reply.
context.proxyStates.remove(proxyStateId);
nas = proxyState.getServerNAS();
proxyData = proxyState.userObject;
return true;
}
/**
 * This routine checks to see if the packet is destined for a proxy target by looking at the realm of the request.
 * If none exists then the packet is processed locally.  If the realm name does not exist with this server
 * an exception is thrown.  If a target exists then the proxy-state is set up.
 */
protected final boolean checkProxy() throws AccessDropException {
// Two or more of our own Proxy-States in one request means it has already passed through this
// server.
if (hasProxyLoop(requestAttributes))
	throw new AccessDropException("Packet DROPPED - Proxy Target target is in a Proxy Loop (Configuration error).");
String realm;
// A realm chosen by the proxy handler overrides the realm taken from the attributes.
if (proxyRealm != null)	realm = proxyRealm;
else realm = packetType.extractRealm(requestAttributes,context.getProxyCharacter());
// A blank realm, the server's name or one of its synonyms means local handling; the caller then
// continues with its own handler.
if (isSelf(realm)) { // No realm, or realm is for ourselves
	proxyNas = null;
	return DISABLED;
}
ProxyTarget target = findProxyTarget(realm);
if (target != null) {
	proxyNas = target.getNAS();
	proxyStateAttribute = createProxyState(proxyNas,sourceAddress,remotePort); // set all the required proxy state
	// The forwarded packet carries every request attribute; sendReply appends our Proxy-State
	// after them.
	responseAttributes.mergeAttributes(requestAttributes);
	if (hasProxyLoop(responseAttributes)) {
		removeProxyState();
		throw new AccessDropException("Proxy loop discovered in outbound packet - probably talking to ourselves.");
	}
	// The target's address and the port for this packet's family replace the client's. For
	// example, a request on the acct port goes to target.acctPort, while the client's address and
	// port are kept in ProxyState.
	sourceAddress = target.targetAddr;
	if (localPort== context.serverInfo.authPort) remotePort = target.authPort;
	else if (localPort == context.serverInfo.acctPort) remotePort = target.acctPort;
	else if (localPort == context.serverInfo.dmcoaPort) remotePort = target.dmcoaPort;
	else {
		log("INTERNAL ERROR - Unexpected radiusInPort of "+localPort+" in checkProx()", 3);
		removeProxyState();
		return DISABLED;
	}
	if (isDebugEnabled()) logDebug("PROXYING TO "+target.targetAddr.getHostAddress()+":"+remotePort);
	log("PROXY REQUEST TO "+target.targetName+" ("+target.targetAddr+")",1);
	return ENABLED;
}
// A realm that matches no target is dropped by the caller through AccessDropException.
String ret = "PROXYING TO "+ realm +" FAILED - No such proxy target.";
removeProxyState();
throw new AccessDropException(ret);
}
/**
 * Returns our Proxy-State attribute, or null if it is missing.
 */
private final AttributeList getProxyStateList() {
	// Returns null when there is no Proxy-State at all or the last one is not ours.
	AttributeList list = getProxyAttributes(ENABLED);
	if (list == null) return null;
	if (list.size() == 0) return null;
	return list;
}
/**
 * Returns the Proxy-State attributes that are not ours.
 */
private final AttributeList getNonProxyAttributes() {
	return getProxyAttributes(DISABLED);
}
/**
 * Returns true if the list holds more than one proxy state of our server. This may be due to the request having been
 * forwarded onto another proxy server, and that server deciding to send it back it it's originator.
 */
protected final boolean hasProxyLoop(AttributeList attr) {
	// One Proxy-State of ours is normal; a second one returns true as soon as it is found.
	int count = 0;
	Attribute[] proxies = attr.getAttributeArray(A.Proxy_State);
	for (int i=0; i<proxies.length; i++) {
		boolean ours = isOurProxyState(proxies[i].getAttributeData());
		if (ours && ++count > 1) return ENABLED;
	}
	return DISABLED;
}
/**
 * Returns true if the proxy state data starts with our prefix.
 */
private final boolean isOurProxyState(byte[] proxyBlock) {
	// Only the first prefix-length bytes are compared.
	return Util.cmp(context.proxyStatePrefix, 0, proxyBlock, 0, context.proxyStatePrefix.length);
}
/**
 * Returns true if the realm is to be serviced locally.  The realm is either blank, null, the servername
 * or whatever synonyms the Server configuration file has for it.
 */
private final boolean isSelf(String realm) {
// A null realm becomes blank, and blank is always local.
if (realm == null) realm = EMPTY_STRING;
if (realm.equals(EMPTY_STRING) || context.serverInfo.getName().equals(realm) || context.serverInfo.containsSynonym(realm)) return true;
return false;
}
/**
 * Lets the proxy handler inspect and change the request.
 */
protected final boolean handleProxyRequest() {
getUserName();
// The handler may replace the request attributes, pick a target realm through transparentTarget,
// and attach user data that ProxyState carries on to changeResponse.
ProxyInfo info = new ProxyInfo(this,context);
try {
  context.proxyHandler.changeRequest(info); // Allow the proxy handler to alter the request.
  proxyRealm = info.transparentTarget; // If the handler wants this to go to a new target realm, then do it.
  proxyData = info.userData; // Passed on to changeResponse.
  AttributeList morphed = info.getResponseAttributeList(); // If altered attributes exist, use them as the request.
  if (morphed != null) requestAttributes = morphed;
  return ENABLED;
}
catch (AccessDropException e) {
	dropPacket(e.getMessage());
	return DISABLED;
}
catch (ProxyInfo.ProxyRejectException ee) {
	reject(ee,ee.getMessage());
	return DISABLED;
}
catch (ProxyInfo.ProxyChallengeException p) {
   challenge(p,p.getMessage());
	return DISABLED;
}
catch (AccessRejectException e) {
	reject(e,e.getMessage());
	return DISABLED;
}
}
/**
 * Lets the proxy handler inspect and change the response.  When the handler rejects, an accounting stop is sent
 * to the proxy target.
 */
private final boolean handleProxyResponse() {
ProxyInfo info = new ProxyInfo(this,context);
try {
   // The user data and ProxyState saved with the forwarded request are handed back to the handler.
   info.userData = proxyData;
   info.proxyState = proxyState;
   context.proxyHandler.changeResponse(info);
   AttributeList morphed = info.getResponseAttributeList(); // If a Morphed reply exists, send that back.
   if (morphed != null) responseAttributes = morphed;
   info.transparentTarget = proxyRealm;
   return ENABLED;
}
catch (AccessDropException e) {
	dropPacket(e.getMessage());
		return DISABLED;
}
catch (ProxyInfo.ProxyRejectException e) {
	// When the handler rejects a target's reply, an accounting stop is first sent to that target,
	// then the client is rejected.
	String realm = proxyRealm;
	// It is possible that in transparent mode proxyRealm is null.  Set the local 'realm' variable to the return value of
	// 'getRealm()' on the proxy info.
	if(realm == null) realm = info.getRealm();
	if (isSelf(realm)) {
		logDebug("WARNING: Failed to send Acct-Status-Type=Proxy-Stop to ourselves.");
	}
	RADIUSClient client;
	long currentTime;
	int replyCode;
	AttributeList list = new AttributeList();
	// Only attributes with the tags listed below are copied into the stop message; all others are
	// left out.
	Attribute[] attributes = requestAttributes.getAttributes();
	for (int i=0; i<attributes.length; i++) {
		switch (attributes[i].getTag()) {
			case 1: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
			case 11: case 12: case 13: case 14: case 15: case 16: case 18: case 19:
			case 20: case 22: case 23: case 25: case 26: case 27: case 28: case 29:
			case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
			case 38: case 39:
				list.addAttribute(attributes[i]);
				break;
			default:
				break;
		} // End Switch
	} // End For
	// Acct-Status-Type is set to 6, the value the log messages call Proxy-Stop.
	list.addAttribute(A.Acct_Status_Type,6); // Acct-Status-Type
try {
	NAS chainTarget = proxyState.getServerNAS();
	InetAddress serverAddress = chainTarget.getAddress();
	int serverAcctPort = 0;
	// The target's accounting port is found by matching the target NAS address against the
	// handler's proxy targets; the first match wins.
	ProxyTarget[] targets = info.getProxyTargets();
	for (int i=0; i<targets.length; i++) {
		NAS nas = targets[i].getNAS();
		InetAddress addr = nas.getAddress();
		if (addr.equals(serverAddress)) {
			serverAcctPort = targets[i].acctPort;
			break;
		}
	}
	if (serverAcctPort == 0) {
	logDebug("WARNING: Failed to find server '"+serverAddress.getAddress()+"' port in proxy list.");
		reject(e,e.getMessage());
		return DISABLED;
	}
	client = new RADIUSClient(serverAddress, serverAcctPort, chainTarget.getSecret(),3000);
	currentTime = new Date().getTime();
	int retries = 0;
	// Up to three tries, made only when no reply is received. Acct-Delay-Time is replaced with
	// whole seconds since the first try; 6500 ms gives 6.
	while (retries<3) {
		try {
			replyCode = client.accounting(list);
			// Any reply code other than 5 is turned into an exception and only logged below.
			if (replyCode != 5) { // Accounting-Response
				String msg = "Accounting response = "+(new PacketType()).getName(replyCode);
				if (client.getError() > 0) msg += ", error = " + client.getErrorString();
				throw new Exception(msg);
			}
			break;
		}
			catch (ClientReceiveException ex) {
			if (++retries >= 3) throw new Exception("Retry count exceeded");
			// Replace Acct-Delay-Time
			list.delete(A.Acct_Delay_Time);
			list.addAttribute(A.Acct_Delay_Time,(int)((int)(new Date().getTime() - currentTime)/1000L));
			client.reset();
		} // End Catch
	} // End While
}
// This is severe if the client does NOT receive a Stop packet.
catch (Exception ex) {
	// Any failure to send the stop is only logged; the reject to the client is still sent.
	logDebug("WARNING: Failed to send Acct-Status-Type=Proxy-Stop to the realm " + realm + " reason: " + ex.getMessage());
}
	reject(e,e.getMessage()); // Throw the reject
	return DISABLED;
}
catch (ProxyInfo.ProxyChallengeException p) {
	// A challenge is not accepted for a proxied reply; the packet is dropped instead.
	String ret = "Illegal Access-Challenge request by '" + context.proxyHandler.getClass().getName() + "' has been dropped. Message is: " + p.getMessage();
	dropPacket(p.getMessage());
	return DISABLED;
}
catch (AccessRejectException e) {
	reject(e,e.getMessage());
	return DISABLED;
}
}
/**
 * This routine returns an Attribute list consisting of proxy-state attributes either for or not for this server.
 */
private final AttributeList getProxyAttributes(boolean returnOurs) {
// In returnOurs mode only the last Proxy-State is examined. For [A(other), B(ours)] the result is
// [B]; for [B(ours), A] it is null.
AttributeList list = new AttributeList(); // Ensure it's not null;
Attribute[] proxies = requestAttributes.getAttributeArray(A.Proxy_State);
if (proxies.length == 0) return null;
// We only care about our info here.
if (returnOurs) {
	// Our proxy attribute should always be the last one here.
	if (isOurProxyState(proxies[proxies.length-1].getAttributeData())) list.addAttribute(proxies[proxies.length -1]);
	else list = null;
	return list;
}
// We want to know which proxy state attributes are not ours
for (int i=0; i<proxies.length; i++) {
	Attribute proxy = proxies[i];
	byte[] proxyBlock = proxy.getAttributeData();
		if (isOurProxyState(proxyBlock)) continue;
	list.addAttribute(proxy);
}
if (list.size() == 0) list = null;
return list; // Will be null if there are no proxy states to return that are not for our server.
}
/**
 * This routine strips our Proxy state block.
 */
protected final AttributeList stripProxyState(AttributeList responseAttributes) {
Attribute[] proxies = responseAttributes.getAttributeArray(A.Proxy_State);
int length = proxies.length;
if (length == 0) return responseAttributes;
// All Proxy-States are removed, and the ones that are not ours are added back in their original
// order. For [X, ours, Y] the result is [X, Y].
responseAttributes.deleteAll(A.Proxy_State);
// Find 'our' copy of the proxy state
int i;
for (i=0; i<length; i++) {
	Attribute proxy = proxies[i];
	byte[] proxyBlock = proxy.getAttributeData();
	if (isOurProxyState(proxyBlock)) proxies[i] = null;
}
if (length > 0 && i > length) logDebug("WARNING: OUR PROXY STATE IS NOT LAST - REMOTE SERVER IS NOT RFC COMPLIANT");
// Ensure that all attributes are in the same order in the list.
for (int j=0; j<proxies.length; j++){
	if (proxies[j] != null) responseAttributes.addAttribute(proxies[j]);
}
return responseAttributes;
}
/**
 * Retrieves the User-Name attribute of the request.
 */
private final String getUserName() {
return requestAttributes.getStringAttribute(A.User_Name);
}
/**
 * Returns the User-Password attribute, else the CHAP-Password attribute, else a copy of the request authenticator.
 */
private final byte[] getCredentialBytes() {
// The CHAP-Password and request-authenticator fallbacks are tried only in that order; the last one
// returns a copy, so requestAuthenticator itself is never handed out.
byte b[] = requestAttributes.getBinaryAttribute(A.User_Password);
if (b == null) {
	b = requestAttributes.getBinaryAttribute(A.CHAP_Password);
	if (b == null) {
		b = new byte[AUTHSIZE];
		System.arraycopy(requestAuthenticator,0,b,0,AUTHSIZE);
	}
}
return b;
}
/**
 * Writes to the server log when the log level matches.
 */
protected final void log(String data, int logLevel) {
String tmp = "<" + packetId + "> ";
// The configured level is a bit mask ANDed with logLevel. Level 3 with logLevel 2 gives 2 and is
// written; level 1 with logLevel 2 gives 0 and is skipped.
switch (context.svrLog.level & logLevel) {
	case 1:
		tmp += packetType.getName(packetCode) +
			" LEN=" + packetLength + " " + sourceAddress.getHostAddress() + ":" + remotePort + ' ';
		context.svrLog.write(tmp + data);
		break;

	case 2:
		tmp += packetType.getName(packetCode) +
			" LEN=" + packetLength + " " + sourceAddress.getHostAddress() + ":" + remotePort + ' ';
		context.svrLog.write(tmp + data);
		break;

	case 3:
		tmp += packetType.getName(packetCode) +
			" LEN=" + packetLength + " " + sourceAddress.getHostAddress() + ":" + remotePort + ' ';
		context.svrLog.write(tmp + data);
		break;
} // End Switch
}
/**
 * Writes to the debug log when debugging is enabled for this client.
 */
protected final void logDebug(String data) {
	if (isDebugEnabled()) {
		String tmp = "<" + packetId + "> ";
		// A fresh PacketType supplies the name, so debug logging works even when packetType is
		// still null.
		tmp += ((new PacketType()).getName(packetCode)) + " LEN=" + packetLength + " " +
		sourceAddress.getHostAddress() + ":" + remotePort + ' ';
	context.dbgLog.write(tmp + data);
	}
}
/**
 * Returns true if the debug log is enabled and, when a debug address list is configured, the client is in it.
 */
protected final boolean isDebugEnabled() {
if (context.dbgLog.enabled == false) return DISABLED;
// A null or empty address list means every client is logged; otherwise only physical client
// addresses in the list are logged, so proxied packets keep their filter.
if (context.debugAddresses == null) return true;
if (context.debugAddresses.isEmpty()) return ENABLED; // Log all
return context.debugAddresses.contains(clientAddress);
}
/**
 * Writes a hex dump of the packet to the debug log.
 */
protected final void dumpPacket(String label, byte[] data, int len, InetAddress addr, int port) {
if (!isDebugEnabled()) return;
// Supplies an empty list so early drops can be dumped; this leaves requestAttributes non-null.
if (requestAttributes == null) requestAttributes = new AttributeList();
ByteIterator dump= new ByteIterator(data, false);
String id = "<"+packetId+ "> ";
String tmp = "\n" + id + "-------------------------- "+label+" ------------------------\n" + id +
		"Address: " + addr.getHostAddress() + ":" + port + " Packet Length: " + len + " Type: " + ((new PacketType()).getName(packetCode)) +
		"\n" + dump.dump(0, len) + "\nAttributes:\n" + requestAttributes +
		"\n" + id + "---------------------------------------------------------------\n";
context.dbgLog.write(tmp);
}
/**
 * Points the statistics objects at the real NAS and counts the request.
 */
private final void countNasRequest() {
// Replaces the holders fetched with null in processPacket by the NAS's own and counts the request
// against it.
if (localPort == context.serverInfo.authPort) {
	authNasStats = context.snmpstats.getAuthNAS(nas);
	authNasStats.requests++;
}
else if (localPort == context.serverInfo.acctPort) {
	acctNasStats = context.snmpstats.getAcctNAS(nas);
	acctNasStats.requests++;
}
else if (isDisconnect() || isCoA()) dynAuthNasStats = context.snmpstats.getDynAuthNAS(nas);

}
/**
 * Updates the SNMP counters for the packet just sent.
 */
final void updateStats() {
// Keyed by the code just sent: a reply code, or the request code when forwarding. Accept and
// Reject sent on the acct port count as accounting responses.
switch(packetCode) {
	case 2: // Access-Accept
	if (localPort == context.serverInfo.authPort) {
		context.snmpstats.radiusAuthServTotalAccessAccepts++;
		authNasStats.accepts++;
		break;
	}
	if (localPort == context.serverInfo.acctPort) {
		context.snmpstats.radiusAccServTotalResponses++;
		acctNasStats.responses++;
	}
	break;

	case 3: // Access-Reject
	if (localPort == context.serverInfo.authPort) {
		context.snmpstats.radiusAuthServTotalAccessRejects++;
		authNasStats.rejects++;
		break;
	}
	if (localPort == context.serverInfo.acctPort) {
		context.snmpstats.radiusAccServTotalResponses++;
		acctNasStats.responses++;
	}
	break;

	case 5: // Accounting-Response
	if (localPort == context.serverInfo.acctPort) {
		context.snmpstats.radiusAccServTotalResponses++;
		acctNasStats.responses++;
	}
	break;

	case 11: // Access-Challenge
	if (localPort == context.serverInfo.authPort) {
		context.snmpstats.radiusAuthServTotalAccessChallenges++;
		authNasStats.challenges++;
	}
	break;

	case 40 : // Disconnect-Request
	// Dynamic-authorization counters are updated only when a holder exists. requestAttributes here
	// is the list just sent, because sendReply reassigned it.
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.disconnectRequests++;
	if (requestAttributes.exists(A.Service_Type) && requestAttributes.getInt(A.Service_Type) == 17) dynAuthNasStats.disconnectAuthOnlyRequests++;
	break;

	case 41 : // Disconnect-ACK
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.disconnectAcks++;
	dynAuthNasStats.disconnectUserSessRemoved++;
	break;

	case 42 : // Disconnect-NAK
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.disconnectNaks++;
	if (requestAttributes.exists(A.Service_Type) && requestAttributes.getInt(A.Service_Type) == 17) dynAuthNasStats.disconnectNakAuthOnly++;
	if (requestAttributes.exists(A.Error_Cause) && requestAttributes.getInt(A.Error_Cause) == 503) dynAuthNasStats.disconnectNakNoSession++;
	break;

	case 43 : // CoA-Request
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.coaRequests++;
	if (requestAttributes.exists(A.Service_Type) && requestAttributes.getInt(A.Service_Type) == 17) dynAuthNasStats.coaAuthOnlyRequests++;
	break;

	case 44 : // CoA-ACK
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.coaAcks++;
	dynAuthNasStats.coaUserSessChanged++;
	break;

	case 45 : // CoA-NAK
	if (dynAuthNasStats == null) break;
	dynAuthNasStats.coaNaks++;
	if (requestAttributes.exists(A.Service_Type) && requestAttributes.getInt(A.Service_Type) == 17) dynAuthNasStats.coaNakAuthOnly++;
	if (requestAttributes.exists(A.Error_Cause) && requestAttributes.getInt(A.Error_Cause) == 503) dynAuthNasStats.coaNakNoSession++;
	break;

	default:
	break;
}
}
/**
 * The origin port/addr was not in our list so this packet may not be from a client we know.
 */
private final void dropInvalid(String data) {
// Only global counters are updated, because no NAS is known to count against.
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalInvalidRequests++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalInvalidRequests++;
}
else if (isCoA()) context.snmpstats.radiusDynAuthServerCoAInvalidClientAddresses++;
else if (isDisconnect()) context.snmpstats.radiusDynAuthServerDisconInvalidClientAddresses++;
}
/**
 * Logs a dropped packet and updates the drop counters.
 */
protected final void dropPacket(String data) {
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
// On the auth and acct ports the NAS holder must already be set; processPacket sets it at the
// start.
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalPacketsDropped++;
	authNasStats.droppedPackets++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalPacketsDropped++;
	acctNasStats.droppedPackets++;
}
else if (isCoA()) dynAuthNasStats.coaDropped++;
else if (isDisconnect()) dynAuthNasStats.disconnectPacketsDropped++;
}
/**
 * Logs a packet with a bad authenticator and updates the counters.
 */
protected final void dropBadAuthenticator(String data) {
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalBadAuthenticators++;
	authNasStats.badAuthenticators++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalBadAuthenticators++;
	acctNasStats.badAuthenticators++;
}
else if (isCoA()) dynAuthNasStats.coaBadAuthenticators++;
else if (isDisconnect()) dynAuthNasStats.disconnectBadAuthenticators++;
}
/**
 * Logs a failure without updating counters.
 */
private final void logFailure(String data) {
// No counters are updated here; a reject is counted by updateStats once it has been sent.
logDebug(data);
log(data, 2);
}
/**
 * Logs a duplicate packet and updates the duplicate counters.
 */
private final void dropDuplicate() {
// nas must be non-null; duplicate checks run only after lookupNas succeeds.
String data = "PACKET DROPPED - Duplicate packet from NAS " + nas.getAddress().getHostAddress() + ":" + remotePort + " PacketId " + packetId;
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalDupAccessRequests++;
	authNasStats.dupRequests++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalDupRequests++;
	acctNasStats.dupRequests++;
}
else if (isCoA()) dynAuthNasStats.coaDuplicates++;
else if (isDisconnect()) dynAuthNasStats.disconnectDuplicates++;
}
/**
 * Logs a malformed packet and updates the malformed counters.
 */
protected final void dropMalformed(String data) {
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalMalformedAccessRequests++;
	authNasStats.malformedRequests++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalMalformedRequests++;
	acctNasStats.malformedRequests++;
}
else if (isCoA()) dynAuthNasStats.coaMalformed++;
else if (isDisconnect()) dynAuthNasStats.disconnectMalformed++;
}
/**
 * Logs a packet of unknown type and updates the counters.
 */
private final void dropUnknownType(String data) {
logDebug(data);
log(data, 2);
context.stats.totalFailed++;
if (localPort == context.serverInfo.authPort) {
	context.snmpstats.radiusAuthServTotalUnknownTypes++;
	authNasStats.unknownTypes++;
}
else if (localPort == context.serverInfo.acctPort) {
	context.snmpstats.radiusAccServTotalUnknownTypes++;
	acctNasStats.unknownTypes++;
}
else if (isCoA() || isDisconnect()) dynAuthNasStats.unknownTypes++;
}
/**
 * True for CoA-Request, CoA-ACK and CoA-NAK on the DM/CoA port.
 */
protected final boolean isCoA() {
	// Only on the dmcoa port; code 43 arriving on the auth port returns false.
	if (localPort != context.serverInfo.dmcoaPort) return false;
	return (packetCode == 43 || packetCode == 45 || packetCode == 44);
}

/**
 * True for Disconnect-Request, Disconnect-ACK and Disconnect-NAK on the DM/CoA port.
 */
protected final boolean isDisconnect() {
	if (localPort != context.serverInfo.dmcoaPort) return false;
	return (packetCode == 40 || packetCode == 42 || packetCode == 41);
}
/**
 * Verifies the request authenticator of an Accounting-Request.
 */
protected final boolean validateAccountingAuthenticator() {
	digest.reset();
	// MD5 over the trimmed packet with EmptyAuthenticator in the authenticator field, followed by
	// the NAS secret, is compared with the saved request authenticator. The saved copy is used
	// because the buffer field has been overwritten.
	byte md5[] = new byte[packetLength];
	System.arraycopy(packet.getData(), 0, md5, 0, packetLength);
	System.arraycopy(ServerContext.EmptyAuthenticator, 0, md5, AUTHPOSN, AUTHSIZE);
	digest.update(md5);
	digest.update(nas.getSecret());
	byte auth[] = digest.digest();
	return Util.cmp(auth,requestAuthenticator);
}
/**
 * This routine does the authenticator verification for a proxied response packet.
 */
private final boolean verifyProxyAuthenticator() {
	// Checked against the authenticator this server sent to the target and the target's secret.
	return RADIUSClient.checkAuthenticator(packet.getData(), packetLength, proxyState.getServerAuthenticator(), proxyState.getServerNAS().getSecret());
}
/**
 * This function takes a 4-tuple that contains both the source and destination secrets and authenticators and
 * reencrypts the encrypted attributes for the destination.
 */
final void reencryptAttributes(NAS fromNAS,byte[] fromAuth,NAS toNAS, byte[] toAuth) throws AccessDropException{
	// Walks the response list and replaces each encrypted attribute in place. Each one is
	// decrypted with the source NAS secret and authenticator, then encrypted with the
	// destination's.
	int count = responseAttributes.size();
	for (int i=0; i<count; i++) {
		Attribute attr = responseAttributes.getAttributeAt(i);
		int tag = attr.getTag();
		switch (tag) {
	case A.User_Password : // User-Password, must be a multiple of 16 bytes.
	   byte[] message = attr.getAttributeData();
	   if (message != null) {
	   	// A User-Password that is not a multiple of 16 throws; sendReply counts it as malformed
	   	// and sends nothing.
	   	if((message.length %16) != 0) throw(new AccessDropException("User-Password attribute is not a multiple of 16 (size is "+ message.length +")."));
			message = RADIUSEncrypt.encrypt(RADIUSEncrypt.decrypt(message, fromNAS.getSecret(), fromAuth), toNAS.getSecret(), toAuth);
			Attribute newAttr = new Attribute(tag,message);
			responseAttributes.setAttributeAt(i,newAttr);
		}
		break;
		///////////////// VendorSpecific //////////////////////////
		case	A.Vendor_Specific :
			int vendor = attr.getVendorID();
			boolean fromLongTags = fromNAS.hasLongVendorSpecificTags(vendor);
			boolean toLongTags = toNAS.hasLongVendorSpecificTags(vendor);
			// The vendor attribute is rebuilt only when the destination uses long vendor tags and
			// the source does not.
			if (!fromLongTags && toLongTags) {
				VendorSpecific vsa = new VendorSpecific(attr);
				responseAttributes.setAttributeAt(i,vsa.getAttribute());
			}
			// Only vendor 311 has its sub-attributes re-encrypted.
			if (vendor != 311) break; // Microsoft
			VendorSpecific microsoft = new VendorSpecific(attr);
			int size = microsoft.size();
			for (int j=0; j<size; j++) {
				Attribute vAttr = microsoft.getAttributeAt(j);
				int vendorType = vAttr.getTag();
				switch (vendorType) {
					case 12 :
						byte[] keys = RADIUSEncrypt.encrypt(RADIUSEncrypt.decrypt(vAttr.getAttributeData(), fromNAS.getSecret(), fromAuth), toNAS.getSecret(), toAuth);
						microsoft.setAttributeAt(j, new Attribute(vendorType, keys));
						break;

					case 16 :
					case 17 :
						byte[] mppe = vAttr.getAttributeData();
						byte[] plain = RADIUSEncrypt.saltDecode(mppe, fromNAS.getSecret(), fromAuth);
						// The first two bytes of the old value are carried unchanged into the new
						// salted encoding.
						byte salt[] = new byte[2]; salt[0] = mppe[0]; salt[1] = mppe[1];
						byte[] newmppe = RADIUSEncrypt.saltEncode(salt, plain,toNAS.getSecret() ,toAuth);
						microsoft.setAttributeAt(j, new Attribute(vendorType, newmppe));
						break;

					default:
						break;
				}
				// The rebuilt vendor attribute is written back after each sub-attribute, so the
				// list always holds the latest version.
				Attribute msAttr = microsoft.getAttribute();
				responseAttributes.setAttributeAt(i, msAttr);
			}
			break;
			///////////////////////////   Tunnel Password...  ///////////////////////////////////
			case A.Tunnel_Password:
				// The same two-byte prefix and salted re-encoding is applied, and the rebuilt
				// attribute keeps the original tunnel tag.
				attr.convertToTunnel();
				byte[] data = attr.getAttributeData();
				if (data != null) {
					byte[] plain = RADIUSEncrypt.saltDecode(data, fromNAS.getSecret(), fromAuth);
					byte salt[] = new byte[2]; salt[0] = data[0]; salt[1] = data[1];
					byte[] newData = RADIUSEncrypt.saltEncode(salt, plain,toNAS.getSecret() ,toAuth);
					Attribute tunnelAttr = new Attribute(tag,attr.getTunnelTag(),newData);
					responseAttributes.setAttributeAt(i,tunnelAttr);
				}
			break;

			default:
			break;
		} // End switch
	} // End for loop.
} // End re-encrypt Attributes()
/**
 * Returns the part of the name after the realm separator, or a blank string.
 */
protected final String getRealmPart(String name) {
String realm = EMPTY_STRING;
if (name != null) {
	int e = name.indexOf(context.realmSeparator);
	// Only text after the first separator is taken. With '@', "user@corp" gives "corp", while
	// "user@" and "user" give a blank string.
	if (e >= 0 && e < (name.length()-1)) realm = name.substring(e+1);
}
return realm;
}
/**
 * Finds the proxy target whose name or synonym matches the realm.
 */
protected final ProxyTarget findProxyTarget(String realm) {
// proxyRealm is cleared first, then set to the target's own name on a match, even when a synonym
// matched; the first matching entry wins.
proxyRealm = null;
if (realm == null) realm = EMPTY_STRING; // Ensure it is not null
for (Map.Entry e : (Set<Map.Entry>) context.realms.entrySet()) {
	ProxyTarget proxy = (ProxyTarget)e.getValue();
	if (proxy.targetName.equals(realm) || proxy.containsSynonym(realm)) {
		proxyRealm = proxy.targetName;
		return proxy;
	}
} // End For
// A blank realm with no matching target sets proxyRealm to the server's target name.
if (realm.length() == 0) proxyRealm = context.serverInfo.targetName;
return null;
}
/**
 * Records the request for later CoA / Disconnect requests if the NAS allows them.
 */
private final void addCoARequest() { 
if (context.coaHandler != null && packetType.isRequest()) {
	// A request is recorded only if its NAS allows CoA or Disconnect requests.
	if (!nas.allowCoARequests() && !nas.allowDisconnectRequests()) return;
	context.coaHandler.add(requestAttributes, nas);
	return;
}
}
/**
 * Removes this request from the duplicate-detection caches.
 */
private final void removeProxyState() {
// Removes the same keys isDuplicate checks: the request authenticator in mode 1, otherwise NAS,
// source port and packet id, where any non-auth port uses the accounting cache; a detector that is
// not running holds nothing.
if (context.duplicateCheckMode == 1) {
	if (localPort == context.serverInfo.authPort) {
		if (context.authAuthenticatorCache != null) context.authAuthenticatorCache.remove(requestAuthenticator);
	}
	else if (localPort== context.serverInfo.acctPort) {
		if (context.acctAuthenticatorCache != null) context.acctAuthenticatorCache.remove(requestAuthenticator);
	}
}
else {
	if (localPort == context.serverInfo.authPort) {
		if (context.authIdCache != null) context.authIdCache.remove(nas,remotePort,packetId);
	}
	else if (context.acctIdCache != null) context.acctIdCache.remove(nas,remotePort,packetId);
}
}
}
