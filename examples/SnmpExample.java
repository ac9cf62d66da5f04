/*
 * Runs one GET, one WALK and one SET against an agent, then listens for traps for ten seconds and
 * prints each one through handleTrap. Every file in the MIB folder is loaded by name into one
 * MibTranslator, which both the API and the trap receiver are built with, so names such as
 * sysName.0 resolve. The reads and the SET use separate sessions on one SnmpRequest, and each
 * session is closed before the next opens. Teardown discards the receiver and the API before the
 * translator they were built with.
 */
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpTrapHandler;
import components.snmp.SnmpTrapReceiver;
import components.snmp.SnmpVersionEnum;

import java.io.File;

/**
 * Example: GET, WALK and SET against an agent, then prints the traps that arrive for 10 seconds.
 *
 * Arguments: MIB folder, API ("v1" or "v2"), agent host, agent port, SNMP version ("1" or "2c"),
 * trap port.
 */
public class SnmpExample implements SnmpTrapHandler {

    /**
     * Called by the receiver once per trap. It prints the trap header, then each variable binding,
     * and returns true to report the trap as handled.
     */
    public boolean handleTrap(SnmpResult trap, int requestId) {
        System.out.println("TRAP " + trap.getTrapVersion() + " from " + trap.getAgentIp() + ", type "
                + trap.getTrapType() + "/" + trap.getSpecificTrapType() + ", time " + trap.getTrapTime());
        for (SnmpPDU pdu : trap.getResultList().values())
            System.out.println("     " + pdu.getOidName() + " = " + pdu.getValue());
        return true;
    }

    public static void main(String[] args) throws Exception {
        String folder = args[0];
        String api = args[1];
        MibTranslator mib = MibTranslator.getNewInstance(folder);
        for (File file : new File(folder).listFiles())
            mib.loadMibFile(file.getName());
        SnmpAPI snmp = SnmpAPI.getNewInstance(mib, api, false);

        SnmpConfiguration config = new SnmpConfiguration();
        config.setSnmpPort(Integer.parseInt(args[3]));
        // Any version argument other than "1", including "2c", selects V2c. getValue gives the
        // enum ordinal, so V1 is 0 and V2c is 1.
        config.setVersion(("1".equals(args[4]) ? SnmpVersionEnum.V1 : SnmpVersionEnum.V2c).getValue());
        SnmpRequest request = snmp.getNewRequestInstance(config);
        request.setTarget(args[2]);

        request.openSession(false);
        request.addOID("sysName.0");
        for (SnmpPDU pdu : snmp.snmpGet(request).getResultList().values())
            System.out.println("GET  " + pdu.getOidName() + " = " + pdu.getValue());
        // resetOIDs empties the list, so the WALK starts only from "system" and not also from
        // sysName.0.
        request.resetOIDs();
        request.addOID("system");
        for (SnmpPDU pdu : snmp.snmpWalk(request).getResultList().values())
            System.out.println("WALK " + pdu.getOidName() + " = " + pdu.getValue());
        request.closeSession();

        request.openSession(true);
        request.resetOIDs();
        request.addOIDValueByte("sysContact.0", ("example " + api).getBytes(), "STRING");
        SnmpResult set = snmp.snmpSet(request);
        // An error code of 0 means the agent accepted the SET; otherwise the error text is
        // printed.
        System.out.println("SET  sysContact.0 = example " + api + ": " + (set.getErrorCode() == 0 ? "ok" : set.getError()));
        request.closeSession();

        SnmpTrapReceiver receiver = SnmpTrapReceiver.getNewInstance(mib, new SnmpExample(), api);
        receiver.setPort(Integer.parseInt(args[5]));
        receiver.start();
        System.out.println("Listening for traps on port " + receiver.getPort() + " for 10 seconds");
        Thread.sleep(10000);
        receiver.discard();
        snmp.discard();
        mib.discard();
    }
}
