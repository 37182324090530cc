/* Stand-in for the SNMP library's SnmpSession: one UDP endpoint of an SnmpAPI, an SNMP4J Snmp over a
 * DefaultUdpTransportMapping on an ephemeral local port. It counts the GET and GET-NEXT requests it
 * sends for its SnmpGroup. SNMP4J answers on its own listener threads, so the callback-thread flag is
 * only kept. */
package com.adventnet.snmp.snmp2;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSession {

    private final SnmpAPI api;
    private final SnmpGroup group = new SnmpGroup();
    private String name;
    private boolean callbackThread;
    private int receiveBufferSize;
    private DefaultUdpTransportMapping transport;
    private Snmp snmp;

    public SnmpSession(SnmpAPI api) {
        this.api = api;
    }

    /** Binds the local UDP port and starts listening for replies. */
    public synchronized void open() throws SnmpException {
        if (snmp != null) {
            return;
        }
        try {
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            dispatcher.addMessageProcessingModel(new MPv3(SnmpAPI.localEngineID(), null, SnmpAPI.securityProtocols(),
                    SecurityModels.getCollection(new SecurityModel[] {SnmpAPI.usm()}), CounterSupport.getInstance()));
            transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), 0));
            if (receiveBufferSize > 0) {
                transport.setReceiveBufferSize(receiveBufferSize);
            }
            snmp = new Snmp(dispatcher, transport);
            snmp.listen();
        } catch (IOException e) {
            snmp = null;
            throw new SnmpException("Cannot open SNMP session: " + e.getMessage());
        }
        api.addSession(this);
    }

    public synchronized void close() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // the socket is gone either way
            }
            snmp = null;
        }
        api.removeSession(this);
    }

    public synchronized boolean isOpen() {
        return snmp != null;
    }

    /** The SNMP4J engine of this session, opening the session first if needed. */
    public synchronized Snmp getSnmp() throws SnmpException {
        if (snmp == null) {
            open();
        }
        return snmp;
    }

    /** A synchronous request: its answer (or timeout) is waited for also when the thread is interrupted, the interrupt kept. */
    public ResponseEvent send(PDU pdu, Target target) throws IOException, SnmpException {
        count(pdu);
        boolean interrupted = Thread.interrupted();
        ResponseEvent ev = getSnmp().send(pdu, target);
        // SNMP4J gives the request up when the waiting thread is interrupted: it is sent again
        while (ev != null && ev.getResponse() == null && Thread.interrupted()) {
            interrupted = true;
            ev = getSnmp().send(pdu, target);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return ev;
    }

    public void send(PDU pdu, Target target, Object handle, ResponseListener listener) throws IOException, SnmpException {
        count(pdu);
        getSnmp().send(pdu, target, handle, listener);
    }

    private void count(PDU pdu) {
        if (pdu.getType() == PDU.GET) {
            group.outGetRequests.incrementAndGet();
        } else if (pdu.getType() == PDU.GETNEXT) {
            group.outGetNexts.incrementAndGet();
        }
    }

    SnmpGroup getGroup() {
        return group;
    }

    public SnmpAPI getSnmpAPI() {
        return api;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCallbackthread(boolean callbackThread) {
        this.callbackThread = callbackThread;
    }

    public synchronized void setReceiveBufferSize(int size) {
        this.receiveBufferSize = size;
        if (transport != null) {
            transport.setReceiveBufferSize(size);
        }
    }

    public synchronized String[] getLocalAddresses() {
        if (transport == null) {
            return new String[0];
        }
        return new String[] {transport.getListenAddress().getInetAddress().getHostAddress()};
    }

    public synchronized int getLocalPort() {
        return transport == null ? -1 : transport.getListenAddress().getPort();
    }
}
