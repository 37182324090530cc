package com.adventnet.oputils;

/**
 * Holds the constants of SYSTEMUPDATE, whose table name is written in capitals like the class. It
 * has ten columns numbered 1 to 10 from SYSIPADDRESS to ADDEDTIME. CHECKEDSTATUS at 8 and CHECKED
 * at 9 are separate columns. A change to any _IDX must also be made to the column order in the
 * table.
 */
public final class SYSTEMUPDATE 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SYSTEMUPDATE(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SYSTEMUPDATE";

	/**SYSIPADDRESS column.
	* Indicates the Sysipaddress column in the SYSTEMUPDATE table.
	*/
	public static final String SYSIPADDRESS = "SYSIPADDRESS";
	 /**
        * The idx value for SYSIPADDRESS column
        */ 
	public static final int SYSIPADDRESS_IDX = 1;  

	/**DNS column.
	* Indicates the DNS column in the SYSTEMUPDATE table.
	*/
	public static final String DNS = "DNS";
	 /**
        * The idx value for DNS column
        */ 
	public static final int DNS_IDX = 2;  	 

	/**COMMUNITYSTRING column.
	* Indicates the Communitystring column in the SYSTEMUPDATE table.
	*/
	public static final String COMMUNITYSTRING = "COMMUNITYSTRING";
	 /**
        * The idx value for COMMUNITYSTRING column
        */ 
	public static final int COMMUNITYSTRING_IDX = 3;  	 

	/**SYSTEMNAME column.
	* Indicates the Systemname column in the SYSTEMUPDATE table.
	*/
	public static final String SYSTEMNAME = "SYSTEMNAME";
	 /**
        * The idx value for SYSTEMNAME column
        */ 
	public static final int SYSTEMNAME_IDX = 4;  

	/**SYSTEMLOCATION column.
	* Indicates the Systemlocation column in the SYSTEMUPDATE table.
	*/
	public static final String SYSTEMLOCATION = "SYSTEMLOCATION";
	 /**
        * The idx value for SYSTEMLOCATION column
        */ 
	public static final int SYSTEMLOCATION_IDX = 5;  	

	/**SYSTEMCONTACT column.
	* Indicates the Systemcontact column in the SYSTEMUPDATE table.
	*/
	public static final String SYSTEMCONTACT = "SYSTEMCONTACT";
	 /**
        * The idx value for SYSTEMCONTACT column
        */ 
	public static final int SYSTEMCONTACT_IDX = 6;  	

	/**SYSTEMSTATUS column.
	* Indicates the Systemstatus column in the SYSTEMUPDATE table.
	*/
	public static final String SYSTEMSTATUS = "SYSTEMSTATUS";
	 /**
        * The idx value for SYSTEMSTATUS column
        */ 
	public static final int SYSTEMSTATUS_IDX = 7;  	

	/**CHECKEDSTATUS column.
	* Indicates the Checkedstatus column in the SYSTEMUPDATE table.
	*/
	public static final String CHECKEDSTATUS = "CHECKEDSTATUS";
	 /**
        * The idx value for CHECKEDSTATUS column
        */ 
	public static final int CHECKEDSTATUS_IDX = 8;  	

	/**CHECKED column.
	* Indicates the Checked column in the SYSTEMUPDATE table.
	*/
	public static final String CHECKED = "CHECKED";
	 /**
        * The idx value for CHECKED column
        */ 
	public static final int CHECKED_IDX = 9;  	

	/**ADDEDTIME column.
	* Indicates the Addedtime column in the SYSTEMUPDATE table.
	*/
	public static final String ADDEDTIME = "ADDEDTIME";
	 /**
        * The idx value for ADDEDTIME column
        */ 
	public static final int ADDEDTIME_IDX = 10;  	

}
