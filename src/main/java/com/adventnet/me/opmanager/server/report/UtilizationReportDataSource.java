/*
 * Produces utilization report rows (per device minimum, maximum and average of a polled value over
 * a time range) by generating MySQL or SQL Server text from request properties and running it
 * through ReportingAPI. getResultVector calls getValues, which turns the StartDate and EndDate
 * lists into times, has constructQuery build the SQL while filling two parallel lists of bind
 * values and bind types in placeholder order, runs it, and truncates each average to a whole
 * number. getHTMLReports is a separate, shorter path that ranks agents by average from
 * STATSDATA_HTML and formats that average with an optional unit. The dialect follows dbType, and
 * constructQuery relies on getModifiedPolledData writing isMultiple into the same Properties
 * before it reads that key.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class UtilizationReportDataSource implements JRDataSourceProvider
{
	TopoAPI tapi;
	/**
	 * Read once per instance; only "MYSQL" and "MSSQL" produce a query, and any other value leaves
	 * the query null.
	 */
	String dbType = PureServerUtils.getDatabaseName();
	/**
	 * Localised headers for the four report columns, inserted by getResultVector as the first row.
	 */
	private String[] localisedColumnNames = new String[] {NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue")};
    private String[] columnNames = new String[]{"Name","Min","Max","Avg"};
    
    public UtilizationReportDataSource()
    {	
		OpManagerLogger.printLog(4,"UtilizationReportDataSource");
    	tapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    }
	/**
	 * The header row is added at index 0 only when there is data, so an empty or null result is
	 * returned unchanged and callers can test it for emptiness without seeing a lone header.
	 */
	public Vector getResultVector(Properties reqProps)
	{
		Vector v = this.getValues(reqProps);
        if(v != null && v.size() > 0){
            v.add(0, Arrays.asList(localisedColumnNames));
        }
		return v;
	}
	/**
	 * Any exception, including the IllegalArgumentException constructQuery throws for a bad Range,
	 * is caught here and printed. If it happens before the query runs, the caller gets the empty
	 * Vector created below.
	 */
	public Vector getValues(Properties reqProps)
	{
		Vector v = new Vector();
		try
		{
			// Here StartDate and EndDate must be lists; getHTMLReports reads the same keys as
			// plain strings, so the two entry points expect differently shaped request properties.
			List startTimeList = (ArrayList)reqProps.get("StartDate");
	        List endTimeList = (ArrayList)reqProps.get("EndDate");
	        
	        // The boolean tells ReportUtil.getTime whether the list is the range start (false) or
	        // the range end (true).
	        long startTime = ReportUtil.getTime(startTimeList,false);
	        long endTime = ReportUtil.getTime(endTimeList,true);
	        // Parallel lists: constructQuery appends one value and one matching type for each "?"
	        // it writes, in the same order, so the two lists stay index-aligned with the
	        // placeholders.
	        ArrayList stmtValues = new ArrayList();
	        ArrayList stmtTypes = new ArrayList();
			
			String query = constructQuery(reqProps,startTime,endTime,stmtValues,stmtTypes);
			System.out.println("~~~~ Query from UtilizationReportDataSource : "+query);
			
			// The query still carries its $tableName and $minColumn, $maxColumn, $avgColumn
			// placeholders; it is passed on with the time range and the bind lists exactly as
			// built.
			v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);

			if(v != null && v.size() > 0){
				//Converted according to the needed output format
                this.convertToCustomDatas(v);
			}
				
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return v;	
	}
	/**
	 * The limit falls back to "5" when missing or not a valid long; StartDate and EndDate are
	 * epoch strings parsed with Long.parseLong, so a non-numeric value throws
	 * NumberFormatException out of this method, and a missing one leaves -1.
	 */
	public Vector getHTMLReports(Properties reqProps)
	{
		Vector v = null;
		String polledDataName = reqProps.getProperty("PolledDataName");
		String category = reqProps.getProperty("Category");
		String startDate = reqProps.getProperty("StartDate");
		String endDate = reqProps.getProperty("EndDate");
		String appendUnit = reqProps.getProperty("appendUnit");
		String limit = reqProps.getProperty("Limit");
		
		if(limit == null || !ReportUtil.isValidLong(limit)){
			limit = "5";
		}
		long startTime = -1L;
		long endTime = -1L;
		
		if(startDate != null)
    	{
    		startTime = Long.parseLong(startDate);
    	}
    	if(endDate != null)
    	{
    		endTime = Long.parseLong(endDate);
    	}
    	String query = null;
    	ArrayList stmtValues = new ArrayList();
		ArrayList stmtTypes = new ArrayList();
    	if(dbType.equals("MYSQL"))
    	{
    		// MySQL limits with "limit 0,N". The SQL Server form below uses TOP N and also groups
    		// by DISPLAYNAME, because SQL Server requires every non-aggregated selected column in
    		// the GROUP BY.
    		query = "select AGENT, DISPLAYNAME, avg(AVG) as VAL from STATSDATA_HTML where NAME = ? and CATEGORY = ? group by AGENT order by VAL desc limit 0,"+limit;
    		stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
    		stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
    	}
    	else if(dbType.equals("MSSQL"))
    	{
    		query = "select TOP "+limit+" AGENT, DISPLAYNAME, avg(AVG) as VAL from STATSDATA_HTML where NAME = ? and CATEGORY = ? group by DISPLAYNAME, AGENT order by VAL desc";
    		stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
    		stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
    	}
		v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
		
		
		// Rows are AGENT, DISPLAYNAME, average; the average at index 2 is replaced by its
		// truncated text, and rows that are null or have a null AGENT are dropped.
		if(v != null && v.size() != 0)
		{
			Vector rowVect = null;
			int avg=0;
			            for (Enumeration enu = v.elements(); enu.hasMoreElements();) {
				            rowVect = (Vector)enu.nextElement();
				if(rowVect!=null && rowVect.elementAt(0)!=null)
				{
					
					// The cast truncates toward zero, so an average of 42.7 with Unit "%" becomes
					// "42 %", or "42" when appendUnit is "false". The value goes through its
					// string form, so a null average fails in Float.parseFloat.
					avg=(int) Float.parseFloat(rowVect.remove(2)+"");
					if(appendUnit!=null && appendUnit.equals("false"))
					{
						rowVect.add(2, String.valueOf(avg));
					}
					else
					{
						rowVect.add(2, String.valueOf(avg+" "+reqProps.getProperty("Unit")));
					}
				}
				else
				{
					v.remove(rowVect);
				}
			}
			return v;
		}
   	
   		return v;
	}
	
	/**
	 * Rows here are DISPLAYNAME, min, max, avg, AGENT, instance, so index 3 is the average; 57.9
	 * becomes the string "57". Rows that are null or have a null DISPLAYNAME are dropped.
	 */
	private void convertToCustomDatas(Vector dataVector){
		
		int avg = 0;
		Vector rowVect = null;
		for (Enumeration enu = dataVector.elements(); enu.hasMoreElements();) {
			rowVect = (Vector) enu.nextElement();
			if (rowVect != null && rowVect.elementAt(0) != null) {
				avg = (int) Float.parseFloat(rowVect.remove(3) + "");
				rowVect.add(3, avg + "");
			}
			else{
				dataVector.remove(rowVect);
			}
		}
	}
	
	/**
	 * Accepts underscore-split ranges whose second part is all digits and whose other parts are
	 * all letters. "Top_10" passes; "Top" fails for length and "Top_10_x1" fails on "x1". These
	 * checks also keep the parts free of regex metacharacters for the replaceFirst in
	 * constructQuery.
	 */
	private static boolean isValidRange(String[] rngArr){
		if(rngArr.length < 2 || !rngArr[1].matches("\\d+")){
			return false;
		}
		for(int i=0; i < rngArr.length; i++){
			if(i != 1 && !rngArr[i].matches("[A-Za-z]+")){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Three aggregate names map to a quoted, comma-separated list of concrete policy names; any
	 * other name is returned as is. On a match, isMultiple is set to "true" in reqProps and never
	 * cleared here, so constructQuery switches to an IN clause.
	 */
	private String getModifiedPolledData(Properties reqProps, String polledDataName){
		String[] polledDataNames = {"CPUUtilization_Usein","MemoryUtilization_Usein","DiskUtilization_Usein"};
		String[] modifiedPolledDataNames = {
											"'Win-CPUUtilization','Lin-CPUUtilization','WMI-CPUUtilization','Telnet-CPUUtilization','RouterCPUUtilization','CiscoFirewallCPUUtilization','SwitchCPUUtilization'",
											"'Win-MemoryUtilization','WMI-MemoryUtilization','Telnet-MemoryUtilization','CiscoMemoryUtilization'",
											"'DiskUtilization','Telnet-DiskUtilization','WMI-DiskUtilization'"
		};
		for(int i=0; i < polledDataNames.length; i++){
			if(polledDataName.equals(polledDataNames[i])){
				reqProps.put("isMultiple","true");
				return modifiedPolledDataNames[i];
			}
		}
		
		return polledDataName;
	}
	/**
	 * Builds the SQL text and appends bind values in placeholder order. MySQL always gets one
	 * query over $tableName. For SQL Server the range is split into tables by DynamicTableHandler:
	 * several tables give a UNION ALL of per-table aggregates, one table is queried directly, and
	 * none falls back to $tableName.
	 */
	private String constructQuery(Properties reqProps, long startTime, long endTime, ArrayList stmtValues, ArrayList stmtTypes)
	{
		ArrayList startTimeList = (ArrayList)reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
        String category = reqProps.getProperty("Category");
        String range = reqProps.getProperty("Range");
        String polledDataName = reqProps.getProperty("PolledDataName");
        // Must run before isMultiple is read two lines below, since that key may be set by this
        // call.
        if(polledDataName != null){
        	polledDataName = getModifiedPolledData(reqProps,polledDataName);
        }
        String isMultiple = reqProps.getProperty("isMultiple");
    	reqProps.getProperty("InstanceName");
        String userName = reqProps.getProperty("userName");
        String bview = reqProps.getProperty("bview");
        String agentStr = null;
        String replace = "";
        String subQueryReplace = "";
        // The range becomes a SQL Server TOP clause. "Top_10" gives replace "Top 10" for the outer
        // query and subQueryReplace "Top 100" for each per-table subquery, so every table keeps
        // ten times as many candidates as the final cut.
        if(range != null)
		{
			String[] rngArr = range.split("_");
			if(!isValidRange(rngArr))
			{
				// Thrown before any SQL is built; getValues catches it and returns an empty
				// result.
				throw new IllegalArgumentException("Invalid range : "+range);
			}
			replace = range.replaceAll("_", " ");
			if(replace.indexOf("Bottom") != -1)
			{
				// SQL Server only has TOP, so Bottom is expressed as TOP and the direction comes
				// from the ordering instead.
				replace = replace.replaceAll("Bottom", "Top");
			}

			subQueryReplace = replace;
			// A digit string too long for an int passes isValidRange but throws
			// NumberFormatException here, on either database.
			subQueryReplace = subQueryReplace.replaceFirst(rngArr[0]+" "+rngArr[1], rngArr[0]+" "+ (Integer.parseInt(rngArr[1])*10) +"");
			
		}
        // A business view other than blank or "All" overrides the user's agent list, because it is
        // applied second.
        if(userName != null)
        {
        	agentStr = ReportQueryUtil.getAgentsForUser(userName);
        }
        if(bview != null && !(bview.equals("")) && !(bview.equals("All")))
        {
        	agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
        }
        // Appended after "order by val" in the single-level queries and after "order by val1"
        // inside the per-table subqueries.
        String rangeQuery = ReportUtil.getRangeQuery(range);
        String query = null;
        // Without an agent list the query covers every agent joined through the object tables; the
        // else branch adds an "ob.name in (...)" filter.
        if(agentStr==null)
        {
        	if(dbType.equals("MYSQL"))
        	{
            	query = "select DISPLAYNAME, min($minColumn), max($maxColumn) , avg($avgColumn) as val, AGENT,instance from $tableName, PolledData p, OpManagerObject ob, ManagedObject mo where ";
            	// A blank category adds no filter, "Other" excludes Switch and Server with literal
            	// values and no bind, and any other value becomes a bound "?".
            	if(category != null && !category.trim().equals("") )
            	{ 
            		if(category.trim().equals("Other"))
            		{
            			query = query+" ob.category!='Switch' and ob.category!='Server' and ";
            		}
            		else
            		{
            			query =query+" ob.category= ? "+" and ";
            			stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
            		}	
            	}
            	else
            	{ 
            		query=query+" ";
            	}
            	query=query+"mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " +" and ";
            	if(isMultiple != null){
            		query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
            	}else{
            		query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
            	}
            	// MySQL groups by agent and instance only, while the SQL Server forms also group
            	// by DISPLAYNAME.
            	query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by agent, instance order by val "+rangeQuery;
        	}
        	else if(dbType.equals("MSSQL"))
        	{
        		// getTable picks a base table from the time range and getTables expands it to the
        		// list of tables that cover that range.
        		String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
				
				List tableList = DynamicTableHandler.getInstance().getTables(tableName,startTime,endTime);
				// Shape of the merged query: an outer TOP over a grouped select (Fourth) of a
				// grouped select (Third) over per-table subqueries joined with UNION ALL. The
				// merged val averages the per-table averages.
				if(tableList != null && tableList.size() >1)
				{
					Iterator it = tableList.iterator();
					StringBuffer sb = new StringBuffer();
					String prefix = "select "+replace+" DISPLAYNAME, mincol1, maxcol1,val, AGENT, instance  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
					while(it.hasNext())
					{
						sb.append(prefix);
						String eachQry = "";
						if(subQueryReplace.indexOf("Top") == -1 && subQueryReplace.indexOf("Bottom") == -1)
						{
							eachQry = "(select "+subQueryReplace+" DISPLAYNAME, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val1, AGENT, instance from "+((String)it.next())+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
						}
						else
						{
							eachQry = "(select "+subQueryReplace+" DISPLAYNAME, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val1, AGENT, instance from "+((String)it.next())+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
						}
						
						if(category != null && !category.trim().equals("") )
						{ 
							if(category.trim().equals("Other"))
							{
								eachQry = eachQry+" ob.category!='Switch' and ob.category!='Server' and ";
							}
							else
							{
								eachQry =eachQry+" ob.category= ? "+" and ";
								// Bind values are appended once per table, matching the "?"
								// repeated in every per-table subquery.
								stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
							}			
						}
						else
						{ 
							eachQry=eachQry+" ";
						}
						eachQry=eachQry+" mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " + "and ";
						if(isMultiple != null){
							eachQry=eachQry+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName, stmtValues, stmtTypes)+")";
						}else{
							eachQry=eachQry+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
						}
							
						// Without TOP the subquery has no ORDER BY, since SQL Server rejects ORDER
						// BY in a derived table that has no TOP.
						if(subQueryReplace.indexOf("Top") == -1 && subQueryReplace.indexOf("Bottom") == -1)
						{
							eachQry=eachQry+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance) as SecondTemp)";
						}
						else
						{
							eachQry=eachQry+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance) as SecondTemp order by val1 "+rangeQuery+")";
						}
						
						sb.append(eachQry);
						// Every table after the first is joined with UNION ALL instead of the
						// opening prefix.
						prefix = " UNION ALL ";
					}
					// Closes the derived tables Third and Fourth opened by the first prefix. The
					// final ordering is by the merged average, highest first, or lowest first for Bottom.
					String suffix = ")as Third group by DISPLAYNAME, agent, instance)as Fourth order by val "+(range != null && range.indexOf("Bottom") != -1 ? "asc" : "desc");
					sb.append(suffix);
					query = sb.toString();
				}
				else if(tableList != null && tableList.size() ==1)
				{
					query = "select "+replace+" DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val, AGENT, instance from "+((String)tableList.get(0))+", PolledData p, OpManagerObject ob, ManagedObject mo where  ";
					if(category != null && !category.trim().equals("") )
					{ 
						if(category.trim().equals("Other"))
						{
							query = query+" ob.category!='Switch' and ob.category!='Server' and ";
						}
						else
						{
							query =query+" ob.category= ? "+" and ";
							stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
						}	
					}
					else
					{ 
						query=query+" ";
					}
					query=query+" mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " +" and ";
					if(isMultiple != null){
						query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
					}else{
						query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
					}
					query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance order by val "+rangeQuery;
				}
				else
				{
					query = "select "+replace+" DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val, AGENT, instance from "+"$tableName"+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
					if(category != null && !category.trim().equals("") )
					{ 
						if(category.trim().equals("Other"))
						{
							query = query+" ob.category!='Switch' and ob.category!='Server' and ";
						}
						else
						{
							query =query+" ob.category= ? "+" and ";
							stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
						}	
					}
					else
					{ 
						query=query+" ";
					}
					query=query+"mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " +" and ";
					if(isMultiple != null){
						query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
					}else{
						query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
					}
					query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance order by val "+rangeQuery;
				}
				
        	}
        }	
        else
        {
        	// Same structure as above, with the agent list added to every join condition.
        	if(dbType.equals("MYSQL"))
			{
	        	query = "select DISPLAYNAME, min($minColumn), max($maxColumn) , avg($avgColumn) as val, AGENT, instance from $tableName, PolledData p, OpManagerObject ob, ManagedObject mo where ";
				if(category != null && !category.trim().equals("") )
				{ 
					if(category.trim().equals("Other"))
					{
						query = query+" ob.category!='Switch' and ob.category!='Server' and ";
					}
					else
					{
						query =query+" ob.category= ? "+" and ";
						stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
					}	
				}
				else
				{ 
					query=query+" ";
				}
				// agentStr is written into the SQL text and adds no entry to the bind lists, so
				// the "?" order is unchanged.
				query=query+"id=pollid and mo.NAME=ob.NAME and p.agent=ob.name and ob.name in ("+agentStr+") " +" and ";
				if(isMultiple != null){
            		query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
            	}else{
            		query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
            	}
				query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by agent, instance order by val "+rangeQuery;
			}
			else if(dbType.equals("MSSQL"))
			{
				String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
				
				List tableList = DynamicTableHandler.getInstance().getTables(tableName,startTime,endTime);
				if(tableList != null && tableList.size() >1)
				{
					Iterator it = tableList.iterator();
					StringBuffer sb = new StringBuffer();
					String prefix = "select "+replace+" DISPLAYNAME, mincol1, maxcol1,val, AGENT, instance  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
					while(it.hasNext())
					{
						String eachQry = "";
						sb.append(prefix);
						if(subQueryReplace.indexOf("Top") == -1 && subQueryReplace.indexOf("Bottom") == -1)
						{
							eachQry = "(select "+subQueryReplace+" DISPLAYNAME, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val1, AGENT, instance from "+((String)it.next())+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
						}
						else
						{
							eachQry = "(select "+subQueryReplace+" DISPLAYNAME, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val1, AGENT, instance from "+((String)it.next())+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
						}
						
						if(category != null && !category.trim().equals("") )
						{ 
							if(category.trim().equals("Other"))
							{
								eachQry = eachQry+" ob.category!='Switch' and ob.category!='Server' and ";
							}
							else
							{
								eachQry =eachQry+" ob.category= ? "+" and ";
								stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
							}		
						}
						else
						{ 
							eachQry=eachQry+" ";
						}
						// Each per-table subquery repeats the agent filter, so no table
						// contributes agents outside the list.
						eachQry=eachQry+" mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " + "and ob.name in ("+agentStr+") and ";
						if(isMultiple != null){
							eachQry=eachQry+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
						}else{
							eachQry=eachQry+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
						}
						
						
						if(subQueryReplace.indexOf("Top") == -1 && subQueryReplace.indexOf("Bottom") == -1)
						{
							eachQry=eachQry+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance) as SecondTemp)";
						}
						else
						{
							eachQry=eachQry+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance) as SecondTemp order by val1 "+rangeQuery+")";
						}
						
						sb.append(eachQry);
						prefix = " UNION ALL ";
					}
					// Matches the closing suffix of the unfiltered branch: ascending for Bottom
					// ranges, descending otherwise.
					String suffix = ")as Third group by DISPLAYNAME, agent,instance)as Fourth order by val "+(range != null && range.indexOf("Bottom") != -1 ? "asc" : "desc");
					sb.append(suffix);
					query = sb.toString();
				}
				else if(tableList != null && tableList.size() ==1)
				{
					query = "select "+replace+" DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val, AGENT, instance from "+((String)tableList.get(0))+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
					if(category != null && !category.trim().equals("") )
					{ 
						if(category.trim().equals("Other"))
						{
							query = query+" ob.category!='Switch' and ob.category!='Server' and ";
						}
						else
						{
							query =query+" ob.category= ? "+" and ";
							stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
						}	
					}
					else
					{ 
						query=query+" ";
					}
					// Single-table form: the agent filter and the same bind order as the
					// unfiltered single-table query.
					query=query+" mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " + "and ob.name in ("+agentStr+") and ";
					if(isMultiple != null){
						query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
					}else{
						query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
					}
					query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance order by val "+rangeQuery;
				}
				else
				{
					query = "select "+replace+" DISPLAYNAME, min("+"$minColumn"+") as mincol, max("+"$maxColumn"+") as maxcol, avg("+"$avgColumn"+") as val, AGENT, instance from "+"$tableName"+", PolledData p, OpManagerObject ob, ManagedObject mo where ";
					if(category != null && !category.trim().equals("") )
					{ 
						if(category.trim().equals("Other"))
						{
							query = query+" ob.category!='Switch' and ob.category!='Server' and ";
						}
						else
						{
							query =query+" ob.category= ? "+" and ";
							stmtValues.add(category);stmtTypes.add(ReportUtil.STRING);
						}		
					}
					else
					{ 
						query=query+" ";
					}
					query=query+" mo.NAME=ob.NAME and id=pollid and p.agent=ob.name " +"and ob.name in ("+agentStr+") and ";
					if(isMultiple != null){
						query=query+"p.policyname IN ("+ReportUtil.inQueryFormationStr(polledDataName,stmtValues,stmtTypes)+")";
					}else{
						query=query+"p.policyname= ? ";stmtValues.add(polledDataName);stmtTypes.add(ReportUtil.STRING);
					}
					query=query+" and "+ReportUtil.getTimeQuery(startTimeList,endTimeList) +" group by DISPLAYNAME, agent, instance order by val "+rangeQuery;
				}
				
			}
        }
		// Logged at level 4 with placeholders still in place and bind values not shown.
		NmsLogMgr.REPORTS.log("UtilizationReportDataSource Query :"+query, 4);
		return query;
	}
}
