/* Stand-in for the SNMP library's SnmpOID: an object identifier held as SNMP4J's OID. A string with a
 * leading dot is absolute; one without is taken below mib-2 (.1.3.6.1.2.1), the form the program's
 * poll OIDs such as "2.2.1.16" are written in. toString() gives the absolute form with a leading dot. */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpOID extends SnmpVar {

    static final int[] MIB2 = {1, 3, 6, 1, 2, 1};

    private final int[] value;

    public SnmpOID(String oid) {
        this.value = parse(oid);
    }

    public SnmpOID(int[] oid) {
        this.value = oid == null ? null : oid.clone();
    }

    SnmpOID(OID oid) {
        this.value = oid == null ? null : oid.getValue();
    }

    /** Numeric sub-identifiers of an OID string, or null when it is not a numeric OID. */
    static int[] parse(String oid) {
        if (oid == null) {
            return null;
        }
        String s = oid.trim();
        if (s.isEmpty()) {
            return null;
        }
        boolean absolute = s.startsWith(".");
        if (absolute) {
            s = s.substring(1);
        }
        if (s.isEmpty()) {
            return null;
        }
        String[] parts = s.split("\\.", -1);
        int off = absolute ? 0 : MIB2.length;
        int[] res = new int[parts.length + off];
        if (!absolute) {
            System.arraycopy(MIB2, 0, res, 0, MIB2.length);
        }
        try {
            for (int i = 0; i < parts.length; i++) {
                long l = Long.parseLong(parts[i]);
                if (l < 0 || l > 0xFFFFFFFFL) {
                    return null;
                }
                res[off + i] = (int) l;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return res;
    }

    /** The sub-identifiers, or null when the string given was not a valid OID. */
    public Object toValue() {
        return value == null ? null : value.clone();
    }

    public int[] toIntArray() {
        return value == null ? null : value.clone();
    }

    /** The OID as SNMP4J holds it, or null when invalid. */
    public OID toOID() {
        return value == null ? null : new OID(value);
    }

    /** The value as SNMP4J holds it. */
    public Variable toVariable() {
        return toOID();
    }

    public byte getType() {
        return 6;
    }

    public byte[] toBytes() {
        return toString().getBytes();
    }

    /** True when this OID starts with all sub-identifiers of root. */
    public boolean isInSubTree(SnmpOID root) {
        if (root == null || root.value == null || value == null || value.length < root.value.length) {
            return false;
        }
        for (int i = 0; i < root.value.length; i++) {
            if (root.value[i] != value[i]) {
                return false;
            }
        }
        return true;
    }

    int compareTo(SnmpOID other) {
        int n = Math.min(value.length, other.value.length);
        for (int i = 0; i < n; i++) {
            long a = value[i] & 0xFFFFFFFFL, b = other.value[i] & 0xFFFFFFFFL;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return Integer.compare(value.length, other.value.length);
    }

    public String toString() {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int v : value) {
            sb.append('.').append(v & 0xFFFFFFFFL);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        return o instanceof SnmpOID && java.util.Arrays.equals(value, ((SnmpOID) o).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
