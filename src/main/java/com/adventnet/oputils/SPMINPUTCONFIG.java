/*
 * Names the SPMInputConfig table and its nineteen columns as string constants, each followed by an
 * _IDX with its 1-based position in declaration order.
 */
package com.adventnet.oputils;

public final class SPMINPUTCONFIG {

public static final String TABLE = "SPMInputConfig";
public static final String CONFIG_ID = "CONFIG_ID";
public static final int CONFIG_ID_IDX = 1;
public static final String SWITCH_ID = "SWITCH_ID";
public static final int SWITCH_ID_IDX = 2;
public static final String SWITCHNAME = "SWITCHNAME";
public static final int SWITCHNAME_IDX = 3;
/**
 * ROUTERNAME is also a column of RouterDetails, at index 2 there but 4 here.
 */
public static final String ROUTERNAME = "ROUTERNAME";
public static final int ROUTERNAME_IDX = 4;
public static final String STATUS = "STATUS";
public static final int STATUS_IDX = 5;
public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
public static final int LAST_SCAN_TIME_IDX = 6;
public static final String TASK_ID = "TASK_ID";
public static final int TASK_ID_IDX = 7;
public static final String OWNER = "OWNER";
public static final int OWNER_IDX = 8;
public static final String SNMPSWEEPENABLED = "SNMPSWEEPENABLED";
public static final int SNMPSWEEPENABLED_IDX = 9;
public static final String SYSDETAILS = "SYSDETAILS";
public static final int SYSDETAILS_IDX = 10;
/**
 * SNMP_VERSION and CREDENTIALID also appear in RouterDetails, at 11 and 12 there, against 11 and
 * 18 here.
 */
public static final String SNMP_VERSION = "SNMP_VERSION";
public static final int SNMP_VERSION_IDX = 11;
public static final String FORCETENFLAG = "FORCETENFLAG";
public static final int FORCETENFLAG_IDX = 12;
public static final String ARPDETAILS = "ARPDETAILS";
public static final int ARPDETAILS_IDX = 13;
public static final String SNMP_SCAN_TYPE = "SNMP_SCAN_TYPE";
public static final int SNMP_SCAN_TYPE_IDX = 14;
/**
 * REMARKS, REMARKS_I18NKEY and REMARKS_I18NARGS are three separate columns at 15, 16 and 17.
 */
public static final String REMARKS = "REMARKS";
public static final int REMARKS_IDX = 15;
public static final String REMARKS_I18NKEY = "REMARKS_I18NKEY";
public static final int REMARKS_I18NKEY_IDX = 16;
public static final String REMARKS_I18NARGS = "REMARKS_I18NARGS";
public static final int REMARKS_I18NARGS_IDX = 17;
public static final String CREDENTIALID = "CREDENTIALID";
public static final int CREDENTIALID_IDX = 18;
/**
 * PROBEID is the nineteenth and last column this class names.
 */
public static final String PROBEID = "PROBEID";
public static final int PROBEID_IDX = 19;

/**
 * The private constructor keeps this constants holder from being instantiated.
 */
private SPMINPUTCONFIG(){
}
}
