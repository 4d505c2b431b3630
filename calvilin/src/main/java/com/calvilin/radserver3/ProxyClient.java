/*
 * Relays a packet from the session being serviced to a home server by borrowing a second
 * RADIUSSession from the server's session manager. The constructor takes the PacketInfo.
 * initialize then copies the request's authenticator, id, NAS, socket, ports and statistics and
 * resolves the packet type, and it must run before send. send loads those values into the borrowed
 * session, resolves the proxy target for the realm, checks and sends the packet, then returns the
 * session. The resulting ProxyState is registered in the server's proxyStates under its proxy
 * id, where it can be found later.
 */
package com.calvilin.radserver3;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 *  User-Proxy session object for relaying RADIUS packets from a User
 * to a Home RADIUS Server(s).
 */
public final class ProxyClient {

  // Package visible values from the RADIUSSession.
  // Reference to the underlying packet handling mechanism.
  private ServerContext context;
  private PacketInfo packetInfo;
  private RADIUSSession session;
  private NAS nas;
  private InetAddress sourceAddress;
  private byte[] authenticator;
  private int packetId;
  private DatagramSocket socket;
  private boolean proxyFlag;
  private SNMPStats.AuthNasStats authNasStats;
  private SNMPStats.AcctNasStats acctNasStats;
  private int packetCode;
  private PacketType packetType;
  private AttributeList attributes;

  // Information about the target host.
  private InetAddress serverAddress;
  private int serverPort;
  private String targetName;
  private int localPort;

  /**
   *  A shared object provided by the user.
   */
  private Object userData;
  /** Object for managing return trip information between servers. */
  private ProxyState proxyState;


  //----------------------------------------------------------------------
  /**
   * Creates a ProxyClient for the packet described by the PacketInfo.
   */
  protected ProxyClient(PacketInfo info)
  {
    packetInfo = info;
    session = packetInfo.session;
    context = packetInfo.packetContext;
  }  // end ProxyClient(PacketInfo)

  /**
   * Initializes this client to send out a packet of type "packetCode."
   *
   * @throws RADIUSServerException if the specified packetCode can not be
   *  identified as a registered packet code.
   */
  protected final void initialize(
        boolean trace, int packetCode, AttributeList attrList, Object userData)
      throws RADIUSServerException
  {
    authenticator = packetInfo.getAuthenticator();
    packetId = packetInfo.getPacketID();
    nas = packetInfo.getNAS();
    socket = session.socket;
    proxyFlag = trace;
    sourceAddress = session.clientAddress;
    localPort = session.localPort;
    // authNasStats and acctNasStats hold the authentication and accounting NAS statistics, and
    // send copies them into the borrowed session.
    authNasStats = session.authNasStats;
    acctNasStats = session.acctNasStats;

    this.packetCode = packetCode;
    packetType = null;
    // Port types: 0 authentication, 1 accounting, 2 DM/CoA.
    if ( session.localPort == context.serverInfo.authPort ) {
      packetType = context.packetTypeList.findType(packetCode, 0);
    }
    else if ( session.localPort == context.serverInfo.acctPort ) {
      packetType = context.packetTypeList.findType(packetCode, 1);
    }
    else if ( session.localPort == context.serverInfo.dmcoaPort ) {
      packetType = context.packetTypeList.findType(packetCode, 2);
    }
    if ( packetType == null ) {
      throw new RADIUSServerException("Unexpected packet type of "+
        (new PacketType().getName(packetCode))+
        " for this server, not sending packet.");
    }

    // serverAddress and serverPort start as the requesting session's source address and remote
    // port. send copies them into the borrowed session before findProxyTarget runs.
    this.serverAddress = session.sourceAddress;
    this.serverPort = session.remotePort;

    this.userData = userData;
    this.attributes = attrList;
  }  // end initialize(int, AttributeList)


  /**
   * Sends an simple Proxy request to the specified destination
   * realm.
   *
   * @throws RADIUSServerException if the packet is unable to be sent
   *   for any reason.
   */
  public final void send(String realm) throws RADIUSServerException
  {
    // This uses the userData supplied to initialize.
    send(realm, userData);
  }  // end send(String)


  /** 
   * @throws RADIUSServerException if the packet is unable to be sent
   *   for any reason.
   */
  public final void send(String realm, Object userData)
      throws RADIUSServerException
  {
    // Get our own RADIUSSession.
    RADIUSSession proxySession = context.sessionMgr.getSessionThread(session.localPort);
    // The session is borrowed for the current local port. A null means none is available, and
    // since nothing was allocated there is nothing to release.
    if ( proxySession == null ) {
      throw new RADIUSServerException("Out of sessions for ProxyClient.");
    }

    // Copy the request values from the current session.
    proxySession.requestAuthenticator = authenticator;
    proxySession.packetId = packetId;
    proxySession.clientAddress = sourceAddress;
    proxySession.socket = socket;
    proxySession.localPort = localPort;

    // Copy the NAS stats, Packet stats, and packet types from current session.
    proxySession.authNasStats = authNasStats;
    proxySession.acctNasStats = acctNasStats;
    proxySession.packetCode = packetCode;
    proxySession.packetType = packetType;

    proxySession.sourceAddress = serverAddress;
    proxySession.remotePort = serverPort;

    // Copy the current data, attributes, and state object from the
    //   PacketInfo into the new session.
    proxySession.nas = nas;
    proxySession.proxyData = userData;
    // Use the new attribute values we were given.
    proxySession.requestAttributes = attributes;
    proxySession.responseAttributes = new AttributeList();

    // Set the destination realm.
    if ( realm == null ) {
      // A null realm falls back to the realm of the packet being serviced.
      realm = packetInfo.getRealm();
    }

    ProxyTarget pt = proxySession.findProxyTarget(realm);
    if ( pt == null ) {
      // Cleanup the session we allocated.
      releaseSession(proxySession);
      throw new RADIUSServerException("Unknown proxy target: "+realm);
    }

    // Check the proxy for correctness.
    try {
      // When checkProxy returns false, the target resolves back to this server, so the borrowed
      // session is released and the send is refused.
      if ( ! proxySession.checkProxy() ) {
        // Cleanup the session we allocated.
        releaseSession(proxySession);
        throw new RADIUSServerException("Can't send use ProxyClient to "
                          +"send the packet to ourselves.");
      }
      // Find the proxyState now saved in the new session.
      proxyState = proxySession.proxyState;
    }
    catch (AccessDropException ade) {
      // Cleanup the session we allocated.
      releaseSession(proxySession);
      String msg = ade.getMessage();
      if ( msg == null ) {
        throw new RADIUSServerException(ade);
      }
      else {
        throw new RADIUSServerException(msg);
      }
    }

    // Send the packet.
    proxySession.sendReply(proxyFlag);

    // Return the session back to the available set.
    releaseSession(proxySession);
    // This runs after the send, so a ProxyState is registered only when sendReply returned without
    // throwing.
    updateProxyState();
  }  // end send(String, Object)

  private final void updateProxyState()
  {
    int proxyId = proxyState.getProxyId();
    // Map the proxyState object to the proxyId.
    context.proxyStates.remove(proxyId);
    context.proxyStates.put(proxyId, proxyState);
  }

  private final void releaseSession(RADIUSSession proxySession)
  {
    // The session is reset before it goes back to the manager, on every path that releases it.
    proxySession.reset();
    // Return it back to the available set.
    context.sessionMgr.releaseSession(proxySession);
  }

}  // end ProxyClient
