/*
 * Routes DM or CoA requests to a NAS by remembering, for each NAS record, which identifier, IPv4
 * and IPv6 address values it has sent. add() files each value into its own table keyed by NAS.
 * find() searches all three tables and returns a NAS only when every table that matched agrees.
 * One lock guards all three tables, and update() clears or prunes them when the observed NAS list
 * changes, so removed NASes stop being returned.
 */
package com.calvilin.radserver3.dmcoaserver;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ServerState;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.NASList;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
	Maintains a mapping of NASes to attributes they send. Can be used to route a
	DM or CoA request to the appropiate NAS. Monitors the existing NAS list an prunes
	stale entires as needed. <p>
	
	Implementation Note: This could probally be made more efficent by using an attribute
	key -> NAS key (as opposed to NAS key -> attribute list key) mapping
*/
final public class DMCOARouter implements Observer {
	private static final int TABLE_COUNT = 3;
	/**
	 * Each table maps a NAS record to the HashSet of values seen from it; lookups scan every set,
	 * so cost grows with the number of NASes.
	 */
	private HashMap ipv6Map = new HashMap(); 			// NAS -> attribute set
	private HashMap identifierMap = new HashMap();		 	// NAS -> attribute set
	private HashMap ipv4Map = new HashMap(); 			// NAS -> attribute set
	/**
	 * Single monitor for all three tables; every read and write of them happens inside
	 * synchronized(lock).
	 */
	private Object lock = new Object();
	
	/**
		@param state Server state. NASList will be derived from this.
	*/
	public DMCOARouter(ServerState state) {
		// Registers for NAS list change notifications, which arrive in update(); without this the
		// tables would keep entries for NASes no longer listed.
		state.addClientNASListObserver(this);
	}
	
	/**
		Fetches the NAS from the given attribute list. 
		@param attributes Attributes with which lookup a NAS record.
		@return Valid NAS that matched the attributes given, null if the matching NASes differ
			(or if no NAS was found)
	*/
	public final NAS find(AttributeList attributes) {
		// Attribute 32 is the value add() keeps in identifierMap, 4 in ipv4Map and 95 in ipv6Map;
		// any of them may be null when the request lacks it.
		String nasIdentifier = attributes.getStringAttribute(A.NAS_Identifier);
		InetAddress nasIPAddress = attributes.getIPAttribute(A.NAS_IP_Address);	
		InetAddress nasIPv6Address = attributes.getIPAttribute(A.NAS_IPv6_Address);
		
		return resolveNas(nasIdentifier, nasIPAddress, nasIPv6Address);
	} 
	
	/**
		Add the given NAS to the routing table.
		@param attributes Attributes with which to look up the NAS record.
		@param nas NAS record to add.
	*/
	public final void add(AttributeList attributes, NAS nas) {
		String identifier = attributes.getStringAttribute(A.NAS_Identifier);
		InetAddress IPAddress = attributes.getIPAttribute(A.NAS_IP_Address);	
		InetAddress IPv6Address = attributes.getIPAttribute(A.NAS_IPv6_Address);
		
		// All three inserts happen under one lock, so a concurrent find() sees either none or all
		// of this NAS's new values; null values are skipped by addEntry.
		synchronized (lock) {
			addEntry(ipv4Map, nas, IPAddress);
			addEntry(ipv6Map, nas, IPv6Address);
			addEntry(identifierMap, nas, identifier);
		} 
	}
	
	/**
		Matches up related entries in the routing tables.
	*/
	private final NAS resolveNas(String nasIdentifier, InetAddress nasIPAddress, InetAddress nasIPv6Address) {		
		// Hits are packed to the front: a slot is overwritten by the next lookup unless count
		// moved past it, so possibleNASes[0..count) holds only non-null matches.
		NAS[] possibleNASes = new NAS[TABLE_COUNT];
		int count = 0;
		synchronized (lock) {
			possibleNASes[count] = lookupNas(identifierMap, nasIdentifier);
			if (possibleNASes[count] != null) count++;
			possibleNASes[count] = lookupNas(ipv4Map, nasIPAddress);
			if (possibleNASes[count] != null) count++;
			possibleNASes[count] = lookupNas(ipv6Map, nasIPv6Address);
			if (possibleNASes[count] != null) count++;
		}
		
		// Verify that all NAS entries that where found are the same, if not, the request could be ambigous for
		// some reason (i.e. misconfigured NAS) so just return null.
		for (int i = 1; i < count; i++) {
			// Comparing neighbours is enough, since equal pairs chain. Example: identifier and
			// IPv4 both give NAS X and IPv6 gives nothing, so count is 2 and X is returned; if
			// IPv6 gave Y, the X/Y pair fails and null is returned.
			if (!possibleNASes[i-1].equals(possibleNASes[i]))
				return null;
		}
		
		return count == 0 ? null : possibleNASes[0];
	}
	
