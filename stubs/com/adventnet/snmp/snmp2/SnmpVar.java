/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * A variable binding's value.
 */
public class SnmpVar {

    final Variable variable;

    SnmpVar(Variable variable) {
        this.variable = variable;
    }

    /**
     * Creates the value of the given ASN.1 tag (2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress,
     * 65 Counter, 66 Gauge, 67 TimeTicks, 68 Opaque) from its text.
     */
    public static SnmpVar createVariable(String text, byte tag) throws SnmpException {
        try {
            Variable v = AbstractVariable.createFromSyntax(tag & 0xFF);
            ((AssignableFromString) v).setValue(text);
            return new SnmpVar(v);
        } catch (RuntimeException e) {
            throw new SnmpException("Invalid value for type " + (tag & 0xFF) + ": " + text);
        }
    }

    /**
     * The type as the callers name it when they set a value.
     */
    public String getTypeString() {
        switch (variable.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER: return "INTEGER";
            case SMIConstants.SYNTAX_OCTET_STRING: return "STRING";
            case SMIConstants.SYNTAX_GAUGE32: return "GAUGE";
            case SMIConstants.SYNTAX_TIMETICKS: return "TIMETICKS";
            case SMIConstants.SYNTAX_OPAQUE: return "OPAQUE";
            case SMIConstants.SYNTAX_IPADDRESS: return "IPADDRESS";
            case SMIConstants.SYNTAX_COUNTER32: return "COUNTER";
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER: return "OID";
            default: return variable.getSyntaxString().toUpperCase();
        }
    }

    /**
     * The octets of a string; the text of any other value.
     */
    public byte[] toBytes() {
        if (variable instanceof OctetString)
            return ((OctetString) variable).getValue();
        return variable.toString().getBytes();
    }

    /**
     * An Integer for INTEGER, a Long for counters, gauges and time ticks, a String otherwise.
     */
    public Object getVarObject() {
        if (variable instanceof Integer32)
            return variable.toInt();
        if (variable instanceof UnsignedInteger32 || variable instanceof Counter64)
            return variable.toLong();
        return toString();
    }

    @Override
    public String toString() {
        return variable.toString();
    }
}
