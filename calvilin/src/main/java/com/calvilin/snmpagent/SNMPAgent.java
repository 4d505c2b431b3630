/*
 * Runs an SNMP agent that answers get, get-next, get-bulk and set requests from a sorted table of
 * OIDs bound to application objects, and sends SNMPv2 traps to one receiver. The constructor
 * builds the community parameters and two OID-ordered maps, then starts SNMPAgentThread, which
 * opens the SnmpAgentSession on the given port; the session hands get, get-next and set requests
 * to snmpReceivedGet and snmpReceivedSet, which pass them on to snmpReceivedPdu, and every other
 * request straight to snmpReceivedPdu. Objects register through add, which puts scalar entries in
 * oidTable, and addTable, which puts subtree roots in tableMap.
 * Each entry is a Binding that reads a value through a
 * reflected init method and field, or returns a fixed SnmpSyntax, and writes through a reflected
 * set method. Reading any OID under a tableMap root first runs that root's init method, and blocks
 * that touch oidTable lock syncOidTable.
 */
package com.calvilin.snmpagent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.opennms.protocols.snmp.SnmpAgentHandler;
import org.opennms.protocols.snmp.SnmpAgentSession;
import org.opennms.protocols.snmp.SnmpCounter32;
import org.opennms.protocols.snmp.SnmpGauge32;
import org.opennms.protocols.snmp.SnmpIPAddress;
import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpOpaque;
import org.opennms.protocols.snmp.SnmpParameters;
import org.opennms.protocols.snmp.SnmpPduBulk;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduRequest;
import org.opennms.protocols.snmp.SnmpPduTrap;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpSMI;
import org.opennms.protocols.snmp.SnmpSyntax;
import org.opennms.protocols.snmp.SnmpTimeTicks;
import org.opennms.protocols.snmp.SnmpVarBind;
import org.opennms.protocols.snmp.SnmpEndOfMibView;
import org.opennms.protocols.snmp.SnmpNoSuchObject;

/**
 * This is the main SNMP session class that supports the get, getNext, getBulk
 * and set commands and handles the details of interfacing to the object and
 * maintaining tables of objects.
 * 
 * @see com.calvilin.snmpagent.SnmpAgentConnector
 * @see org.opennms.protocols.snmp.SnmpAgentHandler
 */

public class SNMPAgent implements SnmpAgentConnector, SnmpAgentHandler {

	/**
	 * Passed as setScalar's doSet flag; false tells the bound set method only to check the value,
	 * so every binding of a set request is validated before any is changed.
	 */
	public static final boolean VALUE_TEST = false;

	/**
	 * Passed as doSet to make the bound set method commit; snmpReceivedPdu uses it only after
	 * every binding has passed the VALUE_TEST round.
	 */
	public static final boolean VALUE_SET = true;

	/**
	 * The value returned when no OID follows the requested one
	 */

	private final SnmpEndOfMibView endOfMibViewValue = new SnmpEndOfMibView();

	/**
	 * The 'no such object' exception value
	 */

	private final SnmpNoSuchObject noSuchObjectValue = new SnmpNoSuchObject();

	/**
	 * AXLSnmpObjectId class variable
	 */

	private final Class axlObjectIdClass = new AXLSnmpObjectId().getClass();

	/**
	 * Class object variable
	 */

	private final Class objectClass = new Object().getClass();

	/**
	 * The community string that allows read access
	 */

	private String readCommunity = "public";

	/**
	 * The community string that allows read and write access
	 */

	private String writeCommunity = "private";

	/**
	 * Retry count (unused)
	 */

	private static final int maxRetries = 10;

	/**
	 * Time out period in milliseconds (unused)
	 */

	private static final int timeoutMillis = 5000;

	/**
	 * The trap receiver's address
	 */

	private InetAddress address;

	/**
	 * The trap receiver's port
	 */

	private int port;

	/**
	 * Trap flag
	 */

	boolean trapsEnabled = true;

	/**
	 * The base OID as a string
	 */

	private String baseOidText;

	/**
	 * The SNMP communications engine
	 */

	private SnmpAgentSession session;

	/**
	 * SNMP Managers
	 */

	Vector snmpManagers = null;

	/**
	 * The thread that runs the SNMP communications engine
	 */

	SNMPAgentThread agentThread;

	/**
	 * This class's execution thread
	 */

	Thread thread;

	/**
	 * The local SNMP address
	 */

	private SnmpIPAddress localAddress = null;

	/**
	 * The MIB's base OID
	 */

	private SnmpObjectId baseOid = null;

	/**
	 * The OID text used for the message of authentication failure traps
	 */

	private String trapEnterpriseText;

	/**
	 * System uptime
	 */

	private final SnmpObjectId sysUpTimeOid = new SnmpObjectId(
			".1.3.6.1.2.1.1.3.0");

	/**
	 * The set of trap varbind OIDs
	 */

	private final SnmpObjectId snmpTrapOidId = new SnmpObjectId(
			".1.3.6.1.6.3.1.1.4.1.0");

	/**
	 * Carries localAddress as the fourth binding of every trap built by sendTrap.
	 */
	private final SnmpObjectId snmpTrapAddressOid = new SnmpObjectId(
			".1.3.6.1.6.3.18.1.3.0");

	private final SnmpObjectId snmpTrapCommunityOid = new SnmpObjectId(
			".1.3.6.1.6.3.18.1.4.0");

	/**
	 * Carries baseOid as the last binding of every trap built by sendTrap.
	 */
	private final SnmpObjectId snmpTrapEnterpriseOid = new SnmpObjectId(
			".1.3.6.1.6.3.1.1.4.3.0");

	/**
	 * Becomes the value of the trap OID binding when sendTrap gets type 0, as sendV2ColdStart
	 * passes.
	 */
	private final SnmpObjectId coldStartOid = new SnmpObjectId(
			".1.3.6.1.6.3.1.1.5.1");

	/**
	 * Becomes the value of the trap OID binding when sendTrap gets type 1, as sendV2WarmStart
	 * passes.
	 */
	private final SnmpObjectId warmStartOid = new SnmpObjectId(
			".1.3.6.1.6.3.1.1.5.2");

	/**
	 * The authentication failure OID
	 */

	private final SnmpObjectId authFailureOid = new SnmpObjectId(
			".1.3.6.1.6.3.1.1.5.5");

	/**
	 * The OID table
	 */

	private TreeMap oidTable;

	/**
	 * The synchronized access wrapper
	 */

	private Map syncOidTable;

	/**
	 * The Synchronized Table Map
	 */

	private Map syncTableMap;

	/**
	 * The tabular object repository
	 */

	private TreeMap tableMap;

	/**
	 * OID table comparator
	 */

	private OidComp oidComparator;

