package com.adventnet.oputils;

/**
 * Holds the constants of ThreadPoolByName: NAME at 1, MAX_THREAD_COUNT at 2 and MIN_THREAD_COUNT
 * at 3. No check that the minimum stays at or below the maximum is made here.
 */
public final class THREADPOOLBYNAME 
{		
	/** Private constructor to avoid this class from instantiation.
	 */
	private THREADPOOLBYNAME(){}
	/**
	 * The table name for this class.
	 */
	public static final String TABLE = "ThreadPoolByName";

	/**NAME column.
	* Indicates the Name column in the ThreadPoolByName table.
	*/
	public static final String NAME = "NAME";
	 /**
        * The idx value for NAME column
        */ 
	public static final int NAME_IDX = 1;  

	/**MAX_THREAD_COUNT column.
	* Indicates the Max Thread Count column in the ThreadPoolByName table.
	*/
	public static final String MAX_THREAD_COUNT = "MAX_THREAD_COUNT";
	 /**
        * The idx value for MAX_THREAD_COUNT column
        */ 
	public static final int MAX_THREAD_COUNT_IDX = 2;  	 

	/**MIN_THREAD_COUNT column.
	* Indicates the Min Thread Count column in the ThreadPoolByName table.
	*/
	public static final String MIN_THREAD_COUNT = "MIN_THREAD_COUNT";
	 /**
        * The idx value for MIN_THREAD_COUNT column
        */ 
	public static final int MIN_THREAD_COUNT_IDX = 3;  	 

}
