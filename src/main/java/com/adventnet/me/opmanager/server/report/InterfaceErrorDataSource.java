/*
 * Builds report rows of minimum, maximum and average values of one polled statistic for each
 * device interface over a time window. getResultVector turns the request's date lists into times
 * and asks constructQuery for SQL. constructQuery writes that SQL for the configured database and
 * fills two parallel lists with bind values and their types, in the same order as the "?"
 * placeholders. ReportingAPI runs the query; convertToCustomDatas then rewrites the three
 * aggregates as "N packets", and a header row is put first. getHTMLReports is a separate path that
 * ranks the top five agent and instance pairs from STATSDATA_HTML. The dbType field picks the SQL
 * dialect on every path.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class InterfaceErrorDataSource
implements JRDataSourceProvider
{
    /**
     * Topology API handle, looked up by name through NmsUtil once per instance in the constructor.
     */
    TopoAPI tapi;
    
    /**
     * Read once when the object is built. Every query path compares it with "MSSQL" or "MYSQL".
     * For any other value, getHTMLReports and constructQuery leave the query null, and
     * getRangeQuery returns an empty string.
     */
    String dbType = PureServerUtils.getDatabaseName();

    public InterfaceErrorDataSource() {
        OpManagerLogger.printLog(4, "InterfaceErrorDataSource");
        this.tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Main report entry. It returns the result rows with a header row first, or the result exactly
     * as ReportingAPI gave it when that was null or empty. On any exception it prints the trace
     * and returns whatever v held at that moment.
     */
    @Override
    public Vector getResultVector(Properties reqProps) {
        Vector v = new Vector();
        ResultSet rs = null;
        try {
            // Here StartDate and EndDate are lists, not the numeric strings getHTMLReports
            // expects. The raw lists are also passed on, because constructQuery builds the time
            // condition from them.
            ArrayList startTimeList = (ArrayList)reqProps.get("StartDate");
            ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
            ArrayList stmtValues = new ArrayList();
            ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
            long startTime = ReportUtil.getTime(startTimeList, false);
            long endTime = ReportUtil.getTime(endTimeList, true);
            // constructQuery appends to stmtValues and stmtTypes while it writes each placeholder.
            // Both lists must start empty so that index i of each list lines up with the i-th "?"
            // in the query.
            String query = this.constructQuery(reqProps, startTime, endTime, stmtValues, stmtTypes);
            v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
            if (v != null && v.size() > 0) {
                // Conversion runs before the header is inserted. Otherwise the header strings
                // would be parsed as numbers and would throw.
                this.convertToCustomDatas(v);
                Vector columnNames = new Vector();
                columnNames.add("NAME");
                columnNames.add("IFNAME");
                columnNames.add("Min");
                columnNames.add("Max");
                columnNames.add("Avg");
                // The header names the first five selected columns: display name, interface
                // description, min, max and avg. It goes at index 0 so report consumers see it
                // before any data row.
                v.add(0, columnNames);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e2) {}
        }
        return v;
    }

    /**
     * Builds the top-five ranking used for the HTML view. It reads PolledDataName, Category and
     * the dates as plain strings, and the dates as epoch numbers. Unlike getResultVector, this
     * method catches nothing, so a parse error or a failure in ReportingAPI reaches the caller.
     */
    @Override
    public Vector getHTMLReports(Properties reqProps) {
        Vector v = null;
        String polledDataName = reqProps.getProperty("PolledDataName");
        String category = reqProps.getProperty("Category");
        String startDate = reqProps.getProperty("StartDate");
        String endDate = reqProps.getProperty("EndDate");
        // -1 stands for "no bound" when a date property is missing. It is passed to ReportingAPI
        // unchanged.
        long startTime = -1L;
        long endTime = -1L;
        if (startDate != null) {
            // A non-numeric date string throws NumberFormatException here, before any query is
            // built.
            startTime = Long.parseLong(startDate);
        }
        if (endDate != null) {
            endTime = Long.parseLong(endDate);
        }
        String query = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        // SQL Server form. A correlated subquery computes VAL as the average of AVG over every
        // STATSDATA_HTML row with the same AGENT, INSTANCE, NAME and CATEGORY. The outer query
        // orders by VAL descending and keeps TOP 5.
        if (this.dbType.equals("MSSQL")) {
            query = "SELECT TOP 5 AGENT,DISPLAYNAME,INSTANCE,";
            query = String.valueOf(query) + "(SELECT AVG(AVG) FROM ";
            query = String.valueOf(query) + " STATSDATA_HTML adv_alias_1 ";
            query = String.valueOf(query) + " WHERE ";
            query = String.valueOf(query) + " adv_alias_1.".replaceAll("adv_alias_1", "adv_alias_1") + "AGENT";
            query = String.valueOf(query) + "  = STATSDATA_HTML.".replaceAll("STATSDATA_HTML", "STATSDATA_HTML") + "AGENT";
            query = String.valueOf(query) + "  AND ";
            query = String.valueOf(query) + "adv_alias_1.".replaceAll("adv_alias_1", "adv_alias_1") + "INSTANCE";
            query = String.valueOf(query) + "  = STATSDATA_HTML.".replaceAll("STATSDATA_HTML", "STATSDATA_HTML") + "INSTANCE";
            query = String.valueOf(query) + "  AND adv_alias_1.NAME = STATSDATA_HTML.NAME AND adv_alias_1.CATEGORY = STATSDATA_HTML.CATEGORY ) as VAL";
            query = String.valueOf(query) + " FROM ";
            query = String.valueOf(query) + " STATSDATA_HTML";
            query = String.valueOf(query) + " WHERE";
            query = String.valueOf(query) + "\t";
            query = String.valueOf(query) + " NAME ";
            query = String.valueOf(query) + " = ? AND";
            query = String.valueOf(query) + "\t";
            query = String.valueOf(query) + "CATEGORY ";
            // NAME and CATEGORY are fixed by the WHERE clause, so adding them to GROUP BY does not
            // split groups any further. The outer grouping is still effectively per agent, display
            // name and instance.
            query = String.valueOf(query) + " = ? GROUP BY AGENT, DISPLAYNAME, INSTANCE, NAME, CATEGORY ORDER BY VAL DESC";
            // Bind order must match the text: NAME's placeholder comes first, then CATEGORY's. The
            // same order is used in the MySQL branch.
            stmtValues.add(polledDataName);
            stmtTypes.add(ReportUtil.STRING);
            stmtValues.add(category);
            stmtTypes.add(ReportUtil.STRING);
        }
        else if (this.dbType.equals("MYSQL")) {
            // MySQL form. It averages AVG per AGENT and INSTANCE directly, and "limit 0, 5" keeps
            // the five highest.
            query = "select AGENT, DISPLAYNAME, INSTANCE, avg(AVG) as VAL from STATSDATA_HTML where NAME = ? and CATEGORY = ? group by AGENT, INSTANCE order by VAL desc limit 0, 5";
            stmtValues.add(polledDataName);
            stmtTypes.add(ReportUtil.STRING);
            stmtValues.add(category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // For a database other than the two handled above, query is still null at this point.
        v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
        if (v != null && v.size() != 0) {
            Enumeration enu = v.elements();
            while (enu.hasMoreElements()) {
                Vector rowVect = (Vector)enu.nextElement();
                // Rows whose first column (the agent) is null are dropped. The same Vector is
                // returned in both cases below.
                if (rowVect == null || rowVect.elementAt(0) == null) {
                    v.remove(rowVect);
                }
            }
            return v;
        }
        return v;
    }

    /**
     * Rewrites columns 2, 3 and 4 of each row (the min, max and avg selected by constructQuery) as
     * whole-number packet counts. Rows that are null, or have a null first column, are removed
     * instead.
     */
    private void convertToCustomDatas(Vector dataVector) {
        Enumeration enu = dataVector.elements();
        while (enu.hasMoreElements()) {
            Vector rowVect = (Vector)enu.nextElement();
            if (rowVect == null || rowVect.elementAt(0) == null) {
                dataVector.remove(rowVect);
            }
            else {
            	// Each value is removed, turned into text, parsed as a float, truncated toward
            	// zero and put back at the same index, so the column order stays the same. For
            	// example, 12.7 becomes "12 packets" and -0.5 becomes "0 packets". A null
            	// aggregate becomes the text "null", which parseFloat rejects. That exception ends
            	// the conversion part-way and is caught in getResultVector, which then returns the
            	// rows without a header.
            	int min=(int)Float.parseFloat(rowVect.remove(2) +"");
            	rowVect.add(2, min+" packets");
            	int max=(int)Float.parseFloat(rowVect.remove(3)+"");
            	rowVect.add(3, max+" packets");
            	int avg=(int)Float.parseFloat(rowVect.remove(4)+"");
            	rowVect.add(4, avg+" packets");
            }
        }
    }

    /**
     * Replaces the String at one index with a rounded value plus " packets", keeping the same
     * position. A null cell is left as it is. A non-String cell throws ClassCastException.
     */
    private void setValue(Vector rowVect, int position) {
        String val = (String)rowVect.get(position);
        if (val == null) {
            return;
        }
        rowVect.remove(position);
        String ret = "";
        // Integer.parseInt accepts only whole numbers. A decimal string such as "12.7" throws
        // NumberFormatException to the caller.
        int value = Integer.parseInt(val);
        ret = String.valueOf(OpManagerServerUtil.roundOff(value)) + " packets";
        rowVect.add(position, ret);
    }

    /**
     * Returns SQL text with "?" placeholders and appends the matching bind values and types,
     * always category before polled-data name. The tokens $minColumn, $maxColumn, $avgColumn and
     * $tableName are left in the text; this method does not replace them. It returns null for an
     * unhandled database type.
     */
    private String constructQuery(Properties reqProps, long startTime, long endTime, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        String query = null;
        ArrayList startTimeList = (ArrayList)reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList)reqProps.get("EndDate");
        String category = reqProps.getProperty("Category");
        String range = reqProps.getProperty("Range");
        String pollDataName = reqProps.getProperty("PolledDataName");
        reqProps.getProperty("SortByColumn");
        String userName = reqProps.getProperty("userName");
        String bview = reqProps.getProperty("bview");
        String agentStr = null;
        String replace ="";
        String subQueryReplace = "";
        // The range has the form "<Top|Bottom>_<n>". For "Top_5", replace is "Top 5" and
        // subQueryReplace is "Top 50". For "Bottom_5", both are "Top 5". Any other first word
        // leaves both empty. A range with no "_", or a non-numeric count, throws here.
        if(range != null){
        String[] rngArr = range.split("_");
        int rowCount = Integer.parseInt(rngArr[1]);
        if (rngArr[0].equals("Top") || rngArr[0].equals("Bottom")) {
            replace = "Top " + rowCount;
            subQueryReplace = replace;
            if (rngArr[0].equals("Top")) {
                // each per-table subquery fetches ten times the requested row count
                subQueryReplace = "Top " + (rowCount * 10);
            }
        }
        System.out.println("sqry:"+subQueryReplace);
        }
        // A business view other than empty or "All" takes precedence over the user's agent list.
        // With neither set, agentStr stays null and the unrestricted queries are used.
        if (userName != null) {
            agentStr = ReportQueryUtil.getAgentsForUser(userName);
        }
        if (bview != null && !bview.equals("") && !bview.equals("All")) {
            agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
        }
        // The result of ReportUtil.getRangeQuery, not this class's own getRangeQuery, is added
        // after each "order by".
        String rangeQuery = ReportUtil.getRangeQuery(range);
        // First set of branches: no agent restriction. The else-branches at the end repeat the
        // same shapes with an "agent in (...)" filter.
        if (agentStr == null) {
            if (this.dbType.equals("MYSQL")) {
                query = "select DISPLAYNAME, ifDescr,  min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT, instance from $tableName, StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and ob.name=agent ";
                // Category rule used in every branch. "Other" excludes both Switch and Server
                // without adding a bind value. Any other non-blank value is bound as a parameter.
                // A blank or missing category excludes only Switch.
                if (category != null && !category.trim().equals("")) {
                    if (category.trim().equals("Other")) {
                        query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                    }
                    else {
                        query = String.valueOf(query) + " and ob.category= ? ";
                        stmtValues.add(category);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    query = String.valueOf(query) + " and ob.category!='Switch' ";
                }
                // The interface join matches instance with "." followed by ifindex. The time
                // condition from getTimeQuery is written straight into the text, so only the
                // category and the polled-data name are bound.
                query = String.valueOf(query) + " and instance = concat('.', ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by agent, instance order by val " + rangeQuery;
                stmtValues.add(pollDataName);
                stmtTypes.add(ReportUtil.STRING);
            }
            else if (this.dbType.equals("MSSQL")) {
                // On SQL Server the data for the window may be spread over several tables. The
                // table name for the range is resolved first, and then every table that covers the
                // window is listed.
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
                // With more than one table, each table gets its own aggregating subquery. These
                // are joined with UNION ALL, and outer levels then take the min of mins, max of
                // maxes and average of averages. That average is unweighted: an average of 10 from
                // one table and 20 from another gives 15, whatever the sample counts.
                if (tableList != null && tableList.size() > 1) {
                    Iterator it = tableList.iterator();
                    StringBuffer sb = new StringBuffer();
                    // On the first loop pass the outer select and aggregate headers are written.
                    // After that, prefix becomes " UNION ALL ", so each later subquery is joined
                    // to the previous one.
                    String prefix = "select "+replace+" DISPLAYNAME, ifDescr, mincol1, maxcol1,val, AGENT, instance  from( select DISPLAYNAME, ifDescr, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
                    while (it.hasNext()) {
                        sb.append(prefix);
                        String eachQry = "";
                        // subQueryReplace is either empty or starts with "Top", so this branch
                        // runs only when no Top or Bottom range was given. It adds no per-table
                        // ordering or limit.
                        if(subQueryReplace.indexOf("Top")==-1 && subQueryReplace.indexOf("Bottom")==-1){
                            eachQry  = "(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr,  min(";
                            eachQry = String.valueOf(eachQry) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val1, AGENT, instance from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and ob.name=agent ";
                            if (category != null && !category.trim().equals("")) {
                                if (category.trim().equals("Other")) {
                                    eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' and ob.category!='Server' ";
                                }
                                else {
                                    eachQry = String.valueOf(eachQry) + " and ob.category= ?  ";
                                    stmtValues.add(category);
                                    stmtTypes.add(ReportUtil.STRING);
                                }
                            }
                            else {
                                eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' ";
                            }
                            // Every table adds its own bind values. With three tables and category
                            // "Router", the lists end up as Router, name, Router, name, Router,
                            // name.
                            eachQry = String.valueOf(eachQry) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance,ifDescr) as SecondTemp)";
                            stmtValues.add(pollDataName);
                            stmtTypes.add(ReportUtil.STRING);
                        }else{
                            eachQry  = "(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr,  min(";
                            eachQry = String.valueOf(eachQry) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val1, AGENT, instance from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and ob.name=agent ";
                            if (category != null && !category.trim().equals("")) {
                                if (category.trim().equals("Other")) {
                                    eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' and ob.category!='Server' ";
                                }
                                else {
                                    eachQry = String.valueOf(eachQry) + " and ob.category= ? ";
                                    stmtValues.add(category);
                                    stmtTypes.add(ReportUtil.STRING);
                                }
                            }
                            else {
                                eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' ";
                            }
                            // When a range is given, each table keeps only its TOP rows ranked by
                            // val1, so an interface contributes only from tables where it made
                            // that cut. SQL Server allows ORDER BY in a derived table only
                            // together with TOP, and TOP is always present in this branch.
                            eachQry = String.valueOf(eachQry) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance,ifDescr) as SecondTemp order by val1 " + rangeQuery + ")";
                            stmtValues.add(pollDataName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                       
                        sb.append(eachQry);
                        prefix = " UNION ALL ";
                    }
                    // Closes the two derived tables and re-sorts the merged groups by val. The
                    // replace clause in the outer prefix then limits the final row count.
                    String suffix = ")as Third group by DISPLAYNAME, agent, instance,ifDescr)as Fourth order by val " + rangeQuery;
                    sb.append(suffix);
                    query = sb.toString();
                    System.out.println("qry in util:" + query);
                }
                else if (tableList != null && tableList.size() == 1) {
                    query = "select "+replace+" DISPLAYNAME, ifDescr,  min(";
                    query = String.valueOf(query) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val, AGENT, instance from " + (String)tableList.get(0) + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and ob.name=agent ";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            query = String.valueOf(query) + " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        query = String.valueOf(query) + " and ob.category!='Switch' ";
                    }
                    query = String.valueOf(query) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                }
                else {
                    query = "select "+replace+" DISPLAYNAME, ifDescr,  min(";
                    query = String.valueOf(query) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val, AGENT, instance from " + "$tableName" + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where mo.NAME = ob.NAME and id=pollid and s.name=i.name and ob.name=agent ";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            query = String.valueOf(query) + " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        query = String.valueOf(query) + " and ob.category!='Switch' ";
                    }
                    query = String.valueOf(query) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                    stmtValues.add(pollDataName);
                    stmtTypes.add(ReportUtil.STRING);
                }
            }
        }
        else if (this.dbType.equals("MYSQL")) {
            query = "select DISPLAYNAME, ifDescr,  min($minColumn), max($maxColumn), avg($avgColumn) as val, AGENT, instance from $tableName, StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and ob.name=agent and agent in (" + agentStr + ") ";
            if (category != null && !category.trim().equals("")) {
                if (category.trim().equals("Other")) {
                    query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                }
                else {
                    query = String.valueOf(query) + " and ob.category= ? ";
                    stmtValues.add(category);
                    stmtTypes.add(ReportUtil.STRING);
                }
            }
            else {
                query = String.valueOf(query) + " and ob.category!='Switch' ";
            }
            query = String.valueOf(query) + " and instance = concat('.', ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by agent, instance order by val " + rangeQuery;
            stmtValues.add(pollDataName);
            stmtTypes.add(ReportUtil.STRING);
        }
        else if (this.dbType.equals("MSSQL")) {
            String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
            List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
            if (tableList != null && tableList.size() > 1) {
                Iterator it = tableList.iterator();
                StringBuffer sb = new StringBuffer();
                String prefix = "select "+replace+" DISPLAYNAME, ifDescr, mincol1, maxcol1,val, AGENT,instance from( select DISPLAYNAME, ifDescr, min(mincol) as mincol1, max(maxcol) as maxcol1, avg(val1) as val, AGENT, instance  from(";
                while (it.hasNext()) {
                    sb.append(prefix);
                    String eachQry = "";
                    if(subQueryReplace.indexOf("Top")==-1 && subQueryReplace.indexOf("Bottom")==-1){
                        eachQry  = "(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr,  min(";
                        eachQry = String.valueOf(eachQry) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val1, AGENT, instance from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and ob.name=agent and agent in (" + agentStr + ") ";
                        if (category != null && !category.trim().equals("")) {
                            if (category.trim().equals("Other")) {
                                eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' and ob.category!='Server' ";
                            }
                            else {
                                eachQry = String.valueOf(eachQry) + " and ob.category= ? ";
                                stmtValues.add(category);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' ";
                        }
                        eachQry = String.valueOf(eachQry) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance,ifDescr) as SecondTemp)";
                        stmtValues.add(pollDataName);
                        stmtTypes.add(ReportUtil.STRING);
                    }else{
                        eachQry  = "(select "+subQueryReplace+" DISPLAYNAME, ifDescr, mincol, maxcol, val1, AGENT, instance from (select DISPLAYNAME, ifDescr,  min(";
                        eachQry = String.valueOf(eachQry) + "$minColumn" + ") as mincol, max(" +"$maxColumn" + ") as maxcol, avg(" +"$avgColumn"+ ") as val1, AGENT, instance from " + (String)it.next() + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and ob.name=agent and agent in (" + agentStr + ") ";
                        if (category != null && !category.trim().equals("")) {
                            if (category.trim().equals("Other")) {
                                eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' and ob.category!='Server' ";
                            }
                            else {
                                eachQry = String.valueOf(eachQry) + " and ob.category= ? ";
                                stmtValues.add(category);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            eachQry = String.valueOf(eachQry) + " and ob.category!='Switch' ";
                        }
                        eachQry = String.valueOf(eachQry) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance,ifDescr) as SecondTemp  order by val1 " + rangeQuery + ")";
                        stmtValues.add(pollDataName);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                    
                    
                    sb.append(eachQry);
                    prefix = " UNION ALL ";
                }
                String suffix = ")as Third group by DISPLAYNAME, agent, instance,ifDescr)as Fourth order by val " + rangeQuery;
                sb.append(suffix);
                query = sb.toString();
                System.out.println("qry in util:" + query);
            }
            else if (tableList != null && tableList.size() == 1) {
                query = "select "+replace+" DISPLAYNAME, ifDescr,  min(";
                // In this single-table form the min and max columns have no mincol or maxcol
                // alias.
                query = String.valueOf(query) + "$minColumn" + "), max(" +"$maxColumn" + "), avg(" +"$avgColumn"+") as val, AGENT,instance from " + (String)tableList.get(0) + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and ob.name=agent and agent in (" + agentStr + ") ";
                if (category != null && !category.trim().equals("")) {
                    if (category.trim().equals("Other")) {
                        query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                    }
                    else {
                        query = String.valueOf(query) + " and ob.category= ? ";
                        stmtValues.add(category);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    query = String.valueOf(query) + " and ob.category!='Switch' ";
                }
                query = String.valueOf(query) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                stmtValues.add(pollDataName);
                stmtTypes.add(ReportUtil.STRING);
            }
            else {
                query = "select "+replace+" DISPLAYNAME, ifDescr,  min(";
                query = String.valueOf(query) + "$minColumn" + "), max(" +"$maxColumn" + "), avg(" +"$avgColumn"+ ") as val, AGENT,instance from " + "$tableName" + ", StatsPolledData p, OpManagerObject ob, ManagedObject mo, IpAddress i, SnmpInterface s where ob.NAME = mo.NAME and id=pollid and s.name=i.name and ob.name=agent and agent in (" + agentStr + ") ";
                if (category != null && !category.trim().equals("")) {
                    if (category.trim().equals("Other")) {
                        query = String.valueOf(query) + " and ob.category!='Switch' and ob.category!='Server' ";
                    }
                    else {
                        query = String.valueOf(query) + " and ob.category= ? ";
                        stmtValues.add(category);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    query = String.valueOf(query) + " and ob.category!='Switch' ";
                }
                query = String.valueOf(query) + " and instance = '.' + CONVERT(VARCHAR, ifindex) and i.parentnode=agent and p.name= ? and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by DISPLAYNAME, agent, instance order by val " + rangeQuery;
                stmtValues.add(pollDataName);
                stmtTypes.add(ReportUtil.STRING);
            }
        }
        // Logs the final text at level 4, including the null value when no dialect matched.
        NmsLogMgr.REPORTS.log("InterfaceErrorDataSource Query :" + query, 4);
        return query;
    }

    /**
     * Turns a "<Top|Bottom>_<n>" range into an ORDER BY suffix. "Top" maps to "desc", "Bottom" to
     * an empty string, and any other first word is passed through unchanged. MySQL adds " limit 0,
     * n". For "Top_5" on MySQL the result is "desc limit 0, 5"; on SQL Server it is just "desc". A
     * null range throws from the StringTokenizer constructor.
     */
    public String getRangeQuery(String range){
        StringTokenizer rangeFields = new StringTokenizer(range, "_");
        String cond = "Top";
        int oriRange = 10;
        // A missing token or a bad count is swallowed. cond keeps "Top" or the first token, and
        // the count stays 10, so "Top" alone gives "desc limit 0, 10" on MySQL.
        try{
            cond = rangeFields.nextToken();
            oriRange = Integer.parseInt(rangeFields.nextToken());    
        }catch(Exception ex){}
        
        if(cond.equals("Top") ){
            cond = "desc";    
        } 
        else if (cond.equals("Bottom")){
            cond = "";
        }
        String rangeQuery = "";
        // On SQL Server the row limit is not part of this suffix. constructQuery puts it into a
        // TOP clause instead.
        if (this.dbType.equals("MYSQL")) {
            rangeQuery = cond + " limit 0, " + oriRange;
        }
        else if (this.dbType.equals("MSSQL")) {
            rangeQuery = cond;
        }
        return rangeQuery;
    }
}
