/*
 * Builds process performance reports (CPU or memory, as percentages or absolute bytes) and the
 * matching dashboard widget, and edits that widget's settings. A report request goes through the
 * private generateReport, which has getQuery build one prepared statement, runs it, and then hands
 * the result set to one formatter. The formatter depends on the range type, the filter, the memory
 * unit and whether the request has an apiKey. getQuery and getInnerQuery share two lists of bind
 * values and types, which must grow in the same order as the "?" markers are appended. showEdit
 * and saveEdit read and write AddnlReportParams rows under the keys memoryUnit, FilteringColumn
 * and FilteringCriteria, which are the same keys the report path reads from addnlParams.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessReport extends com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource implements ReportDataSource {

	/**
	 * Headers for flat rows that start with the device column; they are used for percentage rows
	 * and for every API response, whose rows always carry the device fields.
	 */
	String [] localisedColumnNames ={
			NmsUtil.GetString("webclient.common.widgets.devicename"),
			NmsUtil.GetString("Name"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.perminvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.permaxvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.peraveragevalue")
	};

	/**
	 * Same percentage headers without the device column, for views that group rows per device or
	 * filter on a single process.
	 */
	String [] localisedColumnForAll ={
			NmsUtil.GetString("Name"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.perminvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.permaxvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.peraveragevalue")
	};

	/**
	 * Absolute-value headers with the device column, chosen when the unit is "bytes".
	 */
	String [] localisedHeaderNames ={
			NmsUtil.GetString("webclient.common.widgets.devicename"),
			NmsUtil.GetString("Name"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absminvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absmaxvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absaveragevalue")
	};


	/**
	 * Absolute-value headers without the device column, for grouped or filtered views in "bytes"
	 * mode.
	 */
	String [] localisedHeaderForAll ={
			NmsUtil.GetString("Name"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absminvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absmaxvalue"),
			NmsUtil.GetString("webclient.reports.column.header.utilization.absaveragevalue")
	};


	/**
	 ** Method Name : public ReportResponse generateReport()
	 ** Arguments   : ReportParams object
	 ** Purpose     : Used to get all Process performance Report Data
	 ** Output      : ReportResponse
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		// Fills a fresh response through the shared private method, so reports and widgets produce
		// the same data.
		ReportResponse toRet = new ReportResponse();
		generateReport(params, toRet);
		return toRet;
	}

	/**
	 * Chooses the formatter and headers for the report. The bytes/percent split follows the
	 * memoryUnit additional parameter, which defaults to "%". Range type 0 with no FilteringColumn
	 * gives the complete per-device listing. Any other combination gives a flat list, in the order
	 * the query's ORDER BY sets. An apiKey request parameter switches to the API formatters, which
	 * return positional lists or JSON-style maps.
	 */
	private void generateReport(final ReportParams params, final ReportResponse toRet) throws DataNotFoundException {





		Map addtnlMap = new HashMap();
		Map addnlParams = params.addnlParams;
		// Carries the request's time parameter into the drill-down link that the view uses for
		// each process.
		addtnlMap.put("childDrillDownUrl", "/devices/ProcessGraphZoom.do?timePeriod="+params.parameterMap.get("time"));
		toRet.pageDef = "procPerf";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String viewAs =(String) params.parameterMap.get("viewAs");
		try {
			stmt = getQuery(params);
			rs = stmt.executeQuery();
			// Child rows are offered only when the report is not narrowed to one process or
			// template.
			if(addnlParams==null||addnlParams.get("FilteringColumn")==null)
			{
				addtnlMap.put("ShowChild", "TRUE");
			}
			String unit="%"; //NO I18N
			unit= addnlParams!=null && addnlParams.get("memoryUnit")!=null?(String)addnlParams.get("memoryUnit"):"%";//NO I18N
			addtnlMap.put("unit", unit);//NO I18N
			// Range type 0 means no top/bottom limit. Together with no filter, this selects the
			// full listing grouped by device.
			if(params.range.type == 0 && (addnlParams==null|| addnlParams.get("FilteringColumn")==null))//NO I18N
			{
				// Column indexes handed to the view under SKIPCOLUMNS. Both branches use the same
				// pair.
				ArrayList skipCol = new ArrayList();
				skipCol.add(new Integer(1));
				skipCol.add(new Integer(3));
				addtnlMap.put("ShowAll","TRUE");
				if("bytes".equals(unit))
				{
					toRet.headers = new ArrayList(Arrays.asList(localisedHeaderForAll));
					// Without an apiKey, the rows are grouped into a device-keyed map. With one,
					// flat rows including device fields are returned, so the headers switch to the
					// five-column set.
					if(params.request.getParameter("apiKey")==null)
					{
						toRet.reportData = getAbsData(rs);
					}
					else
					{
						toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
						toRet.reportData = getAbsDataForApi(rs, viewAs);
					}
				}
				else
				{
					toRet.headers = new ArrayList(Arrays.asList(localisedColumnForAll));
					addtnlMap.put("ShowImage","TRUE");
					if(params.request.getParameter("apiKey")==null)
					{
						toRet.reportData = getData(rs);
					}
					else
					{
						toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
						toRet.reportData = getDataForApi(rs, viewAs);
					}
				}
				addtnlMap.put("SKIPCOLUMNS", skipCol);
			}
			else
			{
				ArrayList skipCol = new ArrayList();
				skipCol.add(new Integer(1));
				skipCol.add(new Integer(3));
				// A filtered report concerns a single process, so the headers leave out the device
				// column.
				if(addnlParams!=null && addnlParams.get("FilteringColumn")!= null){
					toRet.headers = "bytes".equals(unit)?new ArrayList(Arrays.asList(localisedHeaderForAll)):new ArrayList(Arrays.asList(localisedColumnForAll));
				}else{
					toRet.headers = "bytes".equals(unit)?new ArrayList(Arrays.asList(localisedHeaderNames)):new ArrayList(Arrays.asList(localisedColumnNames));
				}
				if("bytes".equals(unit))
				{
					if(params.request.getParameter("apiKey")==null)
					{
						toRet.reportData = getTopNAbsValue(rs);
					}
					else
					{

						// Inside this branch the unit is always "bytes", so this picks
						// localisedHeaderNames for the API's device-inclusive rows.
						toRet.headers = "bytes".equals(unit)?new ArrayList(Arrays.asList(localisedHeaderNames)):new ArrayList(Arrays.asList(localisedColumnNames));

						toRet.reportData = getTopNAbsValueForApi(rs, viewAs);
					}
				}
				else
				{
					addtnlMap.put("ShowImage", "TRUE");//NO I18N
					if(params.request.getParameter("apiKey")==null)
					{
						toRet.reportData = getTopNData(rs);
					}
					else
					{ 


						// Here the unit is never "bytes", so this always picks
						// localisedColumnNames.
						toRet.headers = "bytes".equals(unit)?new ArrayList(Arrays.asList(localisedHeaderNames)):new ArrayList(Arrays.asList(localisedColumnNames));

						toRet.reportData = getTopNDataForApi(rs, viewAs);
					}
				}

				addtnlMap.put("SKIPCOLUMNS", skipCol);
			}
			toRet.additionalRespData = addtnlMap;
			// Runs after the response data and additional map are in place, since it works on the
			// filled response.
			WidgetUtil.setColoringValuesInMap(params, toRet);
		} catch(Exception e) {
			throw new DataNotFoundException(e);
		} finally {
			// Close failures are only printed, so they never hide the report result or the
			// exception being thrown.
			try {
				if(stmt!=null)
				{
					stmt.close();
				}
				if(rs!=null)
				{
					rs.close();				
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 **  Method Name : private PreparedStatement getQuery() throws DataNotFoundException
	 **  Arguments :   ReportParams
	 **  Purpose     : Generates PreparedStatement based on Report Params
	 **  Output      : PreparedStatement
	 */
	private PreparedStatement getQuery(final ReportParams params) throws DataNotFoundException {
		// Asks for the statistics tables covering the requested time span and window. With none,
		// there is nothing to query.
		List tableList=com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, params.time.timeWindow,true);
		if(tableList.isEmpty())throw new DataNotFoundException();
		StringBuffer queryBuf = new StringBuffer("SELECT ");//No I18N
		String dbType = PureServerUtils.getDatabaseName();
		// Text placed as the aggregate select list of every inner SELECT, right after "pst.ID AS
		// PSID,".
		String addCrit=ReportUtil.getAdditionalCriteria(params);
		String tableName="";
		String unit="%"; //No I18N
		boolean isIncludeOrderBy = false;
		boolean isRawTable = false;
		Map addnlParams = params.addnlParams;
		if(addnlParams!=null && addnlParams.get("memoryUnit")!=null)
		{
			unit= (String)addnlParams.get("memoryUnit");//NO I18N
		}
		// SQL Server has no LIMIT, so a top/bottom report uses TOP. For example, showOnly 10 gives
		// "SELECT Top 10" on the outer query and Top 100 in each inner query.
		if(dbType.equals("MSSQL") && params.range.type!=0 && params.range.showOnly>0){
			queryBuf.append(" Top ");//No I18N
			queryBuf.append(params.range.showOnly);
			isIncludeOrderBy = true;
		}
		// In bytes mode the aggregates stay uncast so that large byte counts are not truncated.
		// Percentages are cast to dec(9,2).
		if("bytes".equals(unit))//NO I18N
		{
			queryBuf.append(" mo.DISPLAYNAME AS DISPLAYNAME,mo.NAME AS DEVICENAME,pd.DISPLAYNAME AS PROCDISPNAME,pd.ID AS ID,min AS min,max AS max,avg AS avg FROM ProcessDetails AS pd INNER JOIN ManagedObject AS mo ON pd.DEVICEID=mo.MOID INNER JOIN ");
		}
		else
		{
			queryBuf.append(" mo.DISPLAYNAME AS DISPLAYNAME,mo.NAME AS DEVICENAME,pd.DISPLAYNAME AS PROCDISPNAME,pd.ID AS ID,CAST(min as dec(9,2)) AS min,CAST(max AS dec(9,2)) AS max,CAST(avg AS dec(9,2)) AS avg FROM ProcessDetails AS pd INNER JOIN ManagedObject AS mo ON pd.DEVICEID=mo.MOID INNER JOIN ");
		}
		// The outer subquery merges the per-table results for each process: the lowest min, the
		// highest max, and the plain average of the per-table averages, each rounded to 2 places.
		if(!dbType.equals("POSTGRESQL")){               
			queryBuf.append("(SELECT PSID,ROUND(MIN(min),2) AS min,ROUND(MAX(max),2) AS max,ROUND(AVG(avg),2) AS avg FROM (");
		}
		else{          
			// PostgreSQL needs numeric casts for two-argument ROUND. When addCrit mentions MINCPU
			// or MINMEM it is therefore replaced with a cast version of the CPU or memory block.
			// If both appear, the MINMEM check runs last, so the memory block wins.
			queryBuf.append("(SELECT PSID,ROUND(MIN(min),2)::double precision AS min,ROUND(MAX(max),2)::double precision AS max,ROUND(AVG(avg),2)::double precision AS avg FROM (");
			if(addCrit.indexOf("MINCPU")!= -1){
				addCrit ="ROUND(MIN(MINCPU)::numeric,2) as min,ROUND(MAX(MAXCPU)::numeric,2) as max,ROUND(AVG(PCPU)::numeric,2) as avg";
			}
			if(addCrit.indexOf("MINMEM")!= -1){
				addCrit ="ROUND(MIN(MINMEM)::numeric,2) as min,ROUND(MAX(MAXMEM)::numeric,2) as max,ROUND(AVG(PMEM)::numeric,2) as avg";
			}
		}               
		// These lists collect bind values across all inner queries, in marker order. Each table's
		// inner query appends its own copy of the filter values.
		ArrayList stmtValues = new ArrayList();
		ArrayList<Integer> stmtTypes = new ArrayList<>();
		Iterator it=tableList.iterator();
		if(it.hasNext()){
			tableName=(String)it.next();
			// Only the first table's name decides whether column names are rewritten for raw
			// statistics.
			if(tableName.startsWith("ProcessStatistics_")){
				isRawTable = true;
			}
			queryBuf= getInnerQuery(params, queryBuf, addCrit, tableName,isIncludeOrderBy,dbType,unit,stmtValues,stmtTypes);       
		}
		while(it.hasNext()){
			queryBuf.append(" UNION ALL ");
			tableName=(String)it.next();
			queryBuf= getInnerQuery(params, queryBuf, addCrit, tableName,isIncludeOrderBy,dbType,unit,stmtValues,stmtTypes);       
		}
		// Each merged row per PSID is joined back to its process and device details by ID.
		queryBuf.append(") AS temp GROUP BY PSID ) AS finalBlock ON ID=PSID ");//No I18N        	
		queryBuf.append(getOrderBy(params,dbType));
		String query = queryBuf.toString();
		// The replacement runs over the whole query text, so every unioned inner query, not only
		// the raw table's, reads PMEM or PCPU for min and max. If addCrit has no MINMEM, the CPU
		// names are rewritten.
		if(isRawTable)	{
			if(addCrit.indexOf("MINMEM")!= -1){
				query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINMEM", "PMEM");//No I18N
				query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXMEM", "PMEM");//No I18N
			}
			else{
				query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINCPU", "PCPU");//No I18N
				query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXCPU", "PCPU");//No I18N
			}
		}
		PreparedStatement stmt = null;
		try{
			// Bind values are set only after the statement exists. Their order must match the "?"
			// markers in the final text.
			stmt = ConnectionPool.getInstance().getPreparedStatement(query);
			ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
		}catch(Exception e){
			e.printStackTrace();
		}
		NmsLogMgr.OPMMISC.log("Process Performance Report query :"+stmt.toString(),4);
		return stmt;
	}

	/**
	 * Appends one parenthesised SELECT for a single statistics table, grouped by process ID, and
	 * returns the same buffer it was given. Any bind values it needs go onto stmtValues and
	 * stmtTypes as its markers are written.
	 */
	private StringBuffer getInnerQuery(final ReportParams params,StringBuffer queryBuf, String addCrit,
			String tableName,boolean isIncludeOrderBy,String dbType,String unit,ArrayList stmtValues,ArrayList<Integer> stmtTypes) { 
		// The time bounds are written into the SQL as literals rather than bound values.
		String timeBlock = "COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(params.time.startTime)+"' AND '"+new OpManagerTimeStamp(params.time.endTime)+"' "; //NO I18N .
		StringBuffer timeWindBuf = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);//NO I18N       
		String filteringColumn="";
		String filteringCriteria="";
		Map addnlParams = params.addnlParams; 
		if(addnlParams!=null && addnlParams.get("FilteringColumn")!= null){
			filteringColumn=(String)addnlParams.get("FilteringColumn");//No I18N
			filteringCriteria=(String)addnlParams.get("FilteringCriteria");//No I18N
		}
		queryBuf.append("(SELECT ");		        
		if(isIncludeOrderBy)
		{
			queryBuf.append(" Top ");
			// Each table is capped at ten times the requested count before the outer merge and
			// TOP.
			queryBuf.append(params.range.showOnly*10);                
		}
		queryBuf.append(" pst.ID AS PSID,");
		queryBuf.append(addCrit);
		queryBuf.append(" FROM ");
		queryBuf.append(tableName);
		queryBuf.append(" AS pst INNER JOIN ProcessDetails AS pd ON pd.ID=pst.ID ");		
		StringBuffer categoryBVBuf = new StringBuffer("");  //No I18N
		// This text is appended right after the ManagedObject join's ON condition, so the site
		// check becomes part of that join. It must stay the first piece of categoryBVBuf.
		if(params.customerId!= null){  //Multi customer support
			categoryBVBuf.append(" and mo.SITEID = ?");
			stmtValues.add(params.customerId);
			stmtTypes.add(ReportUtil.LONG);
		}  		
		if(params.category!=null){ //No I18N
			// The quoted placeholder in the join text is turned into a bind marker, and the
			// category is bound in the same order.
			categoryBVBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'", "'\\$CATEGORY'", "?"));//No I18N
			stmtValues.add(params.category);
			stmtTypes.add(ReportUtil.STRING);		
		}
		// A business view, a logical group and a user are mutually exclusive, in that priority.
		// Only the first one present adds a join.
		if(params.bview!= null){ //No I18N        
			categoryBVBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'", "'\\$BVIEW'", "?"));//No I18N
			stmtValues.add(params.bview);
			stmtTypes.add(ReportUtil.STRING);		
		}  //No I18N
		else if(params.logicalGroupId!=0)
		{
			// The IN list's markers come from getQueryParamsFromIdsList, and one Long is bound for
			// each comma-separated ID. The two counts must agree. For example, "'5', '7'" is
			// trimmed, unquoted and bound as 5 and 7.
			categoryBVBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )", "\\$LOGICALGROUP", ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds)));
			if(params.selectedGroupIds!=null)
			{
				String[] idArray = params.selectedGroupIds.split(",");
				for(int i=0;i<idArray.length;i++)
				{
					String id = idArray[i].trim();
					if(id.startsWith("'") && id.endsWith("'"))
					{
						id = id.substring(1,id.length()-1);
					}
					stmtValues.add(Long.parseLong(id));
					stmtTypes.add(ReportUtil.LONG);
				}
			}
		}
		else if(params.userName!= null){ //No I18N
			categoryBVBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME='$USERNAME'", "'\\$USERNAME'", "?"));//No I18N
			stmtValues.add(params.userName);
			stmtTypes.add(ReportUtil.STRING);		
		}
		// ManagedObject is joined here only when some filter refers to mo. Otherwise the table
		// joins only ProcessDetails.
		if(categoryBVBuf.length()!=0){
			queryBuf.append(" INNER JOIN ManagedObject AS mo ON pd.DEVICEID=mo.MOID ");//No I18N
			queryBuf.append(categoryBVBuf);		
		}	
		// A template filter binds FilteringCriteria as a Long. A non-numeric value throws here and
		// surfaces as DataNotFoundException.
		if(filteringColumn.equals("TID")){
			queryBuf.append(" INNER JOIN ProcessTemplateAssociation AS pta ON pst.ID=pta.ID AND pta.TID=?");//No I18N
			stmtValues.add(Long.parseLong(filteringCriteria));
			stmtTypes.add(ReportUtil.LONG);
		}
		queryBuf.append("WHERE ");//No I18N	
		// In bytes mode, rows whose absolute minimum is negative are left out of each table.
		queryBuf.append("bytes".equals(unit)?" pst.MINABSMEM >=0 AND ":"");//No I18N
		queryBuf.append(timeBlock);		
		if(timeWindBuf.length()>0){                        
			queryBuf.append(" AND ").append(timeWindBuf);
		}	
		// The display-name filter is bound after the time conditions, which matches its position
		// in the SQL.
		if(filteringColumn.equals("DISPLAYNAME")){
			queryBuf.append(" AND pd.DISPLAYNAME=?");//No I18N
			stmtValues.add(filteringCriteria);
			stmtTypes.add(ReportUtil.STRING);
		}
		// Grouping by process ID yields one aggregated row per process per table, which the outer
		// query then merges.
		queryBuf.append(" GROUP BY pst.ID ");//No I18N
		if(isIncludeOrderBy){
			queryBuf.append(ReportUtil.getOrderBy(params,10,dbType,"avg"));//No I18N                        
		}
		queryBuf.append(")");

		return queryBuf;
	}

	/**
	 * Type 1 sorts by highest average, type 2 by lowest, and anything else by device and process
	 * name. MySQL and PostgreSQL cut to showOnly rows with LIMIT; SQL Server relies on the TOP
	 * added earlier. Any other database gets no ORDER BY at all. For example, MYSQL, type 1 and
	 * showOnly 5 give " order by AVG DESC,DISPLAYNAME,PROCDISPNAME LIMIT 0, 5".
	 */
	private String getOrderBy(final ReportParams params,String dbType){
		if(dbType.equals("MYSQL")){//No I18N            
			switch(params.range.type)
			{
			case 1:					
				return " order by AVG DESC,DISPLAYNAME,PROCDISPNAME LIMIT 0, "+ params.range.showOnly;//No I18N				
			case 2:
				return " order by AVG,DISPLAYNAME,PROCDISPNAME LIMIT 0, "+ params.range.showOnly;//No I18N

			default:
				return " order by DISPLAYNAME,PROCDISPNAME";//No I18N
			}            
		}
		else if(dbType.equals("MSSQL")){//No I18N  
			switch(params.range.type)
			{
			case 1:					
				return " order by AVG DESC,DISPLAYNAME,PROCDISPNAME";//No I18N                   
			case 2:
				return " order by AVG,DISPLAYNAME,PROCDISPNAME";//No I18N        

			default:
				return " order by DISPLAYNAME,PROCDISPNAME";//No I18N
			}      
		}
		else if(dbType.equals("POSTGRESQL")){//No I18N            
			switch(params.range.type)
			{
			case 1:					
				return " order by AVG DESC,DISPLAYNAME,PROCDISPNAME LIMIT "+ params.range.showOnly +" OFFSET 0";//No I18N				
			case 2:
				return " order by AVG,DISPLAYNAME,PROCDISPNAME LIMIT "+ params.range.showOnly +" OFFSET 0";//No I18N
			default:
				return " order by DISPLAYNAME,PROCDISPNAME";//No I18N
			}            
		}
		return "";
	}

	/**
	 **  Method Name : private List getDataForApi(ResultSet rs, String viewAs) throws Exception
	 **  Arguments : ResultSet rs, String viewAs
	 **  Purpose     : Generates API rows from ResultSet values, as lists or as maps for json
	 **  Output      : List, or null when there are no rows
	 */
	private List getDataForApi(ResultSet rs, String viewAs)throws Exception
	{
		// The result columns are 1 device display name, 2 device name, 3 process display name, 4
		// process ID, 5 min, 6 max and 7 avg. A non-null viewAs other than "json" gives positional
		// lists; a null viewAs or "json" gives keyed maps.
		List dataList = new ArrayList();
		while(rs.next()){
			if(viewAs != null && !(viewAs.equals("json")))
			{

				List tempMap = new ArrayList();

				tempMap.add( rs.getString(1));
				tempMap.add( rs.getString(2));
				tempMap.add( rs.getString(3));
				tempMap.add( rs.getString(4));
				tempMap.add( rs.getString(5));
				tempMap.add( rs.getString(6));
				tempMap.add( rs.getString(7));

				dataList.add(tempMap);
			}
			else
			{
				Map tempMap = new HashMap();
				// In the map form, "deviceName" holds column 2 (the device's NAME) and
				// "displayName" holds column 1. The average is read as a float, not as a string.
				tempMap.put("deviceName",rs.getString(2)); //No I18N
				tempMap.put("displayName", rs.getString(1)); //No I18N
				tempMap.put("processDisplayName", rs.getString(3));//NO I18N
				tempMap.put("processID", rs.getString(4));//NO I18N
				tempMap.put("min", rs.getString(5)); //No I18N
				tempMap.put("max", rs.getString(6)); //No I18N
				tempMap.put("avg", rs.getFloat(7)); //No I18N
				dataList.add(tempMap);
			}
		}
		// An empty result is returned as null rather than as an empty list.
		if(dataList.isEmpty())
		{
			return null;
		}
		return dataList;
	}


	/**
	 * Groups rows by device display name in a TreeMap, so devices come out sorted by that name.
	 * Each entry holds the device name and a repList of [process name, process ID, min, max, avg
	 * as Float]. Two devices that share a display name end up in one entry, which keeps the first
	 * device name seen.
	 */
	private Map getData(ResultSet rs) throws Exception{
		Map reportData = new TreeMap();
		List dataList = null;
		List repList = null;
		while(rs.next()){
			String devDispName = rs.getString(1);
			String devName = rs.getString(2);
			Map dataForDev = (Map)reportData.get(devDispName);
			if(dataForDev == null){
				dataForDev = new HashMap();
				repList = new ArrayList();
				dataForDev.put("repList", repList);
				reportData.put(devDispName, dataForDev);
				dataForDev.put("deviceName", devName);
			}else{
				// The existing list for this device is reused, so later rows keep the query's
				// ordering within the device.
				repList = (List)dataForDev.get("repList");
			}
			dataList = new ArrayList();
			repList.add(dataList);
			dataList.add(rs.getString(3));
			dataList.add(rs.getString(4));
			dataList.add(rs.getString(5));
			dataList.add(rs.getString(6));
			dataList.add(new Float(rs.getFloat(7)));
		}
		return reportData;
	}

	/**
	 * Same two output shapes as getDataForApi. Column 5 is read as a long and rows with a negative
	 * value are dropped. A null there reads as 0, so such a row is kept. Min, max and avg are
	 * passed through getAbsoluteMemory as strings.
	 */
	private List getAbsDataForApi(ResultSet rs, String viewAs)throws Exception
	{
		List dataList = new ArrayList();

		while(rs.next()){

			Long minVal= rs.getLong(5);
			if(minVal>=0){
				if(viewAs != null && !(viewAs.equals("json")))
				{
					List tempMap = new ArrayList();

					tempMap.add( rs.getString(1));
					tempMap.add( rs.getString(2));
					tempMap.add( rs.getString(3));
					tempMap.add( rs.getString(4));
					tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(5)));
					tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(6)));
					tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(7)));

					dataList.add(tempMap);
				}
				else
				{

					Map tempMap = new HashMap();
					tempMap.put("deviceName",rs.getString(2)); //No I18N
					tempMap.put("displayName", rs.getString(1)); //No I18N
					tempMap.put("processDisplayName", rs.getString(3));//NO I18N
					tempMap.put("processID", rs.getString(4));//NO I18N
					tempMap.put("min", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(5))); //No I18N
					tempMap.put("max", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(6))); //No I18N
					tempMap.put("avg", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(7))); //No I18N
					dataList.add(tempMap);
				}
			}
		}
		if(dataList.isEmpty())
		{
			return null;
		}
		return dataList;
	}


	/**
	 * The device-grouped layout of getData, but it skips rows whose column 5 is negative and
	 * converts columns 5 to 7 with getAbsoluteMemory instead of keeping a Float average.
	 */
	private Map getAbsData(ResultSet rs)throws Exception{
		Map reportData = new TreeMap();
		List dataList = null;
		List repList = null;
		while(rs.next()){

			Long minVal= rs.getLong(5);
			if(minVal>=0){
				String devDispName = rs.getString(1);
				String devName = rs.getString(2);
				Map dataForDev = (Map)reportData.get(devDispName);
				if(dataForDev == null){
					dataForDev = new HashMap();
					repList = new ArrayList();
					dataForDev.put("repList", repList);
					reportData.put(devDispName, dataForDev);
					dataForDev.put("deviceName", devName);
				}else{
					repList = (List)dataForDev.get("repList");
				}
				dataList = new ArrayList();
				repList.add(dataList);
				dataList.add(rs.getString(3));
				dataList.add(rs.getString(4));
				for(int i=5;i<=7;i++){
					dataList.add(com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(i)));
				}
			}
		}
		return reportData;
	}

	/**
	 * Flat rows for top/bottom or filtered API output, in the query's sort order. It uses the same
	 * list-or-map choice and the null-on-empty rule as getDataForApi.
	 */
	private List getTopNDataForApi(ResultSet rs, String viewAs)throws Exception{
		List toRet = new ArrayList();
		while(rs.next())
		{

			if(viewAs != null && !(viewAs.equals("json")))
			{
				List tempMap = new ArrayList();

				tempMap.add( rs.getString(1));
				tempMap.add( rs.getString(2));
				tempMap.add( rs.getString(3));
				tempMap.add( rs.getString(4));
				tempMap.add( rs.getString(5));
				tempMap.add( rs.getString(6));
				tempMap.add( rs.getString(7));

				toRet.add(tempMap);
			}
			else
			{

				Map tempMap = new HashMap();
				tempMap.put("deviceName",rs.getString(2)); //No I18N
				tempMap.put("displayName", rs.getString(1)); //No I18N
				tempMap.put("processDisplayName", rs.getString(3));//NO I18N
				tempMap.put("processID", rs.getString(4));//NO I18N
				tempMap.put("min", rs.getString(5)); //No I18N
				tempMap.put("max", rs.getString(6)); //No I18N
				tempMap.put("avg", rs.getFloat(7)); //No I18N
				toRet.add(tempMap);
			}

		}
		if(toRet.isEmpty())
		{
			return null;
		}
		return toRet;
	}

	/**
	 * Copies every column but the last as a string and the last as a Float. The code assumes the
	 * average is the final select column, which is column 7 of the query.
	 */
	private List getTopNData(ResultSet rs)throws Exception{
		List toRet = new ArrayList();
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		while(rs.next()){
			List toPut = new ArrayList();
			for (int i=1;i<=columnCount-1;i++){
				toPut.add(rs.getString(i));
			}
			toPut.add(new Float(rs.getFloat(columnCount)));
			toRet.add(toPut);
		}
		return toRet;
	}

	/**
	 * The absolute-memory form of getTopNDataForApi. It converts columns 5 to 7 with
	 * getAbsoluteMemory and does not filter out negative values.
	 */
	private List getTopNAbsValueForApi(ResultSet rs, String viewAs) throws Exception
	{
		List toRet = new ArrayList();
		while(rs.next())
		{
			if(viewAs != null && !(viewAs.equals("json")))
			{
				List tempMap = new ArrayList();

				tempMap.add( rs.getString(1));
				tempMap.add( rs.getString(2));
				tempMap.add( rs.getString(3));
				tempMap.add( rs.getString(4));
				tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(5)));
				tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(6)));
				tempMap.add( com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(7)));

				toRet.add(tempMap);
			}
			else
			{
				Map tempMap = new HashMap();
				tempMap.put("deviceName",rs.getString(2)); //No I18N
				tempMap.put("displayName", rs.getString(1)); //No I18N
				tempMap.put("processDisplayName", rs.getString(3));//NO I18N
				tempMap.put("processID", rs.getString(4));//NO I18N

				tempMap.put("min", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(5))); //No I18N
				tempMap.put("max", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(6))); //No I18N
				tempMap.put("avg", com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(7))); //No I18N
				toRet.add(tempMap);
			}
		}
		if(toRet.isEmpty())
		{
			return null;
		}
		return toRet;
	}


	/**
	 * Drops rows whose column 5 is negative. It keeps columns 1 to 4 as strings and converts every
	 * column from 5 to the last with getAbsoluteMemory.
	 */
	private List getTopNAbsValue(ResultSet rs)throws Exception{
		List toRet = new ArrayList();
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		while(rs.next()){
			List toPut = new ArrayList();
			Long val= rs.getLong(5);
			if(val>=0)
			{
				for (int i=1;i<=4;i++){
					toPut.add(rs.getString(i));
				}

				for (int i=5;i<=columnCount;i++){
					toPut.add(com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(rs.getString(i)));
				}
				toRet.add(toPut);
			}
		}
		return toRet;
	}

	/**
	 * Reports success and adds nothing to toWrite.
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {
		return true;
	}

	/**
	 * Fetches only the FilteringCriteria row for this ID. The other additional parameters are read
	 * with separate queries.
	 */
	private DataObject getAddnlReportParamsDO(Long reportID)throws DataAccessException{
		return DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),reportID,QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"FilteringCriteria",QueryConstants.EQUAL));
	}

	/**
	 * Reuses the report path, then sets the view to forward to.
	 */
	public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
		WidgetResponse toRet = new WidgetResponse();
		generateReport(params, toRet);
		toRet.forward = "procPerf";
		return toRet;
	}

	/**
	 * Prepares the edit form. The saved process filter becomes selectedService, and the saved
	 * memoryUnit becomes selectedUnit, defaulting to "%". The utilization is marked "cpu" when the
	 * stored criteria block contains "CPU". Any failure is wrapped in WidgetException.
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response ,EditWidgetResponse widgetResponse) throws WidgetException {
		try{
			// Maps each unit key that saveEdit accepts to its display label.
			HashMap thresUnits = new HashMap();
			thresUnits.put("%", NmsUtil.GetString("webclient.devices.details.process.percentage"));       
			thresUnits.put("bytes",  NmsUtil.GetString("webclient.devices.details.process.absolute"));
			WidgetUtil.setValuesInRequest( widgetAssocID, request, widgetResponse);
			DataObject addnlParamsDO = getAddnlReportParamsDO(widgetAssocID);
			Row addnlParamRow  = addnlParamsDO.getRow("AddnlReportParams");
			if (addnlParamRow!= null) {
				widgetResponse.setResponse("selectedService",addnlParamRow.get("VALUECOLUMN"));
			}
			DataObject memObj = DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"memoryUnit",QueryConstants.EQUAL)); 
			Row unitRow = memObj.getRow("AddnlReportParams");
			if(unitRow!= null){
				widgetResponse.setResponse("selectedUnit",unitRow.get("VALUECOLUMN"));	
			}
			else{
				widgetResponse.setResponse("selectedUnit","%");
			}

			DataObject dObj =DataAccess.get("ReportAdditionalCriteria",new Criteria(new Column("ReportAdditionalCriteria","REPORTID"),widgetAssocID,QueryConstants.EQUAL));
			if(!dObj.isEmpty()){
				String addnlQuery=(String)dObj.getRow("ReportAdditionalCriteria").get("CRITERIABLOCK");
				// Only the CPU case is flagged. Memory criteria leave "utilization" unset.
				if(addnlQuery.indexOf("CPU")>-1){
					widgetResponse.setResponse("utilization","cpu");
				}
			}

			widgetResponse.setResponse("thresUnits", thresUnits);
			widgetResponse.setResponse("Services", WidgetUtil.getServicesMap(35));
			widgetResponse.setResponse("availType", 35);
		} catch (Exception e) {
			throw new WidgetException(e);
		}
		widgetResponse.setPage("editProcess");
		return widgetResponse;
	}


	/**
	 * Saves the widget fields and the memory unit, then reconciles the process filter. A
	 * selectedService of "0" deletes both the FilteringColumn and FilteringCriteria rows. A
	 * missing filter row adds a DISPLAYNAME filter with the chosen value. A different value
	 * updates the stored criteria.
	 */
	public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
		try {
			String selectedUnit=request.getParameter("selectedUnit");
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate, request);
			if(selectedUnit!= null){
				// The criteria block is rewritten before the widget data object is written, and it
				// is stored with its own update call.
				updateReportAdditionalCriteria(selectedUnit,widgetAssocID);
				DataObject dObj = DataAccess.get("AddnlReportParams",new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL).and(new Column("AddnlReportParams","KEYCOLUMN"),"memoryUnit",QueryConstants.EQUAL));
				Row unitRow = dObj.getRow("AddnlReportParams");
				// A memoryUnit row is created when none exists and updated otherwise, in the same
				// data object as the widget fields, so both are written by the single update
				// below.
				if(unitRow == null){
					unitRow = new Row("AddnlReportParams");
					unitRow.set("ID", widgetAssocID);
					unitRow.set("KEYCOLUMN", "memoryUnit");
					unitRow.set("VALUECOLUMN",selectedUnit);
					toUpdate.addRow(unitRow);
				}else{
					unitRow.set("VALUECOLUMN",selectedUnit);
					toUpdate.updateRow(unitRow);
				}
			}
			DataAccess.update(toUpdate);
			// The filter row is read after the widget update, so it reflects what is stored at
			// this point.
			DataObject addnlParamDO = getAddnlReportParamsDO( widgetAssocID);
			Row filterCritRow  = addnlParamDO.getRow("AddnlReportParams");

			String selectedProc = request.getParameter("selectedService");
			if(selectedProc.equals("0")){
				DataAccess.delete(new Criteria(new Column("AddnlReportParams","ID"),widgetAssocID,QueryConstants.EQUAL).and(new Criteria(new Column("AddnlReportParams","KEYCOLUMN"),"FilteringColumn",QueryConstants.EQUAL).or(new Column("AddnlReportParams","KEYCOLUMN"),"FilteringCriteria",QueryConstants.EQUAL)));    			
			}
			else if(filterCritRow == null){
				Map keyValueMap = new HashMap();
				keyValueMap.put("FilteringColumn","DISPLAYNAME");
				keyValueMap.put("FilteringCriteria",selectedProc);
				ReportUtil.addAddnlParams(widgetAssocID, keyValueMap);
			}else if(!filterCritRow.get("VALUECOLUMN").equals(selectedProc)){
				filterCritRow.set("VALUECOLUMN",selectedProc);
				addnlParamDO.updateRow(filterCritRow);
				DataAccess.update(addnlParamDO);
			}

		} catch(DataAccessException e) {
			throw new WidgetException(e);

		}
	}

	/**
	 * Rewrites the stored aggregate block for the widget. "bytes" selects absolute memory columns.
	 * Any other unit selects percentage memory columns, unless the current block mentions CPU;
	 * then it returns with nothing changed. Errors are printed and not rethrown.
	 */
	private void updateReportAdditionalCriteria(String selUnit,Long widgetAssocID)
	{
		try
		{
			DataObject dObj =DataAccess.get("ReportAdditionalCriteria",new Criteria(new Column("ReportAdditionalCriteria","REPORTID"),widgetAssocID,QueryConstants.EQUAL));
			// A new row carrying the same REPORTID is passed to updateRow, which changes the
			// stored CRITERIABLOCK through dObj.
			Row uRow = new Row("ReportAdditionalCriteria");
			uRow.set("REPORTID", widgetAssocID);
			if("bytes".equals(selUnit))
			{
				uRow.set("CRITERIABLOCK", "MIN(MINABSMEM) AS min,MAX(MAXABSMEM) AS max,AVG(ABSPMEM) AS avg");
			}
			else
			{
				Row cRow = dObj.getRow("ReportAdditionalCriteria");
				String curBlock = cRow != null ? (String)cRow.get("CRITERIABLOCK") : null;
				if(curBlock != null && curBlock.indexOf("CPU")>-1)
				{
					return;
				}
				uRow.set("CRITERIABLOCK", "ROUND(MIN(MINMEM),2) AS min,ROUND(MAX(MAXMEM),2) AS max,ROUND(AVG(PMEM),2) AS avg");
			}	
			dObj.updateRow(uRow);
			DataAccess.update(dObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
