/* Stand-in for the SNMP library's SnmpVarBind: an OID with its value. getErrindex() is the SNMPv2
 * exception carried in place of a value (128 noSuchObject, 129 noSuchInstance, 130 endOfMibView), else 0. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {

    private SnmpOID oid;
    private SnmpVar variable;
    private int errindex;

    public SnmpVarBind(SnmpOID oid, SnmpVar variable) {
        this.oid = oid;
        this.variable = variable;
    }

    public SnmpVarBind(VariableBinding vb) {
        this.oid = new SnmpOID(vb.getOid());
        if (vb.getVariable() != null && vb.getVariable().isException()) {
            this.errindex = vb.getVariable().getSyntax();
            this.variable = new SnmpVar(vb.getVariable());
        } else {
            this.variable = SnmpVar.wrap(vb.getVariable());
        }
    }

    public SnmpOID getObjectID() {
        return oid;
    }

    public SnmpVar getVariable() {
        return variable;
    }

    void setVariable(SnmpVar variable) {
        this.variable = variable;
        this.errindex = 0;
    }

    public int getErrindex() {
        return errindex;
    }

    public String toString() {
        return oid + ": " + variable;
    }
}
