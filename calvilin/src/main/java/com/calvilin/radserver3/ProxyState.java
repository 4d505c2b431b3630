/*
 * Holds the return-trip details of one proxied request: the client and server authenticators, the
 * NAS on each side, the client's address and port, a user object, a proxy id and optional
 * round-trip timing. Authenticators are copied in and out as fresh 16-byte arrays, so callers
 * never share the stored arrays. Timing is opt-in: setTimingEnabled(true) must come before
 * startTiming, which records a start time only when timing is enabled. getRoundTripTime then
 * measures from that start.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;
import java.util.Date;

/** Helper class to store potential roundtrip timing information. */
class ProxyState implements Comparable {

  
  //----------------------------------------------------------------------
  protected final void setClientAuthenticator(byte[] a)
  {
    clientAuthenticator = new byte[16];
    // Exactly 16 bytes are copied. A shorter array throws IndexOutOfBoundsException, and any extra
    // bytes are ignored.
    System.arraycopy(a, 0, clientAuthenticator, 0, 16);
  }


  protected final byte[] getClientAuthenticator()
  {
    byte[] b = new byte[16];
    // setClientAuthenticator must have run first, and the caller gets its own copy.
    System.arraycopy(clientAuthenticator, 0, b, 0, 16);
    return b;
  }
  private byte[] clientAuthenticator;


  protected final void setServerAuthenticator(byte[] a)
  {
    serverAuthenticator = new byte[16];
    System.arraycopy(a, 0, serverAuthenticator, 0, 16);
  }


  protected final byte[] getServerAuthenticator()
  {
    byte[] b = new byte[16];
    System.arraycopy(serverAuthenticator, 0, b, 0, 16);
    return b;
  }
  private byte[] serverAuthenticator;


  protected final NAS getServerNAS()
  {
    return serverNAS;
  }
  private NAS serverNAS;


  protected final NAS getClientNAS()
  {
    return clientNAS;
  }
  private NAS clientNAS;


  protected final InetAddress getClientAddress()
  {
    return clientAddress;
  }


  protected final void setClientAddress(InetAddress addr)
  {
    clientAddress = addr;
  }
  private InetAddress clientAddress;


  protected final int getClientPort()
  {
    return clientPort;
  }


  protected final void setClientPort(int value)
  {
    clientPort = value;
  }
  private int clientPort;


  protected final void setServerNAS(NAS c)
  {
    serverNAS = c;
  }


  protected final void setClientNAS(NAS c)
  {
    clientNAS = c;
  }


  /** The User supplied object. */
  protected Object userObject;

  //----------------------------------------------------------------------
  protected final void startTiming()
  {
    if ( timingEnabled ) timingStart = new Date();
  }
  private Date timingStart;


  protected final void setTimingEnabled(boolean state)
  {
    timingEnabled = state;
  }


  protected final long getRoundTripTime()
  {
    // If timing is enabled but startTiming never ran, timingStart is null and this throws
    // NullPointerException.
    return timingEnabled ? (new Date().getTime())-timingStart.getTime(): 0;
  }


  protected final String getRoundTripTimingString()
  {
    return timingEnabled? formatTime( getRoundTripTime() ): "";
  }
  private boolean timingEnabled;


  /** Formats milliseconds into days:hh:mm:ss.millis format. */
  private final String formatTime(long t)
  {
    // Example: 3723004 ms gives ms 4. Then 3723 s leaves s 3, 62 minutes leaves m 2, and h is 1,
    // producing 01:02:03.004. By contrast, 5007 ms gives only 05.007, because hours and minutes
    // are zero.
    long ms = t % 1000;
    t = t / 1000;
    long s = t % 60;
    t = t / 60;
    long m = t % 60;
    t = t / 60;
    long h = t % 24;
    long d = t / 24;

    // Create the time string, but only write the day hours and minutes
    //   if needed.  Seconds are always needed.
    String str = "";
    if ( d > 0 ) str = str + d + "d ";
    if ( d > 0 || h > 0 ) {
      if ( h < 10 ) str = str + "0";
      str = str + h + ":";
    }
    if ( d > 0 || h > 0 || m > 0) {
      if ( m < 10 ) str = str + "0";
      str = str + m + ":";
    }
    if ( s < 10 ) str = str + "0";
    str = str + s + ".";
    // Always print a fixed 3 digits of millis.
    if ( ms < 100 ) str = str + "0";
    if ( ms < 10 ) str = str + "0";
    return str + ms;
  }


  //----------------------------------------------------------------------
  /** Returns the proxyId assigned to this ProxyState object. */
  protected final int getProxyId()
  {
    return proxyId;
  }  // end getProxyId()

  /** Sets the proxyId assigned to this ProxyState object. */
  protected final void setProxyId(int id)
  {
    proxyId = id;
  }  // end setProxyId(int)
  /**
   * ProxyClient uses this id as the key for this object in the server's proxyStates.
   */
  protected int proxyId;


  //----------------------------------------------------------------------
  public final String toString()
  {
    StringBuffer buf = new StringBuffer("ProxyState: ");
    buf.append(Integer.toHexString(proxyId)).append('\n');
    // clientAddress and both NASes are dereferenced without null checks, so all of them must be
    // set before this is called.
    buf.append("Client: ").append(clientAddress.getHostAddress()).append(':').append(clientPort).append('\n');
    buf.append("Client NAS: ").append(clientNAS.NASAddress.getHostAddress()).append(", ");
    // Shared secrets are masked.
    buf.append("****").append(", #").append(clientNAS.hashCode()).append('\n');
    buf.append("Server NAS: ").append(serverNAS.NASAddress.getHostAddress());
    buf.append(", ").append("****").append(", #").append(serverNAS.hashCode()).append('\n');
    buf.append("Client Authenticator: ").append(  Util.toHexString(clientAuthenticator)  ).append('\n');
    buf.append("Server Authenticator: ").append(  Util.toHexString(serverAuthenticator)  ).append('\n');
    return buf.toString();
  }

  public final int compareTo(Object oProxyState)
  {
    ProxyState other = (ProxyState)oProxyState;
    return 0;
  }

}  // end ProxyState
