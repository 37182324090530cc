/*
 * Builds a report of the minimum, maximum and average traffic of switch ports over a chosen time
 * span, optionally cut to a ranked count and to the agents of a user or business view.
 * getResultVector asks constructQuery for SQL in the dialect picked by dbType, while the bind
 * values and their JDBC types are collected in two parallel lists, and hands all of it to
 * ReportingAPI. convertToCustomDatas then reshapes each row: getDisplayName looks up the port's
 * display name, setValue formats the three figures, and a colour is added when thresholds are set.
 * A header row is inserted first.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Report data source giving the min, max and average traffic of switch ports.
 */
public class SwitchPortTrafficDataSource implements JRDataSourceProvider
{
    /**
     * Topology API handle, fetched once in the constructor.
     */
    TopoAPI tapi;
    /**
     * Database type read once per instance; constructQuery builds SQL only for "MYSQL" and
     * "MSSQL", and for any other value the query stays null.
     */
    String dbType = PureServerUtils.getDatabaseName();


    public SwitchPortTrafficDataSource()
    {
        OpManagerLogger.printLog(4, "SwitchPortTrafficDataSource");
        tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Same report with units appended to the formatted figures.
     */
    public Vector getResultVector(Properties reqProps) 
    {
        return getResultVector(reqProps,true);
    }
    
    /**
     * Returns the query rows with a header row at index 0; on any exception the stack trace is
     * printed and whatever v held by then is returned, which is the empty Vector when the failure
     * came before the query ran, such as an invalid Range.
     */
    public Vector getResultVector(Properties reqProps, boolean appendUnit) {
        Vector v = new Vector();
        try
        {
            Properties chartProp = new Properties();
            String kpbsNeeded = reqProps.getProperty("KPBSNEEDED");
            String bpsNeeded = reqProps.getProperty("BPSNEEDED");
            Properties reportProps = (Properties)reqProps.get("ReportParams");
            String unit = "";
            String criticalValue = null, attentionValue = null;
            if(reportProps != null)
            {
                unit = reportProps.getProperty("Unit");
                criticalValue = reportProps.getProperty("CriticalValue");
                // The key is spelled "AttensionValue" here but is stored below as
                // "AttentionValue", the key convertToCustomDatas reads.
                attentionValue = reportProps.getProperty("AttensionValue");
            }
            
            ArrayList startTimeList = (ArrayList)reqProps.get("StartDate");
            ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
            long startTime = ReportUtil.getTime(startTimeList,false);
            long endTime = ReportUtil.getTime(endTimeList,true);
            boolean isKpbsNeeded = false;
            if(kpbsNeeded != null && kpbsNeeded.trim().equals("true"))
            {
                isKpbsNeeded = true;
            }
            boolean isbpsNeeded = false;
            if(bpsNeeded != null && bpsNeeded.trim().equals("true"))
            {
                isbpsNeeded = true;
            }
            // Thresholds are copied only as a pair, so chartProp stays empty when either is
            // missing, and no row gets a colour.
            if((criticalValue != null) && (attentionValue != null))
            {
                chartProp.setProperty("CriticalValue",criticalValue);
                chartProp.setProperty("AttentionValue",attentionValue);
            }
            // constructQuery appends one value and one type per "?" it writes, in text order, so
            // both lists must stay aligned with the placeholders.
            ArrayList stmtValues = new ArrayList();
            ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
            String query = constructQuery(reqProps,startTime,endTime,stmtValues,stmtTypes);
            v = ReportingAPI.getInstance().getResultVector(query,startTime,endTime,stmtValues,stmtTypes);
            // Formatting and the header are skipped for an empty or null result, which is returned
            // as it came.
            if(v!= null && v.size() > 0)
            {
                convertToCustomDatas(v,isKpbsNeeded,isbpsNeeded,appendUnit,unit,chartProp);
                Vector columnNames = new Vector();
                columnNames.add("NAME");
                columnNames.add("IFNAME");
                columnNames.add("Min");
                columnNames.add("Max");
                columnNames.add("Avg");
                v.add(0, columnNames);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return v;

    }
    
    public Vector getHTMLReports(Properties reqProps){
        return null;
    }
    
    /**
     * Rewrites each query row in place from DISPLAYNAME, instance, min, max, avg, AGENT into
     * DISPLAYNAME, port display name, min, max, avg, AGENT, with a colour string inserted at index
     * 5 when chartProp has thresholds.
     */
    private void convertToCustomDatas(Vector dataVect,boolean isKpbsNeeded,boolean isbpsNeeded,boolean appendUnit,String unit,Properties chartProp)
    {
        Iterator rowIt = dataVect.iterator();
        while(rowIt.hasNext())
        {
            Vector rowVect = (Vector)rowIt.next();
            // Rows without a device display name are dropped through the iterator, which keeps the
            // loop valid while removing.
            if(rowVect.elementAt(0) == null)
            {
                rowIt.remove();
                continue;
            }
        // After the instance is removed the row is DISPLAYNAME, min, max, avg, AGENT, so index 4
        // is the agent name used to build the managed object name.
        String instance = rowVect.remove(1).toString();
        String deviceDisplayName = rowVect.get(4).toString();                                                           
        // The first character of the instance is dropped: an instance "X12" gives "_port12", and
        // agent "sw1" then yields the lookup name "sw1_port12".
        String instanceone = "_port" + instance.substring(1, instance.length());                                                                
        instance = "Port - " + instance.substring(1, instance.length());                                                                  
        // A port with no managed object row gets null as its display name.
        String displayName = getDisplayName(deviceDisplayName,instanceone);
        rowVect.add(1, displayName);

            // The raw average is read before setValue replaces it with a formatted string that may
            // carry a unit and would no longer parse.
            Double avg = new Double(rowVect.elementAt(4) + "");
            setValue(rowVect,2,isKpbsNeeded,appendUnit,unit);
            setValue(rowVect,3,isKpbsNeeded,appendUnit,unit);
            setValue(rowVect,4,isKpbsNeeded,appendUnit,unit);

            // colour code the row by its average against the thresholds
            if((chartProp != null) && (chartProp.size() > 0))
            {
                // Integer.parseInt throws on a non-integer threshold, and that exception reaches
                // getResultVector's catch, dropping the whole report.
                long crit = Integer.parseInt(chartProp.getProperty("CriticalValue"));
                long att = Integer.parseInt(chartProp.getProperty("AttentionValue"));
                // longValue truncates, so an average of 0.7 counts as 0 and gets the white cell.
                long val = avg.longValue();
                // With critical 80 and attention 60: average 85 is red, 70 is yellow, 50 is green
                // and 0 is white; both tests are strict, so exactly 80 is yellow and exactly 60 is
                // green.
                if(val == 0)
                {
                    rowVect.add(5,"#FFFFFF");
                }
                else if(val > crit)
                {
                    rowVect.add(5,"#ff0000");
                }
                else if( val > att)
                {
                    rowVect.add(5,"#ffff00");
                }
                else
                {
                    rowVect.add(5,"#00ee00");
                }

            }

        }
    }
   
   /**
    * Looks up DISPLAYNAME in ManagedObject for the device name plus the port suffix; if several
    * rows match, the last one read wins, and null comes back when none match or the query fails.
    */
   private String getDisplayName(String deviceDisplayName,String instanceone){
        
        String deviceName = deviceDisplayName + instanceone;     
        
        String query    = "select DISPLAYNAME from ManagedObject where name=?";
        
        PreparedStatement queryPreStat = null;
        
        String displayName = null;ResultSet rs = null;
        
        try
            {
                queryPreStat =  NmsUtil.relapi.getPreparedStatement(query);
                queryPreStat.setString(1, deviceName);
		        rs = NmsUtil.relapi.executeQuery(queryPreStat);		        
		        while(rs.next())
                {                     
                    displayName=rs.getString(1) ; 
                    
                }
               
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs on both success and failure, so the statement and result set are closed
                // even after an exception.
                OpManagerDBUtil.closeResultSetAndStmt(rs, queryPreStat);
            }
            
         return displayName;
    }
   
    /**
     * Replaces the string cell at position with its formatted form; a null cell is left untouched,
     * and a non-numeric string makes Float.parseFloat throw.
     */
    private void setValue(Vector v, int position,boolean isKpbsNeeded,boolean appendUnit,String unit)
    {
        String val = (String)v.get(position);
        if(val == null)
        {
            return;
        }
        v.remove(position);
        String ret = "";
        float fl = Float.parseFloat(val);
        double d = 0.0d;
        String str = "";
        // In kbps mode the value is divided by 1000 before rounding; otherwise the fraction is
        // truncated, so 1234.9 becomes "1234".
        if(isKpbsNeeded)
        {
            d = fl / 1000f;
            str = String.valueOf(OpManagerServerUtil.roundOff(d));
        }
        else
        {
            str = ((int) fl) + "";
        }
        // With units shown, kbps mode scales by magnitude instead: 800 gives "800 bps", 1500 is
        // divided to 1.5 with " kbps", and 2500000 is divided to 2.5 with " Mbps"; the cut-offs
        // are 1000 and 1e6.
        if(isKpbsNeeded && appendUnit)
        {
            if(fl < 1000.0)
            {
                d = fl;
                ret = OpManagerServerUtil.roundOff(d) + " bps";
            }
            else if(fl >= 1e6f)
            {
                d = fl / 1e6f;
                ret = OpManagerServerUtil.roundOff(d) + " Mbps";
            }
            else
            {
                d = fl / 1000f;
                ret = OpManagerServerUtil.roundOff(d) + " kbps";
            }
        }
        else if(appendUnit)
        {
            ret = str + " " + unit;
        }
        else
        {
            ret = str;
        }
        v.add(position, ret);

    }

    /**
     * Returns SQL text in which $tableName, $minColumn, $maxColumn and $avgColumn are left
     * unresolved, and adds the poll data name once to stmtValues and stmtTypes for each "?" it
     * writes.
     */
    private String constructQuery(Properties reqProps, long startTime,long endTime, ArrayList stmtValues,ArrayList<Integer> stmtTypes)
    {
        
        ArrayList startTimeList = (ArrayList)reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
        String range = reqProps.getProperty("Range");
        String pollDataName = reqProps.getProperty("PolledDataName");
        reqProps.getProperty("SortByColumn");
        String kpbsNeeded = reqProps.getProperty("KPBSNEEDED");
        boolean isKpbsNeeded = false;
        String userName = reqProps.getProperty( "userName" );
        String bview = reqProps.getProperty( "bview" );
        String agentStr = null;
        String replace = "";
        
        // the sub queries over several tables fetch ten times the requested row count
        String subQueryReplace="";
        // Range must be letters, an underscore, then digits, such as "Top_10"; any other form
        // throws IllegalArgumentException.
        if(range!=null)
        {
        	 String [] rngArr=range.split("_");//e.g. Top_10
        	 if(rngArr.length != 2 || !rngArr[0].matches("[A-Za-z]+") || !rngArr[1].matches("\\d+"))
        	 {
        		 throw new IllegalArgumentException("Invalid range: " + range);
        	 }
        	 // "Top_10" becomes "Top 10", which the SQL Server queries place directly after
        	 // select; "Bottom" is rewritten to "Top" because TOP is the only row-limiting keyword
        	 // there.
        	 replace=range.replaceAll("_", " ");//e.g. Top 10
		 if(replace.indexOf("Bottom") != -1){
		     replace = replace.replaceAll("Bottom","Top");
                 }
		 subQueryReplace = replace;
		 // The per-table count is scaled by ten, so "Top 10" becomes "Top 100" for each table's
		 // subquery.
		 subQueryReplace=	subQueryReplace.replaceFirst(rngArr[0]+" "+rngArr[1],rngArr[0]+" "+(Integer.parseInt(rngArr[1])*10)+"");
		 System.out.println("sqry:"+subQueryReplace);
        }
        // A user's agent list is taken first, and a business view other than empty or "All"
        // replaces it; a null agentStr means no agent filter.
        if( userName != null )
        {
            agentStr = ReportQueryUtil.getAgentsForUser( userName );
        }
        if( (bview != null) && !(bview.equals("")) && !(bview.equals("All")) )
        {
            agentStr = ReportQueryUtil.getAgentsForBusinessView( bview );
        }
        if(kpbsNeeded != null && kpbsNeeded.trim().equals("true"))
        {
            isKpbsNeeded = true;
        }
        // The range clause that ends each ordered query, built from Range by ReportUtil.
        String  rangeQuery = ReportUtil.getRangeQuery(range);
        String query = null;
        if( agentStr == null )
        {
            // MySQL has no TOP prefix, so the query relies on the trailing range clause alone and
            // groups by agent and instance.
            if(dbType.equals("MYSQL"))
            {
                query = "select DISPLAYNAME, instance, min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT from $tableName, StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+ ReportUtil.getTimeQuery(startTimeList,endTimeList)+" group by agent, instance order by val " + rangeQuery;
                stmtValues.add(pollDataName);
                stmtTypes.add(ReportUtil.STRING);
            }
            else if(dbType.equals("MSSQL"))
            {
                
                // Picks the base table for the time span, and DynamicTableHandler lists the tables
                // the span covers; the branches below handle more than one, exactly one, and none
                // or null.
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
                if( tableList != null && tableList.size() > 1 )
                {
                    Iterator it = tableList.iterator();
                    StringBuffer sb = new StringBuffer();
                    // With several tables, each is aggregated on its own and the results are
                    // joined with UNION ALL; the outer query takes the min of the minimums, the
                    // max of the maximums and the unweighted average of each table's averages per
                    // DISPLAYNAME, agent and instance.
                    String prefix = "select " +replace+" DISPLAYNAME, instance, mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
                    while( it.hasNext() )
                    {
                        sb.append(prefix);
                        String eachQry = "";
                        // With no range, subQueryReplace is empty and the subquery is unordered;
                        // SQL Server accepts ORDER BY in a derived table only alongside TOP, so
                        // the ordered form is used only when a range supplied one.
                        if(subQueryReplace.indexOf("Top")==-1 && subQueryReplace.indexOf("Bottom")==-1)
                        {
                        	eachQry= "(select "+subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " group by DISPLAYNAME, agent, instance) as SecondTemp)";
	                        stmtValues.add(pollDataName);
	                        stmtTypes.add(ReportUtil.STRING);
                        }
                        else
                        {
                        	eachQry= "(select "+subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " group by DISPLAYNAME, agent, instance) as SecondTemp order by val1 " + rangeQuery+")";
	                        stmtValues.add(pollDataName);
	                        stmtTypes.add(ReportUtil.STRING);	
                        }
                        sb.append(eachQry);
                        
                        // Only the first table gets the outer select opener; each later table is
                        // joined with UNION ALL.
                        prefix = " UNION ALL ";
                    }
                    // The final list is ordered by the merged average, using the range clause when
                    // a range was given and otherwise descending.
                    String suffix = ")as Third group by DISPLAYNAME, agent, instance)as Fourth order by val " + (range != null ? rangeQuery : "desc");
                    sb.append(suffix);
                    query    =  sb.toString();
                    System.out.println("qry in util:" + query);
                    
                }
                else if( tableList != null && tableList.size() == 1 )
                {
                    
                    System.out.println("11111111111");
                    // A single table is queried directly by its listed name, with the TOP prefix
                    // and range ordering applied once.
                    query = "select " +replace+" DISPLAYNAME, instance, min(" +  "$minColumn" +") as mincol, max(" + "$maxColumn" + ") as maxcol, avg(" + "$avgColumn" + ") as val, AGENT from " +(String) tableList.get(0)+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                    
                }
                else
                {
                    // When no table list comes back, the $tableName token is left in the text.
                    query = "select " +replace+" DISPLAYNAME, instance, min(" +  "$minColumn" +") as mincol, max(" + "$maxColumn" + ") as maxcol, avg(" + "$avgColumn" + ") as val, AGENT from " + "$tableName" + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                }
                
            }

        }
        else
        {
            // Same queries as the unrestricted branch, with an "agent in" filter added to each
            // table's selection.
            if(dbType.equals("MYSQL"))
            {
                query = "select DISPLAYNAME, instance, min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT from $tableName, StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category=\"Switch\" and p.name= ? and "+ ReportUtil.getTimeQuery(startTimeList,endTimeList)+ " and agent in (" + agentStr + ") " + " group by agent, instance order by val " + rangeQuery;
                stmtValues.add(pollDataName);
                stmtTypes.add(ReportUtil.STRING);
            }
            else if(dbType.equals("MSSQL"))
            {
                
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
                // As above, each UNION ALL member has its own "?", so one bound value is added per
                // table.
                if( tableList != null && tableList.size() > 1 )
                {
                    Iterator it = tableList.iterator();
                    StringBuffer sb = new StringBuffer();
                    String prefix = "select " +replace+" DISPLAYNAME, instance, mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
                    while( it.hasNext() )
                    {
                        sb.append(prefix);
                        
                        String eachQry = "";
                        if(subQueryReplace.indexOf("Top")==-1 && subQueryReplace.indexOf("Bottom")==-1)
                        {
                        	eachQry= "(select "+subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " and agent in (" + agentStr + ") " 
	                        +" group by DISPLAYNAME, agent, instance) as SecondTemp)";
	                        stmtValues.add(pollDataName);
	                        stmtTypes.add(ReportUtil.STRING);
                        }
                        else
                        {
                        	eachQry= "(select "+subQueryReplace+" DISPLAYNAME, instance, mincol, maxcol, val1, AGENT from (select DISPLAYNAME, instance, min($minColumn) as mincol, max($maxColumn) as maxcol, avg($avgColumn) as val1, AGENT from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " and agent in (" + agentStr + ") " 
	                        +" group by DISPLAYNAME, agent, instance) as SecondTemp order by val1 " + rangeQuery+")";
	                        stmtValues.add(pollDataName);
	                        stmtTypes.add(ReportUtil.STRING);
                        }
                        sb.append(eachQry);
                        
                        prefix = " UNION ALL ";
                    }
                    String suffix = ")as Third group by DISPLAYNAME, agent, instance)as Fourth order by val " + (range != null ? rangeQuery : "desc");
                    sb.append(suffix);
                    query    =  sb.toString();
                    System.out.println("qry in util:" + query);
                    
                }
                else if( tableList != null && tableList.size() == 1 )
                {
                    
                    System.out.println("11111111111");
                    query = "select " +replace+" DISPLAYNAME, instance, min(" +  "$minColumn" +") as mincol, max(" + "$maxColumn" + ") as maxcol, avg(" + "$avgColumn" + ") as val, AGENT from " +(String) tableList.get(0)+ ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " and agent in (" + agentStr + ") " + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                    
                }
                else
                {
                    query = "select " +replace+" DISPLAYNAME, instance, min(" +  "$minColumn" +") as mincol, max(" + "$maxColumn" + ") as maxcol, avg(" + "$avgColumn" + ") as val, AGENT from " + "$tableName" + ", StatsPolledData p, OpManagerObject ob , ManagedObject mo where mo.NAME = ob.NAME and id=pollid and mo.name=agent and ob.category='Switch' and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList,endTimeList) + " and agent in (" + agentStr + ") " + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                }
              }
        }
        // The generated query is logged at level 4 before it is returned.
        NmsLogMgr.REPORTS.log("SwitchPortTrafficDataSource Query :" + query,4);
        return query;
    }

}
