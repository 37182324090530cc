/*
 * Supplies response-time report rows to the reporting layer through two entry points.
 * getResultVector calls getValues, which turns the request's date lists into times and has
 * constructQuery build SQL for the configured database. While building it, constructQuery fills
 * the parallel stmtValues and stmtTypes lists in the order of the query's ? markers. getValues
 * then runs the query through ReportingAPI and truncates a numeric column with
 * convertToCustomDatas, and getResultVector puts a localised header row first. getHTMLReports
 * builds its own top-N average query over STATSDATA_HTML and formats each average with a unit. The
 * database name read at construction picks MySQL or MSSQL SQL in both paths.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance holds the database name and the header arrays; getResultVector can change which
 * header array localisedColumnNames refers to.
 */
public class ResponseTimeDataSource implements JRDataSourceProvider
{

    TopoAPI tapi;
    /**
     * Read once when the object is built; every query branch compares it with the exact strings
     * MYSQL and MSSQL.
     */
    String dbType = PureServerUtils.getDatabaseName();

    /**
     * Four headers for the per-device row of name, minimum, maximum and average; getResultVector
     * swaps in statColumnNames when InstanceName is stat.
     */
    private String[] localisedColumnNames = { NmsUtil.GetString("opmanager.reports.column.header.response_time.devicename"), NmsUtil.GetString("opmanager.reports.column.header.response_time.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.response_time.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.response_time.averagevalue") };
    /**
     * Five headers for the stat layout, where constructQuery selects INSTANCE as the second
     * column, between the device name and the minimum.
     */
    private String[] statColumnNames = { NmsUtil.GetString("opmanager.reports.column.header.response_time.devicename"), NmsUtil.GetString("opmanager.reports.column.header.response_time.servicename"), NmsUtil.GetString("opmanager.reports.column.header.response_time.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.response_time.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.response_time.averagevalue") };
    private String[] columnNames = { "Name", "Min", "Max", "Avg" };