	/**
	 * The SNMP session authentication object
	 */

	private SnmpParameters communityParams;

	/**
	 * The SNMP Agent constructor requires the names of the two community
	 * stirngs, which for SNMP Version 1 do nothing but limit access.
	 * 
	 * @param readCommunity
	 *            The read-only community string.
	 * @param writeCommunity
	 *            The read-write community string.
	 * @param baseOid
	 *            The MIB's base OID.
	 * @param trapEnterprise
	 *            The OID text used for authentication failure trap messages.
	 * @param snmpPort
	 *            The SNMP communication port (creates a serperate thread).
	 * @param address
	 *            The trap receiver's address.
	 * @param port
	 *            The trap receiver's port.
	 */
	public SNMPAgent(String readCommunity, String writeCommunity,
			String baseOid, String trapEnterprise, int snmpPort,
			InetAddress address, int port) throws IOException {
		// Init

		this.readCommunity = readCommunity;
		this.writeCommunity = writeCommunity;
		this.address = address;
		baseOidText = baseOid;
		this.port = port;
		// One parameter set holding both community strings is attached to the session's own peer,
		// whose communities admit requests, and to every outgoing peer, for responses and traps
		// alike. Version 1 is SNMPv2c in the library (SNMPv1 is 0).
		communityParams = new SnmpParameters();
		communityParams.setVersion(SnmpSMI.SNMPV2);
		communityParams.setReadCommunity(this.readCommunity);
		communityParams.setWriteCommunity(this.writeCommunity);
		// Create the OID Table

		oidComparator = new OidComp();
		// Both maps order keys with OidComp, so tailMap and key iteration follow OID order, which
		// findNextOid, removeTable and removeSubtree depend on.
		oidTable = new TreeMap(oidComparator);
		// Collections.synchronizedMap locks on the wrapper itself, so blocks that synchronize on
		// syncOidTable and then use oidTable directly exclude each other and the wrapper's own
		// calls.
		syncOidTable = Collections.synchronizedMap(oidTable);
		tableMap = new TreeMap(oidComparator);
		syncTableMap = Collections.synchronizedMap(tableMap);
		// Start session thread

		try {
			// Parsing the base OID and looking up the local host happen inside the try, so their
			// failures leave here as an IOException carrying the original message.
			this.baseOid = new SnmpObjectId(baseOid);
			trapEnterpriseText = trapEnterprise;
			localAddress = new SnmpIPAddress(InetAddress
					.getLocalHost().getAddress());
			// The thread creates the session itself; setThread gives it the Thread object so stop
			// can interrupt it later.
			agentThread = new SNMPAgentThread(this, snmpPort);
			thread = new Thread(agentThread, "SNMP");
			agentThread.setThread(thread);
			thread.start();
			//
			session = agentThread.awaitSession();
			if (session == null)
				throw new IOException(
						"SNMP agent session thread failed to initialize.");
		} catch (Exception ex) {
			// Every failure, including the null-session IOException just above, is wrapped again,
			// so its message gains this prefix.
			throw new IOException("Can't start SNMP agent session: "
					+ ex.getMessage());
		}
	}

	/**
	 * Set the SNMP managers allowed to query this agent
	 */

	public final void setSNMPManagers(InetAddress[] snmpManagers) {
		// Replaces any earlier list. Once set, snmpReceivedPdu drops requests from other addresses
		// without replying; an empty array therefore rejects every manager, while a null field
		// admits all.
		this.snmpManagers = new Vector(snmpManagers.length);
		for (int i = 0; i < snmpManagers.length; i++) {
			this.snmpManagers.add(snmpManagers[i]);
		}
	}

	/**
	 * Called by the SNMP API to handle an internal errors.
	 * 
	 * @param session
	 *            The session that this request came from.
	 * @param err
	 *            The generating error code.
	 * @param ex
	 *            The related syntax object.
	 */

	public final void snmpInternalError(SnmpAgentSession session, int err, SnmpSyntax ex) {
		System.out.println("SNMP internal error, code: " + err);
	}

	/**
	 * Called by the SNMP API for SetRequest PDUs whose community is the session peer's write
	 * community. snmpReceivedPdu handles and answers the request, so nothing is returned for the
	 * API to send.
	 */

	public final SnmpPduRequest snmpReceivedSet(SnmpPduPacket pdu) {
		snmpReceivedPdu(session, pdu.getPeer().getPeer(), pdu.getPeer().getPort(),
				new SnmpOctetString(writeCommunity.getBytes()), pdu);
		return null;
	}

	/**
	 * Called by the SNMP API for GetRequest and GetNextRequest PDUs whose community is the session
	 * peer's read community; handled as snmpReceivedSet.
	 */

	public final SnmpPduRequest snmpReceivedGet(SnmpPduPacket pdu, boolean getNext) {
		snmpReceivedPdu(session, pdu.getPeer().getPeer(), pdu.getPeer().getPort(),
				new SnmpOctetString(readCommunity.getBytes()), pdu);
		return null;
	}

	/**
	 * Called by the SNMP API for GetRequestPDUs, GetNextRequestPDUs,
	 * SetRequestPDUs and GetBulkRequestPDUs. Errors are returned as the
	 * response's error status.
	 * 
	 * @param session
	 *            The session that this request came from.
	 * @param address
	 *            The address that made this request
	 * @param port
	 *            The queries's source port
	 * @param community
	 *            The community on whos behalf this request was made
	 * @param pdu
	 *            The guts of the request
	 */

