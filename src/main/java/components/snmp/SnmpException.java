/*
 * An Exception type for SNMP failures. One constructor hands the new instance to SnmpApiExceptions
 * under a key, and another sets an ignore flag.
 */
package components.snmp;

public class SnmpException extends Exception
{
    private static final long serialVersionUID = 8881629743324513506L;
    /**
     * Only the (String, boolean) constructor sets this; every other constructor leaves it false.
     */
    private boolean ignore = false;
    
    public SnmpException()
    {
        super();
    }

    public SnmpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnmpException(String message) {
        super(message);
    }
    public SnmpException(String message, String key )
    {
        super( message );
        // Registers the exception as soon as it is constructed, even if it is never thrown.
        SnmpApiExceptions.add( key, this );
    }

    public SnmpException(String message, boolean ignore )
    {
        super( message );
        this.ignore = ignore;
    }

    
    public SnmpException(Throwable cause) {
        super(cause);
        
    }
    
    public synchronized boolean getIgnore(){
        return ignore;
    }
}
