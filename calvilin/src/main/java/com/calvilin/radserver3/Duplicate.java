/*
 * Detects repeated byte-array keys within a sliding time window. Keys are spread over a ring of
 * HashAuthenticator sets, one per second of TTL. exists checks every set and, on a miss, records
 * the key in the current one. A cleaner thread started by startThread calls rotate once a second;
 * rotate clears the next set in the ring and makes it current, so old keys drop out. setTTL and
 * rotate share lock, and close stops the thread and empties the sets.
 */
package com.calvilin.radserver3;

import java.util.Timer;

/** Keeps a map of authenticator values for duplicate detection.
 *  
 *  <BR>
 *  The map is shifted periodically to remove old values.
 */
public class Duplicate implements Runnable
{
    static final int DEFAULT_TTL = 5;
    static final int MILLIS_PER_SECOND = 1000;
    static final int CLEANUP_INTERVAL_MS  = MILLIS_PER_SECOND;
    static final int DEFAULT_SET_SIZE = 10;
    /**
     * Monitor shared by setTTL and the cleaner thread's rotate calls, so resizing and rotating
     * never interleave.
     */
    private Object lock = new Object();
    
    private int ttl;
    private int currentIndex;
    private Thread cleanerThread;
    private int size;
    private boolean stopRequested = false;
    private boolean closed = false;
    private HashAuthenticator[] authenticators;
    private Timer timer;
    private String name;
    
    /** Creates a new Duplicate object.
     * @param name String that identifies this Duplicate object in the cleaner
     *             thread's name.
     */
    public Duplicate(String name)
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
        // it to the class default.
        if(newTtl <= 0)
            newTtl = DEFAULT_TTL;
        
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
                HashAuthenticator[] newAuth = new HashAuthenticator[newsize];
                // On the first call, from the constructor, size is 0 and authenticators is null,
                // so nothing is copied.
                if(size > 0)
                    System.arraycopy(authenticators, 0, newAuth, 0, size);

                for(int i = size; i < newsize; i++)
                    newAuth[i] = new HashAuthenticator();
                
                authenticators = newAuth;
            }

            // If we decreased the size of our array then clear the extra
            // Maps so that the old entries can be garbage collected.
            else
            {
                // Shrinking keeps the longer array and only swaps the sets past newsize for empty
                // ones; loops bounded by size never reach them.
                for(int i = newsize; i < size; i++)
                    authenticators[i] = new HashAuthenticator();
            }

            size = newsize;
            // Restarting at index 0 keeps currentIndex below the new size.
            currentIndex = 0;
        }
    }

    /** Determines if the given key has been seen since the last cleanup. */
    public final synchronized boolean exists( byte[] k )
    {
        if(closed)
            return false;

        // Checks every set in the ring, locking each one so a concurrent rotate cannot clear it
        // mid-lookup; a hit returns true without recording the key again.
        for(int i = 0; i < size; i++)
        {
            if(authenticators[i] == null)
                continue;

            synchronized(authenticators[i])
            {
                if(authenticators[i] == null)
                    continue;
                
                if(authenticators[i].contains(k))
                    return true;
            }
        }

        // The key was not found so add it to the current Map. The index is read once, so the key
        // goes into the set whose monitor is held.
        int current = currentIndex;
        synchronized(authenticators[current])
        {
            HashAuthenticator newauth = authenticators[current];
            if(newauth == null)
                newauth = authenticators[current] = new HashAuthenticator();
        
            newauth.add(k);
        }
        
        return false;
    }

    /** Removes the key from all Maps. */
    public final synchronized boolean remove(byte[] k)
    {
        if(closed)
            return false;
        
        for(int i = 0; i < size; i++)
        {
            if(authenticators[i] == null)
                continue;
                
            synchronized(authenticators[i])
            {
                if(authenticators[i] == null)
                    continue;
                
                // Stops at the first set whose remove reports success.
                if(authenticators[i].remove(k))
                    return true;
            }
        }

        return false;
    }

    /** Closes this object, clearing it of any stored keys and stops
     *  the cleaner thread.
     */
    public final synchronized void close()
    {
        // startThread must have run before close, since close interrupts and joins cleanerThread.
        // close waits for a running exists or remove, and setting closed first makes later calls
        // of exists, remove and setTTL return early.
        stopRequested = true;
        closed = true;
        
        try
        {
            cleanerThread.interrupt();
            cleanerThread.join();
        }
        catch(InterruptedException e)
        {
        }
        
        // A cleaner that saw stopRequested before the interrupt has already dropped the array.
        for(int i = 0; authenticators != null && i < size; i++)
        {
            authenticators[i].clear();
            authenticators[i] = null;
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

                // The interrupt from close ends this sleep with InterruptedException. The catch
                // then sets stopRequested, and the lines after the loop are skipped on that path.
                Thread.sleep(CLEANUP_INTERVAL_MS);
            }

            // If we've reached this point then the thread is
            // shutting down.
            closed = true;
            authenticators = null;
        }
        catch(Throwable t)
        {
            stopRequested = true;
        }
    }

    /** Removes the oldest Map of keys from the array of Maps so that
     *  old entries will no longer prevent the detecting of duplicates.
     */
    final void rotate()
    {
        if(size <= 0)
            return;
            
        // Example with size 5 and currentIndex 4: i becomes 0, and set 0 is cleared and becomes
        // current. A key stored in a set is cleared on the fifth rotation after it, so it is
        // remembered for between four and five seconds.
        int i = (currentIndex + 1) % size;
        
        synchronized(authenticators[i])
        {
            authenticators[i].clear();
            currentIndex = i;
        }
    }
}
