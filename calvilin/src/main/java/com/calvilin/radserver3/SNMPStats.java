/*
 * Collects RADIUS authentication, accounting and dynamic-authorization counters and publishes them
 * through an SNMP agent connection. The agent constructor opens the connection and clears state
 * with reset(). It then registers each scalar leaf by OID, together with the name of the public
 * field that holds its value and optional method names, and points all three client tables at
 * buildRadiusClientTable. Per-NAS counters live in three synchronized maps keyed by NAS. The add
 * and remove methods change a map and rebuild the SNMP tables at once, while rebuilds requested
 * through the agent are throttled to one per second. Start and reset Dates feed calcUpTime, which
 * turns elapsed milliseconds into hundredths of a second, and toString and toMIBnameString render
 * the same data as text. With the no-arg constructor there is no agent, so traps, close and table
 * building return early and the object acts only as a counter store.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.snmpagent.SNMPAgentConnection;
import com.calvilin.snmpagent.AXLSnmpCounter32;
import com.calvilin.snmpagent.AXLSnmpIPAddress;
import com.calvilin.snmpagent.AXLSnmpInt32;
import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpOctetString;
import com.calvilin.snmpagent.AXLSnmpPduPacket;
import com.calvilin.snmpagent.AXLSnmpSMI;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the public counter fields that other code updates directly, next to the OID arrays that
 * tie each of them to an SNMP leaf. The class and all its public methods are final, so behaviour
 * can only change here, not in a subclass.
 */
public final class SNMPStats {
	/**
	 * Public status codes, the values of the two config-reset fields.
	 */
	public static final int RESET_OTHER = 1;
	public static final int RESET_RESET = 2;
	public static final int RESET_INITIALIZING = 3;
	public static final int RESET_RUNNING = 4;
	/**
	 * Serves both as the minimum gap between throttled table rebuilds in buildRadiusClientTable
	 * and as the delay before the first one, since nextTableRebuild starts one second after
	 * construction.
	 */
	private static final long ONE_SECOND_MILLIS = 1000;

	/**
	 * Enterprise OID handed to SNMPAgentConnection and SNMPSys. It has no leading dot, unlike the
	 * trap OID below, so keep each string in the format it already uses.
	 */
	public static final String enterpriseAgent = "1.3.6.1.4.1.10540.1.1";
	/**
	 * Trap OID with a leading dot, used for both ordinary V2 traps and cold-start traps.
	 */
	public static final String enterpriseAgentTrap = ".1.3.6.1.4.1.10540.1.1.1.1";

	/**
	 * 	   Next time the NAS table output will be rebuilt.
	 */ 
	private Date nextTableRebuild = new Date(new Date().getTime()+ONE_SECOND_MILLIS);
	/** 
	 *     Auth start time
	 */
	private Date authStartTime;
	/** 
	 *     Account start time
	 */
	private Date accStartTime;
	/** 
	 *     Account config reset time
	 */
	private Date accResetTime;
	/** 
	 *     Auth config reset time
	 */
	private Date authResetTime;

	/** 
	 *     Map containing all the authentication agent nas statistics
	 */
	private Map<NAS, AuthNasStats> authNasMap;	

	/** 
	 *     Map containing all the accounting agent nas statistics
	 */
	private Map<NAS, AcctNasStats> acctNasMap;

	/** 
	 *     Map containing all the dynamic authentication agent nas statistics
	 */
	private Map<NAS, DynAuthNasStats> dynAuthNasMap;
	/**
	 * 	   Statistics for an unknown NAS address.
	 */ 
	private AuthNasStats defaultAuthNas = new AuthNasStats();
	/**
	 * 	   Statistics for an unknown NAS address.
	 */ 
	private AcctNasStats defaultAcctNas = new AcctNasStats();
	/**
	 * 	   Statistics for an unknown NAS address.
	 */
	private DynAuthNasStats defaultDynAuthNas = new DynAuthNasStats();

	/** 
	 *     SNMP Agent
	 */
	private SNMPAgentConnection agent;
	
	/**
	 * 	   SNMP Agent System Group
	 */
	private SNMPSys sysInfo;
	
