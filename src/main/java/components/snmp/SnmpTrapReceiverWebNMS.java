/*
 * Receives SNMP traps through an AdventNet SnmpSession and converts each one into an SnmpResult
 * that is passed to the configured SnmpTrapHandler. The constructor starts the library's SnmpAPI.
 * start() then opens a UDP session on the configured port and community, and registers this object
 * as the session's client. The library calls authenticate() on incoming PDUs and callback() to
 * deliver them. stop() closes the session but keeps the API, so the receiver can be started again;
 * discard() also closes the API.
 */
package components.snmp;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.Enumeration;

/**
 * This component listens for SNMP trap messages by using the SnmpSession object and implements
 * the SnmpClient interface. When a message is received, its passed to a handler
 * which processes it. The handler's result is returned from callback().
 *
 */
public class SnmpTrapReceiverWebNMS extends SnmpTrapReceiver implements SnmpClient {

	/**
	 * Created and started in the constructor and shared by every session that start() opens;
	 * closed only by discard().
	 */
	protected com.adventnet.snmp.snmp2.SnmpAPI api = null;
	protected SnmpSession session = null;
	/**
	 * Taken from the translator when one is given; callback() uses it for tag strings and falls
	 * back to the var bind's own tag string when it is null.
	 */
	protected MibOperations mibOps = null;

	public SnmpTrapReceiverWebNMS(MibTranslator mibTranslator, SnmpTrapHandler trapHandler){
		this.mibTranslator = mibTranslator;
		this.trapHandler = trapHandler;

		if(mibTranslator != null){
			// Assumes a non-null translator is a MibTranslatorWebNMS; any other MibTranslator
			// subtype makes this cast throw ClassCastException.
			this.mibOps = ((MibTranslatorWebNMS)this.mibTranslator).mibOps;
		}

		initSnmpApi();
	}

	private void initSnmpApi() {
		this.api = new com.adventnet.snmp.snmp2.SnmpAPI();
		this.api.start();
	}

	public void start() throws SnmpException {
		// Order matters: the client and community are set first, then the port, and only then is
		// the session opened; the started flag is set only after open succeeds.
		this.session = new SnmpSession(this.api);
		this.session.addSnmpClient(this);
		this.session.setCommunity(getCommunity());
		
		try {
			UDPProtocolOptions options = new UDPProtocolOptions();
			options.setLocalPort(getPort());
			this.session.setProtocolOptions(options);
		} catch (NumberFormatException e) {
			System.err.println("Invalid local port: " + getPort());
			throw new SnmpException("Invalid local port: " + getPort());
		}

		try {
			this.session.open();
		} catch (com.adventnet.snmp.snmp2.SnmpException e) {
			// The library's SnmpException is wrapped as the cause, so the port appears in the
			// message without losing the original error.
			throw new SnmpException("Failed to start TrapReceiver on port: " + getPort(), e);
		}
		
		this.setStarted(true);
	}

	public void stop() {
		// The null check makes repeated stop() calls no-ops; clearing the session lets a later
		// start() build a new one on the same API.
		if (this.session != null) {
			this.session.removeSnmpClient(this);
			this.session.close();
			this.session = null;
			this.setStarted(false);
		}
	}

	/**
	 * Must be the last call on an instance: afterwards api is null, and start() would build a
	 * session on it.
	 */
	public void discard(){
		this.stop();
		if(this.api != null){
			this.api.close();
			this.api = null;
		}
	}

	public void finalize(){
		// Safe to run after an explicit discard(), because both discard() and stop() check for
		// null before closing anything.
		this.discard();
	}

