/*
 * Exercises the SNMP agent over loopback with joeSNMP manager classes, both on standalone
 * SNMPStats instances and on agents started by RADIUSServer or the example server. Every request
 * goes through query(), which points the one static manager session at the agent's port, sends a
 * single v2c PDU and waits on a small queue that the callback fills. A missing answer comes back
 * as null, and the tests use that to prove a request was ignored. Helpers turn answers into text
 * or numbers, walk a subtree with GETNEXT and find table rows by address, and assertNumbersSoon
 * retries reads because the client tables lag behind the counters.
 */
package com.calvilin.radserver3;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvilin.radserver3.auth.LoopbackServer;
import com.calvilin.radserver3.example.ExampleServer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opennms.protocols.snmp.*;

/** The SNMP agent as SNMPStats and RADIUSServer join it, queried with joeSNMP's manager classes on loopback. */
class SNMPStatsTest {

    static final InetAddress LO = InetAddress.getLoopbackAddress();
    static final String SYS = ".1.3.6.1.2.1.1.";
    static final String AUTH = ".1.3.6.1.2.1.67.1.1.1.1.";
    /**
     * The configuration reset object under AUTH; the tests write 2 to it and read back 1 or 4.
     */
    static final String RESET = AUTH + "4.0";
    static final String ACCT = ".1.3.6.1.2.1.67.2.1.1.1.";
    /**
     * Root of the dynamic authorization objects: "1." holds scalars and "2.1." the per-client
     * table entry.
     */
    static final String DYN = ".1.3.6.1.2.1.146.1.";

    /** One manager session for all queries; closing it right after a quick answer can trip over its timer's start. */
    static SnmpSession manager;

    /**
     * The session starts with a peer that has no port, because query() swaps in a fully configured
     * peer before each send.
     */
    @BeforeAll
    static void openManager() throws Exception {
        // Each call to query() replaces this session's peer, so queries must run one at a time.
        manager = new SnmpSession(new SnmpPeer(LO));
    }

    @AfterAll
    static void closeManager() {
        // Closed once, after every test has finished its queries.
        manager.close();
    }

    /** Sends one v2c request; null when no answer comes in time. */
    static SnmpPduRequest query(int port, String community, SnmpPduPacket pdu, int timeout) throws Exception {
        // The same string serves as read and write community, so one argument picks which
        // community the agent sees.
        SnmpParameters params = new SnmpParameters(community, community);
        params.setVersion(SnmpSMI.SNMPV2);
        SnmpPeer peer = new SnmpPeer(LO, port);
        peer.setParameters(params);
        peer.setTimeout(timeout);
        // One retry means a silent agent is given up on after about two timeouts; the poll below
        // waits an extra 2 s beyond that to cover the callback.
        peer.setRetries(1);
        // Capacity 2 leaves room for a late second callback, such as a timeout after an answer,
        // without offer() blocking the session thread.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(2);
        manager.setPeer(peer);
        manager.send(pdu, new SnmpHandler() {
            public void snmpReceivedPdu(SnmpSession s, int cmd, SnmpPduPacket p) { answers.offer(p); }
            public void snmpInternalError(SnmpSession s, int err, SnmpSyntax p) { answers.offer("error"); }
            public void snmpTimeoutError(SnmpSession s, SnmpSyntax p) { answers.offer("timeout"); }
        });
        // A timeout or internal error arrives as a String marker, and an empty poll as null; both
        // turn into a null result, while only a real PDU is returned.
        Object answer = answers.poll(timeout + 2000, TimeUnit.MILLISECONDS);
        return answer instanceof SnmpPduRequest ? (SnmpPduRequest) answer : null;
    }

    static SnmpPduRequest request(int command, String... oids) {
        SnmpPduRequest pdu = new SnmpPduRequest(command);
        for (String oid : oids) pdu.addVarBind(new SnmpVarBind(oid));
        return pdu;
    }

    /**
     * A SET carrying a single binding, used to probe how the agent accepts or refuses writes.
     */
    static SnmpPduRequest set(String oid, SnmpSyntax value) {
        return new SnmpPduRequest(SnmpPduPacket.SET, new SnmpVarBind[] {new SnmpVarBind(oid, value)});
    }

