/* Stand-in for the SNMP library's MibTrap: an SNMPv1 TRAP-TYPE of a loaded MIB, read from jsmiparser. */
package com.adventnet.snmp.mibs;

import java.util.Vector;

import org.jsmiparser.smi.SmiTrapType;
import org.jsmiparser.smi.SmiVariable;

public class MibTrap {

    private final SmiTrapType trap;

    MibTrap(SmiTrapType trap) {
        this.trap = trap;
    }

    public String getName() {
        return trap.getId();
    }

    public String getDescription() {
        return trap.getDescription();
    }

    /** The name of the ENTERPRISE the trap is defined under. */
    public String getEnterpriseString() {
        return trap.getEnterpriseOid() != null ? trap.getEnterpriseOid().getId()
                : trap.getEnterpriseIdToken() == null ? null : trap.getEnterpriseIdToken().getId();
    }

    public String getModuleName() {
        return trap.getModule().getId();
    }

    public int getSpecificType() {
        return trap.getSpecificType();
    }

    /** The names of the trap's VARIABLES. */
    public Vector getVariables() {
        Vector<String> res = new Vector<>();
        if (trap.getVariables() != null) {
            for (SmiVariable v : trap.getVariables()) {
                res.add(v.getId());
            }
        }
        return res;
    }

    /** The definition written out in the TRAP-TYPE notation. */
    public String toTagString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getName()).append(" TRAP-TYPE\n");
        sb.append("    ENTERPRISE ").append(getEnterpriseString()).append('\n');
        Vector v = getVariables();
        if (!v.isEmpty()) {
            sb.append("    VARIABLES { ").append(String.join(", ", (Vector<String>) v)).append(" }\n");
        }
        if (getDescription() != null) {
            sb.append("    DESCRIPTION \"").append(getDescription()).append("\"\n");
        }
        sb.append("    ::= ").append(getSpecificType());
        return sb.toString();
    }

    public String toString() {
        return getName();
    }
}
