/*
 * Checks that SnmpConfiguration survives copying and JAXB round trips. It also checks that the
 * version and protocol enums map numbers, names and display texts as expected.
 */
package components.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXB;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SnmpSettingsTest {

    /**
     * Marshals the configuration to XML text, so two configurations compare equal when JAXB writes
     * the same fields and values.
     */
    private static String xml(SnmpConfiguration config) {
        StringWriter out = new StringWriter();
        JAXB.marshal(config, out);
        return out.toString();
    }

    @Test
    public void configurationCopiesAndReadsBackEveryField() {
        SnmpConfiguration config = TestAgent.v3("user", AuthenticationProtocolEnum.SHA_AUTH, PrivacyProtocolEnum.CFB_AES_256);
        config.setCommunity("read");
        config.setWriteCommunity("write");
        config.setSnmpPause(7);
        config.setContext("ctx");
        config.setContextId("ctxid");
        config.setMaxRetries(4);

        String original = xml(config);
        // Both the copy constructor and unmarshalling the XML must give back identical XML.
        assertEquals(original, xml(new SnmpConfiguration(config)));
        assertEquals(original, xml(JAXB.unmarshal(new StringReader(original), SnmpConfiguration.class)));
    }

    @Test
    public void protocolEnumsMapNumbersAndNames() throws Exception {
        // A new configuration defaults to V2c_V1, which is value 2 by ordinal.
        assertEquals(SnmpVersionEnum.V2c_V1, SnmpVersionEnum.get(new SnmpConfiguration().getVersion()));
        assertEquals(AuthenticationProtocolEnum.NO_AUTH, AuthenticationProtocolEnum.get(2));
        assertEquals(PrivacyProtocolEnum.NO_PRIV, PrivacyProtocolEnum.get(5));
        assertNull(AuthenticationProtocolEnum.get(7));
        assertNull(PrivacyProtocolEnum.get(-1));
        assertEquals("SHA2-256", AuthenticationProtocolEnum.SHA2_256_AUTH.getDisplayValue());
        assertEquals("AES 128", PrivacyProtocolEnum.CFB_AES_128.getDisplayValue());
        // Jackson writes the enum as an object of value, name and displayValue, not as a bare
        // name.
        assertEquals("{\"value\":1,\"name\":\"SHA_AUTH\",\"displayValue\":\"SHA\"}",
                new ObjectMapper().writeValueAsString(AuthenticationProtocolEnum.SHA_AUTH));
    }
}
