package com.adventnet.oputils;

/**
 * Holds the name and the 17 columns of PortHistory. The _IDX values run 1 to 17 with no gaps.
 */
public  final class  PORTHISTORY
{
	private PORTHISTORY()
	{
	}

	public static final String TABLE="PortHistory";
	/**
		PortHistory occurs in 17 columns 
		*/
	public static final String ID="ID";
	/**
		ID_IDX is 1
		*/
	public static final int ID_IDX=1;
	/**
		Switch id of PortHistory
		*/
	public static final String SWITCH_ID="SWITCH_ID";
	/**
		SWITCH_ID_IDX is 2
		*/
	public static final int SWITCH_ID_IDX=2;
	/**
		Mac address of .PortHistory 
		*/
	public static final String MACADDRESS="MACADDRESS";
	/**
		MACADDRESS_IDX is 3
		*/
	public static final int MACADDRESS_IDX=3;
	/**
		Represents for the information of the interface 
		*/
	public static final String IFINDEX="IFINDEX";
	/**
		IFINDEX_IDX is 4
		*/
	public static final int IFINDEX_IDX=4;
	/**
		represents the port number 
		*/
	public static final String PORTNO="PORTNO";
	/**
		PORTNO_IDX is 5 
		*/
	public static final int PORTNO_IDX=5;

	/**
	 * IFDESCR is position 6. IFDESCR, BAUDRATE, IFTYPE, IFMTU and DUPLEX use the same strings as
	 * OpUtilsSNMPInterface but at other positions.
	 */
	public static final String IFDESCR="IFDESCR";
	/**
		IFDESCR_IDX is 6
		*/
	public static final int IFDESCR_IDX=6;

	/**
	 * BAUDRATE is position 7.
	 */
	public static final String BAUDRATE="BAUDRATE";

	public static final int BAUDRATE_IDX=7;
	/**
		This field is for the interface type
		*/
	public static final String IFTYPE="IFTYPE";

	/**
	 * IFTYPE is position 8.
	 */
	public static final int IFTYPE_IDX=8;
	/**
		This field is for the interface mtu
		*/
	public static final String IFMTU="IFMTU";

	/**
	 * IFMTU is position 9.
	 */
	public static final int IFMTU_IDX=9;
	/**
		This field is for the interface Alias Name
		*/
	public static final String IFALIASNAME="IFALIASNAME";

	/**
	 * IFALIASNAME is position 10.
	 */
	public static final int IFALIASNAME_IDX=10;
	/**
		This field is for the interface vlan
		*/
	public static final String VLAN="VLAN";

	/**
	 * VLAN is position 11.
	 */
	public static final int VLAN_IDX=11;
	/**
		This field is for the interface Vlan Name
		*/
	public static final String VLAN_NAME="VLAN_NAME";

	/**
	 * VLAN_NAME is position 12.
	 */
	public static final int VLAN_NAME_IDX=12;
	/**
		This field is for the interface Duplex
		*/
	public static final String DUPLEX="DUPLEX";

	/**
	 * DUPLEX is position 13 here, but 9 in OpUtilsSNMPInterface.
	 */
	public static final int DUPLEX_IDX=13;
	/**
		This field is for the interface IPADDRESS
		*/
	public static final String IPADDRESS="IPADDRESS";

	/**
	 * IPADDRESS is position 14 here, but position 1 in PingScanResult.
	 */
	public static final int IPADDRESS_IDX=14;
	/**
		This field is for the interface DNSNAME
		*/
	public static final String DNSNAME="DNSNAME";

	/**
	 * DNSNAME is position 15.
	 */
	public static final int DNSNAME_IDX=15;
	/**
		This field is for the interface DETECTEDTIME
		*/
	public static final String DETECTEDTIME="DETECTEDTIME";

	/**
	 * DETECTEDTIME is position 16.
	 */
	public static final int DETECTEDTIME_IDX=16;
	/**
		This field is for the interface Description
		*/
	public static final String DESCRIPTION="DESCRIPTION";

	/**
	 * DESCRIPTION is the last column, at position 17. A new column would take 18.
	 */
	public static final int DESCRIPTION_IDX=17;

}
