package com.adventnet.oputils;

/**
 * Holds the constants of SubnetDomain: NETID at 1 and DOMAIN_ID at 2. The same NETID string
 * appears in several subnet tables.
 */
public final class SUBNETDOMAIN 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SUBNETDOMAIN(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SubnetDomain";

	/**NETID column.
	* Indicates the Netid column in the SubnetDomain table.
	*/
	public static final String NETID = "NETID";
	 /**
        * The idx value for NETID column
        */ 
	public static final int NETID_IDX = 1;  

	/**DOMAIN_ID column.
	* Indicates the Domain Id column in the SubnetDomain table.
	*/
	public static final String DOMAIN_ID = "DOMAIN_ID";
	 /**
        * The idx value for DOMAIN_ID column
        */ 
	public static final int DOMAIN_ID_IDX = 2;  	 

}
