/*
 * Covers behaviour specific to the "v2" API. Each test runs on a fresh API without a MIB
 * translator, against the shared test agent. The tests cover agent errors on SET, WALK with a test
 * OID, requests that get no answer or have no open session, and an unknown API version.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What only the "v2" API (SNMP4J) does.
 */
public class SnmpAPISnmp4JTest {

    private SnmpAPI api;

    @BeforeClass
    public static void startAgent() throws Exception {
        TestAgent.start();
    }

    @Before
    public void createApi() throws Exception {
        api = SnmpAPI.getNewInstance(null, "v2", false);
    }

    @After
    public void discardApi() {
        api.discard();
    }

    @Test
    public void setOfReadOnlyObjectIsFiledUnderTheAgent() throws Exception {
        SnmpRequest request = TestAgent.request(api, TestAgent.config(SnmpVersionEnum.V2c), true);
        request.addOIDValueByte(".1.3.6.1.2.1.1.1.0", "read only".getBytes(), "STRING");
        SnmpResult result = api.snmpSet(request);
        request.closeSession();

        // The agent answers the SET with error status 17 instead of making the call throw. The
        // result carries that code and the agent's address.
        assertEquals(17, result.getErrorCode());
        assertEquals(TestAgent.HOST, result.getAgentIp());
        // The same error is also filed as an exception under the agent host. pop removes it, so a
        // second pop finds nothing.
        SnmpException filed = SnmpApiExceptions.pop(TestAgent.HOST);
        assertNotNull(filed);
        assertTrue(filed.getMessage(), filed.getMessage().contains("17"));
        assertNull(SnmpApiExceptions.pop(TestAgent.HOST));
    }

    @Test
    public void walkWithTestOidIsNotSupported() throws Exception {
        SnmpRequest request = TestAgent.request(api, TestAgent.config(SnmpVersionEnum.V2c), false);
        request.addOID(".1.3.6.1.2.1.1");
        // This API returns null rather than a result when a test OID is given.
        assertNull(api.snmpWalk(request, ".1.3.6.1.2.1.1.4.0"));
    }

    @Test
    public void requestWithoutAnswerFails() throws Exception {
        SnmpConfiguration config = TestAgent.config(SnmpVersionEnum.V2c);
        // Nothing is expected to answer on this port, so the GET must end in an SnmpException.
        config.setSnmpPort(TestAgent.PORT + 40);
        SnmpRequest request = TestAgent.request(api, config, false);
        request.addOID(".1.3.6.1.2.1.1.5.0");
        try {
            api.snmpGet(request);
            fail("a request without answer gave a result");
        } catch (SnmpException expected) {
        }
    }

    @Test
    public void requestWithoutOpenSessionFails() throws Exception {
        // openSession is never called on this request, so the GET runs with no session.
        SnmpRequest request = api.getNewRequestInstance(TestAgent.config(SnmpVersionEnum.V2c));
        request.setTarget(TestAgent.HOST);
        request.addOID(".1.3.6.1.2.1.1.5.0");
        try {
            api.snmpGet(request);
            fail("a request without session was sent");
        } catch (SnmpException expected) {
            assertEquals("SNMP Session not opened", expected.getMessage());
        }
    }

    @Test
    public void unknownApiVersionFails() {
        try {
            SnmpAPI.getNewInstance(null, "v3", false);
            fail("an unknown API version gave an API");
        } catch (SnmpException expected) {
        }
    }
}
