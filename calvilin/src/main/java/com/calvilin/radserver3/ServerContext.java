/*
 * The state one RADIUSServer shares with its receivers, sessions and packet views: identity and
 * ports, logs, NAS lists, proxy targets, state caches, duplicate detectors, the handlers the
 * caller plugged in, and the counters. RADIUSServer fills it in (through its ServerState);
 * everything else reads it.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dmcoaserver.DMCOARouter;
import com.calvilin.radserver3.module.Module;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Server-wide state handed to every part that handles packets.
 */
public class ServerContext {

	/** 16 zero bytes: the authenticator used while signing accounting and DM/CoA packets. */
	public static final byte[] EmptyAuthenticator = new byte[16];

	RADIUSServer server;
	/** This server's own address, name and ports. */
	ProxyTarget serverInfo;
	LogImpl svrLog;
	LogImpl dbgLog;
	SessionManager sessionMgr;
	RADIUSStats stats;
	SNMPStats snmpstats;
	int maxPacketSize = 4096;
	/** Bind on all interfaces (true) or on serverInfo's address only. */
	boolean multihomedAll;
	Module module;

	// The caller's handlers
	AccessImpl authHandler;
	AccountingImpl accountingHandler;
	ProxyImpl proxyHandler;
	SnoopImpl packetTracker;
	EncryptImpl packetCipher;
	NASCallBack unknownNASHandler;
	ExtendedPacketImpl extendedHandler;
	/** Routes DM/CoA requests to a NAS; set while the DM/CoA server runs. */
	DMCOARouter coaHandler;

	PacketTypeList packetTypeList;
	/** The NASes requests come from. */
	NASList clientNASList;
	/** The NASes of the proxy targets. */
	NASList serverNASList;
	/** Proxy targets by name (String to ProxyTarget), this server included. */
	Hashtable realms;
	/** The State cache of PersistentState. */
	PersistentSession persistentStateTable;
	/** The ProxyState of every request forwarded to a target, by proxy id. */
	PersistentSession proxyStates;
	/** 8 bytes that start every Proxy-State this server adds. */
	byte[] proxyStatePrefix;
	/** Rewrite NAS-IP-Address and NAS-Identifier on proxied requests. */
	boolean rewriteAttributes;
	boolean proxyTimingEnabled;

	/** RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR or DUPLICATE_DETECTION_NASPORTID. */
	int duplicateCheckMode;
	Duplicate authAuthenticatorCache;
	Duplicate acctAuthenticatorCache;
	DuplicateNASPortId authIdCache;
	DuplicateNASPortId acctIdCache;

	/** Client addresses the debug log is limited to; empty for all. */
	Vector debugAddresses;
	/** Separates the user name from the realm. */
	char realmSeparator = '@';
	/** Separates a prefix from the user name. */
	char prefixCharacter = '/';

	public ServerContext() {
	}

	public final char getProxyCharacter() {
		return realmSeparator;
	}

	public final char getPrefixCharacter() {
		return prefixCharacter;
	}

	public final NAS[] getClientList() {
		return clientNASList.getAllNAS();
	}

	public final NAS[] getProxyServerList() {
		return serverNASList.getAllNAS();
	}
}