    static String text(SnmpPduRequest r, int i) {
        // Throws ClassCastException when the binding is not an octet string, such as noSuchObject,
        // so a wrong type fails the test at once.
        return new String(((SnmpOctetString) r.getVarBindAt(i).getValue()).getString());
    }

    static long count(SnmpSyntax value) {
        return ((SnmpCounter32) value).getValue();
    }

    /** The values of the Counter32 or Integer32 bindings of an answer. */
    static long[] numbers(SnmpPduRequest r) {
        long[] n = new long[r.getLength()];
        for (int i = 0; i < n.length; i++) {
            SnmpSyntax v = r.getVarBindAt(i).getValue();
            // Anything neither Integer32 nor Counter32 ends in a ClassCastException inside
            // count().
            n[i] = v instanceof SnmpInt32 ? ((SnmpInt32) v).getValue() : count(v);
        }
        return n;
    }

    /** Reads get until it answers expected, as the client tables are rebuilt at most once a second. */
    static void assertNumbersSoon(int port, SnmpPduRequest get, long... expected) throws Exception {
        // seen starts as null so the first pass always queries; Arrays.equals never matches null
        // against an array.
        long[] seen = null;
        // At most 30 reads 100 ms apart, about 3 s plus query time, which is enough for the
        // once-a-second rebuild to show up.
        for (int i = 0; i < 30 && !Arrays.equals(expected, seen); i++) {
            if (i > 0) Thread.sleep(100);
            seen = numbers(query(port, "public", get, 1000));
        }
        // After the last try this reports the final values seen, not the first ones.
        assertArrayEquals(expected, seen);
    }

    /** Every object under root with its value, read with GETNEXT as snmpwalk does. */
    static Map<SnmpObjectId, SnmpSyntax> walk(int port, String root) throws Exception {
        Map<SnmpObjectId, SnmpSyntax> mib = new HashMap<>();
        SnmpObjectId top = new SnmpObjectId(root);
        // Starts from the root itself, so the first GETNEXT returns the first object below it.
        for (SnmpObjectId oid = top; ; ) {
            SnmpVarBind vb = query(port, "public", new SnmpPduRequest(SnmpPduPacket.GETNEXT,
                    new SnmpVarBind[] {new SnmpVarBind(oid)}), 1000).getVarBindAt(0);
            // Stops once the returned name leaves the subtree, or when a name comes back a second
            // time, as it does at the end of the agent's view; put() returning a non-null value is
            // what detects that repeat.
            if (!top.isRootOf(oid = vb.getName()) || mib.put(oid, vb.getValue()) != null) return mib;
        }
    }

    /** Index of the walked table row whose column 3 holds the address, 0 when there is none. */
    static int row(Map<SnmpObjectId, SnmpSyntax> table, String entry, String address) {
        for (int i = 1; table.containsKey(new SnmpObjectId(entry + "3." + i)); i++)
            if (address.equals(table.get(new SnmpObjectId(entry + "3." + i)).toString())) return i;
        return 0;
    }

    static SNMPStats stats(int port, int trapPort) throws Exception {
        // A trap port of 0 is passed as given; the three communities are "ro" for reads and "rw"
        // for writes, as the tests below use them.
        SNMPStats stats = new SNMPStats(new ServerContext(), "ro", "rw", "admin", port, LO, trapPort);
        // These three strings come back as sysName, sysLocation and sysContact (SYS 5.0, 6.0 and
        // 4.0) in the first test.
        stats.setSysParameters("radius1", "lab", "admin@example");
        return stats;
    }

