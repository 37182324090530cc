/* Stand-in for the SNMP library's MibTC: a TEXTUAL-CONVENTION of a loaded MIB, read from jsmiparser. */
package com.adventnet.snmp.mibs;

import org.jsmiparser.smi.SmiTextualConvention;

public class MibTC {

    private final SmiTextualConvention tc;

    MibTC(SmiTextualConvention tc) {
        this.tc = tc;
    }

    public String getName() {
        return tc.getId();
    }

    public String getStatus() {
        return tc.getStatusV2() == null ? null : tc.getStatusV2().toString().toLowerCase();
    }

    public LeafSyntax getSyntax() {
        return LeafSyntax.of(tc.getBaseType(), null);
    }

    public String getTCDescription() {
        return tc.getDescription();
    }

    public String toString() {
        return getName();
    }
}
