package com.adventnet.snmp.mibs;
// TEMPORARY placeholder until the MIB stand-in lands
public class MibException extends Exception { public MibException(String m) { super(m); } }
