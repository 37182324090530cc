/*
 * Builds and runs a report of per-port statistics for one polled data name on devices in the
 * Switch category, over a requested time window. getResultVector reads the dates from the request
 * properties and asks constructQuery for database-specific SQL plus parallel lists of bind values
 * and types. It hands these to ReportingAPI, then reshapes each row and puts a header row first.
 * constructQuery chooses between a MySQL query, a SQL Server query over one table, and a SQL
 * Server UNION ALL over several dated tables, and adds an agent filter when the request names a
 * user or business view. dbType, fixed when an instance is created, decides the database branch.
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
import java.util.Vector;

public class SwitchPortErrorDataSource implements JRDataSourceProvider 
{
	/**
	 * Looked up through NmsUtil once in the constructor and held for the life of the instance.
	 */
	TopoAPI tapi;
	
    /**
     * Read when the instance is created; constructQuery compares it with exactly "MYSQL" and
     * "MSSQL", and any other value leaves the query null.
     */
    String dbType = PureServerUtils.getDatabaseName();

	public SwitchPortErrorDataSource()
	{
		OpManagerLogger.printLog(4, "SwitchPortErrorDataSource");
		tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	}


    /**
     * Default entry point: units are always appended, so the min, max and avg cells come back as
     * text such as "12 packets".
     */
    @Override
    public Vector getResultVector(Properties reqProps)
    {
        return getResultVector(reqProps, true);
    }

    public Vector getResultVector(Properties reqProps, boolean appendUnit)
    {        
    	// An exception thrown before ReportingAPI answers leaves this empty vector as the result,
    	// so a bad range gives an empty report rather than null.
    	Vector v=new Vector();
        try {
        	ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
            ArrayList endTimeList = (ArrayList) reqProps.get("EndDate");

            // ReportUtil.getTime converts each date list with a flag that differs for the start
            // and end bound; both times go to constructQuery for table selection and to
            // ReportingAPI with the query.
            long startTime = ReportUtil.getTime(startTimeList, false);
            {

                long endTime = ReportUtil.getTime(endTimeList, true);

                // constructQuery fills this list and stmtTypes in step, one entry each per "?" it
                // writes, so both must keep the same length and order.
                ArrayList stmtValues = new ArrayList();
                ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
                /*Fetching the query params and constructing query*/

                String query = constructQuery(reqProps, startTime, endTime,
                        stmtValues, stmtTypes);
                

                v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
                if (v != null) 
                {
                    if (v.size() > 0) 
                    {
                        // Conversion runs before the header is inserted; otherwise the header
                        // strings would be prefixed with "Port - " and "Min" would be fed to
                        // Float.parseFloat, which throws.
                        convertToCustomDatas(v, appendUnit);
                        Vector columnNames = new Vector();
                        columnNames.add("NAME");
                        columnNames.add("IFNAME");
                        
                                columnNames.add("Min");
                                columnNames.add("Max");
                                columnNames.add("Avg");

                        v.add(0, columnNames);
                    }
                }
            }
            
        } catch (Exception e) {
            // The exception is only printed; the caller receives whatever v held at that point.
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Returns null instead of an HTML rendering, so callers must handle a null result.
     */
    @Override
    public Vector getHTMLReports(Properties reqProps)
    {   return null;    }

    /**
     * Rewrites each row in place, using the column order constructQuery selects: 0 DISPLAYNAME, 1
     * instance, 2 min, 3 max, 4 avg. Rows whose first cell is null are dropped.
     */
    private void convertToCustomDatas(Vector dataVect, boolean appendUnit )
    {
        Enumeration enu = dataVect.elements();
        while(enu.hasMoreElements())
        {
            Vector rowVect = (Vector) enu.nextElement();
            if(rowVect.elementAt(0) == null)
            {
                dataVect.remove(rowVect);
                continue;
            }
        	
        	// the instance is shown without its first character, prefixed with "Port - "
        	String instance = rowVect.remove(1).toString();
			// The instance must have at least one character; an empty one makes substring throw,
			// and the whole report falls to the catch in getResultVector. Example: "a17" becomes
			// "Port - 17", put back at index 1 so later columns keep their positions.
			instance =  "Port - " + instance.substring(1,instance.length());
			rowVect.add(1, instance);
			
            if(appendUnit)
            {
            	// Each value is parsed as a float and truncated toward zero by the int cast, not
            	// rounded: "12.9" gives "12 packets", "-0.5" gives "0 packets". A null cell
            	// becomes the text "null" and makes parseFloat throw.
            	int min = (int)Float.parseFloat(rowVect.remove(2)+"");
	    		rowVect.add(2,min+" packets");
	    		int max = (int)Float.parseFloat(rowVect.remove(3)+"");
	    		rowVect.add(3,max+" packets");
	    		int avg = (int)Float.parseFloat(rowVect.remove(4)+"");
	    		rowVect.add(4,avg+" packets");
            }
       }
    }

    /**
     * Replaces the numeric string at position with a formatted rate. With isKpbsNeeded, "2500"
     * gives roundOff(2.5) plus " Kbps"; without it, it gives roundOff(2500.0) plus " bps", or the
     * bare number when appendUnit is false. A null cell is left untouched.
     */
    private void setValue(Vector v, int position, boolean isKpbsNeeded, boolean appendUnit)
    {
        // The cell must be a String; any other object here throws ClassCastException.
        String val = (String) v.get(position);
        if (val == null) {
            return;
        } else {
            v.remove(position);
            String ret = "";
            float fl = Float.parseFloat(val);
            double i = 0;
            if (isKpbsNeeded)
            {
                i = fl / 1000;
            } else
            {
                i = fl;
            }
            if (isKpbsNeeded && appendUnit) {
                // Falls back to the raw value in bps when dividing by 1000 yields exactly zero for
                // a nonzero value, so a nonzero rate is not shown as zero Kbps.
                if (i == 0 && fl != 0) {
                    ret = OpManagerServerUtil.roundOff(fl)+" bps";
                } else {
                    ret = OpManagerServerUtil.roundOff(i) + " Kbps";
                }
            } else if (appendUnit) {
                ret = OpManagerServerUtil.roundOff(i) + " bps";
            } else {
                ret = String.valueOf(OpManagerServerUtil.roundOff(i));
            }
            v.add(position, ret);
        }
    }

    /**
     * Returns SQL text and appends one pollDataName string to stmtValues and stmtTypes for each
     * "?" it emits. The shape depends on dbType, on whether an agent list applies, and for SQL
     * Server on how many tables DynamicTableHandler reports.
     */
    private String constructQuery(Properties reqProps ,
                                 long startTime,
                                 long endTime,
                                 ArrayList stmtValues,
                                 ArrayList<Integer> stmtTypes) 
    {
    	ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList) reqProps.get("EndDate");

        String range = reqProps.getProperty("Range");
        String pollDataName = reqProps.getProperty("PolledDataName");
        String summaryBy = reqProps.getProperty("SortByColumn");
        String kpbsNeeded =reqProps.getProperty("KPBSNEEDED");
        boolean isKpbsNeeded = false;
        
        String userName = reqProps.getProperty("userName");
        String bview = reqProps.getProperty("bview");
        String agentStr=null;

String replace ="";
String subQueryReplace = "";
if(range != null) {
	String [] rngArr = range.split("_");
	// The range must be one letters-only word and one digit count joined by a single underscore,
	// e.g. "Top_10"; anything else throws IllegalArgumentException, which getResultVector catches.
	// The check also limits what range puts into the SQL text to letters, a space and digits.
	if(rngArr.length != 2 || !rngArr[0].matches("[A-Za-z]+") || !rngArr[1].matches("[0-9]+")) {
		throw new IllegalArgumentException("Invalid range: " + range);
	}
	// "Top_10" becomes "Top 10" and "Bottom_10" also becomes "Top 10", so the SQL Server row limit
	// is always written with TOP; the sort direction comes from rangeQuery, built from the
	// unchanged range.
	replace = range.replaceAll("_", " ");
	if(replace.indexOf("Bottom")!=-1 ) {
		replace = replace.replaceAll("Bottom", "Top");
	}
	
	// sub queries fetch ten times as many rows as the outer query
	subQueryReplace = replace;
	// For "Top_10" the pattern "Top 10" is replaced with "Top 100". The validation above keeps
	// regex metacharacters out of the pattern. A count too large for int makes parseInt throw
	// NumberFormatException.
	subQueryReplace = subQueryReplace.replaceFirst(rngArr[0] +" "+rngArr[1], rngArr[0]+" "+( (Integer.parseInt(rngArr[1]) * 10)+""));
	System.out.println("sqry:"+subQueryReplace);
}

        if (userName != null) 
        {
            agentStr = ReportQueryUtil.getAgentsForUser(userName);
        }
        if (bview != null && !bview.equals("") && !bview.equals("All")) 
        {
            // Checked after userName, so a specific business view replaces the user's agent list;
            // an empty value or "All" keeps it. agentStr still null means no agent filter at all.
            agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
        }
        
        if (kpbsNeeded != null && kpbsNeeded.trim().equals("true"))
        {
            isKpbsNeeded = true;
        }
        
        // Built from the raw range, null included, and written after every "order by val" below.
        String rangeQuery = ReportUtil.getRangeQuery(range);
        String  query = null;
        if (agentStr == null) 
        {
		    if (dbType.equals("MYSQL")) 
		    {
		        // The MySQL form carries no TOP word. The $minColumn, $maxColumn, $avgColumn and
		        // $tableName tokens stay literal in the returned text, and the single "?" is bound
		        // to pollDataName.
		        query = "select DISPLAYNAME, instance, min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT from $tableName,"
					+ " StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
		            + ReportUtil.getTimeQuery(startTimeList, endTimeList)
		            + " group by agent, instance order by val " + rangeQuery;
		        stmtValues.add(pollDataName);
		        stmtTypes.add(ReportUtil.STRING);
		    }
		    else if (dbType.equals("MSSQL"))
		    {
		        String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
		    	List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
		    	// With several dated tables, each table gets its own aggregated branch, the
		    	// branches are joined by UNION ALL, and an outer level regroups by DISPLAYNAME,
		    	// agent and instance. It takes the min of the mins and the max of the maxes, but
		    	// val is the plain average of per-table averages, so averages of 4 and 8 give 6
		    	// whatever the row counts.
		    	if(tableList != null && tableList.size() > 1){
					Iterator it = tableList.iterator();
					StringBuffer sb = new StringBuffer();
					String prefix = "select "+replace+" DISPLAYNAME, instance, mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
					while(it.hasNext()){
						// The first pass writes the outer opening; prefix then switches to " UNION
						// ALL " so later passes only join branches. With tables T1 and T2 the text
						// is opening, T1 branch, " UNION ALL ", T2 branch, suffix.
						sb.append(prefix);
						String eachQry ="";
						// Without TOP the branch has no ORDER BY, since SQL Server rejects ORDER
						// BY in a derived table that lacks TOP. With TOP each branch keeps only
						// its leading rows, ordered by val1, before merging.
						if( (subQueryReplace.indexOf("Top") == -1) && (subQueryReplace.indexOf("Bottom") == -1)) {
							eachQry = "(select "+ subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min("+ "$minColumn" +") as mincol, max("+ "$maxColumn"+") as maxcol, avg("+ "$avgColumn" +") as val1, AGENT from "
							+ (String)it.next()
							+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+
							ReportUtil.getTimeQuery(startTimeList, endTimeList)
							+ " group by agent, instance) as SecondTemp)";
							// One bind value per branch, matching the order of the "?" markers, so
							// n tables yield n entries.
							stmtValues.add(pollDataName);
    					    stmtTypes.add(ReportUtil.STRING);
						} else {
							eachQry = "(select "+ subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min("+ "$minColumn" +") as mincol, max("+ "$maxColumn"+") as maxcol, avg("+ "$avgColumn" +") as val1, AGENT from "
							+ (String)it.next()
							+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+
							ReportUtil.getTimeQuery(startTimeList, endTimeList)
							+ " group by agent, instance) as SecondTemp order by val1 "+ rangeQuery+")";
							stmtValues.add(pollDataName);
    					    stmtTypes.add(ReportUtil.STRING);
						}
    				    	
		    		    sb.append(eachQry);
						prefix = " UNION ALL ";
					}
					// Closes the "from(" opened by the prefix and the derived table "Third", then
					// orders the merged rows by the averaged value in the direction of the range.
					String suffix = ")as Third group by DISPLAYNAME, agent,instance)as Fourth order by val " + rangeQuery;
					
		    		sb.append(suffix);
		query = sb.toString();
		System.out.println("qry in util:"+query);
					
		    	} else if (tableList != null && tableList.size() == 1){
		    		System.out.println("11111111111");
		    		query = "select "+replace + " DISPLAYNAME, instance, min(" + "$minColumn" +") as mincol, max("
                    + "$maxColumn" +") as maxcol, avg("+ "$avgColumn" +") as val, AGENT from "
                    + (String)tableList.get(0)
                    + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
                    + ReportUtil.getTimeQuery(startTimeList, endTimeList)
                    + " group by agent, instance order by val " + rangeQuery;
                    
                   stmtValues.add(pollDataName);
		    	   stmtTypes.add(ReportUtil.STRING);
		    	}else {
			        query = "select "+replace + " DISPLAYNAME, instance, min(" + "$minColumn" +") as mincol, max("
                    + "$maxColumn" +") as maxcol, avg("+ "$avgColumn" +") as val, AGENT from "
                    + "$tableName"
                    + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
                    + ReportUtil.getTimeQuery(startTimeList, endTimeList)
                    + " group by agent, instance order by val " + rangeQuery;
                    
                   stmtValues.add(pollDataName);
		       stmtTypes.add(ReportUtil.STRING);
		    	}
		    	   
			}
        } 
        else 
        {
        	// With an agent list, the same query shapes gain "agent in (...)" with agentStr
        	// written into the text, so the number of bind values is unchanged.
        	if (dbType.equals("MYSQL")) 
        	{
                query = "select DISPLAYNAME, instance, min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT from $tableName,"
					+ " StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
		            + ReportUtil.getTimeQuery(startTimeList, endTimeList)
		            + " and agent in (" + agentStr + ") "
		            + " group by agent, instance order by val " + rangeQuery;
		        stmtValues.add(pollDataName);
		        stmtTypes.add(ReportUtil.STRING);
            }
            // A separate if rather than else-if, but dbType can equal only one of the two names.
            if (dbType.equals("MSSQL"))
            {
		        String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
		    	List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
		    	// Same UNION ALL construction as the unfiltered branch, with the agent filter
		    	// placed inside each branch before grouping.
		    	if(tableList != null && tableList.size() > 1){
					Iterator it = tableList.iterator();
					StringBuffer sb = new StringBuffer();
					String prefix = "select "+replace+" DISPLAYNAME, instance, mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
					while(it.hasNext()){
						sb.append(prefix);
						String eachQry ="";
						if( (subQueryReplace.indexOf("Top") == -1) && (subQueryReplace.indexOf("Bottom") == -1)) {
							eachQry = "(select "+ subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min("+ "$minColumn" +") as mincol, max("+ "$maxColumn"+") as maxcol, avg("+ "$avgColumn" +") as val1, AGENT from "
							+ (String)it.next()
							+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+
							ReportUtil.getTimeQuery(startTimeList, endTimeList)+ " and agent in ("+ agentStr + ") "
							+ " group by agent, instance) as SecondTemp)";
							stmtValues.add(pollDataName);
    					    stmtTypes.add(ReportUtil.STRING);
						} else {
							eachQry = "(select "+ subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min("+ "$minColumn" +") as mincol, max("+ "$maxColumn"+") as maxcol, avg("+ "$avgColumn" +") as val1, AGENT from "
							+ (String)it.next()
							+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+
							ReportUtil.getTimeQuery(startTimeList, endTimeList)+ " and agent in ("+ agentStr + ") "
							+ " group by agent, instance) as SecondTemp order by val1 "+ rangeQuery+")";
							stmtValues.add(pollDataName);
    					    stmtTypes.add(ReportUtil.STRING);
						}
    				    	
		    		    sb.append(eachQry);
						prefix = " UNION ALL ";
					}
					String suffix = ")as Third group by DISPLAYNAME, agent, instance)as Fourth order by val " + rangeQuery;
					
		    		sb.append(suffix);
		query = sb.toString();
		System.out.println("qry in util:"+query);
					
		    	} else if (tableList != null && tableList.size() == 1){
		    		System.out.println("11111111111");
		    		query = "select "+replace + " DISPLAYNAME, instance, min(" + "$minColumn" +") as mincol, max("
                    + "$maxColumn" +") as maxcol, avg("+ "$avgColumn" +") as val, AGENT from "
                    + (String)tableList.get(0)
                    + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
                    + ReportUtil.getTimeQuery(startTimeList, endTimeList)
                    + " and agent in ("+ agentStr + ") "
                    + " group by agent, instance order by val " + rangeQuery;
                    
                   stmtValues.add(pollDataName);
		    	   stmtTypes.add(ReportUtil.STRING);
		    	}else {
			        query = "select "+replace + " DISPLAYNAME, instance, min(" + "$minColumn" +") as mincol, max("
                    + "$maxColumn" +") as maxcol, avg("+ "$avgColumn" +") as val, AGENT from "
                    + "$tableName"
                    + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "
                    + ReportUtil.getTimeQuery(startTimeList, endTimeList)
                    + " and agent in ("+ agentStr + ") "
                    + " group by agent, instance order by val " + rangeQuery;
                    
                   stmtValues.add(pollDataName);
		       stmtTypes.add(ReportUtil.STRING);
		    	}
		}
	}
    
        // The query is null here when dbType matches neither name; it is logged and returned as
        // is, with stmtValues left empty.
        NmsLogMgr.REPORTS.log("SwitchPortErrorDataSource Query :" + query, 4);

        return query;
    }
}
