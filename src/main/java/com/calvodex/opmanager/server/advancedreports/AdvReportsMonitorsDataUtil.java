/*
 * Builds the SQL behind advanced reports on interface performance, availability and response time,
 * and for some of these also runs it and folds the rows into nested maps. Each query builder takes
 * the requested monitors, a time range from ReportParams and a list of per-period tables. It
 * writes one SELECT per table, joins them with UNION ALL and wraps the union in an outer
 * aggregating SELECT. Methods given an AdvancedReportBuilder also append to its headerList,
 * monitorColumnHeaders, stmtValues and stmtTypes in the same order as the columns and '?' markers
 * they write. Methods that execute bind one set of '?' values per table in the union and close the
 * statement and result set in finally blocks.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.InterfaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Get the data associated with the specific server classes for the use of Advanced Reports
 *
 */
public class AdvReportsMonitorsDataUtil {

    /**
     * Replaces the $startTime and $endTime markers with OpManagerTimeStamp text for the given
     * times, passing the dollar sign escaped to findAndReplaceAll. The templates in this class
     * quote the markers, as in BETWEEN '$startTime' AND '$endTime', so the timestamps become SQL
     * string literals.
     */
    public String insertTimeStamp(String queryToParse, long sTime, long eTime) {
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String returnStr = opmUtil.findAndReplaceAll(queryToParse, "\\$startTime", (new OpManagerTimeStamp(sTime)).toString());
        returnStr = opmUtil.findAndReplaceAll(returnStr, "\\$endTime", (new OpManagerTimeStamp(eTime)).toString());
        return returnStr;
    }


    /**
     * Builds the interface query for an on-demand request. It reads the already aggregated _MIN,
     * _MAX and _AVG columns of PR_INTERFACEDETAILS rather than aggregating samples. Each selected
     * monitor adds three aliased columns plus matching headerList and monitorColumnHeaders
     * entries, and the single REQUESTID value is recorded on the builder for binding.
     */
    public String getInterfacePerfQueryODReports(AdvancedReportBuilder builder){
        StringBuffer intfPerfQuery = new StringBuffer("SELECT ManagedObject.MOID,ManagedObject.NAME as INTERFACENAME, ");
        // Copies the monitors into a set so that the two totals can be swapped for their Rx and Tx
        // parts without changing the builder's list. The set also drops duplicates, so asking for
        // both totals still yields one Rx and one Tx column group. A HashSet's order is
        // unspecified, but headers and columns are added in the same pass, so they stay in step.
        Set<String> monitorSet = new HashSet<>(builder.perfMonitorsList);

        // Total Utilization has no column of its own here; the receive and transmit traffic
        // monitors are selected in its place, since the total is computed from them.
        if(builder.perfMonitorsList.contains("Total Utilization")){
            monitorSet.add("Interface Rx Traffic");
            monitorSet.add("Interface Tx Traffic");
            monitorSet.remove("Total Utilization");
        }
        // Total Traffic is handled the same way: its Rx and Tx parts are queried instead of the
        // total itself.
        if(builder.perfMonitorsList.contains("Total Traffic")){
            monitorSet.add("Interface Rx Traffic");
            monitorSet.add("Interface Tx Traffic");
            monitorSet.remove("Total Traffic");
        }

        for (String monitorName : monitorSet) {
            // Looks up the PR_INTERFACEDETAILS column prefix for the monitor; the _MIN, _MAX and
            // _AVG suffixes below are appended to this prefix.
            String columnName = ProbeRequestConstants.INTERFACEMONITORNAMEVSCOLUMNNAME.get(monitorName);
            intfPerfQuery.append(columnName).append("_MIN");
            intfPerfQuery.append(" as \"");
            intfPerfQuery.append(monitorName);
            intfPerfQuery.append("_min\",");
            // headerList receives the quoted alias exactly as written in the SELECT.
            // monitorColumnHeaders maps the unquoted alias to the localized display name plus a
            // suffix. For example, 'Interface Rx Traffic_min' maps to the Rx display name followed
            // by ' $-$Min'.
            builder.headerList.add("\"" + monitorName + "_min" + "\"");
            builder.monitorColumnHeaders.put(monitorName+"_min", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName)) + " $-$Min");

