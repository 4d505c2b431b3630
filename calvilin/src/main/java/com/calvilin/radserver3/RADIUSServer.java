package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.DefaultDictionary;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;
import com.calvilin.radserver3.dmcoaserver.DMCOARouter;
import com.calvilin.radserver3.module.Module;
import com.calvilin.radserver3.radutil.RadRand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides an interface to control parameters and start/stop the server
 * and to manage the NAS data and preference parameters.
 */
public final class RADIUSServer {

     /**
     * Version information
     */
     public static final String Version = "3.45g";

    /**
     * Numeric values for duplicate detection methods
     * @see RADIUSServer#setDuplicateDetectionMethod
     */
    public static final int DUPLICATE_DETECTION_AUTHENTICATOR = 1;

    /**
     * Numeric values for duplicate detection methods
     * @see RADIUSServer#setDuplicateDetectionMethod
     */
    public static final int DUPLICATE_DETECTION_NASPORTID = 2;

    /**
     * Numeric values for logging - Log Success packets
     * @see RADIUSServer#setServerLogLevel
     */
    public static final int SL_SUCCESS = 1;

    /**
     * Numeric values for logging - Log Failed Packets
     * @see RADIUSServer#setServerLogLevel
     */
    public static final int SL_FAILURE = 2;

    /**
     * Numeric values for logging - Log Successful and Failed Packets
     * @see RADIUSServer#setServerLogLevel
     */
    public static final int SL_BOTH = 3;

    /**
     * Numeric values for logging - Log Nothing
     * @see RADIUSServer#setServerLogLevel
     */
    public static final int SL_NONE = 0;

    /** Default port value for authentication packets */
    public static final int AUTH_PORT = 1812;

    public static final int DEFAULT_MAX_PACKETS = 50;


    /** Alternate port value for authentication packets */
    public static final int ALT_AUTH_PORT = 1645;


    /** Default port value for accounting packets */
    public static final int ACCT_PORT = 1813;


    /** Alternate port value for accounting packets */
    public static final int ALT_ACCT_PORT = 1646;


    /** Default port value for DM/COA packets */
    public static final int DMCOA_PORT = 3799;

    private static final int ZERO = 0;

    private static final int ONE = 1;


    // ==================================================================
    // Instance variables
    // ==================================================================


    private ServerState state = null;

    private int running = ZERO;

    // ===================================================================
    //
    // Public distributed code starts here
    //
    // ===================================================================

    public RADIUSServer() throws RADIUSServerException {

        try {

            RadRand.start();

        } catch (RADIUSException e) {

            throw new RADIUSServerException ("Can't Start Pseudo Random Number Generator");
        }

        // create state object

        state = new ServerState();


        // init instance variables

        state.realms = new Hashtable();

        state.debugAddresses = new Vector();

        state.server = this;

        state.maxSessions = DEFAULT_MAX_PACKETS;

        state.poolSize = ONE;

        setMultihome(true);

        // initialize packet handling lists

        state.packetTypeList = new PacketTypeList();

        addAuthPacketType(1, ONE);
        addAuthPacketType(2, ZERO);
        addAuthPacketType(3, ZERO);
        addAuthPacketType(11, ZERO);

        addAcctPacketType(4, ONE);
        addAcctPacketType(5, ZERO);

        // init statistics

        clearStats();


        // init Dictionary system

        AV.addDictionary(new DefaultDictionary());


        // get the packet types initialized so we can proxy in either direction

        PacketType p = new PacketType();

        p.getName(ZERO);

        // create the client and proxy NAS lists

        state.clientNASList = new NASList();
        state.serverNASList = new NASList();

        // by default, disable translating proxy id

        state.rewriteAttributes = false;

        // start auth and acct state cache

        createStateCaches();

        // define a module interface

        state.module = new Module(state);

        // set the default duplicate detection method

        state.duplicateCheckMode = RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR;

    }

    /**
     * Start the SNMP server.  Must be called before any of the other start methods.
     */

    public final void startSNMP(String roCommunity,
                                String rwCommunity,
                                String administrator,
                                int snmpPort,
                                InetAddress trapServer,
                                int trapPort) throws RADIUSServerException {


        if (snmpPort == ZERO)
            snmpPort = 161;

        if (trapPort == ZERO)
            trapPort = 162;

        if (roCommunity == null)
            roCommunity = "public";

        if (rwCommunity == null)
            rwCommunity = "private";


        state.snmpstats = new SNMPStats(state,
                                        roCommunity,
                                        rwCommunity,
                                        administrator,
                                        snmpPort,
                                        trapServer,
                                        trapPort);
    }


    public final void startSNMP() {

        state.snmpstats = new SNMPStats();
    }

    public final void setSNMPParameters(String name,
                                        String location,
                                        String contact) throws RADIUSServerException {


        if (state.snmpstats == null)
            throw new RADIUSServerException ("SNMP not started.");

        state.snmpstats.setSysParameters(name, location, contact);

    }

    public final void setSNMPManagers(InetAddress[] managers) {

        state.snmpstats.setSNMPManagers(managers);
    }

    /**
    * Start Authentication server in multithreaded mode.
    */

