/*
 * Names the PingScanResult table and its six columns as string constants, each with a 1-based _IDX
 * from IPADDRESS at 1 to IPADDRINLONG at 6.
 */
package com.adventnet.oputils;

public  final class  PINGSCANRESULT
{
	private PINGSCANRESULT()
	{
	}
	public static final String TABLE="PingScanResult";

	public static final String IPADDRESS="IPADDRESS"; //NO I18N
	public static final int IPADDRESS_IDX=1;

	public static final String DNSNAME="DNSNAME"; //NO I18N
	public static final int DNSNAME_IDX=2;

	public static final String RESPONSETIME="RESPONSETIME"; //NO I18N
	public static final int RESPONSETIME_IDX=3;

	/**
	 * STATUS and RESPONSE_STATUS are two separate columns, at positions 4 and 5.
	 */
	public static final String STATUS="STATUS"; //NO I18N
	public static final int STATUS_IDX=4;

	public static final String RESPONSE_STATUS="RESPONSE_STATUS"; //NO I18N
	public static final int RESPONSE_STATUS_IDX=5;

	public static final String IPADDRINLONG="IPADDRINLONG"; //NO I18N
	public static final int IPADDRINLONG_IDX=6;

}
