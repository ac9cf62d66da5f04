/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

/**
 * Gets the PDUs that arrive at a session listening on a local port.
 */
public interface SnmpClient {

    boolean authenticate(SnmpPDU pdu, String community);

    boolean callback(SnmpSession session, SnmpPDU pdu, int requestId);

    void debugPrint(String text);
}