            intfPerfQuery.append(columnName).append("_MAX");
            intfPerfQuery.append(" as \"");
            intfPerfQuery.append(monitorName);
            intfPerfQuery.append("_max\",");
            builder.headerList.add("\"" + monitorName + "_max" + "\"");
            builder.monitorColumnHeaders.put(monitorName+"_max", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName)) + " $-$Max");

            intfPerfQuery.append(columnName).append("_AVG");
            intfPerfQuery.append(" as \"");
            intfPerfQuery.append(monitorName);
            intfPerfQuery.append("_avg\",");
            builder.headerList.add("\"" + monitorName + "_avg" + "\"");
            builder.monitorColumnHeaders.put(monitorName+"_avg", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName)) + " $-$Avg");
        }

        // Every monitor column is written with a trailing comma, so these two speed columns close
        // the select list. With an empty monitor set, the list is just MOID, name and the two
        // speeds.
        intfPerfQuery.append("SnmpInterface.IFSPEEDIN,SnmpInterface.IFSPEEDOUT FROM ");
        intfPerfQuery.append("PR_INTERFACEDETAILS");
        intfPerfQuery.append(" INNER JOIN ManagedObject ON ManagedObject.MOID = ");
        intfPerfQuery.append("PR_INTERFACEDETAILS");
        // SnmpInterface is joined by interface name to supply IFSPEEDIN and IFSPEEDOUT.
        intfPerfQuery.append(".MOID INNER JOIN SnmpInterface ON SnmpInterface.NAME = ManagedObject.NAME ");
        // This is the only '?' this method writes. Its value and type are appended to stmtValues
        // and stmtTypes right here, so they keep the same position as the marker.
        intfPerfQuery.append(" WHERE REQUESTID = ? ");
        builder.stmtValues.add(Long.valueOf(builder.onDemandRequestId));
        builder.stmtTypes.add("NUMERIC");

        // When MOIDs restrict the report, #moidToReplace# is written as literal text inside IN (
        // ). It is not a JDBC marker, so nothing is added to stmtValues for it.
        if (builder.moidAsCriteria && builder.criteriaMoid != null) {
            intfPerfQuery.append(" AND ManagedObject.MOID IN ( ");
            intfPerfQuery.append("#moidToReplace#");
            intfPerfQuery.append(" )");
        }

        return intfPerfQuery.toString();
    }

    /**
     * Builds, without running it, the scheduled interface query over the stored interface tables
     * for the report period. Each table adds an inner SELECT that, per interface, sums the average
     * column, counts samples and takes MIN and MAX. An outer SELECT over the UNION ALL divides the
     * total sum by the total count. Returns null when no tables match, when raw tables are
     * selected, or on any exception.
     */
    public String getInterfacePerformanceQuery(AdvancedReportBuilder advBuilder, ReportParams params) {
        try {
            ReportBuilder builder = new ReportBuilder();
            OpManagerUtil opmUtil = OpManagerUtil.getInstance();
            InterfaceReports intfReports = new InterfaceReports();
            // Same expansion of the two totals into Rx and Tx traffic as in the on-demand query.
            Set<String> monitorSet = new HashSet<>(advBuilder.perfMonitorsList);

            if(advBuilder.perfMonitorsList.contains("Total Utilization")){
                monitorSet.add("Interface Rx Traffic");
                monitorSet.add("Interface Tx Traffic");
                monitorSet.remove("Total Utilization");
            }
            if(advBuilder.perfMonitorsList.contains("Total Traffic")){
                monitorSet.add("Interface Rx Traffic");
                monitorSet.add("Interface Tx Traffic");
                monitorSet.remove("Total Traffic");
            }
            String rateTableName;
            String dbType = PureServerUtils.getDatabaseName();
            // The returned map is keyed by table kind, such as IfHCRaw or IfHCDaily; getTableList
            // turns it into table name lists below.
            Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, false, true);
            if (tables.isEmpty()) {
                OpManagerLogger.printLog(1, " getInterfacePerformanceQuery :  NO TABLES FOUND");
                return null;
            }

            // A range that needs the IfHCRaw tables gets no query; null is returned, as for an
            // empty table map.
            if (tables.containsKey("IfHCRaw")) {
                OpManagerLogger.printLog(1, "No Tables Exist for Interface Data for Advanced Reports ");
                return null;
            }

            // This flag is cleared before getAvlTimeWindowBlock is called on the lines below, so
            // when daily tables are used, that call receives params with the flag already off.
            if (tables.containsKey("IfHCDaily")) {
                params.addTimeWindowOrBHRule = false;
            }

            // The first call (false) gives the data tables and the second (true) the list used as
            // rate tables. The two lists are walked in parallel below, pairing the first data
            // table with the first rate table, and so on.
            List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
            List rateTables = IntfDataTableHandler.getInstance().getTableList(tables, true);
            String timeWindowToAppend = ReportUtil.getInstance().getAvlTimeWindowBlock(params, "comm.COLLECTIONTIME", dbType).toString();
            // An empty window block adds nothing; otherwise the block is ANDed onto the join
            // condition of every per-table SELECT.
            timeWindowToAppend = timeWindowToAppend.trim().equals("") ? "" : (" AND " + timeWindowToAppend);

            // This is the template for one per-table SELECT. (?) is a text marker for the monitor
            // aggregates, not a JDBC parameter, and the $ markers are filled by string
            // replacement. COUNTT counts the joined samples per interface, so the outer query can
            // turn the per-table sums into an overall average.
            String initQuery = "select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, count(comm.ID) COUNTT, (?) ipa.PARENTNODE DEVICENAME , si.IFSPEED as IFSPEED, si.IFSPEEDIN as IFSPEEDIN, si.IFSPEEDOUT as IFSPEEDOUT "
                    + "from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME"
                    + " and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' " + timeWindowToAppend + " ";
            StringBuffer toAddinTempQuery = new StringBuffer();
            String monitorName2 = null;
            StringBuffer monitorNames = new StringBuffer("");
            // For each monitor, three inner aggregates go into monitorNames and three outer
            // expressions into toAddinTempQuery. The outer expressions refer to the inner columns
            // by their quoted aliases, so the two must match exactly.
            for (Object monitorName1 : monitorSet) {
                monitorName2 = (String) monitorName1;
                // constructInterfaceParams supplies the avgColumn, minColumn and maxColumn
                // expressions for the report that REPORT_NAME lists under this monitor.
                InterfaceReports.InterfaceReportParams intfParams = builder.constructInterfaceParams(intfReports, ReportBuilder.REPORT_NAME.get(monitorName2));

                // Octet columns are wrapped in cast(... as numeric) so that SUM and the later
                // division work on numeric values; other columns are left unchanged.
                if (intfParams.avgColumn.contains("INOCTETS") || intfParams.avgColumn.contains("OUTOCTETS")) {
                    intfParams.avgColumn = intfParams.avgColumn.replace("INOCTETS", "cast(INOCTETS as numeric)");
                    intfParams.avgColumn = intfParams.avgColumn.replace("OUTOCTETS", "cast(OUTOCTETS as numeric)");
                }

                // The same cast is applied to the _MAX octet columns that go into MAX.
                if (intfParams.maxColumn.contains("INOCTETS_MAX") || intfParams.maxColumn.contains("OUTOCTETS_MAX")) {
                    intfParams.maxColumn = intfParams.maxColumn.replace("INOCTETS_MAX", "cast(INOCTETS_MAX as numeric)");
                    intfParams.maxColumn = intfParams.maxColumn.replace("OUTOCTETS_MAX", "cast(OUTOCTETS_MAX as numeric)");
                }

                // SUM rather than AVG: keeping the total lets sums from different tables be added
                // and then divided by their combined COUNTT.
                monitorNames.append(" SUM ( ");
                monitorNames.append(intfParams.avgColumn);
                monitorNames.append(" ) ");
                monitorNames.append(" as \"");
                monitorNames.append(monitorName1);
                monitorNames.append("_avg");
                monitorNames.append("\" ");
                monitorNames.append(", ");
                // The header and the column-to-label entry are added alongside the column, so
                // headerList follows the select order.
                advBuilder.headerList.add("\"" + monitorName1 + "_avg" + "\"");
                advBuilder.monitorColumnHeaders.put(monitorName1+"_avg", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName2)) + " $-$Avg");

                monitorNames.append(" MIN ( ");
                monitorNames.append(intfParams.minColumn);
                monitorNames.append(" ) ");
                monitorNames.append(" as \"");
                monitorNames.append(monitorName1);
                monitorNames.append("_min");
                monitorNames.append("\" ");
                monitorNames.append(",");
                advBuilder.headerList.add("\"" + monitorName1 + "_min" + "\"");
                advBuilder.monitorColumnHeaders.put(monitorName1+"_min", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName2)) + " $-$Min");

                monitorNames.append(" MAX ( ");
                monitorNames.append(intfParams.maxColumn);
                monitorNames.append(" ) ");
                monitorNames.append(" as \"");
                monitorNames.append(monitorName1);
                monitorNames.append("_max");

                monitorNames.append("\" ");
                monitorNames.append(",");
                advBuilder.headerList.add("\"" + monitorName1 + "_max" + "\"");
                advBuilder.monitorColumnHeaders.put(monitorName1+"_max", NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName2)) + " $-$Max");

                // The outer average is the sum of the per-table sums divided by the sum of the
                // per-table counts, rounded to two places. For example, sum 300 over 3 samples in
                // one table and 600 over 2 in another give 900/5 = 180, not the 200 that averaging
                // 100 and 300 would give.
                toAddinTempQuery.append(" round( sum( ");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_avg");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(" ) /sum(COUNTT), 2 ) ");
                toAddinTempQuery.append(" as \"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_avg\" ,");

                // On MSSQL, the min and max are rounded directly. The other branch casts to
                // numeric for round and then back to double precision, so the column stays a
                // floating value.
                if (dbType.equals("MSSQL")) {
                    toAddinTempQuery.append("round(min(\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_min\"), 2) as ");
                    toAddinTempQuery.append("\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_min\" ,");

                    toAddinTempQuery.append("round(max(\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_max\"), 2) as ");
                    toAddinTempQuery.append("\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_max\" ,");
                } else {
                    toAddinTempQuery.append("cast(round(cast(min(\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_min\") as numeric), 2) as double precision) as ");
                    toAddinTempQuery.append("\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_min\" ,");

                    toAddinTempQuery.append("cast(round(cast(max(\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_max\") as numeric), 2) as double precision) as ");
                    toAddinTempQuery.append("\"");
                    toAddinTempQuery.append(monitorName1);
                    toAddinTempQuery.append("_max\" ,");
                }

            }

            // The monitor aggregates replace the (?) marker. Each one ends with a comma, which is
            // why ipa.PARENTNODE follows the marker directly in the template.
            initQuery = initQuery.replace("(?)", monitorNames.toString());
            StringBuffer queryBuf = new StringBuffer();

            // The timestamps are filled in once, before the template is copied per table, so every
            // union member filters on the same range.
            queryBuf.append(insertTimeStamp(initQuery, params.time.startTime, params.time.endTime));
            // This inner join keeps only interfaces whose parent node has a row in
            // OpManagerObject.
            queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME ");
            // #moidToReplace# stays as literal text inside IN ( ), and no parameter is recorded
            // for it.
            if (advBuilder.moidAsCriteria && advBuilder.criteriaMoid != null) {
                queryBuf.append("where mo.MOID IN ( ");
                queryBuf.append("#moidToReplace#");
                queryBuf.append(" )");
            }
            // Grouping by interface and its speeds gives one inner row per interface per table.
            queryBuf.append(" group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE,si.IFSPEED,si.IFSPEEDIN,si.IFSPEEDOUT ");
            String rateTableCalc = queryBuf.toString();
            String unionSelQuery = rateTableCalc;
            // Both iterators advance together. next() is called once before the loop for the first
            // pair, so each list needs at least one entry, and extra entries in the longer list
            // are never used.
            Iterator iter = tableNamesList.iterator();
            Iterator it = rateTables.iterator();
            StringBuffer unionQueryBuf = new StringBuffer();
            unionQueryBuf.append("(");
            // $tableName is replaced only in the new copy, while $rateTableName is replaced across
            // the whole buffer. Earlier members already had their markers filled, so only the new
            // member changes.
            unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", iter.next().toString()));
            String unionStr = unionQueryBuf.toString();
            unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", it.next().toString());
            unionQueryBuf = new StringBuffer(unionStr);
            // For example, with tables A and B the result is (select ... A ...) UNION ALL (select
            // ... B ...).
            while (iter.hasNext() && it.hasNext()) {
                rateTableName = (String) it.next();
                String tableName = (String) iter.next();
                unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", tableName));
                unionStr = unionQueryBuf.toString();
                unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", rateTableName);
                unionQueryBuf = new StringBuffer(unionStr);
            }
            unionQueryBuf.append(")");
            String unionQuery = unionQueryBuf.toString();

            // The outer SELECT joins the union, aliased temp, to ManagedObject on the parent
            // device name to get the device display name. It regroups by interface so that rows
            // from different tables merge into one.
            String intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, " + toAddinTempQuery.toString()
                    + " mo.NAME, temp.NAME as INTERFACENAME, temp.IFSPEED as IFSPEED, temp.IFSPEEDIN as IFSPEEDIN, temp.IFSPEEDOUT as IFSPEEDOUT "
                    + "from ";
            String finalQry = intfTempTableSelQuery + "(" + unionQuery + ") as temp, ManagedObject mo "
                    + "where mo.NAME=temp.DEVICENAME "
                    + "group by mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.NAME,temp.IFSPEED,temp.IFSPEEDIN,temp.IFSPEEDOUT ";
            return finalQry;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the same two-level query as getInterfacePerformanceQuery, with uppercase _AVG, _MIN
     * and _MAX aliases and a bound MOID filter, then runs it. It returns a map from interface name
     * to a map of display header to value, computing any requested totals in Java from the Rx and
     * Tx columns. It returns an empty map when no tables match; after a query failure it returns
     * the rows read so far.
     */
    protected Map getinterfaceReportData(List selectedInterfacesList, List monitorsList, ReportParams params) {
        ReportBuilder builder = new ReportBuilder();
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        InterfaceReports intfReports = new InterfaceReports();
        String view = "interface";
        Set<String> monitorSet = new HashSet<>(monitorsList);
        if(monitorsList.contains("Total Utilization")){
            monitorSet.add("Interface Rx Traffic");
            monitorSet.add("Interface Tx Traffic");
            monitorSet.remove("Total Utilization");
        }
        if(monitorsList.contains("Total Traffic")){
            monitorSet.add("Interface Rx Traffic");
            monitorSet.add("Interface Tx Traffic");
            monitorSet.remove("Total Traffic");
        }
        String rateTableName;
        String dbType = PureServerUtils.getDatabaseName();
        // Unlike getInterfacePerformanceQuery, this method does not reject raw tables and leaves
        // addTimeWindowOrBHRule unchanged.
        Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, false, true);
        HashMap intfMap = new HashMap();
        // The map returned here is the same object later filled with rows, so every path returns a
        // non-null map.
        if (tables.isEmpty()) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData :  NO TABLES FOUND");
            return intfMap;
        }
        List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
        List rateTables = IntfDataTableHandler.getInstance().getTableList(tables, true);
        String timeWindowToAppend = ReportUtil.getInstance().getAvlTimeWindowBlock(params, "comm.COLLECTIONTIME", dbType).toString();
        timeWindowToAppend = timeWindowToAppend.trim().equals("") ? "" : (" AND " + timeWindowToAppend);
        // Same per-table template as getInterfacePerformanceQuery; (?) and the $ markers are
        // filled by text replacement.
        String initQuery = "select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, count(comm.ID) COUNTT, (?) ipa.PARENTNODE DEVICENAME , si.IFSPEED as IFSPEED, si.IFSPEEDIN as IFSPEEDIN, si.IFSPEEDOUT as IFSPEEDOUT from SnmpInterface si "
                + "INNER JOIN ManagedObject mo ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME"
                + " and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime' " + timeWindowToAppend + " ";
        StringBuffer toAddinTempQuery = new StringBuffer();
        String monitorName2 = null;
        StringBuffer monitorNames = new StringBuffer("");
        for (Object monitorName1 : monitorSet) {
            monitorName2 = (String) monitorName1;
            InterfaceReports.InterfaceReportParams intfParams = builder.constructInterfaceParams(intfReports, ReportBuilder.REPORT_NAME.get(monitorName2));
            if (intfParams.avgColumn.contains("INOCTETS") || intfParams.avgColumn.contains("OUTOCTETS")) {
                intfParams.avgColumn = intfParams.avgColumn.replace("INOCTETS", "cast(INOCTETS as numeric)");
                intfParams.avgColumn = intfParams.avgColumn.replace("OUTOCTETS", "cast(OUTOCTETS as numeric)");
            }
            if (intfParams.maxColumn.contains("INOCTETS_MAX") || intfParams.maxColumn.contains("OUTOCTETS_MAX")) {
                intfParams.maxColumn = intfParams.maxColumn.replace("INOCTETS_MAX", "cast(INOCTETS_MAX as numeric)");
                intfParams.maxColumn = intfParams.maxColumn.replace("OUTOCTETS_MAX", "cast(OUTOCTETS_MAX as numeric)");
            }
            monitorNames.append(" SUM ( ");
            monitorNames.append(intfParams.avgColumn);
            monitorNames.append(" ) ");
            monitorNames.append(" as \"");
            monitorNames.append(monitorName1);
            monitorNames.append("_AVG");
            monitorNames.append("\" ");
            monitorNames.append(", ");

            monitorNames.append(" MIN ( ");
            monitorNames.append(intfParams.minColumn);
            monitorNames.append(" ) ");
            monitorNames.append(" as \"");
            monitorNames.append(monitorName1);
            monitorNames.append("_MIN");
            monitorNames.append("\" ");
            monitorNames.append(",");

            monitorNames.append(" MAX ( ");
            monitorNames.append(intfParams.maxColumn);
            monitorNames.append(" ) ");
            monitorNames.append(" as \"");
            monitorNames.append(monitorName1);
            monitorNames.append("_MAX");

            monitorNames.append("\" ");
            monitorNames.append(",");

            // The outer aliases reuse the uppercase _AVG, _MIN and _MAX names, which the result
            // loop reads back by name.
            toAddinTempQuery.append(" round( sum( ");
            toAddinTempQuery.append("\"");
            toAddinTempQuery.append(monitorName1);
            toAddinTempQuery.append("_AVG");
            toAddinTempQuery.append("\"");
            toAddinTempQuery.append(" ) /sum(COUNTT), 2 ) ");
            toAddinTempQuery.append(" as \"");
            toAddinTempQuery.append(monitorName1);
            toAddinTempQuery.append("_AVG\" ,");

            if (dbType.equals("MSSQL")) {
                toAddinTempQuery.append("round(min(\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MIN\"), 2) as ");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MIN\" ,");

                toAddinTempQuery.append("round(max(\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MAX\"), 2) as ");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MAX\" ,");
            } else {

                toAddinTempQuery.append("cast(round(cast(min(\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MIN\") as numeric), 2) as double precision) as ");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MIN\" ,");

                toAddinTempQuery.append("cast(round(cast(max(\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MAX\") as numeric), 2) as double precision) as ");
                toAddinTempQuery.append("\"");
                toAddinTempQuery.append(monitorName1);
                toAddinTempQuery.append("_MAX\" ,");
            }

        }
        initQuery = initQuery.replace("(?)", monitorNames.toString());
        StringBuffer intfQueryBuf = new StringBuffer();
        // With IGNORE_ADVREP_LIMIT set to "true", the MOID filter is the SQL text stored under
        // innerQueryForAdvRepInterface in parameterMap. Otherwise it is one '?' per selected
        // interface; three interfaces, for example, give ?,?,?.
        String isIgnoreLimt = NmsUtil.getParameter("IGNORE_ADVREP_LIMIT");
        if ("true".equals(isIgnoreLimt)) {
            if (params.parameterMap.containsKey("innerQueryForAdvRepInterface")) {
                intfQueryBuf = new StringBuffer(params.parameterMap.get("innerQueryForAdvRepInterface").toString());
            }
        } else {
            for (int i = 0; i < selectedInterfacesList.size(); i++) {
                if (i < selectedInterfacesList.size() - 1) {
                    intfQueryBuf.append("?,");
                } else {
                    intfQueryBuf.append("?");
                }
            }
        }
        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append(insertTimeStamp(initQuery, params.time.startTime, params.time.endTime));
        // The MOID filter sits inside the per-table template, so every union member repeats it,
        // and its markers must be bound once per table.
        queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME where mo.MOID IN (");
        queryBuf.append(intfQueryBuf);
        queryBuf.append(")");
        queryBuf.append(" group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE,si.IFSPEED,si.IFSPEEDIN,si.IFSPEEDOUT ");
        String rateTableCalc = queryBuf.toString();
        String unionSelQuery = rateTableCalc;
        Iterator iter = tableNamesList.iterator();
        Iterator it = rateTables.iterator();
        StringBuffer unionQueryBuf = new StringBuffer();
        unionQueryBuf.append("(");
        unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", iter.next().toString()));
        String unionStr = unionQueryBuf.toString();
        unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", it.next().toString());
        unionQueryBuf = new StringBuffer(unionStr);
        while (iter.hasNext() && it.hasNext()) {
            rateTableName = (String) it.next();
            String tableName = (String) iter.next();
            unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery, "\\$tableName", tableName));
            unionStr = unionQueryBuf.toString();
            unionStr = opmUtil.findAndReplaceAll(unionStr, "\\$rateTableName", rateTableName);
            unionQueryBuf = new StringBuffer(unionStr);
        }
        unionQueryBuf.append(")");
        String unionQuery = unionQueryBuf.toString();
        String intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, " + toAddinTempQuery.toString()
                + " mo.NAME, temp.NAME as INTERFACENAME, temp.IFSPEED as IFSPEED, temp.IFSPEEDIN as IFSPEEDIN, temp.IFSPEEDOUT as IFSPEEDOUT "
                + "from ";
        String finalQry = intfTempTableSelQuery + "(" + unionQuery + ") as temp, ManagedObject mo "
                + "where mo.NAME=temp.DEVICENAME "
                + "group by mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.NAME,temp.IFSPEED,temp.IFSPEEDIN,temp.IFSPEEDOUT ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        OpManagerLogger.printLog(1, "Intf Perf Data Query is : " + finalQry);
        try {
            // Binding walks the data table list once per union member, with count numbering the
            // members from 1.
            ps = ConnectionPool.getInstance().getPreparedStatement(finalQry);
            int index = 1;
            int count = 0;
            Iterator tempIter = tableNamesList.iterator();
            while (tempIter.hasNext()) {
                count++;
                tempIter.next();
                // In the ignore-limit case, AdvancedReportsUtil binds the stored inner query's
                // markers for the member given by count. Otherwise each MOID is parsed as a long
                // and bound in order, and index keeps rising across tables. Two tables and MOIDs 5
                // and 9 bind 5, 9, 5, 9 at positions 1 to 4.
                if ("true".equals(isIgnoreLimt) && params.parameterMap.containsKey("advRepUtilRef")) { //No I18N
                    AdvancedReportsUtil util = (AdvancedReportsUtil) params.parameterMap.get("advRepUtilRef");
                    util.setPreparedStatementValues(ps, count);
                } else {
                    for (Object intfname : selectedInterfacesList) {
                        ps.setLong(index++, Long.parseLong(intfname.toString()));
                    }
                }
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                // Rows are keyed by interface name; a repeated name replaces the earlier row's
                // map.
                String interfaceMoName = rs.getString("INTERFACENAME");
                Map monitorsDataMap = new HashMap();
                // A null speed column counts as zero. new BigDecimal throws on a non-numeric speed
                // column, which ends the whole loop in the catch below and returns only the rows
                // read so far.
                String inSpeedStr = rs.getString("IFSPEEDIN");
                String outSpeedStr = rs.getString("IFSPEEDOUT");
                BigDecimal inspeed = inSpeedStr != null ? new BigDecimal(inSpeedStr) : BigDecimal.ZERO;
                BigDecimal outspeed = outSpeedStr != null ? new BigDecimal(outSpeedStr) : BigDecimal.ZERO;

                // Walks the requested monitors, not the expanded set, so each total is built from
                // the Rx and Tx columns that were selected in its place.
                for (Object monitorName1 : monitorsList) {
                    if (monitorName1.toString().equals("Total Utilization")) {
                        // Total Utilization is the receive percentage plus the transmit
                        // percentage: average traffic times 100 divided by the speed, to two
                        // places with HALF_EVEN rounding. For example, Rx 5000 at IFSPEEDIN 100000
                        // gives 5.00, and Tx 2000 at IFSPEEDOUT 40000 gives 5.00, for a total of
                        // 10.00. A zero speed makes that direction count as 0.
                        BigDecimal interface_rx_traffic = new BigDecimal(rs.getString("Interface Rx Traffic_AVG"));
                        BigDecimal interface_tx_traffic = new BigDecimal(rs.getString("Interface Tx Traffic_AVG"));
                        BigDecimal p1 = (interface_rx_traffic.multiply(BigDecimal.TEN)).multiply(BigDecimal.TEN);
                        if (inspeed.compareTo(BigDecimal.ZERO) != 0) {
                            p1 = p1.divide(inspeed, 2, RoundingMode.HALF_EVEN);
                        } else {
                            p1 = BigDecimal.ZERO;
                        }
                        BigDecimal p2 = (interface_tx_traffic.multiply(BigDecimal.TEN)).multiply(BigDecimal.TEN);
                        if (outspeed.compareTo(BigDecimal.ZERO) != 0) {
                            p2 = p2.divide(outspeed, 2, RoundingMode.HALF_EVEN);
                        } else {
                            p2 = BigDecimal.ZERO;
                        }
                        BigDecimal totalUtil = p1.add(p2);
                        // Only one value is stored for utilization, under the bare display name
                        // with no Avg, Min or Max suffix, and as a BigDecimal rather than
                        // formatted text.
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString())), totalUtil);
                        continue;
                    }else if (monitorName1.toString().equals("Total Traffic")){
                        // Total Traffic adds Rx and Tx for each statistic, so its Min is the sum
                        // of two minimums that may come from different samples. getDouble reads a
                        // NULL column as 0.
                        String totalTraffic_avg = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_AVG") + rs.getDouble("Interface Tx Traffic_AVG"));
                        String totalTraffic_min = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MIN") + rs.getDouble("Interface Tx Traffic_MIN"));
                        String totalTraffic_max = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MAX") + rs.getDouble("Interface Tx Traffic_MAX"));
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Avg", totalTraffic_avg);
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Min", totalTraffic_min);
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Max", totalTraffic_max);
                    }else {
                        // Other monitors are read by their uppercase aliases, formatted with
                        // getGraphDecimalFormat and stored under the display name plus ' $-$Avg',
                        // ' $-$Min' or ' $-$Max'.
                        String min = ReportUtil.getGraphDecimalFormat(rs.getDouble((monitorName1.toString() + "_MIN")));
                        String max = ReportUtil.getGraphDecimalFormat(rs.getDouble((monitorName1.toString() + "_MAX")));
                        String avg = ReportUtil.getGraphDecimalFormat(rs.getDouble((monitorName1.toString()) + "_AVG"));

                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Avg", avg);
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Min", min);
                        monitorsDataMap.put(NmsUtil.GetString(AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.get(monitorName1.toString()))+" $-$Max", max);
                    }
                }
                intfMap.put(interfaceMoName, monitorsDataMap);
            }
        } catch (Exception e) {
            // Errors are logged and the partly filled map is still returned; the finally block
            // closes the result set and statement either way.
            OpManagerLogger.printLog(1, "Exception occured while executing interface Perf Data Query , Message : " + e.getMessage());
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return intfMap;
    }

    /**
     * Runs the availability query for URL monitors (type "1") or services (type "2") and merges
     * each row into toRet under monitor name, then parent name. monitorNames lists the per-row
     * columns: durations are rendered with convertSecondsToReadableFormat, and 'Availability',
     * when present, is copied as returned. getAvailabilityQuery removes 'Availability' from the
     * list, and this method adds it back at the end.
     */
    public void getAvailabilityReportData(List list, Map toRet, ReportParams rparams, String type, List monitorNames) {
        boolean isAvailExists = false;
        if (monitorNames.contains("Availability")) {
            isAvailExists = true;
        }
        TimeObject tObj = new TimeObject();
        // Ranges that start longer ago than the interval from getCleanupInterval(2) read the daily
        // table, unless a time window is set; all other ranges read the hourly table.
        long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
        long timeDiff = System.currentTimeMillis() - rparams.time.startTime;

        if (timeDiff > HOURLY_CLEANUPINTERVAL && !rparams.time.timeWindow) {
            tObj.tableName = "ElementAvailabilityDaily";
        } else {
            tObj.tableName = "ElementAvailabilityHourly";
        }

        // getAvailabilityQuery writes one union member per entry in this list, and the binding
        // loop below walks the same list.
        tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(rparams.time.startTime, rparams.time.endTime, tObj.tableName);
        // This call must come before the column loop below: it removes 'Availability' from
        // monitorNames, and the loop would otherwise read that column as a duration.
        String query = getAvailabilityQuery(list, tObj, rparams, type, monitorNames);
        OpManagerLogger.printLog(1, "Advanced Reports availability query is : \n" + query);

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 0;
            List tablesList = tObj.tablesList;
            Iterator it = tablesList.iterator();
            // Each union member has one '?' per name in list, so the names are bound once per
            // table in the same order. index is incremented before use, so the first position is
            // 1.
            while(it.hasNext()) {
                for (Object devname : list) {
                    index++;
                    ps.setString(index, devname.toString());
                }
                it.next();
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            String deviceDisplayName;
            String monitorDisplayName;
            while (rs.next()) {
                Map dataMap = new HashMap();
                deviceDisplayName = rs.getString("devicename");
                monitorDisplayName = rs.getString("moname");
                String parentmoname = rs.getString("parentmoname");
                if (isAvailExists) {
                    dataMap.put("Availability", rs.getObject("Availability"));
                }
                for(Object monitorName : monitorNames) {
                    // getLong reads a NULL column as 0, which is then shown as '0 seconds'.
                    Long monitorValue = rs.getLong(monitorName.toString());
                    dataMap.put( monitorName.toString(), convertSecondsToReadableFormat(monitorValue));
                }
                dataMap.put("deviceDisplayName", deviceDisplayName);

                // Rows are merged under the monitor's MO name and then its parent's MO name, so
                // other report data for the same pair ends up in the same inner map.
                setIntoDataMap(toRet, monitorDisplayName, parentmoname, dataMap);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception occured while executing Availability query for Advanced Reports , Message : " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // Puts 'Availability' back, at the end of the list, because getAvailabilityQuery removed
        // it; its position in the list may change.
        if(isAvailExists){
            monitorNames.add("Availability");
        }
    }

    /**
     * Merges a row into a two-level map of outerKey to innerKey to data. An existing inner map is
     * filled with putAll, so a later call for the same keys adds or overwrites fields instead of
     * replacing the map. For example, {Availability=98} and a later {responseTime=12.5} for the
     * same monitor and parent end up in one map.
     */
    private void setIntoDataMap(Map dataMap, String outerKey, String innerKey, Map data) {
        if (dataMap.containsKey(outerKey)) {
            Map innerMap = (Map) dataMap.get(outerKey);
            if (innerMap.containsKey(innerKey)) {
                ((Map) innerMap.get(innerKey)).putAll(data);
            } else {
                innerMap.put(innerKey, data);
            }
        } else {
            Map innerMap = new HashMap();
            innerMap.put(innerKey, data);
            dataMap.put(outerKey, innerMap);
        }

    }

    /**
     * Builds the availability query. Per table, a subquery lists the monitors with their parent
     * device and joins them to the availability table on ELEMENTID and the time range, limited to
     * names given as '?' markers. The members are joined with UNION ALL and grouped by monitor.
     * Returns null for a type other than "1" or "2".
     */
    private String getAvailabilityQuery(List list, TimeObject tObj, ReportParams rparams, String type, List availabilityList) {
        StringBuffer sb = new StringBuffer();
        String qry;
        String prefix = "";
        String availabilityStringForPrefix = "";
        String availabilityStringForQuery = "";
        StringBuffer monitorsToAppendInPrefix = new StringBuffer("");
        StringBuffer monitorsToAppendInQuery = new StringBuffer("");

        // Availability is computed per sample as the share of time not down, as a whole-number
        // percentage, then averaged. Down counters of 60 with UPTIME 3540 give 1 - 60/3600.0001 ≈
        // 0.9833, so val is 98. The *1.0 forces non-integer division, and .0001 keeps the divisor
        // above zero, giving 100 when all counters are 0.
        if (availabilityList != null && availabilityList.contains("Availability")) {
            availabilityStringForPrefix = " ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 0) as val, ";
            availabilityStringForQuery = " ROUND(avg(val),0) as Availability, ";
            // Removed from the caller's list so that the loop below treats only the remaining
            // names as columns to sum.
            availabilityList.remove("Availability");
        }

        // Each remaining name is used directly as a column name: listed in the per-table SELECT
        // and summed under the same alias in the outer one.
        for (Object monitorName : availabilityList) {
            monitorsToAppendInPrefix.append(monitorName.toString());
            monitorsToAppendInPrefix.append(" , ");
            monitorsToAppendInQuery.append("SUM (");
            monitorsToAppendInQuery.append(monitorName.toString());
            monitorsToAppendInQuery.append(") AS ");
            monitorsToAppendInQuery.append(monitorName.toString());
            monitorsToAppendInQuery.append(" , ");
        }
        monitorsToAppendInPrefix.append(availabilityStringForPrefix);
        monitorsToAppendInQuery.append(availabilityStringForQuery);
        sb.append(" select monitorname, devicename, moname, ");
        sb.append(monitorsToAppendInQuery);
        sb.append(" parentmoname from ( ");
        // Type "2" takes ManagedObject rows of class InetService, joined to their parent object
        // for the device display name.
        if (type.equals("2")) {
            prefix = "select monitorname, devicename,eId, COLLECTIONTIME , " + monitorsToAppendInPrefix
                    + " moname,parentmoname from ( "
                    + "select temp1.moname as moname, eId, monitorname, managedobject.displayname as devicename, parentmoname from ( "
                    + "select managedobject.type as monitorname, managedobject.name as moname, managedobject.parentkey as parentmoname, managedobject.moid as eId " //No I18N
                    + "from ManagedObject where classname='InetService' ) as temp1 "
                    + "inner join managedobject on managedobject.name = temp1.parentmoname ) as temp2 inner join ";
        } else if (type.equals("1")) {
            // Type "1" takes URL monitors from urlobject. The left join keeps a monitor whose
            // parent object has no row, with a null device name.
            prefix = "select temp2.devicename,temp2.eId,COLLECTIONTIME, temp2.urlmonitor as monitorname, " + monitorsToAppendInPrefix
                    + " temp2.moname,parentmoname from ( "
                    + "select managedobject.displayname as devicename , temp1.moid as eId, temp1.moname as moname, temp1.displayname as urlmonitor,parentmoname from ( "
                    + "select moid,type,parentkey as parentmoname,displayname,managedobject.name as moName from urlobject inner join managedobject on managedobject.name = urlobject.name"
                    + " ) as temp1 left join managedobject on managedobject.name=temp1.parentmoname ) as temp2 inner join ";
        } else {
            return null;
        }
        List tablesList = tObj.tablesList;
        Iterator it = tablesList.iterator();
        String dbType = PureServerUtils.getDatabaseName();
        // The window block, when not empty, is ANDed onto each member's join condition.
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(rparams, "COLLECTIONTIME", dbType);
        boolean isFirst = true;
        while (it.hasNext()) {
            if (!isFirst) {
                sb.append(" UNION ALL ");
            }
            sb.append(prefix);
            sb.append(it.next());
            // The range excludes startTime and includes endTime.
            sb.append(" ON ELEMENTID=temp2.eId AND COLLECTIONTIME > '");
            sb.append(new OpManagerTimeStamp(rparams.time.startTime));
            sb.append("' AND COLLECTIONTIME <= '");
            sb.append(new OpManagerTimeStamp(rparams.time.endTime));
            sb.append("'");
            if (timeWindowBlock.length() > 0) {
                sb.append(" AND ").append(timeWindowBlock);
            }
            // One '?' per name in list, repeated in each member; getAvailabilityReportData binds
            // them in this same order.
            sb.append(" WHERE moname IN (");
            for (int i = 0; i < list.size(); i++) {
                if (i < list.size() - 1) {
                    sb.append("?,");
                } else {
                    sb.append("?");
                }
            }
            sb.append(")");
            isFirst = false;
        }
        // Sums and averages run over all union members together, giving one row per monitor and
        // parent, ordered by monitor name.
        sb.append(") as temp3 group by monitorname, devicename, moname,parentmoname order by monitorname ");
        qry = sb.toString();
        return qry;
    }

    /**
     * Splits a count of seconds into days, hours, minutes and seconds, starting from the largest
     * unit needed; null gives null. For example, 45 gives '45 seconds', 125 gives '2 minutes 5
     * seconds', and 3725 gives '1 hours 2 minutes 5 seconds'. 90061 gives '1 days 1 hours 1
     * minutes 1 seconds'. Unit names stay plural, and negative values take the first branch.
     */
    public static String convertSecondsToReadableFormat(Long valueInSeconds) {
        if (valueInSeconds != null) {
            if (valueInSeconds < 60) {
                return valueInSeconds + " seconds";
            } else if (valueInSeconds < 3600) {
                return (valueInSeconds / 60) + " minutes " + (valueInSeconds % 60) + " seconds";
            } else if (valueInSeconds < 86400) {
                long hour = valueInSeconds / 3600;
                long totalSec = valueInSeconds % 3600;
                long minutes = totalSec / 60;
                long seconds = totalSec % 60;
                return hour + " hours " + minutes + " minutes " + seconds + " seconds";
            } else {
                long days = valueInSeconds / 86400;
                long totalSec = (valueInSeconds % 86400);
                long hour = totalSec / 3600;
                long secRemain = totalSec % 3600;
                long minutes = secRemain / 60;
                long seconds = secRemain % 60;
                return days + " days " + hour + " hours " + minutes + " minutes " + seconds + " seconds";
            }
        } else {
            return null;
        }
    }

    /**
     * Runs the response time query for URL monitors (type "1") or services (type "2") over the
     * tables covering the range. Each row is merged into toRet under monitor and parent name, with
     * deviceDisplayName and responseTime. Returns without changes when no tables match; query
     * failures are logged.
     */
    public void getResponseTimeReportData(List list, Map<String, Map<String, String>> toRet, ReportParams rparams, String type) {
        List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow, true);
        if (tableList.isEmpty()) {
            return;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = getQueryForPacketLossAndResponseTime(list, rparams, tableList, type);
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 0;
            Iterator it = tableList.iterator();
            // Each union member carries one '?' per name in list, so the names are bound once per
            // table, starting at position 1.
            while (it.hasNext()) {
                for (Object devname : list) {
                    index++;
                    ps.setString(index, devname.toString());
                }
                it.next();
            }
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while (rs.next()) {
                String monitorMoName = rs.getString("monitorMoName");
                // val is the query's rounded average, stored as the driver returns it.
                Object responseTime = rs.getObject("val");
                String deviceDisplayName = rs.getString("deviceDisplayName");
                String parentMoName = rs.getString("parentMoName");
                Map dataMap = new HashMap();
                dataMap.put("deviceDisplayName", deviceDisplayName);

                dataMap.put("responseTime", responseTime);
                setIntoDataMap((Map) toRet, monitorMoName, parentMoName, dataMap);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Exception occured while executing advanced reports packet loss query , Message : " + ex.getMessage(), ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Writes one grouped SELECT per table that averages VAL per monitor, filtered by timeBlock and
     * the '?' name list, then averages again per monitor in the outer query. The outer average
     * counts each table's result once, so tables with 10 and 20 give 15 whatever their sample
     * counts. Returns null for a type other than "1" or "2".
     */
    private String getQueryForPacketLossAndResponseTime(List list, ReportParams rparams, List tableList, String type) {
        StringBuffer sb = new StringBuffer();
        Iterator it = tableList.iterator();
        // The first table is taken here, so the list must not be empty; getResponseTimeReportData
        // checks this before calling.
        String tableName = (String) it.next();
        String timeBlock = ReportUtil.getTimeBlock(rparams);
        sb.append(" select monitorDisplayName,monitorMoName,ROUND(avg(val),2) as val,ManagedObject.displayname as deviceDisplayName, ManagedObject.Name as parentMoName from ( ");
        String prefix="";
        String suffix="";
        boolean isFirst = true;
        String deviceNames = "";
        // One '?' per name, such as ?,?,? for three names, placed in the shared suffix and
        // therefore repeated per table.
        for (int i = 0; i < list.size(); i++) {
            if (i < list.size() - 1) {
                deviceNames = deviceNames + "?,";
            } else {
                deviceNames = deviceNames + "?";
            }
        }
        // URL monitors: samples come from polls of policy OpManagerUrlStatusPoll, joined to the
        // monitor object through polleddata.parentobj.
        if (type.equals("1")) {

            prefix = " select managedobject.displayname as monitorDisplayName, managedobject.name as monitorMoName, ROUND(avg(VAL),2) as val, ManagedObject.parentkey as deviceMoName from ";

            suffix = " as statsd inner join polleddata on polleddata.id = statsd.pollid and polleddata.policyname = 'OpManagerUrlStatusPoll' inner join ManagedObject  on ManagedObject.name = polleddata.parentobj and managedobject.name in ( " + deviceNames + " ) and " + timeBlock + " group by  managedobject.displayname,managedobject.name,ManagedObject.parentkey  ";
        } else if (type.equals("2")) {
            // Services: samples come from polls named stat, excluding the Device and Packet_Loss
            // instances, joined on managedobject.type matching the sample's instance.
            prefix = " select managedobject.type as monitorDisplayName, managedobject.name as monitorMoName, ROUND(avg(VAL),2) as val, ManagedObject.parentkey as deviceMoName from ";
            suffix = " as statsd inner join polleddata on polleddata.id = statsd.pollid and polleddata.name='stat' and instance not in ('Device','Packet_Loss') inner join managedobject on managedobject.type = statsd.instance and managedobject.name in ( " + deviceNames + " ) and " + timeBlock + " group by managedobject.type,managedobject.name,managedobject.parentkey ";
        } else {
            return null;
        }
        // Runs once for the first table, then once per remaining table, each time writing prefix,
        // table name and the shared suffix.
        while (isFirst || it.hasNext()) {
            if (!isFirst) {
                sb.append(" UNION ALL ");
                sb.append(prefix);
                sb.append(it.next().toString());
            } else {
                sb.append(prefix);
                sb.append(tableName);
                isFirst = false;
            }
            sb.append(suffix);
        }
        // The left join on the monitor's parentkey supplies the device display name and name; a
        // monitor with no matching parent gets nulls there.
        sb.append(") as perfData left join ManagedObject on perfData.deviceMoName = ManagedObject.name  group by monitorMoName,monitorDisplayName,ManagedObject.displayname,ManagedObject.name");
        OpManagerLogger.printLog(4, "Advanced Reports Query for ResponeTime: " + sb.toString());
        return sb.toString();
    }

    /**
     * Builds, without running it, the response time query with monitor and device MOIDs. Scheduled
     * requests read the tables covering the range, filtered by the time block. On-demand requests
     * read PR_RESPONSETIMEDETAILS filtered by REQUESTID, whose value and type are appended to the
     * builder. Returns null when no tables are found or on an exception.
     */
    public String getResponseTimeQueryForURLandService(ReportParams rparams, String type, List<String> headerList, AdvancedReportBuilder builder) {
        try {
            List tableList = new ArrayList();
            if(builder.isOnDemandRequest){
                tableList.add("PR_RESPONSETIMEDETAILS");
            }else {
                tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow);
            }
            if (tableList.isEmpty()) {
                return null;
            }
            // This flag is set before getTimeBlock runs in the branches below: it is cleared when
            // the first table is a DAILY one, and getTimeBlock receives rparams with it.
            rparams.addTimeWindowOrBHRule = !(tableList.get(0).toString().contains("DAILY"));
            StringBuffer sb = new StringBuffer();
            Iterator it = tableList.iterator();
            String tableName = (String) it.next();
            sb.append(" select perfData.moid as monitorMOID,monitorDisplayName,monitorMoName,ROUND(avg(val),2) as val,ManagedObject.displayname as deviceDisplayName, ManagedObject.Name as parentMoName,ManagedObject.moid from ( ");
            String prefix = "";
            StringBuffer suffix = new StringBuffer("");
            boolean isFirst = true;
            if (type.equals("1")) {
                prefix = " select managedobject.moid,managedobject.displayname as monitorDisplayName, managedobject.name as monitorMoName, ROUND(avg(VAL),2) as val, ManagedObject.parentkey as deviceMoName from ";
                suffix.append(" as statsd inner join polleddata on polleddata.id = statsd.pollid and polleddata.policyname = 'OpManagerUrlStatusPoll' inner join ManagedObject  on ManagedObject.name = polleddata.parentobj ");
                if(!builder.isOnDemandRequest) {
                    String timeBlock = ReportUtil.getTimeBlock(rparams);
                    suffix.append(" and ").append(timeBlock);
                }else {
                    // The suffix is written once and appended once per table. On-demand requests
                    // use a single table, so one '?' matches the one stmtValues entry.
                    suffix.append(" WHERE statsd.REQUESTID = ? ");
                    builder.stmtTypes.add("NUMERIC");
                    builder.stmtValues.add(Long.valueOf(builder.onDemandRequestId));
                }
                suffix.append(" group by  managedobject.displayname,managedobject.name,ManagedObject.parentkey,managedobject.moid ");
                // This header entry is SELECT text for an outer query that aliases this result as
                // respTimeQuery, not a display label.
                headerList.add("respTimeQuery.val as response_time");
            } else if (type.equals("2")) {
                prefix = " select managedobject.moid,managedobject.type as monitorDisplayName, managedobject.name as monitorMoName, ROUND(avg(VAL),2) as val, ManagedObject.parentkey as deviceMoName from ";
                suffix.append(" as statsd inner join polleddata on polleddata.id = statsd.pollid and polleddata.name='stat' and instance not in ('Device','Packet_Loss') inner join managedobject on managedobject.type = statsd.instance ");
                if(!builder.isOnDemandRequest) {
                    String timeBlock = ReportUtil.getTimeBlock(rparams);
                    suffix.append(" and ").append(timeBlock);
                }else {
                    suffix.append(" WHERE statsd.REQUESTID = ? ");
                    builder.stmtTypes.add("NUMERIC");
                    builder.stmtValues.add(Long.valueOf(builder.onDemandRequestId));
                }
                suffix.append(" group by managedobject.type,managedobject.name,managedobject.parentkey,managedobject.moid ");
                headerList.add("respTimeQuery.val as response_time");
            }
            // Same loop as the packet loss query: the first table, then each remaining one, each
            // followed by the suffix.
            while (isFirst || it.hasNext()) {
                if (!isFirst) {
                    sb.append(" UNION ALL ");
                    sb.append(prefix);
                    sb.append(it.next().toString());
                } else {
                    sb.append(prefix);
                    sb.append(tableName);
                    isFirst = false;
                }
                sb.append(suffix);
            }
            // Grouping also by perfData.moid and ManagedObject.moid, which are both selected,
            // keeps one row per monitor and parent.
            sb.append(") as perfData left join ManagedObject on perfData.deviceMoName = ManagedObject.name  group by monitorMoName,monitorDisplayName,ManagedObject.displayname,ManagedObject.name,perfData.moid,ManagedObject.moid");
            OpManagerLogger.printLog(4, "Advanced Reports Query for ResponeTime: " + sb.toString());
            return sb.toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
