package com.adventnet.oputils;

/**
 * Holds the constants of SPMSummary, eight columns indexed 1 to 8 from CONFIG_ID to
 * EXCLUDEPORTCNT. The names USED, AVAILABLE, TRANSIENT and TOTAL are plain column names here; this
 * class enforces no sum or relation between them. Keep each _IDX in step with the table's column
 * order, since index-based access breaks silently if the two drift apart.
 */
public final class SPMSUMMARY 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMSUMMARY(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMSummary";

	/**CONFIG_ID column.
	* Indicates the Config Id column in the SPMSummary table.
	*/
	public static final String CONFIG_ID = "CONFIG_ID";
	 /**
        * The idx value for CONFIG_ID column
        */ 
	public static final int CONFIG_ID_IDX = 1;  

	/**USED column.
	* Indicates the Used column in the SPMSummary table.
	*/
	public static final String USED = "USED";
	 /**
        * The idx value for USED column
        */ 
	public static final int USED_IDX = 2;  	 

	/**AVAILABLE column.
	* Indicates the Available column in the SPMSummary table.
	*/
	public static final String AVAILABLE = "AVAILABLE";
	 /**
        * The idx value for AVAILABLE column
        */ 
	public static final int AVAILABLE_IDX = 3;  	 

	/**TRANSIENT column.
	* Indicates the Transient column in the SPMSummary table.
	*/
	public static final String TRANSIENT = "TRANSIENT";
	 /**
        * The idx value for TRANSIENT column
        */ 
	public static final int TRANSIENT_IDX = 4;  

	/**TOTAL column.
	* Indicates the Total column in the SPMSummary table.
	*/
	public static final String TOTAL = "TOTAL";
	 /**
        * The idx value for TOTAL column
        */ 
	public static final int TOTAL_IDX = 5;  	

	/**VLAN_COUNT column.
	* Indicates the Vlan Count column in the SPMSummary table.
	*/
	public static final String VLAN_COUNT = "VLAN_COUNT";
	 /**
        * The idx value for VLAN_COUNT column
        */ 
	public static final int VLAN_COUNT_IDX = 6;  	

	/**PORTUSAGE column.
	* Indicates the Portusage column in the SPMSummary table.
	*/
	public static final String PORTUSAGE = "PORTUSAGE";
	 /**
        * The idx value for PORTUSAGE column
        */ 
	public static final int PORTUSAGE_IDX = 7;  	

	/**EXCLUDEPORTCNT column.
	* Indicates the Excludeportcnt column in the SPMSummary table.
	*/
	public static final String EXCLUDEPORTCNT = "EXCLUDEPORTCNT";
	 /**
        * The idx value for EXCLUDEPORTCNT column
        */ 
	public static final int EXCLUDEPORTCNT_IDX = 8;  	

}
