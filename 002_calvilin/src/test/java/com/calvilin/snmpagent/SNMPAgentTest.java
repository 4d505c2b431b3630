package com.calvilin.snmpagent;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opennms.protocols.snmp.*;

import com.calvilin.radserver3.SNMPSys;

class SNMPAgentTest {

    static final InetAddress LO = InetAddress.getLoopbackAddress();
    static final String ENTERPRISE = "1.3.6.1.4.1.10540.1.1";

    /** A writable object as SNMPStats binds its config-reset leaves. */
    public static class Mib {
        public long level = 1;

        public int setLevel(AXLSnmpObjectId oid, Object data, boolean commit) {
            if (!(data instanceof AXLSnmpInt32)) return 7;
            if (commit) level = ((Integer) ((AXLSnmpInt32) data).getValue()).intValue();
            return 0;
        }
    }

    SNMPAgent agent;
    SNMPSys sys;
    Mib mib = new Mib();
    int port;
    int trapPort;

    public static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, LO)) {
            return s.getLocalPort();
        }
    }

    /** Sends one v2c request with joeSNMP's manager session; null when no answer comes in time. */
    public static SnmpPduRequest query(int port, String community, SnmpPduPacket pdu, int timeout) throws Exception {
        SnmpParameters params = new SnmpParameters(community, community);
        params.setVersion(SnmpSMI.SNMPV2);
        SnmpPeer peer = new SnmpPeer(LO, port);
        peer.setParameters(params);
        peer.setTimeout(timeout);
        peer.setRetries(1);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(2);
        SnmpSession session = new SnmpSession(peer);
        session.setDefaultHandler(new SnmpHandler() {
            public void snmpReceivedPdu(SnmpSession s, int cmd, SnmpPduPacket p) { answers.offer(p); }
            public void snmpInternalError(SnmpSession s, int err, SnmpSyntax p) { answers.offer("error"); }
            public void snmpTimeoutError(SnmpSession s, SnmpSyntax p) { answers.offer("timeout"); }
        });
        try {
            session.send(pdu);
            Object answer = answers.poll(timeout + 2000, TimeUnit.MILLISECONDS);
            return answer instanceof SnmpPduRequest ? (SnmpPduRequest) answer : null;
        } finally {
            session.close();
        }
    }

    public static SnmpPduRequest request(int command, String... oids) {
        SnmpPduRequest pdu = new SnmpPduRequest(command);
        for (String oid : oids) pdu.addVarBind(new SnmpVarBind(oid));
        return pdu;
    }

    @BeforeEach
    void start() throws Exception {
        port = freePort();
        trapPort = freePort();
        agent = new SNMPAgent("ro", "rw", ENTERPRISE, ".1.3.6.1.4.1.10540.1.1.1.1", port, LO, trapPort);
        sys = new SNMPSys(agent, ENTERPRISE);
        sys.setSysParameters("admin@example", "radius1", "lab");
        sys.addSNMP();
        agent.add(mib, new int[] {1, 3, 6, 1, 4, 1, 10540, 9, 0}, "level", null, "setLevel", (byte) 2);
    }

    @AfterEach
    void stop() {
        agent.close();
    }

    @Test
    void getGetNextAndGetBulkAnswerFromTheSystemGroup() throws Exception {
        SnmpPduRequest r = query(port, "ro", request(SnmpPduPacket.GET, ".1.3.6.1.2.1.1.1.0", ".1.3.6.1.2.1.1.5.0",
                ".1.3.6.1.2.1.1.2.0", ".1.3.6.1.2.1.1.3.0", ".1.3.6.1.2.1.1.9.0"), 1000);
        assertNotNull(r);
        assertEquals(0, r.getErrorStatus());
        assertEquals(new String(sys.sysDescr), r.getVarBindAt(0).getValue().toString());
        assertEquals("radius1", r.getVarBindAt(1).getValue().toString());
        assertEquals(new SnmpObjectId(ENTERPRISE), r.getVarBindAt(2).getValue());
        assertTrue(r.getVarBindAt(3).getValue() instanceof SnmpTimeTicks);
        assertTrue(r.getVarBindAt(4).getValue() instanceof SnmpNoSuchObject);

        r = query(port, "ro", request(SnmpPduPacket.GETNEXT, ".1.3.6.1.2.1.1.5.0"), 1000);
        assertEquals(new SnmpObjectId(".1.3.6.1.2.1.1.6.0"), r.getVarBindAt(0).getName());
        assertEquals("lab", r.getVarBindAt(0).getValue().toString());

        SnmpPduBulk bulk = new SnmpPduBulk(0, 20, new SnmpVarBind[] {new SnmpVarBind(".1.3.6.1.2.1.1")});
        r = query(port, "ro", bulk, 1000);
        assertEquals(9, r.getLength());
        assertEquals(new SnmpObjectId(".1.3.6.1.2.1.1.7.0"), r.getVarBindAt(6).getName());
        assertEquals(72, ((SnmpInt32) r.getVarBindAt(6).getValue()).getValue());
        assertEquals(1, ((SnmpInt32) r.getVarBindAt(7).getValue()).getValue());
        assertTrue(r.getVarBindAt(8).getValue() instanceof SnmpEndOfMibView);
    }

    @Test
    void setChangesAWritableObjectAndRefusesOthers() throws Exception {
        SnmpPduRequest set = new SnmpPduRequest(SnmpPduPacket.SET,
                new SnmpVarBind[] {new SnmpVarBind(".1.3.6.1.4.1.10540.9.0", new SnmpInt32(5))});
        assertNull(query(port, "ro", set, 300));
        assertEquals(1, mib.level);
        SnmpPduRequest r = query(port, "rw", set, 1000);
        assertEquals(0, r.getErrorStatus());
        assertEquals(5, mib.level);

        set.getVarBindAt(0).setValue(new SnmpOctetString("5".getBytes()));
        assertEquals(SnmpPduPacket.ErrWrongType, query(port, "rw", set, 1000).getErrorStatus());
        set.setVarBindAt(0, new SnmpVarBind(".1.3.6.1.2.1.1.5.0", new SnmpOctetString("x".getBytes())));
        assertEquals(SnmpPduPacket.ErrNotWritable, query(port, "rw", set, 1000).getErrorStatus());
        set.setVarBindAt(0, new SnmpVarBind(".1.3.6.1.2.1.1.99.0", new SnmpInt32(1)));
        assertEquals(SnmpPduPacket.ErrNoSuchName, query(port, "rw", set, 1000).getErrorStatus());
        assertEquals(5, mib.level);
        assertEquals("radius1", new String(sys.sysName));
    }

    @Test
    void wrongCommunityAndOtherManagersGetNoAnswer() throws Exception {
        assertNull(query(port, "public", request(SnmpPduPacket.GET, ".1.3.6.1.2.1.1.5.0"), 300));
        agent.setSNMPManagers(new InetAddress[] {InetAddress.getByName("127.0.0.2")});
        assertNull(query(port, "ro", request(SnmpPduPacket.GETNEXT, ".1.3.6.1.2.1.1"), 300));
        agent.setSNMPManagers(new InetAddress[] {LO});
        assertNotNull(query(port, "ro", request(SnmpPduPacket.GETNEXT, ".1.3.6.1.2.1.1"), 1000));
    }

    @Test
    void trapsCarrySysUpTimeAndTheMessage() throws Exception {
        BlockingQueue<SnmpPduPacket> traps = new ArrayBlockingQueue<>(4);
        SnmpTrapSession receiver = new SnmpTrapSession(new SnmpTrapHandler() {
            public void snmpReceivedTrap(SnmpTrapSession s, InetAddress a, int p, SnmpOctetString c, SnmpPduPacket pdu) { traps.offer(pdu); }
            public void snmpReceivedTrap(SnmpTrapSession s, InetAddress a, int p, SnmpOctetString c, SnmpPduTrap pdu) { }
            public void snmpTrapSessionError(SnmpTrapSession s, int e, Object o) { }
        }, trapPort, LO);
        try {
            agent.sendV2ColdStart(".1.3.6.1.4.1.10540.1.1.1.1", "starting");
            agent.sendV2Trap(".1.3.6.1.4.1.10540.1.1.1.1", "hello");
            for (String msg : new String[] {"starting", "hello"}) {
                SnmpPduPacket trap = traps.poll(3, TimeUnit.SECONDS);
                assertNotNull(trap);
                assertEquals(SnmpPduPacket.V2TRAP, trap.getCommand());
                assertEquals(new SnmpObjectId(".1.3.6.1.2.1.1.3.0"), trap.getVarBindAt(0).getName());
                assertTrue(trap.getVarBindAt(0).getValue() instanceof SnmpTimeTicks);
                assertEquals(msg, trap.getVarBindAt(2).getValue().toString());
            }
        } finally {
            receiver.close();
        }
    }
}
