package components.snmp;

import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.io.IOException;
import java.util.Arrays;

class MibTranslatorWebNMS extends MibTranslator {

    private String mibPath;
    MibOperations mibOps = new MibOperations();

    /***
     * Default constructor for a new MIB Translator instance
     * 
     * @param mibPath WebNMS MIB folder
     */
    public MibTranslatorWebNMS(String mibPath) {
        this.mibPath = mibPath;
        // MIB modules are parsed from source files under mibPath rather than from compiled MIBs.
        this.mibOps.setLoadFromCompiledMibs(false);
    }

    /***
     * Translate an OID to it's string form
     * 
     * @param oidString OID
     * @return string representation of the OID
     */
    @Override
    public String translateToNames(String oidString) {
        // OIDs the loaded MIBs do not know come back unchanged.
        String retStr = oidString;
        MibNode node = mibOps.getMibNode(oidString);
        if (node != null) {
            retStr = node.getOIDString();
            if (oidString != node.getNumberedOIDString()) {
                // Only the numbered part the node covers is replaced, so trailing instance
                // sub-identifiers are kept.
                retStr = oidString.replace(node.getNumberedOIDString(), retStr);
            }
        } else if (new SnmpOID(oidString).toValue() != null) {
            node = mibOps.getNearestNode(new SnmpOID(oidString));
            if (node != null) {
                retStr = node.getOIDString();
                if (oidString != node.getNumberedOIDString()) {
                    retStr = oidString.replace(node.getNumberedOIDString(), retStr);
                }
            }
        }
        return retStr;
    }

    /***
     * Translate an OID or partial OID to it's number form
     * 
     * @param oidString OID or partial OID
     * @return a numeric OID string
     */
    @Override
    public String translateToNumbers(String oidString) {
        String retStr = oidString;
        String prefix = "";
        MibNode node = mibOps.getMibNode(oidString);
        // Without an exact node, only the leading non-numeric labels are translated: "sysDescr.0"
        // looks up "sysDescr" and keeps ".0". Input starting with a number, or a label no MIB
        // knows, is returned unchanged.
        if (node == null) {
            String name = "";
            for (String s : oidString.split("\\.")) {
                if (isNumeric(s))
                    break;
                name += s + ".";
            }
            // no leading name part to translate
            if (name.isEmpty())
                return retStr;
            name = name.substring(0, name.length() - 1);
            MibNode partialnode = mibOps.getMibNode(name);
            if (partialnode != null)
                retStr = retStr.replace(name, partialnode.getNumberedOIDString());
            return retStr;
        }
        String[] splitNames = node.getOIDString().replaceFirst("^\\.", "").split("\\.");
        String[] splitOids = oidString.replaceFirst("^\\.", "").split("\\.");
        // When the input starts below the root, the named labels in front of its first label are
        // prepended so the node's full named path can be replaced at once; "system.sysDescr"
        // becomes ".iso.org...mib-2.system.sysDescr". If the first label is not in the path,
        // indexOf gives -1 and nothing is prepended.
        if (splitNames[0] != splitOids[0]) {
            int index = Arrays.asList(splitNames).indexOf(splitOids[0]);
            for (int i = 0; i < index; i++) {
                prefix += "." + splitNames[i];
            }
            if (prefix != "")
                prefix += ".";
            oidString = prefix + oidString;
        }
        retStr = oidString.replace(node.getOIDString(), node.getNumberedOIDString());
        return retStr;
    }

    /**
     * Segments come from splitting on dots, so only the optional sign and digits can match.
     */
    private static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /***
     * Load a MIB file from the WebNMS MIB folder
     * 
     * @param mib WebNMS formatted MIB file name
     * @throws IOException if any errors occur while reading the file
     * @throws MibException if the MIB file cannot be loaded
     */
    @Override
    public void loadMibFile(String mib) throws IOException, MibException {
        try {
            // The file name is resolved against the folder given at construction. Library MIB
            // errors are rethrown as this package's MibException with the same message.
            mibOps.loadMibModules(mibPath + "/" + mib);
        } catch (com.adventnet.snmp.mibs.MibException e) {
            throw new MibException(e.getMessage(), e);
        }
    }

    /***
     * Unload a MIB file from the WebNMS MIB translator
     * 
     * @param mib WebNMS MIB file name
     */
    @Override
    public void unLoadMibFile(String mib) {
        mibOps.unloadMibModule(mib);
    }

    /***
     * Translate an OID to it's short string form
     * 
     * @param oidString OID
     * @return string form of the OID
     */
    @Override
    public String translateToShortNames(String oidString) {
        String retStr = oidString;
        // Returns the input unchanged when no node matches.
        MibNode node = mibOps.getMibNode(oidString);
        if (node != null) {
            System.out.println(node.getLabel());
            if (node.getParent() != null) System.out.println(node.getParent().getOIDString());
            retStr = node.getOIDString();
            if (node.getParent() != null) System.out.println(node.getParent().getLabel());
            if (oidString != node.getNumberedOIDString()) {
                retStr = oidString.replace(node.getNumberedOIDString(), retStr);
            }
        }
        return retStr;
    }

    /***
     * Close this MIB Translator
     */
    @Override
    public void discard() {
        if (mibOps != null)
            mibOps.unloadAllMibModules();
    }
}
