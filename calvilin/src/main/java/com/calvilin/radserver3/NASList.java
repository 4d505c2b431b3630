/*
 * Keeps the server's RADIUS clients in a map from InetAddress to NAS, with a reference count per
 * address, so repeated adds share one entry and only the last release removes it. Add, release,
 * clear and replace each fire an Observable event by constructing a Changes object, which marks
 * the list changed and notifies observers at once. Observers therefore run on the calling thread,
 * and for the synchronized methods they run while the list's monitor is held. Entries must pass
 * NAS.verify before they are stored.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Implements a NAS list with RADIUS administrative logic.
 * <p>
 * 
 * Each NAS added has a reference counter. Adding an address that already
 * exists bumps its count; releasing it decrements the count and the entry is
 * removed when the count reaches zero.
 * <p>
 * 
 * RADIUS clients are uniquely identified by their IP address. The client is
 * given a <i>secret</i> so that packets can be verified.
 * <p>
 * Observers are notified of changes with a {@link Changes} object.
 */
public final class NASList extends Observable
{
	/**
	 * Single map operations are atomic. Iterating it requires holding the map's own lock, which is
	 * why toString takes it.
	 */
	private Map	nasMap	= Collections.synchronizedMap( new HashMap() );	// Host/NAS

	/**
	 * Private add modes: ADD_WITH_EVENT sends ADDED for a new entry, and ADD_SILENT sends nothing.
	 */
	private static final int ADD_WITH_EVENT = 1;
	private static final int ADD_SILENT = 2;

	/** Event type. The list was cleared. */
	public static final int CLEARED = 1;
	/** Event type. A new entry was added. */
	public static final int ADDED = 2;
	/** Event type. The list was replaced with the contents of the given NAS[]. */
	public static final int REPLACED = 3;
	/** Event type. An entry was removed. */
	public static final int REMOVED = 4;

	/** Change event. Carries the event type and the affected entries. */
	public static class Changes
	{
		protected int	type;
		protected NAS[]	nasList;

		/**
		 * Building a Changes object is what fires the event. Observers never see a null list,
		 * because null becomes an empty array.
		 */
		private Changes( NASList nasList, int type, NAS[] list )
		{
			this.type = type;
			if ( list == null )
				list = new NAS[0];
			this.nasList = list;
			// setChanged is protected in Observable, and without it notifyObservers would skip
			// every observer.
			NASList.markChanged( nasList );
			nasList.notifyObservers( this );
		}

		public final int getType()
		{
			return type;
		}

		public final NAS[] getList()
		{
			return nasList;
		}
	};

	protected NASList()
	{
		/* Only create one. */
	}

	/**
	 * Adds the specified entry to the list.
	 * <p>
	 * The list does not contain duplicate NAS entries based on IP address.
	 * <p>
	 * Duplicates are counted so that multiple RADIUSSessions can use the NAS.
	 * 
	 * @param entry
	 *            NAS entry to add to the list.
	 * @return true if successfuly added or already exists.
	 * @exception RADIUSServerException
	 *                Field data was null (invalid).
	 */
	protected final boolean addNAS( NAS entry ) throws RADIUSServerException
	{
		return addNASWithNotify( entry, ADD_WITH_EVENT );
	}

	/**
	 * Adds the specified NAS entry to the NAS list.
	 * <p>
	 * If the NAS is already present its reference count is bumped.
	 * 
	 * @param entry
	 *            The NAS object to add.
	 * @param addMode
	 *            If ADD_WITH_EVENT an ADDED event is sent for a new entry.
	 * @return <b>true</b> if the NAS was successfuly added.
	 */
	private final synchronized boolean addNASWithNotify( NAS entry, int addMode )
			throws RADIUSServerException
	{
		NAS existing;

		// Maybe it already exists
		synchronized ( nasMap )
		{
			// Lookup is by address only. If another secret is given for a known address, only the
			// stored entry's count rises and the new object is discarded.
			existing = (NAS) nasMap.get( entry.NASAddress );
			if ( existing != null )
			{
				existing.refCount++;
				return true;
			}
		} // Work outside the map lock; the list's monitor, which release takes too, stays held.
		// The count is set before verify. An entry that fails verify is never stored, because
		// verify throws before the put.
		entry.refCount = 1;
		if ( entry.getIdentifier() == null )
			entry.NASIdentifier = ""; // Optional
		entry.verify();
		// Keyed by IP address.
		nasMap.put( entry.NASAddress, entry );
		// ADDED fires only for a new address, never when an existing count is raised.
		if ( addMode == ADD_WITH_EVENT )
			new Changes( this, ADDED, new NAS[] {
				entry
			} );
		return true;
	}

	/**
	 * Retrieves the element by its IP address.
	 * 
	 * @return Reference to the NAS object or null if not found.
	 */
	protected final NAS getNAS( InetAddress IPAddress )
	{
		return (NAS) nasMap.get( IPAddress );
	}

