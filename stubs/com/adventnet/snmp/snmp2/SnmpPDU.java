/* Stand-in for the SNMP library's SnmpPDU: a response or trap PDU received through SNMP4J, with the
 * address it came from. For SNMPv1 traps the enterprise, agent address and trap types come from the
 * PDUv1; for SNMPv2c/v3 notifications the trap OID and agent address come from their varbinds. */
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {

    private final PDU pdu;
    private final int version;
    private final String remoteHost;
    private final int remotePort;
    private final Vector<SnmpVarBind> varbinds = new Vector<>();

    /**
     * @param pdu     the PDU as SNMP4J decoded it
     * @param version message version: 0 for SNMPv1, 1 for SNMPv2c, 3 for SNMPv3
     * @param peer    the address it was received from, or null
     */
    public SnmpPDU(PDU pdu, int version, Address peer) {
        this.pdu = pdu;
        this.version = version;
        InetAddress ia = peer instanceof IpAddress ? ((IpAddress) peer).getInetAddress() : null;
        if (peer instanceof org.snmp4j.smi.TransportIpAddress) {
            ia = ((org.snmp4j.smi.TransportIpAddress) peer).getInetAddress();
            this.remotePort = ((org.snmp4j.smi.TransportIpAddress) peer).getPort();
        } else {
            this.remotePort = -1;
        }
        this.remoteHost = ia == null ? null : ia.getHostAddress();
        for (VariableBinding vb : pdu.getVariableBindings()) {
            varbinds.add(new SnmpVarBind(vb));
        }
    }

    public int getVersion() {
        return version;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public int getErrstat() {
        return pdu.getErrorStatus();
    }

    public int getErrindex() {
        return pdu.getErrorIndex();
    }

    /** Text of the error status, "No error" when there is none. */
    public String getError() {
        return com.adventnet.snmp.beans.ErrorMessages.getErrorString(pdu.getErrorStatus());
    }

    public Vector getVariableBindings() {
        return varbinds;
    }

    public SnmpVarBind getVariableBinding(int index) {
        return index >= 0 && index < varbinds.size() ? varbinds.get(index) : null;
    }

    public SnmpVar getVariable(int index) {
        SnmpVarBind vb = getVariableBinding(index);
        return vb == null ? null : vb.getVariable();
    }

    public void setVariable(int index, SnmpVar var) {
        SnmpVarBind vb = getVariableBinding(index);
        if (vb != null) {
            vb.setVariable(var);
        }
    }

    /** The address of the agent that raised a trap: the v1 agent-addr field, else the
     *  snmpTrapAddress.0 varbind of a v2c/v3 notification, else null. */
    public String getAgentAddr() {
        if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP) {
            IpAddress a = ((PDUv1) pdu).getAgentAddress();
            return a == null ? null : a.getInetAddress().getHostAddress();
        }
        Variable v = pdu.getVariable(SnmpConstants.snmpTrapAddress);
        if (v instanceof IpAddress) {
            return ((IpAddress) v).getInetAddress().getHostAddress();
        }
        return null;
    }

    public SnmpOID getEnterprise() {
        if (pdu instanceof PDUv1) {
            OID e = ((PDUv1) pdu).getEnterprise();
            return e == null ? null : new SnmpOID(e);
        }
        return null;
    }

    public int getTrapType() {
        return pdu instanceof PDUv1 ? ((PDUv1) pdu).getGenericTrap() : -1;
    }

    public int getSpecificType() {
        return pdu instanceof PDUv1 ? ((PDUv1) pdu).getSpecificTrap() : -1;
    }

    /** snmpTrapOID.0 of a v2c/v3 notification, or null. */
    public SnmpOID getTrapOID() {
        Variable v = pdu.getVariable(SnmpConstants.snmpTrapOID);
        return v instanceof OID ? new SnmpOID((OID) v) : null;
    }

    public String toString() {
        return pdu.toString();
    }
}
