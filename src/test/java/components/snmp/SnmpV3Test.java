/*
 * Runs SNMPv3 GET, WALK and SET against the shared test agent once per API, using the USM users in
 * the USERS table. Each request is built by the request helper. The first user, SHA with AES-128,
 * also writes sysContact. It is then used with a wrong authentication password, which must make
 * the GET fail.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * SNMPv3 (USM, authPriv) through both APIs: GET and WALK as an SHA/AES-128 and an MD5/DES user,
 * SET and a wrong password as the first.
 */
@RunWith(Parameterized.class)
public class SnmpV3Test {

    @Parameters(name = "{0}")
    public static Collection<String> apis() {
        return Arrays.asList("v1", "v2");
    }

    /**
     * Rows of user name, authentication protocol and privacy protocol, which config passes to
     * TestAgent.v3 in that order.
     */
    private static final Object[][] USERS = {
            { "shaaes", AuthenticationProtocolEnum.SHA_AUTH, PrivacyProtocolEnum.CFB_AES_128 },
            { "md5des", AuthenticationProtocolEnum.MD5_AUTH, PrivacyProtocolEnum.CBC_DES } };

    private final String apiVersion;
    private SnmpAPI api;

    public SnmpV3Test(String apiVersion) {
        this.apiVersion = apiVersion;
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

    /**
     * Casts one USERS row back to its three typed fields.
     */
    private static SnmpConfiguration config(Object[] user) {
        return TestAgent.v3((String) user[0], (AuthenticationProtocolEnum) user[1], (PrivacyProtocolEnum) user[2]);
    }

    /**
     * With the USM user cleared first: both APIs reuse a known user, one with a wrong password
     * included.
     */
    private SnmpRequest request(SnmpConfiguration config, boolean write) throws SnmpException {
        SnmpRequest request = TestAgent.request(api, config, write);
        request.setClearUSM(true);
        return request;
    }

    @Test
    public void getAndWalkAsEachUser() throws Exception {
        // Each user gets its own request and session, which is closed after the WALK.
        for (Object[] user : USERS) {
            SnmpRequest request = request(config(user), false);
            request.addOID(".1.3.6.1.2.1.1.5.0");
            SnmpResult get = api.snmpGet(request);
            assertTrue(get.getResultList().get(".1.3.6.1.2.1.1.5.0").getValue().length() > 0);

            // The same request and session serve the WALK once its OID list is cleared.
            request.resetOIDs();
            request.addOID(".1.3.6.1.2.1.1");
            SnmpResult walk = api.snmpWalk(request);
            request.closeSession();
            assertTrue(walk.getResultList().containsKey(".1.3.6.1.2.1.1.1.0"));
            assertTrue(walk.getResultList().size() > 8);
        }
    }

    @Test
    public void setAsTheUserIsReadBack() throws Exception {
        // The API name in the value keeps the two runs' writes apart, so each read-back checks its
        // own SET.
        String contact = "v3 contact " + apiVersion;
        SnmpRequest request = request(config(USERS[0]), true);
        request.addOIDValueByte(".1.3.6.1.2.1.1.4.0", contact.getBytes(), "STRING");
        assertEquals(0, api.snmpSet(request).getErrorCode());
        request.resetOIDs();
        request.addOID(".1.3.6.1.2.1.1.4.0");
        SnmpResult read = api.snmpGet(request);
        request.closeSession();
        assertEquals(contact, read.getResultList().get(".1.3.6.1.2.1.1.4.0").getValue());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        SnmpConfiguration config = config(USERS[0]);
        // Only the authentication password changes while the user and protocols stay valid, so the
        // failure comes from the password.
        config.setAuthPassword("wrong-password");
        SnmpRequest request = request(config, false);
        request.addOID(".1.3.6.1.2.1.1.5.0");
        try {
            api.snmpGet(request);
            fail("a wrong password must not give a result");
        } catch (SnmpException expected) {
        } finally {
            // Closes the session whether or not the GET threw.
            request.closeSession();
        }
    }
}
