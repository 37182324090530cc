/*
 * Reads per-interface traffic samples for a time range and builds chart definitions for
 * at-a-glance reports. fetchInterfaceDataFromStorageTables asks IntfDataTableHandler which archive
 * tables cover the range and expands them into full sum-table names. It then queries each table
 * through getDOFromStorageTables and folds the rows, through getDataFromDO, into one LinkedHashMap
 * keyed by collection time. getReportDataFromXml walks the parsed interface type down through
 * chart groups, charts and chart infos to build a map from chart id to a map from info id to
 * Properties.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IntfAtAGlanceReports{
	
    /**
     * Lazily created shared instance; getInstance is synchronized so that concurrent first calls
     * create only one.
     */
    private static IntfAtAGlanceReports handle = null;
    
    public static synchronized IntfAtAGlanceReports getInstance()
	{
		if(handle == null)
		{
			handle = new IntfAtAGlanceReports();
		}
		return handle;
	}
	
	/** 
	  * Creates an instance of IntfAtAGlanceReports
	  */
    public IntfAtAGlanceReports()
    {
        initialize();
    }

    private void initialize()
    {

    }
    
    public LinkedHashMap fetchInterfaceDataFromStorageTables( Long intfId, long startTime, long endTime ) throws Exception {
    	// Defaults to report table selection rather than graph selection.
    	return fetchInterfaceDataFromStorageTables(intfId, startTime, endTime, false);
    }
    public LinkedHashMap fetchInterfaceDataFromStorageTables( Long intfId, long startTime, long endTime, boolean isGraphView ) throws Exception      
    {
    	LinkedHashMap resultMap = new LinkedHashMap();
    	Map archiveTables = new Hashtable();  
    	if(isGraphView) {
    		archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
    	} else {
    		archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
    	}
    	// An empty map means no archive table overlapped the range, so the caller gets an empty
    	// result; an "error" key is set by getIfTables when a graph range is too long, and its
    	// code 8314 is passed on.
    	if(archiveTables.isEmpty()) {
    		return resultMap;
    	} else if(archiveTables.get("error") != null) {
    		resultMap.put("error",  8314);
    		return resultMap;
    	}
        DataObject dObj = null;
        // Passing false picks the sum prefixes, so lookup "IfHourly" with archive "X" becomes
        // "IFHOURLYSUM_X"; the "error" case is already handled above, because its value is not a
        // List.
        List tableList =IntfDataTableHandler.getInstance().getTableList(archiveTables, false);
        Iterator iter = tableList.iterator();
        String tableName = null;
    	boolean hcTraffic = false;
        while(iter.hasNext() )
        {
        	tableName = (String) iter.next();
        	// HC tables such as IFHCHOURLYSUM_X carry separate multicast and broadcast columns,
        	// and hcTraffic selects that column set.
        	hcTraffic = tableName.indexOf("HC") != -1;
        	dObj = getDOFromStorageTables( intfId, startTime, endTime, tableName);
            if( (dObj != null) && (!dObj.isEmpty()) )
            {
            	// All tables write into the same map, so a later table's row with the same
            	// collection time replaces the earlier value while keeping the key's original
            	// position.
            	getDataFromDO(dObj, hcTraffic, tableName, resultMap);
            }
        }
        return resultMap;
    }
    
    public DataObject getDOFromStorageTables( Long intfId, long startTime, long endTime, String tableName ) throws Exception
    {
    	SelectQueryImpl selQuery = new SelectQueryImpl(new Table(tableName));
    	selQuery.addSelectColumn( new Column(tableName, "*") );
    	// The matching window is (startTime, endTime], exclusive at the start and inclusive at the
    	// end.
    	Criteria criteria = new Criteria( new Column(tableName, "ID") , intfId, QueryConstants.EQUAL );
    	criteria = criteria.and(new Criteria(new Column(tableName, "COLLECTIONTIME"), new Timestamp(startTime), QueryConstants.GREATER_THAN )); 
    	criteria = criteria.and(new Criteria(new Column(tableName, "COLLECTIONTIME"), new Timestamp(endTime), QueryConstants.LESS_EQUAL));
    	selQuery.setCriteria(criteria);
    	// Ascending sort makes insertion into resultMap chronological within each table.
    	SortColumn sortCol = new SortColumn(new Column(tableName, "COLLECTIONTIME"), true);
    	selQuery.addSortColumn(sortCol);
    	return DataAccess.get(selQuery);
    }
    
    /**
     * Mutates the passed Date in place through the deprecated local-time setters and returns the
     * same object.
     */
    private Date setDate( Date dt, int hr, int min, int sec )
    {
        dt.setHours( hr );
        dt.setMinutes( min );
        dt.setSeconds( sec );
        return dt;
    }

    private void getDataFromDO(DataObject intfDO, boolean hcTraffic, String tableName, LinkedHashMap resultMap)
    { 
    	String collTime;
    	try {
    		Iterator iter = intfDO.getRows(tableName);
    		while (iter.hasNext()) {
    			Row intfRow = (Row) iter.next();
    			Properties dataProps = new Properties();
    			// Values are stored as strings; a null column becomes the text "null" through
    			// string concatenation.
    			dataProps.setProperty("deltaTime", (Long) intfRow.get("DELTATIME") + "");
				// The collection time in epoch milliseconds is the result key.
				collTime = ((Timestamp) intfRow.get("COLLECTIONTIME")).getTime() + "";
				dataProps.setProperty("inOctets", (Long) intfRow.get("INOCTETS") + "");
				dataProps.setProperty("outOctets", (Long) intfRow.get("OUTOCTETS") + "");
				dataProps.setProperty("inDiscards", (Long) intfRow.get("INDISCARDS") + "");
				dataProps.setProperty("outDiscards", (Long) intfRow.get("OUTDISCARDS") + "");
				dataProps.setProperty("inErrors", (Long) intfRow.get("INERRORS") + "");
				dataProps.setProperty("outErrors", (Long) intfRow.get("OUTERRORS") + "");
				dataProps.setProperty("inUCast", (Long) intfRow.get("INUCAST") + "");
				dataProps.setProperty("outUCast", (Long) intfRow.get("OUTUCAST") + "");
				dataProps.setProperty("inUnknownProtos", (Long) intfRow.get("INUNKNOWNPROTOS") + "");

				// Non-HC tables store the INNUCAST/OUTNUCAST counts as broadcast and fix multicast
				// at 0.
				if (!hcTraffic) {
					dataProps.setProperty("inBroadCast", (Long) intfRow.get("INNUCAST") + "");
					dataProps.setProperty("outBroadCast", (Long) intfRow.get("OUTNUCAST") + "");
					dataProps.setProperty("inMultiCast", new Long(0) + "");
					dataProps.setProperty("outMultiCast", new Long(0) + "");
				} else {
					dataProps.setProperty("inMultiCast", (Long) intfRow.get("HCINMCAST") + "");
					dataProps.setProperty("inBroadCast", (Long) intfRow.get("HCINBCAST") + "");
					dataProps.setProperty("outMultiCast", (Long) intfRow.get("HCOUTMCAST") + "");
					dataProps.setProperty("outBroadCast", (Long) intfRow.get("HCOUTBCAST") + "");
				}
				if (dataProps != null) {
					resultMap.put(collTime, dataProps);
				}
    		}
    	} catch(Exception e) {
    		// An exception stops the remaining rows of this table only; rows already added stay,
    		// and the caller continues with the next table.
    		System.out.println("Exception while fetching data from IntfCommonData Table:" + e);
    		e.printStackTrace();
    	}
    }

	public Properties getTimeForGraph( String domainRange )
	{
		return OpManagerChartUtil.getInstance().getTimeForGraph(domainRange);
	}
	
	public LinkedHashMap getReportDataFromXml(String type)
	{
		LinkedHashMap intfTypeHash = IntfAtAGlanceXMLParser.getInstance().getIntfTypeObjectMap();
		LinkedHashMap intfHash = new LinkedHashMap();
		// An unknown type yields a null iType, and the next line then throws NullPointerException.
		IntfType iType = (IntfType)intfTypeHash.get(type);
		ArrayList list = iType.getChartGroups();
		Iterator iter = list.listIterator();
		while( iter.hasNext() )
		{
			ChartGroup chGroup = (ChartGroup)iter.next();
			extractValuesfromChartGroup(intfHash,chGroup);
		}
		return intfHash;
	}
	
	private void extractValuesfromChartGroup(LinkedHashMap intfHash,ChartGroup chGroup)
	{
		
		ArrayList list = chGroup.getCharts();
		Iterator iter = list.listIterator();
		String chGroupID = chGroup.getId();
		while( iter.hasNext() )
		{
			Chart chrt = (Chart)iter.next();
			extractValuesfromChart(intfHash,chGroupID,chrt);
		}
	}
	
	private void extractValuesfromChart(LinkedHashMap intfHash,String chGroupID,Chart chrt)
	{
		ArrayList list = chrt.getChartInfo();
		String key = chrt.getId();
		// Each chart gets its own inner map, keyed by chart info id.
		LinkedHashMap chartHash = new LinkedHashMap();
		Iterator iter = list.listIterator();
		while( iter.hasNext() )
		{
			// A fresh Properties for each info holds chGroupId, then the chart attributes, then
			// the info's own properties, so a later source overrides an earlier one on the same
			// key.
			Properties props = new Properties();
			props.setProperty("chGroupId",chGroupID);
			props.putAll(chrt.getAttributes());
			ChartInfo chrtInfo = (ChartInfo)iter.next();
			extractValuesfromChartInfo(intfHash,props,chrtInfo,chartHash);
		}
		// Charts sharing an id across groups overwrite each other here.
		intfHash.put(key,chartHash);
	}
	
	private void extractValuesfromChartInfo(LinkedHashMap intfHash,Properties props,ChartInfo chInfo,LinkedHashMap chartHash)
	{
		String key = chInfo.getId();
		props.putAll(chInfo.getProperties());
		chartHash.put(key,props);
	}
	//For Report Title
	public String getReportTitle(String title,Date startTime,Date endTime,SimpleDateFormat sdf)
	{
		Object[] args = {sdf.format(startTime),sdf.format(endTime)};
		// The title is followed by the localized format string, whose {0} and {1} are filled with
		// the start and end times formatted by sdf.
		return title+MessageFormat.format (NmsUtil.GetString("webclient.reports.ataglance.title"),args);
	}
}
