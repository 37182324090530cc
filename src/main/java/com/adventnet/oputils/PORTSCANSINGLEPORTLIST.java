package com.adventnet.oputils;

/**
  * PortScanSinglePortList contain all the properties
  for a  single port 
  */
public final class PORTSCANSINGLEPORTLIST
{
	/**
	 * The private constructor stops instances; the class only holds constants.
	 */
	private PORTSCANSINGLEPORTLIST()
	{
	}

	/**
	 * This table has the same two columns, ID and PORT_LIST, as PortScanMultiplePortList.
	 */
	public static final String TABLE="PortScanSinglePortList";
	/**
		column names of PortScanSinglePortList table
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
