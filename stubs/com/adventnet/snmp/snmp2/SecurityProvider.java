/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserTable;

/**
 * The user tables of the security models; only the USM (model 3) is there.
 */
public class SecurityProvider {

    private final USMUserTable usmTable;

    SecurityProvider(USMUserTable usmTable) {
        this.usmTable = usmTable;
    }

    public Object getTable(int securityModel) {
        return securityModel == 3 ? usmTable : null;
    }
}
