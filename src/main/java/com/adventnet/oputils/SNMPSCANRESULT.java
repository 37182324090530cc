/*
 * Names the SNMPScanResult table and its seven columns, each with a 1-based position index.
 */
package com.adventnet.oputils;

public final class SNMPSCANRESULT {

public static final String TABLE = "SNMPScanResult";
public static final String IPADDRESS = "IPADDRESS";
public static final int IPADDRESS_IDX = 1;
public static final String DNSNAME = "DNSNAME";
public static final int DNSNAME_IDX = 2;
public static final String RESPONSETIME = "RESPONSETIME";
public static final int RESPONSETIME_IDX = 3;
public static final String STATUS = "STATUS";
public static final int STATUS_IDX = 4;
public static final String RESPONSE_STATUS = "RESPONSE_STATUS";
public static final int RESPONSE_STATUS_IDX = 5;
public static final String SYSTEMTYPE = "SYSTEMTYPE";
public static final int SYSTEMTYPE_IDX = 6;
/**
 * IPADDRINLONG is last here at 7, while ScanToolsResult places its column of the same name at 3;
 * indexes apply only within their own table.
 */
public static final String IPADDRINLONG = "IPADDRINLONG";
public static final int IPADDRINLONG_IDX = 7;

private SNMPSCANRESULT(){
}
}