	public final void snmpReceivedPdu(SnmpAgentSession session, InetAddress address,
			int port, SnmpOctetString community, SnmpPduPacket pdu) {

		// Check against IP list

		if (snmpManagers != null) {
			// Vector.contains uses InetAddress.equals, which compares the raw IP address, so the
			// list matches by address regardless of host name.
			if (!snmpManagers.contains(address))
				return;
		}

		// Init

		int errCode = 0;
		SnmpVarBind[] response = null;
		// Reset to -1 on a community mismatch, so the dispatch below falls to default and the
		// reply carries only the error status.
		int cmdType = pdu.getCommand();

		// Check the community string to see if access is allowed

		String comm = new String(community.getString());
		// Both community strings grant reads; only writeCommunity passes the set check. Example:
		// with the defaults, a set sent with community public triggers an auth-failure trap and
		// returns without replying.
		if (comm.equals(readCommunity) || comm.equals(writeCommunity)) {
			// If this is a set command - is this community allowed to do the
			// set?

			switch (cmdType) {
			case SnmpPduPacket.SET:
				if (comm.equals(writeCommunity) == false) {
					sendAuthFailureTrap("Warning : Authentication Failure for SNMP.");
					return;
				}
				break;
			}
		} else {
			// For an unknown community the reply carries this error status and an empty binding
			// list, and a trap follows if traps are enabled.
			errCode = SnmpPduPacket.ErrAuthorizationError;
			response = new SnmpVarBind[0];
			cmdType = -1;

			// Make a trap - if the caller is interested

			sendAuthFailureTrap("Warning : Authentication Failure for SNMP.");

		}

		// Operate on the response based on the request's type

		switch (cmdType) {
		case SnmpPduPacket.GET:
			// Get the requested values

			int cnt = pdu.getLength();
			// One binding per requested OID, in request order; an unregistered OID comes back
			// carrying noSuchObjectValue rather than a nonzero error status.
			response = new SnmpVarBind[cnt];
			for (int ndx = 0; ndx < cnt; ++ndx)
				response[ndx] = getScalar(pdu.getVarBindAt(ndx).getName());
			break;

		case SnmpPduPacket.GETNEXT:
			// Get the requested next OIDs
			int reqCount = pdu.getLength();
			// Each binding is replaced by the entry following its OID in the table, so a manager
			// continues a walk by sending the returned names back.
			response = new SnmpVarBind[reqCount];
			for (int ndx = 0; ndx < reqCount; ++ndx)
				response[ndx] = getNextScalar(pdu.getVarBindAt(ndx).getName());
			break;

		case SnmpPduPacket.SET:
			// Set the requested values

			int scnt = pdu.getLength();
			// The reply carries the request's own bindings.
			response = pdu.toVarBindArray();

			// The first pass only tests, stopping at the first nonzero code, so nothing is changed
			// unless every value was accepted.
			for (int ndx = 0; ndx < scnt; ++ndx) {
				if ((errCode = setScalar(pdu.getVarBindAt(ndx),
						SNMPAgent.VALUE_TEST)) != 0) {
					break;
				}
			}
			if (errCode == 0) {
				// The second pass commits; if a commit fails after its test passed, earlier
				// bindings in the request may already be changed, and the reply reports 15 instead
				// of the set method's code.
				for (int ndx = 0; ndx < scnt; ++ndx) {
					if ((errCode = setScalar(pdu.getVarBindAt(ndx),
							SNMPAgent.VALUE_SET)) != 0) {
						errCode = SnmpPduPacket.ErrUndoFailed;
						break;
					}
				}
			}
			break;

		case SnmpPduPacket.GETBULK:
			// The cast relies on the library delivering bulk requests as SnmpPduBulk.
			SnmpPduBulk mpdu = (SnmpPduBulk) pdu;
			int nonReps = mpdu.getNonRepeaters();
			int maxReps = mpdu.getMaxRepititions();
			// Negative counts are clamped to zero; with maxReps 0 the repeater loop adds nothing
			// for the remaining bindings.
			if (nonReps < 0)
				nonReps = 0;
			if (maxReps < 0)
				maxReps = 0;

			int param = mpdu.getLength();
			ArrayList vblist = new ArrayList();

			// Do non-repeaters case (getNext)

			int ndx = 0;
			// The first nonReps bindings each get a single get-next result; bounding by param
			// keeps a nonReps larger than the request within the bindings present.
			while (ndx < nonReps && ndx < param) {
				SnmpVarBind temp = mpdu.getVarBindAt(ndx);
				SnmpObjectId oid = temp.getName();
				temp = getNextScalar(oid);
				vblist.add(temp);
				++ndx;
			}

			// Do repeaters case (getNext upto count times, ending at the
			// last OID in the table)

			while (ndx < param) {
				// Each remaining binding is walked up to maxReps times, feeding each returned name
				// back in. Example: maxReps 5 from an OID followed only by A and B yields A, B,
				// then B paired with endOfMibViewValue, and stops.
				SnmpVarBind temp = mpdu.getVarBindAt(ndx);
				SnmpObjectId curOid = temp.getName();
				int iter = 0;
				while (iter < maxReps) {
					// Checked before the step: when nothing follows curOid, getNextScalar returns
					// curOid paired with endOfMibViewValue, which is added as the final entry and ends
					// this binding's walk.
					boolean lastEntry = findNextOid(curOid) == null;
					temp = getNextScalar(curOid);
					curOid = temp.getName();
					vblist.add(temp);
					++iter;
					if (lastEntry) {
						break;
					}
				}
				++ndx;
			}

			//
			response = new SnmpVarBind[vblist.size()];
			int varNdx = 0;
			Iterator loopy = vblist.iterator();
			while (loopy.hasNext()) {
				response[varNdx] = (SnmpVarBind) loopy.next();
				++varNdx;
			}
			break;

		default:
			break;
		}

		// Construct the response and send

		SnmpPduRequest sndRsp = new SnmpPduRequest(SnmpPduPacket.RESPONSE, response);

		// The reply reuses the request ID so the manager can match it, and goes back to the source
		// address and port of the request.
		sndRsp.setRequestId(pdu.getRequestId());
		sndRsp.setErrorStatus(errCode);
		try {
			// Send failures are only logged; the request then gets no reply.
			SnmpPeer dgram = new SnmpPeer(address, port);
			dgram.setParameters(communityParams);
			session.send(dgram, sndRsp);
		} catch (Exception ex) {
			System.out.println("Error sending packet.");
			ex.printStackTrace();
		}
	}

	/**
	 * Disables the responder.
	 */

	public final void close() {
		// stop interrupts the session thread and closes the session; join makes close return only
		// after run has exited, and an interrupt of the caller ends the wait early.
		if (agentThread != null) {
			agentThread.stop();
			try {
				thread.join();
			} catch (InterruptedException ex) {

				// No problem

			}
		}
	}

	/**
	 * Turns on or off trap support. If enabled, traps are sent to the
	 * configured trap receiver.
	 * 
	 * @param enableFlag
	 *            Flag turns trap support on or off.
	 */

	public final void trapEnable(boolean enableFlag) {
		// Checked at the top of sendTrap, so disabling also silences the auth-failure traps sent
		// from snmpReceivedPdu.
		trapsEnabled = enableFlag;
		return;
	}

	/**
	 * Sends the authentication failure trap. This is envoked by requests that
	 * fail at authentication.
	 */

	private final void sendAuthFailureTrap(String msg) {
		// Type 4 selects authFailureOid as the trap OID value; trapEnterpriseText becomes the name
		// of the binding that carries msg.
		sendTrap(SnmpPduTrap.GenericAuthenticationFailure, trapEnterpriseText, msg);
		return;
	}

	/**
	 * Sends a V2 cold start trap to the trap receiver.
	 */

	public final void sendV2ColdStart(String enterprise, String msg) {
		// Type 0 selects coldStartOid as the trap OID value; enterprise is parsed as the name of
		// the binding that carries msg.
		sendTrap(SnmpPduTrap.GenericColdStart, enterprise, msg);
		return;
	}

