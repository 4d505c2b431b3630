package com.calvilin.radserver3;

import com.calvilin.radserver3.dmcoaserver.SendDMCOA;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Internal class: Session which proxies DM/CoA requests and their responses. */
public final class DMCOASession extends RADIUSSession {
	
	private static final int REJECTED_CODE = 502;
	private static final int PROXY_LOOP_CODE = 505;

	
	/**
	 * The field list is read once, from the class of the first parent passed in, and is reused by
	 * every instance under fieldLock.
	 */
	private static Field[] copiedFields = null;		/* Used to speed up handling - read fields from parent once. */
	private static SignalValue fieldLock = new SignalValue();
	private static InetAddress localAddress;			/* 127.0.0.1 */
	/**
	 * The parent session this one was copied from; rejectPacket reads its routing fields.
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
 				copiedFields = parent.getClass().getDeclaredFields();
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
	protected final void process() {
		// A response's Message-Authenticator is keyed on our relayed request, so it is checked
		// once returnProxyPacket has restored that request's proxy state.
		if (packetType.isResponse()) {
			handleResponse();
		} else {
			if (!validateMessageAuthenticator()) return;
			handleRequest();
		}
	}
	
	private final void handleRequest() {

		// A request from the local server is readdressed to the address in its Callback-Id attribute.

		if (super.packet.getAddress().equals(localAddress)) {
			// A missing Callback-Id drops the packet. If getIPAttribute yields null, the request
			// instead falls through to the proxy target checks below.
			byte[] addr = requestAttributes.getBinaryAttribute(A.Callback_Id); 
			if (addr == null) {
				dropPacket(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " DROPPED - Missing required Callback-Id attribute from server.");
				return;
			}
			InetAddress dest = requestAttributes.getIPAttribute(A.Callback_Id);
			if (dest != null) {
				responseAttributes = new AttributeList(requestAttributes);
				responseAttributes.deleteAll(A.Callback_Id);
				
				/* Set destination of response - The address specified in the Callback-Id */
				clientAddress = dest;
				
				proxyNas = super.context.clientNASList.getNAS(dest);
				if (proxyNas == null) proxyNas = super.context.serverNASList.getNAS(dest);
				if (proxyNas == null) {
					dropPacket(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " DROPPED - No NAS matches " + dest.getHostAddress()); 
					return;
				}
			
				// The NAS echoes our Proxy-State in its ACK or NAK (it does not echo State), and
				// handleResponse routes the answer back to the local sender through it.
				super.proxyStateAttribute = super.createProxyState(proxyNas, super.sourceAddress, super.remotePort);
			
				/* Send to the standard DM/CoA port. */
				super.remotePort = RADIUSServer.DMCOA_PORT;
			
				sendReply(false); // This is *not* a reply.
			
				return;
			}
		} 

		// Otherwise the packet must come from a Proxy Target which allows this request type.
		ProxyTarget pt = findProxySource();

		if (pt == null) {
			dropPacket(packetType.getName() +  " FROM " + clientAddress.getHostAddress() + " DROPPED - No matching Proxy Target Sources.");
			return;
		}
		nas = pt.getNAS();

		proxyNas = findClientNAS();		
		
		if (proxyNas == null) {
			// Final line of defence - look for any clients.
		
			proxyNas = super.context.coaHandler.find(requestAttributes);
			if (proxyNas == null) {
				dropMalformed(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " REJECTED - No matching client for packet.");
				rejectPacket(packetCode, REJECTED_CODE);
				return;
			}
			if (packetCode == 43 ? !proxyNas.allowCoARequests() : !proxyNas.allowDisconnectRequests()) {
				dropMalformed(packetType.getName() + " FROM " + clientAddress.getHostAddress() + " REJECTED - NAS forbids " + packetType.getName() + "s.");
				rejectPacket(packetCode, REJECTED_CODE);
				return;
			}
		} // if proxyNas == null
	 
		// The proxy state records the chosen NAS and the sender's address and port as they stand
		// before remotePort is changed to 3799.
		super.proxyStateAttribute = super.createProxyState(proxyNas, super.sourceAddress, super.remotePort);
		responseAttributes.mergeAttributes(requestAttributes);
		remotePort = RADIUSServer.DMCOA_PORT;
	
		// The loop check runs on the merged attributes after the proxy state is set. A loop is
		// answered with a NAK carrying PROXY_LOOP_CODE.
		if (hasProxyLoop(responseAttributes)) {
			dropMalformed("Packet DROPPED: Proxy Target target is in a Proxy Loop (Configuration error).");
			rejectPacket(packetCode, PROXY_LOOP_CODE);
			return;
		}

		sendReply(false); // This is *not* a reply.
	}
	
	private final void handleResponse() {
		/* Response packet: the ACK or NAK of a relayed request carries our Proxy-State,
		   through which it is sent back to the sender of the request. */
		    if (!lookupNas()) return;
			returnProxyPacket(ENABLED);
	}

private final ProxyTarget findProxySource() {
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

	private final NAS findClientNAS() {
		NAS[] clients = super.context.getClientList();
		return findNAS(requestAttributes, clients);
	}

	private final void rejectPacket(int packetCode, int rejectCode) {
		// The NAK carries an Error-Cause attribute and the identifying attributes of the request.
		
		responseAttributes = new AttributeList();
		responseAttributes.addAttribute(A.Error_Cause, rejectCode);	// Error-Cause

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
		
		if (attributes.exists(A.NAS_IP_Address)) sourceAddr = attributes.getIPAttribute(A.NAS_IP_Address);		// NAS-IP-Address
		if (attributes.exists(A.NAS_IPv6_Address)) target = attributes.getIPAttribute(A.NAS_IPv6_Address);		// NAS-IPv6-Address
		if (attributes.exists(A.NAS_Identifier)) identifier = attributes.getStringAttribute(A.NAS_Identifier);	// NAS-Identifier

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
	
	private final String describeNASAddresses(AttributeList attributes) {
		InetAddress nasIp = attributes.getIPAttribute(A.NAS_IP_Address);
		InetAddress nasAddress = attributes.getIPAttribute(A.NAS_IPv6_Address);
		String s = attributes.getStringAttribute(A.NAS_IP_Address);
		StringBuffer b = new StringBuffer();
		PacketType pt = new PacketType();
		
		if (nasIp != null) b.append("NAS-IP-Address").append(nasIp.getHostAddress()).append(','); 
		if (nasAddress != null) b.append("NAS-IP-Address").append(nasAddress.getHostAddress()).append(','); 
		if (s != null) b.append("NAS-IP-Address").append(s).append(','); 
		b.setLength(b.length() - 1);
		return b.toString();
	}

}