    @Test
    void getGetNextAndGetBulkAnswerAndOnlyTheRightCommunityAndManagersAreAnswered() throws Exception {
        int port = RADIUSServerTest.freePorts()[0];
        SNMPStats stats = stats(port, 0);
        try {
            // Asks for the system objects out of numeric order; the answers keep the request's
            // order, so index 0 is 1.0, index 1 is 5.0 and so on, and 9.0 is not served.
            SnmpPduRequest r = query(port, "ro", request(SnmpPduPacket.GET, SYS + "1.0", SYS + "5.0", SYS + "6.0",
                    SYS + "4.0", SYS + "2.0", SYS + "3.0", SYS + "9.0"), 1000);
            assertEquals(0, r.getErrorStatus());
            assertEquals("Sample Vendor Radius Server - Version 3.45g", text(r, 0));
            assertEquals("radius1", text(r, 1));
            assertEquals("lab", text(r, 2));
            assertEquals("admin@example", text(r, 3));
            assertEquals(new SnmpObjectId(SNMPStats.enterpriseAgent), r.getVarBindAt(4).getValue());
            assertTrue(r.getVarBindAt(5).getValue() instanceof SnmpTimeTicks);
            // In v2c an unknown scalar yields a noSuchObject value for that binding, not an error
            // status.
            assertTrue(r.getVarBindAt(6).getValue() instanceof SnmpNoSuchObject);

            r = query(port, "ro", request(SnmpPduPacket.GETNEXT, SYS + "7.0"), 1000);
            // Nothing is served between the system group and the RADIUS MIB, so GETNEXT after SYS
            // 7.0 lands on the first authentication scalar.
            assertEquals(new SnmpObjectId(AUTH + "1.0"), r.getVarBindAt(0).getName());

            // One non-repeater plus three repetitions of the second binding gives 1 + 3 = 4
            // bindings.
            SnmpPduBulk bulk = new SnmpPduBulk(1, 3, new SnmpVarBind[] {new SnmpVarBind(SYS + "4.0"), new SnmpVarBind(AUTH + "13.0")});
            r = query(port, "ro", bulk, 1000);
            assertEquals(4, r.getLength());
            assertEquals(new SnmpObjectId(SYS + "5.0"), r.getVarBindAt(0).getName());
            assertEquals(new SnmpObjectId(AUTH + "14.0"), r.getVarBindAt(1).getName());
            // With no client added, the client table under AUTH 15 is empty, so the walk after
            // AUTH 14.0 goes straight to the accounting MIB's first scalar.
            assertEquals(new SnmpObjectId(".1.3.6.1.2.1.67.2.1.1.1.1.0"), r.getVarBindAt(2).getName());

            // A community that is neither "ro" nor "rw" gets no reply at all; 300 ms keeps the
            // wait short.
            assertNull(query(port, "public", request(SnmpPduPacket.GET, SYS + "5.0"), 300));
            stats.setSNMPManagers(new InetAddress[] {InetAddress.getByName("127.0.0.2")});
            assertNull(query(port, "ro", request(SnmpPduPacket.GET, SYS + "5.0"), 300));
            assertNull(query(port, "ro", bulk, 300));
            stats.setSNMPManagers(new InetAddress[] {LO});
            // Putting the loopback address back on the list makes the agent answer again.
            assertNotNull(query(port, "ro", request(SnmpPduPacket.GET, SYS + "5.0"), 1000));
        } finally {
            stats.close();
        }
    }

    @Test
    void setOfConfigResetWithTheWriteCommunityIsTakenAndWrongSetsAreRefused() throws Exception {
        int port = RADIUSServerTest.freePorts()[0];
        SNMPStats stats = stats(port, 0);
        try {
            // A SET with the read community is dropped silently rather than refused with an error.
            assertNull(query(port, "ro", set(RESET, new SnmpInt32(2)), 300));
            // Checked in this order: type (an octet string is refused), then value (3 is outside
            // what the object takes), then writability of a counter, then an unknown name.
            assertEquals(SnmpPduPacket.ErrWrongType, query(port, "rw", set(RESET, new SnmpOctetString("2".getBytes())), 1000).getErrorStatus());
            assertEquals(SnmpPduPacket.ErrWrongValue, query(port, "rw", set(RESET, new SnmpInt32(3)), 1000).getErrorStatus());
            assertEquals(SnmpPduPacket.ErrNotWritable, query(port, "rw", set(AUTH + "5.0", new SnmpCounter32(9)), 1000).getErrorStatus());
            assertEquals(SnmpPduPacket.ErrNoSuchName, query(port, "rw", set(AUTH + "99.0", new SnmpInt32(2)), 1000).getErrorStatus());
            // None of the refused SETs changed the stored reset value.
            assertEquals(1, stats.radiusAuthServConfigReset);

            // The accepted SET echoes 2 back in its answer.
            SnmpPduRequest r = query(port, "rw", set(RESET, new SnmpInt32(2)), 1000);
            assertEquals(0, r.getErrorStatus());
            assertEquals(2, ((SnmpInt32) r.getVarBindAt(0).getValue()).getValue());
            // RFC 4669: a read never shows reset(2).
            r = query(port, "ro", request(SnmpPduPacket.GET, RESET), 1000);
            // With no RADIUS server running, this agent reads other(1).
            assertEquals(1, ((SnmpInt32) r.getVarBindAt(0).getValue()).getValue());
        } finally {
            stats.close();
        }
    }