    public final void startAuthenticationServer() throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        startAuthenticationServer(false);
    }


    /**
     * Start Authentication server.  Create Session Manager if needed, set the
     * authentication server start / stop flag and start the authentication server thread.
     */

    public final synchronized void startAuthenticationServer(boolean singlethread) throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        if (state.svrLog == null)
            throw new RADIUSServerException ("Server Log is not defined.");

        if (state.dbgLog == null)
            throw new RADIUSServerException ("Debug Log not defined.");

        // check for AccessImpl

        if (state.authHandler == null)
            throw new RADIUSServerException("AccessImpl not defined.");

        // check serverInfo

        if (state.serverInfo == null)
            throw new RADIUSServerException("Server Information is not set up.  Missed calling setServerInfo()");



        // The start sequence is driven by the SNMP config-reset value: 1 means stopped, 3 means
        // starting, 4 means running. Any value other than 1 is rejected here, so a second start is
        // refused while a start is still in progress.
        if (state.snmpstats.radiusAuthServConfigReset != SNMPStats.RESET_OTHER)
            throw new RADIUSServerException("Authentication server is currently running or initializing.");

        // This is set to 3 before any thread is created, so a concurrent stop sees "initializing"
        // and waits. A receiver that fails to bind sets it back to 1, so a later call may start again.
        state.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_INITIALIZING;

        // attach run time loggers

        attachLogs();

        startAuthDuplicateDetection();

        createSessionManager(singlethread);

        // start the authentication server receiver thread


        SignalValue s = new SignalValue();

        s.bvalue = true;

		// The lock is taken before the receiver thread starts. The receiver cannot signal until
		// wait() has released the monitor, so its notify cannot be lost before this thread is
		// waiting.
		synchronized (s) {

		    try {

				state.authReceiver = new RADIUSReceiver(state, state.serverInfo.authPort, singlethread, s);
				state.authThread  = new Thread(state.authReceiver, "Authentication Receiver");
				state.authThread.start();

				// This blocks until the receiver reports whether it bound its port. The receiver
				// clears bvalue and sets a message when it fails.
				s.wait();

				if (!s.bvalue) {
				    state.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_OTHER;
				    throw new RADIUSServerException("RADIUS authentication server receiver thread failed to start: " +
				                                    s.getMessage());
				}
				// running counts live receivers. releaseResources only tears down the shared
				// session manager and caches once every started receiver has been stopped.
				running++;
			}

			catch (InterruptedException e) {

			    throw new RADIUSServerException("Unexpected interrupted exception: " +
			                                    "RADIUSServer.startAuthenticationServer() was interrupted " +
			                                    "while waiting for RADIUSReceiver to start: " + e);
			}

		}


		state.snmpstats.markAuthStart();

		// 4 marks the server as fully running. stopAuthenticationServer only does real work from
		// this state.
		state.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_RUNNING;

		state.snmpstats.sendColdStartTrap("AXL Radius Authentication Server Starting");

    }

    /**
    * Start Accounting server in multithreaded mode.
    */

    public final void startAccountingServer() throws RADIUSServerException {

        startAccountingServer(false);
    }


    /**
     * Start accounting server. Create Session Manager if needed, set the
     * accounting server start / stop flag and start the accounting server thread.
     */

    public final synchronized void startAccountingServer(boolean singlethreaded) throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        if (state.svrLog == null)
            throw new RADIUSServerException ("Server Log is not defined.");

        if (state.dbgLog == null)
            throw new RADIUSServerException ("Debug Log is not defined.");

        // Check for AccountingImpl

        if (state.accountingHandler == null && state.svrLog != null)
            throw new RADIUSServerException("AccountingImpl not defined.");

        // Check for serverInfo

        if (state.serverInfo == null)
            throw new RADIUSServerException("Server Information is not set up.  Missed call to RADIUSServer.setServerInfo().");


        // This is the same 1/3/4 guard as the authentication start, applied to the accounting
        // reset value.
        if (state.snmpstats.radiusAccServConfigReset != SNMPStats.RESET_OTHER)
            throw new RADIUSServerException ("Accounting server is currently running or initializing.");

        // Set before any thread is created, so a concurrent stop waits instead of tearing down a
        // half-started server. A receiver that fails to bind sets it back to 1.
        state.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_INITIALIZING;

        // attach run time loggers

        attachLogs();

        startAcctDuplicateDetection();

        createSessionManager(singlethreaded);

        SignalValue s = new SignalValue();

        s.bvalue = true;

        // start the accounting server receiver thread

		synchronized (s) {

			try {
				state.acctReceiver = new RADIUSReceiver(state, state.serverInfo.acctPort, singlethreaded, s);
				state.acctThread = new Thread(state.acctReceiver, "Accounting Receiver");
				state.acctThread.start();

				// This waits for the receiver's bind result. Any exception here, not only an
				// interrupt, is wrapped, and that includes the failure thrown just below.
				s.wait();

				if (!s.bvalue) {
				    state.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_OTHER;
				    throw new RADIUSServerException("RADIUS accounting server receiver thread failed to start: " +
				                                    s.getMessage());
				}
				running++;
			}

			catch (Exception e) {

			    throw new RADIUSServerException("Internal error occurred in RADIUSServer.startAccountingServer() " +
			                                    "while waiting for RADIUSReceiver to start: " + e);

			}

		}

		state.snmpstats.markAcctStart();

		state.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_RUNNING;

		state.snmpstats.sendColdStartTrap("AXL Radius Accounting Server Starting");

    }

    /**
     * Start the DM/COA server on the given port (DMCOA_PORT if 0).
     */

    public final synchronized void startDMCOAServer(int port) throws RADIUSServerException {

        if (port == ZERO)
            port = DMCOA_PORT;

        // serverInfo is used here before the null check further down. If setServerInfo was never
        // called, this line fails before the intended message is reached.
        state.serverInfo.dmcoaPort = port;

        state.coaHandler = new DMCOARouter(state);

        if (state.snmpstats == null)
            throw new RADIUSServerException ("SNMP not started.");

        if (state.svrLog == null)
            throw new RADIUSServerException ("Server Log is not defined.");

        if (state.dbgLog == null)
            throw new RADIUSServerException ("Debug Log not defined.");

        // check serverInfo

        if (state.serverInfo == null)
            throw new RADIUSServerException ("Server Information is not set up.  Missed calling setServerInfo()");

        // attach run time loggers

        attachLogs();

        // create the session manager, if needed

        createSessionManager(false);

        // start the dm/coa server thread

        SignalValue s = new SignalValue();

        s.bvalue = true;

        // register the DM/COA packet types once

        if (state.packetTypeList.findType(40, 2) == null) {

            PacketType pt;

            pt = new PacketType(40, ONE, 2, ONE);
            state.packetTypeList.addType(pt);

            pt = new PacketType(43, ONE, 2, ONE);
            state.packetTypeList.addType(pt);

            pt = new PacketType(45, ZERO, 2, ONE);
            state.packetTypeList.addType(pt);

            pt = new PacketType(44, ZERO, 2, ONE);
            state.packetTypeList.addType(pt);

            pt = new PacketType(42, ZERO, 2, ONE);
            state.packetTypeList.addType(pt);

            pt = new PacketType(41, ZERO, 2, ONE);
            state.packetTypeList.addType(pt);
        }

		synchronized (s) {

		    try {

				state.dmcoaReceiver = new RADIUSReceiver(state, port, false, s);
				state.dmcoaThread  = new Thread(state.dmcoaReceiver, "DMCOA Receiver Port " + port);
				state.dmcoaThread.start();

				// The receiver signals on s once it has bound the port or failed to.
				s.wait();


				// A receiver that failed to bind is not counted, so a stop must not release for it.
				if (!s.bvalue) {
				    state.dmcoaThread = null;
				    throw new RADIUSServerException("RADIUS DM / COA server receiver thread failed to start.");
				}

				// A DM/COA receiver also counts toward running, so stopping it alone can trigger
				// the shared teardown in releaseResources.
				running++;
			}

			catch (InterruptedException e) {

			    throw new RADIUSServerException("Unexpected interrupted exception: " +
			                                    "RADIUSServer.startExtendedServer() on port " + port + " was interrupted " +
			                                    "while waiting for RADIUSReceiver to start: " + e);
			}

		}

		state.snmpstats.sendColdStartTrap("AXL Radius DMCOA Packet Server Starting on port " + port);


    }

    /**
     * Set up and validate ServerInfo data.
     * Throws an exception if the configuration is invalid.
     * @param add address of radius server
     * @param name radius server name
     * @param authport port for authentication requests
     * @param acctport port for accounting requests
     */
    public final void setServerInfo(InetAddress add,
                                    String name,
                                    int authport,
                                    int acctport) throws RADIUSServerException {

        // The zero passed in is the DM/COA port, which setServerInfo(ProxyTarget) replaces with
        // DMCOA_PORT. The result of verify() is ignored here because the overload checks it again.
        ProxyTarget p = new ProxyTarget(name, add, authport, acctport, ZERO, "");

        p.verify();

        setServerInfo(p);
    }


    /**
     * set up and validate server information
     */
    public final void setServerInfo(ProxyTarget p) throws RADIUSServerException {

        // fill in defaults if needed.

        if (p.authPort == ZERO)
            p.authPort = AUTH_PORT;

        if (p.acctPort == ZERO)
            p.acctPort = ACCT_PORT;

        if (p.dmcoaPort == ZERO)
            p.dmcoaPort = DMCOA_PORT;

        if (p.targetName == null)
            p.targetName = "";

        // we need at least an address to start

        if (p.targetAddr == null)
            throw new RADIUSServerException ("Missing server IP address.");

        // verify the configuration

        if (p.verify() == false)
            throw new RADIUSServerException ("Errors found in RADIUS Server configuration.");

        // insure that auth and acct are not the same port

        if (p.authPort == p.acctPort)
            throw new RADIUSServerException("Bad server port numbers - Authentication & Accounting ports are the same.");

        // The local server is also registered as a proxy target under its own name.
        // clearProxyTarget relies on that name to keep this entry.
        state.serverInfo = p;

        // also add the server itself to the proxy target list
         
        ProxyTarget cloned = new ProxyTarget(state.serverInfo.targetName, 
                                             state.serverInfo.targetAddr, 
                                             state.serverInfo.authPort, 
                                             state.serverInfo.acctPort, 
                                             "");

        // Synonyms are copied onto the clone so the local target entry answers to the same aliases
        // as serverInfo.
        cloned.setSynonyms(p.getSynonyms());

        // This also adds the server as a proxy-type NAS with an empty secret. If an entry with
        // that address already exists, addNASEntry throws.
        addProxyTarget(cloned);

        // Generate an 8 byte key: "AX" followed by 6 random bytes.

        byte[] b = new byte[6];

        RadRand.nextBytes(b);

        byte[] key = new byte[8];

        // The key is always 8 bytes: a fixed two-byte prefix followed by 6 random bytes. A new key
        // is drawn on every call, replacing the previous one.
        key[0] = 0x41;
        key[1] = 0x58;

        key[2] = b[0];
        key[3] = b[1];
        key[4] = b[2];
        key[5] = b[3];
        key[6] = b[4];
        key[7] = b[5];

        state.proxyStatePrefix = key;

    }


    /**
     * get Server Info
     * returns reference to current ProxyTarget object
     */

    public final ProxyTarget getServerInfo() {

        return state.serverInfo;
    }


    /**
    * Stop the authentication server thread.
    */

    public final synchronized void stopAuthenticationServer() throws RADIUSServerException {

        // Nothing is running, so there is nothing to tear down. This also keeps releaseResources
        // from closing shared resources that were never started.
        if (running == ZERO)
            return;

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        switch ((int) state.snmpstats.radiusAuthServConfigReset) {

            case SNMPStats.RESET_OTHER:
                return;

            // A start is still in progress. The loop polls every 100 ms until it leaves state 3
            // and then returns without stopping. This thread holds the server's monitor while it
            // waits, so it can spin for as long as the start takes.
            case SNMPStats.RESET_INITIALIZING:
                while (state.snmpstats.radiusAuthServConfigReset == SNMPStats.RESET_INITIALIZING)
                    pause(100);
                return;

            case SNMPStats.RESET_RUNNING:
                break;

            default:
                throw new RADIUSServerException("Internal error stopping Auth server - " +
                                                "radiusAuthServConfigReset is in a bad state: " +
                                                state.snmpstats.radiusAuthServConfigReset);
        }

        // definitely up at this point / check if running.

        if (state.authThread != null) {

            // Tells the receiver to stop. The fields are cleared next so a repeated stop skips
            // this block.
            state.authReceiver.quit();

            // clear the references so the server isn't stopped twice

            state.authThread = null;
            state.authReceiver = null;
        }

        // release passive resources

        releaseResources();

        state.snmpstats.clearAuthTimes();

        stopAuthDuplicateDetection();

        // Back to "stopped", so the authentication server may be started again.
        state.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_OTHER;

    }


    /**
     * stop the accounting server thread
     */

    public final synchronized void stopAccountingServer() throws RADIUSServerException {

        if (running == ZERO)
            return;

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        switch ((int) state.snmpstats.radiusAccServConfigReset) {

            case SNMPStats.RESET_OTHER:
                return;

            case SNMPStats.RESET_INITIALIZING:
                while (state.snmpstats.radiusAccServConfigReset == SNMPStats.RESET_INITIALIZING)
                    pause(100);
                return;

            case SNMPStats.RESET_RUNNING:
                break;

            default:

                throw new RADIUSServerException("Internal error stopping Acct server - " +
                                                "radiusAccServConfigReset is in a bad state: " +
                                                state.snmpstats.radiusAccServConfigReset);
        }

        // definitely set at this point

        if (state.acctThread != null) {

            state.acctReceiver.quit();

            // clear the references so the server isn't stopped twice

            state.acctThread = null;
            state.acctReceiver = null;

        }

        // release passive resources

        releaseResources();

        // Unlike the authentication stop, this returns to "stopped" before the SNMP counters are
        // updated and before duplicate detection is closed.
        state.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_OTHER;

        state.snmpstats.clearAcctTimes();

        stopAcctDuplicateDetection();

    }

    /**
     * stop the dm/coa server thread
     */

    public final synchronized void stopDMCOAServer() throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP not started.");

        if (state.dmcoaThread != null) {

            state.dmcoaReceiver.quit();

            // clear the references so the server isn't stopped twice

            state.dmcoaReceiver = null;

            // Unregisters the router from client NAS list changes before dropping the only
            // reference to it.
            state.deleteClientNASListObserver(state.coaHandler);

            state.coaHandler = null;

            state.dmcoaThread = null;

            // release passive resources

            releaseResources();
        }

    }

    private final synchronized void releaseResources() {

        // Guards the count against going negative when stop calls outnumber successful starts.
        if (running == ZERO)
            return;

        // The last receiver to stop closes the session manager, both state caches and SNMP. The
        // next start creates a new session manager and reopens the caches.
        if (--running == ZERO) {

            state.sessionMgr.shutdown();
            state.sessionMgr = null;
            state.proxyStates.close();
            state.persistentStateTable.close();
            state.snmpstats.close();
        }
    }

    public final void closeLogFiles() {

        // Both logs must already be defined, and they are nulled after closing. Later log calls
        // then fall back to the console, and the log factories may be set again.
        state.dbgLog.close();
        state.dbgLog = null;
        state.svrLog.close();
        state.svrLog = null;
    }


    public final void stopServer() throws RADIUSServerException {

        if (running == ZERO)
            return;

        try {

            // A one-second grace period before shutdown. An interrupt is swallowed and the
            // shutdown continues.
            Thread.sleep (1000);

        } catch (InterruptedException x) {}

        // Accounting stops first, then authentication, then DM/COA. Each running one decrements running
        // through releaseResources.
        stopAccountingServer();

        Thread.yield();

        stopAuthenticationServer();

        Thread.yield();


        stopDMCOAServer();

        Thread.yield();

    }

    public final void stopSNMP() {

        state.snmpstats.close();
    }

    public final void disableAuthDuplicateChecking() throws RADIUSServerException {

        // A detector exists only after a start or a TTL call has created one. Until then,
        // disabling is reported as an error.
        if (state.authAuthenticatorCache == null && state.authIdCache == null)
            throw new RADIUSServerException("Can't disable duplicate checking until authentication server starts.");

        stopAuthDuplicateDetection();

    }

    public final void disableAcctDuplicateChecking() throws RADIUSServerException {

        if (state.acctAuthenticatorCache == null && state.acctIdCache == null)
            throw new RADIUSServerException("Can't disable duplicate checking until accounting server starts.");

        stopAcctDuplicateDetection();

    }

    /**
     * set the method for doing duplicate detection.  Updates both
     * auth and acct duplicate detectors.
     *
     * supported methods are DUPLICATE_DETECTION_AUTHENTICATOR and
     * DUPLICATE_DETECTION_NASPORTID
     *
     * @param method - method to use
     */


    public final void setDuplicateDetectionMethod(int method) throws RADIUSServerException {

        // Only the method selector changes. Detectors that are already running keep their type
        // until they are stopped and started again.
        if (method == DUPLICATE_DETECTION_AUTHENTICATOR)
            state.duplicateCheckMode = DUPLICATE_DETECTION_AUTHENTICATOR;

        else if (method == DUPLICATE_DETECTION_NASPORTID)
            state.duplicateCheckMode = DUPLICATE_DETECTION_NASPORTID;

        else
            throw new RADIUSServerException ("setDuplicateDetectionMethod: Unknown detection method: " + method);

    }


    public final void setAuthDuplicateTTL(int seconds) {

        // The detector for the current method is created and started if it does not exist yet, so
        // the TTL can be set before the server starts.
        startAuthDuplicateDetection();

        if (state.duplicateCheckMode == DUPLICATE_DETECTION_AUTHENTICATOR)
            state.authAuthenticatorCache.setTTL(seconds);
        else
            state.authIdCache.setTTL(seconds);


    }

    public final void setAcctDuplicateTTL(int seconds) {

    	startAcctDuplicateDetection();

        if (state.duplicateCheckMode == DUPLICATE_DETECTION_AUTHENTICATOR)
            state.acctAuthenticatorCache.setTTL(seconds);
        else
            state.acctIdCache.setTTL(seconds);


    }

    public final void setStateTTL(int seconds) {

        state.persistentStateTable.setTTL(seconds);

    }

    public final void setProxyStateTTL(int seconds) {

        state.proxyStates.setTTL(seconds);

    }

    public final void setSingleStatePool() {

        state.persistentStateTable.setSinglePool();
    }


    /**
     * Intentionally has no effect; the argument is ignored.
     */
    public final void allowEmptyAttributes(boolean x) {}


    public final void sendSNMPTrap(String message) {

        state.snmpstats.sendTrap(message);
    }

    public final Object getModuleInstance(String module, Object proto) throws RADIUSServerException {

        return state.module.getInstance(module, proto);
    }

    protected final void finalize() {

        // Runs during garbage collection. An exception thrown by any step skips the remaining
        // cleanup.
        try {

            stopServer();

            stopSNMP();

            state.persistentStateTable.close();

            state.proxyStates.close();

        } catch (RADIUSServerException x) {}
    }

	/**
	 * Set the maximum total packets.  Also updates the running session manager, if any.
	 *
	 * @param max maximum total packet count threshold
	 */

    public final void setMaximumPackets(int max) {

        state.maxSessions = max;

       // A running session manager is updated in place. Otherwise the value is used when the
       // manager is created.
       if (state.sessionMgr != null)
            state.sessionMgr.setMaxSessions(state.maxSessions);
    }

	/**
	 * Set the minimum total packets.  Also updates the running session manager, if any.
	 *
	 * @param min minimum total packet count threshold
	 */

    public final void setMinimumPackets(int min) {

        state.poolSize = min;

		// configure running server

		if (state.sessionMgr != null)
			state.sessionMgr.setPoolSize(min);

    }

    public final int getMaximumPackets() {

        return state.maxSessions;
    }

    public final int getCurrentPacketCount() {

        // This needs a session manager, which exists only while a server runs; before the first
        // start and after the last stop, this call fails.
        return state.sessionMgr.getActiveCount();
    }


    public final RADIUSStats getStats() {

        return state.stats;
    }


    public final  SNMPStats getSNMPStats() throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException ("SNMP not started.");

        state.snmpstats.calcUpTime();

        return state.snmpstats;
    }

    public final void clearStats() {

        state.stats = new RADIUSStats();
    }


    /**
     * add a new proxy target.  Update proxy nas list so we will
     * receive DM/COA requests from the target.  A target that allows
     * them is registered with SNMP, which must then be started first.
     * @param p - ProxyTarget reference
     */

    public final void addProxyTarget(ProxyTarget p) throws RADIUSServerException {

        if (p.targetName == null)
            throw new RADIUSServerException("Missing proxy target name.");

        if (!p.verify()) {

            // A target that fails verification is rejected before it is stored, so the table and
            // the NAS list stay consistent.
            throw new RADIUSServerException("ProxyTarget verify failed verification: error: " + p.getVerifyError());
        }

        // Keyed by name, so an existing target with the same name is replaced in the table. The
        // NAS step below can still reject a duplicate address.
        state.realms.put(p.targetName, p);

        NAS n = new NAS(p.targetAddr, p.secret);

        n.NASIdentifier = p.targetName;

        // The CoA and DM permissions are copied from the target, so DM/COA requests arriving from
        // this address are accepted or refused according to its settings.
        n.enableCoARequests(p.allowCoARequests());

        n.enableDMRequests(p.allowDisconnectRequests());

        addNASEntry(n, ZERO);

    }


    /**
     * Remove a proxy target from the currently defined targets.  Unknown
     * names are ignored.
     * @param name - name of proxy target to remove
     */

    public final void removeProxyTarget(String name) {

        ProxyTarget p;

        // Unknown names leave both the table and the proxy NAS list untouched.
        if ((p = (ProxyTarget) state.realms.get(name)) != null) {

            state.serverNASList.releaseNAS(p.targetAddr);
            state.realms.remove(name);

            // The NAS addProxyTarget registered equals the target's own (same address and secret).

            if (p.allowCoARequests() || p.allowDisconnectRequests())
                state.snmpstats.removeDynAuthNAS(p.getNAS());

        }

    }


    /**
     * clear the contents of the proxy target list.
     * The proxy target for the local server is kept.
     */

    public final void clearProxyTarget() throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP is not started.");

        Enumeration e = state.realms.keys();

        String name;

        for ( ;e.hasMoreElements(); ) {

            name = (String) e.nextElement();


            // make sure we skip local entry

            if (name.equals(state.serverInfo.targetName))
                continue;

            // Removing entries from the Hashtable while enumerating its keys is tolerated by the
            // legacy Enumeration. The second remove does nothing because removeProxyTarget has
            // already removed the entry.
            removeProxyTarget(name);
            state.realms.remove(name);
        }

    }


    /**
     * Get a list of the current proxy targets
     */

    public final ProxyTarget[] getProxyTargetList() {

        ArrayList a = new ArrayList();

        for (Enumeration e = state.realms.elements(); e.hasMoreElements(); )
            a.add(e.nextElement());

        return (ProxyTarget[]) a.toArray(new ProxyTarget[a.size()]);

    }



    public final void setFastNAS(boolean enabled) {}

    public final boolean addNAS(NAS n) throws RADIUSServerException {

        // Client NAS entries are registered with SNMP, so SNMP must be started before this is
        // called.
        return addNASEntry(n, ONE);

    }


    public final NAS getClientNAS(InetAddress addr) {

        return state.clientNASList.getNAS(addr);

    }


    /**
     * Add a NAS entry.
     * @param n reference to NAS
     * @param type ONE for a client NAS, ZERO for a proxy target NAS
     */

    private final boolean addNASEntry(NAS n, int type) throws RADIUSServerException {

        // check parameters

        n.verify();

        boolean success;

        if (type == ONE)
            success = state.clientNASList.addNAS(n);

        else if (type == ZERO)
            success = state.serverNASList.addNAS(n);

        else
            throw new RADIUSServerException("Internal error - not a known NAS type.");

        // A duplicate is reported by throwing, so this method only ever returns true.
        if (!success) {

            throw new RADIUSServerException("NAS already exists.");
        }

        else {

            // register client NAS with SNMP
            
            if (type == ONE) {

                state.snmpstats.addAuthNAS(n);

                state.snmpstats.addAcctNAS(n);
            }

            // DM/CoA requests are taken from client NASes and from proxy targets that allow them,
            // and counted on the sender's row of the dynamic-authorization client table.

            if (type == ONE || n.allowCoARequests() || n.allowDisconnectRequests())
                state.snmpstats.addDynAuthNAS(n);
        }

        return true;

    }


    /**
     * remove a client NAS entry from the NAS list and SNMP.
     */

    public final void removeNAS(NAS n) throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP is not started.");

        // remove from client list

        state.clientNASList.removeNAS(n);


        // do SNMP

        state.snmpstats.removeAuthNAS(n);
        state.snmpstats.removeAcctNAS(n);
        state.snmpstats.removeDynAuthNAS(n);

    }


    /**
     * clear all previously defined NAS entries from the client NAS list.  Preserves
     * other NAS type lists.
     */

    public final synchronized void clearNAS() throws RADIUSServerException {

        if (state.snmpstats == null)
            throw new RADIUSServerException("SNMP is not started.");

        NAS n[];

        // remove from SNMP lists

        n = state.clientNASList.getAllNAS();

        for (int i = ZERO; i < n.length; i++) {

            state.snmpstats.removeAuthNAS(n[i]);
            state.snmpstats.removeAcctNAS(n[i]);
            state.snmpstats.removeDynAuthNAS(n[i]);

        }

        // clear the NAS list

        state.clientNASList.clearNAS();

    }


    public final boolean replaceNASList(NAS[] newlist) throws RADIUSServerException {

        // All old entries are unregistered from SNMP first. The entries that end up in the list
        // after the replacement are then registered again, whether or not the replacement
        // succeeded.
        NAS[] oldlist = state.clientNASList.getAllNAS();

        for (int i = ZERO; i < oldlist.length; i++) {

            NAS n = oldlist[i];

            state.snmpstats.removeAuthNAS(n);
            state.snmpstats.removeAcctNAS(n);
            state.snmpstats.removeDynAuthNAS(n);

        }

        boolean success = state.clientNASList.replaceAllNAS(newlist);

        oldlist = state.clientNASList.getAllNAS();

        for (int i = ZERO; i < oldlist.length; i++) {

            NAS n = oldlist[i];

            state.snmpstats.addAuthNAS(n);
            state.snmpstats.addAcctNAS(n);
            state.snmpstats.addDynAuthNAS(n);

        }

        return success;

    }


    public final void setProxyCharacter(char c) {

        state.realmSeparator = c;
	}


    public final void setPrefixCharacter(char c) {

        state.prefixCharacter = c;

    }

    public final void setMaxPacketSize(int max) {
        state.maxPacketSize = max;
    }

    public final int getMaxPacketSize() {
        return state.maxPacketSize;
    }


    public final void setAccessImplFactory(AccessImplFactory f) {

        state.authHandler = f.createAccessImpl();

    }

    public final void setProxyImplFactory(ProxyImplFactory f) {

        state.proxyHandler = f.createProxyImpl();

    }



    public final void setEncryptImplFactory(EncryptImplFactory f) {

        state.packetCipher = f.createEncryptImpl();

    }

    public final void setSnoopImplFactory(SnoopImplFactory f) {

        state.packetTracker = f.createSnoopImpl();


    }

    public final void setNASCallBackFactory(NASCallBackFactory f) {

        state.unknownNASHandler = f.createNASCallBack();
    }


    public final void setAccountingImplFactory(AccountingImplFactory f) {

        state.accountingHandler = f.createAccountingImpl();
    }


    public final void setServerLogImplFactory(LogImplFactory f) throws IOException {

        if (state.svrLog != null) {
            throw new IOException("Server Log factory already defined");
        }

        state.svrLog = f.createLogImpl();

        // The server log starts enabled with level 0, which is SL_NONE, so log(msg, level) writes
        // nothing until a level is set.
        state.svrLog.state = 3;
        state.svrLog.enabled = true;

        state.svrLog.level = SL_NONE;

        state.svrLog.open();
        state.svrLog.isOpen = true;
    }


    public final void setDebugLogImplFactory(LogImplFactory f) throws IOException {

        if (state.dbgLog != null) {
            throw new IOException ("Debug Log factory already defined");
        }

        state.dbgLog = f.createLogImpl();


        // The debug log starts disabled; startDebug turns it on.
        state.dbgLog.state = 0;
        state.dbgLog.enabled = false;

        state.dbgLog.level = 0;

        state.dbgLog.open();
        state.dbgLog.isOpen = true;
    }


    public final void addDebugFilter(InetAddress addr) {

        state.debugAddresses.addElement(addr);
    }

    public final void removeDebugFilter(InetAddress addr) {

        state.debugAddresses.removeElement(addr);
    }

    public final void clearDebugFilter() {

        state.debugAddresses.removeAllElements();
    }


    public final void setServerLogLevel(int logLevel) {

        state.svrLog.level = logLevel;
    }

    public final void setServerLogAll() {

        setServerLogLevel(SL_BOTH);
    }


    public final void setServerLogSuccess() {

        setServerLogLevel(SL_SUCCESS);
    }


    public final void setServerLogFailure() {

        setServerLogLevel(SL_FAILURE);
    }

    public final void setServerLogNone() {

        setServerLogLevel(SL_NONE);
    }



    public final int getServerLogLevel() {

        return state.svrLog.level;
    }


    public final void log(String msg, int level) {

        // without a server log there is no level to check: fall back to the console

        if (state.svrLog == null) {
            log(msg);
            return;
        }

        // The masked result can only be 0 to 3 when both values stay within SL_NONE to SL_BOTH.
        // Example: level SL_SUCCESS (1) against a failure message (2) gives 0, so nothing is
        // logged.
        switch (state.svrLog.level & level) {

            case SL_NONE:
                return;

            case SL_SUCCESS:
                log(msg);
                break;

            case SL_FAILURE:
                log(msg);
                break;

            case SL_BOTH:
                log(msg);
                break;

            default:
        }
    }

    public final void log(String msg) {

        // fall back to the console when no server log is defined

        if (state.svrLog == null)
            System.err.println(msg);

        else
            state.svrLog.write(msg);
    }


    public final void debugLog(String msg) {

        // fall back to the console when no debug log is defined

        if (state.dbgLog == null)
            System.out.println(msg);

        else if (state.dbgLog.enabled == true)
            state.dbgLog.write(msg);
    }

    public final void setMultihome(boolean multihome) {

        state.multihomedAll = multihome;
    }

    /**
     * Accepts any value and always reports success; the argument is not used.
     */
    public final boolean setPasswordEncoding(String enc) {

        return true;
    }

    public final boolean setSecretEncoding(String enc) {

        return true;
    }

    public static boolean testEnc(String enc) {

        try {

            byte[] b = new byte[2];

            b[ZERO] = 0x00;
            b[ONE] = 0x01;

            // This decodes two bytes only to find out whether the JVM supports the named charset.
            // The result is discarded.
            new String(b, ZERO, b.length, enc);

        } catch (UnsupportedEncodingException e) {

            return false;
        }

        return true;
    }

    public final void translateProxyId(boolean b) {

        state.rewriteAttributes = b;

    }


    public final void setExtendedPacketImplFactory(ExtendedPacketImplFactory f) {

        state.extendedHandler = f.createExtendedPacketImpl();

    }

    public final void addAuthPacketType(int code, int priority) {

        state.packetTypeList.addAuthType(code, priority, ONE);
    }


    public final void removeAuthPacketType(int code) {

        state.packetTypeList.removeAuthType(code);
    }

    public final void addAcctPacketType(int code, int priority) {

        state.packetTypeList.addAcctType(code, priority, ONE);
    }




    /**
     * Every registration is enabled (ONE), like the two-argument overload.
     */
    public final void addAcctPacketType(int code, int priority, int in) {

        // the third argument is ignored
        state.packetTypeList.addAcctType(code, priority, ONE);

    }

    public final void removeAcctPacketType(int code) {

        state.packetTypeList.removeAcctType(code);
    }

    public final void divertExtendedPacket(int code) {

        state.packetTypeList.disableType(code);
    }

    private final void attachLogs() {

        // Logs are attached only when no auth or acct receiver thread is running, so starting the
        // second server does not re-attach them to the implementations.
        if (state.authThread != null || state.acctThread != null)
            return;

        if (state.authHandler != null)
            state.authHandler.logs(state.svrLog, state.dbgLog);

        if (state.accountingHandler != null)
            state.accountingHandler.logs(state.svrLog, state.dbgLog);

        if (state.proxyHandler != null)
            state.proxyHandler.logs(state.svrLog, state.dbgLog);

        if (state.packetTracker != null)
            state.packetTracker.logs(state.svrLog, state.dbgLog);

        if (state.unknownNASHandler != null)
            state.unknownNASHandler.logs(state.svrLog, state.dbgLog);


    }

    public final void startDebug() {

        state.dbgLog.enabled = true;
    }

    public final void stopDebug() {

        state.dbgLog.enabled = false;
    }


    public final void addDictionary(RADIUSDictionary dictionary) {

        Dict.addDictionary(dictionary);

    }

    public final String toString() {

        return "Radius Server version " + Version;
    }


    public final String toVerboseString() {

        StringBuffer sb = new StringBuffer();

        sb.append("Radius Server version " + Version + "\n");
        sb.append("Server Info:" + getServerInfo() + "\n");
        sb.append(proxyTargetsString());
        sb.append(state.clientNASList);
        sb.append(state.snmpstats);

        return sb.toString() ;

    }

    private final String proxyTargetsString() {

        StringBuffer sb = new StringBuffer();

        sb.append("List of Proxy Targets:\n");

        for (Enumeration e = state.realms.elements(); e.hasMoreElements(); ) {

            ProxyTarget p = (ProxyTarget) e.nextElement();

            sb.append('\t').append(p).append('\n');

        }

        sb.append('\n');

        return sb.toString();

    }

    private final void createStateCaches() {

        state.persistentStateTable = new PersistentSession("State");
        state.persistentStateTable.startThread();

        state.proxyStates = new PersistentSession("Proxy");
        state.proxyStates.startThread();
    }

    /**
     * create session manager if needed
     */

    private final void createSessionManager(boolean isSingleThreaded) {

        if (state.sessionMgr == null) {

            // the sessions use the state caches: reopen them after a stop

            if (state.persistentStateTable.isClosed())
                createStateCaches();

            // Single-threaded mode pins both thresholds to one packet. Otherwise the configured
            // minimum (poolSize) and maximum (maxSessions) are used, and the first caller decides which applies.
            if (isSingleThreaded)
                state.sessionMgr = new SessionManager(state, ONE, ONE);

            else
                state.sessionMgr = new SessionManager(state, state.poolSize, state.maxSessions);
        }
    }

    public final String showNASList() {

        return state.clientNASList.toString();
    }

    private final void pause(long time) {

		try {
	    	Thread.sleep(time);
		}
		catch (InterruptedException e) {}

	}


    // ==========================================================

    private final synchronized void startAuthDuplicateDetection() {

        // Only the detector for the current method is created. The other field stays null, which
        // the disable checks rely on.
        if (state.duplicateCheckMode == DUPLICATE_DETECTION_AUTHENTICATOR) {

            if (state.authAuthenticatorCache == null) {
                state.authAuthenticatorCache = new Duplicate("Auth");
                state.authAuthenticatorCache.startThread();
            }
       }

        // otherwise we are using duplicate NAS port ID mode
        else {

            if (state.authIdCache == null) {

                state.authIdCache = new DuplicateNASPortId("Auth");
                state.authIdCache.startThread();
            }

        }
    	
    }


    private final void startAcctDuplicateDetection() {

        // start up new duplicate detector classes

        if (state.duplicateCheckMode == RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR) {

            if (state.acctAuthenticatorCache == null) {
                state.acctAuthenticatorCache = new Duplicate("Acct");
                state.acctAuthenticatorCache.startThread();
            }

        }

        else {

            if (state.acctIdCache == null) {

                state.acctIdCache = new DuplicateNASPortId("Acct");
                state.acctIdCache.startThread();
            }

        }
    }

    private final void stopAcctDuplicateDetection() {

    	if (state.duplicateCheckMode == DUPLICATE_DETECTION_AUTHENTICATOR) {

            if (state.acctAuthenticatorCache != null)
            	state.acctAuthenticatorCache.close();

        }

        else {

            if (state.acctIdCache != null)
            	state.acctIdCache.close();

        }

        // Both fields are cleared whatever the method. A detector of the other type that was left
        // running is dropped without being closed.
        state.acctAuthenticatorCache = null;
        state.acctIdCache = null;

    }

    private final synchronized void stopAuthDuplicateDetection() {

    	if (state.duplicateCheckMode == DUPLICATE_DETECTION_AUTHENTICATOR) {

            if (state.authAuthenticatorCache != null)
            	state.authAuthenticatorCache.close();

        }

        else {

            if (state.authIdCache != null)
            	state.authIdCache.close();

        }

        state.authAuthenticatorCache = null;
        state.authIdCache = null;

    }


 // End class RADIUSServer
 }
