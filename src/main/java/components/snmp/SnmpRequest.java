/*
 * Holds the target, settings and queue of SnmpPDU entries for one SNMP request, and leaves
 * opening, closing and interrupting the session to subclasses. The addOID, addOIDValue and
 * addOIDValueByte methods build each SnmpPDU. When mibTranslator is set they translate its OID and
 * root OID to numeric and named forms, then append it to pduList. addOIDValue2 instead reuses a
 * queued PDU with the same numeric OID. Every accessor and add method is synchronized on the
 * instance, but getPduList hands out the live list.
 */
package components.snmp;

import components.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SnmpRequest {
    private String apiTarget;
    /**
     * Queue of PDUs in the order they were added; resetOIDs empties it in place so the same
     * request object can be refilled.
     */
    private List<SnmpPDU> pduList = new ArrayList<SnmpPDU>();
    protected boolean broadcast = false;
    protected MibTranslator mibTranslator;
    protected SnmpConfiguration config;
    protected byte[] engineId;
    /**
     * Default of 2 retries; the shown subclasses overwrite it from config.getMaxRetries() in their
     * constructors, and SnmpRequestSnmp4J passes it to target.setRetries when a session opens.
     */
    protected int maxRetries=2;
    protected int timeout=0;
    protected boolean enableDebug=false;
    protected boolean clearUSM=false;
    @Override
    public String toString() {
        // Null fields are left out entirely, and engineId prints as its list of byte values
        // through Arrays.toString.
        return "SnmpRequest [" + (apiTarget != null ? "target=" + apiTarget + ", " : "") + "broadcast="
                + broadcast + ", " + (pduList != null ? "pduList=" + pduList + ", " : "")
                + (config != null ? "config=" + config + ", " : "")
                + (engineId != null ? "engineId=" + Arrays.toString(engineId) : "") + "]";
    }

    /**
     * Both are derived from apiTarget through SnmpUtils on every call, so they always follow the
     * latest setTarget.
     */
    public synchronized String getTargetIP() {
        return SnmpUtils.getIPAddress(apiTarget);
    }

    public synchronized String getTargetHostname() {
        return SnmpUtils.getHostname(apiTarget);
    }

    public synchronized SnmpConfiguration getConfig() {
        return config;
    }

    public synchronized String getTarget() {
        return apiTarget;
    }

    public synchronized void setTarget( String apiTarget) throws SnmpException{
        this.apiTarget = apiTarget;
    }

    /**
     * Returns the live list, not a copy, so changes made through it do not take this object's
     * lock.
     */
    public synchronized List<SnmpPDU> getPduList() {
        return pduList;
    }

    public synchronized byte[] getEngineId() {
        return engineId;
    }

    public synchronized void setEngineId( byte[] engineId) throws SnmpException {
        this.engineId = engineId;
    }

    public synchronized boolean isBroadcast() {
        return broadcast;
    }

    public synchronized void setBroadcast( boolean broadcast) {
        this.broadcast = broadcast;
    }

    public synchronized MibTranslator getMibTranslator() {
        return mibTranslator;
    }

    /**
     * Queues oid with no value or type and with itself as root OID; addOID2 does the same through
     * the merging addOIDValue2.
     */
    public synchronized  String addOID( String oid) {
        return addOIDValue( oid, null,null);
    }

    public synchronized  String addOID2( String oid) {
        return addOIDValue2( oid, null,null);
    }
    /**
     * header becomes the PDU's oid and is what gets translated and returned; oid only supplies the
     * root OID, falling back to header when empty. Example: addOID("sysDescr", "system") queues
     * sysDescr with root system, while addOID("sysDescr", "") uses sysDescr for both.
     */
    public synchronized  String addOID( String header,  String oid) {
        if(StringUtils.isNullOrEmpty(oid)){
            return addOIDValue( header, null,null,header);
        }else{
            return addOIDValue( header, null,null,oid);
        }
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized int getMaxRetries() {
        return maxRetries;
    }

    public synchronized boolean isEnableDebug() {
        return enableDebug;
    }

    public synchronized void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    public synchronized void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Translates without queuing anything: "" when SnmpUtils.isNullOrEmpty(oid) holds, the
     * translator's numeric form when mibTranslator is set, else oid unchanged.
     */
    public synchronized String getOIDNumber( String oid) {
        if(SnmpUtils.isNullOrEmpty(oid)){
            return "";
        }
        if(mibTranslator != null){
            return mibTranslator.translateToNumbers(oid);
        }else{
            return oid;
        }
    }

    public synchronized String addOIDValue( String oid,  String value,  String valueType) {
        return addOIDValue( oid,value, valueType,oid);
    }

    public synchronized String addOIDValue2( String oid,  String value,  String valueType) {
        return addOIDValue2( oid,value, valueType,oid);
    }

    /**
     * Creates a new PDU on every call, so the same OID can be queued more than once; addOIDValue2
     * merges instead. Returns the PDU's numeric OID, which is oid itself when there is no
     * translator or oid starts with "@".
     */
    public synchronized String addOIDValue( String oid,  String value,  String valueType,  String rootOid) {
        if(SnmpUtils.isNullOrEmpty(oid)){
            return "";
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setOid(oid);
        // Set before any translation so the PDU keeps oid as its number when translation is
        // skipped.
        pdu.setOidNumber(oid);
        // An OID starting with "@" is neither translated nor added to pduList; its PDU is still
        // filled below and then dropped, so the call only returns oid.
        if(!oid.startsWith("@")){
            if(mibTranslator != null){
                pdu.setOidNumber(mibTranslator.translateToNumbers(oid));
            }
            if(mibTranslator != null){
                pdu.setOidName(mibTranslator.translateToNames(oid));
            }
            // Added before root, value and type are set; the list holds the same object, so the
            // later setters still reach the queued entry.
            pduList.add(pdu);
        }
            // A null rootOid leaves the root fields unset; a root starting with "@" is stored as
            // given, untranslated.
            if(rootOid != null){
                pdu.setRootOid(rootOid);
                pdu.setRootOidNumber(rootOid);
                if(!rootOid.startsWith("@")){
                    if(mibTranslator != null){
                        pdu.setRootOidNumber(mibTranslator.translateToNumbers(rootOid));
                    }
                    if(mibTranslator != null){
                        pdu.setRootOidName(mibTranslator.translateToNames(rootOid));
                    }
                }
            }

        if(value != null){
            pdu.setValue(value);
        }
        if(valueType != null){
            pdu.setValueType(valueType);
        }

        return pdu.getOidNumber();
    }

    /**
     * Looks for a queued PDU whose numeric OID equals the translated oid and, if found, updates it
     * instead of adding another. Example: two calls for sysDescr.0 with values "a" then "b" leave
     * one entry holding "b"; a null value or type on the second call keeps what the first call
     * set.
     */
    public synchronized String addOIDValue2( String oid,  String value,  String valueType,  String rootOid) {
        if(SnmpUtils.isNullOrEmpty(oid)){
            return "";
        }
        String oidStr = oid;
        String oidName = "";
        SnmpPDU pdu=null;
        if(!oid.startsWith("@")){
            if(mibTranslator != null){
                oidStr=mibTranslator.translateToNumbers(oid);
            }
            if(mibTranslator != null){
                oidName= mibTranslator.translateToNames(oid);
            }
            // Reuse an already added PDU with the same numeric OID
            for (SnmpPDU spdu: pduList) {
                // Without a translator oidStr is the raw oid, so a name and its numeric form are
                // then treated as different OIDs.
                if(spdu.getOidNumber().equals(oidStr)){
                    pdu = spdu;
                    break;
                }
            }
            if(pdu == null){
                pdu=new SnmpPDU();
                pdu.setOid(oid);
                pdu.setOidNumber(oidStr);
                pdu.setOidName(oidName);
                pduList.add(pdu);
            }
        }else{
            // As in addOIDValue: a literal name gets a PDU that is not queued.
            pdu=new SnmpPDU();
            pdu.setOid(oid);
            pdu.setOidNumber(oid);
        }
        if(rootOid != null){
                pdu.setRootOid(rootOid);
                pdu.setRootOidNumber(rootOid);
                if(!rootOid.startsWith("@")){
                    if(mibTranslator != null){
                        pdu.setRootOidNumber(mibTranslator.translateToNumbers(rootOid));
                    }
                    if(mibTranslator != null){
                        pdu.setRootOidName(mibTranslator.translateToNames(rootOid));
                    }
                }
            }

        if(value != null){
            pdu.setValue(value);
        }
        if(valueType != null){
            pdu.setValueType(valueType);
        }
        return pdu.getOidNumber();
    }
    
    
    public synchronized String addOIDValueByte( String oid,  byte[] value,  String valueType) {
        return addOIDValueByte( oid, value, valueType,oid);
    }

    /**
     * Same steps as the four-argument addOIDValue, but the value is stored as raw bytes through
     * setByteValue rather than as a string.
     */
    public synchronized String addOIDValueByte( String oid,  byte[] value,  String valueType,  String rootOid) {
        if(SnmpUtils.isNullOrEmpty(oid)){
            return "";
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setOid(oid);
        pdu.setOidNumber(oid);
        if(!oid.startsWith("@")){
            if(mibTranslator != null){
                pdu.setOidNumber(mibTranslator.translateToNumbers(oid));
            }
            if(mibTranslator != null){
                pdu.setOidName(mibTranslator.translateToNames(oid));
            }
            pduList.add(pdu);
        }
            if(rootOid != null){
                pdu.setRootOid(rootOid);
                pdu.setRootOidNumber(rootOid);
                if(!rootOid.startsWith("@")){
                    if(mibTranslator != null){
                        pdu.setRootOidNumber(mibTranslator.translateToNumbers(rootOid));
                    }
                    if(mibTranslator != null){
                        pdu.setRootOidName(mibTranslator.translateToNames(rootOid));
                    }
                }
            }
        if(value != null){
            pdu.setByteValue(value);
        }
        if(valueType != null){
            pdu.setValueType(valueType);
        }

        return pdu.getOidNumber();
    }

    /**
     * Clears the list in place, so any reference obtained earlier from getPduList becomes empty
     * too.
     */
    public synchronized void resetOIDs(){
        getPduList().clear();
    }
    
    /**
     * In the shown subclasses, write selects config's write community instead of the read
     * community.
     */
    public abstract void openSession(boolean write) throws SnmpException;
    public abstract void closeSession();
    public abstract void interruptSession();
    public synchronized boolean isClearUSM() {
        return clearUSM;
    }
    public synchronized void setClearUSM(boolean clearUSM) {
        this.clearUSM = clearUSM;
    }

    

}
