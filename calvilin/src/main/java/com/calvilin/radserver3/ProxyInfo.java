/*
 * Extends PacketInfo with proxy operations: listing proxy targets and NASes from the server
 * context, holding a transparent-proxy target and a user object, and reporting round-trip timing
 * from the ProxyState. It can also send a reply straight to the originating client outside the
 * normal reply path. sendClientResponse builds the whole RADIUS packet itself: the header, the
 * attribute block, an optional HMAC-MD5 Message-Authenticator and the MD5 Response Authenticator.
 * It then sends the packet from a new DatagramSocket to the source address and port.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.radutil.HMAC_MD5;
import com.calvilin.radserver3.radutil.MD5Digest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

/**
 *  Provides Proxy specific information about the RADIUS Packet.
 */
public final class ProxyInfo extends PacketInfo {

  /** The name of the server to proxy to if this is a transparent proxy. */
  protected String transparentTarget;
  /** Return trip information of the proxied packet. */
  protected ProxyState proxyState;

  /**
   * Both constructors start with no transparent target and no ProxyState, so the timing getters
   * return 0 and an empty string.
   */
  protected ProxyInfo()
  {
    transparentTarget = null;
    proxyState = null;
  }

  protected ProxyInfo(RADIUSSession session, ServerContext server)
  {
    super(session, server);
    transparentTarget = null;
    proxyState = null;
  }

  //----------------------------------------------------------------------
  //----------------  Proxy Definitions
  //----------------------------------------------------------------------
  /**
   * Returns a list of all the names of valid proxy targets.
   */
  public final String[] getProxyTargetList()
  {
    // Dump all the keys from the proxy table into a list.
    ArrayList list = new ArrayList();
    // This copies the proxy table's key set. System.arraycopy into a String array needs every key
    // to be a String, or it throws ArrayStoreException.
    Iterator keys = packetContext.realms.keySet().iterator();
    while ( keys.hasNext() ) {
      list.add(keys.next());
    }
    // Convert the list into a String array.
    Object[] objs = list.toArray();
    String[] array = new String[objs.length];
    System.arraycopy(objs, 0, array, 0, objs.length);
    return array;
  }  // end getProxyTargetList()


  /**
   * Returns the list of client NASes.
   */
  public final NAS[] getNASList()
  {
    return packetContext.getClientList();
  }  // end getNASList()


  /**
   * Returns the list of proxy server NASes.
   */
  public final NAS[] getProxyNASList()
  {
    return packetContext.getProxyServerList();
  }  // end getProxyNASList()

  
  /**
   *  Sets the target for a transparent proxy reply.
   */
  public final void setTransparentProxy(String targetName)
  {
    transparentTarget = targetName;
  }  // end setTransparentProxy(String)


  /**
   * Returns the userData object.
   */
  public final Object getProxyStateObject()
  {
    return userData;
  }  // end getProxyStateObject()


  /**
   * Sets the userData object.
   */
  public final void setProxyStateObject(Object obj)
  {
    userData = obj;
  }  // end setProxyStateObject(Object)


  /**
   * Returns the name of the NAS that sent this response.  If
   * this is not defined or the they have not been assigned yet, this
   * value is null.
   *
   * @return  The name of the Target or null if undefined.
   */
  public final String getRespondingServerName()
  {
    // This returns null when this object has no ProxyState. Otherwise the responding server is
    // the proxy target whose NAS is the server NAS of the proxyState.
    if ( proxyState == null ) return null;

    // Check the proxy information for the name of the NAS the response
    //   was received from.
    Iterator targets = packetContext.realms.values().iterator();
    while ( targets.hasNext() ) {
      ProxyTarget pt = (ProxyTarget)targets.next();
      if ( proxyState.getServerNAS().equals(pt.getNAS()) ) return pt.targetName;
    }
    return null;
  }  // end getRespondingServerName()


//----------------------------------------------------------------------
  /**
   * Enables round trip timing of proxy requests.
   */
  public final void setRoundTripTiming(boolean showTiming)
  {
    // The flag is set on packetContext, not on this packet.
    packetContext.proxyTimingEnabled = showTiming;
  }  // end setRoundTripTiming()


  /**
   * Returns the round trip time in milliseconds.  If the packet has not
   * been proxied, 0 is returned.
   */
  public final long getRoundTripTiming()
  {
    return proxyState != null ? proxyState.getRoundTripTime() : 0;
  }  // end getRoundTripTiming()


//----------------------------------------------------------------------
  /**
   * Similar to the getRoundTripTiming(), but this returns a string
   * of human readable time.  If there was no packet proxied,
   * then an empty string is returned.
   */
  public final String getRoundTripTimingString()
  {
    return proxyState != null? proxyState.getRoundTripTimingString(): "";
  }  // end getRoundTripTimingString()