    @Test
    void anIpv6DynamicAuthorizationClientRowHasAddressTypeIpv6() throws Exception {
        int port = RADIUSServerTest.freePorts()[0];
        SNMPStats stats = stats(port, 0);
        try {
            // The only client added, so its row index is 1.
            stats.addDynAuthNAS(new NAS(InetAddress.getByName("::1"), "nas6", "secret6"));
            // RFC 4001 InetAddressType: ipv4(1), ipv6(2).
            assertArrayEquals(new long[] {2}, numbers(query(port, "ro", request(SnmpPduPacket.GET, DYN + "2.1.2.1"), 1000)));
        } finally {
            stats.close();
        }
    }

    @Test
    void trapsReachTheReceiverWithSysUpTimeAndTheMessage() throws Exception {
        int[] p = RADIUSServerTest.freePorts();
        // Only v2 trap PDUs are queued, and the v1 handler ignores the others; a trap that fails
        // to arrive within 3 s leaves poll() returning null, and the test then fails on it.
        BlockingQueue<SnmpPduPacket> traps = new ArrayBlockingQueue<>(4);
        SnmpTrapSession receiver = new SnmpTrapSession(new SnmpTrapHandler() {
            public void snmpReceivedTrap(SnmpTrapSession s, InetAddress a, int port, SnmpOctetString c, SnmpPduPacket pdu) { traps.offer(pdu); }
            public void snmpReceivedTrap(SnmpTrapSession s, InetAddress a, int port, SnmpOctetString c, SnmpPduTrap pdu) { }
            public void snmpTrapSessionError(SnmpTrapSession s, int e, Object o) { }
        }, p[1], LO);
        RADIUSServer server = new RADIUSServer();
        try {
            server.setServerLogImplFactory(LoopbackServer.QUIET);
            server.setDebugLogImplFactory(LoopbackServer.QUIET);
            server.setServerInfo(LO, "test", p[2], p[3]);
            server.setAccessImplFactory(() -> new AccessImpl() {
                public void authenticate(AuthInfo info) { }
            });
            // Traps go to p[1], the receiver's port, and the agent listens on p[0].
            server.startSNMP("ro", "rw", "admin", p[0], LO, p[1]);
            // Starting the authentication server emits the first trap, the "Starting" message,
            // before the explicit one below.
            server.startAuthenticationServer();
            server.sendSNMPTrap("hello");
            // The first trap carries the standard coldStart trap OID, and the one sent by
            // sendSNMPTrap carries the agent's own trap OID.
            String[] trapOids = {".1.3.6.1.6.3.1.1.5.1", SNMPStats.enterpriseAgentTrap};
            for (int i = 0; i < 2; i++) {
                SnmpPduPacket trap = traps.poll(3, TimeUnit.SECONDS);
                assertEquals(SnmpPduPacket.V2TRAP, trap.getCommand());
                // Each trap lists sysUpTime first, the trap OID second and the message text third.
                assertEquals(new SnmpObjectId(SYS + "3.0"), trap.getVarBindAt(0).getName());
                assertTrue(trap.getVarBindAt(0).getValue() instanceof SnmpTimeTicks);
                assertEquals(new SnmpObjectId(trapOids[i]), trap.getVarBindAt(1).getValue());
                assertEquals(i == 0 ? "AXL Radius Authentication Server Starting" : "hello", trap.getVarBindAt(2).getValue().toString());
            }
        } finally {
            server.stopServer();
            receiver.close();
        }
    }