	/**
	 * Releases the specified NAS entry. The reference count is decremented.
	 * If the count reaches zero the entry is removed from the NAS list and a
	 * REMOVED event is sent.
	 * 
	 * @param IPAddress
	 *            Address of the NAS entry to release.
	 */
	protected final synchronized void releaseNAS( InetAddress IPAddress )
	{
		final NAS entry = (NAS) nasMap.get( IPAddress );
		if ( entry == null )
			return;
		// Example: an address added twice has count 2. The first release leaves it at 1 and keeps
		// it; the second brings it to 0, removes it and sends REMOVED. An unknown address is
		// ignored.
		if ( --entry.refCount == 0 )
		{
			nasMap.remove( IPAddress );
			new Changes( this, REMOVED, new NAS[] {
				entry
			} );
		}
	}

	/**
	 * Removes the specified NAS entry from the NAS list, if the NAS reference
	 * count is nonzero it remains. See releaseNAS().
	 * 
	 * @param entry
	 *            NAS entry to remove.
	 */
	protected final synchronized void removeNAS( NAS entry )
	{
		// Releases by address, so any NAS object with the same address lowers the stored entry's
		// count.
		releaseNAS( entry.NASAddress );
	}

	/**
	 * Tests if the address exists.
	 * 
	 * @param IPAddress
	 *            The NAS IP address to test.
	 * @return <b>true</b> if the IP address exists in the NAS list.
	 */
	protected final synchronized boolean containsNAS( InetAddress IPAddress )
	{
		return nasMap.containsKey( IPAddress );
	}

	/**
	 * Locates a NAS entry by its hash.
	 * 
	 * @param NASHash
	 *            The hash code of the NAS object.
	 * @return The NAS specified by its hash or null if not found.
	 */
	protected final synchronized NAS findNASByHash( final int NASHash )
	{
		// Linear scan comparing NAS.hashCode, which is address hash XOR secret hash. If two
		// entries share a value, the first one the iterator reaches is returned.
		int hash;
		NAS result;

		final Set set = nasMap.entrySet();
		for ( Iterator i = set.iterator(); i.hasNext(); )
		{
			result = (NAS) ( (Map.Entry) i.next() ).getValue();
			hash = result.hashCode();
			if ( hash == NASHash )
				return result;
		}
		return null;
	}

	/**
	 * Removes all entries and sends a CLEARED event.
	 */
	protected final synchronized void clearNAS()
	{
		// Drops every entry regardless of its count and sends one CLEARED event with an empty
		// list, not a REMOVED event per entry.
		nasMap.clear();
		new Changes( this, CLEARED, null );
	}

	/**
	 * Gets the current contents of the NAS list.
	 * 
	 * @return Array reflecting the current NAS table.
	 */
	protected final synchronized NAS[] getAllNAS()
	{
		// Copies the values into a new array; map iteration order decides the order.
		final ArrayList list = new ArrayList( 10 );
		final Set set = nasMap.entrySet();

		for ( Iterator i = set.iterator(); i.hasNext(); )
			list.add( ( (Map.Entry) i.next() ).getValue() );

		final NAS[] a = new NAS[list.size()];
		final Object[] o = list.toArray();

		for ( int i = 0; i < a.length; i++ )
			a[i] = (NAS) o[i];
		return a;
	}

	/**
	 * Gets the number of entries in the NAS list.
	 * 
	 * @return int The number of current NAS entries.
	 */
	protected final int getNASCount()
	{
		// Counts distinct addresses, not references.
		return nasMap.size();
	}

	/**
	 * Thread safe method that replaces the existing NAS list with a new list.
	 * <p>
	 * The list is cleared, then each NAS object is verified and added,
	 * silently. If verification of an entry fails an exception is thrown.
	 * <p>
	 * Afterwards a REPLACED event is sent with the new list.
	 * 
	 * @param replacedList
	 *            An array of NAS entries to add to the list.
	 * @return boolean <b>true</b> if there were no errors.
	 * @exception RADIUSServerException
	 *                Occurred during add.
	 */
	protected final synchronized boolean replaceAllNAS( NAS[] replacedList )
			throws RADIUSServerException
	{
		// Reference counts restart from the given array. A duplicate address in it raises the
		// first entry's count. If an entry fails verify, the exception leaves the list holding
		// only the entries before it, and no REPLACED event is sent.
		boolean success = true;

		nasMap.clear();
		for ( int i = 0; i < replacedList.length; i++ )
		{
			replacedList[i].verify();
			if ( !addNASWithNotify( replacedList[i], ADD_SILENT ) )
				success = false;
		}
		// Observers get the caller's array as given, duplicates included.
		new Changes( this, REPLACED, replacedList );
		return success;
	}

	/**
	 * Returns a printable version of the NAS list.
	 * 
	 * @return String representation of the NAS List.
	 */
	public final String toString()
	{
		final StringBuffer sb = new StringBuffer();

		// Held for the whole loop so that iteration sees a stable map.
		synchronized ( nasMap )
		{
			NAS entry;
			int i = 0;
			final Set set = nasMap.entrySet();
			sb.append( "NAS List:\n" );
			for ( Iterator it = set.iterator(); it.hasNext(); )
			{
				entry = (NAS) ( (Map.Entry) it.next() ).getValue();
				sb.append( "  " ).append( entry ).append( '\n' );
				i++;
			}
			sb.append( i ).append( " NAS entries.\n" );
		}

		return sb.toString();
	}

	/** Convenience method to avoid exposing the setChanged method */
	static void markChanged( NASList list )
	{
		list.setChanged();
	}
}
