package com.adventnet.oputils;

/**
 * Holds the constants of SUBNET_V6, where the table name and class name are the same string. It
 * has nine columns numbered 1 to 9 from SUBNET_V6_ID to CREATED_TIME. PARENT_ID and IS_LEAF are
 * column names only; no tree rule is enforced here. The indexes must follow the table's column
 * order, because positional reads depend on it.
 */
public final class SUBNET_V6 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUBNET_V6(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SUBNET_V6";

	/**SUBNET_V6_ID column.
	* Indicates the Subnet V6 ID column in the SUBNET_V6 table.
	*/
	public static final String SUBNET_V6_ID = "SUBNET_V6_ID";
	 /**
        * The idx value for SUBNET_V6_ID column
        */ 
	public static final int SUBNET_V6_ID_IDX = 1;  

	/**ADDRESS_PREFIX column.
	* Indicates the Address Prefix column in the SUBNET_V6 table.
	*/
	public static final String ADDRESS_PREFIX = "ADDRESS_PREFIX";
	 /**
        * The idx value for ADDRESS_PREFIX column
        */ 
	public static final int ADDRESS_PREFIX_IDX = 2;  	 

	/**SUBNET_V6_NAME column.
	* Indicates the Subnet V6 Name column in the SUBNET_V6 table.
	*/
	public static final String SUBNET_V6_NAME = "SUBNET_V6_NAME";
	 /**
        * The idx value for SUBNET_V6_NAME column
        */ 
	public static final int SUBNET_V6_NAME_IDX = 3;  	 

	/**SUBNET_V6_DESCR column.
	* Indicates the Subnet V6 Descr column in the SUBNET_V6 table.
	*/
	public static final String SUBNET_V6_DESCR = "SUBNET_V6_DESCR";
	 /**
        * The idx value for SUBNET_V6_DESCR column
        */ 
	public static final int SUBNET_V6_DESCR_IDX = 4;  

	/**PREFIX_LENGTH column.
	* Indicates the Prefix Length column in the SUBNET_V6 table.
	*/
	public static final String PREFIX_LENGTH = "PREFIX_LENGTH";
	 /**
        * The idx value for PREFIX_LENGTH column
        */ 
	public static final int PREFIX_LENGTH_IDX = 5;  	

	/**PARENT_ID column.
	* Indicates the Parent Id column in the SUBNET_V6 table.
	*/
	public static final String PARENT_ID = "PARENT_ID";
	 /**
        * The idx value for PARENT_ID column
        */ 
	public static final int PARENT_ID_IDX = 6;  	

	/**IS_LEAF column.
	* Indicates the Is Leaf column in the SUBNET_V6 table.
	*/
	public static final String IS_LEAF = "IS_LEAF";
	 /**
        * The idx value for IS_LEAF column
        */ 
	public static final int IS_LEAF_IDX = 7;  	

	/**CREATED_BY column.
	* Indicates the Createdby column in the SUBNET_V6 table.
	*/
	public static final String CREATED_BY = "CREATED_BY";
	 /**
        * The idx value for CREATED_BY column
        */ 
	public static final int CREATED_BY_IDX = 8;  	

	/**CREATED_TIME column.
	* Indicates the Created Time column in the SUBNET_V6 table.
	*/
	public static final String CREATED_TIME = "CREATED_TIME";
	 /**
        * The idx value for CREATED_TIME column
        */ 
	public static final int CREATED_TIME_IDX = 9;  	

}
