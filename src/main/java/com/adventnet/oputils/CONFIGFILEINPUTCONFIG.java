/*
 * Holds "ConfigFileInputConfig" under TABLE and thirteen column strings, each followed by an _IDX
 * int; the ints run 1 to 13 in declaration order, DEVICEID first and CREDENTIALID last.
 */
package com.adventnet.oputils;

public final class CONFIGFILEINPUTCONFIG
{
    private CONFIGFILEINPUTCONFIG() {}

    /**
     * Every value here is a compile-time constant, so Java copies it into each class that reads
     * it; a changed string or number reaches those classes only after they are recompiled.
     */
    public static final java.lang.String TABLE = "ConfigFileInputConfig";
    public static final java.lang.String DEVICEID = "DEVICEID";
    public static final int DEVICEID_IDX = 1;
    public static final java.lang.String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 2;
    public static final java.lang.String DNSNAME = "DNSNAME";
    public static final int DNSNAME_IDX = 3;
    public static final java.lang.String LASTUPDATETIME = "LASTUPDATETIME";
    public static final int LASTUPDATETIME_IDX = 4;
    public static final java.lang.String REMARKS = "REMARKS";
    public static final int REMARKS_IDX = 5;
    /**
     * REMARKS, REMARKS_I18NKEY and REMARKS_I18NARGS are three separate columns at 5, 6 and 7, not
     * one column under different names.
     */
    public static final java.lang.String REMARKS_I18NKEY = "REMARKS_I18NKEY";
    public static final int REMARKS_I18NKEY_IDX = 6;
    public static final java.lang.String REMARKS_I18NARGS = "REMARKS_I18NARGS";
    public static final int REMARKS_I18NARGS_IDX = 7;
    public static final java.lang.String STATUS = "STATUS";
    public static final int STATUS_IDX = 8;
    public static final java.lang.String OSTYPE = "OSTYPE";
    public static final int OSTYPE_IDX = 9;
    public static final java.lang.String TFTPSERVERIP = "TFTPSERVERIP";
    public static final int TFTPSERVERIP_IDX = 10;
    public static final java.lang.String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 11;
    public static final java.lang.String SNMP_VERSION = "SNMP_VERSION";
    public static final int SNMP_VERSION_IDX = 12;
    public static final java.lang.String CREDENTIALID = "CREDENTIALID";
    public static final int CREDENTIALID_IDX = 13;

}
