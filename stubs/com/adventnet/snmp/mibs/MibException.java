/* Stand-in for the SNMP library's MibException: a MIB file that cannot be found or parsed, or one whose
 * IMPORTS name a module with no file beside it. */
package com.adventnet.snmp.mibs;

public class MibException extends Exception {

    public MibException(String message) {
        super(message);
    }
}
