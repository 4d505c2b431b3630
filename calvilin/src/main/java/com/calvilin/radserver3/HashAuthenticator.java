/*
 * Keeps a set of 16-byte values, each split into two longs, in an open-addressed table searched by
 * double hashing. Callers pass byte arrays: toLongs packs them for insert and probe, and toBytes
 * unpacks them for the iterator. tableSize, primaryTable, overflowTable, the two counts and
 * growthStage form one state machine that insert drives: fill the primary table, then an overflow
 * table of the same size, then rehash both into a table about twice as large. Lookups search the
 * primary table first and the overflow table second.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.StackTrace;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 
 * Hash table of 16-byte keys held as pairs of longs, using double hashing
 * with an overflow table.
 * 
 */

public final class HashAuthenticator {
    /**
     * Prime slot count shared by both tables; every hash and probe step is reduced modulo it, so
     * changing it without rebuilding the tables leaves entries at unreachable slots.
     */
    private int             tableSize;
    private long[][]        primaryTable;
    private long[][]        overflowTable;
    /**
     * insert increments primaryCount for whichever table it fills; once the overflow table exists,
     * overflowCount holds tableSize and primaryCount restarts at zero to count overflow entries.
     */
    private int             primaryCount;
    private int             overflowCount;
    /**
     * Entries marked removed by remove; they still fill their slots, so size subtracts them.
     */
    private int             removedCount;
    /**
     * 0 inserts into the primary table, 1 creates the overflow table, 2 inserts into it, 3
     * rehashes; any other value makes insert return -2.
     */
    private int             growthStage;

    private static final int DEFAULT_CAPACITY = 50;
    private static final int NOT_FOUND        = -1;

    /**
     * Requested capacity, read only by initTables; rehash enlarges tableSize without updating it.
     */
    int                     capacity;

    /**
     * 
     * Constructor with default capacity
     * 
     */

    public HashAuthenticator() {
        capacity = DEFAULT_CAPACITY;
        initTables();
    }

    /**
     * 
     * Constructor with initial capacity
     * 
     */

    public HashAuthenticator(int capacity) {
        this.capacity = capacity;
        initTables();
    }

    /**
     * 
     * Initializes and clears all tables
     * 
     */

    private synchronized final void initTables() {
        // nextPrime returns the first prime strictly above capacity, so 50 gives 53; a prime size
        // lets every secondary step from 1 to tableSize-1 reach all slots.
        tableSize = nextPrime(capacity);
        primaryTable = new long[tableSize][];
        overflowCount = 0;
        primaryCount = 0;
        removedCount = 0;
        overflowTable = null;
        growthStage = 0;
    }

    /**
     * 
     * Add a hash entry
     * 
     */

    public final boolean add(Object o) {
        // toLongs needs a byte[] of at least 16 bytes; insert returns -1 for a duplicate, so add
        // reports false when the value was already present.
        long[] entry = toLongs(o);
        return insert(entry) >= 0;
    }

    /**
     * 
     * Clear current hash table
     * 
     */

    public synchronized final void clear() {
        // Keeps the current table length, unlike clear(int), which reallocates at a new prime
        // size.
        Arrays.fill(primaryTable, null);
        overflowTable = null;
        overflowCount = 0;
        primaryCount = 0;
        removedCount = 0;
        growthStage = 0;
    }

    /**
     * 
     * Clear current hash table and set a new capacity
     * 
     */

    public final void clear(int capacity) {
        this.capacity = capacity;
        initTables();
    }

    /**
     * 
     * Check this hashtable contains the object
     * 
     */

    public final boolean contains(Object o) {
        long[] entry = toLongs(o);
        // Probe length: while no overflow table exists this is the number of stored entries;
        // afterwards overflowCount equals tableSize, so the whole primary table is walked.
        int primLength = overflowCount == 0 ? primaryCount : overflowCount;
        int index = probe(entry, primaryTable, primLength);
        if (index < 0 && overflowTable != null) {
            // The overflow table is walked for as many steps as it has entries, which primaryCount
            // counts in that stage.
            index = probe(entry, overflowTable, primaryCount);
        }
        return index >= 0;
    }

