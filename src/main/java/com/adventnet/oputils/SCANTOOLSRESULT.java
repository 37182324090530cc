/*
 * Names the ScanToolsResult table and its sixteen columns as string constants, each followed by an
 * _IDX holding its 1-based position in declaration order.
 */
package com.adventnet.oputils;

public final class SCANTOOLSRESULT {

public static final String TABLE = "ScanToolsResult";
public static final String RESULT_ID = "RESULT_ID";
public static final int RESULT_ID_IDX = 1;
public static final String IPADDRESS = "IPADDRESS";
public static final int IPADDRESS_IDX = 2;
public static final String IPADDRINLONG = "IPADDRINLONG";
public static final int IPADDRINLONG_IDX = 3;
/**
 * RESPONSETIME, SNMP_RESPONSETIME and MAC_RESPONSETIME are distinct columns at indexes 4, 6 and
 * 12.
 */
public static final String RESPONSETIME = "RESPONSETIME";
public static final int RESPONSETIME_IDX = 4;
/**
 * Ping, SNMP, MAC and DNS each have their own status column, at indexes 5, 7, 11 and 15.
 */
public static final String PING_STATUS = "PING_STATUS";
public static final int PING_STATUS_IDX = 5;
public static final String SNMP_RESPONSETIME = "SNMP_RESPONSETIME";
public static final int SNMP_RESPONSETIME_IDX = 6;
public static final String SNMP_STATUS = "SNMP_STATUS";
public static final int SNMP_STATUS_IDX = 7;
public static final String OSID = "OSID";
public static final int OSID_IDX = 8;
public static final String MACADDRESS = "MACADDRESS";
public static final int MACADDRESS_IDX = 9;
public static final String OUI = "OUI";
public static final int OUI_IDX = 10;
public static final String MAC_RESPONSE_STATUS = "MAC_RESPONSE_STATUS";
public static final int MAC_RESPONSE_STATUS_IDX = 11;
public static final String MAC_RESPONSETIME = "MAC_RESPONSETIME";
public static final int MAC_RESPONSETIME_IDX = 12;
public static final String FORWARD_DNS_LOOKUP = "FORWARD_DNS_LOOKUP";
public static final int FORWARD_DNS_LOOKUP_IDX = 13;
public static final String REVERSE_DNS_LOOKUP = "REVERSE_DNS_LOOKUP";
public static final int REVERSE_DNS_LOOKUP_IDX = 14;
public static final String DNS_STATUS = "DNS_STATUS";
public static final int DNS_STATUS_IDX = 15;
/**
 * USER_ID is the sixteenth and last column this class names.
 */
public static final String USER_ID = "USER_ID";
public static final int USER_ID_IDX = 16;

private SCANTOOLSRESULT(){
}
}
