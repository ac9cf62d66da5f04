/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import java.io.IOException;

import org.snmp4j.smi.GenericAddress;

/**
 * The SNMP engine of one agent.
 */
public class SnmpEngineEntry {

    final String host;
    final int port;
    private byte[] engineID;

    public SnmpEngineEntry(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Asks the agent for its engine ID, up to retries + 1 times.
     */
    public void discoverSnmpEngineID(SnmpSession session, int timeout, int retries) throws SnmpException {
        for (int i = 0; engineID == null && i <= retries; i++)
            engineID = session.getSnmpAPI().snmp.discoverAuthoritativeEngineID(
                    GenericAddress.parse("udp:" + host + "/" + port), timeout);
        if (engineID == null)
            throw new SnmpException("No engine ID from " + host + ":" + port);
    }

    public byte[] getEngineID() {
        return engineID;
    }
}
