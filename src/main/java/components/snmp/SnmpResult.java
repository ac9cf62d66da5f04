/*
 * Collects what one SNMP response or received trap carries: the originating request, error text
 * and code, agent address, trap fields and the returned variables. Variables sit in resultList, a
 * TreeMap keyed by the caller's string key. Iteration and dumpResultList therefore follow the
 * keys' natural string order, not arrival order. Accessors are synchronized on the instance, while
 * addPDU and dumpResultList are not.
 */
package components.snmp;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class SnmpResult {
    private SnmpRequest request;
    private String community;
    private SnmpPDU enterprise;
    private int requests = 0;
    private String error;
    private int errorCode;
    private SnmpVersionEnum version;
    private String agentIp;
    private String agentHostname;
    private String sessionId;
    private SnmpTrapReceiver.SnmpTrapVersion trapVersion;
    private int trapType;
    private int specificTrapType;
    private long trapTime;
    /**
     * String order compares numeric OIDs character by character, so a key ending in .10 sorts
     * before one ending in .2.
     */
    private Map<String, SnmpPDU> resultList = new TreeMap<String, SnmpPDU>();

    @Override
    public String toString() {
        // Null object fields are omitted, while the int and long trap fields always print, showing
        // 0 when never set.
        return "SnmpResult [" + (request != null ? "request=" + request + ", " : "")
                + (community != null ? "community=" + community + ", " : "")
                + (enterprise != null ? "enterprise=" + enterprise + ", " : "") + "requests="
                + requests + ", " + (error != null ? "error=" + error + ", " : "")
                + (version != null ? "version=" + version + ", " : "")
                + (agentIp != null ? "agentIp=" + agentIp + ", " : "")
                + (agentHostname != null ? "agentHostname=" + agentHostname + ", " : "")
                + (sessionId != null ? "sessionId=" + sessionId + ", " : "")
                + (trapVersion != null ? "trapVersion=" + trapVersion + ", " : "") + "trapType="
                + trapType + ", specificTrapType=" + specificTrapType + ", trapTime=" + trapTime + ", "
                + (resultList != null ? "resultList=" + resultList : "") + "]";
    }

    public synchronized SnmpVersionEnum getVersion() {
        return version;
    }

    public synchronized void setVersion(SnmpVersionEnum version) {
        this.version = version;
    }

    /**
     * Keeps the request being answered; the SNMP4J trap receiver passes null because a trap
     * answers no request.
     */
    public SnmpResult(SnmpRequest request) {
        this.request = request;
    }

    public synchronized int getSpecificTrapType() {
        return specificTrapType;
    }

    public synchronized void setSpecificTrapType( int specificTrapType) {
        this.specificTrapType = specificTrapType;
    }

    public synchronized SnmpTrapReceiver.SnmpTrapVersion getTrapVersion() {
        return trapVersion;
    }

    public synchronized void setTrapVersion(SnmpTrapReceiver.SnmpTrapVersion trapVersion) {
        this.trapVersion = trapVersion;
    }

    public synchronized long getTrapTime() {
        return trapTime;
    }

    public synchronized void setTrapTime( long trapTime) {
        this.trapTime = trapTime;
    }

    public synchronized int getTrapType() {
        return trapType;
    }

    public synchronized void setTrapType( int trapType) {
        this.trapType = trapType;
    }

    public synchronized SnmpPDU getEnterprise() {
        return enterprise;
    }

    public synchronized void setEnterprise( SnmpPDU enterprise) {
        this.enterprise = enterprise;
    }

    public synchronized String getAgentIp() {
        return agentIp;
    }

    public synchronized void setAgentIp( String agentIp) {
        this.agentIp = agentIp;
    }

    public synchronized String getAgentHostname() {
        return agentHostname;
    }

    public synchronized void setAgentHostname( String agentHostname) {
        this.agentHostname = agentHostname;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void setSessionId( String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized String getCommunity() {
        return community;
    }

    public synchronized String getError() {
        return error;
    }

    public synchronized SnmpRequest getRequest() {
        return request;
    }

    public synchronized int getRequests() {
        return requests;
    }

    public synchronized void setRequests( int requests) {
        this.requests = requests;
    }

    /**
     * Returns the live map, so entries the caller adds or removes show up in toString and
     * dumpResultList.
     */
    public synchronized Map<String, SnmpPDU> getResultList() {
        return resultList;
    }

    public synchronized void setCommunity( String community) {
        this.community = community;
    }

    public synchronized void setError( String error) {
        this.error = error;
    }

    public synchronized void setRequest( SnmpRequest request) {
        this.request = request;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized void setErrorCode( int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Creates an empty PDU under key and returns it for the caller to fill; an existing entry with
     * the same key is replaced and lost.
     */
    public SnmpPDU addPDU( String key) {
        SnmpPDU pdu = new SnmpPDU();

        resultList.put(key, pdu);
        return pdu;
    }

    /**
     * Logs a header line, then one info line per entry in key order, using SnmpPDU's toString for
     * the value.
     */
    public void dumpResultList( Logger logger) {
        logger.info("Dumping SNMP ResultList: ");
        for (Map.Entry< String, SnmpPDU> me : resultList.entrySet()) {
            logger.info("Key : " + me.getKey() + " ,Value : " + me.getValue());
        }
    }
}
