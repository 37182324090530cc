package com.adventnet.oputils;

/**
  * PortScanServiceList table contains all the properties
  */
public  final class  PORTSCANSERVICELIST
{
	/**
	 * The private constructor stops instances; the class only holds constants.
	 */
	private PORTSCANSERVICELIST()
	{
	}

	public static final String TABLE="PortScanServiceList";

	/**
	 * PORT_NO is position 1 and NAME is position 2.
	 */
	public static final String PORT_NO="PORT_NO"; //NO I18N

	public static final int PORT_NO_IDX=1;

	public static final String NAME="NAME"; //NO I18N

	public static final int NAME_IDX=2;

}
