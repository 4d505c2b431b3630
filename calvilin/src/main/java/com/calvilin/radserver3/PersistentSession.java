/*
 * Stores session values under int keys in a ring of buckets, one per second, so that entries
 * expire on their own after about the TTL. put always writes into the current bucket. The cleaner
 * thread started by startThread calls rotateBucket once per second; each call advances
 * currentBucket and clears the bucket it moves into, dropping whatever was written there one full
 * ring earlier. get and remove scan every bucket, each under that bucket's monitor, while setTTL
 * and the rotation share the lock object. close stops the thread and discards the buckets; after
 * that get throws and put and remove do nothing.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.IntMap;
import com.calvilin.radserver3.radutil.RadRand;

import java.util.Collections;
import java.util.Map;

/**
 * Manages session key-value pairs.  Like the java.util.Map but designed
 * for expiring values.
 * <p>
 * An internal thread is used to age the session entries.  Since
 * a Thread is used, you should make sure to call the close() method when
 * you are finished with it to exit the thread.
 */
@SuppressWarnings("unchecked")
public final class PersistentSession implements Runnable {   
  /** Sets the default TTL (seconds) all new session entries expire in. */
  private static final int DEFAULT_TTL = 30;

  /** The thread cleaning interval in milliseconds. */
  private static final int CLEANUP_INTERVAL_MS = 1000;

  /** The number of milliseconds per time unit. */
  private static final int TTL_UNIT_MS = 1000;

  /** The thread that handles cleaning this object. */
  private Thread cleanerThread;
  /** If true, exit as soon as possible. */
  private boolean stopRequested = false;
  /** If true, this object is done. */
  private boolean disabled = false;

  /** Used to protect rotating the buckets. */
  SignalValue lock = new SignalValue();

  /** The current TTL in seconds. */
  private int ttl;
  /** The bucket being written using put(). */
  private int currentBucket;
  /** The number of buckets currently active. */
  private int bucketCount;
  /**
   * buckets holds the raw IntMaps. syncBuckets holds a synchronized wrapper at the same index, and
   * this class uses it only as the monitor that guards the matching raw map.
   */
  private IntMap[] buckets;
  private Map[] syncBuckets;
  private String name;
  /**
   * getKey hands out this value and then increments it. It starts at a random value and wraps from
   * Integer.MAX_VALUE to Integer.MIN_VALUE.
   */
  private int nextKey;

  public PersistentSession(String name)
  {
    this.name = name;
    setTTL(DEFAULT_TTL);
    // Start the keys at a random value.
    nextKey = RadRand.nextInt();
  }  // end PersistentSession(String)


  /**
   * The session cleaning thread is a non-deamonic thread.  It must be
   * explicitly stopped when the VM it is running in should exit.
   */
  public final void startThread()
  {
    cleanerThread = new Thread(this, "Cleaning."+name);
    cleanerThread.start();
  }  // end startThread()


  /** Adjusts the TTL (seconds).  Values below one second are treated */
  /** as one second. */
  public final void setTTL(int ttl_seconds)
  {
    // Ignore this request if we are disable.
    if (disabled) return;

    if (ttl_seconds <= 0) ttl_seconds = 1;

    ttl = ttl_seconds;
    // There is one bucket per cleanup interval of the TTL. With the default 30 seconds this is
    // 30*1000/1000 = 30 buckets, so an entry lasts about 30 rotations before its bucket is cleared
    // again.
    int newBucketCount = (ttl*TTL_UNIT_MS/CLEANUP_INTERVAL_MS);
    // Expand the session map if needed.
    synchronized(lock) {
      // Growing copies the existing buckets and their entries. Shrinking keeps the larger arrays
      // but clears the tail buckets and stops counting them, so entries held there are lost.
      if (newBucketCount > bucketCount) {
        IntMap[] newBuckets = new IntMap[newBucketCount];
        Map[] newSyncBuckets = new Map[newBucketCount];
        // Copy the old buckets if any.
        if (bucketCount > 0) {
          System.arraycopy(buckets, 0, newBuckets, 0, bucketCount);
          System.arraycopy(syncBuckets, 0, newSyncBuckets, 0, bucketCount);
        }
        // Add the rest.
        for (int i = bucketCount; i < newBucketCount; i++) {
          newBuckets[i] = new IntMap();
          newSyncBuckets[i] = Collections.synchronizedMap(newBuckets[i]);
        }
        syncBuckets = newSyncBuckets;
        buckets = newBuckets;
      }
      else {
        // Clean up the buckets that will no longer exist.
        for (int i = newBucketCount; i < bucketCount; i++) {
          buckets[i].clear();
        }
      }
      bucketCount = newBucketCount;
      // Writing restarts at bucket 0 after any TTL change, so entries already in other buckets may
      // expire sooner or later than their original TTL.
      currentBucket = 0;
    }
  }  // end setTTL(int)