	/**
	 * Sends a V2 warm start trap to the trap receiver.
	 */

	public final void sendV2WarmStart(String enterprise, String msg) {
		sendTrap(SnmpPduTrap.GenericWarmStart, enterprise, msg);
		return;
	}

	/**
	 * Sends a an SNMPv2 trap of the requested type.
	 */

	public final void sendV2Trap(String trapOid, String msg) {
		// Type 6 parses trapOid both as the trap OID value and as the name of the binding carrying
		// msg.
		sendTrap(SnmpPduTrap.GenericEnterpriseSpecific, trapOid, msg);
		return;
	}

	/**
	 * Sends an SNMPv2 trap carrying the message under the OID in description.
	 */

	private final void sendTrap(int trapType, String description, String userMsg) {

		// Don't bother if disabled

		if (trapsEnabled == false) {
			return;
		}

		// Create the trap's PDU

		SnmpObjectId trapOid = null;
		try {
			// Maps the type to the value of the snmpTrapOID binding; any other type returns
			// without sending.
			switch (trapType) {
			case SnmpPduTrap.GenericColdStart:
				trapOid = coldStartOid;
				break;
			case SnmpPduTrap.GenericWarmStart:
				trapOid = warmStartOid;
				break;
			case SnmpPduTrap.GenericAuthenticationFailure:
				trapOid = authFailureOid;
				break;
			case SnmpPduTrap.GenericEnterpriseSpecific:
				trapOid = new SnmpObjectId(description);
				break;
			default:
				return;
			}

			// Create the datagram a go

			SnmpPeer dgram = new SnmpPeer(address,
					port);
			// Traps go to the receiver address and port given to the constructor, with the same
			// community parameters as responses.
			dgram.setParameters(communityParams);
			// Binding order: uptime, trap OID, the message under description, local address, then
			// base OID.
			SnmpPduPacket trap = new SnmpPduRequest(SnmpPduPacket.V2TRAP);

			// getScalar looks sysUpTimeOid up in oidTable, so unless the application registered
			// that OID this binding carries noSuchObjectValue.
			trap.addVarBind(getScalar(sysUpTimeOid));
			trap.addVarBind(new SnmpVarBind(snmpTrapOidId, trapOid));

			SnmpObjectId messageOid = new SnmpObjectId(description);
			// getBytes encodes the message with the platform default charset.
			SnmpOctetString messageValue = new SnmpOctetString(userMsg.getBytes());
			trap.addVarBind(new SnmpVarBind(messageOid, messageValue));

			trap.addVarBind(new SnmpVarBind(snmpTrapAddressOid, localAddress));
			trap.addVarBind(new SnmpVarBind(snmpTrapEnterpriseOid, baseOid));

			session.send(dgram, trap);
		} catch (Exception ex) {
			System.out.println("SNMP send error " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Generic SNMP call-back for errors encountered by the SNMP API's packet
	 * dispatcher (internal use).
	 * 
	 * @param session
	 *            The failed session
	 * @param errCode
	 *            The error number encountered.
	 * @param arg
	 *            An optional argument relating to the error.
	 */

	public final void SnmpAgentSessionError(SnmpAgentSession session, int errCode, Object arg) {
		System.out.println("SnmpAgentSessionError: " + errCode);
		return;
	}

	/**
	 * The SNMP agent interface to the MB module's repository.
	 * 
	 * @param obj
	 *            Reference to the object
	 * @param oid
	 *            The object's OID
	 * @param fieldName
	 *            The object's associated class field
	 * @param initMethodName
	 *            The object's initialization method's name
	 * @param setMethodName
	 *            The object's set method's name
	 * @param type
	 *            The SNMP type ID of the object's value
	 */

	public final void add(Object obj, int[] oid, String fieldName,
			String initMethodName, String setMethodName, byte type) {
		// Put in table

		Binding desc = new Binding(obj);
		// bind resolves the field and methods by reflection at once and ends the JVM if one is
		// missing, so registration errors appear at startup rather than on a request.
		desc.bind(fieldName, initMethodName, setMethodName, type);
		SnmpObjectId tableOid = new SnmpObjectId(oid);
		synchronized (syncOidTable) {
			// Registering an OID again replaces the earlier binding, since TreeMap.put overwrites
			// a key that compares equal under OidComp.
			oidTable.put(tableOid, desc);
		}
		return;
	}

	/**
	 * Adds an object with a constant value of the given syntax.
	 * 
	 * @param obj
	 *            Reference to the object
	 * @param oid
	 *            The object's OID
	 * @param pojo
	 *            The object's value and its syntax type
	 */

	public final void add(Object obj, AXLSnmpObjectId oid, AXLSnmpSyntax pojo) {
		// Delegates with the raw identifier array held by the AXLSnmpObjectId.
		add(obj, oid.getIdentifiers(), pojo);
	}

	/**
	 * Adds an object with a constant value of the given syntax.
	 * 
	 * @param obj
	 *            Reference to the object
	 * @param oid
	 *            The object's OID
	 * @param pojo
	 *            The object's value and its syntax type
	 */

	public final void add(Object obj, int[] oid, AXLSnmpSyntax pojo) {
		// Init

		SnmpObjectId tableOid = new SnmpObjectId(oid);
		Binding desc = new Binding(obj);

		// Create the value wrapper based in the type ID

		switch (pojo.getSyntaxType()) {
		// The value must be the Java type cast here, such as Integer for type 2 and Long for 65
		// and 67, or a ClassCastException reaches the caller.
		case SnmpSMI.SMI_INTEGER: {
			SnmpInt32 temp = new SnmpInt32(((Integer) pojo.getValue())
					.intValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		case SnmpSMI.SMI_COUNTER32: {
			SnmpCounter32 temp = new SnmpCounter32(((Long) pojo.getValue())
					.longValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		case SnmpSMI.SMI_TIMETICKS: {
			SnmpTimeTicks temp = new SnmpTimeTicks(((Long) pojo.getValue())
					.longValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		case SnmpSMI.SMI_IPADDRESS: {
			SnmpIPAddress temp = new SnmpIPAddress((byte[]) pojo.getValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		case SnmpSMI.SMI_STRING: {
			SnmpOctetString temp = new SnmpOctetString((byte[]) pojo.getValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		case SnmpSMI.SMI_OBJECTID: {
			SnmpObjectId temp = new SnmpObjectId((int[]) pojo.getValue());
			desc.setSyntax(temp);
			add(obj, oid, temp);
			break;
		}
		// An unsupported type leaves desc with no syntax, getter or field, so reads of that OID
		// log an unexpected type and yield noSuchObjectValue.
		default:

			// Other syntax types are not supported
			break;
		}

		// Place in table

		synchronized (syncOidTable) {
			oidTable.put(tableOid, desc);
		}
		return;
	}

	/**
	 * Adds an object with a constant SNMP syntax value.
	 * 
	 * @param obj
	 *            Reference to the object
	 * @param oidSet
	 *            The object's OID
	 * @param pojo
	 *            The object's value
	 */

	public final void add(Object obj, int[] oidSet, SnmpSyntax pojo) {
		// Init

		SnmpObjectId tableOid = new SnmpObjectId(oidSet);
		Binding desc = new Binding(obj);
		// setSyntax also copies the syntax's type ID into the binding, and getValue returns this
		// same object on every read.
		desc.setSyntax(pojo);

		// Place in table

		synchronized (syncOidTable) {
			oidTable.put(tableOid, desc);
		}
		return;
	}

	/**
	 * The SNMP agent interface to the object module's repository. This method
	 * addes a table entry to the table map.
	 * 
	 * @param obj
	 *            Reference to the object
	 * @param oidSet
	 *            The table's root OID
	 * @param initMethod
	 *            The object's initialization method's name
	 * @param setter
	 *            The object's set method's name
	 */

	public final void addTable(Object obj, int[] oidSet, String initMethod,
			String setter) {
		// Init

		SnmpObjectId tableOid = new SnmpObjectId(oidSet);
		Binding desc = new Binding(obj);
		// Table roots get a binding with no field, so getValue only runs the init method and
		// returns null; type -128 is stored in it.
		desc.bind(null, initMethod, setter, (byte) -128);

		// Place in table map

		syncTableMap.put(tableOid, desc);
		return;
	}

	/**
	 * Removes an entire tree (table and childen) from the current OID table.
	 * 
	 * @param tableRoot
	 *            The Table's base OID.
	 */

	public final void removeTable(AXLSnmpObjectId tableRoot) {
		// getValue on the AXLSnmpObjectId must return its identifier array for this cast to
		// succeed.
		SnmpObjectId tblOid = new SnmpObjectId((int[]) tableRoot.getValue());
		removeTable(tblOid);
	}

	/**
	 * Removes an entire tree (table and childen) from the current OID table.
	 * 
	 * @param tableRoot
	 *            The Table's base OID.
	 */

	public final void removeTable(SnmpObjectId tableRoot) {
		synchronized (syncOidTable) {
			//
			ArrayList unwanted = new ArrayList();
			// tailMap starts at tableRoot itself, and the loop stops at the first key isRootOf
			// rejects, so it assumes the subtree's keys sit together right after the root in
			// OidComp order.
			Iterator nextSubset = oidTable.tailMap(tableRoot).keySet()
					.iterator();
			while (nextSubset.hasNext()) {
				SnmpObjectId oid = (SnmpObjectId) nextSubset.next();
				if (tableRoot.isRootOf(oid) == true) {
					unwanted.add(oid);
				} else {
					break;
				}
			}
			//
			Iterator remove = unwanted.iterator();
			while (remove.hasNext()) {
				oidTable.remove(remove.next());
			}
		}
		return;
	}

	/**
	 * Shows the entire OID table in sorted order.
	 */

	public final void showOidTable() {
		System.out.println();
		System.out.println("OID Table");
		synchronized (syncOidTable) {
			Iterator loopy = oidTable.keySet().iterator();
			while (loopy.hasNext()) {
				System.out.println("\t" + loopy.next());
			}
		}
		return;
	}

	/**
	 * Shows the OID table in sorted order, starting at startPoint.
	 */

	public final void showOidTable(SnmpObjectId startPoint) {
		System.out.println();
		System.out.println("OID Table");
		synchronized (syncOidTable) {
			// tailMap includes startPoint itself when it is registered.
			Iterator loopy = oidTable.tailMap(startPoint).keySet().iterator();
			while (loopy.hasNext()) {
				System.out.println("\t" + loopy.next());
			}
		}
		return;
	}

	/**
	 * Shows the entire table map in sorted order.
	 */

	final void showTableTable() {
		System.out.println();
		System.out.println("OID Table Table");
		synchronized (syncTableMap) {
			Iterator loopy = tableMap.keySet().iterator();
			while (loopy.hasNext()) {
				System.out.println("\t" + loopy.next());
			}
		}
		return;
	}

	/**
	 * Gets the specified OID from the OID Table. If there is no exact matach,
	 * NoSuchObject is returned.
	 * 
	 * @param oid
	 *            The OID of the requested object.
	 * @return A binding for the requested object, or one holding the 'no such
	 *         object' value if the OID is not in the table.
	 */

	public final SnmpVarBind getScalar(SnmpObjectId oid) {
		SnmpObjectId itRoot;

		// A null oid gets back a binding named null with noSuchObjectValue, without touching
		// either map.
		if (oid == null) {
			return new SnmpVarBind(oid, noSuchObjectValue);
		} else {

			// Screen out attempts to load object arrays

			if ((itRoot = findTableRoot(oid)) != null) {
				// The table root's init method runs before the lookup, so entries it adds or
				// updates in oidTable are seen by the containsKey check below.
				initTableEntry(itRoot);
			}

			// Exact oid or dummy snmp object

			synchronized (syncOidTable) {
				// Check and binding creation happen under one lock, and createScalarBinding
				// re-enters the same lock, so the entry cannot be removed in between.
				if (oidTable.containsKey(oid)) {
					return createScalarBinding(oid);
				} else {
					return new SnmpVarBind(oid, noSuchObjectValue);
				}
			}
		}
	}

	/**
	 * Gets the OID that follows the specified one in the OID Table. If there
	 * is none, a binding holding the end value is returned.
	 * 
	 * @param oid
	 *            The OID of the requested object.
	 * @return A binding for the object whose OID follows 'oid' in the OID
	 *         table.
	 */

	public final SnmpVarBind getNextScalar(SnmpObjectId oid) {
		SnmpObjectId nextOid;

		//
		if ((nextOid = findNextOid(oid)) == null) {
			// When oid is the last key, the reply keeps oid as its name with endOfMibViewValue as value;
			// the bulk loop calls findNextOid itself to detect this case.
			return new SnmpVarBind(oid, endOfMibViewValue);
		} else {
			SnmpObjectId itRoot;

			if ((itRoot = findTableRoot(nextOid)) != null) {
				// The init method runs for the table holding nextOid before its value is read.
				initTableEntry(itRoot);
			}

			return createScalarBinding(nextOid);
		}
	}

	/**
	 * Sets a scalar's value as needed by this package's MIB. Table OIDs are
	 * handed to setTable; otherwise the OID must be in the table and have a
	 * set method, which tests or updates the value.
	 */

	public final int setScalar(SnmpVarBind newValueVarBind, boolean doSet) {
		// Init

		SnmpObjectId oid = newValueVarBind.getName();
		int errCode = 0;
		boolean done = false;

		// Set Table entry? - Test that the oid is the local agent's oid

		if (isTableOid(oid) == true) {
			// Any OID under a registered table root goes to setTable, which looks oid itself up in
			// tableMap.
			return setTable(oid, newValueVarBind, doSet);
		}

		// Make sure these are good parameters

		synchronized (syncOidTable) {
			// Result codes: 2 when the OID is not registered, 17 when it is registered without a
			// set method, otherwise whatever the set method returns, with 0 meaning accepted.
			Binding entry = (Binding) oidTable.get(oid);

			// Oid no good?

			if (entry == null) {
				errCode = SnmpPduPacket.ErrNoSuchName;
				done = true;

				// OK it's valid - may we set it?

			} else if (entry.hasSetter()) {
				errCode = entry.setValue(oid, newValueVarBind.getValue(), doSet);
				done = true;
			}
		}

		// Not writable

		if (done == false) {
			errCode = SnmpPduPacket.ErrNotWritable;
		}

		//
		return errCode;
	}

	/**
	 * Sets a table object's value. The OID must be a table root with a set
	 * method, which tests or updates the value.
	 */

	public final int setTable(SnmpObjectId oid, SnmpVarBind newValueVarBind,
			boolean doSet) {
		// Init

		int errCode = 0;

		// Made sure OID is OK?

		Binding entry = (Binding) syncTableMap.get(oid);
		// Same codes as setScalar: 2 for an OID not in tableMap, 17 without a set method, else the
		// set method's result.
		if (entry == null) {
			errCode = SnmpPduPacket.ErrNoSuchName;

			// May we set it?

		} else if (entry.hasSetter() == false) {
			errCode = SnmpPduPacket.ErrNotWritable;

			// Set it

		} else {
			errCode = entry.setValue(oid, newValueVarBind.getValue(), doSet);
		}

		//
		return errCode;
	}

	/**
	 * Determines if the OID is not part of a table.
	 */

	final boolean isScalar(SnmpObjectId oid) {
		return !isTableOid(oid);
	}

	/**
	 * Determines if a table matching the provided OID exists in this object's
	 * tree.
	 */

	final boolean isTableOid(SnmpObjectId oid) {
		// Linear scan through findTableRoot, so the cost grows with the number of registered
		// tables.
		return findTableRoot(oid) != null;
	}

	/**
	 * Finds the next objects that comes after 'oid' in the OID table. Used by
	 * getNext.
	 * 
	 * @param oid
	 *            The current OID
	 * 
	 * @return The next OID in the set or null if 'oid' is the last entry.
	 */

	public final SnmpObjectId findNextOid(SnmpObjectId oid) {
		SnmpObjectId nextOid = null;
		SortedMap sub;

		// Get the sub map for the closest item gte-to 'oid'

		synchronized (syncOidTable) {
			// tailMap includes oid when it is registered, so the first key is oid or the nearest
			// greater key. Example: with keys A, B, C, oid A yields B, an unregistered oid between
			// A and B yields B, and C yields null.
			sub = oidTable.tailMap(oid);

			// Check sub size

			if (sub.size() < 1) {
				return null;
			} else {
				// Extract the first item (gte)

				Iterator loopy = sub.keySet().iterator();
				nextOid = (SnmpObjectId) loopy.next();

				// If next item is equal to 'oid' then there is no next

				if (nextOid.equals(oid)) {
					if (sub.size() < 2) {
						return null;
					}

					// Extract second item to get next

					nextOid = (SnmpObjectId) loopy.next();
				}
			}
		}
		return nextOid;
	}

	/**
	 * Finds the table root an 'oid' that is in th etable starting at that root.
	 */

	final SnmpObjectId findTableRoot(SnmpObjectId oid) {
		SnmpObjectId itRoot;

		// Determine if a table goes with this oid

		synchronized (syncTableMap) {
			Iterator loopy = tableMap.keySet().iterator();
			while (loopy.hasNext()) {
				itRoot = (SnmpObjectId) loopy.next();
				// Returns the first root in tableMap order whose isRootOf accepts oid, so with nested
				// roots the one that sorts first wins.
				if (itRoot.isRootOf(oid) == true) {
					return itRoot;
				}
			}
		}
		return null;
	}

	/**
	 * Remove the OID table entires for this table object.
	 */

	final void removeSubtree(SnmpObjectId tRoot) {
		SnmpObjectId baseOid = null;

		int baseOidName[] = new int[3];
		baseOidName[0] = 1;
		baseOidName[1] = 1;
		baseOidName[2] = 0;
		// Walks forward from tRoot, removing keys while they stay under it; tRoot's own entry is
		// kept because findNextOid skips an exact match. Removing nextOid before the next call
		// works because findNextOid accepts an absent OID and returns the first greater key.
		baseOid = new SnmpObjectId(tRoot);
		SnmpObjectId nextOid = baseOid;

		// Check sub size

		while ((nextOid = findNextOid(nextOid)) != null) {

			// Are we passed the current table?

			if (baseOid.isRootOf(nextOid)) {
				oidTable.remove(nextOid);

				// We're done!

			} else {
				break;
			}
		}
		return;
	}

	/**
	 * The OID table maps SNMP OIDs to internal objects that handle updating and
	 * retrieving thier settings. This builds the variable binding for an OID
	 * in the table.
	 */

	final SnmpVarBind createScalarBinding(SnmpObjectId oid) {
		Binding desc = null;

		synchronized (syncOidTable) {
			// desc is assumed present; callers check containsKey first or take the key from
			// findNextOid.
			desc = (Binding) oidTable.get(oid);

			//
			Object value = desc.getValue();

			// Add entries to the response vector

			SnmpVarBind scalar = new SnmpVarBind(oid);
			// Fixed SnmpSyntax values pass through unchanged; anything else, such as a value read
			// from a field, is wrapped according to the binding's type byte.
			if (value instanceof SnmpSyntax) {
				scalar.setValue((SnmpSyntax) value);
			} else {

				// The value must be the Java type each case casts to: Long for 2, 65, 66 and 67
				// (case 2 narrows with intValue), byte[] for 4, 64 and 68, SnmpObjectId for 6;
				// otherwise a ClassCastException escapes.
				switch (desc.getType()) {
				case SnmpSMI.SMI_INTEGER:
					scalar.setValue(new SnmpInt32(
							((Long) value).intValue()));
					break;
				case SnmpSMI.SMI_STRING:
					scalar.setValue(new SnmpOctetString((byte[]) value));
					break;
				case SnmpSMI.SMI_COUNTER32:
					scalar.setValue(new SnmpCounter32(((Long) value)
							.longValue()));
					break;
				case SnmpSMI.SMI_OPAQUE:
					scalar.setValue(new SnmpOpaque((byte[]) value));
					break;
				case SnmpSMI.SMI_IPADDRESS:
					scalar.setValue(new SnmpIPAddress((byte[]) value));
					break;
				case SnmpSMI.SMI_TIMETICKS:
					scalar.setValue(new SnmpTimeTicks(((Long) value)
							.longValue()));
					break;
				case SnmpSMI.SMI_GAUGE32:
					scalar.setValue(new SnmpGauge32(((Long) value)
							.longValue()));
					break;
				case SnmpSMI.SMI_OBJECTID:
					scalar.setValue((SnmpObjectId) value);
					break;
				default:
					// Unknown types, including bindings with no source of value, are logged and
					// answered with noSuchObjectValue.
					System.out.println("Unexpected type: " + desc.getType());
					scalar.setValue(noSuchObjectValue);
					break;
				}
			}
			return scalar;
		}
	}

	/**
	 * Invoke the entry's methods to get it's initial value set.
	 * 
	 * @param itRoot
	 *            The table's root OID.
	 * @return Flag indicating that a table entry exists for this root.
	 */

	final boolean initTableEntry(SnmpObjectId itRoot) {
		// getValue on a table-root binding runs its init method; the returned value is not used,
		// only the method's effect on the application object. False means itRoot is not in
		// tableMap.
		Binding mgmtEntry = (Binding) syncTableMap.get(itRoot);

		//
		if (mgmtEntry == null) {
			return false;

		} else {
			mgmtEntry.getValue();
			return true;
		}
	}

	/**
	 * Determines if the OID is in the OID table.
	 */

	final boolean containsOid(SnmpObjectId oid) {
		synchronized (syncOidTable) {
			return oidTable.containsKey(oid);
		}
	}

	/**
	 * @return The class handle of this package's AXLSnmpObjectId.
	 */

	static Class getObjectIdClass(SNMPAgent obj) {
		// Supplies the first parameter type when Binding.bind looks up a set method, so set
		// methods must declare exactly AXLSnmpObjectId, Object and primitive boolean.
		return obj.axlObjectIdClass;
	}

	/**
	 * Converts a received SNMP value to its AXL type; a value with no AXL type is returned as it
	 * is.
	 */

	static Object toAXLSyntax(Object value) {
		if (value instanceof SnmpInt32)
			return new AXLSnmpInt32(((SnmpInt32) value).getValue());
		if (value instanceof SnmpCounter32)
			return new AXLSnmpCounter32(((SnmpCounter32) value).getValue());
		if (value instanceof SnmpIPAddress)
			return new AXLSnmpIPAddress(((SnmpIPAddress) value).getString());
		if (value instanceof SnmpOctetString)
			return new AXLSnmpOctetString(((SnmpOctetString) value).getString());
		if (value instanceof SnmpObjectId)
			return new AXLSnmpObjectId(((SnmpObjectId) value).getIdentifiers());
		return value;
	}

	/**
	 * @return The class handle of a base class Object.
	 */

	static Class getObjectClass(SNMPAgent obj) {
		return obj.objectClass;
	}

	/**
	 * The SNMP API requires that it own a thread for it's local processor (the
	 * session). This creates background task to perform the SNMP duties
	 * desaigned for this entire package.
	 */

	class SNMPAgentThread implements Runnable {

		/**
		 * The agent handling the session's events.
		 */

		SNMPAgent owner;

		/**
		 * The SNMP session we're servicing
		 */

		private SnmpAgentSession session;

		/**
		 * The SNMP port to use
		 */

		private int port;

		/**
		 * The ACTUAL background thread in the JVM
		 */

		private Thread thread = null;

		/**
		 * Sgnifies wether this session has started
		 */

		private boolean started = false;

		/**
		 * Creates a new background thread for this SNMP agent.
		 * 
		 * @param owner
		 *            A reference to the hosting agent.
		 * @param port
		 *            The SNMP port for this session.
		 */

		SNMPAgentThread(SNMPAgent owner, int port) {
			this.owner = owner;
			this.port = port;
		}

		/**
		 * Allos the session to set up it's internal thread reference
		 */

		final void setThread(Thread thread) {
			// run replaces this with Thread.currentThread, which is this same Thread when it is
			// started as in the constructor.
			this.thread = thread;
		}

		/**
		 * Stop the service by aborting the event listener process.
		 */

		final void stop() {

			// Stop the thread

			if (thread != null) {
				// Interrupting ends run's wait, after which run also closes the session.
				thread.interrupt();
			}

			// Kill the session

			session.close();
		}

		/**
		 * Called by the thread when started.
		 */

		public final void run() {
			try {
				// The peer built from the port is handed to SnmpAgentSession along with owner,
				// which receives the request callbacks; the session lets through only get
				// requests carrying the peer's read community and set requests carrying its write
				// community. On SocketException run returns without setting started, so
				// awaitSession times out.
				SnmpPeer peer = new SnmpPeer(null, port);
				peer.setParameters(communityParams);
				session = new SnmpAgentSession(owner, peer);
			} catch (SocketException ex) {
				return;
			}

			// Notify the container that we've started up

			started = true;
			thread = Thread.currentThread();

			// Wait for event processor to exit

			synchronized (session) {
				try {
					// Only stop's interrupt ends this wait, and the session is then closed from
					// this thread.
					session.wait(); // Wil never get notified!
				} catch (InterruptedException ex) {
					session.close();
				}
			}
		}

		/**
		 * Retrieves the session this thread is running.
		 * 
		 * @return The active SNMP session, or null if it did not start in time.
		 */

		final SnmpAgentSession awaitSession() {
			int count = 0;

			// Polls every 100 ms; the count is checked after each sleep, so null comes back after
			// 1002 uninterrupted sleeps, just over 100 seconds. Interrupted sleeps do not count.
			while (started == false) {
				try {
					Thread.sleep(100);
					if (count++ > 1000) {
						return null;
					}
				} catch (InterruptedException ex) {

					// Not our problem

				}
			}
			return session;
		}
	}

	/**
	 * This class wrapps several reflective binding classes that handle the
	 * management interface along with the associated SNMP common syntax object.
	 */

	class Binding {
		/**
		 * SNMP type ID, set by bind or copied from the syntax by setSyntax; createScalarBinding
		 * reads it to wrap values that are not SnmpSyntax.
		 */
		byte type;

		/**
		 * Object on which the reflected field is read and the reflected methods are invoked.
		 */
		Object target;

		/**
		 * No-argument method run before every read and every set for its side effects; its return
		 * value is ignored.
		 */
		Method getter = null;

		/**
		 * Invoked as setter(oid, value, commit) and must return a non-null Integer error status.
		 */
		Method setter = null;

		/**
		 * Read after the getter on each read; getDeclaredField finds only fields declared by the
		 * target's own class, not inherited ones.
		 */
		Field field = null;

		/**
		 * When set, getValue returns it directly and neither getter nor field is used.
		 */
		SnmpSyntax syntax = null;

		/**
		 * Constructs a binding to an object module
		 * 
		 * @param obj
		 *            A reference to the target object
		 */

		Binding(Object obj) {
			target = obj;
		}

		/*
		 * Indicatees wether or not this bndibng is assigned a setter.
		 */

		final boolean hasSetter() {
			return !(setter == null);
		}

		/**
		 * Constructs a complete binding to an object module using reflection.
		 * 
		 * @param fieldName
		 *            The source object's field where the value is held
		 * @param getterName
		 *            The initialzaton method's name
		 * @param setterName
		 *            The set method's name if a setter is needed
		 * @param typeValue
		 *            The SNMP type value to use when processing the value
		 *            trapped either from the object or as a method return
		 */

		final void bind(String fieldName, String getterName, String setterName,
				byte typeValue) {
			// Retain type

			type = typeValue;

			// Set up for reflection

			Class cl = target.getClass();

			// check field

			if (fieldName != null) {
				try {
					// A missing name prints a trace and ends the JVM with status 1, so a bad
					// registration stops the process instead of failing a later request.
					field = cl.getDeclaredField(fieldName);
				} catch (java.lang.NoSuchFieldException ex) {
					System.out.println(fieldName + ": " + ex);
					ex.printStackTrace();
					System.exit(1);
				}
			}

			// Handle getter

			if (getterName != null) {
				try {
					// A null parameter-type array selects the no-argument method.
					Class[] argv = null;
					getter = cl.getDeclaredMethod(getterName, argv);
				} catch (java.lang.NoSuchMethodException ex) {
					System.out.println("Missing intialization method : "
							+ getterName);
					ex.printStackTrace();
					System.exit(1);
				}
			}

			// Handle setter

			if (setterName != null) {
				try {
					Class[] argv = { SNMPAgent.getObjectIdClass(SNMPAgent.this),
							SNMPAgent.getObjectClass(SNMPAgent.this),
							java.lang.Boolean.TYPE };
					// getDeclaredMethod matches parameter types exactly and finds only methods
					// declared by the target's own class.
					setter = cl.getDeclaredMethod(setterName, argv);
				} catch (java.lang.NoSuchMethodException ex) {
					System.out.println("Missing set method: " + setterName);
					ex.printStackTrace();
					System.exit(1);
				}
			}
		}

		/**
		 * Sets the binding's SNMP communications syntax.
		 */

		final void setSyntax(SnmpSyntax syntax) {
			this.syntax = syntax;
			// type follows the syntax so getType reports the wrapped value's SNMP type.
			this.type = syntax.typeId();
		}

		/**
		 * Used to extract the SNMP scalar object's value from it's accessor(s).
		 */

		final Object getValue() {
			Object obj = null;

			// Return constant value for 'raw' SNMP types.

			if (syntax != null) {
				return syntax;
			}

			// Invoke an ititialziation (getter) method

			if (getter != null) {
				try {
					// Any getter failure, including an exception thrown inside it, ends the JVM.
					getter.invoke(target, (Object[]) null);
				} catch (IllegalArgumentException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				} catch (java.lang.reflect.InvocationTargetException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				} catch (IllegalAccessException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				}
			}

			// Extract field value

			if (field != null) {
				try {
					// Without a field the method returns null even after running the getter.
					obj = field.get(target);
				} catch (IllegalAccessException ex) {
					System.out.println(field.getName());
					ex.printStackTrace();
					System.exit(1);
				}
			}
			return obj;
		}

		/**
		 * Sets the current object's value using it's set_method. If the
		 * setMethod is null, the set is an error.
		 * 
		 * @param oid
		 *            The OID of the object to set.
		 * @param value
		 *            The object's new value.
		 * @param commit
		 *            A flag indicating whether to do the set (true) or simply
		 *            test for set ability (false).
		 * @return The set status as an SNMP error
		 */

		final int setValue(SnmpObjectId oid, Object value, boolean commit) {
			// In cane the object is static thru the getter method, send it
			// its intialization message

			if (getter != null) {
				try {
					// The getter runs before the setter on both the test and the commit pass, so
					// the target is initialised each time.
					getter.invoke(target, (Object[]) null);
				} catch (IllegalArgumentException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				} catch (java.lang.reflect.InvocationTargetException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				} catch (IllegalAccessException ex) {
					System.out.println(getter.getName());
					ex.printStackTrace();
					System.exit(1);
				}
			}
			// Call update method

			if (setter != null) {
				try {
					// The OID and value go to the set method as the AXL types it is declared with
					// and tests for; commit is boxed because reflective invocation takes Object
					// arguments, and invoke unboxes it for the primitive parameter.
					Object[] argv = { new AXLSnmpObjectId(oid.getIdentifiers()),
							toAXLSyntax(value), new Boolean(commit) };
					return ((Integer) setter.invoke(target, argv)).intValue();
				} catch (IllegalArgumentException ex) {
					System.out.println(setter.getName());
					ex.printStackTrace();
					// Reflection failures here are logged and reported as error status 3, whereas
					// getter failures end the JVM.
					return SnmpPduPacket.ErrBadValue;
				} catch (java.lang.reflect.InvocationTargetException ex) {
					System.out.println(setter.getName());
					ex.printStackTrace();
					return SnmpPduPacket.ErrBadValue;
				} catch (IllegalAccessException ex) {
					System.out.println(setter.getName());
					ex.printStackTrace();
					return SnmpPduPacket.ErrBadValue;
				}
			} else {
				return SnmpPduPacket.ErrBadValue;
			}
		}

		/**
		 * The SNMP type ID of the object's value.
		 */

		final byte getType() {
			return type;
		}
	}

	/**
	 * The is a comparator class for the OID table.
	 */

	class OidComp implements Comparator {
		/**
		 * Compares two SNMP object IDs.
		 */

		public final int compare(Object a, Object b) {
			SnmpObjectId osoid = (SnmpObjectId) a;
			SnmpObjectId nsoid = (SnmpObjectId) b;

			// Ordering comes entirely from SnmpObjectId.compare, and TreeMap treats a zero result
			// as the same key, so get, containsKey and put follow this comparison rather than
			// equals.
			return osoid.compare(nsoid);
		}

		/**
		 * Compares two objects for equality.
		 */

		public final boolean equals(Object a, Object b) {
			// This two-argument method overloads rather than overrides Comparator.equals, and
			// TreeMap relies only on compare.
			return a.equals(b);
		}
	}
}
