/* Stand-in for the SNMP library's ErrorMessages: the text of an error code. 0 to 18 are the SNMP
 * error-status values (RFC 3416), 128 to 130 the SNMPv2 exceptions, and the rest the codes SnmpTarget
 * gives for failures that are not in a PDU (22 time-out, 44 to 53 SNMPv3 security failures). */
package com.adventnet.snmp.beans;

import org.snmp4j.PDU;

public class ErrorMessages {

    public static final int NO_ERROR = 0;
    public static final int REQUEST_TIMED_OUT = 22;
    public static final int SEND_FAILED = 23;
    public static final int UNSUPPORTED_SECURITY_LEVEL = 44;
    public static final int UNKNOWN_USER_NAME = 46;
    public static final int UNKNOWN_ENGINE_ID = 47;
    public static final int WRONG_DIGEST = 48;
    public static final int DECRYPTION_ERROR = 49;
    public static final int DISCOVERY_FAILED = 51;
    public static final int TIME_SYNC_FAILED = 52;
    public static final int ENCRYPTION_ERROR = 53;

    public static String getErrorString(int code) {
        switch (code) {
            case -1:
            case 0:
                return "No error";
            case 128:
                return "noSuchObject";
            case 129:
                return "noSuchInstance";
            case 130:
                return "endOfMibView";
            case PDU.noSuchName:
                return "There is no such variable name in this mib";
            case REQUEST_TIMED_OUT:
                return "Request timed out";
            case SEND_FAILED:
                return "Request could not be sent";
            case UNSUPPORTED_SECURITY_LEVEL:
                return "Unsupported security level";
            case UNKNOWN_USER_NAME:
                return "Unknown user name";
            case UNKNOWN_ENGINE_ID:
                return "Unknown engine ID";
            case WRONG_DIGEST:
                return "Authentication failed: wrong digest";
            case DECRYPTION_ERROR:
                return "Decryption error";
            case DISCOVERY_FAILED:
                return "SNMPv3 engine discovery failed";
            case TIME_SYNC_FAILED:
                return "SNMPv3 time synchronisation failed";
            case ENCRYPTION_ERROR:
                return "Encryption error";
            default:
                if (code > 0 && code <= 18) {
                    return PDU.toErrorStatusText(code);
                }
                return "Error code " + code;
        }
    }
}
