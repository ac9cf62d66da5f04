/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * A PDU to send, or one that was received. Commands are the PDU tags as signed bytes (-96 GET,
 * -95 GETNEXT, -93 SET, -92 v1 trap, -89 v2 trap), the values SNMP4J uses as PDU types.
 */
public class SnmpPDU {

    private UDPProtocolOptions protocolOptions;
    private int timeout;
    private byte command;
    private final Vector<SnmpVarBind> varbinds = new Vector<SnmpVarBind>();
    private byte[] userName, contextName, contextID, engineID;
    private int reqid, version, errstat, trapType, specificType;
    private String community, remoteHost;
    private SnmpOID enterprise;
    private InetAddress agentAddress;
    private long upTime;

    public SnmpPDU() {
    }

    /**
     * A PDU that came in from the given remote end.
     */
    SnmpPDU(PDU pdu, int version, String community, UdpAddress from) {
        command = (byte) pdu.getType();
        this.version = version;
        this.community = community;
        reqid = pdu.getRequestID().toInt();
        errstat = pdu.getErrorStatus();
        remoteHost = from.getInetAddress().getHostAddress();
        protocolOptions = new UDPProtocolOptions(remoteHost, from.getPort());
        for (VariableBinding vb : pdu.getVariableBindings())
            addVariableBinding(new SnmpVarBind(new SnmpOID(vb.getOid().toDottedString()), new SnmpVar(vb.getVariable())));
        if (pdu.getType() == PDU.V1TRAP) {
            PDUv1 v1 = (PDUv1) pdu;
            enterprise = new SnmpOID(v1.getEnterprise().toDottedString());
            agentAddress = v1.getAgentAddress().getInetAddress();
            trapType = v1.getGenericTrap();
            specificType = v1.getSpecificTrap();
            upTime = v1.getTimestamp();
        } else if (pdu.getType() == PDU.TRAP) {
            // generic and specific type from snmpTrapOID.0 as RFC 3584 maps them back
            OID trapOID = (OID) pdu.getVariable(SnmpConstants.snmpTrapOID);
            if (trapOID != null && trapOID.startsWith(SnmpConstants.snmpTraps)) {
                trapType = trapOID.last() - 1;
            } else if (trapOID != null) {
                trapType = PDUv1.ENTERPRISE_SPECIFIC;
                specificType = trapOID.last();
            }
            if (pdu.getVariable(SnmpConstants.sysUpTime) != null)
                upTime = pdu.getVariable(SnmpConstants.sysUpTime).toLong();
        }
    }

    /**
     * This PDU as SNMP4J sends it in the given version.
     */
    PDU toSnmp4j(int version) {
        PDU pdu = new PDU();
        if (version == 3) {
            ScopedPDU scoped = new ScopedPDU();
            scoped.setContextName(new OctetString(contextName == null ? new byte[0] : contextName));
            scoped.setContextEngineID(new OctetString(contextID == null ? new byte[0] : contextID));
            pdu = scoped;
        }
        pdu.setType(command);
        for (SnmpVarBind vb : varbinds)
            pdu.add(new VariableBinding(new OID(vb.getObjectID().toValue()), vb.getVariable().variable));
        return pdu;
    }

    public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
        this.protocolOptions = protocolOptions;
    }

    public UDPProtocolOptions getProtocolOptions() {
        return protocolOptions;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    int getTimeout() {
        return timeout;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte getCommand() {
        return command;
    }

    public void addNull(SnmpOID oid) {
        addVariableBinding(new SnmpVarBind(oid, new SnmpVar(new Null())));
    }

    public void addVariableBinding(SnmpVarBind varbind) {
        varbinds.add(varbind);
    }

    public SnmpVarBind getVariableBinding(int index) {
        return varbinds.get(index);
    }

    public Vector getVariableBindings() {
        return varbinds;
    }

    public SnmpOID getObjectID(int index) {
        return varbinds.get(index).getObjectID();
    }

    /**
     * Kept for the callers; the stand-in sends to the one agent address of the protocol options.
     */
    public void setBroadCastEnable(boolean broadcast) {
    }

    public void setUserName(byte[] userName) {
        this.userName = userName;
    }

    byte[] getUserName() {
        return userName;
    }

    public void setContextName(byte[] contextName) {
        this.contextName = contextName;
    }

    public void setContextID(byte[] contextID) {
        this.contextID = contextID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    byte[] getEngineID() {
        return engineID;
    }

    public int getReqid() {
        return reqid;
    }

    public String getCommunity() {
        return community;
    }

    /**
     * 0 v1, 1 v2c, 3 v3.
     */
    public int getVersion() {
        return version;
    }

    public int getErrstat() {
        return errstat;
    }

    /**
     * The enterprise of a v1 trap; null otherwise.
     */
    public SnmpOID getEnterprise() {
        return enterprise;
    }

    /**
     * The agent address of a v1 trap; null otherwise.
     */
    public InetAddress getAgentAddress() {
        return agentAddress;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getTrapType() {
        return trapType;
    }

    public int getSpecificType() {
        return specificType;
    }

    /**
     * The time stamp of a v1 trap, the sysUpTime.0 a v2 trap carries.
     */
    public long getUpTime() {
        return upTime;
    }

    public Snmp3Message getMsg() {
        return new Snmp3Message(command == PDU.REPORT);
    }
}
