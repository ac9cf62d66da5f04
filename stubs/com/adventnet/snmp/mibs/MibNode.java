package com.adventnet.snmp.mibs;
// TEMPORARY placeholder until the MIB stand-in lands
public class MibNode {
    public String getOIDString() { throw new UnsupportedOperationException(); }
    public String getNumberedOIDString() { throw new UnsupportedOperationException(); }
    public String getLabel() { throw new UnsupportedOperationException(); }
    public MibNode getParent() { throw new UnsupportedOperationException(); }
    public java.util.List getIndexNames() { throw new UnsupportedOperationException(); }
}
