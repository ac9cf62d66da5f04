/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, handing the MIB work on to jsmiparser.
 */
package com.adventnet.snmp.mibs;

/** A MIB file that is missing or does not parse. */
public class MibException extends Exception {

    public MibException(String message) {
        super(message);
    }

    public MibException(String message, Throwable cause) {
        super(message, cause);
    }
}
