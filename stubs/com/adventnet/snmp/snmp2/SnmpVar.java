/* Stand-in for the SNMP library's SnmpVar: one SNMP value, held as an SNMP4J Variable. getType() is the
 * ASN.1 tag (2 INTEGER, 4 OCTET STRING, 6 OID, 64 IpAddress, 65 Counter32, 66 Gauge32, 67 TimeTicks,
 * 70 Counter64, 5 NULL); toValue() gives Integer, Long, BigInteger, String or int[] by type. */
package com.adventnet.snmp.snmp2;

import java.math.BigInteger;
import java.net.InetAddress;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpVar {

    private final Variable var;

    SnmpVar() {
        this.var = null;
    }

    SnmpVar(Variable var) {
        this.var = var;
    }

    /** Wraps a value received through SNMP4J in the matching kind. */
    public static SnmpVar wrap(Variable v) {
        if (v == null) {
            return null;
        }
        switch (v.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
                return new SnmpInt((Integer32) v);
            case SMIConstants.SYNTAX_OCTET_STRING:
                return new SnmpString((OctetString) v);
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                return new SnmpOID((OID) v);
            default:
                return new SnmpVar(v);
        }
    }

    /** The value as SNMP4J holds it. */
    public Variable toVariable() {
        return var;
    }

    /** Builds a value of the given ASN.1 type from its string form. */
    public static SnmpVar createVariable(String value, byte type) throws SnmpException {
        int t = type & 0xFF;
        try {
            switch (t) {
                case 2:
                    return new SnmpInt(Integer.parseInt(value.trim()));
                case 4:
                    return new SnmpString(value);
                case 6: {
                    SnmpOID oid = new SnmpOID(value);
                    if (oid.toValue() == null) {
                        throw new SnmpException("Invalid OID " + value);
                    }
                    return oid;
                }
                case 64:
                    return new SnmpVar(new IpAddress(InetAddress.getByName(value.trim())));
                case 65:
                    return new SnmpVar(new Counter32(Long.parseLong(value.trim())));
                case 66:
                    return new SnmpVar(new Gauge32(Long.parseLong(value.trim())));
                case 67:
                    return new SnmpVar(new TimeTicks(Long.parseLong(value.trim())));
                case 68:
                    return new SnmpVar(new Opaque(value.getBytes()));
                case 70:
                    return new SnmpVar(new Counter64(new BigInteger(value.trim()).longValue()));
                case 5:
                    return new SnmpVar(new Null());
                default:
                    throw new SnmpException("Unknown SNMP type " + t);
            }
        } catch (SnmpException e) {
            throw e;
        } catch (Exception e) {
            throw new SnmpException("Cannot make a value of type " + t + " from " + value + ": " + e.getMessage());
        }
    }

    public byte getType() {
        return (byte) toVariable().getSyntax();
    }

    public Object toValue() {
        Variable v = toVariable();
        switch (v.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
                return v.toInt();
            case SMIConstants.SYNTAX_COUNTER32:
            case SMIConstants.SYNTAX_GAUGE32:
            case SMIConstants.SYNTAX_TIMETICKS:
                return ((UnsignedInteger32) v).getValue();
            case SMIConstants.SYNTAX_COUNTER64:
                return new BigInteger(Long.toUnsignedString(((Counter64) v).getValue()));
            case SMIConstants.SYNTAX_IPADDRESS:
                return ((IpAddress) v).getInetAddress().getHostAddress();
            case SMIConstants.SYNTAX_OPAQUE:
                return ((OctetString) v).getValue();
            default:
                return v.isException() || v instanceof Null ? null : v.toString();
        }
    }

    /** The value as a decimal string for the numeric types, else its string form. */
    public String getNumericValueAsString() {
        Object o = toValue();
        return o == null ? null : o.toString();
    }

    public byte[] toBytes() {
        Variable v = toVariable();
        if (v instanceof OctetString) {
            return ((OctetString) v).getValue();
        }
        if (v instanceof IpAddress) {
            return ((IpAddress) v).getInetAddress().getAddress();
        }
        return String.valueOf(toValue()).getBytes();
    }

    public String toString() {
        Variable v = toVariable();
        if (v instanceof TimeTicks || v instanceof UnsignedInteger32 || v instanceof Counter64) {
            return String.valueOf(toValue());
        }
        return v.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof SnmpVar)) {
            return false;
        }
        Variable a = toVariable(), b = ((SnmpVar) o).toVariable();
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        Variable v = toVariable();
        return v == null ? 0 : v.hashCode();
    }
}
