package components.snmp;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

/**
 * Abstract SNMP API class to be modded for the specific SNMP provider
 */
public abstract class SnmpAPI {

    /***
     * SNMP API implementation class for version v1
     */
    private static String implementationv1 = "components.snmp.SnmpAPIWebNMS";

    /***
     * SNMP API implementation class for version v2
     */
    private static String implementationv2 = "components.snmp.SnmpAPISnmp4J";
    
    protected Logger log = null;

    /***
     * MIB Translator used by this SNMP instance
     */
    protected MibTranslator mibTranslator;

    /***
     * Get currently set MIB Translator
     * 
     * @return MIB Translator
     */
    public MibTranslator getMibTranslator() {
        return this.mibTranslator;
    }

    /***
     * Set MIB translator to use
     * 
     * @param instance MIB Translator
     */
    protected void setMIBTranslator(MibTranslator instance) {
        this.mibTranslator = instance;
    }

    /***
     * Execute the SNMP GET operation passed forward from the PDU to the agent and
     * generate the return object list
     * 
     * @param snmpRequest SNMP Request
     * @return SNMP Result object
     * @throws SnmpException
     * @throws Exception
     */
    public abstract SnmpResult snmpGet(SnmpRequest snmpRequest) throws SnmpException, Exception;

    /**
     * Execute the SNMP GET NEXT operation passed forward from the PDU to the agent
     * and generate the return object list
     * 
     * @param snmpRequest SNMP Request
     * @return SNMP Result object
     * @throws SnmpException
     * @throws Exception
     */
    public abstract SnmpResult snmpGetNext(SnmpRequest snmpRequest) throws SnmpException, Exception;

    /**
     * Execute the SNMP WALK operation passed forward from the PDU to the agent and
     * generate the return object list
     * 
     * @param snmpRequest SNMP Request
     * @param testOid OID read before and after each step; the walk stops when its value changes
     * @return SNMP Result object
     * @throws SnmpException
     * @throws Exception
     */
    public abstract SnmpResult snmpWalk(SnmpRequest snmpRequest, String testOid) throws SnmpException, Exception;

    /**
     * Execute the SNMP WALK operation passed forward from the PDU to the agent and
     * generate the return object list
     * 
     * @param snmpRequest SNMP Request
     * @return SNMP Result object
     * @throws SnmpException
     * @throws Exception
     */
    public abstract SnmpResult snmpWalk(SnmpRequest snmpRequest) throws SnmpException, Exception;

    /***
     * Execute the SNMP SET operation passed forward from the PDU to the agent and
     * generate the return object list
     * 
     * @param snmpRequest SNMP Request
     * @return SNMP Result object
     * @throws SnmpException
     * @throws Exception
     */
    public abstract SnmpResult snmpSet(SnmpRequest snmpRequest) throws SnmpException, Exception;

    /**
     * Create a new request object from the given configuration
     * 
     * @param config SNMP Configuraton
     * @return SNMP Request
     */
    public abstract SnmpRequest getNewRequestInstance(SnmpConfiguration config);

    /***
     * Close down the SNMP API Object and release all resources
     */
    public abstract void discard();

    
    /***
     * Attempt to dynamically loads the SNMP library matched the provided target version
     * 
     * @param version Target SNMP version (v1 or v2)
     * @param verbose log the loaded library and implementation
     */
    private static void loadSnmpLib(String version, boolean verbose) {
        
        // Only v2 loads an SNMP4J jar at run time; every other version goes straight to logging.
        if (version.equalsIgnoreCase("v2")) {
            File snmpLib = null;
            // parseFloat runs outside the try, so a non-numeric javaMajorVersion throws
            // NumberFormatException to the caller. Values below 52.0 pick the older jar.
            if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52.0f)
                snmpLib = new File("lib/snmp4j-2.6.3.jar");
            else
                snmpLib = new File("lib/snmp4j-2.8.6.jar");
            try {
                if(verbose)
                    LogManager.logger.getLog().info("Loading SNMP4J Library Version: " + snmpLib.getName());
                RuntimeUtils.loadLibrary(snmpLib);
            } catch (Exception e) {
                // A load failure is handled here and not rethrown, so instance creation still goes
                // ahead.
                ErrorHandler.handleException(e);
            }
        }
        
        try {
            if(verbose)
                LogManager.logger.getLog().info("Using SNMP4J Implementation: " + version);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    /***
     * Create a new instance of the SNMP API
     * 
     * @param mibInstance MIB Translator to use
     * @param version     SNMP API version (v1 or v2)
     * @param verbose     log the loaded library and implementation
     * @return SNMP API instance
     * @throws SnmpException
     */
    public static SnmpAPI getNewInstance(MibTranslator mibInstance, String version, boolean verbose) throws SnmpException {
        SnmpAPI api = null;
        String impl = "";

        // Matched case-insensitively. Any other value leaves impl empty, which makes the class
        // lookup fail and surface as SnmpException. A null version throws NullPointerException
        // here.
        if (version.equalsIgnoreCase("v1")) {
            impl = implementationv1;
        } else if (version.equalsIgnoreCase("v2")) {
            impl = implementationv2;
        }

        // Runs before the reflective lookup so that the SNMP4J jar is loaded when the v2
        // implementation class is resolved.
        loadSnmpLib(version, verbose);

        try {
            // The implementation needs a public constructor taking a MibTranslator; mibInstance is
            // passed as given, null included.
            api = (SnmpAPI) Class.forName(impl).getConstructor(MibTranslator.class).newInstance(mibInstance);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            throw new SnmpException(e);
        }
        return api;
    }

    /**
     * Both accessors lock this instance, so a logger set on one thread is visible to readers on
     * another.
     */
    public synchronized Logger getLog() {
        return log;
    }

    public synchronized void setLog(Logger log) {
        this.log = log;
    }
}
