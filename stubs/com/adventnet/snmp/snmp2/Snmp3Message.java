/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

/**
 * The SNMPv3 message a PDU came in; a report (such as usmStatsWrongDigests) tells that the agent
 * refused the authentication.
 */
public class Snmp3Message {

    private final boolean authenticationFailed;

    Snmp3Message(boolean authenticationFailed) {
        this.authenticationFailed = authenticationFailed;
    }

    public boolean isAuthenticationFailed() {
        return authenticationFailed;
    }
}
