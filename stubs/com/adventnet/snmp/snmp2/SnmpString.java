/* Stand-in for the SNMP library's SnmpString: an OCTET STRING, held as SNMP4J's OctetString. enc is the
 * character set its text is read in; without one, printable octets read as text and others as hex. */
package com.adventnet.snmp.snmp2;

import java.nio.charset.Charset;

import org.snmp4j.smi.OctetString;

public class SnmpString extends SnmpVar {

    /** Character set name used by toString(); null reads printable text as is. */
    public String enc;

    public SnmpString(String value) {
        super(new OctetString(value));
    }

    public SnmpString(byte[] value) {
        super(new OctetString(value));
    }

    SnmpString(OctetString value) {
        super(value);
    }

    /** The octets as text, one char per octet, whether printable or not. */
    public String toByteString() {
        byte[] b = toBytes();
        StringBuilder sb = new StringBuilder(b.length);
        for (byte x : b) {
            sb.append((char) (x & 0xFF));
        }
        return sb.toString();
    }

    public Object toValue() {
        return toString();
    }

    public String toString() {
        OctetString os = (OctetString) toVariable();
        if (enc != null) {
            try {
                return new String(os.getValue(), Charset.forName(enc));
            } catch (Exception e) {
                // unknown character set: fall back to the plain form below
            }
        }
        return os.toString();
    }
}
