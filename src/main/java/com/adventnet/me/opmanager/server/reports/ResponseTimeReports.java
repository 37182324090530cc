/*
 * Builds response-time reports and dashboard widgets from statistics tables. getData picks the
 * stats tables that cover the requested time span and builds one aggregated min/max/avg SELECT per
 * table. It joins those with UNION ALL and wraps them in an outer query that aggregates again per
 * device, and per instance when no single instance is configured. Rows come back as maps for the
 * v2 API or as string vectors otherwise. generateWidget reads and registers with a per-user report
 * cache, saveEdit evicts from it, and the protected hooks let subclasses narrow the query, filter
 * it or change its ordering.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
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
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseTimeReports extends DefaultWidgetDataSource implements ReportDataSource {


    /**
     * Headers used when a single instance is fixed for the report: device name followed by min,
     * max and average labels, each suffixed with milliseconds.
     */
    protected String[] localisedColumnNames = {NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
            NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue") + " (ms)",
            NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue") + " (ms)",
            NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " (ms)"};
    /**
     * Headers used when no instance is set; the extra service-name label stands for the INSTANCE
     * column that getData then adds to the select and group-by lists.
     */
    private String[] localisedColumnNames_inst = {NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"),
            NmsUtil.GetString("webclient.widget.servicename"),
            NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue") + " (ms)",
            NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue") + " (ms)",
            NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " (ms)"};

    /**
     * A cached response for this report ID and user is returned unchanged; otherwise the response
     * is built through getData and registered with the cache. In the SP edition an empty result
     * raises DataNotFoundException instead of yielding an empty widget.
     */
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        OpmanagerReportCache reportCache = OpmanagerReportCache.getInstance();
        WidgetResponse cachedRep = (WidgetResponse) reportCache.getObject(params.reportID, params.userName);
        if (cachedRep != null) {
            return cachedRep;
        }

        WidgetResponse toRet = new WidgetResponse();
        List data;

        data = getData(params, toRet);
        toRet.reportData = data;
        toRet.forward = "ResponseTime";

        if (IT360Util.isSPEdition) {
            if (data.isEmpty()) {
                throw new DataNotFoundException();
            }
        }

        toRet.reportData = data;
        toRet.forward = "ResponseTime";

        // getData leaves the list of stats tables it read under "tableNames"; it is pulled out
        // before additionalRespData is dropped, so addWidgetIDAssociatedWithTable can link this
        // widget to those tables and the caller never sees the entry.
        List tableNames = (List) toRet.additionalRespData.remove("tableNames");
        toRet.additionalRespData = null;

        OpManagerUtil.getInstance().addWidgetIDAssociatedWithTable(reportCache, toRet, tableNames, params);
        return toRet;
    }

    /**
     * Report path: the cache is not consulted, the page is set to deviceList, and the "tableNames"
     * entry stays in additionalRespData.
     */
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {

        WidgetResponse toRet = new WidgetResponse();
        toRet.pageDef = "deviceList";
        toRet.reportData = getData(params, toRet);
        return toRet;
    }

    /**
     * Queues a copy of the report's ResponseTimeReport row, which carries its instance, under
     * toCopyID into toWrite; nothing is persisted here. The method returns true even when the
     * original has no such row.
     */
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) throws ReportException {

        try {
            Row instRow = DataAccess.get("ResponseTimeReport", new Criteria(new Column("ResponseTimeReport", "REPORTID"), originalID, QueryConstants.EQUAL)).getRow("ResponseTimeReport");
            if (instRow != null) {
                // The clone is modified instead of the fetched row, so the source report's row
                // keeps its own REPORTID.
                Row copyInstRow = (Row) instRow.clone();
                copyInstRow.set("REPORTID", toCopyID);
                toWrite.addRow(copyInstRow);
            }
            return true;
        } catch (DataAccessException dae) {
            throw new ReportException(dae);
        }
    }

    /**
     * Chooses the stats tables, sets headers and an instance filter, and assembles the per-table
     * union and the outer aggregate. It runs the query, falls back to hourly tables when daily
     * tables return nothing, and records the tables that were used in resp.
     */
    private List getData(ReportParams params, WidgetResponse resp) throws DataNotFoundException {


        long startTime = params.time.startTime;
        long endTime = params.time.endTime;

        // Reject time windows longer than 45 days
        if (params.time.timeWindow) {
            if ((endTime - startTime) > 3888000000L) {
                params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
                throw new DataNotFoundException();
            }
        }

        // The first table name decides the data kind. A name starting with STATSDATA_DAILY marks
        // daily data; one starting with neither STATSDATA_DAILY nor STATSDATA_HOURLY is treated as
        // today's raw table. An empty list means no data exists for the span.
        List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);
        if (tableList.isEmpty()) {
            throw new DataNotFoundException();
        }

        Iterator it = tableList.iterator();
        String tableName = (String) it.next();

        boolean isDailyTable = (tableName.startsWith("STATSDATA_DAILY") ? true : false);
        boolean isTodaysTable = (!isDailyTable) && (!tableName.startsWith("STATSDATA_HOURLY")) ? true : false;

        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        String dbType = PureServerUtils.getDatabaseName();

        // With no instance, rows are grouped per instance as well, and the Device and Packet_Loss
        // instances are excluded. With an instance, a ? placeholder is added that the result
        // readers bind first in every unioned copy.
        String instance = getInstance(params);
        String instanceSuffix = "";
        String instanceCrit;
        if (instance == null) {
            resp.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames_inst));
            instanceCrit = " AND INSTANCE NOT IN ('Device','Packet_Loss')";
            instanceSuffix = ",INSTANCE";
        } else {
            resp.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
            instanceCrit = " AND INSTANCE=?";
        }


        //1. Prepare query

        String selPrefix = "";

        // The MYSQL/POSTGRESQL and MSSQL prefixes differ only in whitespace.
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ as pObj" + instanceSuffix + ",min(";
        } else if (dbType.equals("MSSQL")) {
            selPrefix = "select  DISPLAYNAME,PolledData.PARENTOBJ as pObj" + instanceSuffix + ",min(";
        }
        String timeBlock = ReportUtil.getTimeBlock(params);
        StringBuffer categoryBlock = new StringBuffer();
        // The block chosen here decides which placeholders follow the instance one: category and
        // user for a logical group, or category and business view / user. The binding loops in
        // getV2Data and getResultWithOutNumericType mirror this choice.
        if (params.logicalGroupId != 0) {
            categoryBlock = ReportUtil.getCategoryAndLogicalGroupBlockResponse(params);
        } else {
            categoryBlock = ReportUtil.getCategoryAndBVBlockForPs(params);
        }

        StringBuffer selQueryBuf = new StringBuffer();
        // Per-table template with a $tableName placeholder. It takes the minimum of MINVALUE, the
        // maximum of MAXVALUE and the average of VAL rounded to two decimals, and skips samples
        // whose VAL is '-1'.
        selQueryBuf.append(selPrefix).append("MINVALUE").append(") as min,max(")
                .append("MAXVALUE").append(") as max,ROUND(avg(VAL),2) as val from $tableName")
                .append(" as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1'").append(instanceCrit)
                .append(" INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");

        // The customer ID text is placed directly in the ManagedObject join condition, limiting
        // devices to those sites.
        String customerId = params.customerId != null ? params.customerId.toString() : null;
        if (customerId != null) {
            selQueryBuf.append(" and mo.SITEID in(").append(customerId).append(")");
        }

        selQueryBuf.append(" INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME").append(categoryBlock).append(" WHERE ")
                .append(timeBlock).append(includeMoID(params)).append(" group by PARENTOBJ,DISPLAYNAME" + instanceSuffix);

        // Each table gets its own copy of the template, so tables A, B and C yield "selA UNION ALL
        // selB UNION ALL selC". Because every copy repeats the placeholders, the readers bind them
        // once per table.
        StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
        while (it.hasNext()) {
            unionSelQuery.append(" UNION ALL ");
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
        }


        // The outer query takes the min of the per-table minimums, the max of the maximums and the
        // rounded average of the per-table averages, grouped per device and per instance if
        // present.
        String qryPrefix = getMasterQuery(params, instanceSuffix, dbType);

        String query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by pObj,DISPLAYNAME " + instanceSuffix + getOrderBy(params, dbType);
        // Today's raw table has only VAL. The replacement runs on the full string, so every
        // unioned copy is rewritten, for example min(MINVALUE) becomes min(VAL).
        if (isTodaysTable) {
            query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");
            query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");
        }
        // A non-null threshold suffix turns the whole query into a subquery aliased root and is
        // appended after the alias.
        String thresholdVal = getThresholdValue(params);
        if (thresholdVal != null) {
            query = "select * from (" + query + ") as root" + thresholdVal;
        }


        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
        List data = null;
        // The v2 API receives maps keyed by field name; other callers receive positional string
        // vectors.
        if("v2".equals(params.apiVersion)){
            data = getV2Data(query, instance, params, tableList.size());
        }else{
        data = getResultWithOutNumericType(query, instance, params, tableList.size());
        }

        // This fallback runs only when the first table was daily, so the MINVALUE/MAXVALUE rewrite
        // for today's table is not needed. The same template is rebuilt over the hourly tables for
        // the same span.
        if (data.isEmpty() && isDailyTable) {
            tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
            if (tableList.isEmpty()) {
                throw new DataNotFoundException();
            }
            it = tableList.iterator();
            tableName = (String) it.next();
            unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
            while (it.hasNext()) {
                unionSelQuery.append(" UNION ALL ");
                unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
            }

            query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by pObj,DISPLAYNAME " + instanceSuffix + getOrderBy(params, dbType);
            if (thresholdVal != null) {
                query = "select * from (" + query + ") as root" + thresholdVal;
            }
                        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
      if("v2".equals(params.apiVersion)){
            data = getV2Data(query, instance, params, tableList.size());
        }else{
            data = getResultWithOutNumericType(query, instance, params, tableList.size());
        }
    }
        // The list stored is the one that produced the final data, which is the hourly list after
        // a fallback.
        if(resp.additionalRespData == null){
            resp.additionalRespData = new HashMap();
        }
        resp.additionalRespData.put("tableNames", tableList);



        return data;
    }
    
    /**
     * Binds the placeholders once per unioned copy in the order they appear in the SQL, runs the
     * query and maps each row. When instance is null, the INSTANCE column shifts min, max and
     * average one position to the right. Errors are printed, and whatever rows were collected up
     * to that point are returned.
     */
    protected List getV2Data(String query, String instance, ReportParams params, int tableSize){
                List dataList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        HashMap hMap = null;
        try {
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            // Example: an instance, a category and a user with no logical group or business view
            // over two tables use indexes 1 to 3 for the first copy and 4 to 6 for the second.
            int i=1;
            for(int size=0;size<tableSize;size++){
                if (instance != null) {
                    ps.setString(i++, instance);
                }
                if (params.logicalGroupId != 0L) {
                    if (params.category != null) {
                        ps.setString(i++, params.category);
                    }
                    if (params.userName != null) {
                        ps.setString(i++, params.userName);
                    }
                } else {
                    if (params.category != null) {
                        ps.setString(i++, params.category);
                    }
                    if (params.bview != null) {
                        ps.setString(i++, params.bview);
                    } else if (params.userName != null) {
                        ps.setString(i++, params.userName);
                    }
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                hMap = new HashMap();
                if (instance == null) {
                    hMap.put("displayName", rs.getString(1));
                    hMap.put("name", rs.getString(2));
                    hMap.put("serviceName", rs.getString(3));
                    // min and max are read as longs, so fractional parts are cut. avg keeps its
                    // decimals through the graph formatter.
                    hMap.put("min", "" + rs.getLong(4));
                    hMap.put("max", "" + rs.getLong(5));
                    hMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
                } else {
                    hMap.put("displayName", rs.getString(1));
                    hMap.put("name", rs.getString(2));
                    hMap.put("min", "" + rs.getLong(3));
                    hMap.put("max", "" + rs.getLong(4));
                    hMap.put("avg", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                }
                dataList.add(hMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return dataList;
    }

    /**
     * Uses the same per-table placeholder binding as getV2Data, but takes the report connection
     * when leeEnabled is set. It returns each row as a Vector of strings in column order.
     */
    private List getResultWithOutNumericType(String query, String instance, ReportParams params, int tableSize) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        List dataList = new ArrayList();
        try {
            if (NmsUtil.leeEnabled) {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getReportConnection().prepareStatement(query);
            } else {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            }
            int k=1;
            for(int size=0;size<tableSize;size++){
                if (instance != null) {
                    ps.setString(k++, instance);
                }
                if (params.logicalGroupId != 0L) {
                    if (params.category != null) {
                        ps.setString(k++, params.category);
                    }
                    if (params.userName != null) {
                        ps.setString(k++, params.userName);
                    }
                } else {
                    if (params.category != null) {
                        ps.setString(k++, params.category);
                    }
                    if (params.bview != null) {
                        ps.setString(k++, params.bview);
                    } else if (params.userName != null) {
                        ps.setString(k++, params.userName);
                    }
                }
            }
            rs = ps.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
             // Holds the 1-based indexes of columns named max, min, val, FreeMB or UsedMB, matched
             // case-insensitively. These columns are later written as whole numbers.
             List clmnIndex = new ArrayList();
                        for(int j = 1; j <= columnCount; j++) {
                                if(metaData.getColumnName(j).equalsIgnoreCase("max") ||
                                   metaData.getColumnName(j).equalsIgnoreCase("min") ||
                                   metaData.getColumnName(j).equalsIgnoreCase("val") ||
                      metaData.getColumnName(j).equalsIgnoreCase("FreeMB") ||
                      metaData.getColumnName(j).equalsIgnoreCase("UsedMB")) {
                       clmnIndex.add(j);
                }
                 }

            while (rs.next()) {
                Vector row = new Vector();
                for (int i = 1; i <= columnCount; i++) {
                    if(clmnIndex.contains(i))
                    {
                        // Going through double and then long truncates, so 12.7 becomes "12". A
                        // SQL NULL reads as 0.0 and becomes "0".
                        row.addElement("" + (long) rs.getDouble(i));
                    }
                    else
                    {
                        row.addElement(rs.getString(i));
                    }
                }
                dataList.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return dataList;
    }

    /**
     * Hook whose return value is appended right after the time condition in each per-table WHERE
     * clause; an empty string adds nothing.
     */
    protected String includeMoID(ReportParams params) throws DataNotFoundException {
        return "";
    }

    /**
     * Builds the outer SELECT list. Only MSSQL applies a row limit here, through TOP: with a range
     * type other than 0 and showOnly 10, the list starts "select Top 10 DISPLAYNAME,pObj". The
     * other databases limit rows in getOrderBy.
     */
    protected String getMasterQuery(ReportParams params, String instanceSuffix, String dbType) {

        String qryPrefix = "";
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            qryPrefix = "select DISPLAYNAME,pObj" + instanceSuffix + ",min(min),max(max),ROUND(avg(val),2) as val ";
        } else if (dbType.equals("MSSQL")) {
            String topStr = "";
            if (params.range.type != 0 && params.range.showOnly > 0) {
                topStr = "Top " + params.range.showOnly;
            }
            qryPrefix = "select " + topStr + " DISPLAYNAME,pObj" + instanceSuffix + ",min(min) as min,max(max) as max,ROUND(avg(val),2) as val ";
        }
        return qryPrefix;
    }

    /**
     * The "instance" request parameter takes precedence. Otherwise the instance is read from the
     * report's ResponseTimeReport row; for widgets, params.reportID holds an association ID that
     * getReportID maps first. A null return means all instances are reported.
     */
    private String getInstance(ReportParams params) throws DataNotFoundException {
        Long reportID = params.reportID;
        String instance;
        if ((instance = (String) params.parameterMap.get("instance")) != null) {
            return instance;
        }

        if (params instanceof WidgetParams) {
            reportID = getReportID(params.reportID);
        }

        try {
            Row instRow = DataAccess.get("ResponseTimeReport", new Criteria(new Column("ResponseTimeReport", "REPORTID"), reportID, QueryConstants.EQUAL)).getRow("ResponseTimeReport");
            if (instRow != null) {
                instance = instRow.get("INSTANCE").toString();
                if (params.request != null) {
                    // The resolved instance is exposed to the request so the rendering page can
                    // read it.
                    params.request.setAttribute("instance", instance);
                }
            }
            return instance;
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            return null;
        }
    }

    /**
     * Hook for an outer filter on the aggregated rows. A null return leaves the query unwrapped;
     * any other value is appended after the alias root.
     */
    protected String getThresholdValue(ReportParams params) {
        return null;
    }

    /**
     * Range type 1 sorts by average descending and type 2 ascending, with display name breaking
     * ties; any other type sorts by name. MySQL and PostgreSQL cap rows at showOnly, while MSSQL
     * relies on TOP from getMasterQuery. Example: MySQL, type 1, showOnly 5 gives " order by val
     * DESC,DISPLAYNAME LIMIT 0, 5". Other database names get no ORDER BY.
     */
    protected String getOrderBy(ReportParams params, String dbType) {

        String orderBy = "";
        if (dbType.equals("MYSQL")) {

            switch (params.range.type) {
                case 1:
                    orderBy = " order by val DESC" + ",DISPLAYNAME LIMIT 0, " + params.range.showOnly;
                    break;
                case 2:
                    orderBy = " order by val" + ",DISPLAYNAME LIMIT 0, " + params.range.showOnly;
                    break;
                default:
                    orderBy = " order by DISPLAYNAME";
            }
        } else if (dbType.equals("MSSQL")) {

            switch (params.range.type) {
                case 1:
                    orderBy = " order by val" + " DESC,DISPLAYNAME";
                    break;
                case 2:
                    orderBy = " order by val" + ",DISPLAYNAME";
                    break;
                default:
                    orderBy = " order by DISPLAYNAME";
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1:
                    orderBy = " order by val" + " DESC,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                    break;
                case 2:
                    orderBy = " order by val" + ",DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                    break;
                default:
                    orderBy = " order by DISPLAYNAME";
            }
        }
        return orderBy;
    }

    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            // Loads the widget's stored settings into the request for the editTimeRange form;
            // data-access failures become WidgetException.
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
            widgetResponse.setPage("editTimeRange");
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        return widgetResponse;
    }

    @Override
    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // The widget row is updated before the cache entry is evicted, so the next
            // generateWidget call rebuilds the widget from the saved settings.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
            try{
                OpmanagerReportCache.getInstance().deleteWidgeIdFromCache(widgetAssocID);
             }catch(Exception exception){
                OpManagerLogger.printLog(1,"[OpmanagerReportCache]::ResponseTimeReports::could not delete widgetID : " + widgetAssocID + " from the widget cache :" + exception.getMessage());
            }
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Resolves a widget association ID to its report ID through WidgetToReport and
     * WidgetAssociation. Both a missing row and any query error surface as DataNotFoundException.
     */
    private Long getReportID(Long assocID) throws DataNotFoundException {
        ResultSet rs = null;
        Long reportID;
        try {
            rs = NmsUtil.relapi.query("select REPORTID from WidgetToReport wtr inner join WidgetAssociation wa on  wtr.WIDGETID = wa.WIDGETID where ASSOCIATIONID='" + assocID + "'");
            if (!rs.next()) {
                throw new DataNotFoundException("Problem fetching Report ID");
            }
            reportID = (Long) rs.getObject(1);
        } catch (Exception e) {
            throw new DataNotFoundException(e);
        } finally {
            // Errors while closing the result set are ignored so they cannot replace the result or
            // the exception already being thrown.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        return reportID;
    }
}
