package components.snmp;

/**
 * Implemented by the caller of a SnmpTrapReceiver; gets each received trap.
 */
public interface SnmpTrapHandler {

    /**
     * @param result    the received trap
     * @param requestId request id of the trap PDU
     * @return true when the trap was handled
     */
    boolean handleTrap(SnmpResult result, int requestId);
}
