/*
 * Names the RouterDetails table and its twelve columns, each string constant followed by an _IDX
 * giving its 1-based position, from ID at 1 to CREDENTIALID at 12.
 */
package com.adventnet.oputils;

public final class ROUTERDETAILS {

public static final String TABLE = "RouterDetails";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String ROUTERNAME = "ROUTERNAME";
public static final int ROUTERNAME_IDX = 2;
public static final String IPADDRESS = "IPADDRESS";
public static final int IPADDRESS_IDX = 3;
public static final String LASTUPDATETIME = "LASTUPDATETIME";
public static final int LASTUPDATETIME_IDX = 4;
public static final String OWNER = "OWNER";
public static final int OWNER_IDX = 5;
public static final String CLIOPTION = "CLIOPTION";
public static final int CLIOPTION_IDX = 6;
public static final String STATUS = "STATUS";
public static final int STATUS_IDX = 7;
public static final String REMARKS = "REMARKS";
public static final int REMARKS_IDX = 8;
/**
 * REMARKS, REMARKS_I18NKEY and REMARKS_I18NARGS are three separate columns at positions 8, 9 and
 * 10.
 */
public static final String REMARKS_I18NKEY = "REMARKS_I18NKEY";
public static final int REMARKS_I18NKEY_IDX = 9;
public static final String REMARKS_I18NARGS = "REMARKS_I18NARGS";
public static final int REMARKS_I18NARGS_IDX = 10;
public static final String SNMP_VERSION = "SNMP_VERSION";
public static final int SNMP_VERSION_IDX = 11;
/**
 * CREDENTIALID is the last column this class names, at index 12.
 */
public static final String CREDENTIALID = "CREDENTIALID";
public static final int CREDENTIALID_IDX = 12;

private ROUTERDETAILS(){
}
}
