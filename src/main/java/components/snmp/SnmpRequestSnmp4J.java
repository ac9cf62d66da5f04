package components.snmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.smi.OctetString;

/**
 * SNMP4J variant. Opening a session only builds and configures a Target; no socket is opened here.
 */
class SnmpRequestSnmp4J extends SnmpRequest {
    Target target = null;
    SnmpAPISnmp4J snmpAPI = null;
    /**
     * The thread whose request is being sent, which interruptSession interrupts.
     */
    Thread sender = null;
    SnmpRequestSnmp4J( SnmpAPI api, SnmpConfiguration config) {
        
        this.snmpAPI = (SnmpAPISnmp4J)api;
        this.mibTranslator = api.getMibTranslator();
        this.config = config;
        this.maxRetries = config.getMaxRetries();
    }

    @Override
    public void openSession( boolean write) throws SnmpException {
        // A v3 request gets a UserTarget with no community. Every other version gets a
        // CommunityTarget.
        if(config.getVersion() == SnmpVersionEnum.V3.getValue()){
            target = new UserTarget();
        }else{
            target = new CommunityTarget();
            if(write){
                ((CommunityTarget) target).setCommunity(new OctetString(config.getWriteCommunity()));
            }else{
                ((CommunityTarget) target).setCommunity(new OctetString(config.getCommunity()));
            }
        }
        // maxRetries is read at open time, so setMaxRetries takes effect at the next openSession.
        target.setRetries(maxRetries);
        target.setTimeout(config.getSnmpTimeout());
        target.setVersion(SnmpCommonSnmp4J.translateSnmpVersion(SnmpVersionEnum.get(config.getVersion())));
    }

    @Override
    public void closeSession() {
        // Only drops the Target. Nothing else holds state for the session.
        target = null;
    }

    @Override
    public void finalize(){
        closeSession();
    }
    
    @Override
    public synchronized void interruptSession(){
          if(target != null){
              // SNMP4J's synchronous calls return at once, with no response, when their thread is
              // interrupted.
              if(sender != null){
                  sender.interrupt();
              }
              closeSession();
          }
    }

    /**
     * Called with the current thread before a synchronous SNMP4J call and with null after it.
     * Once interruptSession has closed the session, the thread's interrupt is cleared.
     */
    synchronized void sending(Thread thread){
        sender = thread;
        if(target == null){
            Thread.interrupted();
        }
    }

}
