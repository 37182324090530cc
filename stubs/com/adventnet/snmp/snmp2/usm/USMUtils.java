/* Stand-in for the SNMP library's USMUtils: turns a password into a key localised to an engine ID
 * (RFC 3414 2.6 and, for AES-192/256, the key extension), through SNMP4J's security protocols. */
package com.adventnet.snmp.snmp2.usm;

import java.util.Arrays;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import com.adventnet.snmp.snmp2.SnmpAPI;

public class USMUtils {

    /** The localised authentication key for the given auth protocol code. */
    public static byte[] password_to_key(int authProtocol, byte[] password, int length, byte[] engineID) {
        OID auth = USMUserEntry.authOID(authProtocol);
        if (auth == null) {
            return null;
        }
        return SnmpAPI.securityProtocols().passwordToKey(auth, new OctetString(Arrays.copyOf(password, length)), engineID);
    }

    /** The localised privacy key for the given auth and privacy protocol codes. */
    public static byte[] password_to_key(int authProtocol, byte[] password, int length, byte[] engineID, int privProtocol) {
        OID auth = USMUserEntry.authOID(authProtocol);
        OID priv = USMUserEntry.privOID(privProtocol);
        if (auth == null) {
            return null;
        }
        if (priv == null) {
            return password_to_key(authProtocol, password, length, engineID);
        }
        return SnmpAPI.securityProtocols().passwordToKey(priv, auth, new OctetString(Arrays.copyOf(password, length)), engineID);
    }
}
