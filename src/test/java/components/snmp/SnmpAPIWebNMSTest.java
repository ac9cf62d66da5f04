/*
 * Covers behaviour specific to the "v1" API. Each test runs on a fresh API without a MIB
 * translator, against the shared test agent. The tests cover stopping a WALK when a test OID
 * changes, a text SET read back, a missing OID reported as an error, and a timeout.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What only the "v1" API (WebNMS) does.
 */
public class SnmpAPIWebNMSTest {

    private SnmpAPI api;

    @BeforeClass
    public static void startAgent() throws Exception {
        TestAgent.start();
    }

    @Before
    public void createApi() throws Exception {
        api = SnmpAPI.getNewInstance(null, "v1", false);
    }

    @After
    public void discardApi() {
        api.discard();
    }

    /**
     * Walks the system subtree and returns how many entries came back. A null testOid runs the
     * plain walk; otherwise the variant that watches that OID runs.
     */
    private int walkSize(SnmpConfiguration config, String testOid) throws Exception {
        SnmpRequest request = TestAgent.request(api, config, false);
        request.addOID(".1.3.6.1.2.1.1");
        SnmpResult result = testOid == null ? api.snmpWalk(request) : api.snmpWalk(request, testOid);
        request.closeSession();
        return result.getResultList().size();
    }

    @Test
    public void walkWithTestOidStopsWhenItsValueChanges() throws Exception {
        SnmpConfiguration config = TestAgent.config(SnmpVersionEnum.V2c);
        int whole = walkSize(config, null);
        // The value at .1.3.6.1.2.1.1.4.0 stays the same during the walk, so the count equals the
        // plain walk's.
        assertEquals(whole, walkSize(config, ".1.3.6.1.2.1.1.4.0"));
        config.setSnmpPause(50);
        // With a 50 ms pause between requests, the TIMETICKS value at .1.3.6.1.2.1.1.3.0 advances
        // by about five 1/100 s ticks between reads. The walk therefore stops before the end of
        // the subtree.
        assertTrue(walkSize(config, ".1.3.6.1.2.1.1.3.0") < whole);
    }

    @Test
    public void setOfTextValueIsReadBack() throws Exception {
        SnmpRequest request = TestAgent.request(api, TestAgent.config(SnmpVersionEnum.V1), true);
        // addOIDValue takes the value as text, unlike the addOIDValueByte used elsewhere.
        request.addOIDValue(".1.3.6.1.2.1.1.6.0", "test rack", "STRING");
        assertEquals(0, api.snmpSet(request).getErrorCode());
        request.resetOIDs();
        request.addOID(".1.3.6.1.2.1.1.6.0");
        SnmpPDU location = api.snmpGet(request).getResultList().get(".1.3.6.1.2.1.1.6.0");
        request.closeSession();
        assertEquals("test rack", location.getValue());
        // The hex string holds every byte of the value: nine characters give 18 upper-case hex
        // digits.
        assertEquals("74657374207261636B", location.getHexString());
    }

    @Test
    public void missingOidIsFiledUnderTheAgent() throws Exception {
        SnmpRequest request = TestAgent.request(api, TestAgent.config(SnmpVersionEnum.V2c), false);
        request.addOID(".1.3.6.1.2.1.1.99.0");
        SnmpResult result = api.snmpGet(request);
        request.closeSession();

        // A missing object gives an empty result map, error text noSuchObject and code 128. An
        // exception is also filed under the agent host.
        assertTrue(result.getResultList().isEmpty());
        assertEquals("noSuchObject", result.getError());
        assertEquals(128, result.getErrorCode());
        SnmpException filed = SnmpApiExceptions.pop(TestAgent.HOST);
        assertNotNull(filed);
        assertTrue(filed.getMessage(), filed.getMessage().contains("noSuchObject"));
    }

    @Test
    public void requestWithoutAnswerTimesOut() throws Exception {
        SnmpConfiguration config = TestAgent.config(SnmpVersionEnum.V1);
        config.setSnmpPort(TestAgent.PORT + 40);
        SnmpRequest request = TestAgent.request(api, config, false);
        request.addOID(".1.3.6.1.2.1.1.5.0");
        try {
            api.snmpGet(request);
            fail("a request without answer gave a result");
        } catch (SnmpException expected) {
            assertEquals("Request timed out", expected.getMessage());
        }
    }
}
