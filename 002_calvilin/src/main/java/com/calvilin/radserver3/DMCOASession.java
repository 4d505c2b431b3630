package com.calvilin.radserver3;

import com.calvilin.radserver3.dmcoaserver.SendDMCOA;
import com.calvilin.radserver3.radutil.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Internal class: Session which proxies DM/CoA requests and their responses. */
public final class DMCOASession extends RADIUSSession {
	
	private static final int SEND_RETRYS = 3;
	private static final int REJECTED_CODE = 502;
	private static final int PROXY_LOOP_CODE = 505;

	
	/**
	 * The field list is read once, from the class of the first parent passed in, and is reused by
	 * every instance under fieldLock.
	 */
	private static Field[] copiedFields = null;		/* Used to speed up handling - read fields from parent once. */
	private static SignalValue fieldLock = new SignalValue();
	private static InetAddress localAddress;			/* 127.0.0.1 */
	private DMCOAProxyState proxyState2;
	/**
	 * The parent session this one was copied from; rejectPacket and handleAccounting read its
	 * routing fields and its request attributes.
	 */
	private RADIUSSession sourceSession;
	
 /** Create a DMCOASession.
	@param context the ServerContext
 */
 	protected DMCOASession(ServerContext context) {
 		super(context);
 		try {
			localAddress = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
		}
 	}
 	
