/*
 * Runs the same request tests for each pair of API and SNMP version, four runs in all. Each run
 * uses a fresh API against the shared test agent. Requests come from TestAgent.request with a
 * write flag, and every test closes its session after reading the result. Results are maps keyed
 * by numeric OID with a leading dot.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * GET, GETNEXT, WALK and SET through both APIs ("v1" WebNMS, "v2" SNMP4J) with SNMPv1 and v2c,
 * and interruptSession once per API.
 */
@RunWith(Parameterized.class)
public class SnmpRequestsTest {

    @Parameters(name = "{0} {1}")
    public static Collection<Object[]> apis() {
        // Each row becomes one run, named by the API string and the version, as in "v2 V1".
        return Arrays.asList(new Object[][] { { "v1", SnmpVersionEnum.V1 }, { "v1", SnmpVersionEnum.V2c },
                { "v2", SnmpVersionEnum.V1 }, { "v2", SnmpVersionEnum.V2c } });
    }

    private final String apiVersion;
    private final SnmpVersionEnum version;
    private SnmpAPI api;

    public SnmpRequestsTest(String apiVersion, SnmpVersionEnum version) {
        this.apiVersion = apiVersion;
        this.version = version;
    }

    @BeforeClass
    public static void startAgent() throws Exception {
        TestAgent.start();
    }

    @Before
    public void createApi() throws Exception {
        api = SnmpAPI.getNewInstance(null, apiVersion, false);
    }

    @After
    public void discardApi() {
        api.discard();
    }

    private SnmpRequest request(boolean write) throws SnmpException {
        return TestAgent.request(api, TestAgent.config(version), write);
    }

    @Test
    public void getReturnsEachOidWithItsValue() throws Exception {
        SnmpRequest request = request(false);
        request.addOID(".1.3.6.1.2.1.1.3.0");
        // addOID2 passes an '@'-prefixed entry back unchanged. The size check below expects that
        // entry to add nothing to the result.
        request.addOID2(".1.3.6.1.2.1.2.1.0");
        assertEquals("@literal", request.addOID2("@literal"));
        SnmpResult result = api.snmpGet(request);
        request.closeSession();

        assertEquals(2, result.getResultList().size());
        SnmpPDU upTime = result.getResultList().get(".1.3.6.1.2.1.1.3.0");
        assertEquals("TIMETICKS", upTime.getValueType());
        assertTrue(upTime.getValueAsLong() > 0);
        SnmpPDU ifNumber = result.getResultList().get(".1.3.6.1.2.1.2.1.0");
        assertEquals("INTEGER", ifNumber.getValueType());
        assertTrue(ifNumber.getValueAsInt() > 0);
        assertEquals(0, result.getErrorCode());
    }

    @Test
    public void getNextReturnsTheFollowingOid() throws Exception {
        SnmpRequest request = request(false);
        request.addOID(".1.3.6.1.2.1.1.1.0");
        SnmpResult result = api.snmpGetNext(request);
        request.closeSession();

        // GETNEXT from .1.3.6.1.2.1.1.1.0 must give exactly one entry: the next object,
        // .1.3.6.1.2.1.1.2.0.
        assertEquals("[.1.3.6.1.2.1.1.2.0]", result.getResultList().keySet().toString());
    }

    /**
     * The timeout catches a WALK that never ends.
     */
    @Test(timeout = 30000)
    public void walkReturnsTheWholeSubtreeAndEnds() throws Exception {
        SnmpRequest request = request(false);
        request.addOID(".1.3.6.1.2.1.1");
        SnmpResult result = api.snmpWalk(request);
        request.closeSession();

        assertTrue(result.getResultList().containsKey(".1.3.6.1.2.1.1.1.0"));
        assertTrue(result.getResultList().containsKey(".1.3.6.1.2.1.1.9.1.4.1"));
        assertTrue(result.getResultList().size() > 8);
        // Every key must lie under the starting subtree, so the walk stopped at the subtree's end
        // rather than running past it.
        for (String oid : result.getResultList().keySet())
            assertTrue(oid, oid.startsWith(".1.3.6.1.2.1.1."));
    }

    @Test
    public void setWritesTheValueThatIsReadBack() throws Exception {
        // Gives each run its own value, such as "v1-0" or "v2-1", so a read-back cannot pass on a
        // value that another run wrote.
        String contact = apiVersion + "-" + version.getValue();
        SnmpRequest request = request(true);
        request.addOIDValueByte(".1.3.6.1.2.1.1.4.0", contact.getBytes(), "STRING");
        SnmpResult set = api.snmpSet(request);
        request.closeSession();
        assertEquals(0, set.getErrorCode());

        request = request(false);
        request.addOID(".1.3.6.1.2.1.1.4.0");
        SnmpPDU read = api.snmpGet(request).getResultList().get(".1.3.6.1.2.1.1.4.0");
        request.closeSession();
        assertEquals(contact, read.getValue());
        assertFalse(read.isEmpty());
        // The contact is exactly four bytes, so getInt reads all of it: "v1-0" is 0x76312D30. Both
        // the hex string and the float made from those bits must match.
        assertEquals(String.format("%08X", ByteBuffer.wrap(contact.getBytes()).getInt()), read.getHexString());
        assertEquals(Float.intBitsToFloat(ByteBuffer.wrap(contact.getBytes()).getInt()), read.getHexValueAsFloat(), 0f);
    }

    @Test
    public void interruptSessionEndsARequestInProgress() throws Exception {
        // Runs once per API, only in its V2c run; the V1 runs are skipped.
        Assume.assumeTrue(version == SnmpVersionEnum.V2c);
        SnmpConfiguration config = TestAgent.config(version);
        // No answer comes on this port. With a 10 s timeout and 2 retries, an uninterrupted
        // request would take at least 10 s, so the 1500 ms bound below shows that the interrupt
        // ended it.
        config.setSnmpPort(TestAgent.PORT + 40);
        config.setSnmpTimeout(10000);
        config.setMaxRetries(2);
        SnmpRequest request = null;
        // The first pass interrupts a GET and the second a WALK; each pass uses a new request on
        // the same config.
        for (String oid : new String[] { ".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1" }) {
            final SnmpRequest inProgress = TestAgent.request(api, config, false);
            inProgress.addOID(oid);
            Thread interrupter = new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                inProgress.interruptSession();
            });
            interrupter.start();
            long start = System.currentTimeMillis();
            try {
                if (oid.endsWith(".0")) {
                    api.snmpGet(inProgress);
                    fail("an interrupted GET gave a result");
                } else {
                    // "v1" ends the walk with an SnmpException, "v2" with what it has gathered
                    assertTrue(api.snmpWalk(inProgress).getResultList().isEmpty());
                }
            } catch (SnmpException expected) {
            }
            assertTrue(System.currentTimeMillis() - start < 1500);
            interrupter.join();
            // Keeps the last interrupted request to check that it can be reopened.
            request = inProgress;
        }

        // The request is expected to read the port from this config again when the session
        // reopens, since the GET below must reach the agent.
        config.setSnmpPort(TestAgent.PORT);
        request.openSession(false);
        request.resetOIDs();
        request.addOID(".1.3.6.1.2.1.1.5.0");
        assertEquals(1, api.snmpGet(request).getResultList().size());
        request.interruptSession();
        // interruptSession on an idle session must leave the calling thread's interrupt flag
        // clear. Thread.interrupted also clears that flag.
        assertFalse(Thread.interrupted());
        try {
            api.snmpGet(request);
            fail("a request on an interrupted session gave a result");
        } catch (SnmpException expected) {
        }
    }
}
