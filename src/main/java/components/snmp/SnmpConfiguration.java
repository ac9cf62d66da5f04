/*
 * Holds the SNMP connection settings as a JAXB root element: version, read and write communities,
 * port, timeout, pause, retry count, and the SNMPv3 user, auth and privacy protocols, passwords
 * and context. Every accessor is synchronized on the instance. Version and protocol settings are
 * stored as the int values of their enums, not as enum objects.
 */
package components.snmp;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SnmpConfiguration
{
    /**
     * JAXB needs this no-arg constructor to build the object when unmarshalling; it keeps the
     * field defaults below.
     */
    public SnmpConfiguration(){}
    /**
     * Copies through the source's getters, each taking the source's lock separately. A concurrent
     * setter on the source can therefore leave the copy mixing old and new values. config must be
     * non-null.
     */
    public SnmpConfiguration( SnmpConfiguration config )
    {
        version = config.getVersion();
        community = config.getCommunity();
        writeCommunity = config.getWriteCommunity();
        snmpPort = config.getSnmpPort();
        snmpTimeout = config.getSnmpTimeout();
        snmpPause = config.getSnmpPause();
        userName = config.getUserName();
        authProtocol = config.getAuthProtocol();
        authPassword = config.getAuthPassword();
        privProtocol = config.getPrivProtocol();
        privPassword = config.getPrivPassword();
        context = config.getContext();
        contextId = config.getContextId();
        maxRetries = config.getMaxRetries();
    }

    @ObjectPropertyChange
    private int version = SnmpVersionEnum.V2c_V1.getValue();
    @ObjectPropertyChange
    private String community = "public";
    @ObjectPropertyChange
    private String writeCommunity = "private";
    @ObjectPropertyChange
    private int snmpPort = 161;
    @ObjectPropertyChange
    private int snmpTimeout = 5000;
    @ObjectPropertyChange
    private int snmpPause = 0;
    @ObjectPropertyChange
    private String userName;
    @ObjectPropertyChange
    private int authProtocol = AuthenticationProtocolEnum.NO_AUTH.getValue();
    @ObjectPropertyChange
    private String authPassword;
    @ObjectPropertyChange
    private int privProtocol = PrivacyProtocolEnum.NO_PRIV.getValue();
    @ObjectPropertyChange
    private String privPassword;
    @ObjectPropertyChange
    private String context;
    @ObjectPropertyChange
    private String contextId;
    @ObjectPropertyChange
    private int maxRetries = 2;

    /**
     * None of the setters checks its argument; for example, a negative port or timeout is stored
     * as given.
     */
    public synchronized String getAuthPassword(){
        return authPassword;
    }
    public synchronized void setAuthPassword(String authPassword){
        this.authPassword = authPassword;
    }
    public synchronized int getPrivProtocol(){
        return privProtocol;
    }
    public synchronized void setPrivProtocol(int privProtocol){
        this.privProtocol = privProtocol;
    }
    public synchronized int getVersion(){
        return version;
    }
    public synchronized void setVersion(int version){
        this.version = version;
    }
    public synchronized String getWriteCommunity(){
        return writeCommunity;
    }
    public synchronized void setWriteCommunity(String writeCommunity){
        this.writeCommunity = writeCommunity;
    }
    public synchronized String getCommunity(){
        return community;
    }
    public synchronized void setCommunity(String community){
        this.community = community;
    }

    public synchronized String getUserName(){
        return userName;
    }

    public synchronized void setUserName(String userName){
        this.userName = userName;
    }

    public synchronized String getPrivPassword(){
        return privPassword;
    }

    public synchronized void setPrivPassword(String privPassword){
        this.privPassword = privPassword;
    }

    public synchronized int getAuthProtocol(){
        return authProtocol;
    }

    public synchronized void setAuthProtocol(int authProtocol){
        this.authProtocol = authProtocol;
    }

    public synchronized String getContext(){
        return context;
    }

    public synchronized void setContext(String context){
        this.context = context;
    }

    public synchronized String getContextId(){
        return contextId;
    }

    public synchronized void setContextId(String contextId){
        this.contextId = contextId;
    }

    public synchronized int getSnmpPort(){
        return snmpPort;
    }

    public synchronized void setSnmpPort(int snmpPort){
        this.snmpPort = snmpPort;
    }

    public synchronized int getSnmpTimeout(){
        return snmpTimeout;
    }

    public synchronized void setSnmpTimeout(int snmpTimeout){
        this.snmpTimeout = snmpTimeout;
    }
    public synchronized int getMaxRetries(){
        return maxRetries;
    }
    public synchronized void setMaxRetries(int maxRetries){
        this.maxRetries = maxRetries;
    }
    
    public synchronized int getSnmpPause(){
        return snmpPause;
    }
    
    public synchronized void setSnmpPause(int snmpPause){
        this.snmpPause = snmpPause;
    }
    
    
}
