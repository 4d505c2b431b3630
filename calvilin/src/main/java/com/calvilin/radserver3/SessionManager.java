/*
 * Hands out RADIUSSession runnables, each running on its own thread in a daemon thread group, so
 * that each packet is handled by one session. The constructor starts poolSize sessions and stacks
 * them as idle. getSessionThread pops an idle session, or starts an extra one while createdCount
 * is below maxSessions, and releaseSession stacks it again. activeCount and createdCount are the
 * shared counters behind these limits. shutdown interrupts and joins every thread in the group,
 * then resets them.
 */
package com.calvilin.radserver3;

import java.util.Stack;

/** Session Manager: keeps a pool of RADIUSSession threads. */
public final class SessionManager {
	
	private Stack idleSessions;
	private ThreadGroup threadGroup;
	private int poolSize = 0;
	private int maxSessions = 0;
	private int createdCount = 0;
	private int activeCount = 0;
	private ServerContext context;
	private boolean closed;

	
	/** Create a new SessionManager. 
	* Creates poolSize number of threads which are waiting for work.
	* Upto maxSessions threads can exist in total.
	*/
	public SessionManager(ServerContext s, int ps, int ms) {
		context = s;
		poolSize = ps;
		maxSessions = ms;
		threadGroup = new ThreadGroup("RADIUS Sessions");
		threadGroup.setDaemon(true);
		closed = false;
		idleSessions = new Stack();
		fillPool();
	}
	
	/** Make sure the pool is filled to poolSize. */
	private final void fillPool() {
		// The loop starts at createdCount and createSession raises that count, so only the
		// shortfall is created: with 2 created and poolSize 5, three sessions are pushed.
		for (int i = createdCount; i < poolSize; i++) {
			RADIUSSession session = createSession();
			idleSessions.push(session);
		}
	}
	
	/** Retrieve a RADIUSSession thread in order to handle a DatagramPacket. */ 
	public final synchronized RADIUSSession getSessionThread(int keyId) {
		if (closed) return null;
		
		if (idleSessions.empty()) {
			// An extra session is returned directly rather than stacked. Once it is released it
			// joins the idle stack, so the stack can hold more than poolSize sessions.
			if (createdCount < maxSessions) {
				RADIUSSession t = createSession();
				activeCount++;
				return t;
			} else {
				// Null tells the caller that maxSessions sessions already exist and none is idle;
				// a closed manager also answers null.
				return null;
			}
		} else {
			activeCount++;
			return (RADIUSSession) idleSessions.pop();
		}		
	}

	private final synchronized RADIUSSession createSession() {
		RADIUSSession session = new RADIUSSession(context);
		Thread thread = new Thread(threadGroup, session, "Session." + createdCount);
		thread.start();
		createdCount++;
		return session;
	}
	
	/** Release a RADIUSSession, so that it can handle another packet. */
	protected final synchronized void releaseSession(RADIUSSession r) {
		idleSessions.push(r);
		activeCount--;
		notify();
	}

	protected final int getActiveCount() {
		return activeCount;	
	}

	protected final int getCreatedCount() {
		return createdCount;	
	}
	
	protected final int getMaxSessions() {
		return maxSessions;
	}

	protected final int getPoolSize() {
		return poolSize;	
	}
	
	protected final synchronized void setMaxSessions(int max) {
		// The limit only ever grows. A value below poolSize or below the current maximum is
		// ignored, so sessions that already exist always stay within it.
		if (max < poolSize) return;		//Max threads < pool
		if (max < maxSessions) return;		//Leave other threads alone.
		maxSessions = max;
	}
	
	protected final int getSessionLimit() {
		return maxSessions;
	}

	protected final void setPoolSize(int count) {
		if (count > maxSessions) return;	//Pool > max threads
		poolSize = count;
		fillPool();
	}
	
	protected final int getTargetPoolSize() {
		return poolSize;
	}
	
	protected final void shutdown() {
		closed = true;
		Thread[] items = new Thread[threadGroup.activeCount()];
		int count = threadGroup.enumerate(items);
		for (int i = 0; i < count; i++) {
			items[i].interrupt();
			try {
				items[i].join();
			} catch (InterruptedException e) {
			}
		}
		createdCount = 0;
		activeCount = 0;
		idleSessions = new Stack();
	}
}
