/*
 * Checks name and number translation against TEST-MIB.txt from the test resource folder /mibs. A
 * fresh translator loads that file before each test and is discarded after it. Numeric OIDs carry
 * a leading dot, and input that the loaded MIBs cannot translate comes back unchanged. One test
 * also sends a GET by name through both APIs to the test agent.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MibTranslatorTest {

    private static final String MIB = "TEST-MIB.txt";
    private MibTranslator mib;

    @Before
    public void load() throws Exception {
        mib = MibTranslator.getNewInstance(new File(getClass().getResource("/mibs").toURI()).getPath());
        mib.loadMibFile(MIB);
    }

    @After
    public void discard() {
        mib.discard();
    }

    @Test
    public void namesTranslateToNumbers() {
        assertEquals(".1.3.6.1.2.1.1.1", mib.translateToNumbers("sysDescr"));
        assertEquals(".1.3.6.1.2.1.1.1.0", mib.translateToNumbers("sysDescr.0"));
        // A parent-qualified name resolves to the same number as the bare name, and an instance
        // suffix such as .0 is kept.
        assertEquals(".1.3.6.1.2.1.1.1", mib.translateToNumbers("system.sysDescr"));
    }

    @Test
    public void numbersTranslateToNames() {
        String names = mib.translateToNames(".1.3.6.1.2.1.1.1.0");
        assertTrue(names, names.endsWith(".system.sysDescr.0"));
        String shortNames = mib.translateToShortNames(".1.3.6.1.2.1.1.4");
        assertTrue(shortNames, shortNames.endsWith("sysContact"));
        // An arc outside the loaded MIBs is returned as given.
        assertEquals(".2.999.1", mib.translateToNames(".2.999.1"));
    }

    @Test
    public void unloadedNamesNoLongerTranslate() {
        // After unloading, both directions return their input, which confirms the names came from
        // this MIB file.
        mib.unLoadMibFile(MIB);
        assertEquals("sysDescr.0", mib.translateToNumbers("sysDescr.0"));
        assertEquals(".1.3.6.1.2.1.1.1.0", mib.translateToNames(".1.3.6.1.2.1.1.1.0"));
    }

    @Test
    public void getByNameThroughEachApi() throws Exception {
        TestAgent.start();
        for (String version : new String[] { "v1", "v2" }) {
            SnmpAPI api = SnmpAPI.getNewInstance(mib, version, false);
            SnmpRequest request = TestAgent.request(api, TestAgent.config(SnmpVersionEnum.V2c), false);
            // addOID returns the numeric form it stored, and that form is the key of the result
            // map.
            assertEquals(".1.3.6.1.2.1.1.5.0", request.addOID("sysName.0"));
            SnmpPDU sysName = api.snmpGet(request).getResultList().get(".1.3.6.1.2.1.1.5.0");
            request.closeSession();
            api.discard();
            assertTrue(version, sysName.getOidName().endsWith(".system.sysName.0"));
            assertEquals(".1.3.6.1.2.1.1.5.0", sysName.getOidNumber());
            assertTrue(sysName.getTagString(), sysName.getTagString().startsWith("STRING: "));
        }
    }

    @Test
    public void missingFileThrows() throws Exception {
        try {
            mib.loadMibFile("NO-SUCH-MIB.txt");
            fail("a missing MIB file loaded");
        } catch (MibException expected) {
        }
    }
}
