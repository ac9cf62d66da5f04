/*
 * Stand-in for the WebNMS SNMP API (com.adventnet.snmp), which no registry serves: only the
 * members this project calls, doing the work through SNMP4J.
 */
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserTable;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends PDUs through its SnmpAPI with its version and community, or, with a local port in its
 * protocol options, listens on that port and hands what arrives to its clients.
 */
public class SnmpSession {

    private final SnmpAPI api;
    private int version = 0;
    private String community = "public";
    private int timeout = 5000;
    private UDPProtocolOptions protocolOptions;
    private final Vector<SnmpClient> clients = new Vector<SnmpClient>();
    private final Set<CompletableFuture<ResponseEvent>> pending = ConcurrentHashMap.newKeySet();
    private Snmp listener;
    private volatile boolean closed = false;

    public SnmpSession(SnmpAPI api) {
        this.api = api;
    }

    public SnmpAPI getSnmpAPI() {
        return api;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
        this.protocolOptions = protocolOptions;
    }

    public void addSnmpClient(SnmpClient client) {
        clients.add(client);
    }

    public void removeSnmpClient(SnmpClient client) {
        clients.remove(client);
    }

    /**
     * Binds the local port of the protocol options, if one is set.
     */
    public void open() throws SnmpException {
        if (protocolOptions == null || protocolOptions.getLocalPort() == 0)
            return;
        try {
            listener = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + protocolOptions.getLocalPort())));
            listener.addCommandResponder(new CommandResponder() {
                public void processPdu(CommandResponderEvent event) {
                    receive(event);
                }
            });
            listener.listen();
        } catch (IOException e) {
            close();
            throw new SnmpException("Unable to open port " + protocolOptions.getLocalPort() + ": " + e.getMessage());
        }
    }

    private void receive(CommandResponderEvent event) {
        SnmpPDU pdu = new SnmpPDU(event.getPDU(), event.getMessageProcessingModel(),
                new String(event.getSecurityName()), (UdpAddress) event.getPeerAddress());
        for (SnmpClient client : clients.toArray(new SnmpClient[0]))
            if (client.authenticate(pdu, community))
                client.callback(this, pdu, pdu.getReqid());
        event.setProcessed(true);
    }

    /**
     * Sends pdu once to the agent of its protocol options and waits for the answer.
     *
     * @return the answer, or null when none came within the timeout
     * @throws SnmpException when the session is closed or gets interrupted
     */
    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        if (closed)
            throw new SnmpException("Session closed");
        UDPProtocolOptions to = pdu.getProtocolOptions();
        Target target;
        if (version == 3) {
            USMUserTable users = (USMUserTable) api.getSecurityProvider().getTable(3);
            target = new UserTarget();
            target.setSecurityName(new OctetString(pdu.getUserName()));
            target.setSecurityLevel(users.getSecurityLevel(pdu.getUserName(), pdu.getEngineID()));
            ((UserTarget) target).setAuthoritativeEngineID(pdu.getEngineID());
        } else {
            target = new CommunityTarget();
            ((CommunityTarget) target).setCommunity(new OctetString(community));
        }
        target.setVersion(version);
        target.setAddress(GenericAddress.parse("udp:" + to.getRemoteHost() + "/" + to.getRemotePort()));
        target.setRetries(0);
        target.setTimeout(pdu.getTimeout() > 0 ? pdu.getTimeout() : timeout);
        final CompletableFuture<ResponseEvent> answer = new CompletableFuture<ResponseEvent>();
        pending.add(answer);
        try {
            api.snmp.send(pdu.toSnmp4j(version), target, null, new ResponseListener() {
                public void onResponse(ResponseEvent event) {
                    ((Snmp) event.getSource()).cancel(event.getRequest(), this);
                    answer.complete(event);
                }
            });
            ResponseEvent event = answer.get();
            if (event.getResponse() == null)
                return null;
            return new SnmpPDU(event.getResponse(), version, version == 3 ? null : community,
                    (UdpAddress) event.getPeerAddress());
        } catch (ExecutionException e) {
            throw (SnmpException) e.getCause();
        } catch (Exception e) {
            throw new SnmpException("Unable to send to " + to.getSessionId() + ": " + e);
        } finally {
            pending.remove(answer);
        }
    }

    /**
     * Every syncSend in progress throws at once.
     */
    public void interrupt() {
        for (CompletableFuture<ResponseEvent> answer : pending)
            answer.completeExceptionally(new SnmpException("Session interrupted"));
    }

    public void close() {
        closed = true;
        interrupt();
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                // the port is freed either way
            }
            listener = null;
        }
    }
}