  /**
   * Sends a response with the supplied attributes directly back to the
   * source client of the packet being serviced, signed with the client's
   * shared secret and request authenticator.
   *
   * @param authCode         The RADIUS response code.
   *
   * @param attrList         The AttributeList to send back to the client.
   *
   * @exception RADIUSServerException  if the packet can't be sent for any reason.
   */
  public final void sendClientResponse(int authCode,
        AttributeList attrList ) throws RADIUSServerException
  {
    // Get the address information.
    InetAddress clientAddress = getSourceAddress();
    int clientPort = getSourcePort();
    byte[] sharedSecret = getSecret();

    // This stays -1 when the response has no Message-Authenticator, which skips the HMAC step
    // below.
    int msgAuthIndex = -1;
    // Sign with a Message-Authenticator (type 80) only if the response
    //   carries one.
    if (attrList.exists(A.Message_Authenticator)) {
      // Replace it with an empty Message Authenticator.
      attrList.delete(A.Message_Authenticator);
      // The attribute is added again with 16 zero bytes because RADIUS computes the
      // Message-Authenticator over the packet with that field zeroed.
      attrList.addAttribute(A.Message_Authenticator, new byte[16]);
      // Find the position of this attribute.  This tells us where to
      //   place in the digest when complete.
      msgAuthIndex = attrList.findPosition(A.Message_Authenticator);
    }

    // Create the attribute block that contains the actual data.
    byte[] attributes = attrList.createRadiusAttributeBlock();

    getAuthenticator();

    // Create the output packet, including 16 bytes for the Authentiator.
    byte[] out = new byte[RADIUSSession.HEADERSIZE + attributes.length];
    // The 20 bytes are the RADIUS header: code, identifier, two length bytes and the 16-byte
    // authenticator. With 38 attribute bytes, the packet is 58 bytes long and its length field
    // holds 58.
    ByteIterator bi = new ByteIterator(out, false);
    // Write the response code, packetId and packet length.
    bi.writeByte((byte)authCode);
    bi.writeByte((byte)getMessageID());
    bi.writeShort((short)out.length);
    // Write the authenticator.
    bi.write(getAuthenticator());
    // Write the attribute block.
    bi.write(attributes);

    // Write the Message Authenticator if required.
    if (msgAuthIndex >= 0) {
      // The HMAC covers the whole packet while the header still holds the request authenticator
      // and the attribute still holds zeros, as RADIUS defines for a response's
      // Message-Authenticator.
      HMAC_MD5 hmac = HMAC_MD5.get();
      try {
        hmac.init(new SecretKeySpec(sharedSecret, "NONE"));
      }
      catch (InvalidKeyException ike) {
        throw new RADIUSServerException("Error creating Message-Authenticator: "
                           +ike.getMessage());
      }

      byte[] digest = hmac.doFinal(out);
      // msgAuthIndex is used as the attribute's byte offset within the block. Adding 20 skips the
      // header and 2 skips the attribute's own type and length bytes, so an attribute at block
      // offset 6 gets its digest at packet offset 28.
      msgAuthIndex += RADIUSSession.HEADERSIZE + 2;
      System.arraycopy(digest, 0, out, msgAuthIndex, 16);
    }

    // Compute the response authenticator.
    MessageDigest md = MD5Digest.get();
    // The Response Authenticator is MD5 over code, id, length, request authenticator and
    // attributes, followed by the shared secret. It must come after the HMAC because it covers the
    // Message-Authenticator value.
    md.update(out);
    md.update(sharedSecret);
    // Re-write over this authentiator.
    bi.seek(4);
    // The digest is written at offset 4, replacing the request authenticator that was input to
    // both digests.
    bi.write(md.digest());

    try (DatagramSocket socket = new DatagramSocket()) {
      // Send directly back to the client.
      // The datagram goes straight to the client's source address and port from a new socket on
      // any free local port, not through the server's listening socket.
      DatagramPacket packet = new DatagramPacket(new byte[out.length], out.length, clientAddress, clientPort);
      packet.setData(out);
      socket.send(packet);
    }
    catch (SocketException se) {
      throw new RADIUSServerException(se.getMessage());
    }
    catch (IOException ioe) {
      throw new RADIUSServerException(ioe.getMessage());
    }
  }  // end sendClientResponse(int, AttributeList)


  //----------------------------------------------------------------------
  //---------------------  Nested Classes
  //----------------------------------------------------------------------
  public static class ProxyChallengeException extends AccessRejectException {
    /**
     * As an AccessRejectException subtype, this is also caught by code that catches
     * AccessRejectException.
     */
    public ProxyChallengeException(String errorMessage) {
       super(errorMessage);
    }
    public final String toString() {
       return "ProxyChallengeException: " + super.getMessage();
    }
  }


  public static class ProxyRejectException extends AccessRejectException {
    /**
     * Same shape as ProxyChallengeException, with its own name in toString.
     */
    public ProxyRejectException(String errorMessage) {
       super(errorMessage);
    }
    public final String toString() {
       return "ProxyRejectException: " + super.getMessage();
    }
  }


}  // end ProxyInfo
