package com.adventnet.oputils;

/**
 * Holds the constants of SPMSwitchSettings, eight columns numbered 1 to 8 from CONFIG_ID to
 * NULLMACCOUNT. CONFIG_ID is also the first column of SPMSummary and SPMTreeToSwitch, and the same
 * string names both. Changing the value here does not change it in those classes. Column strings
 * keep their own spelling, ISSHOWVIPMESSG and MISSMATCHCOUNT included, and must match the schema
 * as written.
 */
public final class SPMSWITCHSETTINGS 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private SPMSWITCHSETTINGS(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "SPMSwitchSettings";

	/**CONFIG_ID column.
	* Indicates the Config Id column in the SPMSwitchSettings table.
	*/
	public static final String CONFIG_ID = "CONFIG_ID";
	 /**
        * The idx value for CONFIG_ID column
        */ 
	public static final int CONFIG_ID_IDX = 1;  

	/**NAME column.
	* Indicates the Name column in the SPMSwitchSettings table.
	*/
	public static final String NAME = "NAME";
	 /**
        * The idx value for NAME column
        */ 
	public static final int NAME_IDX = 2;  	 

	/**ISSHOWVIPMESSG column.
	* Indicates the Is Shown Vip Message column in the SPMSwitchSettings table.
	*/
	public static final String ISSHOWVIPMESSG = "ISSHOWVIPMESSG";
	 /**
        * The idx value for ISSHOWVIPMESSG column
        */ 
	public static final int ISSHOWVIPMESSG_IDX = 3;  	 

	/**LOCATIONNOTCONFIG column.
	* Indicates the Locationnotconfig column in the SPMSwitchSettings table.
	*/
	public static final String LOCATIONNOTCONFIG = "LOCATIONNOTCONFIG";
	 /**
        * The idx value for LOCATIONNOTCONFIG column
        */ 
	public static final int LOCATIONNOTCONFIG_IDX = 4;  

	/**MACWITHOUTIP column.
	* Indicates the Macwithoutip column in the SPMSwitchSettings table.
	*/
	public static final String MACWITHOUTIP = "MACWITHOUTIP";
	 /**
        * The idx value for MACWITHOUTIP column
        */ 
	public static final int MACWITHOUTIP_IDX = 5;  	

	/**MISSMATCHCOUNT column.
	* Indicates the Missmatchcount column in the SPMSwitchSettings table.
	*/
	public static final String MISSMATCHCOUNT = "MISSMATCHCOUNT";
	 /**
        * The idx value for MISSMATCHCOUNT column
        */ 
	public static final int MISSMATCHCOUNT_IDX = 6;  	

	/**IFTABLEIFINDEX column.
	* Indicates the If Table If Index column in the SPMSwitchSettings table.
	*/
	public static final String IFTABLEIFINDEX = "IFTABLEIFINDEX";
	 /**
        * The idx value for IFTABLEIFINDEX column
        */ 
	public static final int IFTABLEIFINDEX_IDX = 7;  	

	/**NULLMACCOUNT column.
	* Indicates the Nullmaccount column in the SPMSwitchSettings table.
	*/
	public static final String NULLMACCOUNT = "NULLMACCOUNT";
	 /**
        * The idx value for NULLMACCOUNT column
        */ 
	public static final int NULLMACCOUNT_IDX = 8;  	

}
