/* Stand-in for the SNMP library's DataException: a value that cannot be made into the SNMP type its
 * OID needs, or values that do not match the OID list. */
package com.adventnet.snmp.beans;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