  /**
   * Does nothing in this implementation.
   */
  public final void setSinglePool()
  {
    if (disabled) return;

  }  // end setSinglePool()


  public final int size()
  {
    int size = 0;
    // The live buckets are summed without taking any lock.
    for (int i = 0; i < bucketCount; i++) {
      size += buckets[i].size();
    }
    return size;
  }

  public final Object get(int sessionKey) throws RADIUSServerException
  {
    // Return if we are disabled.
    if (disabled) throw new RADIUSServerException("PeristentSession is disabled.");

    // Every bucket is scanned because the key may have been written into any of them. The first
    // non-null value wins, and a miss in every bucket is reported as a timeout.
    for (int i = 0; i < bucketCount; i++) {
      synchronized(syncBuckets[i]) {
        Object val = buckets[i].get(sessionKey);
        if (val != null) {
          return val;
        }
      }
    }
    throw new RADIUSServerException(
          "The sessionId (" + sessionKey + ") has timed out.");
  }

  public final int put(Object value)
  {
    // A fresh key comes from getKey and is returned, so the caller can later get or remove the
    // value.
    return put(getKey(), value);
  }

  public final int put(int sessionKey, Object value)
  {
    // Return if we are disabled.
    if (disabled) return -1;

    // Not synchronized on the lock object.  The index is read once, so the
    //   value goes into the bucket whose monitor is held.
    int bucket = currentBucket;
    synchronized(syncBuckets[bucket]) {
      buckets[bucket].put(sessionKey, value);
    }
    return sessionKey;
  }

  public final void remove(int sessionKey)
  {
    // Return if we are disabled.
    if (disabled) return;

    // The key is removed from every bucket because the same key may have been put more than once
    // across rotations.
    for (int i = 0; i < bucketCount; i++) {
      synchronized(syncBuckets[i]) {
        buckets[i].remove(sessionKey);
      }
    }
  }  // end removeSession(int)
  
  public final synchronized int getKey()
  {
    // This synchronizes on this object, separate from lock, so concurrent callers each get a
    // distinct key.
    return nextKey++;
  }

  /**
   * Removes all the buckets and stops the cleaning interval.
   * <p>
   *   This method is to be used the when the server is shutting down.
   * Once the cleaning interval is stopped, this object's state is
   * undefined.  You should not use the object.
   */
  public final void close()
  {
    // cleanerThread is dereferenced below, so startThread must already have been called. The
    // interrupt wakes the thread from its sleep, the InterruptedException ends run, and join waits
    // for that exit before the buckets are dropped.
    stopRequested = true;
    disabled = true;
    // Wait for the thread to terminate.
    try {
      cleanerThread.interrupt();
      cleanerThread.join();
    }
    catch (InterruptedException ie) {}
    // Remove the session table.
    buckets = null;
    syncBuckets = null;
    bucketCount = 0;
  }  // end close()

  /** True once close() has run or the cleaner has stopped; the object is then of no further use. */
  public final boolean isClosed()
  {
    return disabled;
  }


