/*
 * Names the BandWidthHost table and its nine columns, numbered 1 to 9 in declaration order. ID
 * comes first, followed by NAME, IPADDRESS and COMMUNITY.
 */
package com.adventnet.oputils;

public final class BANDWIDTHHOST{

	private BANDWIDTHHOST(){ }
	public static final String TABLE="BandWidthHost";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String NAME="NAME";
	public static final int NAME_IDX=2;
	public static final String IPADDRESS="IPADDRESS";
	public static final int IPADDRESS_IDX=3;
	public static final String COMMUNITY="COMMUNITY";
	public static final int COMMUNITY_IDX=4;
	public static final String ALERTNAME="ALERTNAME";
	public static final int ALERTNAME_IDX=5;
	public static final String VERSION="VERSION";
	public static final int VERSION_IDX=6;
	public static final String DEVICE_STATUS="DEVICE_STATUS";
	public static final int DEVICE_STATUS_IDX=7;
	public static final String REMARKS="REMARKS";
	public static final int REMARKS_IDX=8;
	/**
	 * CREDENTIALID comes last, at 9, after REMARKS. Adding a column anywhere before it changes its
	 * index as well.
	 */
	public static final String CREDENTIALID="CREDENTIALID";
	public static final int CREDENTIALID_IDX=9;
}
