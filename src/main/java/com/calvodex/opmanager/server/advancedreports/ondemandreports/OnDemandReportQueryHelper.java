/*
 * Builds SQL text for on-demand availability, performance, response-time and interface reports,
 * from the monitors, module id, time range and inventory filters held by an OnDemandReportBuilder.
 * Each public query method picks the data tables for the requested period, repeats one per-table
 * SELECT for each table joined by UNION ALL, and wraps the result in an outer SELECT that
 * aggregates per object. getInventoryFilters turns the builder's filters into one OR-joined
 * condition that each query method adds to every per-table WHERE clause. The shared instance keeps
 * time-zone state worked out once in its constructor: a time-column expression for MSSQL or a
 * placeholder flow when the central server and local zones differ.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.InterfaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class OnDemandReportQueryHelper {

	private ReportsLogger logger = new ReportsLogger( OnDemandReportQueryHelper.class.getName() );
	
	/**
	 * Availability columns in the fixed order used for the outer SELECT of getAvailQuery;
	 * membership in this list also decides which requested names are summed at all.
	 */
	private List<String> allAvailMonitorsInSequence = new ArrayList<>();
	
	private static OnDemandReportQueryHelper instance;

	/**
	 * Zone offsets seen when the cached instance was built; getInstance compares against them to
	 * spot a zone or daylight-saving change.
	 */
	private static int instanceCSOffset;
	private static int instanceProbeOffset;

	/**
	 * Returns the cached helper but builds a new one when the central server zone offset or the
	 * local default offset now differs from the stored values, so the time-zone fields set in the
	 * constructor match the current offsets.
	 */
	public static OnDemandReportQueryHelper getInstance()
	{
		long millis = System.currentTimeMillis();
		int csOffset = TimeZone.getTimeZone( NmsUtil.getCSTimeZone() ).getOffset(millis);
		int probeOffset = TimeZone.getDefault().getOffset(millis);
		if( instance == null || csOffset != instanceCSOffset || probeOffset != instanceProbeOffset )
		{
			instance = new OnDemandReportQueryHelper(); 
			instanceCSOffset = csOffset;
			instanceProbeOffset = probeOffset;
		}
		return instance;
	}
	
	/**
	 * Stays -1 unless the database is MSSQL, where the constructor sets it to the
	 * central-minus-local offset in milliseconds.
	 */
	private long timeDiff = -1L;
	
	private String centralTZDiff;
	private String probeTZDiff;
	
	/**
	 * SQL expression for COLLECTIONTIME moved into the central zone: a DATEADD form on MSSQL, an
	 * AT TIME ZONE form when handleTZ is set on other databases, and an empty string otherwise.
	 */
	public String timeColumnToReplace;
	
	/**
	 * Token written into the SQL in place of COLLECTIONTIME when handleTZ is true; this class
	 * never substitutes it, so it stays in the returned query text.
	 */
	public String timeColumnToBeReplaced = "(TIMECOLUMNTOREPLACE)";
	
	/**
	 * True when the central server zone id differs from the local one; as a field initializer it
	 * is set before the constructor body reads it.
	 */
	public boolean handleTZ = !NmsUtil.getCSTimeZone().equals(NmsUtil.getTimeZoneID());
	
    /**
     * Private so instances come only through getInstance; works out timeColumnToReplace once from
     * the offsets at construction time and fills the fixed monitor order.
     */
    private OnDemandReportQueryHelper()
    {
    	StringBuffer formattedTimeColumn = new StringBuffer();
    	
    	// On MSSQL the shift is applied as a millisecond DATEADD, so this branch runs even when
    	// handleTZ is false.
    	if( PureServerUtils.getDatabaseName().equals( "MSSQL" ) )	
		{
    		//get time zone difference
    		long millis = System.currentTimeMillis();
    		
    		final int CSOFFSET = TimeZone.getTimeZone( NmsUtil.getCSTimeZone() ).getOffset(millis);
    		final int PROBEOFFSET = TimeZone.getDefault().getOffset(millis);
    		
    		// Example: central zone at +5:30 gives 19800000 ms, a local zone at UTC gives 0, so
    		// the column becomes DATEADD(ms,19800000,COLLECTIONTIME).
    		timeDiff = (long) (CSOFFSET - PROBEOFFSET);
    		
    		formattedTimeColumn.append("DATEADD(ms,");
    		formattedTimeColumn.append(timeDiff);
    		formattedTimeColumn.append(",COLLECTIONTIME)");
		}
    	else if (handleTZ) {
    	    long millis = System.currentTimeMillis();
            
            final int CSOFFSET = TimeZone.getTimeZone( NmsUtil.getCSTimeZone() ).getOffset(millis);
            if (CSOFFSET >= 0) centralTZDiff = "+";
            else centralTZDiff = "";
            // Offsets are turned into hour:minute text without zero padding; +5:30 gives 330
            // minutes, 5 hours and 30 minutes, so the string is "+5:30", while +5:00 gives "+5:0".
            int totalminutes = CSOFFSET / (60 * 1000);
            int hours = totalminutes / 60;
            int minutes = totalminutes % 60;
            centralTZDiff += hours + ":" + minutes;
            
            final int PROBEOFFSET = TimeZone.getDefault().getOffset(millis);
            if (PROBEOFFSET >= 0) probeTZDiff = "+";
            else probeTZDiff = "";
            totalminutes = PROBEOFFSET / (60 * 1000);
            hours = totalminutes / 60;
            minutes = totalminutes % 60;
            probeTZDiff += hours + ":" + minutes;
    	    
    	    // Reads COLLECTIONTIME as central-zone time and then converts it to the local zone.
    	    formattedTimeColumn.append("((COLLECTIONTIME AT TIME ZONE \'")
                               .append(centralTZDiff)
                               .append("\') AT TIME ZONE \'")
                               .append(probeTZDiff)
                               .append("\')");
        }
    	
		allAvailMonitorsInSequence.add("ELEMENTDOWN");
		allAvailMonitorsInSequence.add("DEPENDENTUNAVAILABLE");
		allAvailMonitorsInSequence.add("ONHOLD");
		allAvailMonitorsInSequence.add("ONMAINTENANCE");
		allAvailMonitorsInSequence.add("PARENTDOWN");
		allAvailMonitorsInSequence.add("NOTMONITORED");
		allAvailMonitorsInSequence.add("UPTIME");
		
		// Left empty when the database is not MSSQL and the two zones match.
		timeColumnToReplace = formattedTimeColumn.toString();
    }
    
	/**
	 * Builds a three-level query: per-table sums grouped by MOID, joined with UNION ALL, summed
	 * again per MOID, then an outer SELECT listing all seven availability columns plus an
	 * Availablity percentage. It removes "Availability" from the caller's availMonitorsList, so
	 * that list must be mutable. It returns null for an unsupported module id or when the time
	 * object lists no tables.
	 */
	public String getAvailQuery( OnDemandReportBuilder builder, List<String> availMonitorsList, List<String> preparedStatementTypes, List<Object> preparedStatementValues ) throws Exception
	{						
		String timeColumn = "COLLECTIONTIME";		//Represents the column that needs to be used in the time block
		
		String databaseName = PureServerUtils.getDatabaseName();
		
		// With differing zones the time filters use the placeholder token instead of the raw
		// column.
		if (handleTZ) timeColumn = timeColumnToBeReplaced;
		
		ReportParams reportParams = builder.getReportParams();

		StringBuffer availQuery = new StringBuffer( "SELECT MOID," );
		
		// The builder's request id is written as a literal REQUESTID column on every row.
		availQuery.append( builder.getRequestId() ).append(" as REQUESTID,");		//Case for Temp Availability Table

		TimeObject timeObject = ReportUtil.getTimeObject(reportParams);

		boolean isAvailSelected = false;
		
		String availabilityStringForPrefix = "";		//To store the Availability Monitors part
		
		StringBuffer monitorsToAppendInInnerQuery = new StringBuffer("");
		
		//To check if Availability is among the selected monitors
		if( availMonitorsList.contains("Availability") )
		{
			// Choosing Availability always sums the four columns the percentage formula needs,
			// even if the caller did not list them.
			availabilityStringForPrefix = " SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(UPTIME) AS UPTIME, ";
			availMonitorsList.remove( "Availability" );
			isAvailSelected = true;		//To distinguish if Availability is present or not, and also to know if the select query needs 4 columns or only Availability column 
		}
		
		//Loop which appends the Monitor names to the Query
		for( String monitorName : availMonitorsList )
		{
			// Names outside the fixed availability list are skipped, so they produce neither a SUM
			// nor an outer column.
			if( !allAvailMonitorsInSequence.contains(monitorName) )
			{
				continue;
			}
			// When Availability is chosen, the four columns it already sums are skipped here so no
			// column appears twice. Example: [Availability, UPTIME, ONHOLD] yields "SUM (ONHOLD)
			// AS ONHOLD , " followed by the four-column prefix.
			if( ! isAvailSelected || !(monitorName.equals("ELEMENTDOWN") || monitorName.equals("DEPENDENTUNAVAILABLE") || monitorName.equals("PARENTDOWN") || monitorName.equals("UPTIME"))){	//Leave out the Avail Monitors ( like Elementdown, Uptime, etc )
				monitorsToAppendInInnerQuery.append( "SUM (" ).append( monitorName ).append(") AS ").append( monitorName ).append( " , " );
			}
		}
		// Both pieces end in ", " so MOID can follow directly; with nothing selected the list is
		// empty and the SELECT is just MOID.
		monitorsToAppendInInnerQuery.append( availabilityStringForPrefix );
		
		// Columns that are not requested are emitted as -1, so the outer result always has the
		// same seven columns in the same order.
		for( String monitorNameInDB : allAvailMonitorsInSequence )		//To get Monitor names ( Availability Monitor List ) in Fixed sequence for the Derived Table
		{			
			if(availMonitorsList.contains(monitorNameInDB)){		//Corresponds to any one of Elementdown or any monitor
				availQuery.append(monitorNameInDB);
			}else{		//If the monitor is not selected, fill with -1 values
				availQuery.append(" -1 as ").append(monitorNameInDB);
			}
			availQuery.append(",");
		};

		// The percentage reads ELEMENTDOWN and the other sums from the derived table, not the -1
		// aliases, so it stays correct even when those columns are shown as -1.
		if( isAvailSelected )		//To distinguish if Availability is selected or not. True if Availability is part of selected monitor list.
		{
			//Availability is selected. Calculating Availability percentage
			if(PureServerUtils.getDatabaseName().equals("MSSQL")){		//MSSQL syntax
				// Down time over total time, subtracted from 1. Example: 60 down and 540 up gives
				// 1 - 60/600.0001 ≈ 0.9, so 90.000. The .0001 keeps the divisor non-zero, so
				// all-zero sums give 100.
				availQuery.append("CAST(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as decimal(18,3)) as Availablity FROM ( ");				
			}else{		//Syntax for other databases
				availQuery.append("ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as Availablity FROM ( ");
			}
		}
		else
		{
			// Without Availability the percentage column is still present but fixed at -1.
			availQuery.append(" -1 as Availablity FROM ( ");
		}
		
		StringBuffer queryBeforeUnionALL = new StringBuffer(""); 
		// The same SUM list is used twice: here it adds up the per-table rows of the union, and in
		// innerQuery it sums within each table.
		queryBeforeUnionALL.append(" SELECT ").append( monitorsToAppendInInnerQuery ).append( "MOID FROM ( " );
		
		StringBuffer innerQuery = new StringBuffer(" SELECT ").append( monitorsToAppendInInnerQuery ).append( "ManagedObject.MOID " );
		
		String tableCondition = "";

		int advancedReportsModuleId = builder.getAdvancedReportsModuleId();
		// Module ids 1 and 2 join through PolledData on the device or parent name; ids 3 and 4
		// leave tableCondition empty, so the OpManagerObject join below is skipped for them.
		switch (advancedReportsModuleId) {
		//for Server Report Module
		case 1:
			innerQuery.append(" from PolledData INNER JOIN ManagedObject ON ManagedObject.NAME= PolledData.AGENT and PolledData.NAME='stat' ");
			tableCondition = "PolledData.AGENT";
			break;
		//for Interface report module
		case 2:
			innerQuery.append(" from PolledData INNER JOIN ManagedObject ON ManagedObject.NAME= PolledData.ParentObj and PolledData.NAME='IntfStats' ");
			tableCondition = "PolledData.ParentObj";
			break;
		//for Service Report Module
		case 3:
			innerQuery.append(" from ManagedObject ");
			break;
		//for URL Report Module
		case 4:
			innerQuery.append(" from ManagedObject ");
			break;
		default:
			logger.info("Advanced Report Module Id received is not supported for Availability Query : Received Module Id is :  "+advancedReportsModuleId);
			return null;
		}
		// The query deliberately ends with an open INNER JOIN; either the OpManagerObject join or
		// the availability table name finishes it.
		innerQuery.append(" INNER JOIN ");
		
		Map<String, List<OnDemandReportFilterObject>> inventoryFilters = builder.getInventoryFilters();
		
		String inventoryFilterQuery = getInventoryFilters(builder, preparedStatementTypes, preparedStatementValues);
		
		// A ManagedObject filter needs no extra join because ManagedObject is already joined; an
		// OpManagerObject filter inserts its join and leaves another INNER JOIN open for the table
		// name.
		if(inventoryFilters != null && !inventoryFilters.isEmpty() && !tableCondition.isEmpty())
		{
			for(String inventoryTableName : inventoryFilters.keySet()){
				switch(inventoryTableName)
				{
					case "ManagedObject" : 
						break;
					case "OpManagerObject" :
						innerQuery.append(" OpManagerObject ON OpManagerObject.NAME = ").append(tableCondition).append(" INNER JOIN ");						
						break;
				}
			}
		}
		
		StringBuffer unionQuery = new StringBuffer("");
		
		// Extra time-window condition from the report params, using the same time column; it is
		// added only when it is not empty.
		StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock( reportParams, timeColumn, databaseName);
		
		boolean isFirst = true;
		
		if(timeObject.tablesList != null && !timeObject.tablesList.isEmpty())
		{
			// Each availability table gets its own copy of innerQuery, joined to ManagedObject by
			// ELEMENTID, and the copies are linked with UNION ALL.
			for(Object tableName : timeObject.tablesList ){
				if(!isFirst)
				{
					unionQuery.append(" UNION ALL ");
				}
				isFirst = false;
				// Service and URL modules have no PolledData join, so ManagedObject is narrowed by
				// class name or type instead.
				unionQuery.append(innerQuery).append( tableName.toString() ).append(" ON ELEMENTID=ManagedObject.MOID WHERE ");
				if(builder.getAdvancedReportsModuleId() == AdvReportsConstants.SERVICE_MODULE_ID){
					unionQuery.append(" ManagedObject.CLASSNAME='InetService' AND ");
				}else if(builder.getAdvancedReportsModuleId() == AdvReportsConstants.URL_MODULE_ID){
					unionQuery.append(" ManagedObject.TYPE='URL' AND ");
				}
				// The range is open at the start and closed at the end, so a row exactly at
				// startTime is left out and one at endTime is kept.
				unionQuery.append(timeColumn).append(" > '").append( new OpManagerTimeStamp(reportParams.time.startTime)).append(" ' AND ");
				unionQuery.append(timeColumn).append("<= '").append( new OpManagerTimeStamp(reportParams.time.endTime)).append("'");
				if(timeWindowBlock.length() > 0){
					unionQuery.append(" AND ").append(timeWindowBlock);	
				}
				if(!inventoryFilterQuery.isEmpty()){
					unionQuery.append(" AND ( ");
					unionQuery.append(inventoryFilterQuery);
					unionQuery.append(" ) ");
				}
				unionQuery.append(" GROUP BY ManagedObject.MOID ");
			}
			// Closes the union as AvailInnerQuery, sums it per MOID, then closes the outer derived
			// table as AvailabilityQuery.
			queryBeforeUnionALL.append( unionQuery ).append(" ) as  AvailInnerQuery GROUP BY MOID ");
			availQuery.append( queryBeforeUnionALL ).append(" ) as AvailabilityQuery ");
		}
		else
		{
			return null;
		}
		return availQuery.toString();
	}
	/**
	 * To get the Performance Query... With Min, Max and AVG values ( Grouped per POLLID )
	 */
	public String getPerformanceQuery( OnDemandReportBuilder builder, List<String> preparedStatementTypes, List<Object> preparedStatementValues )
	{
		Map<String, List<OnDemandReportFilterObject>> inventoryFilters = builder.getInventoryFilters();
		// Filters are built once and the same condition text is added to every per-table block.
		String inventoryFilterQuery = getInventoryFilters(builder, preparedStatementTypes, preparedStatementValues);	

		List<String> performanceMonitors = builder.getPerformanceMonitors();

		ReportParams params = builder.getReportParams();

		StringBuffer perfQuery = new StringBuffer("");
		
		//Stats data tables holding the selected monitors
		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(performanceMonitors.toArray( new String[0] ));
		// The granularity chosen for the period decides the storage suffix; only daily and hourly
		// tables fill the table list, so any other choice leaves it empty and the method returns
		// null.
		String tableName = ReportUtil.getInstance().getStatsTable(params.time.startTime, params.time.endTime, params.time.timeWindow, true);
		
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
		List<String> tables = new ArrayList<>();
		
		if(isDailyTable){
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage( statsTables, "_DAILY");
			tables = ReportUtil.getInstance().getArchiveTableList( statsTables, params.time.startTime, params.time.endTime);
		}else if(isHourlyTable){
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage( statsTables, "_HOURLY");
			tables = ReportUtil.getInstance().getArchiveTableList( statsTables, params.time.startTime, params.time.endTime);
		}
		// Monitor names are embedded as quoted literals with single quotes doubled.
		if(tables != null && !tables.isEmpty()){
			boolean firstTime = true;

			StringBuffer perfMonitorsForPS = new StringBuffer(" ( ");
						
			for( int i=0; i<performanceMonitors.size(); i++)
			{
				perfMonitorsForPS.append("'").append( String.valueOf(performanceMonitors.get(i)).replace("'", "''") ).append("',");
			}
			
			// Swaps the trailing comma for the closing bracket. Example: [CPU, Memory] becomes " (
			// 'CPU','Memory')".
			perfMonitorsForPS.replace( (perfMonitorsForPS.length()-1), perfMonitorsForPS.length(), ")" );
			
			// The outer query takes the average of the per-table averages, so each table counts
			// equally whatever its row count, and it keeps the overall minimum and maximum.
			perfQuery.append("SELECT POLLID,REQUESTID, ");
			
			if(PureServerUtils.getDatabaseName().equals("MSSQL")){
				perfQuery.append(" CAST(AVG(VAL) as decimal(18,9)) AS VAL, CAST(MIN(MINVALUE) as decimal(18,9)) AS MINVALUE, CAST(MAX(MAXVALUE) as decimal(18,9)) AS MAXVALUE ");
			}else{
				perfQuery.append(" ROUND(AVG(VAL),9) AS VAL, ROUND(MIN(MINVALUE),9) AS MINVALUE, ROUND(MAX(MAXVALUE),9) AS MAXVALUE ");
			}
			
			perfQuery.append(" FROM ( ");
			
			String timeBlock = ReportUtil.getTimeBlock( builder.getReportParams() );
			
			for( String table : tables ) 
			{
				if(! firstTime)
				{
					perfQuery.append(" UNION ALL ");
				}
				firstTime = false;
				
				if(PureServerUtils.getDatabaseName().equals("MSSQL")){
					// Per-table minimum, maximum and average for each POLLID, rounded to 9 places.
					perfQuery.append("SELECT CAST(MIN(MINVALUE) as decimal(18,9)) as MINVALUE,CAST(MAX(MAXVALUE) as decimal(18,9)) as MAXVALUE,CAST(AVG(VAL) as decimal(18,9)) as VAL,POLLID,");
				}else{
					perfQuery.append("SELECT ROUND(MIN(MINVALUE),9) as MINVALUE,ROUND(MAX(MAXVALUE),9) as MAXVALUE,ROUND(AVG(VAL),9) as VAL,POLLID,");
				}
				
				perfQuery.append( builder.getRequestId()).append(" as REQUESTID FROM ").append( table ).append(" as statTable INNER JOIN PolledData ON PolledData.ID = statTable.POLLID ");
				

				// Inventory tables are joined on the PolledData agent name so the filter columns
				// can be referenced.
				if(inventoryFilters != null && !inventoryFilters.isEmpty())
				{
					for(String inventoryTableName : inventoryFilters.keySet()){
						switch(inventoryTableName)
						{
							case "ManagedObject" : 
								perfQuery.append(" INNER JOIN ManagedObject ON ManagedObject.NAME = PolledData.AGENT ");
								break;
							case "OpManagerObject" :
								perfQuery.append(" INNER JOIN OpManagerObject ON OpManagerObject.NAME = PolledData.AGENT ");								
								break;
						}
					}
				}
				
				perfQuery.append(" WHERE PolledData.POLICYNAME IN ").append( perfMonitorsForPS).append(" AND ").append(timeBlock);
				if(!inventoryFilterQuery.isEmpty()){
					perfQuery.append(" AND ( ");
					perfQuery.append(inventoryFilterQuery);
					perfQuery.append(" ) ");
				}
				perfQuery.append(" GROUP BY statTable.POLLID");
			}		
		}else{
			logger.info("OnDemandReportQueryHelper ::: getPerformanceQuery :::  Performance Query tables list is empty");
			return null;
		}
		
		// Merges the per-table rows into one row per POLLID and REQUESTID.
		perfQuery.append(" ) as PerfTable GROUP BY PerfTable.POLLID,PerfTable.REQUESTID");
		
		return perfQuery.toString();		//Query would return POLLID, REQUESTID, VAL, MINVALUE, MAXVALUE fields
	}
	
	/**
	 * Builds a per-POLLID and INSTANCE average of VAL, rounded to a whole number, from the stats
	 * tables for the period. It returns null for the interface module or when no tables cover the
	 * period.
	 */
	public String getResponseTimeQuery( OnDemandReportBuilder builder, List<String> responseMonitors, List<String> preparedStatementTypes, List<Object> preparedStatementValues )
	{		
		String queryInstance = "";
		
		// Maps the requested monitors to INSTANCE values: Packet_Loss to 'Packet_Loss' and
		// ResponseTime to 'Device'. Both selected give 'Packet_Loss','Device'.
		if( responseMonitors.contains("Packet_Loss") )
		{
			queryInstance = "'Packet_Loss'";
			if(responseMonitors.contains("ResponseTime"))
			{
				queryInstance += ",'Device'";
			}
		}
		else
		{
			if( responseMonitors.contains("ResponseTime"))
			{
				queryInstance = "'Device'";
			}			
		}
		
		Map<String, List<OnDemandReportFilterObject>> inventoryFilters = builder.getInventoryFilters();
		String inventoryFilterQuery = getInventoryFilters(builder, preparedStatementTypes, preparedStatementValues);
		
		ReportParams reportParams = builder.getReportParams();
		
		StringBuffer finalQuery = new StringBuffer("SELECT POLLID,");
		finalQuery.append( builder.getRequestId() ).append(" as REQUESTID,INSTANCE, ");
		
		if(PureServerUtils.getDatabaseName().equals("MSSQL"))		//To implement for different database specifications
		{			
			finalQuery.append(" CAST(avg(VAL) as decimal(18,0)) AS VAL");
		}
		else
		{
			finalQuery.append(" ROUND(avg(VAL),0) as VAL");
		}
		finalQuery.append(" FROM ( ");
		
		//Gets the list of (STATSDATA Tables) tables which have the data to be queried out
		List<String> responseMonitorTableList = DynamicTableHandler.getInstance().getTables( reportParams.time.startTime, reportParams.time.endTime, reportParams.time.timeWindow, true );
				
		// Without tables there is nothing to union, so null is returned.
		if( ! responseMonitorTableList.isEmpty())		//If table list isEmpty don't proceed futher
		{
			String timeBlock = ReportUtil.getTimeBlock( reportParams );
			
			String prefix = "";
			if(PureServerUtils.getDatabaseName().equals("MSSQL")){
				prefix = "SELECT PolledData.ID as POLLID,CAST(avg(VAL) as decimal(18,0)) as VAL,INSTANCE from ";
			}else{
				prefix = "SELECT PolledData.ID as POLLID,ROUND(avg(VAL),0) as VAL,INSTANCE from ";
			}
			
			boolean isFirst = true;
			
			// Only 'stat' polls are used, and rows whose VAL is -1 are excluded from the averages.
			StringBuffer suffix = new StringBuffer(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' ");
		
			int advancedReportsModuleId = builder.getAdvancedReportsModuleId();

			// The module-specific conditions extend the ON clause of the PolledData join before
			// any inventory join is added; module ids outside 1 to 4 add nothing here.
			switch (advancedReportsModuleId) {
			//for Server Report Module
			case 1:
				suffix.append(" AND INSTANCE IN ( ").append( queryInstance ).append(") ");
				if(inventoryFilters != null && !inventoryFilters.isEmpty())
				{
					for(String inventoryTableName : inventoryFilters.keySet()){
						if(inventoryTableName.equals("ManagedObject")){
							suffix.append(" INNER JOIN ManagedObject ON PolledData.PARENTOBJ=ManagedObject.NAME ");
						}else if(inventoryTableName.equals("OpManagerObject")){
							suffix.append(" INNER JOIN OpManagerObject ON OpManagerObject.NAME = PolledData.AGENT ");
						}
					}
				}
				break;
			//for Interface report module
			case 2:
				logger.info("Response Time and packetloss is not available for Interfaces");
				return null;

			//for Service Report Module
			case 3:
				// Services are every instance except device response, packet loss and URL rows,
				// matched to ManagedObject by TYPE.
				suffix.append(" AND INSTANCE NOT IN ('Device','Packet_Loss','Url') ");
				if(inventoryFilters != null && !inventoryFilters.isEmpty())
				{
					for(String inventoryTableName : inventoryFilters.keySet()){
						if(inventoryTableName.equals("ManagedObject")){
							suffix.append(" INNER JOIN ManagedObject ON ManagedObject.TYPE=statsD.INSTANCE ");
						}
					}
				}
				break;

			//for URL Report Module
			case 4:
				suffix.append(" AND PolledData.POLICYNAME = 'OpManagerUrlStatusPoll' ");	//Because of URL we are changing the suffix to Policy Name instead of Instance
				if(inventoryFilters != null && !inventoryFilters.isEmpty())
				{
					for(String inventoryTableName : inventoryFilters.keySet()){
						if(inventoryTableName.equals("ManagedObject")){
							suffix.append(" INNER JOIN ManagedObject ON PolledData.PARENTOBJ=ManagedObject.NAME ");
						}
					}
				}
				break;
			}
			// Stored on the builder's ReportParams; when the first table is a daily table, the
			// time-window or business-hour rule is switched off.
			reportParams.addTimeWindowOrBHRule = !( responseMonitorTableList.get(0).contains("DAILY"));
			
			for( String tableName : responseMonitorTableList )
			{
				if( ! isFirst )
				{
					finalQuery.append(" UNION ALL ");
				}
				else{
					isFirst = false;
				}
				
				// The same prefix, suffix, time block and filter are repeated for each table, and
				// each block is grouped by poll id and instance.
				finalQuery.append( prefix ).append( tableName ).append( suffix ).append(" WHERE ").append( timeBlock);
				if(!inventoryFilterQuery.isEmpty()){
					finalQuery.append(" AND ( ");
					finalQuery.append(inventoryFilterQuery);
					finalQuery.append (") ");
				}
				finalQuery.append(" GROUP BY PolledData.ID, statsD.INSTANCE ");
			}
		}
		else
		{
			logger.info("getResponseTimeQuery: Table List is empty for the selected time period from "+reportParams.time.startTime+" to end time "+reportParams.time.endTime);
			return null;
		}
		// Averages the per-table averages again, one row per poll and instance.
		finalQuery.append( " ) as ResponseTimeQuery GROUP BY ResponseTimeQuery.POLLID,ResponseTimeQuery.INSTANCE");
		
		return finalQuery.toString();
	}
	
	/**
	 * Builds interface traffic aggregates per interface MOID from paired data and rate tables.
	 * Each pair gives a per-interface SUM, MIN and MAX with a row count; the outer query divides
	 * summed averages by summed counts. Monitors that are not selected come back as -1. It returns
	 * null when no tables are found or only raw tables exist.
	 */
	public String getInterfaceMonitorsQuery( OnDemandReportBuilder builder, List<String> preparedStatementTypes, List<Object> preparedStatementValues)
	{						
		List<String> perfMonitorsList = builder.getPerformanceMonitors();
		
		// Total Utilization and Total Traffic are derived from receive and transmit traffic, so
		// they are replaced by those two monitors.
		Set<String> monitorSet = new HashSet<>(perfMonitorsList);
		if(perfMonitorsList.contains("Total Utilization")){
			monitorSet.add("Interface Rx Traffic");
			monitorSet.add("Interface Tx Traffic");
			monitorSet.remove("Total Utilization");
		}
		if(perfMonitorsList.contains("Total Traffic")){
			monitorSet.add("Interface Rx Traffic");
			monitorSet.add("Interface Tx Traffic");
			monitorSet.remove("Total Traffic");
		}
		String inventoryFilterQuery = getInventoryFilters(builder, preparedStatementTypes, preparedStatementValues);

		String timeColumn = "COLLECTIONTIME";		//Represents the column that needs to be used in the time block
		
		if (handleTZ) timeColumn = timeColumnToBeReplaced;
		
		ReportParams reportParams = builder.getReportParams();

		ReportBuilder reportBuilder = new ReportBuilder();
    	OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    	InterfaceReports intfReports = new InterfaceReports();
    	String dbType = PureServerUtils.getDatabaseName();
    	
    	// Table selection for the period; an IfHCRaw key makes the method give up, and an
    	// IfHCDaily key switches off the time-window rule.
    	Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports( reportParams.time.startTime, reportParams.time.endTime, false,true);
    	
    	if(tables.isEmpty()) {
    		OpManagerLogger.printLog(1, " getInterfacePerformanceQuery :  NO TABLES FOUND");
    		return null;
    	}
    	if(tables.containsKey("IfHCRaw")){
    		OpManagerLogger.printLog(1, "No Tables Exist for Interface Data for Advanced Reports ");
    		return null;
    	}
    	if(tables.containsKey("IfHCDaily")){
    		reportParams.addTimeWindowOrBHRule = false;
    	}
    	// Two position-aligned lists: data tables and their matching rate tables.
    	List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
    	List rateTables = IntfDataTableHandler.getInstance().getTableList(tables, true);
    	String timeWindowToAppend = ReportUtil.getInstance().getAvlTimeWindowBlock( reportParams, timeColumn, dbType ).toString();
		timeWindowToAppend = timeWindowToAppend.trim().equals("")?"":" AND "+timeWindowToAppend;
    	// When zones differ, the converted time expression is pointed at the comm alias so the
    	// BETWEEN compares shifted times.
    	String commTimeColumn = handleTZ ? timeColumnToReplace.replace("COLLECTIONTIME", "comm.COLLECTIONTIME") : "comm.COLLECTIONTIME";
    	// Template with (?), $tableName, $rateTableName, $startTime and $endTime markers, filled
    	// in later; COUNTT counts the samples used to weight the final average.
    	String initQuery = "SELECT ManagedObject.MOID, count(comm.ID) COUNTT, (?) ipa.PARENTNODE as DEVICENAME , si.IFSPEED as IFSPEED, si.IFSPEEDIN as IFSPEEDIN, si.IFSPEEDOUT as IFSPEEDOUT from SnmpInterface si INNER JOIN ManagedObject ON si.NAME=ManagedObject.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON ManagedObject.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND "+commTimeColumn+" BETWEEN '$startTime' AND '$endTime' "+timeWindowToAppend+" "; 
    	StringBuffer toAddinTempQuery = new StringBuffer();
    	StringBuffer monitorNames = new StringBuffer("");
    	// Every known interface monitor adds three columns to the outer list, so the column set is
    	// the same whatever was selected; the order follows the map's own iteration.
    	for(String monitorName : ProbeRequestConstants.INTERFACEMONITORNAMEVSCOLUMNNAME.keySet()) {
    		String columnNameInCentralTable = ProbeRequestConstants.INTERFACEMONITORNAMEVSCOLUMNNAME.get(monitorName);
    		if(monitorSet.contains(monitorName)) {
    			InterfaceReports.InterfaceReportParams intfParams = reportBuilder.constructInterfaceParams(intfReports, ReportBuilder.REPORT_NAME.get(monitorName.toString()));
				// Wraps the octet counters in cast(... as numeric) so the aggregates run on
				// numeric values.
				if(intfParams.avgColumn.contains("INOCTETS") || intfParams.avgColumn.contains("OUTOCTETS")){
		    		intfParams.avgColumn = intfParams.avgColumn.replace("INOCTETS","cast(INOCTETS as numeric)");
		    		intfParams.avgColumn = intfParams.avgColumn.replace("OUTOCTETS","cast(OUTOCTETS as numeric)");
				}
				if(intfParams.maxColumn.contains("INOCTETS_MAX") || intfParams.maxColumn.contains("OUTOCTETS_MAX")){
					intfParams.maxColumn = intfParams.maxColumn.replace("INOCTETS_MAX","cast(INOCTETS_MAX as numeric)");
			   		intfParams.maxColumn = intfParams.maxColumn.replace("OUTOCTETS_MAX","cast(OUTOCTETS_MAX as numeric)");
				}
				// Inner columns are a SUM of the average expression, not an average, so the outer
				// query can divide by the total sample count.
				monitorNames.append(" SUM ( ").append(intfParams.avgColumn).append(" ) ").append(" as \"").append(columnNameInCentralTable).append("_AVG").append("\" ").append(", ")
							.append(" MIN ( ").append(intfParams.minColumn).append(" ) ").append(" as \"").append(columnNameInCentralTable).append("_MIN").append("\" ,")
							.append(" MAX ( ").append(intfParams.maxColumn).append(" ) ").append(" as \"").append(columnNameInCentralTable).append("_MAX").append("\" ,");
				// Weighted average across tables. Example: one table with sum 300 over 3 samples
				// and another with 100 over 1 gives 400/4 = 100.
				if(dbType.equals("MSSQL")) {
					toAddinTempQuery.append("cast(min(\"").append(columnNameInCentralTable).append("_MIN\") as decimal(18,2)) as ").append("\"").append(columnNameInCentralTable).append("_MIN\" ,")
									.append("cast(max(\"").append(columnNameInCentralTable).append("_MAX\") as decimal(18,2)) as ").append("\"").append(columnNameInCentralTable).append("_MAX\" ,")
									.append(" cast( sum( ").append("\"").append(columnNameInCentralTable).append("_AVG").append("\"").append(" ) /sum(COUNTT) as decimal(18,2)) ").append(" as \"").append(columnNameInCentralTable).append("_AVG\" ,");
						}
				else {
					toAddinTempQuery.append("round(cast(min(\"").append(columnNameInCentralTable).append("_MIN\") as numeric), 2)  as ").append("\"").append(columnNameInCentralTable).append("_MIN\" ,")
									.append("round(cast(max(\"").append(columnNameInCentralTable).append("_MAX\") as numeric), 2) as ").append("\"").append(columnNameInCentralTable).append("_MAX\" ,")
									.append(" round( sum( ").append("\"").append(columnNameInCentralTable).append("_AVG").append("\"").append(" ) /sum(COUNTT), 2 ) ").append(" as \"").append(columnNameInCentralTable).append("_AVG\" ,");
					
				}
			}
			else{
				// Unselected monitors still get _MIN, _MAX and _AVG columns, fixed at -1.
				toAddinTempQuery.append(" -1 as \"").append(columnNameInCentralTable).append("_MIN\",");
				toAddinTempQuery.append(" -1 as \"").append(columnNameInCentralTable).append("_MAX\",");
				toAddinTempQuery.append(" -1 as \"").append(columnNameInCentralTable).append("_AVG\",");
			}
    	}
    	
    	// Each monitor fragment ends in a comma, so ipa.PARENTNODE follows directly.
    	initQuery = initQuery.replace("(?)",monitorNames.toString());
    	
    	StringBuffer queryBuf = new StringBuffer();
    	
    	queryBuf.append( insertTimeStamp(initQuery, reportParams.time.startTime, reportParams.time.endTime) ).append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME ");
    	
    	if(!inventoryFilterQuery.isEmpty()){
    		queryBuf.append(" WHERE ( ").append(inventoryFilterQuery).append( " ) ");
    	}
    	
    	queryBuf.append(" GROUP BY ManagedObject.MOID,ipa.PARENTNODE,si.IFSPEED,si.IFSPEEDIN,si.IFSPEEDOUT ");
    	String unionSelQuery = queryBuf.toString();
    	String rateTableName = "";
    	// Expects at least one entry in each list, because the first pair is taken with next()
    	// without checking.
    	Iterator iter = tableNamesList.iterator();
    	Iterator it = rateTables.iterator();
    	StringBuffer unionQueryBuf = new StringBuffer();
    	unionQueryBuf.append("(");
    	// Placeholders are replaced across the whole accumulated text; earlier segments are
    	// already filled in, so only the new segment changes.
    	unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", iter.next().toString()));
    	String unionStr=unionQueryBuf.toString();
    	unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", it.next().toString());
    	unionQueryBuf = new StringBuffer(unionStr);
    	// Stops when either list runs out, so extra entries in the longer list are ignored.
    	while(iter.hasNext() && it.hasNext()) {
    		rateTableName = (String)it.next();
    		String tableName = (String) iter.next();
    		unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", tableName));
    		unionStr=unionQueryBuf.toString();
        	unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", rateTableName);
        	unionQueryBuf = new StringBuffer(unionStr);
    	}
    	unionQueryBuf.append(")");
    	String unionQuery = unionQueryBuf.toString();
    	StringBuffer intfTempTableSelQuery = new StringBuffer("SELECT temp.MOID as MOID,");
    	intfTempTableSelQuery.append( builder.getRequestId() ).append(" as REQUESTID,");
    	intfTempTableSelQuery.append(toAddinTempQuery.toString());
    	
    	// Swaps the trailing comma of the column list for FROM.
    	intfTempTableSelQuery.replace(intfTempTableSelQuery.length()-1, intfTempTableSelQuery.length()," FROM ");
    	
    	// Each temp row is matched to the device's ManagedObject by name and grouped back to one
    	// row per interface MOID.
    	String finalQry = intfTempTableSelQuery.toString()+"("+unionQuery+") as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME GROUP BY temp.MOID " ;
    	
    	return finalQry;
	}
	
	/**
	 * Replaces the $startTime and $endTime markers with OpManagerTimeStamp text for the two
	 * instants.
	 */
	public String insertTimeStamp(String initBlock,long startTime,long endTime)
	{
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock, "\\$startTime", new OpManagerTimeStamp(startTime).toString()),"\\$endTime",new OpManagerTimeStamp(endTime).toString());
	}
	
	/**
	 * Joins every filter of every inventory table with OR into one condition, which callers wrap
	 * in brackets. An unsupported operator discards everything built so far and returns "", so no
	 * inventory filter is applied. Example: TYPE = Router and NAME contains sw give
	 * "ManagedObject.TYPE='Router'  OR OpManagerObject.NAME LIKE '%sw%' ".
	 */
	private String getInventoryFilters(OnDemandReportBuilder builder, List<String> preparedStatementTypes, List<Object> preparedStatementValues){
		
		StringBuffer inventoryFilterQuery = new StringBuffer("");
		Map<String, List<OnDemandReportFilterObject>> inventoryFilters = builder.getInventoryFilters();
		
		if(inventoryFilters != null && !inventoryFilters.isEmpty())
		{
			boolean isFirstTime = true;
			for(String tableName : inventoryFilters.keySet()){
				List<OnDemandReportFilterObject> filters = inventoryFilters.get(tableName);
				for(OnDemandReportFilterObject eachFilter : filters){
					if(!isFirstTime){
						inventoryFilterQuery.append(" OR ");
					}
					isFirstTime = false;
					inventoryFilterQuery.append(eachFilter.getTableName()).append(".").append(eachFilter.getColumnName());
					String operator = eachFilter.getOperator();
					if(operator.equals( "=" ) || operator.equals("!=") || operator.equals(">") || operator.equals("<") )
					{
						inventoryFilterQuery.append(operator);
						if(eachFilter.getColumnType().equals("TEXT")){
							//Quotes are doubled so the value stays inside the SQL string literal
							inventoryFilterQuery.append("'").append(String.valueOf(eachFilter.getColumnValue()).replace("'", "''")).append("' ");
						}
						else{
							// Non-text columns go through toSqlValue, so numbers stay unquoted and
							// null becomes NULL.
							inventoryFilterQuery.append(toSqlValue(eachFilter.getColumnValue())).append(" ");
						}
					} else if(operator.equals("contains")){
						// contains and notcontains wrap the value in % wildcards with single
						// quotes doubled.
						inventoryFilterQuery.append(" LIKE '%").append(String.valueOf(eachFilter.getColumnValue()).replace("'", "''")).append("%' ");
					} else if(operator.equals("notcontains")){
						inventoryFilterQuery.append(" NOT LIKE '%").append(String.valueOf(eachFilter.getColumnValue()).replace("'", "''")).append("%' ");
					} else {
						return "";
					}
				}
			}	
		}
		return inventoryFilterQuery.toString();
	}

	/**
	 * Renders a literal: null as NULL, a Number through toString, and anything else quoted with
	 * single quotes doubled. Example: 42 gives 42 and O'Neil gives 'O''Neil'.
	 */
	private String toSqlValue(Object value)
	{
		if(value == null){
			return "NULL";
		}
		if(value instanceof Number){
			return value.toString();
		}
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
