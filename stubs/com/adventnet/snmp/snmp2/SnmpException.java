/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.PDU;
import org.snmp4j.smi.Null;

public class SnmpException extends Exception {

    public SnmpException(String message) {
        super(message);
    }

    /**
     * Names an SNMP error status, or for a negative code the v2 exception value of that syntax
     * (-128 noSuchObject, -127 noSuchInstance, -126 endOfMibView).
     */
    public static String exceptionString(byte code) {
        return code < 0 ? new Null(code & 0xFF).toString() : PDU.toErrorStatusText(code);
    }
}
