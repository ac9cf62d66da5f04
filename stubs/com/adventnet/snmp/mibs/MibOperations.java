package com.adventnet.snmp.mibs;
// TEMPORARY placeholder until the MIB stand-in lands
public class MibOperations {
    public void setLoadFromCompiledMibs(boolean b) {}
    public void loadMibModules(String p) throws MibException { throw new UnsupportedOperationException(); }
    public void unloadMibModule(String p) { throw new UnsupportedOperationException(); }
    public void unloadAllMibModules() {}
    public MibNode getMibNode(String s) { throw new UnsupportedOperationException(); }
    public MibNode getNearestNode(com.adventnet.snmp.snmp2.SnmpOID s) { throw new UnsupportedOperationException(); }
    public String toTagString(com.adventnet.snmp.snmp2.SnmpVarBind v) { throw new UnsupportedOperationException(); }
}
