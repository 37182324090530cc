/*
 * Tracks which database tables hold interface statistics for which time ranges. Construction
 * builds the sum and rate prefix maps, registers the raw, hourly and daily tables for cleanup,
 * registers the HC variants with DynamicTableHandler, and records the current HC raw and hourly
 * names. The selection methods compare the start time against cleanup intervals and the range
 * length against graph display intervals to pick raw, hourly or daily lookup names. getIfTables
 * then queries MetaTable for the overlapping archive tables, filling a map from lookup name to a
 * list of archive names, which getTableList turns into full table names. getSourceTable,
 * getDestinationtable and updateArchiveTime serve archiving from the same MetaTable rows.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.IntfTableListener;
import com.adventnet.me.opmanager.server.dynamictables.TableCleanUpTaskHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.nms.poll.BulkDataSaver;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntfDataTableHandler implements IntfDataTableNames{
	
	private static IntfDataTableHandler handle = null;
	
	/**
	 * Initialized before the constructor body runs, so initialize can use it.
	 */
	private TableCleanUpTaskHandler tableCleanup = TableCleanUpTaskHandler.getInstance();
	
	/**
	 * Maps lookup names to physical table prefixes; the rate map has no raw entries.
	 */
	private Map sumTablePrefixMap = null;
	
	private Map rateTablePrefixMap = null;
	
	private long probeID = NmsUtil.getBatch_StartID();
	
	/**
	 * True when the server role is 1; in that case the report and graph selectors never choose raw
	 * tables.
	 */
	private boolean central = NmsUtil.getServerRole() == 1;
	
	/**
	 * Current HC raw and hourly table names, read after registration and later replaced through
	 * the setters.
	 */
	private String ifHCRaw = null;
	
	private String ifHCHourly = null;
	
	public static synchronized IntfDataTableHandler getInstance()
	{
			if(handle == null)
					handle = new IntfDataTableHandler();
			return handle ;
	}
	
	private IntfDataTableHandler()
	{
		// The prefix maps must exist before initialize, because each IntfTableListener is built
		// from them.
		sumTablePrefixMap = getTablePrefixForSumTables();
		rateTablePrefixMap = getTablePrefixForRateTables();
		initialize();
	}
	
	private void initialize()
	{
		try
		{
			// IfRaw keeps the TableParams defaults, while the hourly and daily tables set
			// tableType 2 and 3.
			tableCleanup.addTable(new TableParams("IfRaw"));
			TableParams tableParams = new TableParams("IfHourly");
			tableParams.tableType = 2;
			tableCleanup.addTable(tableParams);
			tableParams = new TableParams("IfDaily");
			tableParams.tableType = 3;
			tableCleanup.addTable(tableParams);

			tableParams = new TableParams("IfHCRaw");
			tableParams.monitorID = 101;
			tableParams.swapTime = 2;
			tableParams.listener = new IntfTableListener(sumTablePrefixMap, rateTablePrefixMap);
			tableParams.definitionTable = "IFHCRAW";
			DynamicTableHandler.getInstance().register(tableParams);
			// Read after register returns, so it holds whatever currentTable value the params
			// carry at that point.
			ifHCRaw = tableParams.currentTable;

			tableParams = new TableParams("IfHCHourly");
			tableParams.swapTime = 4;
			tableParams.listener = new IntfTableListener(sumTablePrefixMap, rateTablePrefixMap);
			tableParams.definitionTable = "IFHCRAW";
			// 86400000 ms is one day; the daily HC table below uses 604800000 ms, or seven days.
			tableParams.period = 86400000L;
			tableParams.tableType = 2;
			DynamicTableHandler.getInstance().register(tableParams);
			ifHCHourly = tableParams.currentTable;
			
			tableParams = new TableParams("IfHCDaily");
			tableParams.listener = new IntfTableListener(sumTablePrefixMap, rateTablePrefixMap);
			tableParams.definitionTable = "IFHCRAW";
			tableParams.tableType = 3;
			tableParams.period = 604800000L;
			DynamicTableHandler.getInstance().register(tableParams);
		}
		catch (Exception e)
		{
			// A failure skips the remaining registrations and can leave ifHCRaw or ifHCHourly
			// null.
			e.printStackTrace();
		}
	}
	public String getIfHCRaw()
	{
		return ifHCRaw;
	}
	public void setIfHCRaw(String rawTable)
	{
		this.ifHCRaw = rawTable;
		// With bulk saving on, BulkDataSaver is given the new table for "INTFDATA" so that later
		// saves follow the swap.
		if(PollMgr.bulkSaveData)
		{
			BulkDataSaver.getInstance().updateTableName("INTFDATA",rawTable);
		}
	}
	public String getIfHCHourly()
	{
		return ifHCHourly;
	}
	public void setIfHCHourly(String rawTable)
	{
		this.ifHCHourly = rawTable;
	}
	
	public Map selectTableForBarCharts(long startTime, long endTime) {
		return selectTableForBarCharts(startTime, endTime, false);
	}
	/**
	 * Picks the hourly or daily interface archive tables covering the given time range.
	 * @param startTime
	 * @param endTime
	 * @param isGraphView
	 */
	public Map selectTableForBarCharts(long startTime, long endTime, boolean isGraphView)
	{
		Map tableList = new Hashtable();
		long currTime = System.currentTimeMillis();
		// A start newer than the hourly cleanup interval uses hourly tables, except in graph view
		// when the range exceeds the hourly display interval; an older start always uses daily
		// tables.
		if(startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(2)))
		{
			if(isGraphView) {
				if((endTime - startTime) <= DataMgmtHandler.getInstance().getGraphDisplayInterval(2)) {
					getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime, isGraphView);
				} else {
					getIfTables(new String[]{"IfDaily", "IfHCDaily"},tableList, startTime, endTime, isGraphView);
				}
			} else {
				// The four-argument getIfTables skips the graph range check.
				getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime);
			}
		}
		else
		{
			getIfTables( new String[] {"IfDaily", "IfHCDaily"}, tableList,startTime,endTime );
		}
		return tableList;
	}
	
	public Map selectLastingTableForReports( long startTime, long endTime) {
		return selectLastingTableForReports( startTime, endTime, false, false, false);
	}
	
	public Map selectLastingTableForReports( long startTime, long endTime, boolean isTimeWindowSel, boolean isReportView) {
		return selectLastingTableForReports( startTime, endTime, isTimeWindowSel, isReportView, false);
	}
	
	public Map selectLastingTableForReports( long startTime, long endTime, boolean isTimeWindowSel, boolean isReportView, boolean isintfGrapghView)
	{
		DataObject dObj = null;
		Map tableList = new Hashtable();
		long currTime = System.currentTimeMillis();
		// Time-window selection always uses hourly tables, whatever the age of the range.
		if(isTimeWindowSel) {
			getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime);
		} else if(isintfGrapghView && !isReportView && (startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(1))) && !central) {
			getIfTables(new String[]{"IfRaw","IfHCRaw"},tableList, startTime, endTime);
		} else if(startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(2))) {
			// An empty hourly result falls back to raw tables, except on a central server; the
			// tables map is still empty at that point.
			if(!getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime)) {
				if(!central)
					getIfTables(new String[]{"IfRaw","IfHCRaw"},tableList, startTime, endTime);
			}
		} else {
			// Old ranges try daily first and fall back to hourly when no daily table overlaps.
			if(!getIfTables( new String[] {"IfDaily", "IfHCDaily"}, tableList,startTime,endTime )) 
				getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime);
		}
		return tableList;
	}
	
	public Map selectLastingTableForGraphs( long startTime, long endTime)
	{	
		boolean isGraphView = true;
		DataObject dObj = null;
		Map tableList = new Hashtable();
		long currTime = System.currentTimeMillis();
		// Three tiers by start age: recent non-central ranges can use raw, hourly or daily tables
		// by range length; ranges within the hourly cleanup interval use hourly or daily; older
		// ranges use daily only.
		if(startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(1)) && !central) {
			if((endTime - startTime) <= DataMgmtHandler.getInstance().getGraphDisplayInterval(1)) {
				getIfTables(new String[]{"IfRaw","IfHCRaw"},tableList, startTime, endTime, isGraphView);
			} else if((endTime - startTime) <= DataMgmtHandler.getInstance().getGraphDisplayInterval(2)) {
				getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime, isGraphView);
			} else {
				getIfTables( new String[] {"IfDaily", "IfHCDaily"}, tableList, startTime, endTime,isGraphView );
			}
		} else if(startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(2))) {
			if((endTime - startTime) <= DataMgmtHandler.getInstance().getGraphDisplayInterval(2)) {
				getIfTables(new String[]{"IfHourly", "IfHCHourly"},tableList, startTime, endTime, isGraphView);
			} else {
				getIfTables(new String[]{"IfDaily", "IfHCDaily"},tableList, startTime, endTime, isGraphView);
			}
		} else {
			getIfTables( new String[] {"IfDaily", "IfHCDaily"}, tableList,startTime,endTime, isGraphView );
		}
		return tableList;
	}
	
	public List getTableList(Map tables, boolean isRate) {
		List toRet = new ArrayList();
		// Example: {"IfHCDaily": ["A","B"]} with isRate true gives ["IFHCDAILYRATE_A",
		// "IFHCDAILYRATE_B"]; every value must be a List, so an "error" entry must be handled
		// first.
		Map tablePrefixMap = isRate ? rateTablePrefixMap : sumTablePrefixMap;
		Iterator ite = tables.keySet().iterator();
		while (ite.hasNext()){
			Object lookup = ite.next();
			Iterator it = ((List)tables.get(lookup)).iterator();
			while (it.hasNext()){
				String tableName = ((String)tablePrefixMap.get(lookup)) +"_"+ (String)it.next();
				toRet.add (tableName);
			}
		}
		return toRet;
	}
	
	private Map getTablePrefixForSumTables(){
		Map tablePrefixMap = new Hashtable();
		tablePrefixMap.put("IfRaw", "IFRAW");
		tablePrefixMap.put("IfHCRaw", "IFHCRAW");
		tablePrefixMap.put("IfHourly", "IFHOURLYSUM");
		tablePrefixMap.put("IfHCHourly", "IFHCHOURLYSUM");
		tablePrefixMap.put("IfDaily", "IFDAILYSUM");
		tablePrefixMap.put("IfHCDaily", "IFHCDAILYSUM");
		
		return tablePrefixMap;
	}
	
	private Map getTablePrefixForRateTables(){
		Map tablePrefixMap = new Hashtable();
		tablePrefixMap.put("IfHourly", "IFHOURLYRATE");
		tablePrefixMap.put("IfHCHourly", "IFHCHOURLYRATE");
		tablePrefixMap.put("IfDaily", "IFDAILYRATE");
		tablePrefixMap.put("IfHCDaily", "IFHCDAILYRATE");
		
		return tablePrefixMap;
	}
	
	public boolean getIfTables(Object[] lookupTables, Map tables, long startTime, long endTime) {
		return getIfTables(lookupTables, tables, startTime, endTime, false);
	}
	// Adds the archive tables overlapping the range to tables, keyed by lookup table; returns true if any were found
	public boolean getIfTables(Object[] lookupTables, Map tables, long startTime, long endTime, boolean isGraphView) {
		boolean toRet = false;
		
		// For graph daily lookups, a range longer than the daily display interval stores error
		// 8314 and returns false without querying.
		if(isGraphView && Arrays.asList(lookupTables).contains("IfDaily")) {
			long currTime = System.currentTimeMillis();
			long dailyRetentionPeriod = DataMgmtHandler.getInstance().getGraphDisplayInterval(3);
			if((endTime - startTime) > dailyRetentionPeriod) {
				tables.put("error", new Integer(8314));
				return toRet;
			}
		}
		SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
        sq.addSelectColumn(new Column("MetaTable","*"));
        // Overlap test: FROMTIME < endTime and either ENDTIME >= startTime or ENDTIME equal to -1,
        // which matches any start.
        sq.setCriteria(new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookupTables, QueryConstants.IN)
        		.and(new Criteria(new Column("MetaTable","FROMTIME"), new Long(endTime), QueryConstants.LESS_THAN))
        		.and(new Criteria(new Column("MetaTable","ENDTIME"), new Long(startTime), QueryConstants.GREATER_EQUAL)
        				.or(new Criteria(new Column("MetaTable","ENDTIME"), new Long(-1), QueryConstants.EQUAL))));
        // Descending ID order, so each lookup's list comes out highest ID first.
        sq.addSortColumn(new SortColumn("MetaTable", "ID", false));
        try
        {
            DataObject metaDO = DataAccess.get(sq);
            Iterator it = metaDO.getRows("MetaTable");
            while(it.hasNext())
            {
            	Row metaRow = (Row)it.next();
            	String lookupTable = (String)metaRow.get("LOOKUPTABLENAME");
            	// New names are appended to any list already in the map, so repeated calls on the
            	// same map accumulate.
            	List archiveList = (List)tables.get(lookupTable);
            	if(archiveList==null)
            	{
            		archiveList = new ArrayList();
            		archiveList.add(metaRow.get("ARCHIVETABLENAME"));
            		tables.put(lookupTable, archiveList);
            	}
            	else
            	{
            		archiveList.add(metaRow.get("ARCHIVETABLENAME"));
            	}
            	toRet = true;
            }
        }catch(DataAccessException dae)
        {
        	// A query failure is logged and returns false exactly like finding no tables, so the
        	// callers take their fallback branch.
        	dae.printStackTrace();
        }
		return toRet;
	}
	
	
	/**
	 * <p> Returns the archive tables of the lookup key that overlap the given range,
	 * each prefixed with lookUpName. </p>
	 */
	public List getSourceTable(long archiveFrom, long archiveEnd, String lookUpKey, String lookUpName)
	{
		List tableArray = new ArrayList();
		RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
		try
		{
			// Filters the MetaTable rows of the handler's DataObject in memory rather than running
			// a new query; the bounds are FROMTIME <= archiveEnd and ENDTIME > archiveFrom or -1.
			DataObject dObj = raHandler.getMetaDOAscByEndTime();
			Criteria crit = new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookUpKey, QueryConstants.EQUAL)
									.and(new Criteria(new Column("MetaTable","FROMTIME"),new Long(archiveEnd), QueryConstants.LESS_EQUAL))
									.and(new Criteria(new Column("MetaTable","ENDTIME"),new Long(archiveFrom), QueryConstants.GREATER_THAN)
											.or(new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1), QueryConstants.EQUAL)));
			Iterator ite=dObj.getRows("MetaTable",crit);
			while(ite.hasNext())
			{
				Row row = (Row)ite.next();
				String tableName = lookUpName + "_" +(String)row.get("ARCHIVETABLENAME");
				tableArray.add(tableName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return tableArray;
	}
	
	/**
	 * <p> Returns the last archive table of the lookup key that covers archiveEnd,
	 * prefixed with lookUpName, or null if there is none. </p>
	 */
	
	public String getDestinationtable(long archiveFrom, long archiveEnd, String lookUpKey, String lookUpName)
	{
		RunArchiveHandler raHandler = RunArchiveHandler.getInstance();
		String tableName = null;
		try
		{
			// Matches tables whose span contains archiveEnd, with ENDTIME strictly greater or -1;
			// the loop keeps only the last match in the order the DataObject returns rows.
			DataObject dObj = raHandler.getMetaDOAscByEndTime();
			Criteria crit = new Criteria(new Column("MetaTable","LOOKUPTABLENAME"),lookUpKey, QueryConstants.EQUAL)
									.and(new Criteria(new Column("MetaTable","FROMTIME"),new Long(archiveEnd), QueryConstants.LESS_EQUAL))
									.and(new Criteria(new Column("MetaTable","ENDTIME"),new Long(archiveEnd), QueryConstants.GREATER_THAN)
											.or(new Criteria(new Column("MetaTable","ENDTIME"),new Long(-1), QueryConstants.EQUAL)));
			Iterator ite=dObj.getRows("MetaTable",crit);
			while(ite.hasNext())
			{
				Row row = (Row)ite.next();
				tableName = lookUpName + "_" +(String)row.get("ARCHIVETABLENAME");
			}
			return tableName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return tableName;		
	}
	
	/**
	 * <p> Strips the table prefix from targetTable and updates the archive time
	 * of that archive table. </p>
	 */
	public void updateArchiveTime(String targetTable, String lookUpName, long updatedTime)
	{
		try
			{
				// Only the four HC hourly and daily prefixes are removed, so "IFHCDAILYSUM_X"
				// becomes "X"; other names pass through unchanged.
				String archiveName = targetTable.replace("IFHCHOURLYRATE_", "").replace("IFHCHOURLYSUM_", "")
						.replace("IFHCDAILYRATE_", "").replace("IFHCDAILYSUM_", "");
				DynamicTableHandler.getInstance().updateArchiveTime(archiveName, lookUpName, updatedTime);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}
}