 	/** Copy the public and protected fields from the parent session.
 	@param parent the parent session
  */
 	protected final void copyFieldsFrom(RADIUSSession parent) {
 		sourceSession = parent;
 		// The copied fields refer to the same objects as the parent's.
 		// The field list is read from the parent's class once and shared by all sessions.
 		Field[] fields;
 		synchronized (fieldLock) {
 			if (copiedFields == null) {
 				// getDeclaredFields returns only the fields declared by the parent's own runtime
 				// class, not inherited ones, and includes private ones, which the modifier test
 				// below skips.
 				copiedFields = ((RADIUSSession) parent).getClass().getDeclaredFields();
 			} 
 		}// synch
 		fields = copiedFields;
		for (int i = 0; i < fields.length; i++) {
 			Field f = fields[i];
 			int modifiers = f.getModifiers();
 			if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) {
 			try {
 				f.set(this, f.get(parent));
 			} catch (IllegalAccessException e) {
 				// The field is not copied.
 			} 
 			} 
 		} // for.
 	}

	/** Process the packet: responses and requests are handled separately. */
	protected final void awaitGo() {
		if (!validateMessageAuthenticator()) return;
		if (packetType.isResponse()) {
			handleAccounting();
		} else {
			handleAccessRequest();
		}
	}
	
	private final void handleAccessRequest() {

		// A request from the local server is readdressed to the address in its Callback-Id attribute.

		if (super.packet.getAddress().equals(localAddress)) {
			// A missing Callback-Id drops the packet. If getIPAttribute yields null, the request
			// instead falls through to the proxy target checks below.
			byte[] addr = requestAttributes.getBinaryAttribute(20); 
			if (addr == null) {
				dropPacket(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " DROPPED - Missing required Callback-Id attribute from server.");
				return;
			}
			InetAddress dest = requestAttributes.getIPAttribute(20);
			if (dest != null) {
				proxyState2 = new DMCOAProxyState();
				
				responseAttributes = new AttributeList(requestAttributes);
				responseAttributes.deleteAll(20);
				
				/* Set destination of response - The address specified in the Callback-Id */
				clientAddress = dest;
				
				NAS nas = super.context.clientNASList.getNAS(dest);
				if (nas == null) nas = super.context.serverNASList.getNAS(dest);
				if (nas == null) {
					dropPacket(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " DROPPED - No NAS matches " + dest.getHostAddress()); 
					return;
				}
			
				// The server half (NAS, port, request authenticator) is what handleAccounting and
				// clearResponseAttributes(true) use to address and sign the answer. The client
				// half records where the request is sent.
				proxyState2.setServerNAS(super.nas);
				proxyState2.setServerPort(super.remotePort);
				proxyState2.setServerAuthenticator(super.requestAuthenticator);
			
				proxyState2.setClientAddress(dest);
				proxyState2.setClientNAS(nas);
				proxyState2.setClientPort(super.localPort);
			
				// Key 8 is the same key handleAccounting uses to fetch this object back from the
				// decoded state.
				super.persistentState.addStateObject((byte) 8, proxyState2);
			
				/* Send to the standard DM/CoA port. */
				super.remotePort = 3799;
			
				// Sends at once to the client NAS address and client port saved in proxyState2,
				// not through sendReply.
				clearResponseAttributes(false);
			
				return;
			}
		} 

		// Otherwise the packet must come from a Proxy Target which allows this request type.
		ProxyTarget pt = handleExtended();

		if (pt == null) {
			dropPacket(packetType.getName() +  " FROM " + clientAddress.getHostAddress() + " DROPPED - No matching Proxy Target Sources.");
			return;
		}
		nas = pt.getNAS();

		proxyNas = rewriteSourceAddress();		
		
		if (proxyNas == null) {
			// Final line of defence - look for any clients.
		
			proxyNas = super.context.coaHandler.find(requestAttributes);
			if (proxyNas == null) {
				dropMalformed(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " REJECTED - No matching client for packet.");
				rejectPacket(packetCode, REJECTED_CODE);
				return;
			}
			if (!proxyNas.allowDisconnectRequests()) {
				dropMalformed(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " REJECTED - NAS forbids Disconnect-Requests.");
				rejectPacket(packetCode, REJECTED_CODE);
				return;
			}
		} // if proxyNas == null
	 
		// The proxy state records the chosen NAS and the sender's address and port as they stand
		// before remotePort is changed to 3799.
		super.proxyStateAttribute = super.createProxyState(proxyNas, super.sourceAddress, super.remotePort);
		responseAttributes.mergeAttributes(requestAttributes);
		remotePort = 3799;
	
		// The loop check runs on the merged attributes after the proxy state is set. A loop is
		// answered with a NAK carrying PROXY_LOOP_CODE.
		if (hasProxyLoop(responseAttributes)) {
			dropMalformed("Packet DROPPED: Proxy Target target is in a Proxy Loop (Configuration error).");
			rejectPacket(packetCode, PROXY_LOOP_CODE);
			return;
		}

		sendReply(false); // This is *not* a reply.
	}
	
	private final void handleAccounting() {
		/* Response packet: either a valid proxied response, which is sent back,
		   or a response to a readdressed request, which is sent back to the server
		   found in the state attribute. */
		    if (!lookupNas()) return;
			try {
				 // A response that passes checkProxy goes back through sendReply. Only other
				 // responses reach the state lookup below.
				 if (checkProxy()) {
				 	sendReply(true);
				 	return;
				 }
			} catch (AccessDropException ex) {
				dropPacket("PACKET DROPPED - " + new PacketType().getName(packetCode) + "RESPONSE PACKET FAILED PROXY VALIDATION " + ex); 
				return;
			 } // Something faulty about response.
	 
			// State is decoded from the parent session's request attributes, whose fields this
			// session shares through copyFieldsFrom.
			persistentState.decodeState(sourceSession.requestAttributes);
			
			proxyState2 = (DMCOAProxyState) persistentState.getStateObject((byte) 8); 
			if (proxyState2 == null) {
				dropMalformed("PACKET DROPPED - " +  "DM/COA RESPONSE PACKET FAILED STATE ATTRIBUTE VALIDATION");
				return;
			}
			
			// The response must be signed over the authenticator that clearResponseAttributes
			// stored when it readdressed the request, so a reply to any other request fails here.
			if (!validateAuthenticator(nas, proxyState2.getClientAuthenticator())) {
				dropBadAuthenticator("PACKET DROPPED - FAILED ACCOUNTING AUTHENTICATOR VALIDATION.");
				return;
			}
	
			responseAttributes = new AttributeList(requestAttributes);
					
			clearResponseAttributes(true);
			return;
	}

