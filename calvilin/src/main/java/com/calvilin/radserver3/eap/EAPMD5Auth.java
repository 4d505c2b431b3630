/*
 * Runs the server side of an EAP-MD5 exchange over two RADIUS round trips, keeping
 * per-conversation data in a state object stored on the AuthInfo. On an EAP-Identity response,
 * MD5() checks the identity against User-Name, creates a random challenge with the next
 * identifier, and queues an Access-Challenge. On the following response it either records a NAK
 * for getNAK() and getNAKData(), or hashes identifier, password and challenge and compares that
 * with the client's digest, adding EAP Success or throwing a reject carrying EAP Failure.
 */
package com.calvilin.radserver3.eap;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;

/**
	EAP MD5 Authentication implementation.
*/
final public class EAPMD5Auth {
	public static final int MD5 = 1;
	/**
	 * nakCode stays NO_NAK until a NAK is parsed, becomes NAK_AUTH_UNKNOWN for a NAK with no data,
	 * and otherwise holds the first NAK byte as 0..255.
	 */
	public static final int NO_NAK = 0;
	public static final int NAK_AUTH_UNKNOWN = -1;
	private AuthInfo authInfo;
	private EAPPacket packet;
	private int nakCode;
	private int eapType;
	private byte[] nakData;
	
	/**
		Create new MD5 Authentication instance.
		@param authInfo Current authentication request information.
		@param packet EAP Packet to authenticate.
	*/
	public EAPMD5Auth(AuthInfo authInfo, EAPPacket packet) {
		this.authInfo = authInfo;
		this.eapType = 4; // EAP type of MD5-Challenge
		this.packet = packet;
		nakCode = NO_NAK;
	}

