/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserTable;

import java.io.IOException;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Owns the engine its sessions send with: one UDP socket, the v1, v2c and v3 message models and a
 * USM of its own, and the table of discovered agent engines.
 */
public class SnmpAPI {

    private String name;
    Snmp snmp;
    private final SnmpEngineTable engineTable = new SnmpEngineTable();
    private final SecurityProvider securityProvider;
    private final USM usm;

    public SnmpAPI() {
        SecurityProtocols.getInstance().addDefaultProtocols();
        usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        securityProvider = new SecurityProvider(new USMUserTable(usm));
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Opens the socket the sessions send with.
     */
    public void start() {
        try {
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start SNMP API " + name, e);
        }
    }

    public void close() {
        try {
            if (snmp != null)
                snmp.close();
        } catch (IOException e) {
            // the socket is gone either way
        }
        snmp = null;
    }

    public SnmpEngineTable getSnmpEngine() {
        return engineTable;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }
}