    @Test
    void exampleServerAnswersSnmpAndCountsAnAccessRequest() throws Exception {
        int[] p = RADIUSServerTest.freePorts();
        // startExample puts authentication on p[0], accounting on p[1] and SNMP on p[3], and its
        // agent answers the "public" community.
        RADIUSServer server = RADIUSServerTest.startExample(p);
        try {
            server.setSNMPParameters("radius1", "lab", "admin@example");
            SnmpPduRequest r = query(p[3], "public", request(SnmpPduPacket.GET, SYS + "1.0", SYS + "5.0"), 1000);
            assertEquals("Sample Vendor Radius Server - Version 3.45g", text(r, 0));
            assertEquals("radius1", text(r, 1));
            assertNull(query(p[3], "guess", request(SnmpPduPacket.GET, SYS + "5.0"), 300));

            // A reply code of 2 is Access-Accept.
            byte[] reply = RADIUSServerTest.send(LO, p[0], RADIUSServerTest.accessRequest(1, RADIUSServerTest.random16(), "secret1", false), 3000);
            assertEquals(2, reply[0]);
            // The client tables are rebuilt from the counters at most once a second.
            for (int i = 0; i < 30; i++) {
                r = query(p[3], "public", request(SnmpPduPacket.GET, AUTH + "15.1.4.1"), 1000);
                if (count(r.getVarBindAt(0).getValue()) == 1) break;
                Thread.sleep(100);
            }

            Map<SnmpObjectId, SnmpSyntax> mib = walk(p[3], ".1.3.6.1.2.1.67.1.1.1");
            // The walk of the whole authentication subtree must hold the same counts as the direct
            // reads: 1 in AUTH 5.0 and 8.0, 0 in 9.0, and 1 in columns 4 and 6 of row 1.
            assertEquals(1, count(mib.get(new SnmpObjectId(AUTH + "5.0"))));
            assertEquals(1, count(mib.get(new SnmpObjectId(AUTH + "8.0"))));
            assertEquals(0, count(mib.get(new SnmpObjectId(AUTH + "9.0"))));
            assertEquals(1, count(mib.get(new SnmpObjectId(AUTH + "15.1.4.1"))));
            assertEquals(1, count(mib.get(new SnmpObjectId(AUTH + "15.1.6.1"))));
            // Column 2 of the client row holds the sender's address.
            assertEquals("127.0.0.1", mib.get(new SnmpObjectId(AUTH + "15.1.2.1")).toString());

            r = query(p[3], "public", request(SnmpPduPacket.GET, ".1.3.6.1.2.1.67.2.1.1.1.14.1.5.1"), 1000);
            // No accounting request was sent, so this accounting client counter stays 0.
            assertEquals(0, count(r.getVarBindAt(0).getValue()));
        } finally {
            server.stopServer();
        }
    }

    @Test
    void badAuthenticatorsOfAnAccessAndAnAccountingRequestCountAsSuchNotAsMalformed() throws Exception {
        int[] p = RADIUSServerTest.freePorts();
        RADIUSServer server = RADIUSServerTest.startExample(p);
        try {
            byte[] access = RADIUSServerTest.accessRequest(1, RADIUSServerTest.random16(), "secret1", true);
            access[access.length - 1] ^= 1; // Message-Authenticator
            // A bad authenticator brings no reply, so send() times out and returns null.
            assertNull(RADIUSServerTest.send(LO, p[0], access, 300));
            byte[] acct = RADIUSServerTest.accountingRequest(2);
            // Byte 4 is the first byte after the code, identifier and two-byte length, that is,
            // the start of the Request Authenticator.
            acct[4] ^= 1; // Request Authenticator
            assertNull(RADIUSServerTest.send(LO, p[1], acct, 300));

            // Bad authenticators, then malformed requests: authentication total and NAS row, then accounting.
            SnmpPduRequest get = request(SnmpPduPacket.GET, AUTH + "12.0", AUTH + "15.1.10.1", ACCT + "10.0",
                    ACCT + "14.1.8.1", AUTH + "11.0", AUTH + "15.1.9.1", ACCT + "9.0", ACCT + "14.1.9.1");
            // Retried because the NAS-row columns only change when the client tables are rebuilt.
            assertNumbersSoon(p[3], get, 1, 1, 1, 1, 0, 0, 0, 0);
        } finally {
            server.stopServer();
        }
    }

