/*
 * Maps short graph attribute keys to database column names and to the table that holds each
 * column. The public string fields are the keys; columnMap pairs each key with its column, and
 * getTableNameForColumn picks a table by testing the key against fixed groups.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;

public class GraphConstants {

	/**
	 * Filled once in the static block and keyed by the values the key fields hold at class
	 * initialization; keys never put here, such as monitorID, give null from getColumnAlias.
	 */
	private static HashMap columnMap=new HashMap();
	private static String T_GRAPHDETAILS="GRAPHDETAILS";
	private static String T_GRAPHTYPE="GRAPHTYPE";
	private static String T_PROTOCOLDETAILS="PROTOCOLDETAILS";
	private static String T_THRESHOLDTEMPLATE = "THRESHOLDTEMPLATE";
	private static String T_POLLDATATEMPLATE="POLLDATATEMPLATE";
        private static String T_GRAPHOIDCOLUMNINFO="GRAPHOIDCOLUMNINFO";
        private static String T_GRAPHDIAGNOSTICS="GRAPHDIAGNOSTICS";
        private static String t_vendorSubCategoryDetails = "VENDORSUBCATEGORYDETAILS";
	public static String GRAPHID="GRAPHID";
	public static String GRAPHNAME="name";
	public static String DESCRIPTION="Description";
	public static String YAXISTEXT="YAXISTEXT";
	public static String DISPLAYNAME="DISPLAYNAME";
	public static String PROTOCOLID="PROTOCOLID";
	public static String GRAPHTYPEID="typeid";
	public static String GRAPHTYPENAME="type";
	public static String PROTOCOLNAME="Protocol";
	public static String THRESHOLDNAME="THRESHOLDNAME";
	public static String THRESHOLDENABLED="THRESHOLDENABLED";
	public static String OID="oid";
	public static String TIMEINTERVAL="interval";
	public static String TIMEAVG="timeAvg";
	public static String SAVEABSOLUTES="SaveAbsolutes";
	public static String ISNUMERIC="isNumeric";
	public static String sSAVE="sSave";
	public static final String NUMERICTYPE="numericType";
	public static String INDEXCOLUMN="Index";
	public static String DISPLAYCOLUMN="DisplayColumn";
	public static String DIAGNOSTICNAME="DIAGNOSTICNAME";
	public static String FAILURETHRESHOLD="failureThreshold";
	public static String subCategoryName = "vendorSubCategoryName";
	public static String monitorID ="MONITORID";
	/**
	 * Graph style codes; neither lookup below uses them.
	 */
	public static int AREA=1;
	public static int BAR=2;
	
	static{
		columnMap.put(GRAPHNAME,"GRAPHNAME");
		columnMap.put(GRAPHID,"GRAPHID");
		columnMap.put(DESCRIPTION,"DESCRIPTION");
		columnMap.put(YAXISTEXT,"YAXISTEXT");
		columnMap.put(DISPLAYNAME,"DISPLAYNAME");
		columnMap.put(GRAPHTYPENAME,"GRAPHTYPENAME");
		columnMap.put(PROTOCOLNAME,"PROTOCOLNAME");
		columnMap.put(THRESHOLDNAME,"THRESHOLDNAME");
		columnMap.put(THRESHOLDENABLED,"THRESHOLDENABLED");
		columnMap.put(OID,"OID");
		columnMap.put(TIMEINTERVAL,"TIMEINTERVAL");
		columnMap.put(TIMEAVG,"TIMEAVG");
		columnMap.put(SAVEABSOLUTES,"SAVEABSOLUTES");
		columnMap.put(ISNUMERIC,"ISNUMERIC");
		columnMap.put(sSAVE,"SSAVE");
		// The numericType key maps to a column under a different name, POLLDATATYPE.
		columnMap.put(NUMERICTYPE,"POLLDATATYPE");
		columnMap.put(INDEXCOLUMN,"INDEXCOLUMN");
		columnMap.put(DISPLAYCOLUMN,"DISPLAYCOLUMN");
		columnMap.put(DIAGNOSTICNAME,"DIAGNOSTICNAME");
		columnMap.put(PROTOCOLID,"PROTOCOLID");
		columnMap.put(GRAPHTYPEID,"GRAPHTYPEID");
		columnMap.put(FAILURETHRESHOLD,"FAILURETHRESHOLD");
		columnMap.put(subCategoryName,"SUBCATEGORYNAME");
	}

	/**
	 * Returns null for an unmapped key, for example "MONITORID".
	 */
	public static String getColumnAlias(String key){
		return (String)columnMap.get(key);
	}

	/**
	 * Keys are matched exactly and case-sensitively, so "Index" gives GRAPHOIDCOLUMNINFO but
	 * "index" gives null. Keys that have a column alias but no group here, such as GRAPHID,
	 * SaveAbsolutes or failureThreshold, also return null.
	 */
	public static String getTableNameForColumn(String column){
		if(column.equals(GRAPHNAME)||column.equals(DESCRIPTION)||column.equals(YAXISTEXT)||column.equals(DISPLAYNAME)){
			return T_GRAPHDETAILS;
		}
		// Polling keys: for example "interval" or "oid" returns POLLDATATEMPLATE.
		if(column.equals(OID)||column.equals(TIMEINTERVAL)||column.equals(TIMEAVG)||column.equals(ISNUMERIC)){
			return T_POLLDATATEMPLATE;
		}
                if ( column.equals(INDEXCOLUMN)||column.equals(DISPLAYCOLUMN) ){
                    return T_GRAPHOIDCOLUMNINFO;
                }
		if(column.equals(THRESHOLDNAME)||column.equals(THRESHOLDENABLED)){
			return T_THRESHOLDTEMPLATE;
		}
		if(column.equals(GRAPHTYPENAME)){
			return T_GRAPHTYPE;
		}
		if(column.equals(PROTOCOLNAME)){
			return T_PROTOCOLDETAILS;
		}
                if ( column.equals(DIAGNOSTICNAME) )
                        return T_GRAPHDIAGNOSTICS;
                
				if ( column.equals(subCategoryName) ) 
					return t_vendorSubCategoryDetails;
				
		return null;
	}
}