    public ResponseTimeDataSource()
    {
        OpManagerLogger.printLog(4, "ResponseTimeDataSource");
        // Looked up by name through NmsUtil and cast; the constructor logs its creation at level 4
        // before this lookup.
        tapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    @Override
    public Vector getResultVector(Properties reqProps)
    {
        // Rows are fetched and converted before any header is added, so the header row never
        // passes through convertToCustomDatas.
        Vector v = getValues(reqProps);
        String instanceName = reqProps.getProperty("InstanceName");
        if (instanceName != null && instanceName.equals("stat")) {
            localisedColumnNames = statColumnNames;
        }
        // The header goes in at index 0 only when there is data, so an empty or null result comes
        // back as is, with no header row.
        if (v != null && v.size() > 0)
            v.add(0, Arrays.asList(localisedColumnNames));
        return v;
    }

    private Vector getValues(Properties reqProps)
    {
        // Here StartDate and EndDate are ArrayList objects stored in the Properties, whereas
        // getHTMLReports reads them as strings; a caller must use the form that matches the entry
        // point.
        ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList) reqProps.get("EndDate");
        // The flag is false for the start and true for the end; constructQuery reads the same two
        // lists again to build its time condition.
        long startTime = ReportUtil.getTime(startTimeList, false);
        long endTime = ReportUtil.getTime(endTimeList, true);
        ResultSet rs = null;
        Vector v = new Vector();
        // constructQuery fills these with one value and one type per ? marker, in the order the
        // markers appear in the SQL text.
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {

            String query = constructQuery(reqProps, startTime, endTime, stmtValues, stmtTypes);
            v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
            // Conversion runs only on a non-empty result; a null from ReportingAPI is returned as
            // null.
            if (v != null && v.size() > 0)
                convertToCustomDatas(v);
        }
        catch (Exception e) {
            // Any failure is printed and swallowed. If it happens in constructQuery, the caller
            // gets the empty Vector created above; if it happens during conversion, the caller
            // gets the partly converted rows.
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public Vector getHTMLReports(Properties reqProps)
    {
        Vector v = null;
        // PolledDataName and Category become the two bound parameters of the query below.
        String polledDataName = reqProps.getProperty("PolledDataName");
        String category = reqProps.getProperty("Category");

        // In this path StartDate and EndDate are numeric strings, left at -1 when absent; a
        // non-numeric value makes Long.parseLong throw NumberFormatException out of this method.
        String startDate = reqProps.getProperty("StartDate");
        String endDate = reqProps.getProperty("EndDate");
        String limit = reqProps.getProperty("Limit");
        long startTime = -1;
        long endTime = -1;

        if (startDate != null) {
            startTime = Long.parseLong(startDate);
        }
        if (endDate != null) {
            endTime = Long.parseLong(endDate);
        }

        // Limit is joined into the SQL text, so only a value passing ReportUtil.isValidLong is
        // kept; otherwise 10 rows are asked for.
        if (limit == null || !ReportUtil.isValidLong(limit)) {
            limit = "10";
        }

        String query = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();

        if (dbType.equals("MYSQL")) {
            // Averages AVG per agent and instance for one polled-data name and category, highest
            // first; limit 0, n returns the first n groups.
            query = "select AGENT, DISPLAYNAME, INSTANCE, avg(AVG) as VAL from STATSDATA_HTML where NAME = ? and CATEGORY = ? group by AGENT, INSTANCE order by VAL desc limit 0, " + limit;

            // Name is added before category, matching the order of the two ? markers.
            stmtValues.add(polledDataName);
            stmtTypes.add(ReportUtil.STRING);

            stmtValues.add(category);
            stmtTypes.add(ReportUtil.STRING);
        }
        else if (dbType.equals("MSSQL")) {
            // MSSQL has no LIMIT clause, so TOP is used instead. The average is computed in a
            // correlated subquery for each AGENT and INSTANCE pair of the name and category, and
            // the outer query groups the rows of each pair into one.
            query = "SELECT TOP " + limit + " AGENT,DISPLAYNAME,INSTANCE,(SELECT AVG(AVG) FROM  STATSDATA_HTML adv_alias_1  WHERE  adv_alias_1.AGENT  = STATSDATA_HTML.AGENT  AND adv_alias_1.INSTANCE  = STATSDATA_HTML.INSTANCE  AND adv_alias_1.NAME = STATSDATA_HTML.NAME AND adv_alias_1.CATEGORY = STATSDATA_HTML.CATEGORY ) as VAL FROM  STATSDATA_HTML WHERE\t NAME  = ? AND\tCATEGORY  = ? GROUP BY AGENT, DISPLAYNAME, INSTANCE, NAME, CATEGORY ORDER BY VAL DESC";

            stmtValues.add(polledDataName);
            stmtTypes.add(ReportUtil.STRING);

            stmtValues.add(category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // startTime and endTime are passed along, but this SQL text has no time condition of its
        // own.
        v = ReportingAPI.getInstance().getResultVector(query, startTime, endTime, stmtValues, stmtTypes);
        if (v == null || v.size() == 0)
            return v;
        Enumeration enu = v.elements();
        while (enu.hasMoreElements()) {
            Vector rowVect = (Vector) enu.nextElement();
            // Rows that are null or whose first value (AGENT) is null are removed from the result.
            if (rowVect == null || rowVect.elementAt(0) == null) {
                v.remove(rowVect);
                continue;
            }
            // Index 3 is VAL, the fourth selected column. It is parsed as a float and truncated,
            // so 45.8 with Unit ms becomes the string 45 ms in the same position.
            int avg = (int) Float.parseFloat(rowVect.remove(3) + "");
            rowVect.add(3, String.valueOf(avg + " " + reqProps.getProperty("Unit")));
        }
        return v;
    }

    /**
     * Works in place on the vector ReportingAPI returned. It drops null rows and rows whose first
     * value is null, and rewrites the value at index 3 as a whole-number string.
     */
    private void convertToCustomDatas(Vector dataVect)
    {

        Enumeration enu = dataVect.elements();
        while (enu.hasMoreElements()) {
            Vector rowVect = (Vector) enu.nextElement();
            if (rowVect == null || rowVect.elementAt(0) == null) {
                dataVect.remove(rowVect);
                continue;
            }
            Object valObj = rowVect.elementAt(3);
            float avg = 0;

            if (valObj != null) {
                // The int cast truncates toward zero, so 12.87 becomes 12 and -0.5 becomes 0; a
                // null value at index 3 is left as is.
                avg = Float.parseFloat(valObj.toString());
                rowVect.remove(3);
                rowVect.add(3, (int) avg + "");
            }
        }
    }

    /**
     * Builds the SQL for getValues from Range, Category, InstanceName, userName and bview,
     * appending each bound value to stmtValues and its type to stmtTypes as its ? marker is
     * written. The branches differ by database and by whether an agent list restricts the devices.
     * MSSQL also splits on how many data tables cover the time span. The $minColumn, $maxColumn
     * and $avgColumn keys are left in the returned string.
     */
    private String constructQuery(Properties reqProps, long startTime, long endTime, ArrayList stmtValues, ArrayList<Integer> stmtTypes)
    {
        ArrayList startTimeList = (ArrayList) reqProps.get("StartDate");
        ArrayList endTimeList = (ArrayList) reqProps.get("EndDate");
        String range = reqProps.getProperty("Range");
        String category = reqProps.getProperty("Category");
        String instanceName = reqProps.getProperty("InstanceName");
        String userName = reqProps.getProperty("userName");
        String bview = reqProps.getProperty("bview");
        String agentStr = null;
        String tempArray[] = null;
        String replace = "";
        // A Range such as Top_10 or Bottom_5 becomes a TOP clause for the MSSQL queries. Top_10
        // gives Top 10, and Bottom_5 gives Bottom 5 and then Top 5, because TOP takes the first
        // rows and the ORDER BY direction comes from rangeQuery. Any other shape leaves replace
        // empty, so no TOP is added. The MySQL branches never use replace.
        if (range != null) {
            tempArray = range.split("_");
            // Three things are required before the text goes into SQL: exactly two parts, a Top or
            // Bottom word in any case, and a numeric count.
            if (tempArray.length == 2 && (tempArray[0].equalsIgnoreCase("Top") || tempArray[0].equalsIgnoreCase("Bottom")) && ReportUtil.isValidLong(tempArray[1])) {
                replace = range.replaceAll("_", " "); //No I18N
                if (replace.indexOf("Bottom") != -1) {
                    replace = replace.replaceAll("Bottom", "Top"); //No I18N
                }
            }
        }
        // The user's agent list is fetched first so that a business view below can override it.
        if (userName != null) {
            agentStr = ReportQueryUtil.getAgentsForUser(userName);
        }
        // A non-empty business view other than All replaces the user's list. If neither applies,
        // agentStr stays null and the unrestricted branches are used.
        if (bview != null && !bview.equals("") && !bview.equals("All")) {
            agentStr = ReportQueryUtil.getAgentsForBusinessView(bview);
        }
        // In stat mode INSTANCE is selected and grouped so each service of a device gets its own
        // row. Otherwise a single space keeps the SELECT list well formed.
        String instanceColumn = " ";
        String instanceGroup = "";
        if (instanceName != null && instanceName.equals("stat")) {
            instanceColumn = "INSTANCE,";
            instanceGroup = "INSTANCE,";
        }
        // The result is appended verbatim after the ORDER BY column in every branch.
        String rangeQuery = ReportUtil.getRangeQuery(range);
        String query = null;

        // These branches have no agent list; the else part below adds agent in (agentStr), with
        // the list text written directly into the SQL rather than bound.
        if (agentStr == null) {
            if (dbType.equals("MYSQL")) {
                // Instance filter: empty means all stat instances except Device; stat excludes
                // Device and Packet_Loss; Device or Packet_Loss binds the value and also requires
                // p.NAME stat; any other name binds INSTANCE alone. Only the last two cases add a
                // parameter.
                String instanceQuery = "";
                if (instanceName != null && !instanceName.equals("")) {
                    if (instanceName.equals("stat")) {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                    }
                    else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                        instanceQuery = " and INSTANCE = ? ";
                        stmtValues.add(instanceName);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                        stmtValues.add(instanceName);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                }
                String categoryQuery = "";
                // Category Other keeps everything except Switch and Server. Any other non-blank
                // value is bound untrimmed, after the instance value, matching the order of the
                // markers in the text.
                if (category != null && !category.trim().equals("")) {
                    if (category.trim().equals("Other")) {
                        categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                    }
                    else {
                        categoryQuery = " and ob.category= ? ";
                        stmtValues.add(category);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    categoryQuery = " ";
                }
                // MySQL groups by id alone while still selecting DISPLAYNAME and AGENT, which
                // MySQL accepts. Unlike the MSSQL branches, this form leaves $tableName in FROM.
                query = "select DISPLAYNAME, " + instanceColumn + " min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT,id from $tableName,PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent and pollid=id and val!=-1 " + instanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by(id) order by avg " + rangeQuery;
            }
            else if (dbType.equals("MSSQL")) {
                // The time span is mapped to a base table name, then DynamicTableHandler lists the
                // concrete tables covering startTime to endTime; the count of tables picks the
                // branch below.
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
                if (tableList != null && tableList.size() > 1) {
                    Iterator it = tableList.iterator();
                    StringBuffer sb = new StringBuffer();
                    String suffix = "";
                    // Opening of the outer query. It is appended only before the first subquery;
                    // after that prefix becomes UNION ALL, so each later subquery is joined to the
                    // one before.
                    String prefix = "select " + replace + " DISPLAYNAME, " + instanceColumn + " mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, " + instanceColumn + " min(min) as mincol1, max(max) as maxcol1, avg(avg) as val, AGENT  from(";
                    while (it.hasNext()) {
                        sb.append(prefix);
                        // The filters are rebuilt for each table, so stmtValues gets the bound
                        // values again for every subquery. With three tables and both filters
                        // bound, six parameters are added in the order instance, category,
                        // instance, category, instance, category.
                        String instanceQuery = "";
                        if (instanceName != null && !instanceName.equals("")) {
                            if (instanceName.equals("stat")) {
                                instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                            }
                            else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                                instanceQuery = " and INSTANCE = ? ";
                                stmtValues.add(instanceName);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                            else {
                                instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                                stmtValues.add(instanceName);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                        }
                        String categoryQuery = "";

                        if (category != null && !category.trim().equals("")) {
                            if (category.trim().equals("Other")) {
                                categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                            }
                            else {
                                categoryQuery = " and ob.category= ? ";
                                stmtValues.add(category);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            categoryQuery = " ";
                        }
                        String temp = (String) (it.next());
                        Properties repProp = new Properties();
                        repProp.setProperty("$tableName", temp);
                        // Replaces any $tableName key in the fragments with the current table
                        // name.
                        String newInstanceQuery = ReportUtil.getInstance().replaceKeysByValues(instanceQuery, repProp);
                        String newInstanceColumn = ReportUtil.getInstance().replaceKeysByValues(instanceColumn, repProp);
                        // Each table yields min, max and avg per poll id. MSSQL needs AGENT,
                        // DISPLAYNAME and INSTANCE in GROUP BY because they are selected without
                        // aggregation.
                        String eachQry = "(select  DISPLAYNAME, " + newInstanceColumn + "  min, max, avg, AGENT from (select DISPLAYNAME, " + newInstanceColumn + " min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT,id from " + temp + ",PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent and pollid=id and val!=-1 " + newInstanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME," + instanceGroup + "(id)) as SecondTemp)";
                        sb.append(eachQry);
                        prefix = " UNION ALL ";
                    }
                    // The combined result is sorted by average in the direction of the range.
                    suffix = ")as Third group by DISPLAYNAME, " + instanceColumn + "agent)as Fourth order by val " + rangeQuery;
                    // Third merges the per-table rows of each device, and of each instance in stat
                    // mode, taking the min of the minimums, the max of the maximums and an
                    // unweighted average of the averages. For example, a table averaging 10 over
                    // 100 polls and one averaging 20 over 1 poll give 15.
                    sb.append(suffix);
                    query = sb.toString();
                }
                else if (tableList != null && tableList.size() == 1) {
                    // With one table no union is needed: the table name goes straight into FROM,
                    // and TOP and ORDER BY apply to the single query.
                    String temp = (String) tableList.get(0);
                    String instanceQuery = "";
                    if (instanceName != null && !instanceName.equals("")) {
                        if (instanceName.equals("stat")) {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                        }
                        else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                            instanceQuery = " and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                    }
                    String categoryQuery = "";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            categoryQuery = " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        categoryQuery = " ";
                    }
                    Properties repProp = new Properties();
                    repProp.setProperty("$tableName", temp);
                    String newInstanceQuery = ReportUtil.getInstance().replaceKeysByValues(instanceQuery, repProp);
                    String newInstanceColumn = ReportUtil.getInstance().replaceKeysByValues(instanceColumn, repProp);
                    query = "select " + replace + " DISPLAYNAME, " + newInstanceColumn + "  min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from " + temp + ",PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent and pollid=id and val!=-1 " + newInstanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME, " + instanceGroup + " (id) order by avg " + rangeQuery;
                }
                else {
                    // For an empty or null table list, the query keeps the $tableName key in FROM,
                    // as the MySQL form does.
                    String instanceQuery = "";
                    if (instanceName != null && !instanceName.equals("")) {
                        if (instanceName.equals("stat")) {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                        }
                        else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                            instanceQuery = " and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                    }
                    String categoryQuery = "";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            categoryQuery = " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        categoryQuery = " ";
                    }
                    query = "select " + replace + " DISPLAYNAME, " + instanceColumn + "  min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from $tableName,PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent and pollid=id and val!=-1 " + instanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME, " + instanceGroup + " (id) order by avg " + rangeQuery;
                }

            }
        }
        else {
            // Same filters and parameter order as the unrestricted MySQL query, plus the agent
            // list condition.
            if (dbType.equals("MYSQL")) {
                String instanceQuery = "";
                if (instanceName != null && !instanceName.equals("")) {
                    if (instanceName.equals("stat")) {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                    }
                    else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                        instanceQuery = " and INSTANCE = ? ";
                        stmtValues.add(instanceName);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                        stmtValues.add(instanceName);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                }
                String categoryQuery = "";
                if (category != null && !category.trim().equals("")) {
                    if (category.trim().equals("Other")) {
                        categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                    }
                    else {
                        categoryQuery = " and ob.category= ? ";
                        stmtValues.add(category);
                        stmtTypes.add(ReportUtil.STRING);
                    }
                }
                else {
                    categoryQuery = " ";
                }
                // The agent list is text, not a ? marker, so it adds nothing to stmtValues or
                // stmtTypes.
                query = "select DISPLAYNAME, " + instanceColumn + " min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from $tableName,PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent  and agent in (" + agentStr + ") and pollid=id and val!=-1 " + instanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by(id) order by avg " + rangeQuery;
            }
            else if (dbType.equals("MSSQL")) {
                // Same table split as the unrestricted MSSQL case, except that every subquery also
                // carries agent in (agentStr).
                String tableName = ReportUtil.getInstance().getTable(startTime, endTime);
                List tableList = DynamicTableHandler.getInstance().getTables(tableName, startTime, endTime);
                if (tableList != null && tableList.size() > 1) {
                    Iterator it = tableList.iterator();
                    StringBuffer sb = new StringBuffer();
                    // Written once before the first subquery and then replaced by UNION ALL, as in
                    // the unrestricted union.
                    String prefix = "select " + replace + " DISPLAYNAME, " + instanceColumn + " mincol1, maxcol1,val, AGENT  from( select DISPLAYNAME, " + instanceColumn + " min(min) as mincol1, max(max) as maxcol1, avg(avg) as val, AGENT  from(";
                    while (it.hasNext()) {
                        sb.append(prefix);
                        // Each pass adds its own instance and category values, in that order, to
                        // match the markers of its subquery.
                        String instanceQuery = "";
                        if (instanceName != null && !instanceName.equals("")) {
                            if (instanceName.equals("stat")) {
                                instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                            }
                            else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                                instanceQuery = " and INSTANCE = ? ";
                                stmtValues.add(instanceName);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                            else {
                                instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                                stmtValues.add(instanceName);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                        }
                        String categoryQuery = "";
                        if (category != null && !category.trim().equals("")) {
                            if (category.trim().equals("Other")) {
                                categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                            }
                            else {
                                categoryQuery = " and ob.category= ? ";
                                stmtValues.add(category);
                                stmtTypes.add(ReportUtil.STRING);
                            }
                        }
                        else {
                            categoryQuery = " ";
                        }
                        String temp = (String) it.next();
                        Properties repProp = new Properties();
                        repProp.setProperty("$tableName", temp);
                        String newInstanceQuery = ReportUtil.getInstance().replaceKeysByValues(instanceQuery, repProp);
                        String newInstanceColumn = ReportUtil.getInstance().replaceKeysByValues(instanceColumn, repProp);
                        String eachQry = "(select DISPLAYNAME, " + newInstanceColumn + " min, max, avg, AGENT from(select DISPLAYNAME, " + newInstanceColumn + "  min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from " + temp + ",PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent  and agent in (" + agentStr + ") and pollid=id and val!=-1 " + newInstanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME, " + instanceGroup + " (id)) as SecondTemp)";
                        sb.append(eachQry);
                        prefix = " UNION ALL ";
                    }
                    // Groups the merged rows by DISPLAYNAME, INSTANCE in stat mode, and agent,
                    // then sorts them by the combined val.
                    String suffix = ")as Third group by DISPLAYNAME," + instanceColumn + " agent)as Fourth order by val " + rangeQuery;
                    sb.append(suffix);
                    query = sb.toString();
                }
                else if (tableList != null && tableList.size() == 1) {
                    // One table, so the name goes directly into FROM and no union wrapper is
                    // built.
                    String temp = (String) tableList.get(0);
                    String instanceQuery = "";
                    if (instanceName != null && !instanceName.equals("")) {
                        if (instanceName.equals("stat")) {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                        }
                        else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                            instanceQuery = " and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                    }
                    String categoryQuery = "";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            categoryQuery = " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        categoryQuery = " ";
                    }
                    Properties repProp = new Properties();
                    repProp.setProperty("$tableName", temp);
                    String newInstanceQuery = ReportUtil.getInstance().replaceKeysByValues(instanceQuery, repProp);
                    String newInstanceColumn = ReportUtil.getInstance().replaceKeysByValues(instanceColumn, repProp);
                    query = "select " + replace + " DISPLAYNAME, " + newInstanceColumn + "  min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from " + temp + ",PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent  and agent in (" + agentStr + ") and pollid=id and val!=-1 " + newInstanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME, " + instanceGroup + " (id) order by avg " + rangeQuery;
                }
                else {
                    // No concrete table was listed, so the $tableName key stays in FROM.
                    String instanceQuery = "";
                    if (instanceName != null && !instanceName.equals("")) {
                        if (instanceName.equals("stat")) {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE not in ('Device','Packet_Loss') ";
                        }
                        else if (!instanceName.equals("Device") && !instanceName.equals("Packet_Loss")) {
                            instanceQuery = " and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                        else {
                            instanceQuery = " and p.NAME = 'stat' and INSTANCE = ? ";
                            stmtValues.add(instanceName);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        instanceQuery = " and p.NAME = 'stat' and INSTANCE != 'Device' ";
                    }
                    String categoryQuery = "";
                    if (category != null && !category.trim().equals("")) {
                        if (category.trim().equals("Other")) {
                            categoryQuery = " and ob.category!='Switch' and ob.category!='Server' ";
                        }
                        else {
                            categoryQuery = " and ob.category= ? ";
                            stmtValues.add(category);
                            stmtTypes.add(ReportUtil.STRING);
                        }
                    }
                    else {
                        categoryQuery = " ";
                    }
                    query = "select " + replace + " DISPLAYNAME, " + instanceColumn + "  min($minColumn) as min, max($maxColumn) as max, avg($avgColumn) as avg, AGENT, id from $tableName,PolledData p, OpManagerObject ob, ManagedObject mo where mo.NAME = ob.NAME and ob.name=agent  and agent in (" + agentStr + ") and pollid=id and val!=-1 " + instanceQuery + categoryQuery + " and " + ReportUtil.getTimeQuery(startTimeList, endTimeList) + " group by AGENT,DISPLAYNAME, " + instanceGroup + " (id) order by avg " + rangeQuery;
                }
            }
        }

        // The final SQL is logged at level 4 through both the NMS reports logger and the OpManager
        // logger before being returned.
        NmsLogMgr.REPORTS.log("ResponseTimeDataSource Query:" + query, 4);
        OpManagerLogger.printLog(4, "ResponseTimeDataSource Query:" + query);
        return query;
    }

}
