/*
 * Names the SnmpSettings table and its four columns, ID, SNMP_PORT, SNMP_TIMEOUT and SNMP_RETRIES,
 * at 1-based positions 1 through 4.
 */
package com.adventnet.oputils;

public final class SNMPSETTINGS {

public static final String TABLE = "SnmpSettings";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String SNMP_PORT = "SNMP_PORT";
public static final int SNMP_PORT_IDX = 2;
public static final String SNMP_TIMEOUT = "SNMP_TIMEOUT";
public static final int SNMP_TIMEOUT_IDX = 3;
public static final String SNMP_RETRIES = "SNMP_RETRIES";
public static final int SNMP_RETRIES_IDX = 4;

private SNMPSETTINGS(){
}
}
