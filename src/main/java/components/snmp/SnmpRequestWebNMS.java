/*
 * Sends requests through a WebNMS SnmpSession built on the api object of the SnmpAPIWebNMS passed
 * in. The constructor casts the given SnmpAPI to that type, so any other implementation fails
 * there with ClassCastException.
 */
package components.snmp;

import com.adventnet.snmp.snmp2.SnmpSession;

class SnmpRequestWebNMS extends SnmpRequest {
    SnmpSession session = null;
    SnmpAPIWebNMS snmpAPI = null;
    SnmpRequestWebNMS( SnmpAPI api, SnmpConfiguration config) {
        this.snmpAPI = (SnmpAPIWebNMS) api;
        this.mibTranslator = api.getMibTranslator();
        this.config = config;
        this.maxRetries = config.getMaxRetries();
    }

    /**
     * Builds a fresh session on each call and sets version, community and timeout before open(); a
     * library SnmpException is rethrown as this package's SnmpException.
     */
    @Override
    public void openSession( boolean write) throws SnmpException {
        try {
            session = new SnmpSession(snmpAPI.api);
            session.setVersion(SnmpCommonWebNMS.translateSnmpVersion(SnmpVersionEnum.get(config.getVersion())));
            if(write){
                session.setCommunity(config.getWriteCommunity());
            }else{
                session.setCommunity(config.getCommunity());
            }
            session.setTimeout(config.getSnmpTimeout());
            session.open();
        } catch (com.adventnet.snmp.snmp2.SnmpException e) {
            throw new SnmpException("Unable to open session", e);
        }
    }

    @Override
    public void closeSession() {
        // The null check lets closeSession run repeatedly, including from finalize after an
        // explicit close.
        if (session != null) {
            session.close();
        }
        session = null;
    }

    @Override
    public void finalize(){
        closeSession();
    }
    
    @Override
    public void interruptSession(){
        if (session != null) {
            session.interrupt();
            session.close();
        }
    }
}
