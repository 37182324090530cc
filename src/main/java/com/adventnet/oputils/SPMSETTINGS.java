package com.adventnet.oputils;

/**
 * Holds the table name and column constants of SPMSettings. Positions run from ID at 1 to
 * TRUNK_PORT_NEEDED at 6 with no gaps. Each _IDX must stay equal to the column's place in the
 * table, because any lookup by index relies on it. Renaming a column string without a matching
 * schema change breaks lookups by name as well.
 */
public final class SPMSETTINGS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMSETTINGS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMSettings";

	/**ID column.
	* Indicates the Id column in the SPMSettings table.
	*/
	public static final String ID = "ID";
	 /**
        * The idx value for ID column
        */ 
	public static final int ID_IDX = 1;  

	/**NO_OF_DAYS column.
	* Indicates the No Of Days column in the SPMSettings table.
	*/
	public static final String NO_OF_DAYS = "NO_OF_DAYS";
	 /**
        * The idx value for NO_OF_DAYS column
        */ 
	public static final int NO_OF_DAYS_IDX = 2;  	 

	/**IFINDEX_ENABLED column.
	* Indicates the Ifindex Enabled column in the SPMSettings table.
	*/
	public static final String IFINDEX_ENABLED = "IFINDEX_ENABLED";
	 /**
        * The idx value for IFINDEX_ENABLED column
        */ 
	public static final int IFINDEX_ENABLED_IDX = 3;  	 

	/**RESOLVE_DNS column.
	* Indicates the Resolve DNS column in the SPMSettings table.
	*/
	public static final String RESOLVE_DNS = "RESOLVE_DNS";
	 /**
        * The idx value for RESOLVE_DNS column
        */ 
	public static final int RESOLVE_DNS_IDX = 4;  

	/**STACKED_PORT_COUNT column.
	* Indicates the Stacked Port Count column in the SPMSettings table.
	*/
	public static final String STACKED_PORT_COUNT = "STACKED_PORT_COUNT";
	 /**
        * The idx value for STACKED_PORT_COUNT column
        */ 
	public static final int STACKED_PORT_COUNT_IDX = 5;  	

	/**TRUNK_PORT_NEEDED column.
	* Indicates the Trunk Port Needed column in the SPMSettings table.
	*/
	public static final String TRUNK_PORT_NEEDED = "TRUNK_PORT_NEEDED";
	 /**
        * The idx value for TRUNK_PORT_NEEDED column
        */ 
	public static final int TRUNK_PORT_NEEDED_IDX = 6;  	

}
