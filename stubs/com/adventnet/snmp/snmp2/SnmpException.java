/* Stand-in for the SNMP library's SnmpException: an SNMP value or request that could not be made. */
package com.adventnet.snmp.snmp2;

public class SnmpException extends Exception {

    public SnmpException(String message) {
        super(message);
    }
}