	/**
		Utility. Add the mapping to the map.
		@param table HashMap with the following types:
			Keys: NAS key -> NAS
			Values: Key -> HashSet of keys.
		@param key NAS key the map contains to create an entry for.
		@param entry Data key to add to the given NAS key set. 
	*/
	private final void addEntry(Map table, Object key, Object entry) {
		// A request without this attribute, or a null NAS, adds nothing, so the sets only ever
		// hold real values.
		if (key == null || entry == null) return;
		
		Object iplist = table.get(key);	
		
		if (iplist == null) {
				HashSet list = new HashSet();
				list.add(entry);
				table.put(key, list);
		} else {
			HashSet list = (HashSet) iplist;
			if (list.contains(entry)) return;
			list.add(entry);
		}
		
		return;
	}
	
	/**
		Return NAS record from table that contains given entry.
		@param table Table to search through
		@param key Key to search for in values. 
		@return NAS record whose entry list contains given key.
	*/
	private final NAS lookupNas(Map table, Object key) {
		// An absent attribute never matches, so it contributes no candidate to resolveNas.
		if (key == null) return null;
		
		// This is a brute force approach.
		Iterator elements = table.keySet().iterator();
		// Returns the first NAS whose set holds the value; HashMap iteration order is unspecified,
		// so if two NASes share a value either may be returned.
		for (; elements.hasNext(); ) {
			NAS nas = (NAS) elements.next();
			HashSet list = (HashSet) table.get(nas);
			if (list.contains(key))
				return nas;
		}
		return null;
	}
	
	/**
		For debgging.
	*/
	public final String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append("DMCOARouter: Tables:\n"); 		

		synchronized(lock) {
			if (ipv4Map.size() > 0)
				stringBuffer.append("\n\tNAS-IP-Address map:").append(formatTable(ipv4Map));

			if (ipv6Map.size() > 0)
				stringBuffer.append("\n\tNAS-IPv6-Address map:").append(formatTable(ipv6Map));

			if (identifierMap.size() > 0)
				stringBuffer.append("\n\tNAS-Identifer map:").append(formatTable(identifierMap));
		}
				
		stringBuffer.append("\nDMCOARouter End.").append('\n');
		return stringBuffer.toString();
	}
	
	/**
		For debugging.
	*/
	private final String formatTable(HashMap table) {
		StringBuffer b = new StringBuffer("\n");
		
		for (Iterator e = table.keySet().iterator(); e.hasNext(); ) {
			NAS nas = (NAS) e.next();
			HashSet list = (HashSet) table.get(nas);
		
			b.append("\t").append(nas.NASAddress.getHostAddress()).append('\n');
			for (Iterator i = list.iterator(); i.hasNext(); ) {
				Object entry = i.next();
				if (entry instanceof InetAddress) {
					b.append("\t\t").append(((InetAddress) entry).getHostAddress()).append('\n');
				} else {
					b.append("\t\t").append(entry).append('\n');
				}
			}
		}
		return b.toString();
	}
	
	/**
		This is called when the NAS list changes to clean up the routing table as necesary.
	*/
	public final void update(Observable o, Object arg) {
		// arg must be a NASList.Changes or the cast throws ClassCastException; the change type
		// picks which tables to touch.
		NASList.Changes changes = (NASList.Changes) arg;
		
		switch (changes.getType()) {
			// Remove all records
			case NASList.CLEARED:
				// After this, find() returns null for every request until add() refills the
				// tables.
				synchronized (lock) {
					ipv4Map.clear();
					ipv6Map.clear();
					identifierMap.clear();
				}
				break;
			// Keep only the records for the given entries
			case NASList.REPLACED:
				pruneTables(changes);
				break;
			// Remove records for given entries
			case NASList.REMOVED:
				// Each listed NAS is dropped from all three tables; a NAS with no entries is left
				// alone by remove.
				NAS[] list = changes.getList();
				for (int i = 0; i < list.length; i++) {
					synchronized (lock) {
						ipv4Map.remove(list[i]);
						ipv6Map.remove(list[i]);
						identifierMap.remove(list[i]);
					}
				}
				break;	
			// Other changes are ignored.
			default:
				break;		
		}
		
	}
	
	/**
		Create the intersection between requested table of NAS keys and the routing table, tossing
		old remaining NAS entries.
	*/
	private final void pruneTables(NASList.Changes changes) { 
		// Survivors are gathered into new maps and copied back, so the field references never
		// change and the stored HashSets are reused.
		HashMap ipv4 = new HashMap();
		HashMap identifier = new HashMap();
		HashMap ipv6 = new HashMap();
		NAS[] list = changes.getList();
		
		synchronized (lock) {
			// Only NASes both named in the list and already present keep entries; tables holding
			// A, B and C with list {B, D} end up holding only B.
			for (int i = 0; i < list.length; i++) {
				if (ipv4Map.containsKey(list[i]))
					ipv4.put(list[i], ipv4Map.get(list[i]));
				if (identifierMap.containsKey(list[i]))
					identifier.put(list[i], identifierMap.get(list[i]));
				if (ipv6Map.containsKey(list[i]))
					ipv6.put(list[i], ipv6Map.get(list[i]));				
			}
			
			ipv4Map.clear();
			ipv4Map.putAll(ipv4);
			identifierMap.clear();
			identifierMap.putAll(identifier);
			ipv6Map.clear();
			ipv6Map.putAll(ipv6);		
		}
	}
}
