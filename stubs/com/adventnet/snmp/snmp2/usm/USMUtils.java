/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2.usm;

import java.util.Arrays;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Protocol numbers: authentication 20 none, 21 MD5, 22 SHA; privacy 51 none, 50 DES, 49 AES-128,
 * 48 AES-192, 47 AES-256, 46 3DES.
 */
public class USMUtils {

    /**
     * The key localised for engineID (RFC 3414): the authentication key, or with a privacy
     * protocol other than 51 the privacy key for it.
     */
    public static byte[] password_to_key(int authProtocol, byte[] password, int length, byte[] engineID, int privProtocol) {
        OID auth = authOID(authProtocol);
        if (auth == null)
            return null;
        OctetString passphrase = new OctetString(Arrays.copyOf(password, length));
        if (privProtocol == 51)
            return SecurityProtocols.getInstance().passwordToKey(auth, passphrase, engineID);
        return SecurityProtocols.getInstance().passwordToKey(privOID(privProtocol), auth, passphrase, engineID);
    }

    static OID authOID(int protocol) {
        switch (protocol) {
            case 21: return AuthMD5.ID;
            case 22: return AuthSHA.ID;
            default: return null;
        }
    }

    static OID privOID(int protocol) {
        switch (protocol) {
            case 50: return PrivDES.ID;
            case 49: return PrivAES128.ID;
            case 48: return PrivAES192.ID;
            case 47: return PrivAES256.ID;
            case 46: return Priv3DES.ID;
            default: return null;
        }
    }
}