	/**
		The steps we need to go through here.
		<ul>
			
			<li>First ensure that the Identity supplied by the client matches
			the User-Name.
			
			<li>Next, send an EAP Request MD5 packet (a challenge) and wait for a response
			in kind.
			
			<li>Or end the authentication with an EAP Failure.
			
			<li>Once we have a response from the client, we need to ensure the response length
			is correct.
			
			<li>Now we need to verify that the response data is valid. 
			
			<li>This we do by creating an MD5 hash of the Identifier-field, the 
			password, and the challenge. If this hash matches the hash supplied by the client, 
			the authentication has succeeded.
			
			<li>Now an EAP-SUCCESS packet is created and added to the response packet.
			
			</ul>
	*/
	public final boolean MD5(byte[] password, AttributeList radiusAttributes) throws AccessDropException, AccessRejectException {
		// Only code 2 packets go on; anything else drops the request rather than rejecting it.
		if (packet.getCode() != EAPPacket.RESPONSE) {
			throw new AccessDropException("EAP Packet is not Response.");
		}
		
		AttributeList requestAttributes = authInfo.getRequestAttributeList();
		// Attribute 1 is the User-Name named in the messages below; both rounds need it.
		byte[] requestName = requestAttributes.getBinaryAttribute(A.User_Name);
		
		// Some sanity checks...
		if (requestName == null) {
			throw new AccessDropException("EAP Packet reply to " + packet.getTypeName() + 
				" response packet missing User-Name attribute");
		}
		
		// First step if EAP-IDENTITY to get the user name
		if (packet.getType() == EAPPacket.IDENTITY) {					
			// Make sure the identify given is the user			
			if (!Util.cmp(packet.getData(), requestName)) {
				throw new AccessDropException("EAP Packet reply to EAP-Identity response packet " + 
					"Identity doesn't match User-Name attribute");
			}

			// Generate the state object
			EAPMD5State state = new EAPMD5State();
			// The challenge carries the received identifier plus one (modulo 256), and the next
			// response must echo that value, which the else branch checks against this stored copy.
			state.identifier = (packet.getPacketIdentifier() + 1) & 0xff;
			state.state = 1;
			state.name = requestName;
			
			// Create the challenge	and append it to the request		
			state.challenge = new byte[16 + 1]; // create a 17 byte random key				
			// Fills all 17 bytes with random data; the whole array is hashed later.
			RadRand.nextBytes(state.challenge);			
			
			// Create the EAP-Request packet			
			AttributeList outAttributes = new EAPPacket().createMD5Request(eapType, state.identifier, state.challenge);			
			// Storing the state here is what lets the next request recover challenge and
			// identifier through getStateObject().
			authInfo.setStateObject(state);			
			// Caller-supplied RADIUS attributes go out alongside the EAP-Request attributes.
			outAttributes.mergeAttributes(radiusAttributes);			
			authInfo.setResponseAttributes(outAttributes);
			authInfo.setResponseType(11);
			
			// Send the Access-Challenge
			return true;
		} else {
			// Any subsiquent request must contain the same identifer.
			EAPState state = (EAPState) authInfo.getStateObject();
			// No state means no identity round came first, or, per the message, it timed out.
			if (state == null) {
				throw new AccessDropException("EAP Packet reply to EAP-Identity response packet " +
				 	"has no State attribute or has timed out.");
			}
			
			// A reply with any other identifier is dropped, tying the response to the challenge
			// that was issued.
			if (state.identifier != packet.getPacketIdentifier()) {
				throw new AccessDropException("EAP Packet reply to EAP-MD5 response packet " +
					"identifier doesn't match request identifier");
			}

			if (packet.getType() == 3) {
				// A NAK ends this call with false and the caller reads the reason via getNAK();
				// data starting with byte 0x81 gives 129, not -127, because of the & 0xff.
				nakData = packet.getData();
				if (nakData.length == 0)
					nakCode = NAK_AUTH_UNKNOWN;
				else
					nakCode = nakData[0] & 0xff;
				
				return false;
			}
			
			// Now, he MUST send us an MD5 Challenge response!
			if (packet.getType() == eapType) {
				// The identity round stored an EAPMD5State, so this cast recovers the challenge.
				EAPMD5State s = (EAPMD5State) state;
			
				// Check that the MD5 Response has the same username as the identity round
				if (!Util.cmp(s.name, requestName)) {
					throw new AccessDropException("EAP Packet reply to EAP-MD5 response packet " +
						"Identity doesn't match User-Name attribute");
				}
	
				// EAP-MD5 Respnse:Type(4) = 2  | md-Length = 16|  16 Bytes of MD5 Sum  | String
		
				// Create the MD5 Hash for this request, it's MD5(Ident + Password + MD5Challenge).
				int len1 = password.length;
				int len2 = s.challenge.length;
				// Hash input is the identifier byte, then password, then challenge; an 8-byte
				// password with the 17-byte challenge gives 1 + 8 + 17 = 26 bytes.
				byte[] clear = new byte[1 + len1 + len2];
				// The cast keeps only the low eight bits of the identifier.
				clear[0] = (byte) s.identifier;
				System.arraycopy(password, 0, clear, 1, len1);
				System.arraycopy(s.challenge, 0, clear, 1 + len1, len2);
		
				MessageDigest md5 = MD5Digest.get();
				md5.update(clear);
				byte[] digest = md5.digest();
				
				// Create the response attributes and verify that the MD5's match
				EAPPacket replyPacket = new EAPPacket();			
				byte[] data = packet.getData();
				// Response data is a length byte followed by the 16-byte digest, so fewer than 17
				// bytes is rejected with an EAP Failure attached.
				if (data.length < 17) {
					AccessRejectException e = new AccessRejectException("EAP-Packet: MD5 Response data is the wrong size (expecting at least 17, found " + 
						data.length);
					e.setAttributes(replyPacket.createFailure(s.identifier));
					throw e;
				}
					
				// Compares the digest with data[1..16], skipping the leading length byte; trailing
				// bytes are ignored.
				if (!Util.cmp(digest, 0, data, 1, digest.length)) {
					AccessRejectException e = new AccessRejectException("EAP-Packet: MD5 Response failed to match.");
					e.setAttributes(replyPacket.createFailure(s.identifier));
					throw e;
				}
						
				// Success is appended to any response attributes already set rather than replacing
				// them.
				authInfo.appendResponseAttributes(replyPacket.createSuccess(s.identifier));
				authInfo.setResponseType(2);
			} 
			
			return true;
		} 
	}
	
	/**
		Retrieve a NAK code from the last parsed EAP Response.
		@return The NAK code supplied by the client associated with the last EAP Response parsed.
		@see #NO_NAK
		@see #NAK_AUTH_UNKNOWN
	*/
	public final int getNAK() {
		return nakCode;
	}
	
	/**
		Retreive NAK data from the last parsed EAP Response.
		@return The NAK data associated with the last EAP Response parsed.
	*/
	public final byte[] getNAKData() {
		return nakData;
	}
}
