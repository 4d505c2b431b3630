/*
 * Carries objects across RADIUS request and response exchanges by storing each one in a
 * PersistentSession and putting only a type byte and the session key into the State attribute. On
 * the outgoing side, addStateObject stores the object and prepends a five-byte entry to
 * responseState, which getStateAttribute wraps as attribute 24. On the incoming side, decodeState
 * parses the request's State bytes back into keys, fetches each object that is still live and
 * removes it from the session, so each stored object can be recovered once. reset must run between
 * packets, because decodeState does nothing while requestState is set.
 */
package com.calvilin.radserver3;

import java.util.HashSet;
import java.util.Iterator;

/** Represents a single State attribute value. */
public final class PersistentState {

  public final static byte STATE_AUTHINFO = 1;
  public final static byte STATE_EAP = 2;
  public final static byte STATE_TEST = 3;
  public final static byte STATE_EAPTLS = 4;
  public final static byte STATE_EAPFRAG = 5;
  public final static byte STATE_LEAP = 6;
  public final static byte STATE_EXTENDEDINFO = 7;
  public final static byte STATE_DMCOA = 8;

  private static final int FLAG_CLEAR = 0;
  private static final int FLAG_SET = 1;

  /** The length of the short attribute for one entry. */
  /**   1 type + 4 Persistent key */
  public static final int SA_LENGTH = 1 + 4;

  private byte[] requestState;
  private byte[] responseState;
  /** Specialized Set for the state objects. */
  private HashSet stateObjects;

  private PersistentSession session;
  private int lastKey;

  //----------------------------------------------------------------------
  public PersistentState(PersistentSession session)
  {
    this.session = session;
  }  // end PersistentState(PersistentSession)


  /**
   * Decodes the State attribute (type 24) of the packet and recovers the
   * stored objects.
   */
  public final void decodeState(AttributeList decodedPacket)
  {
    // Only decode once until reset() is called.
    if (requestState != null) return;

    Attribute[] requestStates = decodedPacket.getAttributeArray(A.State);

    // Object doesn't exist in the packet if absent.
    if ( requestStates.length == 0 ) return;

    // Extract a single State entry from the packet.
    // Currently we don't look for multiple State entries.
    requestState = requestStates[0].getAttributeData();
    stateObjects = new HashSet();

    // Recreate the states that are still alive.
    int length = requestState.length;
    // State data whose length is not a whole number of 5-byte entries is ignored. requestState is
    // still set, so decoding is not retried.
    if ( length % SA_LENGTH == 0 ) {
      for (int i = 0; i < length; i+=SA_LENGTH) {
        byte type = requestState[i+0];
        // The key is read big-endian. The first byte needs no mask because shifting by 24 discards
        // its sign-extended bits. The other bytes are masked so that a byte such as 0x80 adds 0x80
        // rather than 0xFFFFFF80. Bytes 12 34 56 78 give 0x12345678.
        int key = (requestState[i+1] << 24)
                   | ((requestState[i+2]&0xFF) << 16 )
                   | ((requestState[i+3]&0xFF) << 8 )
                   | (requestState[i+4]&0xFF );
        try {
          Object obj = session.get(key);
          stateObjects.add(new StateEntry(type, obj));
          // Removing the entry after a successful get makes it single-use: a second packet
          // carrying the same State finds nothing.
          session.remove(key);
        }
        catch (RADIUSServerException se) {
          // Expired or unknown entries are skipped.
        }
      }
    }
  }  // end decodeState()


  /**
   *  Builds and returns the "State" attribute from the entries added
   * with addStateObject(..).  Returns null if there are no entries.
   */
  public final Attribute getStateAttribute()
  {
    return responseState == null ? null : new Attribute(
                                      A.State, responseState);
  }  // end getStateAttribute()


  /**
   *  Returns the length of the State attribute.
   *  If there is no State attribute, it returns 0.
   */
  protected final int getStateLength()
  {
    // The extra 2 bytes are the attribute's type and length octets, so one entry gives 2+5 = 7.
    return responseState == null ? 0 : 2+responseState.length;
  }


  /**
   * Append new StateValue information that needs to be
   * preserved between packet exchanges.
   */
  public final void addStateObject(byte type, Object obj)
  {
    // Add the new object to the session Map.
    lastKey = session.put(obj);
    // The key is kept in lastKey so that replaceStateObject can later overwrite the value stored
    // under it.
    appendStateEntry(type, lastKey);

    if (stateObjects == null) stateObjects = new HashSet();
    // Make a state entry for this object, in place of any earlier one of the same type.
    StateEntry se = new StateEntry(type, obj);
    stateObjects.remove(se);
    stateObjects.add(se);
  }  // end addStateObject(byte, Object)

  private final void appendStateEntry(byte type, int key)
  {
    // Make room for the new entry at the front.
    if (responseState != null) {
      // Entries are prepended. After adding A and then B, the bytes are B's five followed by A's
      // five.
      byte[] newState = new byte[responseState.length+SA_LENGTH];
      System.arraycopy(responseState, 0, newState, SA_LENGTH, responseState.length);
      responseState = newState;
    }
    else {
      responseState = new byte[SA_LENGTH];
    }

    // Set the type.
    responseState[0] = type;
    // Write the key.
    responseState[1] = (byte)(key>>>24);
    responseState[2] = (byte)(key>>>16);
    responseState[3] = (byte)(key>>>8);
    responseState[4] = (byte)(key>>>0);
  }  // end appendStateEntry(byte, int)


  /**
   * Checks to see if an object is in the State data that matches the specified
   * value.  If so the object is returned, otherwise null is returned.
   */
  public final Object getStateObject(byte type)
  {
    // Return null if there are no object in this packet.
    if (stateObjects == null) return null;

    // Find the requested state object.
    Iterator items = stateObjects.iterator();
    while (items.hasNext()) {
      StateEntry se = (StateEntry)items.next();
      // The set holds at most one entry per type.
      if (se.type == type) return se.value;
    }
    return null;
  }  // end getStateObject(byte)


  /**
   * Replace the object stored under the last key with obj, and add or
   * replace its entry in the stateObjects.
   */
  public final void replaceStateObject(byte type, Object obj)
  {
    // Putting again under the same key writes into the session's current bucket, so the value's
    // expiry restarts. The State bytes already built still carry lastKey and are left unchanged.
    session.remove(lastKey);
    session.put(lastKey, obj);

    //  Add or replace the existing StateEntry
    if (stateObjects == null) stateObjects = new HashSet();
    StateEntry se = new StateEntry(type, obj);
    // StateEntry equality compares only types, so this removes the earlier entry of this type.
    stateObjects.remove(se);
    stateObjects.add(se);
  }  // end replaceStateObject(byte, Object)

  
  public final void reset()
  {
    requestState = null;
    responseState = null;
    stateObjects = null;
  }  // end reset()


  static class StateEntry {
    StateEntry(byte type, Object value)
    {
      this.type = type;
      this.value = value;
    }
    byte type;
    Object value;
    public final int hashCode()
    {
      // hashCode and equals use only type, so the set keeps one entry per type, and entries of
      // different types that wrap equal objects are both kept.
      return type;
    }
    public final boolean equals(Object oStateEntry)
    {
      return type == ((StateEntry)oStateEntry).type;
    }
  }

}  // end PersistentState
