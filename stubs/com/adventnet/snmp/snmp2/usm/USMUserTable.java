/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2.usm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;

/**
 * The users an SnmpAPI sends as, held in its USM.
 */
public class USMUserTable {

    private final USM usm;
    private final Map<String, USMUserEntry> entries = new ConcurrentHashMap<String, USMUserEntry>();

    public USMUserTable(USM usm) {
        this.usm = usm;
    }

    public void addEntry(USMUserEntry user) {
        entries.put(key(user.userName, user.engineID), user);
        usm.removeAllUsers(new OctetString(user.userName), new OctetString(user.engineID));
        usm.addLocalizedUser(user.engineID, new OctetString(user.userName),
                USMUtils.authOID(user.getAuthProtocol()), user.authKey,
                USMUtils.privOID(user.privProtocol), user.privKey);
    }

    /**
     * The SNMP4J security level (1 noAuthNoPriv, 2 authNoPriv, 3 authPriv) of a known user; 1 for
     * an unknown one.
     */
    public int getSecurityLevel(byte[] userName, byte[] engineID) {
        USMUserEntry user = entries.get(key(userName, engineID));
        // the entry's level is 0, 1 or 3: bit 0 for authentication, bit 1 for privacy
        return user == null ? 1 : 1 + Integer.bitCount(user.securityLevel);
    }

    private static String key(byte[] userName, byte[] engineID) {
        return new OctetString(userName).toHexString() + "@" + new OctetString(engineID).toHexString();
    }
}