	/**
	 * This implements the SnmpClient interface method
	 *
	 * @see com.adventnet.snmp.snmp2.SnmpClient
	 */
	public boolean authenticate(com.adventnet.snmp.snmp2.SnmpPDU pdu, String community) {
		// SNMPv3 relies on the library's authentication result in the message; v1 and v2c need an
		// exact community match. For example, a v2c trap with community "a" sent to a receiver
		// given "b" is rejected.
		if (pdu.getVersion() == 3) {
			if (((Snmp3Message)pdu.getMsg()).isAuthenticationFailed()) {
				return false;
			} else {
				return true;
			}
		} else {
			if (pdu.getCommunity().equals(community)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * This implements the SnmpClient interface method
	 *
	 * @see com.adventnet.snmp.snmp2.SnmpClient
	 */
    public boolean callback(SnmpSession session, com.adventnet.snmp.snmp2.SnmpPDU pdu, int status) {
		// A null PDU returns false without calling the handler.
		if (pdu == null) {
			return false;
		} else {
			SnmpResult snmpResult = new SnmpResult(null);
			
			// -92 is the SNMPv1 trap PDU type (0xA4)
			if (pdu.getCommand() == -92) {
				snmpResult.setSessionId(pdu.getProtocolOptions().getSessionId());
				snmpResult.setCommunity(pdu.getCommunity());

				// The v1 branch reads the enterprise and agent address without null checks, unlike
				// the v2 branch below.
				SnmpPDU enterprisePdu = new SnmpPDU();
        		enterprisePdu.setOid(pdu.getEnterprise().toString());
				if(this.mibTranslator != null){
        			enterprisePdu.setOidName(mibTranslator.translateToNames(enterprisePdu.getOid()));
				}
				if(this.mibTranslator != null){
        			enterprisePdu.setOidNumber(mibTranslator.translateToNumbers(enterprisePdu.getOid()));
				}
        		snmpResult.setEnterprise(enterprisePdu);

				snmpResult.setAgentIp(pdu.getAgentAddress().getHostAddress());
				snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));
				snmpResult.setTrapType(pdu.getTrapType());
				snmpResult.setSpecificTrapType(pdu.getSpecificType());
				snmpResult.setTrapTime(pdu.getUpTime());
				snmpResult.setVersion(SnmpCommonWebNMS.translateSnmpVersion(pdu.getVersion()));
				snmpResult.setTrapVersion(SnmpCommonWebNMS.translateSnmpTrapVersion(pdu.getCommand()));

				Enumeration varBinds = pdu.getVariableBindings().elements();
				while (varBinds.hasMoreElements()) {
					SnmpVarBind varBind = (SnmpVarBind)varBinds.nextElement();

					// Each var bind is added under its OID string and then filled with the raw
					// value, bytes, type and the PDU's request id. Name and number translations
					// are added only when a translator exists.
					SnmpPDU varPdu = snmpResult.addPDU(varBind.getObjectID().toString());

					varPdu.setOid(varBind.getObjectID().toString());
					if(this.mibTranslator != null){
						varPdu.setOidName(mibTranslator.translateToNames(varPdu.getOid()));
					}
					if(this.mibTranslator != null){
						varPdu.setOidNumber(mibTranslator.translateToNumbers(varPdu.getOid()));
					}
					varPdu.setValueType(varBind.getVariable().getTypeString());
					varPdu.setValue(varBind.getVariable().toString());
					varPdu.setByteValue(varBind.getVariable().toBytes());
					varPdu.setObjectValue(varBind.getVariable().getVarObject());
					varPdu.setRequestId(pdu.getReqid());
					if(mibOps != null){
						varPdu.setTagString(mibOps.toTagString(varBind));
					}else{
						varPdu.setTagString(varBind.toTagString());
					}
				}
			// -89 is the SNMPv2 trap PDU type (0xA7)
			} else if (pdu.getCommand() == -89) {
				snmpResult.setSessionId(pdu.getProtocolOptions().getSessionId());
				snmpResult.setCommunity(pdu.getCommunity());
				
				SnmpPDU enterprisePdu = new SnmpPDU();
				// v2 traps may carry no enterprise or agent address, so the enterprise is left
				// unset and the agent IP falls back to the packet's remote host.
				if(pdu.getEnterprise() != null){
        			enterprisePdu.setOid(pdu.getEnterprise().toString());
					if(this.mibTranslator != null){
        				enterprisePdu.setOidName(mibTranslator.translateToNames(enterprisePdu.getOid()));
					}
					if(this.mibTranslator != null){
        				enterprisePdu.setOidNumber(mibTranslator.translateToNumbers(enterprisePdu.getOid()));
					}
        			snmpResult.setEnterprise(enterprisePdu);
				}

				if(pdu.getAgentAddress() == null){
					snmpResult.setAgentIp(pdu.getRemoteHost());
				}else{
					snmpResult.setAgentIp(pdu.getAgentAddress().getHostAddress());
				}
				snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));
				snmpResult.setTrapType(pdu.getTrapType());
				snmpResult.setSpecificTrapType(pdu.getSpecificType());
				snmpResult.setTrapTime(pdu.getUpTime());
				snmpResult.setVersion(SnmpCommonWebNMS.translateSnmpVersion(pdu.getVersion()));
				snmpResult.setTrapVersion(SnmpCommonWebNMS.translateSnmpTrapVersion(pdu.getCommand()));

		  		Enumeration varBinds = pdu.getVariableBindings().elements();
		  		while (varBinds.hasMoreElements()) {
		  			SnmpVarBind varBind = (SnmpVarBind)varBinds.nextElement();

					SnmpPDU varPdu = snmpResult.addPDU(varBind.getObjectID().toString());

					varPdu.setOid(varBind.getObjectID().toString());
					if(this.mibTranslator != null){
						varPdu.setOidName(mibTranslator.translateToNames(varPdu.getOid()));
					}
					if(this.mibTranslator != null){
						varPdu.setOidNumber(mibTranslator.translateToNumbers(varPdu.getOid()));
					}
					varPdu.setValueType(varBind.getVariable().getTypeString());
					varPdu.setValue(varBind.getVariable().toString());
					varPdu.setByteValue(varBind.getVariable().toBytes());
					varPdu.setObjectValue(varBind.getVariable().getVarObject());
					varPdu.setRequestId(pdu.getReqid());
					if(mibOps != null){
						varPdu.setTagString(mibOps.toTagString(varBind));
					}else{
						varPdu.setTagString(varBind.toTagString());
					}
		  		}
			} else {
				// Any other PDU type still reaches the handler, but as an SnmpResult with no
				// fields or var binds filled in.
				System.err.println("Non trap PDU received.");
			}

		    // The handler's boolean becomes callback()'s return value for the library.
		    return this.trapHandler.handleTrap(snmpResult, pdu.getReqid());
		}
	}

	/**
	 * This implements the SnmpClient interface method
	 *
	 * @see com.adventnet.snmp.snmp2.SnmpClient
	 */
    public void debugPrint(String arg0) {
	}

}
