/*
 * Detects a repeated NAS address, port type and port number within a sliding time window. Each
 * bucket in a ring maps a NAS InetAddress to a HashSet of packed port keys. exists searches all
 * buckets and, on a miss, adds the key to the current one. The cleaner thread from startThread
 * calls rotate every second; rotate swaps the next bucket for a fresh map and resizes future sets
 * from the average bucket load. setTTL and rotate share lock, while exists, remove and close
 * synchronize on this object.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class DuplicateNASPortId implements Runnable
{
    static final int DEFAULT_TTL = 5;
    static final int MILLIS_PER_SECOND = 1000;
    static final int CLEANUP_INTERVAL_MS  = MILLIS_PER_SECOND;
    static final int DEFAULT_SET_SIZE = 10;

	SignalValue lock = new SignalValue();
    int ttl;
    int currentIndex;
    Thread cleanerThread;
    int size;
    boolean stopRequested = false;
    boolean closed = false;
    /**
     * buckets[i] holds the data, and synchronizedBuckets[i] wraps the same map and serves as the
     * per-bucket monitor. setTTL and rotate always replace both together.
     */
    HashMap[] buckets;
    Map[] synchronizedBuckets;
    private String name;
    /**
     * Number of keys added to each bucket since it last became current; remove does not decrement
     * it. Only rotate reads it, to compute expectedSetSize.
     */
    int[] bucketCounts;
    int expectedSetSize = DEFAULT_SET_SIZE;
    
    /** Creates a new DuplicateNASPortId object.
     * @param name String that identifies this object in the cleaner
     *             thread's name.
     */
    public DuplicateNASPortId(String name)
    {
        this.name = name;
        setTTL(DEFAULT_TTL);
    }
             
    /** Starts the cleaner thread for removing old values. */
    public final void startThread()
    {
        cleanerThread = new Thread(this, "DuplicateCleaning." + name);
        cleanerThread.start();
    }
        
    /** Changes the TTL of this Duplicate detection object. */
    public final void setTTL(int newTtl)
    {
        if(closed)
            return;
                    
        // If the TTL value is less than or equal to zero then set
        // it to one.
        if(newTtl <= 0)
            newTtl = 1;
        
        ttl = newTtl;
        
        // Convert the TTL to milliseconds and divide it by the
        // cleaner thread wakeup period.
        int newsize = ttl * MILLIS_PER_SECOND / CLEANUP_INTERVAL_MS;
        
        synchronized(lock)
        {
            // If we are increasing the size of our array of Maps then
            // allocate a new larger array and copy our existing Maps
            // into it.
            if(newsize > size)
            {
                HashMap[] newBuckets = new HashMap[newsize];
                Map[] newSynchronizedBuckets = new Map[newsize];

                if(size > 0)
                {
                    System.arraycopy(buckets, 0, newBuckets, 0, size);
                    System.arraycopy(synchronizedBuckets, 0, newSynchronizedBuckets, 0, size);
                }

                for(int i = size; i < newsize; i++)
                {
                    newBuckets[i] = new HashMap();
                    newSynchronizedBuckets[i] = Collections.synchronizedMap(newBuckets[i]);
                }
                
                int[] newBucketCounts = new int[newsize];
                if(size > 0)
                    System.arraycopy(bucketCounts, 0, newBucketCounts, 0, size);

                synchronizedBuckets = newSynchronizedBuckets;
                buckets = newBuckets;
                bucketCounts = newBucketCounts;
            }

            // If we decreased the size of our array then clear the extra
            // Maps so that the old entries can be garbage collected.
            else
            {
                // Shrinking keeps the longer arrays but empties the buckets past newsize and
                // zeroes their counts; loops bounded by size skip them.
                for(int i = newsize; i < size; i++)
                {
                    buckets[i].clear();
                    bucketCounts[i] = 0;
                }
            }

            size = newsize;
            currentIndex = 0;
        }
    }

    /** Determines if the given key has been seen since the last cleanup. */
    public final synchronized boolean exists(NAS nas, int portType, int portNumber)
    {
        if(closed)
            return false;

		InetAddress addr = nas.NASAddress;
		// Packs port type above the low eight bits: type 2 with port 17 gives 512 | 17 = 529.
		// Distinct pairs get distinct keys only while portNumber stays within 0..255.
		Integer key = new Integer( (portType << 8) | portNumber);

        for(int i = 0; i < size; i++)
        {
            if(buckets[i] == null)
                continue;

            synchronized(synchronizedBuckets[i])
            {
				HashSet set = (HashSet)buckets[i].get(addr);
				if(set == null)
					continue;
                
				if(set.contains(key))
                    return true;
			}
        }

        // The key was not found so add it to the current Map. The index is read once, so the key
        // goes into the bucket whose monitor is held.
        int current = currentIndex;
        synchronized(synchronizedBuckets[current])
        {
            HashSet set = (HashSet)buckets[current].get(addr);
			if(set == null)
			{
				// For the first key from this NAS in the current bucket, the set is created with
				// capacity expectedSetSize.
				set = new HashSet(expectedSetSize);
				buckets[current].put(addr, set);
			}

			set.add(key);
			bucketCounts[current]++;
		}
        
        return false;
    }

    /** Removes the key from all Maps. */
    public final synchronized boolean remove(NAS nas, int portType, int portNumber)
    {
        if(closed)
            return false;
        
		InetAddress addr = nas.NASAddress;
		Integer key = new Integer( (portType << 8) | portNumber);

        for(int i = 0; i < size; i++)
        {
            if(buckets[i] == null)
                continue;
                
            synchronized(synchronizedBuckets[i])
            {
				HashSet set = (HashSet)buckets[i].get(addr);
				if(set == null)
					continue;
                
				// Removes the key only from the first bucket that holds it; bucketCounts stays as
				// it was.
				if(set.contains(key))
				{
                    set.remove(key);
					return true;
				}
			}
        }

        return false;
    }

    /** Closes this object, clearing it of any stored keys and stops
     *  the cleaner thread.
     */
    public final synchronized void close()
    {
        stopRequested = true;
        closed = true;
        
        try
        {
            // Requires startThread to have run. The interrupt ends the cleaner's sleep, and the
            // empty catch in run ends the thread, skipping the lines after its loop.
            cleanerThread.interrupt();
            cleanerThread.join();
        }
        catch(InterruptedException e)
        {
        }
        
        // A cleaner that saw stopRequested before the interrupt has already dropped the arrays.
        for(int i = 0; buckets != null && i < size; i++)
        {
            buckets[i].clear();
            buckets[i] = null;
            synchronizedBuckets[i] = null;
        }
        
        size = 0;
        cleanerThread = null;
        lock = null;
        name = null;
    }

    public final void run()
    {
        try
        {
            // Rotate once per cleaner period until asked to stop.
            while(true)
            {
                if(stopRequested)
                    break;

                synchronized(lock)
                {
                    rotate();
                }

                Thread.sleep(CLEANUP_INTERVAL_MS);
            }

            // If we've reached this point then the thread is
            // shutting down.
            closed = true;
			buckets = null;
            synchronizedBuckets = null;
        }
        catch(InterruptedException e)
        {
        }
    }

    /** Replaces the oldest Map of keys with an empty one so that
     *  old entries will no longer prevent the detecting of duplicates.
     */
    final void rotate()
    {
        if(size <= 0)
            return;
            
        int i = (currentIndex + 1) % size;
        
        synchronized(synchronizedBuckets[i])
        {
            currentIndex = i;

			// Size new sets from the average number of keys per bucket.
			int count = 0;
			// i is reused here; currentIndex was already set, so the loop may overwrite it.
			for(i = 0; i < size; i++)
				count += bucketCounts[i];

			// The sum still includes the expiring bucket's count, which is reset only afterwards.
			// Example with size 5 and counts 30, 20, 0, 40 and 10: 100 / 5 = 20, so new sets start
			// at capacity 20, while a sum under 50 gives the floor of 10.
			expectedSetSize = count / size;
			if(expectedSetSize < DEFAULT_SET_SIZE)
				expectedSetSize = DEFAULT_SET_SIZE;

			bucketCounts[currentIndex] = 0;

			// The expiring bucket gets a new map and a new wrapper, so its keys stop matching from
			// the next exists call onward. The wrapper comes last, so an exists that takes it counts
			// its key after the reset above.
			buckets[currentIndex] = new HashMap();
            synchronizedBuckets[currentIndex] = Collections.synchronizedMap(buckets[currentIndex]);
		}
    }
}
