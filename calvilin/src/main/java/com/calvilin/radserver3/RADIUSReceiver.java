/*
 * Listens on one UDP port and passes each received datagram to a session taken from the server's
 * session manager. run() binds the socket and signals startSignal so the starting thread can
 * proceed. It then loops: it takes a session, or the single overflow session when none is free,
 * receives into that session's packet and starts it with go(). When only the overflow session was
 * available, one more attempt is made after the packet arrives; if that also fails, the packet is
 * dropped and counted, with a summary logged at most every 30 seconds. quit() sets a flag and
 * sends a one-byte datagram to the port so the blocking receive returns and the loop ends.
 */
package com.calvilin.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;

/**
 * This class handles receiving datagrams and hands each received packet
 * to a session thread obtained from the session manager. The maximum
 * total threads is defined by sessionMgr.getMaxSessions(). If the maximum
 * is reached, packets will be dropped until a thread becomes available.
 */
final class RADIUSReceiver implements Runnable {
	/**
	 * A reference to the server context.
	 */
	protected ServerContext context;

	/**
	 * The port to listen on.
	 */
	protected int port;

	/**
	 * Flag to state whether binding to all interfaces or single interface
	 * is performed.
	 */
	protected boolean bindAll;

	/**
	 * The start signalling variable.
	 */
	protected SignalValue startSignal;

	/**
	  * The overflow handler session.
	  */
	private RADIUSSession idleSession;

	/**
	 * If quitRequested is true, the RADIUSReceiver is stopping.
	 */
	protected volatile boolean quitRequested;

	/**
	 * Used to keep track of how many packets are being dropped and report
	 * it every x number of packets.
	 */
	private static final int DROP_REPORT_INTERVAL = 500;

	/**
	 * Minimum number of milliseconds between reporting dropped packets
	 * messages.
	 */
	private static final long DROP_REPORT_DELAY_MS = 30000;

	/**
	 * This is the running count for dropped packets. It's reset after it 
	 * exceeds DROP_REPORT_INTERVAL.
	 */
	private int packetsSinceCheck;

	/**
	 * Number of dropped packet batches since the last report.
	 */
	private int droppedBatches;

	/**
	 * Last time a report was dumped to the user for dropped packets.
	 */
	private Date lastDropReport;

	/**
	 * Creates a new RADIUSReceiver.
	 * @param context The server context
	 * @param port The port to listen on
	 * @param bindAll Set to true to bind to all interfaces, false otherwise
	 * @param startSignal The signalling variable
	 */
	public RADIUSReceiver(ServerContext context, int port, boolean bindAll, 
		SignalValue startSignal) {

		this.bindAll = bindAll;
		this.context = context;
		this.port = port;
		this.startSignal = startSignal;
		quitRequested = false;
		// Created once and reused for every packet that arrives while no real session is free.
		idleSession = new RADIUSSession(context);

		String msg = "RADIUS Receiver Started: " + "listening on port " + port;
		if (context.dbgLog.enabled) context.dbgLog.write(msg);
		// Bit 0 of svrLog.state controls whether the start message also goes to the server log.
		if ((context.svrLog.state & 1) == 1) {

			context.svrLog.write(msg);
		}
	}

	/**
	 * Implements logic to loop endlessly, waiting for new packets. Will run
	 * until quit() is called.
	 */
	public final void run() {
		DatagramSocket ds = null;

		ThreadGroup tg = new ThreadGroup("RADIUS Receiver-" + port);

		try {
			// multihomedAll binds every interface; otherwise only serverInfo.targetAddr, which is
			// also where wakeListener sends its wake-up datagram.
			if (context.multihomedAll) {
				ds = new DatagramSocket(port);
			} else {
				ds = new DatagramSocket(port, context.serverInfo.targetAddr);
			}
		} catch (IOException th1) {
			String msg = "Failed to create RADIUS " + " server socket on port "
				+ port + ": " + th1;
			context.svrLog.write(msg);
			if (context.dbgLog.enabled) {
				context.dbgLog.write(msg);
			}
			// On bind failure the waiter sees bvalue false and the message; run() then returns and
			// no packets are ever received.
			synchronized (startSignal) {
				startSignal.bvalue = false;
				startSignal.setMessage(msg);
				startSignal.notify();
			}
			return;
		}

		/* set timeout to 0 (for no timeout). We don't care how long we
		 * wait for a datagram.
		 */
		try {
			ds.setSoTimeout(0);
			ds.setReceiveBufferSize(context.maxPacketSize + 1);
		} catch (SocketException se) {
			// A failure here is only logged; the receiver still starts with the socket's existing
			// settings.
			String msg = se 
				+ ": Exception while setting timeout and receive buffer "
				+ "size on server socket.";
			context.svrLog.write(msg);
			if (context.dbgLog.enabled) context.dbgLog.write(msg);
		}

		// Notified only after the socket is bound, with bvalue left unchanged, so the waiting
		// thread can treat this as a successful start.
		synchronized (startSignal) {
			startSignal.notify();
		}

		while (true) {
			RADIUSSession session = acquireSession();

			try {
				session.ensureBuffer();

				/* update high water mark if necessary */
				if (context.sessionMgr.getActiveCount() > context.stats.highWaterPackets) {
					context.stats.highWaterPackets = context.sessionMgr.getActiveCount();
				}
				// This blocks 
				ds.receive(session.packet);
				// The datagram that woke the loop after quit() is discarded, and the socket is
				// closed from this thread.
				if (quitRequested) {
					ds.close();

					context.svrLog.write("RADIUS Request receiver quitting.");
					break;
				}

				session.initialize(ds, port);

				/* if the overflow session was handed out, try once more to
				 * get a real session and give it the received packet.
				 */
				if (session.equals(idleSession)) {
					// A session may have been freed while receive was blocked; if none has been,
					// the packet in the overflow session is dropped.
					RADIUSSession newSession = acquireSession();
					if (newSession.equals(idleSession)) {
						handleOverflow();
						continue;
					}
					// Swaps packet objects so the received data moves to the new session and the
					// overflow session keeps a packet for the next overflow; the new session is
					// then initialized with the same socket and port.
					DatagramPacket tmpDp = idleSession.packet;
					idleSession.packet = newSession.packet;
					newSession.packet = tmpDp;
					newSession.initialize(ds, port);
					session = newSession;
				}

				// Only a real session reaches here; the overflow session never runs go().
				session.go();
			} catch (IOException ex) {
				// An I/O error is logged and the loop continues with a new session rather than
				// stopping the receiver.
				String msg = ex + ": Exception while listening for connections";
				context.svrLog.write(msg);
				if (context.dbgLog.enabled) {
					context.dbgLog.write(msg);
				}
			}
		}
	}

