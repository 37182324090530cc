/*
 * Builds a per-device report of the minimum, maximum and average values of one monitored graph
 * over a time range, for both full reports and dashboard widgets. generateReport and
 * generateWidget set the column headers and hand off to getData. getData asks getGraphNameBlock
 * for the graph join, builds one aggregate SELECT per stats table, joins them with UNION ALL,
 * re-aggregates them in an outer query and runs it. getGraphNameBlock also adds the average-column
 * header and stores the graph name in additionalRespData, which getData then extends with the
 * table names used. Widget results are cached per report ID and user, and saveEdit evicts that
 * cache entry after persisting new settings.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorsNodeReport extends DefaultWidgetDataSource implements  ReportDataSource
{	
	/**
	 * Page and forward identifiers put on responses; protected so subclasses can point at other
	 * views.
	 */
	protected String pageDef = "deviceList";
	protected String widgetForward = "";
	/**
	 * The first three headers: device name, minimum and maximum. getGraphNameBlock appends a
	 * fourth average header per call, which is why each response copies this array into its own
	 * list.
	 */
	protected String [] localisedColumnNames =  { NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), 					
	NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),
	NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue")};

	/**
	 * The core block that generates the report, which may be different based on the report type (Monitor / Interface) 
	 * needs to be implemented inside this method.
	 * @param Node Report params
	 * @return Consolidated report output
	 * @see ReportParams
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
	{
		// Copies the shared header array into a mutable list first, because getData adds the
		// average header to it.
		ReportResponse toRet = new ReportResponse();			
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		toRet.pageDef = pageDef;
		toRet.reportData = this.getData(params,toRet);
		return toRet;
	}

	/**
	 * This handles copying report specific parts form one report id to another.
	 * @see ReportDataSource
	 */
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException
	{
		// Writes a MonitorReport row for the copy that carries the original report's GRAPHID; the
		// row is only added to toWrite, so the caller persists it. A lookup failure becomes a
		// ReportException.
		boolean toRet = false;
		try
		{		
			Row monRow = new Row("MonitorReport");
			monRow.set("REPORTID",toCopyID);
			monRow.set("GRAPHID", DataAccess.get("MonitorReport",new Criteria(new Column("MonitorReport","REPORTID"),originalID,QueryConstants.EQUAL)).getRow("MonitorReport").get("GRAPHID"));
			toWrite.addRow(monRow);
			toRet =true;
		}
		catch(DataAccessException dae)
		{
			throw new ReportException(dae);
		}
		return toRet;
	}



	/**
	 * The core block that generates the report for Widget, which may be different based on the report type (Monitor / Interface) 
	 * needs to be implemented inside this method.
	 * @param WidgetParams (Inner class of WidgetDataSource) which carries the WidgetID and other optional parameters.
	 * @return WidgetResponse
	 * @see WidgetResponse
	 */
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
		// Cache hits are keyed by report ID plus user name, so different users never share a
		// cached widget, and a hit returns before any query runs.
		OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
		    WidgetResponse cachedRep =  (WidgetResponse) reportCache.getObject(params.reportID,params.userName);
		    if(cachedRep != null ){
	        return cachedRep;
	    }
		WidgetResponse toRet = new WidgetResponse();			
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		toRet.reportData = this.getData(params,toRet);
		toRet.forward = widgetForward;
	        	//Caching
	        	List tableNames = (List)toRet.additionalRespData.remove("tableNames");
	    		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
	        opmUtil.addWidgetIDAssociatedWithTable(reportCache, toRet, tableNames, params);
		return toRet;
	}

	
	private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException
	{
		// Both bounds are epoch milliseconds and are used as-is for table selection.
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		
		if(params.time.timeWindow)
		{
			// The long literals keep the arithmetic in long: 45 × 86,400 × 1,000 = 3,888,000,000
			// ms, which is above the int maximum of about 2.1 billion. Longer custom windows set
			// an error message on the request and produce no data.
			if( (endTime-startTime) > 45 * 86400l * 1000l) //More than 45 days
				{
					params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
					throw new DataNotFoundException();
				}
		}
		
		// The first table's prefix decides the mode: daily, hourly, or neither. When it is
		// neither, the table holds raw samples, and MINVALUE and MAXVALUE are later rewritten to
		// VAL.
		List tableList =  DynamicTableHandler.getInstance().getTables(startTime,endTime,params.time.timeWindow);
		if(tableList.isEmpty())
		{
			throw new DataNotFoundException();
		}
		Iterator it = tableList.iterator();
		
		String tableName = (String) it.next();
		boolean isDailyTable =  tableName.startsWith("STATSDATA_DAILY");
		boolean isTodaysTable = !isDailyTable && !tableName.startsWith("STATSDATA_HOURLY");
		
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		String dbType = PureServerUtils.getDatabaseName();
		String selPrefix="";
		boolean isIncludeOrderBy=false;
		ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
		// Must run before the query is assembled. It supplies the GRAPHID join, adds the average
		// header, and replaces additionalRespData with a map holding the graph name.
		StringBuffer graphNameBlock = this.getGraphNameBlock(params,resp);
		String timeBlock = ReportUtil.getTimeBlock(params); 
		StringBuffer selQueryBuf = new StringBuffer();
			

		// For "lastpolled", each table segment joins back to a subquery of max(TTIME) per POLLID,
		// so each poll contributes only its latest sample.
		if(params.time.timePeriod!=null && params.time.timePeriod.equals("lastpolled")){
			selQueryBuf.append("(select statsOut.POLLID,DISPLAYNAME,statsSub.PARENTOBJ,VAL,TTIME,NUMERICTYPE from $tableName as statsOut inner join (select POLLID,DISPLAYNAME,PolledData.PARENTOBJ,max(TTIME) as maxtime,PolledData.NUMERICTYPE from $tableName as statsD");
            }
		else{
			
			// Only MSSQL gets a TOP clause inside each segment, and only for top or bottom ranges.
			// With showOnly 5, each table yields up to 50 rows (Top 50), and the outer query keeps
			// Top 5. isIncludeOrderBy makes the segment ordered so that TOP picks by value.
			if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
			{
				
				selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
				
				}
			else if(dbType.equals("MSSQL")){
				String topStr="";
				if(params.range.type!=0)
				{
		                       if ( params.range.showOnly > 0)
		                       {
		                                topStr = "Top " + ( params.range.showOnly*10);
		                                isIncludeOrderBy = true;
		                        }
				
				}
				
				selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,min(";
				
			}
			// Per-table aggregates: lowest MINVALUE, highest MAXVALUE and the rounded mean of VAL,
			// grouped later by device and graph display name.
			selQueryBuf.append("(").append(selPrefix).append("MINVALUE").append(") as min,max(").append("MAXVALUE").append(") as max,").append("ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val").append(",PolledData.NUMERICTYPE from $tableName as statsD");
			
		}
		// The graph block restricts rows to polls mapped to this report's graph; ManagedObject
		// links each poll's parent to a device row.
		selQueryBuf.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID")
		.append(graphNameBlock)
		.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");
		String customerId = params.customerId != null ? params.customerId.toString() : null;
		
		if(customerId!=null)
		{
			// This text lands in the ON clause of the ManagedObject join, so the site filter
			// narrows that join.
			selQueryBuf.append(" and mo.SITEID in(?) ");
			// Binding values are appended in the same order as their "?" placeholders appear:
			// site, category, then one group-type filter.
			psStmtValues.add(params.customerId);
			psStmtValTypes.add(TopoDBUtil.LONG);
			
		}
		
		if(params.category!=null){
			selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
			psStmtValues.add(params.category);
			psStmtValTypes.add(TopoDBUtil.STRING);
		}

		// Only one group filter applies, checked in this order: logical groups, then a business
		// view name, then the business views mapped to the login. The placeholders and the bound
		// values both come from selectedGroupIds.
		if(params.logicalGroupId !=0)
		{
			String logicalGrpTable =  " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )";
			selQueryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(logicalGrpTable,"\\$LOGICALGROUP",TopoDBUtil.getInstance().getQuesCommasforPS(params.selectedGroupIds)));
			TopoDBUtil.getInstance().addPsValueTypeForList(params.selectedGroupIds,psStmtValues,psStmtValTypes,TopoDBUtil.LONG);
		}
		else if(params.bview != null)
		{
			selQueryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
			psStmtValues.add(params.bview);
			psStmtValTypes.add(TopoDBUtil.STRING);
		}
		else if(params.userName != null){
			selQueryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME=?");;
			psStmtValues.add(params.userName);
			psStmtValTypes.add(TopoDBUtil.STRING);
		}
		// The time block adds no binding values here.
		selQueryBuf.append(" WHERE ").append(timeBlock);
		
		// Closes the lastpolled subquery and keeps only rows whose TTIME equals that poll's latest
		// time.
		if(params.time.timePeriod!=null && params.time.timePeriod.equals("lastpolled")){
			selQueryBuf.append(" group by POLLID,DISPLAYNAME,PARENTOBJ,NUMERICTYPE ) as statsSub on statsSub.POLLID=statsOut.POLLID and statsSub.maxtime=statsOut.TTIME");		
		}
		else		
			selQueryBuf.append(" group by PARENTOBJ, DISPLAYNAME, NUMERICTYPE");
		
		if(isIncludeOrderBy){
			selQueryBuf.append(ReportUtil.getOrderBy(params,10,dbType,"val"));
			}
		
		selQueryBuf.append(")");
		
		// The template is stamped once per table. Because every copy repeats the same
		// placeholders, the bindings are re-added for each extra table in the same order as the
		// first copy.
		StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",tableName));
		while(it.hasNext())
		{
			unionSelQuery.append(" UNION ALL ");
			unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",(String)it.next()));
			
			if(customerId!=null)
			{
				psStmtValues.add(params.customerId);
				psStmtValTypes.add(TopoDBUtil.LONG);			
			}
			
			if(params.category!=null){
				psStmtValues.add(params.category);
				psStmtValTypes.add(TopoDBUtil.STRING);
			}

			if(params.logicalGroupId !=0)
			{
				TopoDBUtil.getInstance().addPsValueTypeForList(params.selectedGroupIds,psStmtValues,psStmtValTypes,TopoDBUtil.LONG);
			}
			else if(params.bview != null)
			{
				psStmtValues.add(params.bview);
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			else if(params.userName != null){
				psStmtValues.add(params.userName);
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
		}
		// The outer query regroups the union by device. With two tables giving a device minimums
		// of 2 and 3, min(min) yields 2. The lastpolled variant aggregates VAL directly, because
		// its segments return raw samples.
		String qryPrefix="";
		if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
		{
		if(params.time.timePeriod!=null && params.time.timePeriod.equals("lastpolled")){
				qryPrefix = "select DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE ";
			}
			else
			qryPrefix = "select DISPLAYNAME,PARENTOBJ,min(min),max(max),ROUND(avg(val),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE ";
		}else if(dbType.equals("MSSQL")){
		String topStr="";
                       // The outer MSSQL TOP takes exactly showOnly rows, and getOrderBy supplies
                       // the matching ORDER BY without LIMIT.
                       if ( params.range.type!=0 && params.range.showOnly > 0)
                       {
                                topStr = "Top " + params.range.showOnly ;
                               
                        }
                        if(params.time.timePeriod!=null && params.time.timePeriod.equals("lastpolled")){
				qryPrefix = "select "+topStr+" DISPLAYNAME, PARENTOBJ, min(VAL) as min, max(VAL) as max, avg(VAL) as val,NUMERICTYPE ";
			}
			else
				qryPrefix = "select "+topStr+" DISPLAYNAME,PARENTOBJ,min(min) as min,max(max) as max,ROUND(avg(val),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE ";
		}
		String query = qryPrefix+"from ( "+unionSelQuery.toString()+" ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE "+this.getOrderBy(params,dbType);


		//for today's report 
		if(isTodaysTable)
		{
			// The replacement runs over the whole query text, so every MINVALUE or MAXVALUE
			// occurrence becomes VAL for the raw-sample tables.
			query = OpManagerUtil.getInstance().findAndReplaceAll(query,"MINVALUE","VAL");
			query = OpManagerUtil.getInstance().findAndReplaceAll(query,"MAXVALUE","VAL");
		}

		//append threshold details, if any
		String thresholdVal = getThresholdValue(params);
		// Subclasses can return a clause that filters the outer result through the alias root. The
		// base class returns null, so the query is left unwrapped.
		if(thresholdVal != null)
		{
			query = "select * from ("+query+") as root"+ thresholdVal;
		}

		OpManagerLogger.printLog(1,"WidgetID/ReportID : "+params.reportID+" : "+params.name + " Widget/Report Query : " + "\n" + query);
		List data = new ArrayList();
		// The v2 API gets Properties rows with formatted strings from getTopNData; other versions
		// use ReportUtil's numeric-type-aware result.
		if("v2".equals(params.apiVersion))
		{   
			data = getTopNData(query,psStmtValues,psStmtValTypes);
		}
		else
		{
			data = ReportUtil.getResultWithNumericType(query,psStmtValues,psStmtValTypes);
		}
		// If the daily tables produced no rows, the same segment template is rebuilt over the
		// hourly tables for the same range. An empty hourly list ends the report with
		// DataNotFoundException.
		if(data.isEmpty() && isDailyTable){
		/*HOURLY*/
	        
		    tableList =  DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY",startTime,endTime);

		    if(tableList.isEmpty())
                   {
                   	throw new DataNotFoundException();
                   }
                   it = tableList.iterator();
                   tableName = (String) it.next();
		    unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",tableName));
		    while(it.hasNext())
            {
      			unionSelQuery.append(" UNION ALL ");
      			unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(),"\\$tableName",(String)it.next()));
      		}
		    
		    // The bindings are rebuilt from scratch. This loop starts at zero, so it covers every
		    // hourly table, including the first one, which the earlier loop had bound before the
		    // union.
		    psStmtValues = new ArrayList();
		    psStmtValTypes = new ArrayList<Integer>();
		    
		    for(int tabIter =0 ; tabIter < tableList.size() ; tabIter++)
		    {
		    	 if(customerId!=null)
     			{
     				psStmtValues.add(params.customerId);
     				psStmtValTypes.add(TopoDBUtil.LONG);			
     			}
     			
     			if(params.category!=null){
     				psStmtValues.add(params.category);
     				psStmtValTypes.add(TopoDBUtil.STRING);
     			}

     			if(params.logicalGroupId !=0)
     			{
     				TopoDBUtil.getInstance().addPsValueTypeForList(params.selectedGroupIds,psStmtValues,psStmtValTypes,TopoDBUtil.LONG);
     			}
     			else if(params.bview != null)
     			{
     				psStmtValues.add(params.bview);
     				psStmtValTypes.add(TopoDBUtil.STRING);
     			}
     			else if(params.userName != null){
     				psStmtValues.add(params.userName);
     				psStmtValTypes.add(TopoDBUtil.STRING);
     			}
		    }
     		 query = qryPrefix+"from ( "+unionSelQuery.toString()+" ) as temp group by PARENTOBJ,DISPLAYNAME,NUMERICTYPE "+this.getOrderBy(params,dbType);
            OpManagerLogger.printLog(4,"WidgetID/ReportID : "+params.reportID+" : "+params.name + " Widget/Report Query : " + "\n" + query);
            
            if("v2".equals(params.apiVersion))
            {
                data = getTopNData(query,psStmtValues,psStmtValTypes);
                
            }
            else
            {
                data = ReportUtil.getResultWithNumericType(query,psStmtValues,psStmtValTypes);
            }
        	}
		// The map normally already exists from getGraphNameBlock. The table list stored is the one
		// actually queried, which is the hourly list after a fallback.
		if(resp.additionalRespData == null)
		{
		    resp.additionalRespData = new HashMap();
		}
        resp.additionalRespData.put("tableNames", tableList);
		return data;
	}
	
	/**
	 * Reads columns by position in the order of the outer SELECT: display name, device name, min,
	 * max, average, numeric type.
	 */
	protected List getTopNData(String query, ArrayList psStmtValues,ArrayList<Integer> psStmtValTypes)
	    {
		List dataList = new ArrayList();
	        ResultSet rs = null;
		PreparedStatement ps = null;
		Properties prop = null;
		try
		{
		    // The statement variable is still null when the result set is fetched; rs and ps are
		    // closed together in finally.
		    rs = TopoDBUtil.getInstance().getResultSet(ps,query,psStmtValues,psStmtValTypes);

		    while(rs.next()){
		    	prop = new Properties();
		    	prop.setProperty("displayName", rs.getString(1));
		    	prop.setProperty("name", rs.getString(2));
		    	
		    	// numeric type 3 is shown with decimals, others as whole numbers
		    	if(rs.getInt(6) == 3)
		    	{
		    		prop.setProperty("min", ReportUtil.getGraphDecimalFormat(rs.getDouble(3)));
		    		prop.setProperty("max", ReportUtil.getGraphDecimalFormat(rs.getDouble(4)));
		    		prop.setProperty("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
		    	}
		    	else
		    	{
		    		// Values are truncated, not rounded, to whole numbers: 12.7 becomes "12".
		    		prop.setProperty("min", ""+(long)rs.getDouble(3));
		    		prop.setProperty("max", ""+(long)rs.getDouble(4));
		    		prop.setProperty("value", ""+(long)rs.getDouble(5));
		    	}
		    	
		    	dataList.add(prop);
		    	
		    }
		    	
		
		}
		catch(Exception e){
		 // On a failure the stack trace is printed and the rows read so far are returned, so
		 // callers may get a partial or empty list instead of an exception.
		 e.printStackTrace();
		 return dataList;
		}finally{
		    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
	
		return dataList;
	   
	    }
		
	/**
	 * Loads the report's MonitorReport row joined to GRAPHDETAILS by GRAPHID. The GRAPHID value is
	 * appended straight after the "GRAPHID=" text, and a missing row raises DataNotFoundException.
	 */
	protected StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=");
		SelectQuery sqi =new SelectQueryImpl(new Table("MonitorReport"));;
		sqi.addSelectColumn(new Column("MonitorReport","*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));
		sqi.addJoin(new Join("MonitorReport","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
		sqi.setCriteria(new Criteria(new Column("MonitorReport","REPORTID"),params.reportID,QueryConstants.EQUAL));
		try
		{
			DataObject monDO = DataAccess.get(sqi);
			Row monRow = monDO.getRow("MonitorReport");
			if(monRow != null)
			{
				sb.append(monRow.get("GRAPHID"));
			}
			else
			{
				throw new DataNotFoundException("Monitor not associated.");
			}
	        Map graphMap = new HashMap();
	        // Replaces any earlier additionalRespData map. The added header pairs the average
	        // label with the graph's Y-axis text.
	        graphMap.put("MonitorName", ((Row)monDO.getRow("GRAPHDETAILS")).get("GRAPHNAME"));
	        resp.additionalRespData = graphMap;
	        ((List)resp.headers).add(NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")+" - "+monDO.getRow("GRAPHDETAILS",monRow).get("YAXISTEXT"));
		}
		catch(DataAccessException dae)
		{
	            throw new DataNotFoundException(dae);
		}
		return sb;
	}
	
	/**
	 * Hook that returns a clause applied after "as root", or null for no filtering.
	 */
	protected String getThresholdValue(ReportParams params)
	{
		return null;
	}
	
	/**
	 * range.type 1 sorts the highest values first and 2 the lowest first, each limited to showOnly
	 * rows. Any other type sorts by name only. With MySQL, type 1 and showOnly 10 give " order by
	 * VAL DESC,DISPLAYNAME LIMIT 0, 10". Other databases get an empty string.
	 */
	private String getOrderBy(ReportParams params, String dbType)
        {
        if(dbType.equals("MYSQL"))
        {
            switch (params.range.type)
            {
                case 1: //top
                 return	" order by VAL DESC,DISPLAYNAME LIMIT 0, "+params.range.showOnly;
                case 2: //bottom
		return " order by VAL,DISPLAYNAME LIMIT 0, "+params.range.showOnly;
                default:
                return " order by DISPLAYNAME";
            }
          }else if(dbType.equals("MSSQL")){
               
                switch(params.range.type){
                     case 1: //top
                     // MSSQL adds no row limit here, because the TOP clause in the outer prefix
                     // already caps the rows.
                     return " order by VAL DESC, DISPLAYNAME";
                     case 2: //bottom
                     return " order by VAL, DISPLAYNAME";
                     default:
                     return " order by DISPLAYNAME" ;
                  }
           }else if(dbType.equals("POSTGRESQL")){
                switch(params.range.type){
                     case 1: //top 
                     return " order by VAL DESC,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";
                     case 2: //bottom 
                     return " order by VAL,DISPLAYNAME LIMIT "+params.range.showOnly+" OFFSET 0";
                 default:
                 return " order by DISPLAYNAME";
                             
                  }
        }
        return "";
    }
    
    
	/**
	 * Shows the time-range edit page with the widget's saved values, and offers "last polled" only
	 * when the server role is not 1.
	 */
	public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request,HttpServletResponse response,EditWidgetResponse widgetResponse) throws WidgetException
	{
		try
		{
			widgetResponse.setPage("editTimeRangeColor");
			WidgetUtil.setValuesInRequest(widgetAssocID,request,widgetResponse);
			if( NmsUtil.getServerRole() != 1) {
				this.addLastPolledTimeInterval(widgetResponse);
			}
		}
		catch(DataAccessException e)
		{
			throw new WidgetException(e);
		}
		return widgetResponse;
	}

	public void saveEdit(Long widgetAssocID, HttpServletRequest request,HttpServletResponse response) throws WidgetException
	{
		try{
			// Loads the widget's rows, applies the request values, and updates them. Cache
			// eviction comes after the update, so the next generateWidget call re-queries with the
			// new settings.
			DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
			WidgetUtil.setValuesinDO(toUpdate,request);
			DataAccess.update(toUpdate);
			try
			{
	        			OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
			}
			catch (Exception exception)
			{
				// An eviction failure is only logged, so the saved settings stay committed and no
				// WidgetException is thrown.
				OpManagerLogger.printLog(1,"[OpmanagerReportCache]::MonitorsNodeReport::could not delete widgetID : "+widgetAssocID+" from the widget cache :"+exception.getMessage());
			 }
		}
		catch(DataAccessException e)
		{
			throw new WidgetException(e);
		}
	}
	/**
	 * Prepends the label to the display list and the "lastpolled" key to the value list, so the
	 * two parallel arrays stay index-aligned. Any failure, including a missing array, becomes a
	 * WidgetException.
	 */
	public void  addLastPolledTimeInterval(EditWidgetResponse widgetResponse) throws WidgetException{
        try {
                String [] timeListValue = (String[]) widgetResponse.getResponseValue("timeListValues");
                LinkedList<String> timeListValueLL = new LinkedList<String> (Arrays.asList(timeListValue));
                timeListValueLL.addFirst(NmsUtil.GetString("webclient.reports.timeframe.lastpolled"));
                widgetResponse.setResponse("timeListValues", timeListValueLL.toArray(new String[timeListValueLL.size()]) );
                
                String [] timeList = (String[]) widgetResponse.getResponseValue("timeLists");
                LinkedList<String> timeListLL = new LinkedList<String> (Arrays.asList(timeList));
                timeListLL.addFirst("lastpolled");
                widgetResponse.setResponse("timeLists", timeListLL.toArray(new String[timeListLL.size()]) );
                
                }catch(Exception e){
                	throw new WidgetException(e);
                	
                }
        }
    }
