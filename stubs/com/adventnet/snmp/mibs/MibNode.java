/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, handing the MIB work on to jsmiparser.
 */
package com.adventnet.snmp.mibs;

/** One node of the OID tree of the loaded MIB modules. */
public class MibNode {

    private final MibNode parent;
    private final String label;
    private final String numbered;

    MibNode(MibNode parent, String label, int number) {
        this.parent = parent;
        this.label = label;
        this.numbered = (parent == null ? "" : parent.numbered) + "." + (number & 0xFFFFFFFFL);
    }

    /** Names from the root with a leading dot; a node without a name stands as its number. */
    public String getOIDString() {
        return (parent == null ? "" : parent.getOIDString()) + "." + name();
    }

    /** The label, or the number when the node has no name. */
    String name() {
        return label != null ? label : numbered.substring(numbered.lastIndexOf('.') + 1);
    }

    /** Numbers from the root with a leading dot. */
    public String getNumberedOIDString() {
        return numbered;
    }

    /** The node's name, or null when no module names it. */
    public String getLabel() {
        return label;
    }

    /** The node above, or null for a top node. */
    public MibNode getParent() {
        return parent;
    }
}
