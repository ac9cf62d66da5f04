/*
 * Base for trap listeners that holds the listen port (162 by default), the expected community
 * ("public" by default), the MIB translator and the handler that receives each trap. It also keeps
 * a started flag that subclasses set through setStarted. getNewInstance picks the implementation
 * class by version string and builds it by reflection. Each implementation therefore needs a
 * public constructor taking a MibTranslator and a SnmpTrapHandler.
 */
package components.snmp;

import java.lang.reflect.InvocationTargetException;

public abstract class SnmpTrapReceiver {

    @SuppressWarnings( "javadoc")
    public enum SnmpTrapVersion {
        V1, V2;
    }

    /**
     * Loaded by name at run time, so renaming or moving either class breaks getNewInstance only
     * when it is called, not at compile time.
     */
    private static String implementationv1 = "components.snmp.SnmpTrapReceiverWebNMS";
    private static String implementationv2 = "components.snmp.SnmpTrapReceiverSnmp4J";
    protected MibTranslator mibTranslator;
    protected SnmpTrapHandler trapHandler;
    /**
     * SnmpTrapReceiverSnmp4J sets this true only after listen() succeeds and false again in
     * stop().
     */
    private boolean started = false;
    private String community = "public";
    private int port = 162;

    /**
     * @return port
     */
    public synchronized int getPort() {
        return port;
    }

    /**
     * @param port
     */
    public synchronized void setPort( int port) {
        this.port = port;
    }

    /**
     * @return community string
     */
    public synchronized String getCommunity() {
        return community;
    }

    /**
     * @param community
     */
    public synchronized void setCommunity( String community) {
        this.community = community;
    }

    /**
     * @return if trap receiver has been started or not.
     */
    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * @param started
     */
    protected synchronized void setStarted( boolean started) {
        this.started = started;
    }

    /**
     * @return MIB Translator
     */
    public MibTranslator getMibTranslator() {
        return mibTranslator;
    }

    /**
     * @param mibtranslator
     */
    protected void setMIBTranslator( MibTranslator mibtranslator) {
        this.mibTranslator = mibtranslator;
    }

    /**
     * @return Trap Handler associated
     */
    public synchronized SnmpTrapHandler getTrapHandler() {
        return trapHandler;
    }

    /**
     * @param trapHandler
     */
    public synchronized void setTrapHandler( SnmpTrapHandler trapHandler) {
        this.trapHandler = trapHandler;
    }

    /**
     * @throws SnmpException
     */
    public abstract void start() throws SnmpException;

    public abstract void stop();

    public abstract void discard();

    /**
     * @param translator
     * @param handler
     * @param version
     * @return new trap receiver for the given version
     * @throws SnmpException
     */
    public static SnmpTrapReceiver getNewInstance( MibTranslator translator,
            SnmpTrapHandler handler, String version) throws SnmpException {
        // "v1" and "v2" match in any case; any other string leaves impl as the literal "v1", which
        // Class.forName then tries to load as a class name. A null version throws
        // NullPointerException here, outside the try.
        String impl = "v1";
        if (version.equalsIgnoreCase("v1")) {
            impl = implementationv1;
        } else if (version.equalsIgnoreCase("v2")) {
            impl = implementationv2;
        }
        try {
            return (SnmpTrapReceiver) Class.forName(impl)
                    .getConstructor(MibTranslator.class, SnmpTrapHandler.class)
                    .newInstance(translator, handler);
        } catch (InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException
                | ClassNotFoundException e) {
            // Every reflection failure, including an exception thrown inside the chosen
            // constructor, reaches the caller wrapped in SnmpException.
            throw new SnmpException(e);
        }
    }
}
