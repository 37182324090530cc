/* Stand-in for the SNMP library's StringEncrypter, which reads passwords kept encrypted in the
 * database. No encryption key is configured here (DatabaseOperations.isPasswordEncryptionNeeded() is
 * false, so passwords are kept as given): decrypting fails, and the caller drops that entry. */
package com.adventnet.snmp.snmp2.usm;

public class StringEncrypter {

    public byte[] decrypt(byte[] encrypted) {
        throw new IllegalStateException("No key is configured for decrypting stored SNMPv3 passwords");
    }
}