	/**
	 * Gets the next available session thread. If the session manager has
	 * none available, the overflow session is returned.
	 */
	private final RADIUSSession acquireSession () {
		RADIUSSession st = null;

		// A null result means no session is free; callers detect this by comparing the result with
		// idleSession.
		st = context.sessionMgr.getSessionThread(port);
		if (st == null) {
			st = idleSession;
		}

		return st;
	}

	/**
	 * Handles session overflow by dropping the packet held by the overflow
	 * session and recording the drop.
	 */
	private final void handleOverflow() {
		// processPacket runs on the receiver thread, so the next receive waits until the dropped
		// packet has been handled.
		idleSession.markDropped();

		/* processed on the receiving thread rather than through go() */
		idleSession.processPacket();

		recordDroppedPackets();
	}

	/**
	 * Count the number of active threads.
	 * @param tg The group to count active threads for
	 */
	protected final int countActiveThreads (ThreadGroup tg) {
		// activeCount is only an estimate, so enumerate may fill fewer slots than the array holds;
		// only the returned, still-alive threads are counted.
		int active = tg.activeCount();
		Thread [] threads = new Thread [active];
		int nreturned = tg.enumerate(threads);
		int actual = 0;
		for (int i = 0; i < nreturned; i++) {
			if (threads[i].isAlive()) {
				actual++;
			}
		}
		return actual;
	}

	/**
	 * This method sets quitRequested to true, which informs the
	 * receiver thread to stop, and then wakes the listener.
	 */
	protected final void quit () {
		// The flag alone does nothing while receive is blocked; the wake-up datagram is what makes
		// run() check it.
		quitRequested = true;
		wakeListener();
	}

	/**
	 * Wakes up RADIUSReceiver's thread by sending a one byte datagram to
	 * the listening port, releasing it from the receive method.
	 */
	protected final void wakeListener() {
		byte [] buffer = new byte[1];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length,
			context.serverInfo.targetAddr, port);
		DatagramSocket ds;
		try {
			// Failures to create the socket or to send are ignored; the flag stays set and the
			// loop stops after the next datagram that arrives.
			ds = new DatagramSocket();
		} catch (SocketException se) {
			return;
		}
		try {
			ds.send(dp);
		} catch (IOException ex) {
		}
		ds.close();
	}

	/**
	* Used to report every x number of dropped packets.
	*/
	private final void recordDroppedPackets() {
		// A batch is counted once the counter passes DROP_REPORT_INTERVAL, that is on the 501st
		// drop, and counting then restarts from 0.
		packetsSinceCheck++;

		if (packetsSinceCheck > DROP_REPORT_INTERVAL) {
			droppedBatches++;
		}
		else {
			return;
		}
		packetsSinceCheck = 0;

		/* the first report period starts now */
		if (lastDropReport == null) {
			lastDropReport = new Date();
			return;
		}

		long end = lastDropReport.getTime() + DROP_REPORT_DELAY_MS;

		Date now = new Date();
		long time;
		// A report goes out only when a batch completes more than 30 seconds after the last
		// report; e.g. 3 batches with 45 s elapsed logs 1500 packets over 45 seconds.
		if ((time = now.getTime()) > end) {
			int dropped = droppedBatches * DROP_REPORT_INTERVAL;
			long seconds = (time - lastDropReport.getTime()) / 1000;

			String report = "DROPPED PACKETS: Out of session handlers " +
				"- Maximum threads permitted = " +
				context.sessionMgr.getMaxSessions() +
				", Packets dropped = " + dropped + " over " +
				seconds + " seconds.\n";
			context.server.log(report);

			/* now reset dropped packets count and report time to
			 * current time
			 */
			lastDropReport = now;
			droppedBatches = 0;
		}
	}
}