  public final void run()
  {
    try {
      while(true) {
        // This is checked before each rotation, so a stop request from close ends the loop without
        // clearing another bucket.
        if (stopRequested) {
          disabled =true;
          buckets = null;
          syncBuckets = null;
          break;
        }

        // Holding lock keeps setTTL from resizing the arrays or changing bucketCount in the middle
        // of a rotation.
        synchronized (lock) {
          // Expire the last set of entries.
          rotateBucket();
        }

        // The rotation happens before the first sleep, so the ring advances as soon as the thread
        // starts.
        Thread.sleep(CLEANUP_INTERVAL_MS);
      }
    }
    catch (InterruptedException ex) {}
  }  // end run()


  final void rotateBucket()
  {
    // Nothing to rotate when there are no buckets.
    if (bucketCount <= 0) return;

    // Example with three buckets and currentBucket 2: (2+1)%3 = 0, so bucket 0 is emptied and
    // receives the next puts.
    int newBucket = (currentBucket + 1) % bucketCount;

    // Clear the bucket we just moved to so it is ready.
    synchronized(syncBuckets[newBucket]) {
      // Switching and clearing happen under the same monitor that put takes for that bucket. A put
      // that reads the new index therefore waits until the clear has finished, and its value is
      // never wiped by this rotation.
      currentBucket = newBucket;
      buckets[currentBucket].clear();
    }
  }  // end rotateBucket()


  public final String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("PersistenSession: ").append(name).append('\n');
    // Holding lock keeps the bucket count and arrays from changing while they are listed.
    synchronized (lock) {
      buf.append("   Buckets: ").append(bucketCount).append('\n');
      int total = 0;
      for (int i =0; i < bucketCount; i++) {
        int bucketSize = buckets[i].size();
        total += bucketSize;
        buf.append("   Bucket[").append(i).append("] ").append(bucketSize).append('\n');
      }
      buf.append("Total entries: ").append(total).append('\n');
    }
    return buf.toString();
  }



  //----------------------------------------------------------------------
  //----------------------------------------------------------------------
  public static void main(String[] args)
  {
    // Used heap is measured before the stress run and again after close, and the difference is
    // printed.
    Runtime runtime = Runtime.getRuntime();
    long startMem = 0;
    long endMem = 0;
    try {
      RadRand.start();
      PersistentSession ps = new PersistentSession("Testing");
      // A two-second TTL gives two buckets.
      ps.setTTL(2);
      ps.startThread();

      Thread.sleep(200);

      startMem = runtime.totalMemory() - runtime.freeMemory();
      ps.runStressTest(ps);
      System.gc();
      System.out.println("Waiting for gc.");
      Thread.sleep(5000);
      ps.close();
      endMem = runtime.totalMemory() - runtime.freeMemory();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    System.out.println("Start mem "+startMem+" End mem "+endMem
                                      +" Increase "+(endMem-startMem));
    System.exit(0);
  }

  private final void runStressTest(PersistentSession ps) throws Exception
  {
    int[] ids = new int[1100];
    Integer bigObject = new Integer(0);

    System.out.println("Group 1");
    // Group 1:  Add 1100 objects as fast as possible; remove every key divisible by three.
    for (int i = 0; i < 1100; i+=100) {
      for (int j = 0; j < 100; j++) {
        // Keys come from getKey, so which ones are divisible by three depends on the random
        // starting key.
        int key = ps.put(bigObject);
        if (key%3 == 0) {
          ps.remove(key);
        }
      }
      Thread.sleep(200);
    }

    System.out.println("Group 2");
    for (int i = 0; i < 1100; i+=100) {
      for (int j = 0; j < 100; j++) {
        int key = i+j;
        ps.put(i, bigObject);
        if (j%3 == 0) {
          ps.remove(key);
        }
      }
      Thread.sleep(200);
    }

    System.out.println("Group 3");
    for (int i = 0; i < 1100; i += 100) {
      for (int j = 0; j < 100; j++) {
        // Group 3 uses caller-chosen keys 0 to 1099. It removes each key whose offset within its
        // hundred is divisible by three, and sleeps 200 ms between hundreds.
        int id = i+j;
        ps.put(id, bigObject);
        if (j%3==0) {
          ps.remove(id);
        }
      }
      Thread.sleep(200);
    }
  }  // end runStressTest()

}  // end PersistantSession
