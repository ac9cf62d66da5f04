/*
 * Sends v1 and v2c traps with SNMP4J from an ephemeral loopback port to a receiver on port 16162,
 * once per receiver API. The handler only queues each SnmpResult, and next() takes from that queue
 * on the test thread, so assertions never run in the receiver's thread. Every sent PDU carries a
 * location binding of "lab", which next() checks to confirm that bindings arrive intact. Each test
 * starts a fresh receiver and sender and discards both afterwards.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * v1 and v2c traps sent with SNMP4J to both receivers ("v1" WebNMS, "v2" SNMP4J) on a loopback port.
 */
@RunWith(Parameterized.class)
public class SnmpTrapReceiverTest {

    private static final int PORT = 16162;
    private static final String ENTERPRISE = ".1.3.6.1.4.1.99999";
    private static final String LOCATION = ".1.3.6.1.2.1.1.6.0";

    @Parameters(name = "{0}")
    public static Iterable<String> receivers() {
        return Arrays.asList("v1", "v2");
    }

    private final String api;
    /**
     * Filled by the receiver's handler and drained by next(). add always returns true, and the
     * handler returns that as handled.
     */
    private final BlockingQueue<SnmpResult> traps = new LinkedBlockingQueue<SnmpResult>();
    private SnmpTrapReceiver receiver;
    private DefaultUdpTransportMapping transport;
    private Snmp sender;

    public SnmpTrapReceiverTest(String api) {
        this.api = api;
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free sending port.
        transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        sender = new Snmp(transport);
        receiver = SnmpTrapReceiver.getNewInstance(null, (result, requestId) -> traps.add(result), api);
        receiver.setPort(PORT);
        receiver.start();
    }

    @After
    public void stop() throws Exception {
        receiver.discard();
        sender.close();
    }

    private void send(PDU pdu, int version, String community) throws Exception {
        CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + PORT), new OctetString(community));
        target.setVersion(version);
        pdu.add(new VariableBinding(new OID(LOCATION), new OctetString("lab")));
        sender.send(pdu, target);
    }

    private void sendV1Trap(String community) throws Exception {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(new OID(ENTERPRISE));
        // The agent address inside the v1 PDU differs from the sending address 127.0.0.1.
        // assertV1Trap therefore shows that the receiver takes the agent IP from the PDU.
        pdu.setAgentAddress(new IpAddress("127.0.0.2"));
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setSpecificTrap(42);
        pdu.setTimestamp(12345);
        send(pdu, SnmpConstants.version1, community);
    }

    private SnmpResult next() throws InterruptedException {
        SnmpResult trap = traps.poll(5, TimeUnit.SECONDS);
        assertTrue("no trap reached the handler", trap != null);
        assertEquals("lab", trap.getResultList().get(LOCATION).getValue());
        return trap;
    }

    private void assertV1Trap(SnmpResult trap) {
        assertEquals(SnmpVersionEnum.V1, trap.getVersion());
        assertEquals(SnmpTrapReceiver.SnmpTrapVersion.V1, trap.getTrapVersion());
        assertEquals(ENTERPRISE, trap.getEnterprise().getOid());
        assertEquals("127.0.0.2", trap.getAgentIp());
        // Generic type 6 is the enterprise-specific value that sendV1Trap sets, and the timestamp
        // comes back as the trap time.
        assertEquals(6, trap.getTrapType());
        assertEquals(42, trap.getSpecificTrapType());
        assertEquals(12345, trap.getTrapTime());
    }

    @Test
    public void v1TrapReachesHandler() throws Exception {
        sendV1Trap("public");
        assertV1Trap(next());
    }

    @Test
    public void v2cTrapReachesHandlerWithSenderAsAgent() throws Exception {
        PDU pdu = new PDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(54321)));
        // A trap OID made of the enterprise, then .0, then 7 is expected to map to generic type 6
        // and specific type 7. The sysUpTime of 54321 becomes the trap time.
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(ENTERPRISE + ".0.7")));
        send(pdu, SnmpConstants.version2c, "public");
        SnmpResult trap = next();
        assertEquals(SnmpVersionEnum.V2c, trap.getVersion());
        assertEquals(SnmpTrapReceiver.SnmpTrapVersion.V2, trap.getTrapVersion());
        assertNull(trap.getEnterprise());
        // A v2c trap has no agent-address field, so the agent IP is the sender's address.
        assertEquals("127.0.0.1", trap.getAgentIp());
        assertEquals(6, trap.getTrapType());
        assertEquals(7, trap.getSpecificTrapType());
        assertEquals(54321, trap.getTrapTime());
    }

    @Test
    public void stopFreesPortAndStartWorksAgain() throws Exception {
        receiver.stop();
        assertFalse(receiver.isStarted());
        // Binding the port throws if the stopped receiver still holds it.
        new DatagramSocket(PORT).close();
        // No thread whose name starts with "Trap." may still be alive after stop.
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse("left running: " + t.getName(), t.getName().startsWith("Trap.") && t.isAlive());
        receiver.start();
        assertTrue(receiver.isStarted());
        sendV1Trap("public");
        assertV1Trap(next());
    }

    @Test
    public void receiverDropsTrapWithOtherCommunity() throws Exception {
        // The trap with the wrong community is sent first. If it were delivered, next() would
        // return it and the community check would fail.
        sendV1Trap("other");
        sendV1Trap("public");
        SnmpResult trap = next();
        assertEquals("public", trap.getCommunity());
        // Only the "v1" receiver is checked for a session id, which is the sender's address and
        // port.
        if (api.equals("v1"))
            assertEquals("127.0.0.1:" + transport.getListenAddress().getPort(), trap.getSessionId());
        // Nothing else may arrive within 500 ms, which shows the "other" trap was dropped rather
        // than delayed.
        assertNull(traps.poll(500, TimeUnit.MILLISECONDS));
    }
}