    @Test
    void configResetOfARunningServerReadsRunningAndTheServerStillStopsAndStarts() throws Exception {
        int[] p = RADIUSServerTest.freePorts();
        RADIUSServer server = RADIUSServerTest.startExample(p);
        SnmpPduRequest get = request(SnmpPduPacket.GET, RESET, ACCT + "4.0");
        try {
            // "private" is the example server's write community; both resets are accepted while
            // the servers keep running.
            assertEquals(0, query(p[3], "private", set(RESET, new SnmpInt32(2)), 1000).getErrorStatus());
            assertEquals(0, query(p[3], "private", set(ACCT + "4.0", new SnmpInt32(2)), 1000).getErrorStatus());
            // RFC 4669 and RFC 4671: a read shows other(1), initializing(3) or running(4), never reset(2).
            assertArrayEquals(new long[] {4, 4}, numbers(query(p[3], "public", get, 1000)));
            server.stopAccountingServer();
            server.stopAuthenticationServer();
            // With both servers stopped, each reset object reads other(1).
            assertArrayEquals(new long[] {1, 1}, numbers(query(p[3], "public", get, 1000)));
            server.startAuthenticationServer();
            server.startAccountingServer();
            assertArrayEquals(new long[] {4, 4}, numbers(query(p[3], "public", get, 1000)));
            byte[] ra = RADIUSServerTest.random16();
            // After the restart an Access-Request is still answered with Access-Accept (2).
            assertEquals(2, RADIUSServerTest.send(LO, p[0], RADIUSServerTest.accessRequest(3, ra, "secret1", false), 3000)[0]);
        } finally {
            server.stopServer();
        }
    }

    @Test
    void dynamicAuthorizationObjectsSitAtTheirRfc4673OidsAndRelayedRequestsCountOnTheirSendersRows() throws Exception {
        int[] p = RADIUSServerTest.freePorts();
        // 127.0.0.1 sends a Disconnect-Request and the proxy target 127.0.0.2 a CoA-Request, both
        // relayed to the NAS stand-in at 127.0.0.3.
        RADIUSServer server = ExampleServer.start(p[0], p[1], p[2], p[3], LO, new String(ProxyDMCOATest.NAS_SECRET), Map.of());
        InetAddress nasAddr = InetAddress.getByName("127.0.0.3"), target = InetAddress.getByName("127.0.0.2");
        DatagramSocket nas = null;
        try {
            // Before any Disconnect or CoA traffic, the first two scalars read 0, and the third
            // holds the server's identity text.
            SnmpPduRequest r = query(p[3], "public", request(SnmpPduPacket.GET, DYN + "1.1.0", DYN + "1.2.0", DYN + "1.3.0"), 1000);
            assertEquals(0, count(r.getVarBindAt(0).getValue()));
            assertEquals(0, count(r.getVarBindAt(1).getValue()));
            assertEquals("AXLRadius Authentication server - 3.45g", text(r, 2));

            server.addNAS(new NAS(nasAddr, "nas3", new String(ProxyDMCOATest.NAS3_SECRET)));
            server.addProxyTarget(new ProxyTarget("realmB", target, 0, 0, new String(ProxyDMCOATest.B_SECRET), true));
            nas = ProxyDMCOATest.startNas(nasAddr);
            // If the NAS socket could not be bound, the test is skipped rather than failed.
            assumeTrue(nas != null, "port 3799 on 127.0.0.3 is busy");
            // The Disconnect-Request goes to the server's dynamic authorization port p[2]; 41 is
            // the Disconnect-ACK code relayed back.
            assertEquals(41, ProxyDMCOATest.disconnect(nasAddr, "s-1", p[2], 3000, 0));
            byte[] attrs = RADIUSServerTest.concat(RADIUSServerTest.attr(4, nasAddr.getAddress()), RADIUSServerTest.attr(44, "s-1".getBytes()));
            // The CoA-Request names the NAS by NAS-IP-Address (4) and the session by
            // Acct-Session-Id (44); 44 as the reply code is CoA-ACK.
            assertEquals(44, ProxyDMCOATest.coa(target, ProxyDMCOATest.B_SECRET, attrs, p[2], 3000)[0]);

            // Column 4 counts a row's Disconnect-Requests and column 15 its CoA-Requests.
            String entry = DYN + "2.1.";
            Map<SnmpObjectId, SnmpSyntax> table = walk(p[3], DYN + "2");
            // Row indices come from the walk, since the table's order of senders is not fixed; an
            // absent address gives index 0, and the read then fails.
            SnmpPduRequest get = request(SnmpPduPacket.GET, entry + "4." + row(table, entry, "127.0.0.1"),
                    entry + "15." + row(table, entry, "127.0.0.2"));
            assertNumbersSoon(p[3], get, 1, 1);
        } finally {
            if (nas != null) nas.close();
            server.stopServer();
        }
    }
}
