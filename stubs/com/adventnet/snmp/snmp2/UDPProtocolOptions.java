/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

/**
 * The UDP addresses of a PDU (the agent's) or of a session (the local port it listens on).
 */
public class UDPProtocolOptions {

    private String remoteHost;
    private int remotePort;
    private int localPort;

    public UDPProtocolOptions() {
    }

    public UDPProtocolOptions(String remoteHost, int remotePort) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    int getLocalPort() {
        return localPort;
    }

    String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * "host:port" of the remote end.
     */
    public String getSessionId() {
        return remoteHost + ":" + remotePort;
    }
}
