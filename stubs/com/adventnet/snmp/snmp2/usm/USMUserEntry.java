/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2.usm;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

/**
 * One USM user at one agent engine, with the protocol numbers of USMUtils.
 */
public class USMUserEntry {

    final byte[] userName;
    final byte[] engineID;
    private int authProtocol = 20;
    int privProtocol = 51;
    private byte[] authPassword, privPassword;
    byte[] authKey, privKey;
    private SnmpEngineEntry engineEntry;
    byte securityLevel;

    public USMUserEntry(byte[] userName, byte[] engineID) {
        this.userName = userName;
        this.engineID = engineID;
    }

    public void setAuthProtocol(int authProtocol) {
        this.authProtocol = authProtocol;
    }

    public int getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthPassword(byte[] authPassword) {
        this.authPassword = authPassword;
    }

    public void setPrivProtocol(int privProtocol) {
        this.privProtocol = privProtocol;
    }

    public void setPrivPassword(byte[] privPassword) {
        this.privPassword = privPassword;
    }

    public void setAuthKey(byte[] authKey) {
        this.authKey = authKey;
    }

    public void setPrivKey(byte[] privKey) {
        this.privKey = privKey;
    }

    public void setEngineEntry(SnmpEngineEntry engineEntry) {
        this.engineEntry = engineEntry;
    }

    /**
     * 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv.
     */
    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }

    /**
     * One exchange with the agent as this user (a GET of snmpEngineTime.0), which brings the
     * agent's engine time; throws when no answer comes or the agent refuses the user.
     */
    public void timeSynchronize(SnmpSession session, UDPProtocolOptions options) throws SnmpException {
        SnmpPDU pdu = new SnmpPDU();
        pdu.setProtocolOptions(options);
        pdu.setCommand((byte) 160);
        pdu.addNull(new SnmpOID(".1.3.6.1.6.3.10.2.1.3.0"));
        pdu.setUserName(userName);
        pdu.setEngineID(engineID);
        SnmpPDU answer = session.syncSend(pdu);
        if (answer == null)
            throw new SnmpException("No answer from " + options.getSessionId());
        if (answer.getMsg().isAuthenticationFailed())
            throw new SnmpException("User refused: " + answer.getVariableBinding(0).getObjectID());
    }
}
