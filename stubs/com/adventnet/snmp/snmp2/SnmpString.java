/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OctetString;

/**
 * An OCTET STRING that keeps its octets as given.
 */
public class SnmpString extends SnmpVar {

    public SnmpString(byte[] octets) {
        super(new OctetString(octets));
    }
}
