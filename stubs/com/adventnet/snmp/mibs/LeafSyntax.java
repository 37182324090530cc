/* Stand-in for the SNMP library's LeafSyntax: the SYNTAX of a MIB object or textual convention, read
 * from the type jsmiparser resolved: its name (the textual convention or base type), its ASN.1 tag,
 * its named numbers and its textual convention's DISPLAY-HINT. */
package com.adventnet.snmp.mibs;

import java.util.List;

import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiPrimitiveType;
import org.jsmiparser.smi.SmiTextualConvention;
import org.jsmiparser.smi.SmiType;

public class LeafSyntax {

    private final String name;
    private final SmiPrimitiveType primitive;
    private final List<SmiNamedNumber> enums;
    final String displayHint;

    LeafSyntax(String name, SmiPrimitiveType primitive, List<SmiNamedNumber> enums, String displayHint) {
        this.name = name;
        this.primitive = primitive;
        this.enums = enums;
        this.displayHint = displayHint;
    }

    static LeafSyntax of(SmiType type, String tcName) {
        if (type == null) {
            return null;
        }
        String n = tcName;
        for (SmiType t = type; n == null && t != null; t = t.getBaseType()) {
            n = t.getId();
        }
        SmiPrimitiveType p = type.getPrimitiveType();
        if (n == null && p != null) {
            n = asnName(p);
        }
        List<SmiNamedNumber> e = null;
        for (SmiType t = type; e == null && t != null; t = t.getBaseType()) {
            if (t.getEnumValues() != null && !t.getEnumValues().isEmpty()) {
                e = t.getEnumValues();
            }
        }
        String hint = null;
        for (SmiType t = type; hint == null && t != null; t = t.getBaseType()) {
            if (t instanceof SmiTextualConvention) {
                hint = ((SmiTextualConvention) t).getDisplayHint();
            }
        }
        return new LeafSyntax(n, p, e, hint);
    }

    private static String asnName(SmiPrimitiveType p) {
        switch (p) {
            case ENUM:
            case INTEGER: return "INTEGER";
            case INTEGER_32: return "Integer32";
            case OCTET_STRING: return "OCTET STRING";
            case OBJECT_IDENTIFIER: return "OBJECT IDENTIFIER";
            case IP_ADDRESS: return "IpAddress";
            case COUNTER_32: return "Counter32";
            case GAUGE_32: return "Gauge32";
            case UNSIGNED_32: return "Unsigned32";
            case TIME_TICKS: return "TimeTicks";
            case OPAQUE: return "Opaque";
            case COUNTER_64: return "Counter64";
            case BITS: return "BITS";
            default: return p.name();
        }
    }

    /** The syntax name, e.g. "DisplayString", "INTEGER" or "Counter32". */
    public String getDescription() {
        return name;
    }

    /** The ASN.1 tag of values of this syntax, 0 when not known. */
    public byte getType() {
        if (primitive == null) {
            return 0;
        }
        switch (primitive) {
            case ENUM:
            case INTEGER:
            case INTEGER_32: return 2;
            case OCTET_STRING:
            case BITS: return 4;
            case OBJECT_IDENTIFIER: return 6;
            case IP_ADDRESS: return 64;
            case COUNTER_32: return 65;
            case GAUGE_32:
            case UNSIGNED_32: return 66;
            case TIME_TICKS: return 67;
            case OPAQUE: return 68;
            case COUNTER_64: return 70;
            default: return 0;
        }
    }

    public boolean isEnumerated() {
        return enums != null && !enums.isEmpty() && primitive != SmiPrimitiveType.BITS;
    }

    /** The name of an enumerated value, or null. */
    public String getLabel(int value) {
        if (enums != null) {
            for (SmiNamedNumber nn : enums) {
                if (nn.getValue() != null && nn.getValue().intValue() == value) {
                    return nn.getId();
                }
            }
        }
        return null;
    }

    /** The number of an enumerated value name, or null. */
    public Integer getEnumValue(String label) {
        if (enums != null && label != null) {
            for (SmiNamedNumber nn : enums) {
                if (label.trim().equals(nn.getId())) {
                    return nn.getValue().intValue();
                }
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
