/*
 * Builds availability reports and dashboard widgets for service and process elements attached to
 * managed devices, by composing SQL over the availability table or tables picked for the requested
 * period. generateReport resolves a TimeObject and loads the report's type and optional
 * single-element filter through getAvailTypeData. It then builds a parameterised query through
 * getQuery, which dispatches to the single-table or multi-table builder, and shapes the rows into
 * either a device-grouped map or a flat list. The query builders push bind values into stmtValues
 * and stmtTypes in the same order as the placeholders they emit, so the order of their append
 * calls matters. Widgets are served from OpmanagerReportCache when an entry exists, and saveEdit
 * persists widget edits, evicts the cached widget and adds, changes or removes the stored filter
 * row.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.report.AvailabilityStatistics;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NonMOAvailReports extends AvailabilityReports {

    AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
    /**
     * Read once per instance and used to pick dialect-specific SQL: TOP versus LIMIT, the string
     * concatenation operator and the ORDER BY tail; a value other than MYSQL, MSSQL or POSTGRESQL
     * gets no ORDER BY at all.
     */
    private String dbType = PureServerUtils.getDatabaseName();
    /**
     * Shared formatter for availability percentages; the constructor caps it at two fraction
     * digits, so a database value of 99.456 is shown as 99.46.
     */
    NumberFormat nf = NumberFormat.getInstance();

    /**
     * Ten headers with a leading device-name column, used only for ranked (top or bottom) reports
     * that carry no single-element filter.
     */
    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("webclient.widget.name"), NmsUtil.GetString("webclient.devices.intftypes.up"), NmsUtil.GetString("webclient.devices.intftypes.onhold"), NmsUtil.GetString("webclient.devices.intftypes.maintenance"), NmsUtil.GetString("webclient.devices.intftypes.dependentdown"), NmsUtil.GetString("webclient.reports.tags.parentdown"), NmsUtil.GetString("webclient.widget.down"), NmsUtil.GetString("webclient.reports.tags.notmonitored"), NmsUtil.GetString("webclient.reports.tags.percentageavailability")};
    /**
     * Nine headers without the device-name column; this is the default header set for every
     * response before generateReport possibly replaces it.
     */
    private String[] localisedColumnForAll = {NmsUtil.GetString("webclient.widget.name"), NmsUtil.GetString("webclient.devices.intftypes.up"), NmsUtil.GetString("webclient.devices.intftypes.onhold"), NmsUtil.GetString("webclient.devices.intftypes.maintenance"), NmsUtil.GetString("webclient.devices.intftypes.dependentdown"), NmsUtil.GetString("webclient.reports.tags.parentdown"), NmsUtil.GetString("webclient.widget.down"), NmsUtil.GetString("webclient.reports.tags.notmonitored"), NmsUtil.GetString("webclient.reports.tags.percentageavailability")};

    public NonMOAvailReports() {
        nf.setMaximumFractionDigits(2);
    }

    @Override
    public ReportResponse generateReport(ReportParams params) {
        ReportResponse toRet = new ReportResponse();
        generateReport(params, toRet);
        return toRet;
    }

    /**
     * Fills toRet in place: time tables first, then report metadata, then query and rows. Any
     * failure, including DataNotFoundException from getQuery when the period resolves to no
     * tables, reaches the caller wrapped in a RuntimeException.
     */
    private void generateReport(ReportParams params, ReportResponse toRet) {
        TimeObject timeObj = availRepGen.constructTimeQuery(params);

        // With a time window requested, daily rows are swapped for hourly ones, so the time-window
        // condition added in getInnerQuery is evaluated against hourly rows.
        if (params.time.timeWindow) {
            if (timeObj.tableName == "ElementAvailabilityDaily") {
                timeObj = availRepGen.changeDailyToHourlyTable(timeObj);
            }
        }

        Map addtnlMap = new HashMap();
        toRet.additionalRespData = addtnlMap;
        addtnlMap.put("ResponseType", "SERVICE");
        // The resolved table names travel in the additional data; generateWidget removes them
        // again and uses them to register the widget with the cache.
        addtnlMap.put("tableNames", timeObj.tablesList);
        toRet.pageDef = "childAvailDetails";
        Statement stmt = null;
        ResultSet rs = null;

        try {

            // An unknown report id yields an empty DataObject, which leaves servAvailRow null and
            // skips the drill-down URL and availConst entries.
            DataObject availTypeDO = getAvailTypeData(params.reportID);

            Row servAvailRow = null;
            if (!availTypeDO.isEmpty()) {

                int availType = (int) availTypeDO.getRow("AvailabilityReport").get("TYPE");
                // The drill-down link carries the resolved time range so the child page shows the
                // same period.
                addtnlMap.put("childDrillDownUrl", "/reports/deviceAvailability.do?period=" + timeObj.timeRange);

                // 35 is the process monitor availability type
                if (availType == 35) {
                    // A non-null servAvailRow means the report is restricted to one element:
                    // process reports keep that filter in AddnlReportParams, while all other types
                    // keep it in ServiceAvailabilityReport.
                    servAvailRow = availTypeDO.getRow("AddnlReportParams");
                } else {
                    servAvailRow = availTypeDO.getRow("ServiceAvailabilityReport");
                }

                addtnlMap.put("availConst", availTypeDO.getRow("AvailabilityReport").get("TYPE"));
            }

            ArrayList stmtValues = new ArrayList();
            ArrayList<Integer> stmtTypes = new ArrayList();
            // getQuery fills both lists while it builds the SQL text, and ReportUtil.getResultSet
            // binds them positionally, so the lists must be empty before this call.
            rs = ReportUtil.getResultSet(getQuery(params, timeObj, availTypeDO, stmtValues, stmtTypes), stmtValues, stmtTypes);
            toRet.headers = new ArrayList<>(Arrays.asList(localisedColumnForAll));

            // Widgets always get the flat list; an unranked report (range.type 0) with no element
            // filter gets the device-grouped map; every other case gets the flat list with a page
            // chosen below.
            if (toRet instanceof WidgetResponse) {
                toRet.reportData = getTopNData(params, toRet, timeObj, rs);
            } else if (params.range.type == 0 && servAvailRow == null) {
                toRet.reportData = getData(params, toRet, timeObj, rs);
            } else {
                if (servAvailRow != null && !(toRet instanceof WidgetResponse)) {
                    toRet.pageDef = "availDetails"; //showing availability of a single service.
                    ArrayList skipCol = new ArrayList();
                    // The headers are still localisedColumnForAll at this point, so index 1 refers
                    // to that array's second entry.
                    skipCol.add(new Integer(1));
                    addtnlMap.put("SKIPHEADERS", skipCol);
                } else {
                    // Ranked reports without a filter span many devices, so the header set that
                    // includes the device name is used.
                    toRet.headers = new ArrayList<>(Arrays.asList(localisedColumnNames));
                    toRet.pageDef = "intfAvailDetails";
                }
                toRet.reportData = getTopNData(params, toRet, timeObj, rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Close failures are printed and swallowed so they cannot replace the report result or
            // the exception already thrown.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups rows by device display name in a TreeMap, so devices come out sorted by that name.
     * Each device entry holds deviceName, displayName and repList, which is a list of per-element
     * lists. Column positions follow the select list from getJoinBuf: 1 device display name, 2
     * device name, 3 element name, 4 id, 5 to 11 durations, 12 avail.
     */
    private Object getData(ReportParams params, ReportResponse resp, TimeObject timeObj, ResultSet rs) throws Exception {

        Map reportData = new TreeMap();
        List dataList = null;
        List repList = null;

        while (rs.next()) {
            String devDispName = rs.getString(1);
            // Rows are keyed only by display name, so two devices that share a display name merge
            // into one entry, and the device name of the first row seen is kept.
            Map dataForDev = (Map) reportData.get(devDispName);

            if (dataForDev == null) {
                dataForDev = new HashMap();
                repList = new ArrayList();
                dataForDev.put("repList", repList);

                reportData.put(devDispName, dataForDev);
                dataForDev.put("deviceName", rs.getString(2));
                dataForDev.put("displayName", devDispName);
            } else {
                repList = (List) dataForDev.get("repList");
            }

            dataList = new ArrayList();
            repList.add(dataList);

            String childDispName = rs.getString(3);
            dataList.add(childDispName);
            dataList.add(rs.getString(4));
            // Each duration column is multiplied by 1000 before formatting, so a stored 3600
            // reaches getCorrectFormat as 3600000.
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(5) * 1000));	// Uptime
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(6) * 1000)); //onHold
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(7) * 1000)); //Maintenance
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(8) * 1000)); //dependentUnavailable
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(9) * 1000)); //parentDown
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(10) * 1000));	// Downtime
            dataList.add(AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(11) * 1000));	// NOTMONITORED
            // The twelfth column is the avail value computed in SQL, rounded there to three places
            // and here to two.
            dataList.add(nf.format(rs.getFloat(12)));			// Availability

            if (resp instanceof WidgetResponse) {
                dataList.add(ProcessMonitorUtil.getInstance().getCompactName(childDispName, 30));// compact display name
            }
        }
        return reportData;
    }

    /**
     * An empty table list means no data exists for the period and is reported as
     * DataNotFoundException. One table lets the inner select compute avail directly, while several
     * tables must be unioned and summed again before avail can be computed.
     */
    private String getQuery(ReportParams params, TimeObject timeObj, DataObject availTypeDO, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws Exception {

        List tableList = timeObj.tablesList;
        if (tableList.isEmpty()) {
            throw new DataNotFoundException();
        }

        if (tableList.size() == 1) {
            return getSingleTableQuery(params, timeObj, availTypeDO, stmtValues, stmtTypes);
        } else {
            return getMultipleTableQuery(params, timeObj, availTypeDO, stmtValues, stmtTypes);
        }
    }

    /**
     * Produces one map per row in the order the SQL returns them, so ranking and truncation come
     * entirely from the ORDER BY and TOP or LIMIT in the query. downPercent is the complement of
     * avail, e.g. an avail of 97.5 gives "2.5", and trimChildDispName shortens the element name to
     * 25 characters.
     */
    private Object getTopNData(ReportParams params, ReportResponse resp, TimeObject timeObj, ResultSet rs) throws Exception {

        List toRet = new ArrayList();
        Map toPut = null;

        while (rs.next()) {
            toPut = new HashMap();
            toPut.put("displayName", rs.getString(1));
            toPut.put("deviceName", rs.getString(2));

            String childDispName = rs.getString(3);
            toPut.put("intfName", childDispName);
            toPut.put("moid", rs.getString(4));
            toPut.put("uptime", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(5) * 1000));	// Uptime
            toPut.put("onHold", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(6) * 1000));
            toPut.put("maintenance", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(7) * 1000));
            toPut.put("dependentUnavailable", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(8) * 1000));
            toPut.put("parentDown", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(9) * 1000));
            toPut.put("down", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(10) * 1000));	// Downtime
            toPut.put("NOTMONITORED", AvailabilityStatistics.getInstance().getCorrectFormat(rs.getLong(11) * 1000));
            toPut.put("availability", nf.format(rs.getFloat(12)));			// Availability
            toPut.put("downPercent", nf.format(100 - rs.getFloat(12)));			// Downtime percent
            toPut.put("trimChildDispName", ProcessMonitorUtil.getInstance().getCompactName(childDispName, 25));
            toRet.add(toPut);
        }
        return toRet;
    }
    
     /**
      * Query shape: SELECT [TOP n] element and device columns FROM element joins INNER JOIN (one
      * grouped availability select) AS finalBlock ON the element key, followed by the dialect
      * ORDER BY. The inner select is built with isSingleTable true so that it yields the avail
      * column the outer query sorts on.
      */
     private String getSingleTableQuery(ReportParams params, TimeObject timeObj, DataObject availTypeDO, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws Exception{

        StringBuffer queryBuf = new StringBuffer("SELECT ");
        Row availRow = availTypeDO.getRow("AvailabilityReport");
        int availType = (int) availRow.get("TYPE");
        boolean isIncludeOrderBy = false;

        // MSSQL has no LIMIT clause, so ranked reports with a positive showOnly limit rows through
        // TOP, and the flag pushes a wider TOP and matching ordering into the inner select as
        // well.
        if (dbType.equals("MSSQL") && params.range.type != 0 && params.range.showOnly > 0) {
            queryBuf.append("Top ");
            queryBuf.append(params.range.showOnly);
            isIncludeOrderBy = true;
        }
        queryBuf.append(getJoinBuf(availType));
        queryBuf.append(" INNER JOIN (");
        Iterator it = timeObj.tablesList.iterator();

        if (it.hasNext()) {
            queryBuf.append(getInnerQuery(params, availTypeDO, timeObj, (String) it.next(), isIncludeOrderBy, true, stmtValues, stmtTypes));
        }

        if (availType == 35) {
            // Process rows are keyed by tab.ID and the others by tab.MOID, matching the column
            // each case of getInnerJoinBuf uses to join the availability table.
            queryBuf.append(" ) AS finalBlock ON tab.ID=ELEMENTID ");
        } else {
            queryBuf.append(" ) AS finalBlock ON tab.MOID=ELEMENTID ");
        }
        queryBuf.append(getOrderBy(params, dbType));
        NmsLogMgr.OPMMISC.log("Availability report query for Non-MO elements:" + queryBuf.toString(), 4);
        return queryBuf.toString();
    }

    /**
     * Each table's inner select returns per-element sums; these are combined with UNION ALL,
     * grouped by ELEMENTID and summed again, and avail is computed only at this outer level.
     * Example: 3600 s up and 400 s element down across two tables gives ROUND((1 -
     * 400/4000.0001)*100, 3), which is 90.000.
     */
    private String getMultipleTableQuery(ReportParams params, TimeObject timeObj, DataObject availTypeDO, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws Exception{

        StringBuffer queryBuf = new StringBuffer("SELECT ");
        boolean isIncludeOrderBy = false;
        Row availRow = availTypeDO.getRow("AvailabilityReport");
        int availType = (int) availRow.get("TYPE");
        String topStr = "";

        if (dbType.equals("MSSQL") && params.range.type != 0 && params.range.showOnly > 0) {
            queryBuf.append("Top ");
            queryBuf.append(params.range.showOnly);
            isIncludeOrderBy = true;
        }
        queryBuf.append(getJoinBuf(availType));
        // ONHOLD, ONMAINTENANCE and NOTMONITORED are summed for display but left out of the
        // availability formula on the next line entirely.
        queryBuf.append(" INNER JOIN (SELECT ELEMENTID,SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED");

        // The +.0001 keeps the divisor non-zero and non-integer: an element with no up or down
        // time gets 1 - 0/.0001, i.e. an avail of 100, instead of a division error.
        queryBuf.append(",ROUND((1-(SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME)+.0001)))*100,3) AS avail");

        queryBuf.append(" FROM (");
        Iterator it = timeObj.tablesList.iterator();

        if (it.hasNext()) {
            queryBuf.append("(");
            // When isIncludeOrderBy is set, each branch keeps only its own showOnly*10 rows,
            // ranked by that table's own avail, before the union.
            queryBuf.append(getInnerQuery(params, availTypeDO, timeObj, (String) it.next(), isIncludeOrderBy, false, stmtValues, stmtTypes));
            queryBuf.append(")");
        }

        while (it.hasNext()) {
            // UNION ALL keeps identical rows from different tables, so their durations still add
            // up in the outer SUM.
            queryBuf.append(" UNION ALL (");
            queryBuf.append(getInnerQuery(params, availTypeDO, timeObj, (String) it.next(), isIncludeOrderBy, false, stmtValues, stmtTypes));
            queryBuf.append(")");
        }

        queryBuf.append(" ) AS temp GROUP BY ELEMENTID ");

        if (availType == 35) {
            queryBuf.append(" ) AS finalBlock ON tab.ID=ELEMENTID ");
        } else {
            queryBuf.append(" ) AS finalBlock ON tab.MOID=ELEMENTID ");
        }
        queryBuf.append(getOrderBy(params, dbType));
        NmsLogMgr.OPMMISC.log("Availability report query for Non-MO elements:" + queryBuf.toString(), 4);
        return queryBuf.toString();
    }

    /**
     * Builds one grouped select over a single availability table, restricted by customer,
     * category, group or view, the period, the time window and the optional single-element filter.
     * Bind values are appended in this order: customer id, category, group ids or view or user
     * name, then the element filter. Any edit here must keep that order aligned with the
     * placeholder positions in the text.
     */
    private StringBuffer getInnerQuery(ReportParams params, DataObject availTypeDO, TimeObject timeObj, String tableName, boolean isIncludeOrderBy, boolean isSingleTable, ArrayList stmtValues, ArrayList<Integer> stmtTypes) throws Exception{
        StringBuffer toRet = new StringBuffer();
        StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(params, "COLLECTIONTIME", dbType);
        Row servAvailRow = availTypeDO.getRow("ServiceAvailabilityReport");
        Row addnlParamRow = availTypeDO.getRow("AddnlReportParams");
        Row availRow = availTypeDO.getRow("AvailabilityReport");
        int availType = (int) availRow.get("TYPE");
        toRet.append("SELECT ");
        if (isIncludeOrderBy) {
            // A TOP ten times the requested count, e.g. 100 rows for a showOnly of 10, limits this
            // inner select before the outer TOP picks the final rows.
            toRet.append(" Top ");
            toRet.append(params.range.showOnly * 10);
        }
        toRet.append(" ELEMENTID,SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED ");

        // avail is emitted only where something sorts on it at this level: the inner MSSQL
        // ordering, or the outer query of the single-table shape.
        if (isIncludeOrderBy || isSingleTable) {
            toRet.append(",ROUND((1-(SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME)+.0001)))*100,3) AS avail ");
        }

        toRet.append(" FROM ");
        // getInnerJoinBuf ends with an ON condition, so the site filter that follows extends that
        // join condition rather than starting a WHERE clause.
        toRet.append(getInnerJoinBuf(availType,tableName));
        String customerId = params.customerId != null ? params.customerId.toString() : null;
        if (customerId != null) {
            toRet.append(" and mo.SITEID in (?)");
            stmtValues.add(customerId);
            stmtTypes.add(ReportUtil.LONG);
        }
        if (params.category != null) {
            // The quoted placeholder token is replaced with a bare ?, and the category is bound as
            // a string in the next statement.
            toRet.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY='$CATEGORY'", "'\\$CATEGORY'", "?"));
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // Only one scope filter is applied: a logical group wins over a business view, which wins
        // over the user-name mapping.
        if (params.logicalGroupId != 0) {
            // inQueryFormation builds the placeholder list for the selected group ids and appends
            // their values and types itself.
            toRet.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=mo.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUPTODEVICE.GROUPID=LOGICALGROUP.GROUPID and LOGICALGROUP.GROUPID IN ( $LOGICALGROUP )", "\\$LOGICALGROUP", ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes)));
        } else if (params.bview != null) {
            toRet.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'", "'\\$BVIEW'", "?"));
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        } else if (params.userName != null) {
            toRet.append(OpManagerUtil.getInstance().findAndReplaceAll(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME INNER JOIN BusinessViewDetails as bv ON GT.NAME=bv.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS on bv.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AAALogin on AAALogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID AND AAALogin.NAME='$USERNAME'", "'\\$USERNAME'", "?"));
            stmtValues.add(params.userName);
            stmtTypes.add(ReportUtil.STRING);
        }

        // Start and end are written into the text as quoted literals and add no bind values; the
        // range excludes the start time and includes the end time.
        toRet.append(" AND COLLECTIONTIME > '");
        toRet.append(timeObj.startTime);
        toRet.append("' AND COLLECTIONTIME <= '");
        toRet.append(timeObj.endTime);
        toRet.append("' ");

        if (timeWindowBlock.length() > 0) {
            toRet.append(" AND ").append(timeWindowBlock);
        }

        //If it is Process Monitor availability report.
        if (availType == 35 && addnlParamRow != null) {
            // For process reports the filter value is VALUECOLUMN of the FilteringCriteria row
            // that getAvailTypeData joined in; other types use the SERVICE column of
            // ServiceAvailabilityReport.
            toRet.append(" AND " + getSingleServWhereCondn(availType, addnlParamRow.get("VALUECOLUMN"), stmtValues, stmtTypes));
        } else if (availType != 35 && servAvailRow != null) {
            toRet.append(" AND " + getSingleServWhereCondn(availType, servAvailRow.get("SERVICE"), stmtValues, stmtTypes));
        }
        toRet.append(" GROUP BY ELEMENTID ");
        if (isIncludeOrderBy) {
            toRet.append(getInnerQueryOrderBy(params));
        }
        return toRet;
    }

    /**
     * Range type 1 ranks highest availability first, type 2 lowest first, and any other type adds
     * no inner ordering.
     */
    private String getInnerQueryOrderBy(ReportParams params) {
        switch (params.range.type) {
            case 1:
                return " order by avail DESC";
            case 2:
                return " order by avail";
            default:
                return "";
        }
    }

    /**
     * Ranked outer ordering breaks ties by device and then element display name. MySQL and
     * PostgreSQL truncate with LIMIT, so a showOnly of 0 there returns no rows, while MSSQL relies
     * on the outer TOP added earlier. Unranked reports are just sorted by device and element
     * names.
     */
    private String getOrderBy(ReportParams params, String dbType) {

        if (dbType.equals("MYSQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by avail DESC,DEVDISPNAME,DISPNAME LIMIT 0, " + params.range.showOnly;
                case 2:
                    return " order by avail,DEVDISPNAME,DISPNAME LIMIT 0, " + params.range.showOnly;
                default:
                    return " order by DEVDISPNAME,DISPNAME";
            }
        } else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by avail DESC,DEVDISPNAME,DISPNAME";
                case 2:
                    return " order by avail,DEVDISPNAME,DISPNAME";
                default:
                    return " order by DEVDISPNAME,DISPNAME";
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by avail DESC,DEVDISPNAME,DISPNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                case 2:
                    return " order by avail,DEVDISPNAME,DISPNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                default:
                    return " order by DEVDISPNAME,DISPNAME";
            }
        }
        return "";
    }

    /**
     * Builds the FROM part of each inner select: the element table as tab, its device as mo
     * (referenced by the site, category, group and view filters) and the availability table as ea.
     * An unhandled type returns an empty buffer.
     */
    private StringBuffer getInnerJoinBuf(int availType,String tableName) {

        StringBuffer toRet = new StringBuffer("");
        switch (availType) {

            case 31:
                toRet.append(" NTServices AS tab INNER JOIN ManagedObject AS mo ON tab.deviceMoid=mo.MOID INNER JOIN ");
                toRet.append(tableName);
                toRet.append(" AS ea ON tab.MOID=ea.ELEMENTID ");
                break;

            case 32:
                // Cases 32 to 34 differ only in the definition table joined as ser; that inner
                // join keeps only services that have a row in it.
                toRet.append(" Services AS tab INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME INNER JOIN MSSQLServicesDefinition AS ser ON tab.SERVICEDEFINITIONID=ser.SERVICEDEFINITIONID INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ");
                toRet.append(tableName);
                toRet.append(" AS ea ON tab.MOID=ea.ELEMENTID ");
                break;

            case 33:
                toRet.append(" Services AS tab INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME INNER JOIN XCHGSERVICES AS ser ON tab.SERVICEDEFINITIONID=ser.SERVICEDEFINITIONID INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ");
                toRet.append(tableName);
                toRet.append(" AS ea ON tab.MOID=ea.ELEMENTID ");
                break;

            case 34:
                toRet.append(" Services AS tab INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME INNER JOIN ADServicesDefinition AS ser ON tab.SERVICEDEFINITIONID=ser.SERVICEDEFINITIONID INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ");
                toRet.append(tableName);
                toRet.append(" AS ea ON tab.MOID=ea.ELEMENTID ");
                break;

            case 35:
                toRet.append(" ProcessDetails AS tab INNER JOIN ManagedObject AS mo ON tab.DEVICEID=mo.MOID INNER JOIN ");
                toRet.append(tableName);
                toRet.append(" AS ea ON tab.ID=ea.ELEMENTID ");
                break;
        }
        return toRet;
    }

    /**
     * Builds the outer select list and FROM for the element type; its twelve columns must stay in
     * the order getData and getTopNData read by position. For type 31 a derived table lists names
     * that occur more than once on the same device, ignoring case, and those names get the service
     * name appended in brackets to tell them apart.
     */
    private String getJoinBuf(int availType) {
        String toRet = "";
        switch (availType) {
            case 31:
                // MSSQL concatenates strings with +, and the other databases here are given ||.
                String sqlConcat = dbType.equals("MSSQL") ? "+" : "||";
                toRet = "  mo.DISPLAYNAME AS DEVDISPNAME,mo.NAME AS DEVICENAME,CASE WHEN dnts.dupname IS null THEN nts.name ELSE (nts.name" + sqlConcat + "'['" + sqlConcat + "nts.servicename" + sqlConcat + "']') END AS DISPNAME,tab.MOID AS ID,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,avail FROM NTServices AS tab INNER JOIN NTServicesDefinition AS nts ON tab.ntServiceID=nts.ID LEFT JOIN (SELECT nt1.devicemoid,LOWER(name) AS dupname FROM ntServicesDefinition nts1 INNER JOIN ntservices nt1 ON nts1.id=nt1.ntserviceid GROUP BY nt1.devicemoid,LOWER(name) HAVING COUNT(*)>1) AS dnts ON dnts.devicemoid = tab.deviceMoid AND LOWER(nts.name)=dnts.dupname INNER JOIN ManagedObject AS mo ON tab.deviceMoid=mo.MOID ";
                break;
            case 32:
                //Here ServiceDefinition table contain the service name. Also avoiding the ambiguous column
                //present in MSSQLServiceDefinition and ServiceDefinition
                toRet = " mo.DISPLAYNAME AS DEVDISPNAME,mo.NAME AS DEVICENAME,sd.DISPLAYNAME AS DISPNAME,tab.MOID AS ID,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,avail FROM Services AS tab INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME ";
                break;
            case 33:
                toRet = " mo.DISPLAYNAME AS DEVDISPNAME,mo.NAME AS DEVICENAME,sd.DISPLAYNAME AS DISPNAME,tab.MOID AS ID,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,avail FROM Services AS tab INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME ";
                break;
            case 34:
                toRet = " mo.DISPLAYNAME AS DEVDISPNAME,mo.NAME AS DEVICENAME,sd.DISPLAYNAME AS DISPNAME,tab.MOID AS ID,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,avail FROM Services AS tab INNER JOIN ServicesDefinition AS sd ON tab.SERVICEDEFINITIONID=sd.SERVICEDEFINITIONID INNER JOIN ManagedObject AS mo ON PARENTDEVICENAME=NAME ";
                break;
            case 35:
                // ID is left unqualified here; it refers to ProcessDetails.ID, and the ON clause
                // built in the query methods relies on tab.ID for process reports.
                toRet = " mo.DISPLAYNAME AS DEVDISPNAME,mo.NAME AS DEVICENAME,tab.DISPLAYNAME AS DISPNAME,ID,UPTIME,ONHOLD,ONMAINTENANCE,DEPENDENTUNAVAILABLE,PARENTDOWN,ELEMENTDOWN,NOTMONITORED,avail FROM ProcessDetails AS tab INNER JOIN ManagedObject AS mo ON tab.DEVICEID=mo.MOID ";
                break;
            default:
                break;
        }
        return toRet;
    }

    /**
     * Returns one condition with a single placeholder and appends exactly one bind value: a long
     * for type 31, and a string for types 32 to 35. An unknown type adds neither text nor value.
     */
    private String getSingleServWhereCondn(int availType, Object service, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        String toRet = "";
        switch (availType) {
            case 31:
                toRet = "tab.ntServiceID = ?";
                stmtValues.add(service);
                stmtTypes.add(ReportUtil.LONG);
                break;
            case 32:
            case 33:
            case 34:
                toRet = "SERVICENAME = ?";
                stmtValues.add(service);
                stmtTypes.add(ReportUtil.STRING);
                break;
            case 35:
                toRet = "tab.DISPLAYNAME = ?";
                stmtValues.add(service);
                stmtTypes.add(ReportUtil.STRING);
                break;
            default:
                break;
        }
        return toRet;
    }

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        // fetching from the widget-cache if it is valid
        OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
        WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID, params.userName);
        if (cachedRep != null) {
            return cachedRep;
        }

        // if widgetrep is not valid in cache it will follow this route by generating new report
        WidgetResponse toRet = new WidgetResponse();
        generateReport(params, toRet);

        toRet.forward = toRet.pageDef;

        List tableNames = (List) toRet.additionalRespData.remove("tableNames");
        OpManagerUtil.getInstance().addWidgetIDAssociatedWithTable(reportCache, toRet, tableNames, params);
        return toRet;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);

            DataObject reportDO = getAvailTypeData(widgetAssocID);
            Row typeRow = reportDO.getRow("AvailabilityReport");
            if (typeRow != null) {
                int availType = (int) typeRow.get("TYPE");
                if (availType == 35) {
                    typeRow = reportDO.getRow("AddnlReportParams");
                    if (typeRow != null) {
                        widgetResponse.setResponse("selectedService", typeRow.get("VALUECOLUMN"));
                    }
                } else {
                    // The service filter row is fetched relative to the report row found above,
                    // and its SERVICE value preselects the choice in the form.
                    typeRow = reportDO.getRow("ServiceAvailabilityReport", typeRow);
                    if (typeRow != null) {
                        widgetResponse.setResponse("selectedService", typeRow.get("SERVICE"));
                    }
                }

                widgetResponse.setResponse("Services", WidgetUtil.getServicesMap(availType));
                widgetResponse.setResponse("availType", availType);
            }

        } catch (Exception e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editNonMOAvail");
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {

        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);

            try {
                // An eviction failure is only logged, so the edit itself still completes.
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
            } catch (Exception exception) {
                OpManagerLogger.printLog(1, "[OpmanagerReportCache]::NonMOAvailReports::could not delete widgetID : "+widgetAssocID+" from the widget cache :"+exception.getMessage());
            }

            DataObject reportDO = getAvailTypeData(widgetAssocID);
            String selectedService = request.getParameter("selectedService");

            Row serviceRow = null;
            int availType = (int) reportDO.getRow("AvailabilityReport").get("TYPE");
            if (availType == 35) {
                saveProcessEditDetails(reportDO, widgetAssocID, selectedService);
            } else {
                serviceRow = reportDO.getRow("ServiceAvailabilityReport");
                if (selectedService.equals("0")) {
                    if (serviceRow != null) {
                        deleteService(reportDO, serviceRow);
                    }
                } else if (serviceRow == null) {
                    addService(widgetAssocID, selectedService);
                } else if (!serviceRow.get("SERVICE").equals(selectedService)) {
                    updateService(reportDO, serviceRow, selectedService);
                }
            }
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    @Override
    protected DataObject getAvailTypeData(Object reportID) throws DataAccessException {
        SelectQuery sqi = new SelectQueryImpl(new Table("AvailabilityReport"));
        sqi.addSelectColumn(new Column("AvailabilityReport", "*"));
        sqi.addSelectColumn(new Column("ServiceAvailabilityReport", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("AvailabilityReport", "ServiceAvailabilityReport", new String[]{"REPORTID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sqi.addJoin(new Join("AvailabilityReport", "AddnlReportParams", new Criteria(new Column("AvailabilityReport", "REPORTID"), new Column("AddnlReportParams", "ID"), QueryConstants.EQUAL).and(new Column("AddnlReportParams", "KEYCOLUMN"), "FilteringCriteria", QueryConstants.EQUAL), Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("AvailabilityReport", "REPORTID"), reportID, QueryConstants.EQUAL));
        return DataAccess.get(sqi);
    }

    /**
     * Mirrors the service handling for process reports: "0" deletes the additional parameters, a
     * missing row is created as the FilteringColumn and FilteringCriteria key pair, and an
     * existing row is rewritten only when its value differs.
     */
    private void saveProcessEditDetails(DataObject reportDO, Long widgetAssocID, String selectedProcess) throws DataAccessException {
        Row procRow = reportDO.getRow("AddnlReportParams");

        if (selectedProcess.equals("0")) {
            if (procRow != null) {
                ReportUtil.deleteAddnlParams(widgetAssocID);
            }
        } else if (procRow == null) {
            Map keyValueMap = new HashMap();
            // getAvailTypeData later reads back only the FilteringCriteria entry, whose
            // VALUECOLUMN becomes the process display name in the query filter.
            keyValueMap.put("FilteringColumn", "DISPLAYNAME");
            keyValueMap.put("FilteringCriteria", selectedProcess);
            ReportUtil.addAddnlParams(widgetAssocID, keyValueMap);
        } else {
            if (!procRow.get("VALUECOLUMN").equals(selectedProcess)) {
                procRow.set("VALUECOLUMN", selectedProcess);
                reportDO.updateRow(procRow);
                DataAccess.update(reportDO);
            }
        }
    }

}
