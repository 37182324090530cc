/*
 * Names the SnmpV2Settings table with ID, SNMP_MAX_REP and SNMP_NONREP at 1-based positions 1, 2
 * and 3.
 */
package com.adventnet.oputils;

public final class SNMPV2SETTINGS {

public static final String TABLE = "SnmpV2Settings";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String SNMP_MAX_REP = "SNMP_MAX_REP";
public static final int SNMP_MAX_REP_IDX = 2;
public static final String SNMP_NONREP = "SNMP_NONREP";
public static final int SNMP_NONREP_IDX = 3;

private SNMPV2SETTINGS(){
}
}