	/**
	 * 	   SNMP Auth Server Ident value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.1.0)
	 */
	final int[] authIdentOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 1, 0};
		
	/**
	 * 	  SNMP Auth Server Ident  	
	 */
	public final byte[] radiusAuthServIdent = "AXLRadius Authentication server - 3.45g".getBytes();
	
	/**
	 * 	   SNMP Accounting Server Ident value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.1.0)
	 */
	final int[] accIdentOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 1, 0};
	/**
	 * 	  SNMP Accounting Server Ident  
	 */
	public final byte[] radiusAccServIdent = "AXLRadius Accounting server - 3.45g".getBytes();

	/**
	 * 	   SNMP Auth Server UpTime value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.2.0)
	 */
	final int[] authUpTimeOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 2, 0};
	/**
	 * 		SNMP Auth Server UpTime, hundredths of seconds since auth start. 	
	 */
	public long radiusAuthServUpTime=0;
	
	/**
	 * 	   SNMP Accounting Server UpTime value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.2.0)
	 */
	final int[] accUpTimeOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 2, 0};	
	/**
	 * 	   SNMP Accounting Server UpTime, hundredths of seconds since accounting start.
	 */
	public long radiusAccServUpTime=0;
	
	/**
	 * 	   SNMP Auth Server Reset Time value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.3.0)
	 */
	final int[] authResetTimeOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 3, 0};
	/**
	 * 	   SNMP Accounting Server Reset Time value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.3.0)
	 */
	final int[] accResetTimeOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 3, 0};
	/**
	 * 	   Hundredths of seconds since server reset 	
	 */
	public long radiusAuthServResetTime=0;
	/**
	 * Accounting counterpart of radiusAuthServResetTime. calcUpTime refreshes it from
	 * accResetTime, and reset() zeroes both reset-time fields.
	 */
	public long radiusAccServResetTime=0;
	
	/**
	 * 	   SNMP Auth Server Config Reset value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.4.0)
	 */
	final int[] authConfigResetOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 4, 0};
	/**
	 * 	  SNMP Auth Server Config Reset (see the RESET_ values)
	 */
	public long radiusAuthServConfigReset=RESET_OTHER;
	
	/**
	 * 	   SNMP Accounting Server Config Reset value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.4.0)
	 */
	final int[] accConfigResetOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 4, 0};	
	/**
	 * 	  	SNMP Accounting Server Config Reset (see the RESET_ values)
	 */
	public long radiusAccServConfigReset=RESET_OTHER;
	
	/**
	 * 	   SNMP Auth Server Total Requests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.5.0)
	 */
	final int[] authTotalRequestsOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 5, 0};
	/**
	 * 	   	SNMP Auth Server Total Requests. 	
	 */
	public long radiusAuthServTotalAccessRequests;
	
	/**
	 * 	   SNMP Acct Server Total Requests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.5.0)
	 */
	final int[] accTotalRequestsOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 5, 0};
	/**
	 *     SNMP Acct Server Total Requests. 	
	 */
	public volatile long radiusAccServTotalRequests;
	
	/**
	 * 	   SNMP Auth Server Total Invalid Requests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.6.0)
	 */
	final int[] authTotalInvalidOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 6, 0};
	/**
	 * 	   SNMP Auth Server Total Invalid Requests. 	
	 */
	public volatile long radiusAuthServTotalInvalidRequests;

	/**
	 * 		SNMP Accounting Server Total Invalid Requests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.6.0)
	 */
	final int[] accTotalInvalidOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 6, 0};
	/**
	 * 		SNMP Accounting Server Total Invalid Requests. 	
	 */
	public volatile long radiusAccServTotalInvalidRequests;
	
	/**
	 * 	   SNMP Auth Server Total Duplicate Requests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.7.0)
	 */
	final int[] authTotalDupOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 7, 0};
	/**
	 * 	   SNMP Auth Server Total Duplicate Requests. 	
	 */
	public volatile long radiusAuthServTotalDupAccessRequests;
	
	/**
	 * 		SNMP Accounting Server Total Duplicate Requests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.7.0)
	 */
	final int[] accTotalDupOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 7, 0};
	/**
	 * 	  	SNMP Accounting Server Total Duplicate Requests. 	
	 */
	public volatile long radiusAccServTotalDupRequests;
	
	/**
	 * 		SNMP Auth Server Total Access Accepts value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.8.0)
	 */
	final int[] authTotalAcceptsOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 8, 0};
	/**
	 * 	   SNMP Auth Server Total Access Accepts. 	
	 */
	public volatile long radiusAuthServTotalAccessAccepts;
	
	/**
	 * 		SNMP Accounting Server Total Responses value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.8.0)
	 */
	final int[] accTotalResponsesOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 8, 0};
	/**
	 * 	   	SNMP Accounting Server Total Responses. 	
	 */
	public volatile long radiusAccServTotalResponses;
	
	/**
	 * 	   SNMP Auth Server Total Access Rejects value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.9.0)
	 */
	final int[] authTotalRejectsOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 9, 0};
	/**
	 * 	   SNMP Auth Server Total Access Rejects. 	
	 */
	public volatile long radiusAuthServTotalAccessRejects;

	/**
	 * 	   SNMP Auth Server Total Access Challenges value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.10.0)
	 */
	int[] authTotalChallengesOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 10, 0};
	/**
	 * 	   SNMP Auth Server Total Access Challenges. 	
	 */
	public volatile long radiusAuthServTotalAccessChallenges;

	/**
	 * 	   SNMP Auth Server Total Malformed Access Requests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.11.0)
	 */
	final int[] authTotalMalformedOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 11, 0};
	/**
	 * 	   SNMP Auth Server Total Malformed Access Requests. 	
	 */
	public volatile long radiusAuthServTotalMalformedAccessRequests;
	
	/**
	 * 		SNMP Accounting  Server Malformed Requests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.9.0)
	 */
	final int[] accTotalMalformedOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 9, 0};
	/**
	 * 	   SNMP Accounting Server Total Malformed Requests. 	
	 */
	public volatile long radiusAccServTotalMalformedRequests;
	
	/**
	 * 		SNMP Auth Server Bad Authenticators value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.12.0)
	 */
	final int[] authTotalBadAuthOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 12, 0};
	/**
	 * 		SNMP Auth Server Total Bad Authenticators. 	
	 */
	public volatile long radiusAuthServTotalBadAuthenticators;
	
	/**
	 * 		SNMP Acct Server Bad Authenticators value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.10.0)
	 */
	final int[] accTotalBadAuthOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 10, 0};
	/**
	 * 		SNMP Accounting Server Total Bad Authenticators. 	
	 */
	public volatile long radiusAccServTotalBadAuthenticators;
	
	/**
	 * 	   SNMP Auth Server Total Packets Dropped value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.13.0)
	 */
	final int[] authTotalDroppedOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 13, 0};
	/**
	 * 	   SNMP Auth Server Total Packets Dropped. 	
	 */
	public volatile long radiusAuthServTotalPacketsDropped;

	/**
	 * 	   SNMP Accounting Server Total Packets Dropped value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.11.0)
	 */
	final int[] accTotalDroppedOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 11, 0};
	/**
	 * 	   SNMP Accounting Server Total Packets Dropped. 	
	 */
	public volatile long radiusAccServTotalPacketsDropped;
	/**
	 * 	   SNMP Accounting Server Total No Records value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.12.0)
	 */
	final int[] accTotalNoRecordsOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 12, 0};
	/**
	 * 	   SNMP Accounting Server Total No Records. 	
	 */
	public volatile long radiusAccServTotalNoRecords;
	
	/**
	 * 	   SNMP Auth Server Total  Unknown Types value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.14.0)
	 */
	final int[] authTotalUnknownOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 14, 0};
	/**
	 * 	   SNMP Auth Server Total Unknown Types. 	
	 */
	public volatile long radiusAuthServTotalUnknownTypes;

	/**
	 * 	   SNMP Accounting Server Total Unknown Types value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.13.0)
	 */
	final int[] accTotalUnknownOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 13, 0};
	/**
	 * 	   SNMP Accounting Server Total Unknown Types. 	
	 */
	public volatile long radiusAccServTotalUnknownTypes;

	/**
	 * 	   SNMP Auth Server NAS Table value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15)
	 */
	final int[] authClientTableOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 15};
	/**
	 * Entry OID, which is the table OID plus a trailing 1. rebuildTables uses it as the prefix of
	 * every cell, while addTable is given the bare table OID.
	 */
	final int[] authClientTableEntryOid = new int[] {1, 3, 6, 1, 2, 1, 67, 1, 1, 1, 1, 15, 1};

	/**
	 * 	   SNMP Accounting Server NAS Table value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14)
	 */
	final int[] accClientTableOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 14};
	/**
	 * Accounting entry prefix. Its cells are built the same way as the authentication ones but
	 * with the accounting column numbers.
	 */
	final int[] accClientTableEntryOid = new int[] {1, 3, 6, 1, 2, 1, 67, 2, 1, 1, 1, 14, 1};

	/**
	 * 		SNMP Auth Server Column Entry radiusAuthClientIndex value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.1)
	 */
	final int[] authColIndex = new int[] {1};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthClientAddress value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.2)
	 */
	final int[] authColAddress = new int[] {2};
	/**
	 * 		SNMP Auth Server Column Entry radiusAuthClientID value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.3)
	 */
	final int[] authColIdentifier = new int[] {3};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServAccessRequests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.4)
	 */
	final int[] authColRequests = new int[] {4};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServDupAccessRequests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.5)
	 */
	final int[] authColDupRequests = new int[] {5};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServAccessAccepts value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.6)
	 */
	final int[] authColAccepts = new int[] {6};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServAccessRejects value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.7)
	 */
	final int[] authColRejects = new int[] {7};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServAccessChallenges value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.8)
	 */
	final int[] authColChallenges = new int[] {8};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServMalformedAccessRequests value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.9)
	 */
	final int[] authColMalformed = new int[] {9};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServBadAuthenticators value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.10)
	 */
	final int[] authColBadAuth = new int[] {10};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServPacketsDropped value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.11)
	 */
	final int[] authColDropped = new int[] {11};
	/**
	 * 	   SNMP Auth Server Column Entry radiusAuthServUnknownTypes value(Leaf>>1.3.6.1.2.1.67.1.1.1.1.15.x.12)
	 */
	final int[] authColUnknown = new int[] {12};
	
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccClientIndex value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.1)
	 */
	final int[] accColIndex = new int[] {1};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccClientAddress value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.2)
	 */
	final int[] accColAddress = new int[] {2};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccClientID value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.3)
	 */
	final int[] accColIdentifier = new int[] {3};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServPacketsDropped value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.4)
	 */
	final int[] accColDropped = new int[] {4};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServRequests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.5)
	 */
	final int[] accColRequests = new int[] {5};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServDupRequests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.6)
	 */
	final int[] accColDupRequests = new int[] {6};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServResponses value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.7)
	 */
	final int[] accColResponses = new int[] {7};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServBadAuthenticators value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.8)
	 */
	final int[] accColBadAuth = new int[] {8};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServMalformedRequests value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.9)
	 */
	final int[] accColMalformed = new int[] {9};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServNoRecords value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.10)
	 */
	final int[] accColNoRecords = new int[] {10};
	/**
	 * 	   SNMP Acct Server Column Entry radiusAccServUnknownTypes value(Leaf>>1.3.6.1.2.1.67.2.1.1.1.14.x.11)
	 */
	final int[] accColUnknown = new int[] {11};

	/**
	 * 	   SNMP DynAuth Server Disconnect Invalid Client Addresses value(Leaf>>1.3.6.1.2.1.146.1.1.1.0)
	 */
	final int[] dynAuthDisconInvalidOid = new int[] {1, 3, 6, 1, 2, 1, 146, 1, 1, 1, 0};
	/**
	 * 	   SNMP DynAuth Server Disconnect Invalid Client Addresses. 	
	 */
	public long radiusDynAuthServerDisconInvalidClientAddresses=0;

	/**
	 * 	   SNMP DynAuth Server CoA Invalid Client Addresses value(Leaf>>1.3.6.1.2.1.146.1.1.2.0)
	 */
	final int[] dynAuthCoAInvalidOid = new int[] {1, 3, 6, 1, 2, 1, 146, 1, 1, 2, 0};
	/**
	 * 	   SNMP DynAuth Server CoA Invalid Client Addresses. 	
	 */
	public long radiusDynAuthServerCoAInvalidClientAddresses=0;

	/**
	 * 	   SNMP DynAuth Server Ident value(Leaf>>1.3.6.1.2.1.146.1.1.3.0)
	 */
	final int[] dynAuthIdentifierOid = new int[] {1, 3, 6, 1, 2, 1, 146, 1, 1, 3, 0};
	/**
	 * 	  SNMP DynAuth Server Ident  	
	 */
	public byte[] radiusDynAuthServerIdentifier = "AXLRadius Authentication server - 3.45g".getBytes();

	/**
	 * 	   SNMP DynAuth Server Client Table value(Leaf>>1.3.6.1.2.1.146.1.2)
	 */
	final int[] dynAuthClientTableOid = new int[] {1, 3, 6, 1, 2, 1, 146, 1, 2};
	/**
	 * Entry prefix for the dynamic-authorization client table. rebuildTables removes and re-adds
	 * every cell under it on each rebuild.
	 */
	final int[] dynAuthClientTableEntryOid = new int[] {1, 3, 6, 1, 2, 1, 146, 1, 2, 1};

	/**
	 * Column numbers of the dynamic-authorization table. A cell OID is the entry OID, then one of
	 * these, then the row index. For example, column 18 of row 2 becomes
	 * 1.3.6.1.2.1.146.1.2.1.18.2.
	 */
	final int[] dynColIndex = new int[] {1};
	final int[] dynColAddressType = new int[] {2};
	final int[] dynColAddress = new int[] {3};
	final int[] dynColDisconnectRequests = new int[] {4};
	final int[] dynColDisconnectAuthOnly = new int[] {5};
	final int[] dynColDupDisconnects = new int[] {6};
	final int[] dynColDisconnectAcks = new int[] {7};
	final int[] dynColDisconnectNaks = new int[] {8};
	final int[] dynColDisconnectNakAuthOnly = new int[] {9};
	final int[] dynColDisconnectNakNoSession = new int[] {10};
	final int[] dynColUserSessRemoved = new int[] {11};
	final int[] dynColMalformedDisconnects = new int[] {12};
	final int[] dynColBadAuthDisconnects = new int[] {13};
	final int[] dynColDroppedDisconnects = new int[] {14};
	final int[] dynColCoARequests = new int[] {15};
	final int[] dynColCoAAuthOnly = new int[] {16};
	final int[] dynColDupCoA = new int[] {17};
	final int[] dynColCoAAcks = new int[] {18};
	final int[] dynColCoANaks = new int[] {19};
	final int[] dynColCoANakAuthOnly = new int[] {20};
	final int[] dynColCoANakNoSession = new int[] {21};
	final int[] dynColCoAUserSessChanged = new int[] {22};
	final int[] dynColMalformedCoA = new int[] {23};
	final int[] dynColBadAuthCoA = new int[] {24};
	final int[] dynColDroppedCoA = new int[] {25};
	final int[] dynColUnknownTypes = new int[] {26};
	final int[] dynColCounterDiscontinuity = new int[] {27};


	/**
	 * Package-private constructor that leaves agent null. reset() still runs, so the maps and
	 * sysInfo exist, but every method that checks for the agent returns early.
	 */
	SNMPStats() {
		this.reset();  // clear statistics first
	}

	/**
	 * The read, write and trap strings, the agent's port, the trap address and the trap port go
	 * straight to SNMPAgentConnection together with both enterprise OIDs.
	 */
	SNMPStats(ServerContext ctx, String read, String write, String trap,
	int snmpPort, InetAddress trapAddress, int trapPort) throws RADIUSServerException {
		try {			
			// The agent has to exist before reset() runs, because reset builds a new SNMPSys from
			// the current agent field. Reversing these two steps would give SNMPSys a null agent.
			agent = new SNMPAgentConnection(read, write, trap, enterpriseAgent, enterpriseAgentTrap,
			snmpPort, trapAddress, trapPort);
		}
		catch (IOException ex) {
			// Only the IOException's message is passed into RADIUSServerException, so the original
			// exception object and its stack trace are not attached.
			throw new RADIUSServerException(ex.getMessage());
		} 
		
		this.reset();  // clear statistics first

		// data types are BER tags: 4 OCTET STRING, 67 TimeTicks, 2 INTEGER, 65 Counter32
		agent.add(this,authIdentOid, "radiusAuthServIdent", null, null, 
		AXLSnmpSMI.SMI_STRING);
		// The strings name public members of this class: first the field that holds the value,
		// then an optional method paired with it, then an optional setter method. Both time leaves
		// name calcUpTime because that one method recomputes all four time fields. Renaming any
		// listed field or method means updating these strings as well.
		agent.add(this,authUpTimeOid, "radiusAuthServUpTime", "calcUpTime", null, 
		AXLSnmpSMI.SMI_TIMETICKS);
		agent.add(this,authResetTimeOid, "radiusAuthServResetTime", "calcUpTime", null, 
		AXLSnmpSMI.SMI_TIMETICKS);
		// The only writable authentication scalar. Its value comes from the public field, and
		// incoming sets go to setRadiusAuthServConfigReset, which handles both validation and
		// commit.
		agent.add(this,authConfigResetOid, "radiusAuthServConfigReset", null, "setRadiusAuthServConfigReset", 
		AXLSnmpSMI.SMI_INTEGER);
		agent.add(this,authTotalRequestsOid, "radiusAuthServTotalAccessRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalInvalidOid, "radiusAuthServTotalInvalidRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalDupOid, "radiusAuthServTotalDupAccessRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalAcceptsOid, "radiusAuthServTotalAccessAccepts", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalRejectsOid, "radiusAuthServTotalAccessRejects", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalChallengesOid, "radiusAuthServTotalAccessChallenges", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalMalformedOid, "radiusAuthServTotalMalformedAccessRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalBadAuthOid, "radiusAuthServTotalBadAuthenticators", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalDroppedOid, "radiusAuthServTotalPacketsDropped", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,authTotalUnknownOid, "radiusAuthServTotalUnknownTypes", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);

		// The accounting scalars mirror the authentication block. They use the acc OIDs and fields
		// but the same BER tags and the same calcUpTime hook for the two time leaves.
		agent.add(this,accIdentOid, "radiusAccServIdent", null, null, 
		AXLSnmpSMI.SMI_STRING);
		agent.add(this,accUpTimeOid, "radiusAccServUpTime", "calcUpTime", null, 
		AXLSnmpSMI.SMI_TIMETICKS);
		agent.add(this,accResetTimeOid, "radiusAccServResetTime", "calcUpTime", null, 
		AXLSnmpSMI.SMI_TIMETICKS);
		// The setter string starts with a lowercase "setradius", matching the exact spelling of
		// the accounting method declared below. It must stay in step with that method name.
		agent.add(this,accConfigResetOid, "radiusAccServConfigReset", null, "setradiusAccServConfigReset", 
		AXLSnmpSMI.SMI_INTEGER);         
		agent.add(this,accTotalRequestsOid, "radiusAccServTotalRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalInvalidOid, "radiusAccServTotalInvalidRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalDupOid, "radiusAccServTotalDupRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalResponsesOid, "radiusAccServTotalResponses", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalMalformedOid, "radiusAccServTotalMalformedRequests", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalBadAuthOid, "radiusAccServTotalBadAuthenticators", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalDroppedOid, "radiusAccServTotalPacketsDropped", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalNoRecordsOid, "radiusAccServTotalNoRecords", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);
		agent.add(this,accTotalUnknownOid, "radiusAccServTotalUnknownTypes", null, null, 
		AXLSnmpSMI.SMI_COUNTER32);

		// All three client tables, this one, the next and the dynamic one, register
		// buildRadiusClientTable. A refresh for any one of them therefore rebuilds all three,
		// subject to the one-second throttle.
		agent.addTable(this, authClientTableOid, "buildRadiusClientTable", null);
		agent.addTable(this,accClientTableOid, "buildRadiusClientTable", null);

		// The dynamic-authorization scalars are registered read-only, with no hook or setter. The
		// identifier leaf reads the byte array that setRadiusDynAuthServerIdentifier replaces.
		agent.add(this,dynAuthDisconInvalidOid, "radiusDynAuthServerDisconInvalidClientAddresses", null, null, 
				AXLSnmpSMI.SMI_COUNTER32);

		agent.add(this,dynAuthCoAInvalidOid, "radiusDynAuthServerCoAInvalidClientAddresses", null, null, 
				AXLSnmpSMI.SMI_COUNTER32);

		agent.add(this,dynAuthIdentifierOid, "radiusDynAuthServerIdentifier", null, null, 
				AXLSnmpSMI.SMI_STRING);

		agent.addTable(this, dynAuthClientTableOid, "buildRadiusClientTable", null);
	}

	// call this method to send an SNMP trap
	public final void sendTrap(String data) {
		// On an instance without an agent, traps are dropped without any error.
		if (agent == null) return;
		agent.sendV2Trap(enterpriseAgentTrap, data);
	}

	/**
	 * Clears the start and reset times and creates a fresh SNMPSys from the current agent,
	 * restarting its start time before adding its entries. It also zeroes both reset-time fields
	 * and replaces all three NAS maps with new, empty synchronized maps. Scalar counters and the
	 * shared unknown-NAS stats objects are left as they are, and any NAS must be added again after
	 * this call.
	 */
	public final void reset(){
		// clear the start and reset times
		clearAuthTimes();
		clearAcctTimes();
		
		//Initialize System Group
		sysInfo = new SNMPSys(agent,enterpriseAgent);
		sysInfo.resetStartTime();
		sysInfo.addSNMP();

		radiusAuthServResetTime = 0;
		radiusAccServResetTime=0;
		// Collections.synchronizedMap guards single get, put and remove calls, but iterating needs
		// an explicit synchronized block on the map, which is why rebuildTables and both text
		// dumps lock on it. A thread already holding one of the old maps keeps using that
		// discarded map after this replacement.
		authNasMap = Collections.synchronizedMap(new HashMap<NAS, AuthNasStats>());
		acctNasMap = Collections.synchronizedMap(new HashMap<NAS, AcctNasStats>());
		dynAuthNasMap = Collections.synchronizedMap(new HashMap<NAS, DynAuthNasStats>());
	}

	// call this method to send an SNMP cold start trap
	public final void sendColdStartTrap(String data) {
		// Same no-agent guard as sendTrap. The cold start uses the same enterprise trap OID as
		// ordinary traps.
		if (agent == null) return;
		agent.sendV2ColdStart(enterpriseAgentTrap, data);
	}


	/**
	 * Closes the agent connection and zeroes the system-group uptime. The whole call is a no-op on
	 * an instance without an agent.
	 */
	public final void close(){
		if (agent == null) return;
		agent.close();
		// This is reached only when an agent existed, so without an agent sysInfo.sysUpTime keeps
		// its value.
		sysInfo.sysUpTime = 0;
	}

	/**
	 * Forwards the system-group strings in the order SNMPSys takes them. sysInfo is never null here
	 * because both constructors call reset().
	 */
	public final void setSysParameters(String sysName, String sysLocation, String sysContact){
		sysInfo.setSysParameters(sysContact, sysName, sysLocation);
	}

	/**
	 * Hands the manager address list to the agent, so it is meant for instances built with the
	 * agent constructor.
	 */
	public final void setSNMPManagers(InetAddress[] managers){
		agent.setSNMPManagers(managers);
	}

	/**
	 * Package access to the underlying connection. It is null when the no-arg constructor was
	 * used.
	 */
	final SNMPAgentConnection getAgent() { return agent; }

	// authStartTime - Auth start time
	final void markAuthStart() { authResetTime = authStartTime = new Date(); }

	// accStartTime - Accounting start time
	final void markAcctStart() { accResetTime = accStartTime = new Date(); }

	/**
	 * With both times null, calcUpTime reports zero uptime and zero reset time for authentication
	 * until markAuthStart runs again.
	 */
	final void clearAuthTimes() { authStartTime = authResetTime = null; }

	/**
	 * The accounting counterpart: both accounting time fields read as 0 after this call until
	 * markAcctStart runs again.
	 */
	final void clearAcctTimes() { accStartTime = accResetTime = null; }

	// calculate the uptime and store it in radiusAuthServUpTime, radiusAccServUpTime
	public final void calcUpTime() {
		// One timestamp is used for all four fields so they agree with each other. Dividing
		// milliseconds by 10 gives hundredths of a second, truncated. For example, a start 2,537
		// ms ago gives 253.
		Date d = new Date();
		long currentTime = d.getTime();

		if (accStartTime != null) {
			radiusAccServUpTime = (currentTime - accStartTime.getTime() ) / 10;
		} else {
			radiusAccServUpTime = 0;
		}

		// A null start time, whether never marked or cleared, yields 0 rather than a value
		// measured from some earlier moment.
		if (authStartTime != null) {
			radiusAuthServUpTime = (currentTime - authStartTime.getTime() ) / 10;
		} else {
			radiusAuthServUpTime = 0;
		}

		// markAuthStart sets authResetTime equal to authStartTime, and only a committed config
		// reset moves it forward, so reset time never exceeds uptime. For example, with a start
		// 10,000 ms ago and a reset 4,000 ms ago, uptime is 1000 and reset time is 400.
		if (authResetTime != null) {
			radiusAuthServResetTime = (currentTime - authResetTime.getTime() ) / 10;
		}else {
			radiusAuthServResetTime = 0;
		}

		if (accResetTime != null) {
			radiusAccServResetTime = (currentTime - accResetTime.getTime() ) / 10;
		}else {
			radiusAccServResetTime = 0;
		}
	}

	//
	// Database Methods
	//
	/**
	 * 	Returns the authentication statistics for a NAS, or the unknown NAS statistics.
	 * 	@param nas NAS
	 */
	public final AuthNasStats getAuthNAS(NAS nas){
		// A miss covers a NAS never added, one removed, or any lookup after reset(). It returns
		// the shared default object, so counting code can always increment a field without a null
		// check. All unknown NASes add into that one object, which is not in the map and so never
		// appears in the SNMP tables or the text dumps.
		AuthNasStats a = authNasMap.get(nas);
		// return unknown NAS if doesn't exist
		return (a == null) ? defaultAuthNas : a;
	}

	/**
	 * Direct access to the shared authentication stats that collect counts for every NAS not found
	 * in authNasMap.
	 */
	final AuthNasStats defaultAuthNas() { return defaultAuthNas; }

	public final AcctNasStats getAcctNAS(NAS nas){
		// Same fallback as getAuthNAS: unknown NASes share defaultAcctNas, which stays out of the
		// accounting table.
		AcctNasStats a = acctNasMap.get(nas);
		// return unknown NAS if doesn't exist
		return (a == null) ? defaultAcctNas : a;
	}

	public final DynAuthNasStats getDynAuthNAS(NAS nas){
		// Same fallback for dynamic authorization: unknown NASes share defaultDynAuthNas.
		DynAuthNasStats a = dynAuthNasMap.get(nas);
		// return unknown NAS if doesn't exist
		return (a == null) ? defaultDynAuthNas : a;
	}

	/**
	 * 		Should be called when a NAS is added to the server dynamically.
	 */
	final void addAuthNAS(NAS nas)	{
		// A new stats object is always put. Adding a NAS that is already a key therefore replaces
		// its entry and restarts its counters from zero. The tables are rebuilt at once, bypassing
		// the one-second throttle in buildRadiusClientTable.
		AuthNasStats auths = new AuthNasStats(nas.NASAddress,nas.NASIdentifier);
		authNasMap.put(nas,auths);
		rebuildTables();
	}

	/**
	 * 		Should be called when a NAS is removed from the server.
	 */
	final void removeAuthNAS(NAS nas) {
		// The removed NAS's counters are dropped. The immediate rebuild renumbers the remaining
		// rows, because row indexes come from iteration position.
		authNasMap.remove(nas);
		rebuildTables();
	}

	/**
	 * 		Should be called when a NAS is added to the server dynamically.
	 */
	final void addAcctNAS(NAS nas)	{
		// Accounting stats keep the NAS address bytes and identifier given at add time. A repeat
		// add replaces the entry with zeroed counters.
		AcctNasStats accts = new AcctNasStats(nas.NASAddress,nas.NASIdentifier);
		acctNasMap.put(nas,accts);
		rebuildTables();
	}

	/**
	 * 		Should be called when a NAS is removed from the server.
	 */
	final void removeAcctNAS(NAS nas) {
		// Removing an accounting NAS also rebuilds the authentication and dynamic tables, since
		// rebuildTables always does all three.
		acctNasMap.remove(nas);
		rebuildTables();
	}


	/**
	 *		Should be called when a NAS is added to the server dynamically.
	 */
	final void addDynAuthNAS(NAS nas){
		// DynAuthNasStats takes only the address, so the identifier is not stored and the dynamic
		// table has no identifier column.
		DynAuthNasStats dynams = new DynAuthNasStats(nas.NASAddress);
		dynAuthNasMap.put(nas,dynams);
		rebuildTables();
	}

	/**
	 * 		Should be called when a NAS is removed from the server.
	 */
	final void removeDynAuthNAS(NAS nas) {
		// As with the other remove methods, the entry's counters are gone after this and the
		// remaining dynamic rows may receive new indexes.
		dynAuthNasMap.remove(nas);
		rebuildTables();
	}

	// updates the tables used in the SNMP MIB
	// if enough time has expired
	public final void buildRadiusClientTable() {
		// Refresh hook registered for all three tables. It does nothing without an agent.
		if (agent == null) return;

		Date d = new Date();

		// Rebuilds at most once a second. For example, after a rebuild at t=5,000 ms, a call at
		// 5,400 returns at once, while a call at 6,000 rebuilds (before() is false for equal
		// times) and moves the next allowed time to 7,000.
		if (d.before(nextTableRebuild)) return;
		rebuildTables();
		// The next time is measured from the moment taken before the rebuild, so a slow rebuild
		// shortens the gap before the next one.
		nextTableRebuild = new Date(d.getTime()+ONE_SECOND_MILLIS);
	}

	// Clear and rebuild the NAS tables.
	private final void rebuildTables() {
		// For each table in turn, this removes every cell under its entry OID and then adds one
		// row per map entry while holding that map's lock. Between the remove and the re-add, the
		// table has no rows.
		if (agent == null) return;
		//
		//Populate authentication table
		//
		AXLSnmpObjectId table = new AXLSnmpObjectId(authClientTableEntryOid);
		// Row indexes start at 1 and follow the map's iteration order, which HashMap does not fix.
		// A given NAS can therefore get a different index after any add or remove.
		int index = 1;

		// remove all existing client table items
		agent.removeTable(table);

		// The lock is held for the whole loop, so an add or remove from another thread cannot
		// change the key set while it is being iterated.
		synchronized (authNasMap) {
			Iterator<NAS> iter = authNasMap.keySet().iterator();
			while (iter.hasNext()) {
				// build table item
				AuthNasStats stats = authNasMap.get(iter.next());

				// set NAS index
				int[] indi = new int[1];
				// A one-element suffix holding this row's index, appended after the column number
				// of every cell in the row.
				indi[0] = index;

				// Each cell starts from a new AXLSnmpObjectId built from the entry prefix, then
				// appends column and row. For example, column 4 of row 2 gives
				// 1.3.6.1.2.1.67.1.1.1.1.15.1.4.2.
				AXLSnmpObjectId oid = new AXLSnmpObjectId(table);
				oid.append(authColIndex);
				oid.append(indi);
				// The index column repeats the row number as an Int32, so cell OID and value
				// agree.
				agent.add(this, oid, new AXLSnmpInt32(index));
				// set NAS address
				oid = new AXLSnmpObjectId(table);
				oid.append(authColAddress);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpIPAddress(stats.address));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColIdentifier);
				oid.append(indi);
				// The identifier is encoded with the platform default charset. A null identifier
				// would throw here, which is why the unknown-client constructors use an empty
				// string.
				agent.add(this, oid, new AXLSnmpOctetString(stats.identifier.getBytes()));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColRequests);
				oid.append(indi);
				// The counter columns take the long fields as they are at rebuild time, so SNMP
				// reads show values that can be up to a second old when the throttle applies.
				agent.add(this, oid, new AXLSnmpCounter32(stats.requests));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColDupRequests);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.dupRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColAccepts);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.accepts));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColRejects);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.rejects));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColChallenges);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.challenges));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColMalformed);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.malformedRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColBadAuth);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.badAuthenticators));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColDropped);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.droppedPackets));

				oid = new AXLSnmpObjectId(table);
				oid.append(authColUnknown);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(stats.unknownTypes));

				// Advances only after all cells of the row are added, so every cell of one NAS
				// shares the same index.
				index++;
			}
		}		
		//
		//  *******Populate accounting table*********
		//
		table = new AXLSnmpObjectId(accClientTableEntryOid);
		// Accounting rows are numbered from 1 again, independently of the authentication table.
		index = 1;

		// remove all existing client table items
		agent.removeTable(table);

		// Holds the accounting map's lock while iterating, for the same reason as the
		// authentication loop.
		synchronized (acctNasMap) {
			Iterator<NAS> aciter = acctNasMap.keySet().iterator();
			while (aciter.hasNext()) {
				// build table item
				AcctNasStats ac = acctNasMap.get(aciter.next());

				// set NAS index
				int[] indi = new int[1];
				indi[0] = index;
				AXLSnmpObjectId oid = new AXLSnmpObjectId(table);
				oid.append(accColIndex);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpInt32(index));
				// set NAS address
				oid = new AXLSnmpObjectId(table);
				oid.append(accColAddress);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpIPAddress(ac.address));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColIdentifier);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpOctetString(ac.identifier.getBytes()));

				oid = new AXLSnmpObjectId(table);
				// In the accounting table, dropped packets is column 4, ahead of requests. The
				// column constants define that order, not the order of these statements.
				oid.append(accColDropped);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.droppedPackets));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColRequests);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.requests));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColDupRequests);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.dupRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColResponses);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.responses));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColBadAuth);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.badAuthenticators));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColMalformed);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.malformedRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColNoRecords);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.noRecords));

				oid = new AXLSnmpObjectId(table);
				oid.append(accColUnknown);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(ac.unknownTypes));

				index++;
			}
		}

		//
		//***********Populate dynamic authentication table************
		//
		table = new AXLSnmpObjectId(dynAuthClientTableEntryOid);
		// Dynamic rows are also numbered from 1 and use the dynamic entry prefix.
		index = 1;

		// remove all existing client table items
		agent.removeTable(table);
		// Holds the dynamic map's lock while iterating, as in the two loops above.
		synchronized (dynAuthNasMap) {
			Iterator<NAS> iter = dynAuthNasMap.keySet().iterator();
			while (iter.hasNext()) {
				// build table item
				DynAuthNasStats nasStats = dynAuthNasMap.get(iter.next());

				// set NAS index
				int[] indi = new int[1]; 
				indi[0] = index;

				AXLSnmpObjectId oid = new AXLSnmpObjectId(table);
				oid.append(dynColIndex);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpInt32(index));
				// set address type
				oid = new AXLSnmpObjectId(table);
				oid.append(dynColAddressType);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpInt32(nasStats.addressType));

				// set NAS address
				oid = new AXLSnmpObjectId(table);
				oid.append(dynColAddress);
				oid.append(indi);
				// The raw address bytes from the NAS's InetAddress are published here.
				agent.add(this, oid, new AXLSnmpIPAddress(nasStats.address));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectRequests);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectAuthOnly);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectAuthOnlyRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDupDisconnects);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectDuplicates));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectAcks);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectAcks));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectNaks);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectNaks));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectNakAuthOnly);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectNakAuthOnly));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDisconnectNakNoSession);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectNakNoSession));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColUserSessRemoved);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectUserSessRemoved));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColMalformedDisconnects);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectMalformed));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColBadAuthDisconnects);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectBadAuthenticators));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDroppedDisconnects);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.disconnectPacketsDropped));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoARequests);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoAAuthOnly);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaAuthOnlyRequests));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDupCoA);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaDuplicates));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoAAcks);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaAcks));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoANaks);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaNaks));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoANakAuthOnly);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaNakAuthOnly));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoANakNoSession);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaNakNoSession));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCoAUserSessChanged);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaUserSessChanged));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColMalformedCoA);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaMalformed));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColBadAuthCoA);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaBadAuthenticators));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColDroppedCoA);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.coaDropped));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColUnknownTypes);
				oid.append(indi);
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.unknownTypes));

				oid = new AXLSnmpObjectId(table);
				oid.append(dynColCounterDiscontinuity);
				oid.append(indi);
				// The last dynamic column carries counterDiscontinuity, which the DynAuthNasStats
				// constructors set to 0.
				agent.add(this, oid, new AXLSnmpCounter32(nasStats.counterDiscontinuity));

				index++;
			}
		}
	}

	// return the authentication configuration reset value
	public final long getRadiusAuthServConfigReset() {
		// A committed reset leaves the field as it is, so only a 2 written to the field directly
		// reaches this check, and the getter reports it as 1. The text dumps print the raw field.
		if (radiusAuthServConfigReset == RESET_RESET) {
			return RESET_OTHER;
		}
		return radiusAuthServConfigReset;
	}

	// set the authentication configuration reset values
	public final int setRadiusAuthServConfigReset(AXLSnmpObjectId oid, Object data, boolean commit)
	{
		// With commit false, the method only validates: it requires an AXLSnmpInt32 whose value is
		// 2 and returns 0, 7 or 10 without changing any state. With commit true, it applies the
		// reset without checking again, so the commit call depends on a prior successful
		// validation.
		if (!commit){
			//If validation
			if (!(data instanceof AXLSnmpInt32))
				return AXLSnmpPduPacket.ErrWrongType; // wrong type

			// getValue() is cast to Integer. A value of any other type would throw
			// ClassCastException here rather than produce a return code.
			Integer integ = (Integer) ((AXLSnmpInt32) data).getValue();

			if (integ.intValue() != RESET_RESET)
				return AXLSnmpPduPacket.ErrWrongValue; // wrong value

			return AXLSnmpPduPacket.ErrNoError;

		}

		// Restarts authResetTime. The next calcUpTime then counts radiusAuthServResetTime from this
		// moment, while authStartTime and the uptime are unchanged. The field keeps the running
		// state (RFC 4669: a read never shows reset(2)), which the server's stop and start rely on.
		//reset auth reset time
		authResetTime = new Date();
		return AXLSnmpPduPacket.ErrNoError;
	}

	public final int setradiusAccServConfigReset(AXLSnmpObjectId oid, Object data, boolean commit)
	{
		// Accounting twin of setRadiusAuthServConfigReset. It uses the same validate-then-commit
		// split and the same return codes.
		if (!commit) {
			//If validation
			if (!(data instanceof AXLSnmpInt32)) {
				return AXLSnmpPduPacket.ErrWrongType; // wrong type
			}

			Integer integ = (Integer) ((AXLSnmpInt32) data).getValue();
			if ( integ.intValue() != RESET_RESET ) {
				return AXLSnmpPduPacket.ErrWrongValue; // wrong value
			}

			return AXLSnmpPduPacket.ErrNoError;
		}

		// On commit, accResetTime restarts, so radiusAccServResetTime counts from here while
		// accounting uptime keeps counting from accStartTime. The field keeps the running state,
		// as in the authentication setter.
		//reset Acc reset time
		accResetTime = new Date();
		return AXLSnmpPduPacket.ErrNoError;
	}

	/**
	 * A null identifier becomes an empty array, so the getter, the text dumps and the SNMP leaf
	 * never see null. The method always returns 0.
	 */
	public final int setRadiusDynAuthServerIdentifier(String ident){
		if (ident == null){
			this.radiusDynAuthServerIdentifier = new byte[0];
		}else{
			this.radiusDynAuthServerIdentifier = ident.getBytes();
		}
		return 0;
	}

	public final String getRadiusDynAuthServerIdentifier(){
		// Decodes with the platform default charset, matching the getBytes call in the setter.
		return new String(radiusDynAuthServerIdentifier);
	}

	// handle the client table entry data -- make sure it's valid
	private final int handleClientTableRow(AXLSnmpObjectId oid, Object data, boolean commit)
	{
		// extract last two oids to find the column
		int len = oid.getLength();
		// Takes the last two identifiers of the incoming OID as the column and the third from last
		// as the row index.
		int[] id = oid.getIdentifiers();
		int[] column = new int[2];
		column[0] = id[len-2];
		column[1] = id[len-1];
		int index = id[len-3];

		// One lock covers both phases, so the key set cannot change while the method checks the
		// size or walks the keys.
		synchronized (authNasMap) {
			if (!commit) {

				// Validation returns 6 for any index not below the map size. The data type is
				// checked only for the identifier and address columns, and every other column
				// returns 0.
				if (index >= authNasMap.size()) return AXLSnmpPduPacket.ErrNoAccess;

				if (idMatches(column, authColIdentifier)){

					//check data type
					if (!(data instanceof AXLSnmpOctetString))
						return AXLSnmpPduPacket.ErrWrongType;
				}
				else if (idMatches(column, authColAddress) ) {

					//check data type
					if (!(data instanceof AXLSnmpIPAddress))
						return AXLSnmpPduPacket.ErrWrongType;
				}

				return AXLSnmpPduPacket.ErrNoError;

			}
			else{ // commit

				// Walks the keys up to and including position index, so index 0 selects the first
				// key and index 2 the third. nas stays null only when the map is empty.
				Iterator<NAS> iter=this.authNasMap.keySet().iterator();
				int i = 0;
				NAS nas = null;
				while (iter.hasNext() && i <= index){
					nas=iter.next();
					i++;
				}

				//The authenticate object will be set to NULL if the index parameter does not correspond.
				if (nas == null)return AXLSnmpPduPacket.ErrNoAccess;

				// Retrieve each Nas stats object
				AuthNasStats nasentry = authNasMap.get(nas);

				// A second miss is possible if the key maps to null. It gets the same return code
				// as an empty map.
				if (nasentry ==null)return AXLSnmpPduPacket.ErrNoAccess;

				//Update the nas stats table

				if (idMatches(column, authColIdentifier) ){
					AXLSnmpOctetString str=(AXLSnmpOctetString)data;
					nasentry.identifier = new String(str.getString());
				}
				else if (idMatches(column, authColAddress) ) {
					// The address arrives as an AXLSnmpIPAddress and is stored as raw bytes
					// through parseAddress, matching how the constructors store
					// InetAddress.getAddress().
					AXLSnmpIPAddress ipAddr=(AXLSnmpIPAddress)data;
					// parse out the IP address
					nasentry.address = parseAddress(ipAddr);
				}
				return AXLSnmpPduPacket.ErrNoError;
			}
		}
	}
	
	// parse IP address from data
	private final byte[] parseAddress(AXLSnmpIPAddress data) {

		// extract the IP
		StringTokenizer st = new StringTokenizer(data.toString(),".");
		// Splits the address's text form at dots and makes one byte per token, so dotted IPv4 text
		// yields four bytes. Values above 127 wrap when cast: "192" becomes (byte)-64, which still
		// holds the bits 11000000. A token that is not a decimal number makes Integer.parseInt
		// throw NumberFormatException.
		int len = st.countTokens();
		byte[] addr = new byte[len];
		for (int i = 0; i < len; i++) {
			String str = st.nextToken();
			addr[i] = (byte) Integer.parseInt(str);
		}

		return addr;
	}

	// returns true if two ids match
	private final boolean idMatches(int[] one, int[] two) {

		// Arrays of different lengths never match. Otherwise every element must be equal, and two
		// empty arrays match.
		if (one.length != two.length) return false;

		for (int i = 0; i < one.length; i++) {
			if (one[i] != two[i]) return false;
		}

		return true;
	}

	// print SNMP stats in English
	public final String toString(){
		// Before printing, recomputes the uptimes and rebuilds the SNMP tables. That rebuild
		// bypasses the one-second throttle and does nothing without an agent.
		String out= "";
		this.calcUpTime();
		this.rebuildTables();

		// authentication server
		out = out + "RADIUS Authentication Server V3.45g Ident "+  new String(this.radiusAuthServIdent) + "\n";
		// Uptime in hundredths times 10 gives milliseconds for formatUptime. For example, 253
		// becomes 2,530 ms and prints as "02.530". The start time prints "null" until
		// markAuthStart has run.
		out = out + "Start time: "+authStartTime+" Uptime: "+formatUptime(radiusAuthServUpTime*10)+"\n";
		// Both values here are printed raw: the reset time in hundredths, and the config-reset
		// field, which holds the server's state (1 stopped, 3 starting, 4 running).
		out = out + "Reset time: "+this.radiusAuthServResetTime+" Configuration Reset Time: "+this.radiusAuthServConfigReset+"\n";
		out = out + "Total Requests: "+this.radiusAuthServTotalAccessRequests+"\n";
		out = out + "Total Invalid Requests: "+this.radiusAuthServTotalInvalidRequests+"\n";
		out = out + "Total Duplicate Requests: "+this.radiusAuthServTotalDupAccessRequests+"\n";
		out = out + "Total Access Accepts: "+this.radiusAuthServTotalAccessAccepts+"\n";
		out = out + "Total Access Rejects: "+this.radiusAuthServTotalAccessRejects+"\n";
		out = out + "Total Access Challenges: "+this.radiusAuthServTotalAccessChallenges+"\n";
		out = out + "Total Malformed Requests: "+this.radiusAuthServTotalMalformedAccessRequests+"\n";
		out = out + "Total Bad Authenticators: "+this.radiusAuthServTotalBadAuthenticators+"\n";
		out = out + "Total Packets Dropped: "+this.radiusAuthServTotalPacketsDropped+"\n";
		out = out + "Total Unknown Packets: "+this.radiusAuthServTotalUnknownTypes+"\n";

		// NAS stats - authentication server
		int nasIndex = 0;
		// Locked for iteration, as in rebuildTables. The lock also keeps the map from changing
		// while the NAS lines are built.
		synchronized (authNasMap) {
			Set<NAS> ks = authNasMap.keySet();
			for (NAS nas : ks)
			{
				AuthNasStats ans = authNasMap.get(nas);
				// The printed position starts at 0, while the SNMP rows for the same order start
				// at 1.
				out = out + "\nNAS[" + (nasIndex++) + "]: " + nas.NAS_Address+" / "+nas.NASIdentifier +"\n";
				out = out + "    "+"Requests: "+ans.requests+"\n";
				out = out + "    "+"Duplicate Requests: "+ans.dupRequests+"\n";
				out = out + "    "+"Accepts: "+ans.accepts+"\n";
				out = out + "    "+"Rejects: "+ans.rejects+"\n";
				out = out + "    "+"Challenges: "+ans.challenges+"\n";
				out = out + "    "+"Malformed Packets: "+ans.malformedRequests+"\n";
				out = out + "    "+"Bad Authenticators: "+ans.badAuthenticators+"\n";
				out = out + "    "+"Dropped: "+ans.droppedPackets+"\n";
				out = out + "    "+"Unknown Types: "+ans.unknownTypes+"\n";
			}
		}

		// accounting server
		out = out + "RADIUS Accounting Server Ident "+new String(this.radiusAccServIdent) + "\n";
		// The accounting uptime goes through the same hundredths-to-milliseconds conversion as the
		// authentication line.
		out = out + "Start time: "+accStartTime+" Uptime: "+formatUptime(radiusAccServUpTime*10) +"\n";
		out = out + "Reset time: "+this.radiusAccServResetTime+" Configuration Reset Time: "+this.radiusAccServConfigReset+"\n";
		out = out + "Total Requests: "+this.radiusAccServTotalRequests+"\n";
		out = out + "Total Invalid Requests: "+this.radiusAccServTotalInvalidRequests+"\n";
		out = out + "Total Duplicate Requests: "+this.radiusAccServTotalDupRequests+"\n";
		out = out + "Total Malformed Requests: "+this.radiusAccServTotalMalformedRequests+"\n";
		out = out + "Total Bad Authenticators: "+this.radiusAccServTotalBadAuthenticators+"\n";
		out = out + "Total Packets Dropped: "+this.radiusAccServTotalPacketsDropped+"\n";
		out = out + "Total No Records: "+this.radiusAccServTotalNoRecords+"\n";
		out = out + "Total Unknown Packets: "+this.radiusAccServTotalUnknownTypes+"\n";


		// NAS stats - accounting server
		nasIndex =0;
		// Iterates the accounting map under its lock. Unknown NASes are counted only in the shared
		// default object and so are not listed.
		synchronized (acctNasMap) {
			Set<NAS> ks = acctNasMap.keySet();
			for (NAS anas : ks)
			{
				AcctNasStats ans = acctNasMap.get(anas);
				out = out + "\nNAS[" + (nasIndex++) + "]: " + anas.NAS_Address+" / "+anas.NASIdentifier +"\n";
				out = out + "    "+"Dropped: "+ans.droppedPackets+"\n";
				out = out + "    "+"Requests: "+ans.requests+"\n";
				out = out + "    "+"Duplicate Requests: "+ans.dupRequests+"\n";
				out = out + "    "+"Responses: "+ans.responses+"\n";
				out = out + "    "+"Bad Acctenticators: "+ans.badAuthenticators+"\n";
				out = out + "    "+"Malformed Packets: "+ans.malformedRequests+"\n";
				out = out + "    "+"No Records: "+ans.noRecords+"\n";
				out = out + "    "+"Unknown Types: "+ans.unknownTypes+"\n";
			}
		}
		// dynamic authentication server
		out = out + "Dynamic Authentication Disconnect Invalid clients:  "+
		this.radiusDynAuthServerDisconInvalidClientAddresses+"\n";
		out = out + "Dynamic Authentication CoA Invalid clients:  "+
		this.radiusDynAuthServerCoAInvalidClientAddresses+"\n";
		// The identifier bytes are decoded with the platform default charset. After
		// setRadiusDynAuthServerIdentifier(null), this prints an empty identifier.
		out = out + "Dynamic Authentication Server Ident: "+new String(radiusDynAuthServerIdentifier)+"\n";

		// Dynamic Authentication NAS stats
		nasIndex =0;
		synchronized (dynAuthNasMap) {
			// Lists every dynamic-authorization NAS under the map lock, printing each NAS's
			// address and identifier fields from its NAS key.
			Set<NAS> ks = dynAuthNasMap.keySet();
			for (NAS anas : ks)
			{
				DynAuthNasStats ans = dynAuthNasMap.get(anas);
				out = out + "\nNAS[" + (nasIndex++) + "]: " + anas.NAS_Address+" / "+anas.NASIdentifier +"\n";
				out = out+"    "+"Address Type: "+((ans.addressType == 1) ? "IPV4" : "IPV6")+"\n";
				out = out+"Disconnect Requests: "+ans.disconnectRequests+"\n";
				out = out+"    "+"Disconnect Requests (Auth Only): "+ans.disconnectAuthOnlyRequests+"\n";
				out = out+"    "+"Disconnect Duplicates: "+ans.disconnectDuplicates+"\n";
				out = out+"    "+"Disconnect AKS: "+ans.disconnectAcks+"\n";
				out = out+"    "+"Disconnect NAKs: "+ans.disconnectNaks+"\n";
				out = out+"    "+"Disconnect NAKs Auth Only: "+ans.disconnectNakAuthOnly+"\n";
				out = out+"    "+"Disconnect NAKs No Sesson Context: "+ans.disconnectNakNoSession+"\n";
				out = out+"    "+"Disconnect User Session Removed: "+ans.disconnectUserSessRemoved+"\n";
				out = out+"    "+"Disconnect Malformed: "+ans.disconnectMalformed+"\n";
				out = out+"    "+"Disconnect Bad Authenticators: "+ans.disconnectBadAuthenticators+"\n";
				out = out+"    "+"Disconnect Packet Drops: "+ans.disconnectPacketsDropped+"\n";
				out = out+"    "+"CoA Requests: "+ans.coaRequests+"\n";
				out = out+"    "+"CoA Auth Only Requests: "+ans.coaAuthOnlyRequests+"\n";
				out = out+"    "+"CoA Duplicates: "+ans.coaDuplicates+"\n";
				out = out+"    "+"CoA ACKs: "+ans.coaAcks+"\n";
				out = out+"    "+"CoA NAKs: "+ans.coaNaks+"\n";
				out = out+"    "+"CoA NAKs Auth Only: "+ans.coaNakAuthOnly+"\n";
				out = out+"    "+"CoA NAKs No Session Context: "+ans.coaNakNoSession+"\n";
				out = out+"    "+"CoA NAKs User Session Changed: "+ans.coaUserSessChanged+"\n";
				out = out+"    "+"CoA Malformed: "+ans.coaMalformed+"\n";
				out = out+"    "+"CoA Bad Authenticators: "+ans.coaBadAuthenticators+"\n";
				out = out+"    "+"CoA Dropped: "+ans.coaDropped+"\n";
				out = out+"    "+"Unknown Types: "+ans.unknownTypes+"\n";
				out = out+"    "+"CoA Server Counter Discontinuity: "+ans.counterDiscontinuity+"\n";
			}
		}
		return out;
	}

	// print SNMP stats in MIB name format
	public final String toMIBnameString(){
		// Produces one "mibName value" line per item, after the same uptime refresh and table
		// rebuild as toString. Unlike toString, uptimes are printed raw in hundredths.
		String out="";

		this.calcUpTime();
		this.rebuildTables();

		// server name and time
		out = out + "radiusAuthServIdent "+ new String(this.radiusAuthServIdent) +"\n";
		out = out + "radiusAuthServUpTime "+this.radiusAuthServUpTime+"\n";
		out = out + "radiusAuthServResetTime "+this.radiusAuthServResetTime+"\n";
		out = out + "radiusAuthServConfigReset "+this.radiusAuthServConfigReset+"\n";
		out = out + "radiusAuthServTotalAccessRequests "+this.radiusAuthServTotalAccessRequests+"\n";
		out = out + "radiusAuthServTotalInvalidRequests "+this.radiusAuthServTotalInvalidRequests+"\n";
		out = out + "radiusAuthServTotalDupAccessRequests "+this.radiusAuthServTotalDupAccessRequests+"\n";
		out = out + "radiusAuthServTotalAccessAccepts "+this.radiusAuthServTotalAccessAccepts+"\n";
		out = out + "radiusAuthServTotalAccessRejects "+this.radiusAuthServTotalAccessRejects+"\n";
		out = out + "radiusAuthServTotalAccessChallenges "+this.radiusAuthServTotalAccessChallenges+"\n";
		out = out + "radiusAuthServTotalMalformedAccessRequests "+this.radiusAuthServTotalMalformedAccessRequests+"\n";
		out = out + "radiusAuthServTotalBadAuthenticators "+this.radiusAuthServTotalBadAuthenticators+"\n";
		out = out + "radiusAuthServTotalPacketsDropped "+this.radiusAuthServTotalPacketsDropped+"\n";
		out = out + "radiusAuthServTotalUnknownTypes "+this.radiusAuthServTotalUnknownTypes+"\n";

		// NAS stats - authentication server
		int nasIndex = 0;
		synchronized (authNasMap) {
			Set<NAS> ks = authNasMap.keySet();
			for (NAS nas : ks)
			{
				out = out + "radiusAuthClientEntry  "+ nas.NAS_Address+" / "+nas.NASIdentifier +"\n";
				// The index restarts at 0 for each table. It follows the same iteration order that
				// rebuildTables just used, so it is one less than the SNMP row index unless the
				// map changed in between.
				out = out + "radiusAuthClientIndex "+ nasIndex +"\n";

				AuthNasStats ans = authNasMap.get(nas);
				out = out+"radiusAuthServAccessRequests "+ans.requests+"\n";
				out = out+"radiusAuthServDupAccessRequests "+ans.dupRequests+"\n";
				out = out+"radiusAuthServAccessAccepts "+ans.accepts+"\n";
				out = out+"radiusAuthServAccessRejects "+ans.rejects+"\n";
				out = out+"radiusAuthServAccessChallenges "+ans.challenges+"\n";
				out = out+"radiusAuthServMalformedAccessRequests "+ans.malformedRequests+"\n";
				out = out+"radiusAuthServBadAuthenticators "+ans.badAuthenticators+"\n";
				out = out+"radiusAuthServPacketsDropped "+ans.droppedPackets+"\n";
				out = out+"radiusAuthServUnknownTypes "+ans.unknownTypes+"\n";

				nasIndex++; // table index
			}
		}

		// accounting server
		out = out + "radiusAccServIdent "+new String(this.radiusAccServIdent) + "\n";
		out = out + "radiusAccServUpTime "+this.radiusAccServUpTime+"\n";
		out = out + "radiusAccServResetTime "+this.radiusAccServResetTime+"\n";
		// Printed raw, so a committed reset shows 2 here.
		out = out + "radiusAccServConfigReset "+this.radiusAccServConfigReset+"\n";
		out = out+"radiusAccServTotalRequests "+this.radiusAccServTotalRequests+"\n";
		out = out+"radiusAccServTotalInvalidRequests "+this.radiusAccServTotalInvalidRequests+"\n";
		out = out+"radiusAccServTotalDupRequests "+this.radiusAccServTotalDupRequests+"\n";
		out = out+"radiusAccServTotalMalformedRequests "+this.radiusAccServTotalMalformedRequests+"\n";
		out = out+"radiusAccServTotalBadAuthenticators "+this.radiusAccServTotalBadAuthenticators+"\n";
		out = out+"radiusAccServTotalPacketsDropped "+this.radiusAccServTotalPacketsDropped+"\n";
		out = out+"radiusAccServTotalNoRecords "+this.radiusAccServTotalNoRecords+"\n";
		out = out+"radiusAccServTotalUnknownTypes "+this.radiusAccServTotalUnknownTypes+"\n";


		// NAS stats - accounting server
		nasIndex = 0;

		synchronized (acctNasMap) {
			Set<NAS> accks = acctNasMap.keySet();
			for (NAS acns : accks)
			{
				out = out + "radiusAccClientEntry  "+ acns.NAS_Address+" / "+acns.NASIdentifier +"\n";
				out = out + "radiusAccClientIndex "+ nasIndex +"\n";

				AcctNasStats ans = acctNasMap.get(acns);
				out = out+"radiusAccServPacketsDropped "+ans.droppedPackets+"\n";
				out = out+"radiusAccServRequests "+ans.requests+"\n";
				out = out+"radiusAccServDupRequests "+ans.dupRequests+"\n";
				out = out+"radiusAccServResponses "+ans.responses+"\n";
				out = out+"radiusAccServBadAuthenticators "+ans.badAuthenticators+"\n";
				out = out+"radiusAccServMalformedRequests "+ans.malformedRequests+"\n";
				out = out+"radiusAccServNoRecords "+ans.noRecords+"\n";
				out = out+"radiusAccServUnknownTypes "+ans.unknownTypes+"\n";

				nasIndex++; // table index
			}
		}

		// dynamic authentication server
		out = out + "radiusDynAuthServerDisconInvalidClientAddresses  "+
		this.radiusDynAuthServerDisconInvalidClientAddresses+"\n";
		out = out + "radiusDynAuthServerCoAInvalidClientAddresses  "+
		this.radiusDynAuthServerCoAInvalidClientAddresses+"\n";
		out = out + "radiusDynAuthServerIdentifier "+new String(radiusDynAuthServerIdentifier)+"\n";

		// Dynamic Authentication NAS stats
		nasIndex = 0;
		// Iterates the dynamic map under its lock, with its own 0-based index.
		synchronized (dynAuthNasMap) {
			Set<NAS> dynks = dynAuthNasMap.keySet();
			for (NAS dynk : dynks)
			{
				out = out + "radiusDynAuthClientEntry  "+ dynk.NAS_Address+" / "+dynk.NASIdentifier +"\n";
				out = out + "radiusDynAuthClientIndex "+ nasIndex +"\n";

				DynAuthNasStats dynans = dynAuthNasMap.get(dynk);
				// Printed as the raw number the constructor chose: 1, 2 or 0.
				out = out+"radiusDynAuthClientAddressType "+dynans.addressType+"\n";
				out = out+"radiusDynAuthServDisconRequests "+dynans.disconnectRequests+"\n";
				out = out+"radiusDynAuthServDisconAuthOnlyRequests "+dynans.disconnectAuthOnlyRequests+"\n";
				out = out+"radiusDynAuthServDupDisconRequests "+dynans.disconnectDuplicates+"\n";
				out = out+"radiusDynAuthServDisconAcks "+dynans.disconnectAcks+"\n";
				out = out+"radiusDynAuthServDisconNaks "+dynans.disconnectNaks+"\n";
				out = out+"radiusDynAuthServDisconNakAuthOnlyRequests "+dynans.disconnectNakAuthOnly+"\n";
				out = out+"radiusDynAuthServDisconNakSessNoContext "+dynans.disconnectNakNoSession+"\n";
				out = out+"radiusDynAuthServDisconUserSessRemoved "+dynans.disconnectUserSessRemoved+"\n";
				out = out+"radiusDynAuthServMalformedDisconRequests "+dynans.disconnectMalformed+"\n";
				out = out+"radiusDynAuthServDisconBadAuthenticators "+dynans.disconnectBadAuthenticators+"\n";
				out = out+"radiusDynAuthServDisconPacketsDropped "+dynans.disconnectPacketsDropped+"\n";
				out = out+"radiusDynAuthServCoARequests "+dynans.coaRequests+"\n";
				out = out+"radiusDynAuthServCoAAuthOnlyRequests "+dynans.coaAuthOnlyRequests+"\n";
				out = out+"radiusDynAuthServDupCoARequests "+dynans.coaDuplicates+"\n";
				out = out+"radiusDynAuthServCoAAcks "+dynans.coaAcks+"\n";
				out = out+"radiusDynAuthServCoANaks "+dynans.coaNaks+"\n";
				out = out+"radiusDynAuthServCoANakAuthOnlyRequests "+dynans.coaNakAuthOnly+"\n";
				out = out+"radiusDynAuthServCoANakSessNoContext "+dynans.coaNakNoSession+"\n";
				out = out+"radiusDynAuthServCoAUserSessChanged "+dynans.coaUserSessChanged+"\n";
				out = out+"radiusDynAuthServMalformedCoARequests "+dynans.coaMalformed+"\n";
				out = out+"radiusDynAuthServCoABadAuthenticators "+dynans.coaBadAuthenticators+"\n";
				out = out+"radiusDynAuthServCoAPacketsDropped "+dynans.coaDropped+"\n";	
				out = out+"radiusDynAuthServUnknownTypes "+dynans.unknownTypes+"\n";	
				out = out+"radiusDynAuthServerCounterDiscontinuity "+dynans.counterDiscontinuity+"\n";

				nasIndex++; // table index
			}
		}
		return out;
	}


	/**
	 * Splits a millisecond count into days, hours, minutes, seconds and milliseconds, reducing
	 * hours, minutes and seconds modulo their ranges. Examples: 5,250 gives "05.250"; 61,000 gives
	 * "01:01.000"; 90,061,001 gives "1d 01:01:01.001".
	 */
	static String formatUptime(long arg){
		String time="";
		long ms=arg%1000;
		long sec=(arg/1000);
		sec%=60;
		long mins=(arg/60000);
		mins%=60;
		long hrs=(arg/3600000);
		hrs%=24;
		long days=(arg/86400000);
		if ( days > 0) time=time+days+"d ";
		// Hours appear whenever days is non-zero, even if they are 0, so 86,400,000 prints "1d
		// 00:00:00.000". Minutes likewise appear whenever a larger unit is shown.
		if ( days > 0 || hrs > 0 ){
			if ( hrs < 10 ) time=time+"0";
			time=time+hrs+":";
		}
		if ( days > 0 || hrs > 0 || mins > 0 ){
			if ( mins < 10 ) time=time+"0";
			time=time+mins+":";
		}
		if ( sec < 10) time=time+"0";
		time=time+sec+".";
		// The two checks pad milliseconds to three digits, so 5 becomes "005" and 50 becomes
		// "050".
		if ( ms < 100) time=time+"0";
		if ( ms < 10) time=time+"0";
		time+=ms;
		return time;
	}

	// dynamic authorization statistics for specific NAS
	protected static class DynAuthNasStats {
		/**
		 * Set by the constructor: 1 for an Inet4Address, 2 for an Inet6Address, 0 for anything
		 * else. The unknown-client constructor uses 1.
		 */
		int addressType;
		/**
		 * Raw bytes from InetAddress.getAddress(): four for IPv4 and sixteen for IPv6.
		 */
		byte[] address;
		/**
		 * The counters are volatile so that readers such as rebuildTables and the text dumps see
		 * the latest written value without taking a lock.
		 */
		volatile long disconnectRequests;
		volatile long disconnectAuthOnlyRequests;
		volatile long disconnectDuplicates;
		volatile long disconnectAcks;
		volatile long disconnectNaks;
		volatile long disconnectNakAuthOnly;
		volatile long disconnectNakNoSession;
		volatile long disconnectUserSessRemoved;
		volatile long disconnectMalformed;
		volatile long disconnectBadAuthenticators;
		volatile long disconnectPacketsDropped;
		volatile long coaRequests;
		volatile long coaAuthOnlyRequests;
		volatile long coaDuplicates;
		volatile long coaAcks;
		volatile long coaNaks;
		volatile long coaNakAuthOnly;
		volatile long coaNakNoSession;
		volatile long coaUserSessChanged;
		volatile long coaMalformed;
		volatile long coaBadAuthenticators;
		volatile long coaDropped;
		volatile long unknownTypes;
		volatile long counterDiscontinuity;

		/**
		 * The address must be non-null, since getAddress() is called on it at once. The address
		 * bytes and type are fixed here, and all counters start at Java's default of 0.
		 */
		DynAuthNasStats(InetAddress add){	// constructor for known clients
			address = add.getAddress();
			if ( add instanceof Inet4Address ){
				addressType = 1;

			}
			else {
				if ( add instanceof Inet6Address ){
					addressType = 2; 
				}else{
					addressType = 0;
				}
			}
			counterDiscontinuity = 0;
		}

		/**
		 * Used only for the shared unknown-NAS object. It has a four-byte address of zeros and
		 * type 1, and is never placed in the map or the table.
		 */
		DynAuthNasStats(){ // constructor for unknown client
			address = new byte[4];
			addressType = 1;
		}

	}

	// authentication statistics for specific NAS
	protected static class AuthNasStats {
		/**
		 * Per-NAS authentication counters that the add methods key by NAS. The same object stays
		 * in the map until the NAS is removed, re-added or the maps are reset.
		 */
		byte[] address;
		/**
		 * Must not be null, because rebuildTables calls getBytes() on it. A committed identifier
		 * set from handleClientTableRow can replace it.
		 */
		String identifier;
		volatile long requests;
		volatile long dupRequests;
		volatile long accepts;
		volatile long rejects;
		volatile long challenges;
		volatile long malformedRequests;
		volatile long badAuthenticators;
		volatile long droppedPackets;
		volatile long unknownTypes;

		/**
		 * Copies the NAS's address bytes and identifier at add time. Later changes to the NAS
		 * object are not reflected here.
		 */
		AuthNasStats(InetAddress add, String ident) { // constructor for known clients
			address = add.getAddress();
			identifier = ident;
		}

		/**
		 * Shared unknown-NAS instance. An empty identifier keeps rebuildTables and the dumps from
		 * hitting a null.
		 */
		AuthNasStats() { // constructor for unknown clients
			address = new byte[4];
			identifier = "";
		}

	}

	// accounting statistics for specific NAS
	protected static class AcctNasStats {
		/**
		 * Per-NAS accounting counters. Field order here follows the accounting table's column
		 * order, with dropped packets first.
		 */
		byte[] address;
		String identifier;
		volatile long droppedPackets;
		volatile long requests;
		volatile long dupRequests;
		volatile long responses;
		volatile long badAuthenticators;
		volatile long malformedRequests;
		volatile long noRecords;
		volatile long unknownTypes;

		/**
		 * The address must be non-null because getAddress() is called on it. The identifier is
		 * stored as given.
		 */
		AcctNasStats(InetAddress add, String ident) { // constructor for known clients
			address = add.getAddress();
			identifier = ident;
		}

		/**
		 * Shared unknown-NAS instance for accounting, kept out of the map and therefore out of the
		 * table.
		 */
		AcctNasStats() { // constructor for unknown clients
			address = new byte[4];
			identifier = "";
		}

	}

}
