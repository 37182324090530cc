package com.adventnet.oputils;

/**
 * Holds the constants of StaticProperty, a two-column table with KEY at 1 and VALUE at 2.
 */
public final class STATICPROPERTY 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private STATICPROPERTY(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "StaticProperty";

	/**KEY column.
	* Indicates the Key column in the StaticProperty table.
	*/
	public static final String KEY = "KEY";
	 /**
        * The idx value for KEY column
        */ 
	public static final int KEY_IDX = 1;  

	/**VALUE column.
	* Indicates the Value column in the StaticProperty table.
	*/
	public static final String VALUE = "VALUE";
	 /**
        * The idx value for VALUE column
        */ 
	public static final int VALUE_IDX = 2;  	 

}
