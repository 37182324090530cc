package com.adventnet.oputils;

/**
  * PortScanMultiplePortList contain all the properties
  for list of ports individually
  */
public final class PORTSCANMULTIPLEPORTLIST
{
	/**
	 * The private constructor stops instances; the class only holds constants.
	 */
	private PORTSCANMULTIPLEPORTLIST()
	{
	}

	/**
	 * The TABLE string differs from PortScanSinglePortList, although the column layout is the
	 * same.
	 */
	public static final String TABLE="PortScanMultiplePortList";
	/**
		column names of PortScanMultiplePortList table
		*/
	public static final String ID="ID";
		/**
			ID_IDX is 1
			*/
	public static final int ID_IDX=1;
	/**
		This field refers to port list
		*/
	public static final String PORT_LIST="PORT_LIST";
		/**
			PORT_LIST_IDX is 2
			*/
	public static final int PORT_LIST_IDX=2;
}
