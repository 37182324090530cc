package com.adventnet.oputils;

/**
 * Holds the constants of SuperNetwork, eight columns numbered 1 to 8 from SUPERNETID to ADDEDTIME.
 * This table names its mask column NETWORKMASK, while SubNetwork uses SUBNETMASKADDRESS, so the
 * two cannot share one constant. HOSTIPSTART sits at 4 in both tables, but that match is not
 * guaranteed.
 */
public final class SUPERNETWORK 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUPERNETWORK(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SuperNetwork";

	/**SUPERNETID column.
	* Indicates the Supernetid column in the SuperNetwork table.
	*/
	public static final String SUPERNETID = "SUPERNETID";
	 /**
        * The idx value for SUPERNETID column
        */ 
	public static final int SUPERNETID_IDX = 1;  

	/**NETWORKADDRESS column.
	* Indicates the Networkaddress column in the SuperNetwork table.
	*/
	public static final String NETWORKADDRESS = "NETWORKADDRESS";
	 /**
        * The idx value for NETWORKADDRESS column
        */ 
	public static final int NETWORKADDRESS_IDX = 2;  	 

	/**NETWORKMASK column.
	* Indicates the Networkmask column in the SuperNetwork table.
	*/
	public static final String NETWORKMASK = "NETWORKMASK";
	 /**
        * The idx value for NETWORKMASK column
        */ 
	public static final int NETWORKMASK_IDX = 3;  	 

	/**HOSTIPSTART column.
	* Indicates the Hostipstart column in the SuperNetwork table.
	*/
	public static final String HOSTIPSTART = "HOSTIPSTART";
	 /**
        * The idx value for HOSTIPSTART column
        */ 
	public static final int HOSTIPSTART_IDX = 4;  

	/**HOSTIPEND column.
	* Indicates the Hostipend column in the SuperNetwork table.
	*/
	public static final String HOSTIPEND = "HOSTIPEND";
	 /**
        * The idx value for HOSTIPEND column
        */ 
	public static final int HOSTIPEND_IDX = 5;  	

	/**SUPERNET_NAME column.
	* Indicates the Supernet Name column in the SuperNetwork table.
	*/
	public static final String SUPERNET_NAME = "SUPERNET_NAME";
	 /**
        * The idx value for SUPERNET_NAME column
        */ 
	public static final int SUPERNET_NAME_IDX = 6;  	

	/**SUPERNET_DESC column.
	* Indicates the Supernet Desc column in the SuperNetwork table.
	*/
	public static final String SUPERNET_DESC = "SUPERNET_DESC";
	 /**
        * The idx value for SUPERNET_DESC column
        */ 
	public static final int SUPERNET_DESC_IDX = 7;  	

	/**ADDEDTIME column.
	* Indicates the Addedtime column in the SuperNetwork table.
	*/
	public static final String ADDEDTIME = "ADDEDTIME";
	 /**
        * The idx value for ADDEDTIME column
        */ 
	public static final int ADDEDTIME_IDX = 8;  	

}
