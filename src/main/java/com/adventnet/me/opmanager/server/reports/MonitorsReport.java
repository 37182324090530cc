/*
 * Builds a minimum, maximum and average report of the polled values tied to one graph, over the
 * hourly statistics tables that cover the requested period. getQuery writes one aggregate SELECT
 * per hourly table, joined to the report's graph and optionally filtered by category, logical
 * group, business view or user. It joins these with UNION ALL and aggregates the union again per
 * device, instance and poll, collecting bind values into two parallel lists in placeholder order.
 * The report path and the older widget path run the query through ReportingAPI and trim each row
 * to one instance column. The v2 widget path runs it over JDBC into Properties rows, using graph
 * labels that getGraphNameBlock stores in the response while the query is built.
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
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.widgets.DefaultWidgetDataSource;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MonitorsReport extends DefaultWidgetDataSource implements ReportDataSource
{
        /**
         * Copied into every widget response as its forward value; it is empty unless something
         * sets it.
         */
        protected String widgetForward="";
	/**
	 * Header labels for device name, instance, minimum and maximum, resolved through
	 * NmsUtil.GetString when each instance is created; getGraphNameBlock later appends an average
	 * header to the copied list.
	 */
	private String [] localisedColumnNames={NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),NmsUtil.GetString("Instance"),NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"),NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue")};
	/**
	 * The quoted '$CATEGORY' token, quotes included, is replaced by a single "?" so the category
	 * is sent as a bind value rather than as text in the SQL.
	 */
	static final String categoryBlock = " INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'";       
        /**
         * $LOGICALGROUP sits inside IN ( ), so it is replaced by whatever
         * ReportUtil.inQueryFormation returns for the selected group ids.
         */
        static final String LOGICALGROUPBLOCK = " INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )";
	static final String bvBlock = " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'"; 
        static final String userBlock =  " INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON "
            + "GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
            + "INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME='$USERNAME'";           

        /**
         * Groups the rows of one hourly table per device, poll name, instance, instance value,
         * display name and numeric type, so each inner SELECT yields one aggregate row per polled
         * instance.
         */
        static final String GROUP_BY_BLOCK = " group by PARENTOBJ,PolledData.NAME,statsD.INSTANCE,insD.VALUE,DISPLAYNAME,NUMERICTYPE";

	/**
	 * Headers are built before getData runs because getQuery, through getGraphNameBlock, appends
	 * the average column to this mutable list.
	 */
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException
		{
		ReportResponse toRet = new ReportResponse();
		toRet.pageDef = "deviceList";
		toRet.headers = new ArrayList(Arrays.asList(this.localisedColumnNames));
		toRet.reportData = getData(params,toRet);
	
		return toRet;
		}
        /**
         * Runs the generated query through ReportingAPI with the report's start and end time and
         * the collected bind values, then edits each result row in place. The query throws
         * DataNotFoundException when no hourly table covers the period.
         */
        private List getData(ReportParams params, ReportResponse resp) throws DataNotFoundException
		{
		ArrayList stmtValues=new ArrayList();
		ArrayList stmtTypes=new ArrayList();
		String query = getQuery(params,resp,stmtValues,stmtTypes);
		System.out.println(" query in GenerateReports "+query);
		List data = ReportingAPI.getInstance().getResultVector(query,params.time.startTime,params.time.endTime,stmtValues,stmtTypes);
	        System.out.println(" Before customize "+data);
		List dataList = null;
                for(Iterator it=data.iterator();it.hasNext();)
		{
			dataList = (List)it.next();
			// keep one instance column: the instance value if present, the poll name for the default instance, else the instance
			if(dataList.get(4) != null) {
				// Rows arrive as DISPLAYNAME, PARENTOBJ, INSTANCE, NAME, VALUE, min, max, val,
				// NUMERICTYPE; the higher index is removed first so the lower one still points at
				// the same column, leaving seven columns with VALUE third here.
				dataList.remove(3);
				dataList.remove(2);
			} else if((dataList.get(2)).equals("-1")){
				// Instance "-1" keeps NAME, the poll name, in third place.
				dataList.remove(4);
				dataList.remove(2);
			} else {
			        dataList.remove(4);
			        dataList.remove(3);
			}	
		}
		System.out.println(" data "+data);	
		return data;
		}

	/**
	 * Builds the v2 widget rows as Properties keyed displayName, deviceName, instance, min, max
	 * and avg. Any exception is printed and the rows read so far are returned, so a failed query
	 * yields an empty list instead of an error.
	 */
	protected List getTopNData(ReportParams params,ReportResponse resp)
	{
		List dataList = new ArrayList();
		ArrayList stmtValues = new ArrayList();
		ArrayList stmtTypes = new ArrayList();
		ResultSet rs=null;
		PreparedStatement stmt=null;
		Properties prop=null;
		try
		{
			String query = getQuery(params,resp,stmtValues,stmtTypes);
			// getQuery fills additionalRespData, so the default-instance label is read after it.
			String defaultInstance = resp.additionalRespData != null?(String)resp.additionalRespData.get("source"):"";

		 	stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
			ReportUtil.addPreparedStatementValues(stmt,stmtValues,stmtTypes);		
		  	rs = stmt.executeQuery();
		while(rs.next())
		{
			prop = new Properties();
			prop.put("displayName",rs.getString(1));
			prop.put("deviceName",rs.getString(2));
			prop.put("instance",rs.getString(3));
			
			// Column 3 is INSTANCE; "-1" marks the default instance, which is shown under the
			// graph name stored by getGraphNameBlock.
			if(rs.getString(3).equals("-1"))
			{
			prop.put("instance",defaultInstance );
			}
			// Column 9 is NUMERICTYPE; type 3 values are read as doubles and formatted with the
			// graph decimal format, and every other type is read as whole numbers.
			if(rs.getInt(9)==3)
			{
			prop.put("min",ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
			prop.put("max",ReportUtil.getGraphDecimalFormat(rs.getDouble(7)));
			prop.put("avg",ReportUtil.getGraphDecimalFormat(rs.getDouble(8)));
			}	
			else
			{
			prop.put("min",rs.getLong(6));
			prop.put("max",rs.getLong(7));
			prop.put("avg",rs.getLong(8));
			}
		
			dataList.add(prop);
		}
		}
		catch(Exception e)
		{
			e.printStackTrace(); 	
		}
		finally
		{
		 // The statement is closed before the result set, and one try guards both, so an exception
		 // from the first close skips the second.
		 try
                 {
                    if(stmt != null)
                    {
                        stmt.close();
                    }
                    if(rs != null)
                    {
                       rs.close();
                    }        
                 }
                 catch(Exception e)
                 {
                       e.printStackTrace();
                 }
		}
		return dataList;
	}

	/**
	 * Adds to toWrite a MonitorReport row for the copy that reuses the original report's GRAPHID;
	 * the caller's DataObject is only filled here, not saved. A DataAccessException while reading
	 * the original is wrapped in ReportException.
	 */
	public boolean copyAs(Object originalID , Object toCopyID , DataObject toWrite) throws ReportException
		{
		try
			{
			Row monRow = new Row("MonitorReport");
			monRow.set("REPORTID",toCopyID);
			monRow.set("GRAPHID",DataAccess.get("MonitorReport",new Criteria(new Column("MonitorReport","REPORTID"),originalID,QueryConstants.EQUAL)).getRow("MonitorReport").get("GRAPHID"));
			toWrite.addRow(monRow);
			return true;
			}
		catch(DataAccessException dae)
			{
			throw new ReportException(dae);
			}
		}
/**
 * Returns the full SQL and appends each bind value and its type to stmtValues and stmtTypes in the
 * order the "?" marks appear. Because the filters repeat in every union part, a category and
 * business view over two tables give [category, bview, category, bview].
 */
private String getQuery(ReportParams params, ReportResponse resp,ArrayList stmtValues,ArrayList stmtTypes) throws DataNotFoundException
	{
	String dbType = PureServerUtils.getDatabaseName();
	StringBuffer queryBuf = new StringBuffer();
	String selPrefix = "";
        boolean isIncludeOrderBy = false;

	// MySQL and PostgreSQL limit rows through the ORDER BY clause; MSSQL instead puts "Top N" in
	// the select list, for example "select Top 10 DISPLAYNAME,..." when range.type is nonzero and
	// showOnly is 10.
	if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
	{
	selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,statsD.INSTANCE as INSTANCE,PolledData.NAME,insD.VALUE,min(";
	}	
	else if(dbType.equals("MSSQL"))
        {
            String topStr = "";
            if(params.range.type != 0 && params.range.showOnly > 0)
            {
                topStr = "Top "+params.range.showOnly;
                isIncludeOrderBy = true;
            }
            selPrefix = "select "+topStr+" DISPLAYNAME,PolledData.PARENTOBJ,statsD.INSTANCE as INSTANCE,PolledData.NAME,insD.VALUE,min(";        
        }

	StringBuffer graphNameBlock = getGraphNameBlock(params,resp);
	String timeBlock = ReportUtil.getTimeBlock(params);
	// Each hourly statistics table covering the period becomes one union part; with none there is
	// nothing to query, so the method stops here.
	List tableList=DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY",params.time.startTime,params.time.endTime);
	Iterator it=tableList.iterator();
		if(tableList.isEmpty())
		{
			throw new DataNotFoundException();
		}
		if(it.hasNext()){
				queryBuf.append(selPrefix);
				queryBuf.append("MINVALUE");
				queryBuf.append(") as min,max(");
				queryBuf.append("MAXVALUE");
				// The round-off digits come from ReportUtil; each part yields the period's
				// smallest MINVALUE, largest MAXVALUE and rounded average VAL.
				queryBuf.append(") as max,ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE from ");
				queryBuf.append((String)it.next());
				queryBuf.append(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID");//No I18N
				// Adds the join that restricts PolledData to the polls mapped to this report's
				// graph.
				queryBuf.append(graphNameBlock);
				queryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME LEFT JOIN InstanceData as insD ON PolledData.ID=insD.POLLID AND statsD.INSTANCE=insD.INSTANCE");//No I18N
				// The category bind value is added right after its placeholder is written so the
				// two lists stay aligned with the SQL text.
				if(params.category != null)
				{
					queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlock,"'\\$CATEGORY'","?"));
					stmtValues.add(params.category);
					stmtTypes.add(ReportUtil.STRING);	
				}
                                if(params.logicalGroupId != 0) 
                                {
                                        // The current stmtValues and stmtTypes are passed in, so
                                        // the group id values join the same ordered parameter
                                        // list.
                                        queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(LOGICALGROUPBLOCK, "\\$LOGICALGROUP", ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)));
                                }     
                                // A business view filter takes precedence; the per-user filter is
                                // used only when no business view is given.
                                if(params.bview != null)
                                        {
                                                queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(bvBlock,"'\\$BVIEW'","?"));
                                                stmtValues.add(params.bview);
                                                stmtTypes.add(ReportUtil.STRING);
                                        }
                                        else if (params.userName != null) 
                                        {
                                                queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName,stmtValues,stmtTypes));
                                        }

				queryBuf.append(" WHERE ");
				queryBuf.append(timeBlock);
			
				queryBuf.append(GROUP_BY_BLOCK);
		}
		// Every remaining table repeats the first part's SELECT, joins and filters after UNION
		// ALL, adding its own copy of each bind value.
		while(it.hasNext()){
				queryBuf.append(" UNION ALL ");
				queryBuf.append(selPrefix);
				queryBuf.append("MINVALUE");
				queryBuf.append(") as min,max(");
				queryBuf.append("MAXVALUE");
				queryBuf.append(") as max,ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE from ");
				queryBuf.append((String)it.next());
				queryBuf.append(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID");//No I18N
				queryBuf.append(graphNameBlock);
				queryBuf.append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME LEFT JOIN InstanceData as insD ON PolledData.ID=insD.POLLID AND statsD.INSTANCE=insD.INSTANCE");//No I18N
				if(params.category != null){
					queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(categoryBlock,"'\\$CATEGORY'","?"));
                                        stmtValues.add(params.category);
                                        stmtTypes.add(ReportUtil.STRING);
				}
                                // As for the first table, a logical group filter is combined with
                                // the business view or user filter.
                                if(params.logicalGroupId != 0)
                                {
                                        queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(LOGICALGROUPBLOCK, "\\$LOGICALGROUP", ReportUtil.inQueryFormation(params.selectedGroupIds,stmtValues,stmtTypes)));
                                }
                                if(params.bview != null)
                                        {
                                                queryBuf.append(OpManagerUtil.getInstance().findAndReplaceAll(bvBlock,"'\\$BVIEW'","?"));
                                                stmtValues.add(params.bview);
                                                stmtTypes.add(ReportUtil.STRING);
                                        }
                                        else if (params.userName != null) 
                                        {
                                                queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName,stmtValues,stmtTypes));
                                        }
				queryBuf.append(" WHERE ");
				queryBuf.append(timeBlock);
				queryBuf.append(GROUP_BY_BLOCK);
		}
	// Only the MSSQL top-N case sets this flag, adding one ORDER BY after the last union part,
	// inside the derived table.
	if(isIncludeOrderBy)
	{
            queryBuf.append(this.getOrderBy(params,dbType));
	}
        String qryPrefix = "";    
        if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL"))
        {
            qryPrefix = "select DISPLAYNAME,PARENTOBJ,INSTANCE,NAME,VALUE,min(min) as min,max(max) as max,ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE "; //No Internationalisation required
        }  
        else if(dbType.equals("MSSQL"))
        {
            String topStr = "";
            if(params.range.type != 0 && params.range.showOnly > 0)
            {
                topStr = "Top "+params.range.showOnly;
            }        
   qryPrefix = "select "+topStr+" DISPLAYNAME,PARENTOBJ,INSTANCE,NAME,VALUE,min(min) as min,max(max) as max,ROUND(avg(VAL),"+ReportUtil.getInstance().getRoundOffVal()+") as val,NUMERICTYPE "; //No Internationalisation required
        }
	// The union is wrapped as "temp" and aggregated again: min of mins, max of maxes and the
	// rounded average of the per-table averages. For two tables this reads "select ... from (
	// part1 UNION ALL part2 ) as temp group by ... order by val".
	String query = qryPrefix+"from ( "+queryBuf.toString()+" ) as temp group by PARENTOBJ,DISPLAYNAME,INSTANCE,NAME,VALUE,NUMERICTYPE "+this.getOrderBy(params,dbType); //No Internationalisation required
	System.out.println(" query: "+query);
	return query;
	}
	
	/**
	 * Looks up the report's graph through MonitorReport joined to GRAPHDETAILS on GRAPHID and
	 * returns the GRAPHTOPOLLMAP join text. It also stores the graph labels in
	 * resp.additionalRespData and adds the average header with the Y-axis text.
	 */
	private StringBuffer getGraphNameBlock(ReportParams params, ReportResponse resp) throws DataNotFoundException
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" INNER JOIN GRAPHTOPOLLMAP ON PolledData.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=");//No I18N
		SelectQuery sqi = new SelectQueryImpl(new Table("MonitorReport"));
		sqi.addSelectColumn(new Column("MonitorReport","*"));
		sqi.addSelectColumn(new Column("GRAPHDETAILS","*"));
		sqi.addJoin(new Join("MonitorReport","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));//No I18N
		sqi.setCriteria(new Criteria(new Column("MonitorReport","REPORTID"),params.reportID,QueryConstants.EQUAL));
		try
		{
		DataObject monDO = DataAccess.get(sqi);
		Row monRow = monDO.getRow("MonitorReport");
		// The GRAPHID read from the database is appended directly into the SQL text, not as a bind
		// value.
		sb.append(monRow.get("GRAPHID"));
		Map graphMap = new HashMap();
        String yAxisText = monDO.getRow("GRAPHDETAILS", monRow).get("YAXISTEXT").toString();
		// "source" holds GRAPHNAME, which getTopNData shows as the instance label for instance
		// "-1".
		graphMap.put("source",monDO.getRow("GRAPHDETAILS").get("GRAPHNAME"));
		graphMap.put("displayName",monDO.getRow("GRAPHDETAILS").get("DISPLAYNAME")+" ("+yAxisText+")");
        resp.additionalRespData = graphMap;
		((List)resp.headers).add(NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")+" - "+yAxisText);
		return sb;
		}
		catch(Exception dae)
		{
		// Any exception while reading the graph or building these values becomes
		// DataNotFoundException.
		throw new DataNotFoundException(dae);
		}
		
	}
	private String getOrderBy(ReportParams params,String dbType) 
	{
		// Uses addnlParams "sortValue" when present, otherwise "val", the alias of the average
		// column.
		String sortColumn = (params.addnlParams !=null && params.addnlParams.get("sortValue") !=null)?(params.addnlParams.get("sortValue")).toString():"val";
		// only plain column names are allowed in the order by clause
		if(sortColumn != null && !sortColumn.matches("[A-Za-z0-9_.]*"))
		{
			// A value such as "val desc" has a space, so it fails the pattern and falls back to
			// "val"; an empty string passes and later selects DISPLAYNAME.
			sortColumn = "val";
		}
		
		// range.type 1 sorts highest first and type 2 lowest first, each limited to showOnly rows;
		// with showOnly 10, type 1 gives " order by val DESC LIMIT 0, 10".
		if(dbType.equals("MYSQL") )
		{
				switch(params.range.type)
                		{
                        		case 1:
                                	return " order by "+sortColumn+" DESC LIMIT 0, "+params.range.showOnly;
                        		case 2:
                                	return " order by "+sortColumn+" LIMIT 0, "+params.range.showOnly;
                        		default:
               	                 	if(sortColumn!=null && !sortColumn.equals(""))
               	                 	return " order by "+sortColumn;
               	                 	else
               	                 	return " order by DISPLAYNAME";					
				}
		}
		else if(dbType.equals("MSSQL"))
                {
	                	// MSSQL gets no LIMIT; the "Top N" prefix in getQuery restricts the row
	                	// count.
	                	switch(params.range.type)
        	                {
                        		case 1:
                                	return " order by "+sortColumn+" DESC";
                        		case 2:
                                	return " order by "+sortColumn;
                        		default:
               	                 	if(sortColumn!=null && !sortColumn.equals(""))
               	                 	return " order by "+sortColumn;
               	                 	else
               	                 	return " order by DISPLAYNAME";
				}
                }
		else if(dbType.equals("POSTGRESQL"))
		{
			// Same sorting as MySQL, written with LIMIT and OFFSET; type 2 with showOnly 5 gives "
			// order by val LIMIT 5 OFFSET 0".
			switch(params.range.type)
			{
				case 1:
				return " order by "+sortColumn+" DESC LIMIT "+params.range.showOnly+" OFFSET 0";
				case 2:
				return " order by "+sortColumn+" LIMIT "+params.range.showOnly+" OFFSET 0";
				default:
				if(sortColumn!=null && !sortColumn.equals(""))
				return " order by "+sortColumn;
				else
				return " order by DISPLAYNAME";
			}
	      	}
		// Any other database name gets no ORDER BY clause.
		return "";
        	}

        /**
         * The widget headers are a fresh mutable copy, so getGraphNameBlock can append the average
         * column to them.
         */
        public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
        {
                WidgetResponse toRet = new WidgetResponse();
                toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
		// apiVersion "v2" returns Properties rows from getTopNData; any other value, null
		// included, returns the trimmed list rows from getData.
		if("v2".equals(params.apiVersion))
		{
		 toRet.reportData = this.getTopNData(params,toRet);
		}
		else
		{
                toRet.reportData = getData(params,toRet);
		}
                toRet.forward= widgetForward;
                return toRet;
        }
}
