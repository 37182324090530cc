/*
 * Builds and runs interface traffic reports. getResultVector turns request properties into a
 * parameterised SQL query through constructQuery and runs it through ReportingAPI. It then
 * reformats each row's min, max and average columns with setValue, tags rows with a threshold
 * colour in convertToCustomDatas, and prepends a header row. getHTMLReports follows the same
 * run-then-format path with a fixed top-five query over STATSDATA_HTML. The query form depends on
 * the database name held in dbType and, for MSSQL, on how many tables DynamicTableHandler returns
 * for the time span.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class InterfaceTrafficDataSource implements JRDataSourceProvider
{
	TopoAPI tapi;
	/**
	 * Database name read once when the instance is created; only "MSSQL" and "MYSQL" select a
	 * query form, and any other name leaves the queries null.
	 */
	String dbType=PureServerUtils.getDatabaseName();

	public InterfaceTrafficDataSource()
	{
		OpManagerLogger.printLog(4,"InterfaceTrafficDataSource");   
		tapi=(TopoAPI)NmsUtil.getAPI("TopoAPI");
	}
	
    /**
     * Produces the interface traffic table for a request that carries StartDate and EndDate lists
     * and a ReportParams Properties with Unit and optional thresholds. Any exception is printed
     * and v is returned in whatever state it had reached, so a caller may receive an empty or
     * partly formatted vector.
     */
    public Vector getResultVector (Properties reqProps)
    {
    	Vector v=new Vector();
		try
		{
	    	Properties chartProp=new Properties();
	
	    	String kpbsNeeded=reqProps.getProperty("KPBSNEEDED");
			String bpsNeeded=reqProps.getProperty("BPSNEEDED");
	    	Properties reportProps=(Properties)reqProps.get("ReportParams");
			String unit=reportProps.getProperty("Unit");
	    	String criticalValue=reportProps.getProperty("CriticalValue");
	    	String attentionValue=reportProps.getProperty("AttensionValue");
	    	
	    	ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
					    	ArrayList endTimeList = (ArrayList) reqProps.get("EndDate");
					    	
					    	// These longs choose the MSSQL tables and are handed to ReportingAPI,
					    	// while constructQuery builds its textual time filter from the same
					    	// lists directly.
					    	long startTime = ReportUtil.getTime(startTimeList,false);
					    	long endTime=ReportUtil.getTime(endTimeList,true);
					    	boolean isKpbsNeeded=false;
	    	// Only the text "true", ignoring surrounding spaces, turns the flag on; a missing or
	    	// different value leaves it false.
	    	if ((kpbsNeeded!=null)&&(kpbsNeeded.trim().equals("true")))
	    	{
	    		isKpbsNeeded=true;
	    	}
	
	    	boolean isbpsNeeded=false;
                if ((bpsNeeded!=null)&&(bpsNeeded.trim().equals("true")))
                {
                    isbpsNeeded=true;
                }
	
	    	// Thresholds are copied only as a pair, so chartProp is either empty or holds both
	    	// keys, which convertToCustomDatas relies on when it parses them.
	    	if ((criticalValue!=null)&&(attentionValue!=null))
	    	{
	    		chartProp.setProperty("CriticalValue",criticalValue);
	    		chartProp.setProperty("AttentionValue",attentionValue);
	    	}
	    
	    	// constructQuery appends to these two lists in step, in the order the '?' markers
	    	// appear in the query text.
	    	ArrayList stmtValues=new ArrayList();
	    	ArrayList<Integer> stmtTypes=new ArrayList<Integer>();
	    	String query=constructQuery(reqProps,startTime,endTime,stmtValues,stmtTypes);
			
			v=ReportingAPI.getInstance().getResultVector(query,startTime,endTime,stmtValues,stmtTypes);
	
			if(v!=null && v.size()>0)
			{
		    	// Formatting runs before the header row is inserted, so the loop never tries to
		    	// parse column names as numbers.
		    	convertToCustomDatas(v,isKpbsNeeded,isbpsNeeded,true,unit,chartProp);
		    	Vector columnNames=new Vector();
		    	columnNames.add("NAME");
		    	columnNames.add("IFNAME");
		    	columnNames.add("Min");
		    	columnNames.add("Max");
		    	columnNames.add("Avg");
		    	// The header covers only the first five columns; the colour, agent and instance
		    	// columns that follow have no header entry.
		    	v.add(0,columnNames);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return v;
    }

    /**
     * Returns up to five rows with the highest average for one polled data name and category.
     * StartDate and EndDate arrive as numeric strings. A missing date is passed on as -1, and a
     * non-numeric one throws NumberFormatException out of this method because nothing here catches
     * it.
     */
    public Vector getHTMLReports(Properties reqProps)
	{
		Vector v=null;
		String polledDataName=reqProps.getProperty("PolledDataName");
		reqProps.getProperty("Unit");
		String category=reqProps.getProperty("Category");
		String startDate=reqProps.getProperty("StartDate");
		String endDate=reqProps.getProperty("EndDate");
		String kpbsNeeded=reqProps.getProperty("KPBSNEEDED");
		boolean isKpbsNeeded=false;
    	if ((kpbsNeeded!=null)&&(kpbsNeeded.trim().equals("true")))
    	{
    		isKpbsNeeded=true;
    	}
		
		long startTime=-1;
		long endTime=-1;
		if (startDate!=null)
		{
			startTime=Long.parseLong(startDate);
		}
		
		if (endDate!=null)
		{
			endTime=Long.parseLong(endDate);
		}

		String query=null;
		ArrayList stmtValues=new ArrayList();
		ArrayList<Integer> stmtTypes=new ArrayList<Integer>();
		// Both forms order by the average, descending, and keep five rows: MSSQL through TOP 5 and
		// MySQL through limit 0, 5. For any other database the query stays null.
		if (dbType.equals("MSSQL"))
		{
			query="SELECT TOP 5 AGENT, DISPLAYNAME, INSTANCE, avg(AVG) as VAL FROM  STATSDATA_HTML "+
			"WHERE\t NAME  = ? AND\tCATEGORY  = ? GROUP BY AGENT, DISPLAYNAME, INSTANCE ORDER BY VAL DESC";
			stmtValues.add(polledDataName);
			stmtTypes.add(ReportUtil.STRING);
			stmtValues.add(category);
			stmtTypes.add(ReportUtil.STRING);
		}
		else if (dbType.equals("MYSQL"))
		{
			query="select AGENT, DISPLAYNAME, INSTANCE, avg(AVG) as VAL from STATSDATA_HTML where "+
			"NAME = ? and CATEGORY = ? group by AGENT, INSTANCE order by VAL desc limit 0, 5";
			stmtValues.add(polledDataName);
			stmtTypes.add(ReportUtil.STRING);
			stmtValues.add(category);
			stmtTypes.add(ReportUtil.STRING);
		}

		
		v=ReportingAPI.getInstance().getResultVector(query,startTime,endTime,stmtValues,stmtTypes);
		if ((v!=null)&&(v.size()!=0))
		{
    		Enumeration enu=v.elements();
    		while (enu.hasMoreElements())
    		{
    			Vector rowVect=(Vector)enu.nextElement();			
   			    // Rows whose first column (AGENT) is null are dropped.
   			    if ((rowVect==null)||(rowVect.elementAt(0)==null))
   			    {
				    	v.remove(rowVect);
   			    }
   			    else
   			    {
    				// Column 3 is VAL. With the kbps flag, setValue rewrites it with an
    				// auto-scaled bps, kbps or Mbps unit and ignores the empty unit; without the
    				// flag, rows keep their raw values.
    				if (isKpbsNeeded)
					{
    					setValue(rowVect,3,isKpbsNeeded,true,"");
					}
   			    }
    		}
		}
		return v;
	}
    
    /**
     * Rewrites each result row in place. Rows with a null first column are removed, and columns 2
     * to 4 (min, max, avg) become display strings. When thresholds are present, a colour code is
     * inserted at index 5, which shifts AGENT and instance right by one.
     */
    private void convertToCustomDatas(Vector dataVect,boolean isKpbsNeeded,boolean isbpsNeeded,boolean appendUnit,String unit,Properties chartProp)
    {
	Enumeration enu=dataVect.elements();
	while (enu.hasMoreElements())
	{
	    Vector rowVect=(Vector)enu.nextElement();			
	    if ((rowVect==null)||(rowVect.elementAt(0)==null))
	    {
			dataVect.remove(rowVect);
	    }
	    else
	    {
	    	// The average is read as a number before setValue replaces column 4 with text such as
	    	// "12.5 kbps", which could no longer be parsed.
	    	Double avg = new Double(rowVect.elementAt(4)+"");
	    	setValue(rowVect,2,isKpbsNeeded,appendUnit,unit);
	    	setValue(rowVect,3,isKpbsNeeded,appendUnit,unit);
	    	setValue(rowVect,4,isKpbsNeeded,appendUnit,unit);
			
			//Adding color for chart depending on threshold values
			if ((chartProp!=null)&&(chartProp.size()>0))
			{
				// Thresholds are compared with the raw average, not the converted display value. A
				// non-numeric threshold throws NumberFormatException, which getResultVector
				// catches.
				long crit = Long.parseLong(chartProp.getProperty("CriticalValue"));
				long att = Long.parseLong(chartProp.getProperty("AttentionValue"));
				long val = avg.longValue();
				
				// Example with CriticalValue 80 and AttentionValue 60: an average of 70.9
				// truncates to 70, which is not above 80 but is above 60, so the row gets yellow.
				// An average of exactly 0 gets white whatever the thresholds.
				if(val == 0)
					rowVect.add(5,"#FFFFFF");
				else if(val > crit)
					rowVect.add(5,"#ff0000");
				else if(val > att)
					rowVect.add(5,"#ffff00");
				else
					rowVect.add(5,"#00ee00");
			}
	    }
	}
    }
 
    /**
     * Replaces the string at position with a formatted one and leaves a null entry untouched.
     * Removing and re-adding at the same index keeps every other column where it was.
     */
    private void setValue(Vector v,int position,boolean isKpbsNeeded,boolean appendUnit,String unit)
    {
    	String val=(String)v.get(position);
    	
		if (val==null)
			return;
			
    	v.remove(position);
    	String ret="";
    	// Non-numeric text throws NumberFormatException to the caller.
    	float fl = Float.parseFloat(val);
    	double d = 0;
    	String str = "";
    	// str is the plain form: with the kbps flag it is the value divided by 1000 and rounded by
    	// OpManagerServerUtil.roundOff; otherwise the value is truncated toward zero, so 1234.7
    	// becomes "1234".
    	if(isKpbsNeeded)
    	{
    		d = fl/1000;
   			str=OpManagerServerUtil.roundOff(d)+"";
   		}
   		else
   		{
   			str=((int)(fl))+"";
   		}
    	
	    // With the kbps flag and a unit wanted, the scale is chosen from the raw value and str is
	    // ignored. For example, 850 stays in bps, 45000 becomes roundOff(45.0) kbps, and 2500000
	    // becomes roundOff(2.5) Mbps.
	    if (isKpbsNeeded&&appendUnit)
	    {
	    	if(fl < 1000)
	    	{
	    		d = fl;
	    		ret=OpManagerServerUtil.roundOff(d)+" bps";
	    	}
	    	else if(fl >= 1000000)
	    	{
	    		d = (fl/1000000);
	    		ret =OpManagerServerUtil.roundOff(d)+" Mbps";
	    	}	
	    	else
	    	{
	    		d = fl/1000;
	    		ret =OpManagerServerUtil.roundOff(d)+" kbps";
	    	}
	       	
	    }
	    else if (appendUnit)
	    {
	    	// The caller's unit follows a space, for example "1234 " plus the unit.
	    	ret=str+" "+unit;
	    }
	    else
	    {
	    	ret=str;
	    }
		v.add(position,ret);
    }
    /**
     * Builds the SQL for getResultVector and adds each bound value and its type to stmtValues and
     * stmtTypes as its '?' is written, so both lists match the marker order. The $minColumn,
     * $maxColumn, $avgColumn and, where used, $tableName markers are left unreplaced in the text
     * here.
     */
    private String constructQuery(Properties reqProps,long startTime,long endTime,ArrayList stmtValues,ArrayList<Integer> stmtTypes)
    {
    	
    	ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
    	ArrayList endTimeList= (ArrayList) reqProps.get("EndDate");
    	String category=reqProps.getProperty("Category");
    	String range=reqProps.getProperty("Range");
    	String pollDataName=reqProps.getProperty("PolledDataName");
    	reqProps.getProperty("SortByColumn");
    	String userName=reqProps.getProperty("userName");
    	String bview=reqProps.getProperty("bview");

    	String agentStr=null;
    	String replace="";
    	String subQueryReplace="";
     	
    	if (range!=null)
    	{
    		// Range is a direction and a count joined by an underscore, such as "Top_10"; a
    		// missing or non-numeric count throws here. For Top_10 the outer MSSQL select gets
    		// "Top 10" and each per-table subquery "Top 100". Top and Bottom both produce the TOP
    		// keyword, and the sort direction comes from rangeQuery.
    		String []rngArr = range.split("_");
    		int rangeCount = Integer.parseInt(rngArr[1]);
    		if (rngArr[0].equals("Top") || rngArr[0].equals("Bottom"))
    		{
    			replace = "Top "+rangeCount;
    			subQueryReplace = "Top "+(rangeCount*10);
    		}
    		System.out.println("sqry:"+subQueryReplace);
    	}
    	
    	if (userName!=null)
		{
			agentStr=ReportQueryUtil.getAgentsForUser(userName);
		}
    	
    	// A business view other than empty or "All" replaces any agent list found for the user.
    	if( bview!=null && !bview.equals("") && !bview.equals("All"))
    	{
    		agentStr=ReportQueryUtil.getAgentsForBusinessView(bview);
		}
    	
    	// This calls ReportUtil's getRangeQuery, not the one defined in this class; its text is
    	// appended after each "order by val".
    	String rangeQuery=ReportUtil.getRangeQuery(range);
    	
    	String query=null;
    	// With no agent list, every object that passes the category filter is included; otherwise
    	// the same query forms add an agent IN clause.
    	if(agentStr ==null)
		{
			// MySQL uses one query over the $tableName marker and builds the interface key with
			// concat, so ifindex 3 matches instance ".3".
			if (dbType.equals("MYSQL"))
	    	{
	    		query="select DISPLAYNAME, ifDescr,  min($minColumn), max($maxColumn), avg($avgColumn) as val, "+
	    			"AGENT, instance from $tableName, StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
					"IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and "+
					"ob.name=agent ";
		    	// Category rules used by every form: empty or absent excludes switches, "Other"
		    	// excludes switches and servers, and any other value is bound as an exact match.
		    	if ((category!=null)&&(!category.trim().equals("")))
			    {
		    		if (category.trim().equals("Other"))
		    		{
		    			query=query+" and ob.category!='Switch' and ob.category!='Server' ";
		    		}
		    		else
		    		{
		    			query=query+" and ob.category= ? ";
		    			stmtValues.add(category);
		    			stmtTypes.add(ReportUtil.STRING);
		    		}
			    }
			    else
			    {
			    	query=query+" and ob.category!='Switch' ";
			    } 			
			// The time filter from ReportUtil.getTimeQuery is spliced in as text and binds
			// nothing, so the polled data name is the last '?' and is added right after.
			query=query+" and instance = concat('.', ifindex) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
				" group by agent, instance order by val "+rangeQuery; 
			stmtValues.add(pollDataName);
			stmtTypes.add(ReportUtil.STRING);
			}
	    	else if (dbType.equals("MSSQL"))
	    	{
	    		// For MSSQL the base table for the span is expanded into the tables covering it.
	    		// More than one table gives a UNION ALL query, exactly one gives a direct query on
	    		// that table, and a null or empty list falls back to the $tableName marker.
	    		String tableName=ReportUtil.getInstance().getTable(startTime,endTime);
	    		
	    		List tableList=DynamicTableHandler.getInstance().getTables(tableName,startTime,endTime);
	    		if (tableList!=null && tableList.size()>1)
	    		{
	    			Iterator it=tableList.iterator();
	    			StringBuffer sb=new StringBuffer();
	    			// prefix opens the two outer wrappers before the first table only and is then
	    			// switched to UNION ALL. The text therefore reads: outer select, grouped
	    			// select, first subquery, UNION ALL, second subquery and so on, closed by
	    			// suffix.
	    			String prefix="select "+replace+" DISPLAYNAME, ifDescr, mincol1, maxcol1,val, AGENT, instance  from( "+
					"select DISPLAYNAME, ifDescr, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
	    			while(it.hasNext())
	    			{
	    				sb.append(prefix);
	    				String eachQry="";
	    				// subQueryReplace is either empty or starts with "Top", so this branch
	    				// runs only when no Top or Bottom range was given, and each table's rows
	    				// are unioned with no per-table order or limit.
	    				if (subQueryReplace.indexOf("Top")==-1&&subQueryReplace.indexOf("Bottom")==-1)
			    		{
				    		// Each pass consumes one table name through it.next(), so one subquery
				    		// is written per table.
				    		eachQry="(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select mo.DISPLAYNAME, si.ifDescr"+
							",  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT, instance "+
							"from "+(String)it.next()+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface si where mo.NAME = ob.NAME and id=pollid "+
			    			"and si.name=i.name and ob.name=agent ";
			    			
				    		if ((category!=null)&&(!category.trim().equals("")))
				    		{
				    			if (category.trim().equals("Other"))
				    			{
				    				eachQry=eachQry+" and ob.category!='Switch' and ob.category!='Server' ";
				    			}
				    			else
				    			{
				    				eachQry=eachQry+" and ob.category= ? ";
				    				stmtValues.add(category);
				    				stmtTypes.add(ReportUtil.STRING);
				    			}
				    		}
				    		else
				    		{
				    			eachQry=eachQry+" and ob.category!='Switch' ";	
				    		}
				    		// MSSQL builds the ".<ifindex>" key by concatenating '.' with ifindex
				    		// cast to varchar.
				    		eachQry=eachQry+" and instance = ('.'+ cast(si.ifindex as varchar)) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
				    		" group by agent, instance,DISPLAYNAME,ifDescr) as SecondTemp)";
	    				
				    		// Each table adds its own category and polled data values, so three
				    		// tables with a named category leave six values in text order.
				    		stmtValues.add(pollDataName);
				    		stmtTypes.add(ReportUtil.STRING);
	    				}
	    				else
	    				{
	    					// With a range, each table contributes its first subQueryReplace rows
	    					// ordered by its own average in the rangeQuery direction; for Top_5
	    					// that is 50 rows per table.
	    					eachQry="(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select mo.DISPLAYNAME, si.ifDescr"+
							",  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT, instance "+
							"from "+(String)it.next()+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface si where mo.NAME = ob.NAME and id=pollid "+
			    			"and si.name=i.name and ob.name=agent ";
			    			
				    		if ((category!=null)&&(!category.trim().equals("")))
				    		{
				    			if (category.trim().equals("Other"))
				    			{
				    				eachQry=eachQry+" and ob.category!='Switch' and ob.category!='Server' ";
				    			}
				    			else
				    			{
				    				eachQry=eachQry+" and ob.category= ? ";
				    				stmtValues.add(category);
				    				stmtTypes.add(ReportUtil.STRING);
				    			}
				    		}
				    		else
				    		{
				    			eachQry=eachQry+" and ob.category!='Switch' ";	
				    		}
				    		eachQry=eachQry+" and instance = ('.'+ cast(si.ifindex as varchar)) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
				    		" group by agent, instance,DISPLAYNAME,ifDescr) as SecondTemp order by val1 "+rangeQuery+")";
	    				
				    		stmtValues.add(pollDataName);
				    		stmtTypes.add(ReportUtil.STRING);
	    				}
	    				
			    		
			    		sb.append(eachQry);
	    				prefix=" UNION ALL ";
	    			}
	    			// Third merges the unioned rows per interface by taking the minimum of
	    			// minimums, the maximum of maximums and the average of per-table averages.
	    			// Fourth then applies the outer TOP and the final order.
	    			String suffix=")as Third group by DISPLAYNAME, agent, instance,ifDescr)as Fourth order by val "+rangeQuery;
	    			sb.append(suffix);
	    			query=sb.toString();
	    			System.out.println("qry in util:"+query);
	    		}
	    		else
	    		{
	    			if (tableList!=null && tableList.size()==1)
	    			{
	    				// A single table is named directly in FROM, with no union or wrapping.
	    				query="select  "+replace+" mo.DISPLAYNAME, si.ifDescr,  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val, AGENT, instance from "+(String)tableList.get(0)+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
							"IpAddress i, SnmpInterface si where mo.NAME = ob.NAME and id=pollid and si.name=i.name and ob.name=agent ";
					    	if ((category!=null)&&(!category.trim().equals("")))
						    {
				    			if (category.trim().equals("Other"))
				    			{
				    				query=query+" and ob.category!='Switch' and ob.category!='Server' ";
				    			}
				    			else
				    			{
				    				query=query+" and ob.category= ? ";
				    				stmtValues.add(category);
				    				stmtTypes.add(ReportUtil.STRING);
				    			}
						    }
						    else
						    {
						    	query=query+" and ob.category!='Switch' ";
						    }
						    query=query+" and instance = ('.'+ cast(si.ifindex as varchar)) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
							" group by agent, instance,DISPLAYNAME,ifDescr order by val "+rangeQuery; 
						stmtValues.add(pollDataName);
						stmtTypes.add(ReportUtil.STRING);
	    			}
	    			else
	    			{
	    				// The table is left as the $tableName marker in FROM.
	    				query="select  "+replace+" mo.DISPLAYNAME, si.ifDescr,  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val, AGENT, instance from $tableName"+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
						"IpAddress i, SnmpInterface si where mo.NAME = ob.NAME and id=pollid and si.name=i.name and ob.name=agent ";
				    	if ((category!=null)&&(!category.trim().equals("")))
					    {
			    			if (category.trim().equals("Other"))
			    			{
			    				query=query+" and ob.category!='Switch' and ob.category!='Server' ";
			    			}
			    			else
			    			{
			    				query=query+" and ob.category= ? ";
			    				stmtValues.add(category);
			    				stmtTypes.add(ReportUtil.STRING);
			    			}
					    }
					    else
					    {
					    	query=query+" and ob.category!='Switch' ";
					    }
					    query=query+" and instance = ('.'+ cast(si.ifindex as varchar)) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
						" group by agent, instance,DISPLAYNAME,ifDescr order by val "+rangeQuery;
					stmtValues.add(pollDataName);
					stmtTypes.add(ReportUtil.STRING);
	    			}
	    			
	    		}
	    		
	    		
	    	}
    	}
    	else
    	{
    		// Same structures as the unrestricted forms above, with agentStr spliced into "agent
    		// in (...)" as text rather than bound as a value.
    		if (dbType.equals("MYSQL"))
	    	{
    			query="select DISPLAYNAME, ifDescr,  min($minColumn), max($maxColumn), avg($avgColumn) as val, "+
    					"AGENT, instance from $tableName, StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
						"IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and "+
						"ob.name=agent and agent in ("+agentStr+") ";
			    	if ((category!=null)&&(!category.trim().equals("")))
				    {
			    		if (category.trim().equals("Other"))
			    		{
			    			query=query+" and ob.category!='Switch' and ob.category!='Server' ";
			    		}
			    		else
			    		{
			    			query=query+" and ob.category= ? ";
			    			stmtValues.add(category);
			    			stmtTypes.add(ReportUtil.STRING);
			    		}
				    }
				    else
				    {
				    	query=query+" and ob.category!='Switch' ";
				    }
				query=query+" and instance = concat('.', ifindex) and i.parentnode=agent and p.name= ? and "+ReportUtil.getTimeQuery(startTimeList,endTimeList)+
					" group by agent, instance order by val "+rangeQuery; 
				stmtValues.add(pollDataName);
    			stmtTypes.add(ReportUtil.STRING);
			}
	    	else if (dbType.equals("MSSQL"))
	    	{
	    		String tableName=ReportUtil.getInstance().getTable(startTime,endTime);
	    		List tableList=DynamicTableHandler.getInstance().getTables(tableName,startTime,endTime);
	    		if (tableList!=null&&tableList.size()>1)
	    		{
	    			Iterator it=tableList.iterator();
	    			// Identical wrapping to the unrestricted MSSQL union; only the agent clause in
	    			// each subquery differs.
	    			String prefix="select "+replace+" DISPLAYNAME, ifDescr, mincol1, maxcol1,val, AGENT, instance  from( "+
					"select DISPLAYNAME, ifDescr, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
	    			StringBuffer sb=new StringBuffer();
	    			while(it.hasNext())
	    			{
	    				sb.append(prefix);
	    				String eachQry="";
	    				if (subQueryReplace.indexOf("Top")==-1&&subQueryReplace.indexOf("Bottom")==-1)
	    				{
					    	eachQry="(select  "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr"+
							",  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT, instance "+
							"from "+(String)it.next()+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
							"IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and "+
							"ob.name=agent and agent in ("+agentStr+") ";
				    		if ((category!=null)&&(!category.trim().equals("")))
						    {
				    			if (category.trim().equals("Other"))
				    			{
				    				eachQry=eachQry+" and ob.category!='Switch' and ob.category!='Server' ";
				    			}
				    			else
				    			{
				    				eachQry=eachQry+" and ob.category= ? ";
				    				stmtValues.add(category);
				    				stmtTypes.add(ReportUtil.STRING);
				    			}
						    }
						    else
						    {
						    	eachQry=eachQry+" and ob.category!='Switch' ";
						    } 
						    // Per table the category value, when bound, comes before the polled
						    // data name, matching the order of their markers in the text.
						    eachQry=eachQry+" and instance = ('.'+ cast(ifindex as varchar)) and i.parentnode=agent and p.name= ? "+" and "+
						    ReportUtil.getTimeQuery(startTimeList,endTimeList)+
							" group by agent, instance,displayname,ifDescr) as SecondTemp)";
						    stmtValues.add(pollDataName);
			    			stmtTypes.add(ReportUtil.STRING);
	    				}
	    				else
	    				{
	    					eachQry="(select  "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr"+
							",  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT, instance "+
							"from "+(String)it.next()+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
							"IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and "+
							"ob.name=agent and agent in ("+agentStr+") ";
				    		if ((category!=null)&&(!category.trim().equals("")))
						    {
				    			if (category.trim().equals("Other"))
				    			{
				    				eachQry=eachQry+" and ob.category!='Switch' and ob.category!='Server' ";
				    			}
				    			else
				    			{
				    				eachQry=eachQry+" and ob.category= ? ";
				    				stmtValues.add(category);
				    				stmtTypes.add(ReportUtil.STRING);
				    			}
						    }
						    else
						    {
						    	eachQry=eachQry+" and ob.category!='Switch' ";
						    } 
						    eachQry=eachQry+" and instance = ('.'+ cast(ifindex as varchar)) and i.parentnode=agent and p.name= ? "+" and "+
						    ReportUtil.getTimeQuery(startTimeList,endTimeList)+
							" group by agent, instance,displayname,ifDescr) as SecondTemp order by val1 "+rangeQuery+")";
						    stmtValues.add(pollDataName);
			    			stmtTypes.add(ReportUtil.STRING);
	    				}
						
					    
						sb.append(eachQry);
						prefix=" UNION ALL ";
	    			}
	    			
	    			// Same merge as the unrestricted union: min of minimums, max of maximums and
	    			// average of per-table averages, then the final order.
	    			String suffix=")as Third group by DISPLAYNAME, agent, instance,ifDescr)as Fourth order by val "+rangeQuery;
	    			sb.append(suffix);
	    			query=sb.toString();
	    			System.out.println("qry in util:"+query);
	    		}
	    		else
	    		{
	    			if (tableList!=null&&tableList.size()==1)
	    			{
	    				// Single-table form restricted to the agent list.
	    				query="select  "+replace+" DISPLAYNAME, ifDescr,  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val, "+
						"AGENT, instance from "+(String)tableList.get(0)+", StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
						"IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and "+
						"ob.name=agent and agent in ("+agentStr+") ";
	    				if ((category!=null)&&(!category.trim().equals("")))
					    {
			    			if (category.trim().equals("Other"))
			    			{
			    				query=query+" and ob.category!='Switch' and ob.category!='Server' ";
			    			}
			    			else
			    			{
			    				query=query+" and ob.category= ? ";
			    				stmtValues.add(category);
			    				stmtTypes.add(ReportUtil.STRING);
			    			}
					    }
					    else
					    {
					    	query=query+" and ob.category!='Switch' ";
					    } 
					    query=query+" and instance = ('.'+ cast(ifindex as varchar)) and i.parentnode=agent and p.name= ? "+" and "+
					    ReportUtil.getTimeQuery(startTimeList,endTimeList)+
						" group by agent, instance,displayname,ifDescr  order by val "+rangeQuery;
	    				stmtValues.add(pollDataName);
	    			stmtTypes.add(ReportUtil.STRING);
	    			}
	    			else
	    			{
	    				// Fallback form over the $tableName marker, restricted to the agent list.
	    				query="select  "+replace+" DISPLAYNAME, ifDescr,  min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val, "+
						"AGENT, instance from $tableName, StatsPolledData p, OpManagerObject ob, ManagedObject mo, "+
						"IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and "+
						"ob.name=agent and agent in ("+agentStr+") ";
	    				if ((category!=null)&&(!category.trim().equals("")))
					    {
			    			if (category.trim().equals("Other"))
			    			{
			    				query=query+" and ob.category!='Switch' and ob.category!='Server' ";
			    			}
			    			else
			    			{
			    				query=query+" and ob.category= ? ";
			    				stmtValues.add(category);
			    				stmtTypes.add(ReportUtil.STRING);
			    			}
					    }
					    else
					    {
					    	query=query+" and ob.category!='Switch' ";
					    } 
					    query=query+" and instance = ('.'+ cast(ifindex as varchar)) and i.parentnode=agent and p.name= ? "+" and "+
					    ReportUtil.getTimeQuery(startTimeList,endTimeList)+
						" group by agent, instance,displayname,ifDescr  order by val "+rangeQuery;
	    				stmtValues.add(pollDataName);
	    			stmtTypes.add(ReportUtil.STRING);
	    			}
	    			
	    		}	
	    		
	    		
	    	}
    	}
		// Logged at level 4; the query is null when dbType matches neither database name.
		NmsLogMgr.REPORTS.log("InterfaceTrafficDataSource Query :"+query,4);    	
    	return query;
    }
	/**
	 * Turns a range such as "Top_10" into an ORDER BY tail. On MySQL the result is "desc limit 0,
	 * 10"; on MSSQL it is just "desc", because the row count is carried by TOP in the select; for
	 * any other database it is empty.
	 */
	public String getRangeQuery(String range)
	{
		StringTokenizer rangeFields=new StringTokenizer(range,"_");
		String cond="Top";
		int oriRange=10;
		// Missing or non-numeric tokens are ignored and the defaults kept, so "Bottom_x" yields
		// Bottom with 10 rows.
		try
		{
			cond=rangeFields.nextToken();
			oriRange=Integer.parseInt(rangeFields.nextToken());
		}
		catch(Exception e)
		{
		}
		
		// Bottom gives no keyword, which leaves ascending order; a direction other than Top or
		// Bottom passes through unchanged as the order keyword.
		if(cond.equals("Top"))
		{
			cond="desc";
		}
		else if(cond.equals("Bottom"))
		{
			cond="";
		}
		String rangeQuery ="";
		
		if(dbType.equals("MYSQL"))
		{
			rangeQuery = cond+" limit 0, "+oriRange;
		}
		else if(dbType.equals("MSSQL"))
		{
			rangeQuery = cond;
		}
		return rangeQuery;
	
	}
}
