/* Stand-in for the SNMP library's SnmpString: an OCTET STRING, held as SNMP4J's OctetString. enc is the
 * character set its text is read in, for octets that are text in it; others, and all without one,
 * read as text when printable and as hex otherwise. */
package com.adventnet.snmp.snmp2;

import java.nio.ByteBuffer;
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

    /** The octets as text in enc when they are text in it (they decode and hold no control
     *  characters but white space); else, and without enc, the plain form. */
    public String toString() {
        OctetString os = (OctetString) toVariable();
        if (enc != null) {
            try {
                String text = Charset.forName(enc).newDecoder().decode(ByteBuffer.wrap(os.getValue())).toString();
                if (text.chars().allMatch(c -> !Character.isISOControl(c) || Character.isWhitespace(c))) {
                    return text;
                }
            } catch (Exception e) {
                // unknown character set, or octets that are no text in it: the plain form below
            }
        }
        return os.toString();
    }
}