private final ProxyTarget handleExtended() {
	InetAddress addr = clientAddress;  
	ProxyTarget[] rewrites = super.context.server.getProxyTargetList();
	ProxyTarget result = null;
	// Entries are scanned in list order, and the first whose address matches and which permits
	// code 40 or 43 wins. Matching entries that forbid the code are skipped, and other codes never
	// match.
	for (int i = 0; i < rewrites.length; i++) {
		InetAddress targetAddr = rewrites[i].targetAddr;
		if (addr.equals(targetAddr)) { // There is a known proxy source.
			if (packetCode == 40) { // Disconnect-Request
				if (! rewrites[i].allowDisconnectRequests()) continue;
				result = rewrites[i]; break;
			} 
			else if (packetCode == 43) { // CoA-Request
				if (! rewrites[i].allowCoARequests()) continue;
				result = rewrites[i]; break;
			} else { // Not valid request type.
				continue;
			}
		}
	}
	return result;
}

	private final NAS rewriteTargets() {
		NAS[] clients = super.context.getClientList();
		NAS nas = findNAS(requestAttributes, clients);
		return nas;
	}

	private final NAS rewriteSourceAddress() {
		NAS[] proxyServers = super.context.getProxyServerList();
		NAS nas = findNAS(requestAttributes, proxyServers);
		return nas;
	}
	
	private final void rejectPacket(int packetCode, int rejectCode) {
		// The NAK carries an Error-Cause attribute and the identifying attributes of the request.
		
		responseAttributes = new AttributeList();
		responseAttributes.addAttribute(101, rejectCode);	// Error-Cause

		AttributeList idAtts = SendDMCOA.extractIdentfiers(requestAttributes);
		responseAttributes.mergeAttributes(idAtts);
		// Restores the source session's proxy and port fields, which this session may have
		// changed, for example remotePort set to 3799, before the reject was chosen.
		proxyState = sourceSession.proxyState;
		proxyStateAttribute = sourceSession.proxyStateAttribute;
		proxyNas = sourceSession.proxyNas;
		remotePort = sourceSession.remotePort;
		
		// Any code other than 40 is treated as a CoA-Request, so a request with code 43 gets a NAK
		// with code 45.
		if (packetCode == 40) {		// Disconnect-Request
			this.packetCode = 42;	// Disconnect-NAK
		} else {
			this.packetCode = 45;	// CoA-NAK
		}
		sendReply(true);
		return;
	}
	
	private final NAS findNAS(AttributeList attributes, NAS[] proxyServers) {
		
		InetAddress sourceAddr = null;
		InetAddress target = null;
		String identifier = null;
		
		if (attributes.exists(4)) sourceAddr = attributes.getIPAttribute(4);		// NAS-IP-Address
		if (attributes.exists(95)) target = attributes.getIPAttribute(95);		// NAS-IPv6-Address
		if (attributes.exists(32)) identifier = attributes.getStringAttribute(32);	// NAS-Identifier

		boolean match;
		NAS nas = null;
		// Each entry is tried against NAS-IP-Address, then NAS-IPv6-Address, then NAS-Identifier,
		// and the first entry matching any of them is returned. The result is null when none match
		// or when the request carries none of the three.
		for (int i = 0; i < proxyServers.length; i++) {
			match = false;
			
			if (sourceAddr != null && proxyServers[i].NASAddress.equals(sourceAddr)) {
					nas = proxyServers[i];
					match = true;
			} else if (target != null && proxyServers[i].NASAddress.equals(target)) {
					nas = proxyServers[i];
					match = true;
			} else if (identifier != null && proxyServers[i].NASIdentifier.equals(identifier)) {
					nas = proxyServers[i];
					match = true;
			}
			
			if (match) break;
		}
		return nas;
	}
	
	private final String restoreProxyState(AttributeList attributes) {
		InetAddress nasIp = attributes.getIPAttribute(4);
		InetAddress nasAddress = attributes.getIPAttribute(95);
		String s = attributes.getStringAttribute(4);
		StringBuffer b = new StringBuffer();
		PacketType pt = new PacketType();
		
		if (nasIp != null) b.append("NAS-IP-Address").append(nasIp.getHostAddress()).append(','); 
		if (nasAddress != null) b.append("NAS-IP-Address").append(nasAddress.getHostAddress()).append(','); 
		if (s != null) b.append("NAS-IP-Address").append(s).append(','); 
		b.setLength(b.length() - 1);
		return b.toString();
	}

	private final boolean validateAuthenticator(NAS nas, byte[] auth) {
		
		// Recomputes the authenticator over this packet's header, the given authenticator, the
		// received attributes and the NAS secret, and compares it with the authenticator that
		// arrived.
		if (Util.cmp(computeAuthenticator(nas, auth, requestAttributes.createRadiusAttributeBlock()), requestAuthenticator)) {
			return true;
		} else { 
			return false;	
		}
	}
	
	private final byte[] computeAuthenticator(NAS nas, byte[] authenticator, byte[] requestAttributeBlock) {				
		byte[] buff = new byte[20 + requestAttributeBlock.length];

		writeHeader(buff, buff.length);	// Write length
		System.arraycopy(authenticator, 0, buff, 4, 16); // Write authenticator
		System.arraycopy(requestAttributeBlock, 0, buff, 20, requestAttributeBlock.length); // Write attributes
			
		super.digest.reset();
		super.digest.update(buff);
		// The digest covers the whole packet, with the given authenticator in its authenticator
		// slot, followed by the shared secret.
		super.digest.update(nas.getSecret());
		byte[] newAuthenticator = super.digest.digest();
		
		return newAuthenticator;
	}

	static class DMCOAProxyState extends ProxyState {
		private int serverPort;
		public final void setServerPort(int i) { serverPort = i; }
		public final int getServerPort() { return serverPort; }
	}
	
	private final void clearResponseAttributes(boolean isAccounting) {
		byte[] origAuthenticator = null;
		NAS nas;
		InetAddress dest;
		int port;
		if (!isAccounting) {
			// A forwarded request is signed starting from EmptyAuthenticator and gets the state
			// attribute. An answer to the server is signed over the server's original request
			// authenticator.
			origAuthenticator = super.context.EmptyAuthenticator;
			responseAttributes.addAttribute(super.persistentState.getStateAttribute());
			nas = proxyState2.getClientNAS();
			port = proxyState2.getClientPort();
			dest = proxyState2.getClientNAS().getAddress();
		} else {
			responseAttributes.deleteAll(24);	// Remove state.
			origAuthenticator = proxyState2.getServerAuthenticator(); 
			nas = proxyState2.getServerNAS();
			port = proxyState2.getServerPort();
			dest = proxyState2.getServerNAS().getAddress(); 
		}
	
		int length = 0;
		byte[] attributeData;
		
		byte[] newAuthenticator;
	
		attributeData = responseAttributes.createRadiusAttributeBlock();
		length = 20 + attributeData.length;
			
		if (isAccounting) {
			// For answers the authenticator is final before the Message-Authenticator is set. For
			// requests it is computed only afterwards, over the whole buffer including that
			// attribute.
			newAuthenticator = computeAuthenticator(nas, origAuthenticator, attributeData);
		} else {
			newAuthenticator = origAuthenticator;
		}
		// Final buffer.
		byte[] buffer = new byte[length];
		// Header field length.
	
		writeHeader(buffer, length);	// Write length
	
	
		System.arraycopy(newAuthenticator, 0, buffer, 4, 16); // Write authenticator
		System.arraycopy(attributeData, 0, buffer, 20, attributeData.length); // Write attributes

		setMessageAuthenticator(origAuthenticator, buffer);
	
		if (!isAccounting) {
			super.digest.reset();
			super.digest.update(buffer);
			super.digest.update(nas.getSecret());
			newAuthenticator = super.digest.digest();
		}
		System.arraycopy(newAuthenticator, 0, buffer, 4, 16); // Write authenticator

		// Saved so that handleAccounting can check the client's answer against exactly this
		// request.
		if (!isAccounting) proxyState2.setClientAuthenticator(newAuthenticator);
	
		requestAttributes = responseAttributes;
		DatagramPacket p = new DatagramPacket(buffer, buffer.length, dest, port);
		int i = 0;
		String s = "SENDING PACKET";
		if (isDebugEnabled()) {
			logDebug(s);
			dumpPacket("Packet About to be Sent", p.getData(), p.getLength(), p.getAddress(), p.getPort());
		}
		// Makes up to SEND_RETRYS (3) attempts, pausing 500 ms after each failure. An interrupt
		// during a pause marks the session stopped and returns without a drop message.
		while (i < SEND_RETRYS) {
			try {
				socket.send(p); break;
			} catch (IOException ioe) {
				try {
					logDebug("PACKET FAILED TO BE SENT, try " + i + " of " + SEND_RETRYS + " " + ioe);
					Thread.sleep(500);
				} catch (InterruptedException e) {
					stopped = true; return;
				} 
			}
			i++;
		}
		// i equals SEND_RETRYS only when every attempt threw, because a successful send breaks
		// before the increment.
		if (i == SEND_RETRYS) { // Failed to sent right.
			dropPacket("PACKET FAILED TO BE SENT TO " + sourceAddress.getHostAddress() + ":" + remotePort); return;
		} else {
			updateStats(); logDebug("PACKET SUCCESSFULLY SENT");
		}
	}

	private final void writeHeader(byte[] array, int length) {
		// Byte 0 is the code, byte 1 the identifier, and bytes 2 and 3 the big-endian length; a
		// length of 300 is written as 1 and 44.
		array[0] = (byte) (packetCode & 0xff);
		array[1] = (byte) packetId;
		array[2] = (byte) (length >>> 8);
		array[3] = (byte) (length & 0xff);
	}

}
