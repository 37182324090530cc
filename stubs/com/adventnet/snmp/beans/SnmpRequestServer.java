/* Stand-in for the SNMP library's SnmpRequestServer bean: sends GET requests without waiting and hands
 * each answer to the registered ResultListeners as a ResultEvent carrying the request ID that
 * sendGetRequestList returned. Time-outs are passed on only when setSendTimeoutEvents(true). The agent
 * settings are those of SnmpTarget; the requests go through SNMP4J's asynchronous send. */
package com.adventnet.snmp.beans;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Integer32;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;

public class SnmpRequestServer {

    private final SnmpTarget target;
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean sendTimeoutEvents;
    private volatile String errorString = ErrorMessages.getErrorString(0);

    public SnmpRequestServer() {
        this.target = new SnmpTarget();
    }

    public SnmpRequestServer(SnmpSession session, MibOperations mibs) {
        this.target = new SnmpTarget(session, mibs);
    }

    public void addResultListener(ResultListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeResultListener(ResultListener l) {
        listeners.remove(l);
    }

    /** Drops the listeners; the session belongs to whoever gave it, or is shared. */
    public void releaseResources() {
        listeners.clear();
    }

    public void setSendTimeoutEvents(boolean send) {
        this.sendTimeoutEvents = send;
    }

    public void setTargetHost(String host) {
        target.setTargetHost(host);
    }

    public String getTargetHost() {
        return target.getTargetHost();
    }

    public void setTargetPort(int port) {
        target.setTargetPort(port);
    }

    public void setCommunity(String community) {
        target.setCommunity(community);
    }

    public void setSnmpVersion(int version) {
        target.setSnmpVersion(version);
    }

    public void setTimeout(int timeout) {
        target.setTimeout(timeout);
    }

    public void setRetries(int retries) {
        target.setRetries(retries);
    }

    public void setPrincipal(String principal) {
        target.setPrincipal(principal);
    }

    public void setAuthProtocol(int authProtocol) {
        target.setAuthProtocol(authProtocol);
    }

    public void setAuthPassword(String authPassword) {
        target.setAuthPassword(authPassword);
    }

    public void setPrivProtocol(int privProtocol) {
        target.setPrivProtocol(privProtocol);
    }

    public void setPrivPassword(String privPassword) {
        target.setPrivPassword(privPassword);
    }

    public void setContextName(String contextName) {
        target.setContextName(contextName);
    }

    public void setContextID(String contextID) {
        target.setContextID(contextID);
    }

    public void setObjectIDList(String[] oids) {
        target.setObjectIDList(oids);
    }

    public void addObjectID(String oid) {
        target.addObjectID(oid);
    }

    public void setSnmpOIDList(SnmpOID[] oids) {
        target.setSnmpOIDList(oids);
    }

    public String getErrorString() {
        return errorString;
    }

    /** Sends a GET of the OID list. Returns its request ID, or -1 when it could not be sent. */
    public int sendGetRequestList() {
        try {
            if (!target.readyForV3()) {
                errorString = target.getErrorString();
                return -1;
            }
            PDU pdu = target.requestPDU(PDU.GET);
            if (pdu == null) {
                errorString = target.getErrorString();
                return -1;
            }
            SnmpSession session = target.requestSession();
            int id = session.getSnmp().getNextRequestID();
            pdu.setRequestID(new Integer32(id));
            Target t = target.requestTarget();
            final int version = target.getSnmpVersion();
            session.send(pdu, t, null, new ResponseListener() {
                public void onResponse(ResponseEvent event) {
                    ((Snmp) event.getSource()).cancel(event.getRequest(), this);
                    deliver(id, version, event);
                }
            });
            return id;
        } catch (IOException | SnmpException e) {
            errorString = ErrorMessages.getErrorString(ErrorMessages.SEND_FAILED) + ": " + e.getMessage();
            return -1;
        }
    }

    private void deliver(int id, int version, ResponseEvent event) {
        PDU resp = event.getResponse();
        ResultEvent result;
        if (resp != null && resp.getType() == PDU.REPORT) {
            errorString = ErrorMessages.getErrorString(SnmpTarget.reportCode(resp));
            result = new ResultEvent(this, id, null, false, errorString);
        } else if (resp == null) {
            errorString = event.getError() != null
                    ? ErrorMessages.getErrorString(ErrorMessages.SEND_FAILED) + ": " + event.getError().getMessage()
                    : ErrorMessages.getErrorString(ErrorMessages.REQUEST_TIMED_OUT);
            if (!sendTimeoutEvents) {
                return;
            }
            result = new ResultEvent(this, id, null, false, errorString);
        } else {
            errorString = ErrorMessages.getErrorString(resp.getErrorStatus());
            result = new ResultEvent(this, id, new SnmpPDU(resp, version, event.getPeerAddress()), true, errorString);
        }
        for (ResultListener l : listeners) {
            l.setResult(result);
        }
    }
}
