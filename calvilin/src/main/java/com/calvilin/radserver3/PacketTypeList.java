/*
 * Keeps a registry of PacketType entries, at most one per code and port type, in an array that is
 * copied whenever it grows or shrinks. The add and remove helpers fix the port type (0
 * authentication, 1 accounting, 2 DM/CoA) and pass it to putType and removeType. Adding a code
 * that is already present for that port replaces its entry rather than adding a second one.
 * Lookups scan the array in order: findType matches by code and port type through
 * PacketType.matches, while disableType matches on code alone.
 */
package com.calvilin.radserver3;

class PacketTypeList {

   protected PacketTypeList()
   {
      packetTypes = new PacketType[0];
   }

   protected final void addType(PacketType pt)
   {
      // This goes through putType, so a matching code and port type gets a fresh PacketType built
      // from pt's fields rather than pt itself.
      putType(pt.code, pt.priority, pt.portType, pt.disableType);
   }

   protected final void addAuthType(int code, int prio, int disableType)
   {
      putType(code, prio, 0, disableType);
   }

   protected final void removeAuthType(int code)
   {
      removeType(code, 0);
   }

   protected final void addAcctType(int code, int prio, int disableType)
   {
      putType(code, prio, 1, disableType);
   }

   protected final void removeAcctType(int code)
   {
      removeType(code, 1);
   }

   protected final void addDmcoaType(int code, int prio, int disableType)
   {
      putType(code, prio, 2, disableType);
   }

   protected final void removeDmcoaType(int code)
   {
      removeType(code, 2);
   }

   // Port types: 0 authentication, 1 accounting, 2 DM/CoA.
   private final void putType(int code, int prio, int portType, int disableType)
   {
      // See if we have replaced this code/port.
      for (int i = 0; i < packetTypes.length; i++) {
         if (packetTypes[i].code == code && packetTypes[i].portType == portType) {
            // A new object replaces the old one, so a reference returned earlier by findType keeps
            // the old priority and disable setting.
            packetTypes[i] = new PacketType(code, prio, portType, disableType);
            return;
         }
      }

      // Did not find it.  Add it to the list.
      PacketType[] newTypes = new PacketType[packetTypes.length+1];
      System.arraycopy(packetTypes, 0, newTypes, 0, packetTypes.length);
      newTypes[packetTypes.length] = new PacketType(code, prio, portType, disableType);
      packetTypes = newTypes;
   }

   private final void removeType(int code, int portType)
   {
      if (packetTypes == null || packetTypes.length == 0) return;

      // The array is rebuilt one slot shorter. If no entry matches, the copy fills up before the
      // scan ends and the method returns with the list unchanged. Example: with three entries and
      // none matching, the first two fill newTypes[0..1], and the third finds n == 2.
      PacketType[] newTypes = new PacketType[packetTypes.length-1];
      int n = 0;

      // Copy all entries into the new list except the one specified.
      int i;
      for (i = 0; i < packetTypes.length; i++) {
         if (packetTypes[i].code != code || packetTypes[i].portType != portType) {
            if (n == newTypes.length) return;  // Not found; leave the list as it is.
            newTypes[n++] = packetTypes[i];
         }
      }
      if (i >= packetTypes.length) packetTypes = newTypes;
   }

   final void disableType(int type)
   {
      for (int i = 0; i < packetTypes.length; i++) {
         PacketType pt = packetTypes[i];
         // Only the first entry with this code is disabled, whatever port type it belongs to.
         if (pt.code == type) {
            pt.disable();
            break;
         }
      }
   }

   final PacketType findType(int code, int portType)
   {
      for (int i = 0; i < packetTypes.length; i++) {
         PacketType pt = packetTypes[i];
         if (pt.matches(code, portType)) return pt;
      }
      return null;
   }

   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("PacketTypeList:\n");
      for (int i = 0; i < packetTypes.length; i++)
         buf.append(packetTypes[i]).append('\n');
      return buf.toString();
   }

   private PacketType[] packetTypes;
}
