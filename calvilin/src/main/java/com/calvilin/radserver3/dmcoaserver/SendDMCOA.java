/*
 * Builds a DM or CoA request from caller-supplied attributes and sends it through a RADIUSClient
 * aimed at the local host, naming the real target in attribute 20. Callers construct it,
 * optionally adjust port, timeout, retries and debug, set the request attributes, then call
 * send(). send() retries only on receive failures and accepts only the ACK or NAK type matching
 * the request; afterwards the getters read results from the client send() created.
 */
package com.calvilin.radserver3.dmcoaserver;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

/**
	Utility class for constructing and sending a DM or CoA request to a RADIUS client. <p>
	
	Requires: RADIUSClient
*/
final public class SendDMCOA {
	/**
	 * Per-attempt wait in milliseconds, handed to the RADIUSClient constructor.
	 */
	public static final int TIMEOUT = 1000; //1 sec.
	public static final int RETRIES = 3; 
	
	// Attribute ids copied by extractIdentfiers()
	private static final int[] identifierAttributeIds = { 
		A.NAS_IP_Address,
		A.NAS_Identifier,
		A.NAS_IPv6_Address,
		A.User_Name,
		A.NAS_Port,
		A.Framed_IP_Address,
		A.Called_Station_Id,
		A.Calling_Station_Id,
		A.Acct_Session_Id,
		A.Acct_Multi_Session_Id,
		A.NAS_Port_Type,
		A.NAS_Port_Id,
		A.Originating_Line_Info,
		A.Framed_Interface_Id,
		A.Framed_IPv6_Prefix
		};

	private AuthInfo authInfo;
	private AttributeList requestAttributes;
	private AttributeList responseAttributes;
	private int timeout = TIMEOUT;
	private int retries = RETRIES;
	private boolean debug = false;
	private String debugLog;
	private InetAddress targetAddress;
	private RADIUSClient client;
	private int requestType;
	private int packetType;
	private int port;
	private byte[] secret;
	
	/** Create a dm coa  **/
	public SendDMCOA(int requestType, InetAddress targetAddress, byte[] secret) {
		this.requestType = requestType;
		this.targetAddress = targetAddress;
		this.secret = secret;		
		// Requests go to this port unless setPort() changes it before send().
		this.port = RADIUSServer.DMCOA_PORT;
	}
	
	/** Set the port number to send the request to **/
	public final void setPort(int port) {
		this.port = port;
	}
	
	/** Set the timeout value in ms.  **/
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/** 
		Turn on debug logging.
		@param debug true turns on debugging
		@param log log file to use. 
		@throws IOException on I/O error
		@see RADIUSClient
	**/
	public final void setDebug(boolean debug, String log) throws java.io.IOException  {
		this.debug = debug;
		debugLog = log;
	}
	
	/** 
		Turn on or off debug logging
		@param debug Set to true to turn on.
	*/
	public final void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/** Set the number of retries **/
	public final void setRetries(int retries) {
		this.retries = retries;
	}
	
	/** Set the request attributes to send to the NAS **/
	public final void setRequestAttributes(AttributeList attributes) {
		requestAttributes = attributes;
	}
	
	/** Send the DM or CoA request **/
	public final int send() throws SocketException, ClientReceiveException, ClientSendException, IOException {
		boolean done = false;
		client = new RADIUSClient(InetAddress.getByName("127.0.0.1"), port, secret, timeout);
		
		// The log file form is used only when setDebug(boolean, String) supplied a path.
		if (debugLog != null) {
			client.setDebug(debug, debugLog);
		} else {
			client.setDebug(debug);
		}
		
		// Replace attribute 20 with the target address
		requestAttributes.deleteAll(A.Callback_Id);
		requestAttributes.addAttribute(A.Callback_Id, targetAddress.getAddress());
		
		int i;
		// Makes retries+1 attempts, 4 with the default RETRIES of 3. Only ClientReceiveException
		// is retried, so an IOException thrown below ends send() at once without retrying.
		for (i = (retries+1); i > 0; i--) 
			try {	
				// Set or update the Event-Timestamp (55) on each attempt
				requestAttributes.deleteAll(A.Event_Timestamp);
				Attribute eventTime = new Attribute(A.Event_Timestamp, new Date());
				requestAttributes.addAttribute(eventTime);
				
				packetType = client.dmcoa(requestType, requestAttributes);
				// Zero means the client got no usable reply; the client is closed here because
				// throwing skips the close after the loop.
				if (packetType == 0) {
					client.close();
					throw new IOException("Unexpected result: Error " + client.getErrorString());
				}
				
				// 40 = Disconnect-Request, answered by 41 (ACK) or 42 (NAK); otherwise CoA, answered by 44 (ACK) or 45 (NAK)
				if (requestType == 40) {
					// ACK and NAK both count as an answer here; the caller tells them apart by the
					// returned type.
					if (packetType != 42 && packetType != 41) {
						client.close();
						throw new IOException("Unexpected result: " + new PacketType().getName(packetType));
					}		
				} 
				else {
					if (packetType != 45 && packetType != 44) {
						client.close();
						throw new IOException("Unexpected result: " + new PacketType().getName(packetType));
					}
				}
				
				//We got the correct end packet... forget about trying more.
				done = true;
				break;
			} catch (ClientReceiveException e) {
				// Resets the client's state before the next attempt.
				client.reset();
				client.logToDebug("Client failed to respond in " + timeout + " ms., Retry #" + retries + "\n");
			} catch (ClientSendException e) {
				client.close();
				throw e;
			}
		
		client.close();
		
		// done is set only when a matching ACK or NAK arrived; otherwise every attempt failed to
		// receive.
		if (!done)
			throw new ClientReceiveException("Completed " + i + " tries with no response.");
		
		// Also kept in packetType for getPacketType().
		return packetType;
	}
	
	/** 
		Returns packet type. Valid only after send()
	*/
	public final int getPacketType() {
		return packetType;
	}
	
	
	/**
		Returns the client's error code.
	*/
	public final int getError() {
		// client is created only by send(), so these accessors need send() to have run first.
		return client.getError();
	}
	
	/**
		Returns the client's error description.
		@return Error string. 
	*/
	public final String getErrorString() {
		return client.getErrorString();
	}
	
	/** Get the attributes returned by the NAS, valid only after a succesful send() **/
	public final AttributeList getAttributes() {
		return client.getAttributes();
	}
	
	/**
		Returns a trimmed attribute list with only identifier attributes, these identifiers may or may not
		uniquely identify the RADIUS entity requested by the user.
		
		@param attributes List of request attributes
		@return List of attributes that should be included in a request
	*/
	public final static AttributeList extractIdentfiers(AttributeList attributes) {
		// For each id in identifierAttributeIds order, every occurrence in the input is merged
		// into a new list; ids absent from the input are skipped.
		AttributeList identifiers = new AttributeList();
		
		// For each attribute id that is allowed
		for (int index = 0; index < identifierAttributeIds.length; index++) {
			if (attributes.exists(identifierAttributeIds[index])) {
				identifiers.mergeAttributes(attributes.getAttributeArray(identifierAttributeIds[index]));
			}
		}
		
		// All done...
		return identifiers;
	}

}
