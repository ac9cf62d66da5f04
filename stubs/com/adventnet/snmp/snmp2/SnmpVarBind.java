/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

public class SnmpVarBind {

    private final SnmpOID oid;
    private final SnmpVar variable;

    public SnmpVarBind(SnmpOID oid, SnmpVar variable) {
        this.oid = oid;
        this.variable = variable;
    }

    public SnmpOID getObjectID() {
        return oid;
    }

    public SnmpVar getVariable() {
        return variable;
    }

    /**
     * 0, or for a v2 exception value (noSuchObject, noSuchInstance, endOfMibView) its code, which
     * SnmpException.exceptionString names.
     */
    public int getErrindex() {
        return variable.variable.isException() ? variable.variable.getSyntax() : 0;
    }

    /**
     * "TYPE: value"
     */
    public String toTagString() {
        return variable.getTypeString() + ": " + variable;
    }
}
