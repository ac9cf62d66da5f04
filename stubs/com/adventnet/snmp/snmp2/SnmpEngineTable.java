/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The discovered agent engines, by agent address and port.
 */
public class SnmpEngineTable {

    private final Map<String, SnmpEngineEntry> entries = new ConcurrentHashMap<String, SnmpEngineEntry>();

    public SnmpEngineEntry getEntry(String host, int port) {
        return entries.get(host + ":" + port);
    }

    public void addEntry(SnmpEngineEntry entry) {
        entries.put(entry.host + ":" + entry.port, entry);
    }

    public void removeEntry(String host, int port) {
        entries.remove(host + ":" + port);
    }
}
