/*
 * Abstract MIB translator that converts OIDs between numeric and named forms and loads or unloads
 * MIB files. Callers obtain a concrete subclass reflectively through getNewInstance.
 */
package components.snmp;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public abstract class MibTranslator {

    /**
     * This is the class name getNewInstance loads. The class must have a public constructor taking
     * the MIB path String, and reassigning this field before the call selects another subclass.
     */
    public static String implementation = "components.snmp.MibTranslatorWebNMS";

    public abstract String translateToShortNames(String oid);

    public abstract String translateToNames(String oid);

    public abstract String translateToNumbers(String oid);

    public abstract void loadMibFile(String fileName) throws IOException, MibException;

    public abstract void unLoadMibFile(String fileName);

    public abstract void discard();

    public static MibTranslator getNewInstance(String mibPath) throws MibException {
        MibTranslator instance = null;
        try {
            instance = (MibTranslator) Class.forName(implementation).getConstructor(String.class)
                    .newInstance(mibPath);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            // Every reflective failure is wrapped here, including a missing class, a missing
            // constructor or an exception thrown by the constructor, so callers handle only
            // MibException.
            throw new MibException(e);
        }
        return instance;
    }

}