    /**
     * Same search as contains, but returns the slot: a primary hit as its index, an overflow hit
     * at slot k as -2 - k so remove can tell which table to touch, and NOT_FOUND for a miss.
     */
    private int lookupIndex(Object o) {
        long[] entry = toLongs(o);
        int primLength = overflowCount == 0 ? primaryCount : overflowCount;
        int index = probe(entry, primaryTable, primLength);
        if (index < 0 && overflowTable != null) {
            index = -2 - probe(entry, overflowTable, primaryCount);
        }
        return index;
    }

    /**
     * 
     * Check whether this hash table is empty
     * 
     */

    public final boolean isEmpty() {
        return size() == 0;
    }

    /**
     * 
     * Iterator view for the hash table
     * 
     */

    public final Iterator iterator() {
        return new Iterator() {
            int        index   = 0;
            int        visited = 0;
            // Item count is taken once when the iterator is made; hasNext compares against this
            // snapshot, not the live size.
            int        total   = size();
            Object     current = null;

            public boolean hasNext() {
                return visited < total;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more items.");
                }

                // Indexes below tableSize are primary slots; higher ones address the overflow
                // table at index - tableSize. Empty and removed slots are skipped.
                while (index < 2 * tableSize) {
                    long[][] table = index < tableSize ? primaryTable : overflowTable;
                    if (table == null) {
                        break;
                    }
                    long[] entry = table[index++ % tableSize];
                    if (entry != null && entry[0] != -1) {
                        visited++;
                        current = toBytes(entry);
                        return current;
                    }
                }
                throw new NoSuchElementException("No more items.");

            }

            public void remove() throws UnsupportedOperationException {
                // Removes the value last returned by next, through the same lookup as
                // remove(Object).
                removeQuietly(current);
            }
        };
    };

    /**
     * 
     * 'Quietly' remove the object from this hash table
     * 
     */

    private void removeQuietly(Object o) {
        remove(o);
    }

    /**
     * 
     * Remove the object from this hash table
     * 
     */

    public final boolean remove(Object o) {
        int index = lookupIndex(o);

        if (index == NOT_FOUND) {
            return false; // Wasn't in the table anyway
        } else if (index >= 0) {
            // The entry is not unlinked: its first long is set to -1, so the slot stays non-null
            // and later probes keep walking past it; both counts, which bound the probes, are left
            // unchanged and removedCount takes the entry out of size.
            primaryTable[index][0] = -1; // Primary table
        } else {
            // Overflow
            overflowTable[-2 - index][0] = -1;
        }

        removedCount++;
        return true;
    }

    /**
     * 
     * Returns size of hash table
     * 
     */

    public final int size() {
        return primaryCount + overflowCount - removedCount;
    }

    /**
     * 
     * Check the collection is wholly contained within this collection
     * 
     */

    public final boolean containsAll(Collection collection) {
        // Each element goes through toLongs, so it must be a byte[] of at least 16 bytes; the loop
        // stops at the first element not found.
        for (Iterator I = collection.iterator(); I.hasNext();) {
            if (!contains(I.next()))
                return false;
        }
        return true;
    }

    /**
     * 
     * Add all elements to this collection
     * 
     */

    public final boolean addAll(Collection collection) {
        // True if at least one element was new; duplicates are skipped without error.
        boolean changed = false;
        for (Iterator I = collection.iterator(); I.hasNext();) {
            if (add(I.next())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 
     * Empty operation - cannot remove from collection
     * 
     */

    public final boolean removeAll(Collection collection) {
        return false;
    }

    /**
     * 
     * Empty operation - cannot do
     * 
     */

    public final boolean retainAll(Collection collection) {
        return false;
    }

    /**
     * 
     * Convert to array representation
     * 
     */

    public final Object[] toArray() {
        Object[] array = new Object[size()];
        int i = 0;
        for (Iterator I = this.iterator(); I.hasNext();) {
            array[i++] = I.next();
        }
        return array;
    }

    /**
     * 
     * Convert to array representation
     * 
     */

    public final Object[] toArray(Object[] o) {
        // The argument is not read; the result is always a new byte[][] of size() filled from
        // toArray.
        Object[] array = toArray();
        byte[][] bytes = new byte[array.length][];

        System.arraycopy(array, 0, bytes, 0, array.length);

        return bytes;
    }

    /**
     * 
     * Convert long array to data-bytes
     * 
     */

    private final byte[] toBytes(long[] longs) {
        // Inverse of toLongs: writes each long most significant byte first, so longs {1, 0} give
        // 16 bytes whose only nonzero byte is bytes[7] = 1.
        byte bytes[] = new byte[16];
        long l = longs[0];

        bytes[0] = (byte) (l >>> 56);
        bytes[1] = (byte) (l >>> 48);
        bytes[2] = (byte) (l >>> 40);
        bytes[3] = (byte) (l >>> 32);
        bytes[4] = (byte) (l >>> 24);
        bytes[5] = (byte) (l >>> 16);
        bytes[6] = (byte) (l >>> 8);
        bytes[7] = (byte) (l);

        l = longs[1];

        bytes[8] = (byte) (l >>> 56);
        bytes[9] = (byte) (l >>> 48);
        bytes[10] = (byte) (l >>> 40);
        bytes[11] = (byte) (l >>> 32);
        bytes[12] = (byte) (l >>> 24);
        bytes[13] = (byte) (l >>> 16);
        bytes[14] = (byte) (l >>> 8);
        bytes[15] = (byte) (l);

        return bytes;
    }

    /**
     * 
     * Get first hash primary of the two long array
     *
     * Note that you must take care to ensure a good hash function so as to bind
     * your performance to a reasonable level. Once the probe length is bound to
     * the div-ideal level you are in the order O(n) for this procedure at which
     * time the performance of a list is better.
     * 
     */

    private final int primaryHash(long[] longs) {
        long l = longs[0];

        // Mixes the second long, offset by a fixed constant, into the first; secondaryHash uses a
        // different constant and shift, so the two hashes of one key differ.
        l = l ^ (longs[1] + 0x908b0f21L);
        // Folds 64 bits into an int by XOR of the upper and lower halves.
        int h = (int) (l ^ (l >> 32));
        // Java's % keeps the sign of h, so the result lies in -(tableSize-1)..tableSize-1; the abs
        // below maps it to 0..tableSize-1, e.g. -7 % 53 = -7, which becomes 7.
        h %= tableSize;

        if (h < 0) {
            h = Math.abs(h);
        }

        return h;
    }

    /**
     * 
     * Get second hash primary of the two long array
     *
     * Note that you must take care to ensure a good hash function so as to bind
     * your performance to a reasonable level. Once the probe length is bound to
     * the div-ideal level you are in the order O(n) for this procedure at which
     * time the performance of a list is better.
     * 
     */

    private final int secondaryHash(long[] longs) {
        long l = longs[0];

        l = l ^ (longs[1] + 0x908b0f23L);
        // Unsigned shift by 35, where primaryHash uses a signed shift by 32.
        int h = (int) (l ^ (l >>> 35));
        h %= tableSize;

        if (h < 0) {
            h = Math.abs(h);
        } else if (h == 0) {
            h++;
        }

        return h;
    }

    /**
     * 
     * Get next prime in sequence. This code is a rather old-fashioned method
     * using a sqrt loop. Should only be used on small tables as better 
     * improved versions exist when working on larger data structures.
     * 
     */

    private final int nextPrime(int i) {
        // Trial division by primes only, with j running 2, 3, 5, 7 and on through recursion. For i
        // = 50: 51 divides by 3 and 52 by 2; 53 survives 2, 3, 5 and 7 (49 <= 53), then j = 11
        // gives 121 > 53, so 53 is returned.
        int candidate = i + 1;

        while (true) {
            int j = 2;
            while (true) {
                if (candidate % j == 0) {
                    candidate++;
                    break;
                }

                // No divisor up to the square root was found, so candidate is prime.
                if (j * j > candidate) {
                    return candidate;
                }

                j = nextPrime(j);
            }
        }
    }

    /**
     * 
     * Convert entry to long representation
     * 
     */

    private final long[] toLongs(Object o) {
        // Throws ClassCastException for anything but a byte[] and ArrayIndexOutOfBoundsException
        // below 16 bytes; bytes past 16 are ignored.
        byte[] bytes = (byte[]) o;
        // Bytes 0-7 become l1 and bytes 8-15 become l2, most significant first; masking with 0xFF
        // stops negative bytes from sign-extending into higher bits.
        long l1 = (bytes[0] & 0xFF);
        l1 <<= 56;
        l1 |= (bytes[1] & 0xFFL) << 48;
        l1 |= (bytes[2] & 0xFFL) << 40;
        l1 |= (bytes[3] & 0xFFL) << 32;
        l1 |= (bytes[4] & 0xFFL) << 24;
        l1 |= (bytes[5] & 0xFFL) << 16;
        l1 |= (bytes[6] & 0xFFL) << 8;
        l1 |= (bytes[7] & 0xFF);

        long l2 = (bytes[8] & 0xFF);
        l2 <<= 56;
        l2 |= (bytes[9] & 0xFFL) << 48;
        l2 |= (bytes[10] & 0xFFL) << 40;
        l2 |= (bytes[11] & 0xFFL) << 32;
        l2 |= (bytes[12] & 0xFFL) << 24;
        l2 |= (bytes[13] & 0xFFL) << 16;
        l2 |= (bytes[14] & 0xFFL) << 8;
        l2 |= (bytes[15] & 0xFF);

        return new long[] { l1, l2 };
    }

    /**
     *
     * Probe for existence of entry within a given hash table.
     *
     * -1 is returned when the entry is not found, otherwise the index of the
     * entry within the table.
     *
     */

    private final int probe(long[] longs, long[][] table, int primLength) {
        int primary = primaryHash(longs);
        int secondary = secondaryHash(longs);
        int idx = primary;
        // Last slot of a chain of primLength positions primary, primary+secondary, and so on,
        // modulo tableSize. With tableSize 53, primary 10, secondary 5 and primLength 3, last =
        // 20, so slots 10, 15 and 20 are examined.
        int last = (primary + (primLength - 1) * secondary) % tableSize;

        while (idx != last) {
            // An empty slot ends the chain, because insert always fills the first empty slot on a
            // key's chain.
            if (table[idx] == null ||
                (table[idx][0] == longs[0] && table[idx][1] == longs[1])) {
                break;
            } else {
                idx = (idx + secondary) % tableSize;
            }
        }

        // The loop also stops at last without testing it, so the slot is checked here; a full
        // chain with no match yields -1.
        if (table[idx] == null) {
            return -1;
        } else if (table[idx][0] == longs[0] && table[idx][1] == longs[1]) {
            return idx;
        }

        return -1;
    }

    /**
     * 
     * Insert entry into table (scary small state machine)
     *
     * NOTE : Must hold lock on "this"
     * 
     */

    private synchronized final int insert(long[] longs) {
        int idx;
        long[][] b = null;
        int primary = primaryHash(longs);
        int secondary = secondaryHash(longs);
        int last;

        // Each stage either stores into a table or changes state and calls insert again; the
        // recursion ends once a stage 0 or 2 pass finds an empty slot or an equal key.
        switch (growthStage) {
        case 0:
            idx = primary;
            // Insertion walks a full chain of tableSize positions, visiting every slot before it
            // treats the table as full.
            last = (primary + (tableSize - 1) * secondary) % tableSize;
            b = primaryTable;
            if (b == null) {
                System.out.println("b = ht");
            }
            break;
        case 1:

            // The overflow table has the same prime size, so the same two hashes address it.
            overflowTable = new long[tableSize][];
            // From here overflowCount stands for the full primary table and primaryCount counts
            // overflow entries; contains and lookupIndex take their probe lengths from these
            // values.
            overflowCount = tableSize;
            primaryCount = 0;

            growthStage++;

            return insert(longs);

        case 2:
            // The primary table is full: a key already there is a duplicate too.
            if (probe(longs, primaryTable, overflowCount) >= 0) {
                return -1;
            }
            idx = primary;
            last = (primary + (tableSize - 1) * secondary) % tableSize;
            b = overflowTable;

            if (b == null) {
                System.out.println("b = htO");
            }
            break;

        case 3:
            // rehash resets growthStage to 0, so the retried insert goes into the new, larger
            // primary table.
            b = rehash();

            if (b == null) {
                System.out.println("b = coalesce()");
            }

            return insert(longs);

        default:
            b = primaryTable;
            System.out.println("HashAuthenticator: Internal tableFul state error.");
            return -2;
        }

        if (b == null) {
            System.out.println("b is null");

            System.out.println(new StackTrace().getStackTrace());
        }

        // Stops at the first empty slot or an equal key; otherwise steps by secondary until the
        // chain's last slot.
        while (idx != last) {
            if (b[idx] == null ||
                (b[idx][0] == longs[0] && b[idx][1] == longs[1])) {
                break;
            } else {
                idx = (idx + secondary) % tableSize;
            }
        }

        if (b[idx] == null) {
            b[idx] = longs;
            primaryCount++;
            return idx;
        } else if (b[idx][0] == longs[0] && b[idx][1] == longs[1]) {
            // Already present: -1 tells add that nothing changed.
            return -1;
        }

        // The chain is full with no empty slot, so the code moves to the next stage (0 to 1 builds
        // the overflow table, 2 to 3 rehashes) and retries.
        growthStage++;
        return insert(longs);
    }

    /**
     * 
     * Re-hash primary and overflow tables into a larger primary table
     * 
     */

    private final long[][] rehash() {
        // References to both old tables are kept here because the fields are replaced next, and
        // insert writes through the fields.
        long[][] oldTable = primaryTable;
        long[][] oldOverflow = overflowTable;
        int prevSize = tableSize;

        // The new size is the first prime above twice the old one, e.g. 53 becomes 107.
        tableSize = nextPrime(tableSize * 2);
        primaryTable = new long[tableSize][];
        growthStage = 0;
        overflowCount = 0;
        primaryCount = 0;
        removedCount = 0;

        // With growthStage at 0, every live old entry from both tables is reinserted into the new
        // primary table, which has more slots than the two old tables together.
        for (int i = 0; i < prevSize; i++) {
            if (oldTable[i] != null && oldTable[i][0] != -1) {
                insert(oldTable[i]);
            }
            if (oldOverflow[i] != null && oldOverflow[i][0] != -1) {
                insert(oldOverflow[i]);
            }
        }
        // Dropped after copying, so lookups no longer search the old overflow slots.
        overflowTable = null;
        return primaryTable;
    }

    /**
     * 
     * String representation of table
     * 
     */

    public final String toString() {
        // Reports total slots: tableSize, or twice that when the overflow table exists.
        int slotCount = overflowTable == null ? tableSize : 2 * tableSize;
        StringBuffer b = new StringBuffer("HashAuthenticator: elements: " +
                                          size() + " Capacity: " +
                                          slotCount + "\n");

        for (int i = 0; i < primaryTable.length; i++) {
            if (primaryTable[i] == null) {
                b.append(i).append(": ").append("Empty");
            } else {
                b.append(i).append(": ").append(toHex(primaryTable[i]));
            }
            b.append('\n');
        }

        if (overflowTable != null) {
            b.append("OverFlow\n");
            // Overflow rows are numbered on from the primary rows, starting at primaryTable.length
            // + 1.
            int j = primaryTable.length + 1;

            for (int i = 0; i < overflowTable.length; i++) {
                if (overflowTable[i] == null) {
                    b.append(i + j).append(": ").append("Empty");
                } else {
                    b.append(i + j).append(": ")
                        .append(toHex(overflowTable[i]));
                }
                b.append('\n');
            }
        }

        return b.toString();

    }

    private final String toHex(long[] longs) {
        StringBuffer b = new StringBuffer();

        // Long.toHexString drops leading zeros, so each half is left-padded to 16 digits; 0xAB
        // prints as 00000000000000ab.
        String s = Long.toHexString(longs[0]);

        for (int i = 16; i > s.length(); i--) {
            b.append("0");
        }

        b.append(s);

        s = Long.toHexString(longs[1]);

        for (int i = 16; i > s.length(); i--) {
            b.append("0");
        }

        b.append(s);

        return b.toString();
    }
}
