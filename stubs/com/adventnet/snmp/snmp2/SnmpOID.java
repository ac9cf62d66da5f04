/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import java.util.Arrays;

/**
 * A numeric OID, written with or without a leading dot.
 */
public class SnmpOID {

    private final String text;
    private final int[] value;

    public SnmpOID(String oid) {
        text = oid;
        value = parse(oid);
    }

    private static int[] parse(String oid) {
        if (oid == null)
            return null;
        String digits = oid.startsWith(".") ? oid.substring(1) : oid;
        if (digits.isEmpty())
            return null;
        String[] parts = digits.split("\\.", -1);
        int[] ids = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++)
                ids[i] = (int) Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return ids;
    }

    /**
     * The sub-identifiers as an int[], or null when the text is not a numeric OID.
     */
    public int[] toValue() {
        return value;
    }

    @Override
    public String toString() {
        if (value == null)
            return text;
        StringBuilder sb = new StringBuilder();
        for (int id : value)
            sb.append('.').append(id & 0xFFFFFFFFL);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SnmpOID && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
