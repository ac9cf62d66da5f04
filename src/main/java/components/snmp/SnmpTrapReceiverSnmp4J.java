package components.snmp;

import com.adventnet.snmp.snmp2.Snmp3Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * SNMP4J trap listener. As a CommandResponder it receives each incoming PDU in processPdu and
 * hands the result to trapHandler when the PDU carries the configured community.
 */
public class SnmpTrapReceiverSnmp4J extends SnmpTrapReceiver implements CommandResponder {

    protected MultiThreadedMessageDispatcher dispatcher;
    protected Snmp snmp = null;
    protected Address listenAddress;
    protected ThreadPool threadPool;
    protected int counter = 0;
    protected long start = -1;

    @Override
    public void start() throws SnmpException {
        try {
            // Create TransportMapping and Listen
            this.threadPool = ThreadPool.create("Trap", 10);
            this.dispatcher = new MultiThreadedMessageDispatcher(this.threadPool,
                    new MessageDispatcherImpl());
            // Listens over UDP on all IPv4 interfaces at the configured port. The TCP branch is
            // reached only if the parsed address is not a UdpAddress.
            this.listenAddress = GenericAddress.parse("udp:0.0.0.0/" + getPort());
            TransportMapping transport;
            if (this.listenAddress instanceof UdpAddress) {
                transport = new DefaultUdpTransportMapping(
                        (UdpAddress) this.listenAddress);
            } else {
                transport = new DefaultTcpTransportMapping(
                        (TcpAddress) this.listenAddress);
            }

            this.snmp = new Snmp(this.dispatcher, transport);
            // Only the v1 and v2c message models are registered, so v3 messages are not processed.
            this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
            this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
            this.snmp.addCommandResponder(this);
            // started becomes true only after listen succeeds. Any earlier failure leaves it false
            // and is rethrown as SnmpException.
            this.snmp.listen();
            setStarted(true);
        } catch (Exception e) {
            // stop() only releases a receiver that got as far as its Snmp; the pool goes here.
            this.threadPool.stop();
            throw new SnmpException(e);
        }
    }

    @Override
    public void stop() {
        // Can be called more than once. A close error is ignored, and the receiver is still marked
        // stopped.
        if (this.snmp != null) {
            try {
                this.snmp.close();
            } catch (IOException e) {
            }
            this.snmp = null;
            // The pool's threads are not daemons; left running they keep the JVM alive.
            this.threadPool.stop();
            setStarted(false);
        }
    }

    @Override
    public void discard() {
        stop();
    }

    @Override
    public void finalize() {
        discard();
    }

    public SnmpTrapReceiverSnmp4J(MibTranslator mibTranslator,
            SnmpTrapHandler trapHandler) {
        this.mibTranslator = mibTranslator;
        this.trapHandler = trapHandler;
    }

    /**
     * Takes a WebNMS PDU. A v3 message passes unless authentication failed; for other versions the
     * community must match exactly, case included.
     */
    public boolean authenticate( com.adventnet.snmp.snmp2.SnmpPDU pdu, String community) {
        if (pdu.getVersion() == 3) {
            return !((Snmp3Message) pdu.getMsg()).isAuthenticationFailed();
        } else {
            return pdu.getCommunity().equals(community);

        }
    }

    public void processPdu( CommandResponderEvent trapEvent) {
        // As in the "v1" receiver, only a trap with the configured community reaches the handler.
        if (!new String(trapEvent.getSecurityName()).equals(getCommunity())) {
            return;
        }
        // There is no request object, because a trap is not a reply.
        SnmpResult result = new SnmpResult(null);
        PDU pdu = trapEvent.getPDU();

        if (pdu.getType() == PDU.V1TRAP) {
            // SNMPv1 Trap. (0xA4)
            PDUv1 pduv1 = (PDUv1) pdu;
            result.setSessionId("V1TRAP");
            result.setCommunity(new String(trapEvent.getSecurityName()));
            SnmpPDU snmpEnterprise = new SnmpPDU();
            // With a leading dot, the same form as the varbind OIDs and the "v1" receiver.
            snmpEnterprise.setOid("." + pduv1.getEnterprise().toString());
            if (this.mibTranslator != null) {
                snmpEnterprise.setOidName(
                        this.mibTranslator.translateToNames(snmpEnterprise.getOid()));
            }
            if (this.mibTranslator != null) {
                snmpEnterprise.setOidNumber(
                        this.mibTranslator.translateToNumbers(snmpEnterprise.getOid()));
            }

            result.setEnterprise(snmpEnterprise);
            result.setAgentIp(
                    pduv1.getAgentAddress().getInetAddress().getHostAddress());
            result.setAgentHostname(SnmpUtils.getHostname(result.getAgentIp()));
            result.setTrapType(pduv1.getGenericTrap());
            result.setSpecificTrapType(pduv1.getSpecificTrap());
            // The v1 timestamp is agent uptime in hundredths of a second, not wall-clock time.
            result.setTrapTime(pduv1.getTimestamp());
        } else if (pdu.getType() == PDU.TRAP) {
            // SNMPv2 Trap. (0xA7): no enterprise and no agent address field, so the agent is the
            // sender. Generic and specific type come from snmpTrapOID.0 as RFC 3584 maps them.
            result.setSessionId("V1TRAP");
            result.setCommunity(new String(trapEvent.getSecurityName()));
            result.setAgentIp(
                    ((IpAddress) trapEvent.getPeerAddress()).getInetAddress().getHostAddress());
            result.setAgentHostname(SnmpUtils.getHostname(result.getAgentIp()));
            OID trapOID = (OID) pdu.getVariable(SnmpConstants.snmpTrapOID);
            if (trapOID != null && trapOID.startsWith(SnmpConstants.snmpTraps)) {
                result.setTrapType(trapOID.last() - 1);
            } else if (trapOID != null) {
                result.setTrapType(PDUv1.ENTERPRISE_SPECIFIC);
                result.setSpecificTrapType(trapOID.last());
            }
            if (pdu.getVariable(SnmpConstants.sysUpTime) != null) {
                result.setTrapTime(pdu.getVariable(SnmpConstants.sysUpTime).toLong());
            }
        }
        result.setVersion(SnmpCommonSnmp4J.translateSnmpVersion(trapEvent.getMessageProcessingModel()));
        result.setTrapVersion(SnmpCommonSnmp4J.translateSnmpTrapVersion(pdu.getType()));

        // Every varbind is added to the result. One that fails to convert is skipped, and the rest
        // are still processed.
        Vector varbinds = pdu.getVariableBindings();
        if (varbinds != null && !varbinds.isEmpty()) {
            Iterator it = varbinds.iterator();
            while (it.hasNext()) {
                VariableBinding trapvb = (VariableBinding) it.next();
                try {
                    SnmpCommonSnmp4J.generateResultFromVB(trapvb, result,
                            this.mibTranslator);
                } catch (SnmpException e) {
                }

            }

        }
        // The handler is called for any PDU type. For types other than the two above, only the
        // versions and the varbinds are filled. trapHandler must not be null.
        this.trapHandler.handleTrap(result, pdu.getRequestID().toInt());
    }

}
