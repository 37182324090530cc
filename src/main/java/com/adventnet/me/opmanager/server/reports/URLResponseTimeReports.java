/*
 * Produces URL response-time statistics, as a report and as a dashboard widget, from the poll data
 * of URL monitors kept in per-period stats tables. generateReport and generateWidget both call
 * getData. getData picks the tables that cover the requested time and runs one aggregate query per
 * table, joined by UNION ALL. It then aggregates the union again per URL and returns rows as maps
 * for the v2 API and as string vectors otherwise. showEdit and saveEdit load and store the
 * widget's saved settings, with the category defaulting to "0".
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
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
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLResponseTimeReports extends DefaultWidgetDataSource implements ReportDataSource {

    /**
     * Localised headers, built once when the instance is created and shared by the report and the
     * widget: two name columns, then min, max and average, the average labelled in milliseconds.
     */
    private String[] localisedColumnNames = new String[]{NmsUtil.GetString("opmanager.reports.column.header.utilization.devicename"), NmsUtil.GetString("webclient.reports.tags.DeviceName"), NmsUtil.GetString("opmanager.reports.column.header.utilization.minvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.maxvalue"), NmsUtil.GetString("opmanager.reports.column.header.utilization.averagevalue") + " (ms)"};

    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
        ReportResponse toRet = new ReportResponse();
        // The headers are copied into a new ArrayList, so a caller that changes the response's
        // list cannot change the shared array.
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));
        toRet.pageDef = "deviceList";
        toRet.reportData = getData(params);
        Map addtnlData = new HashMap();
        // Marks the response as URL response-time data for the deviceList page.
        addtnlData.put("ResponseType", "URL");
        toRet.additionalRespData = addtnlData;

        return toRet;
    }

    /**
     * Nothing extra is copied for this data source, and the copy is always reported as successful.
     */
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        List data = getData(params);
        response.reportData = data;
        params.request.setAttribute("headersList", new ArrayList(Arrays.asList(localisedColumnNames)));
        // UrlData is set only when rows were found, while the headers are set either way.
        if (!data.isEmpty()) {
            params.request.setAttribute("UrlData", data);
        }
        response.forward = "UrlRes";
        return response;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            // Category values and labels are parallel lists: "0" goes with the label from
            // webclient.reports.alldevices.id, "1" with Server and "6" with DomainController.
            widgetResponse.setResponse("categoryList", new ArrayList(Arrays.asList("0", "1", "6")));
            widgetResponse.setResponse("categoryDispList", new ArrayList(Arrays.asList(NmsUtil.GetString("webclient.reports.alldevices.id"), "Server", "DomainController")));
            // The widget's default category is found through the row linked to its
            // WidgetAssociation row; when there is none, "0" is preselected.
            Row tempRow = widgetDO.getRow("ReportDefaultCategory", widgetDO.getRow("WidgetAssociation"));
            if (tempRow != null) {
                widgetResponse.setResponse("category", widgetDO.getRow("CategoryDefinition", tempRow).get("CATEGORYID").toString());
            } else {
                widgetResponse.setResponse("category", "0");
            }
            // The business-view and time-range settings stored with the widget are also put into
            // the edit response before the editTimeRange page is chosen.
            WidgetUtil.setBVInRequest(widgetDO, request, widgetResponse);
            WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
        widgetResponse.setPage("editTimeRange");
        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // The widget's stored rows are read, overwritten with the submitted form values and
            // written back in one update; a data-access failure surfaces as a WidgetException.
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Builds and runs the URL statistics query for the requested period and returns one row per
     * URL, or an empty list if the query fails. Bind values go into psStmtValues and their types
     * into psStmtValTypes. These must line up with the ? placeholders of the final query, which
     * repeats the same per-table block once for each table.
     */
    private List getData(ReportParams params) throws DataNotFoundException {
        ArrayList psStmtValues = new ArrayList();
        ArrayList psStmtValTypes = new ArrayList();
        
        List data = new ArrayList();

        List tableList;
        Iterator it;
        String tableName;
        StringBuffer unionSelQuery;
        
        long startTime = params.time.startTime;
        long endTime = params.time.endTime;
        // A custom time window longer than 3888000000 ms, which is 45 days (45 × 86,400,000 ms),
        // is refused with a message asking for a shorter period.
        if (params.time.timeWindow && (endTime - startTime > 3888000000L)) {
            params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
            throw new DataNotFoundException();
        } else {
            // The table handler chooses the stats tables that hold data for the period; when it
            // finds none there is nothing to query.
            tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);
            if (tableList.isEmpty()) {
                throw new DataNotFoundException();
            }
        }
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();

        String dbType = PureServerUtils.getDatabaseName();
        String selPrefix = "";

        // Per-table select prefix. For MSSQL it carries TOP N when the range type is non-zero and
        // showOnly is positive, e.g. type 1 with showOnly 10 gives "select Top 10
        // DISPLAYNAME,...". Other database types leave it empty.
        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            selPrefix = "select DISPLAYNAME,PolledData.PARENTOBJ,min(";
        } else if (dbType.equals("MSSQL")) {
            String topStr = "";
            if (params.range.type != 0 && params.range.showOnly > 0) {
                topStr = "Top " + params.range.showOnly;
            }
            selPrefix = "select " + topStr + " DISPLAYNAME,PolledData.PARENTOBJ,min(";
        }

        //appending time block to query by comparing the time with different prefixed tables.
        String timeBlock = ReportUtil.getTimeBlock(params);
        boolean isDailyTable = false;
        boolean isTodaysTable = false;

        // Only the first table's name classifies the whole list. A STATSDATA_DAILY prefix marks
        // daily data, which enables the hourly retry below. A name that is neither daily nor
        // hourly marks the current day's raw table.
        it = tableList.iterator();
        tableName = (String) it.next();
        if (tableName.startsWith("STATSDATA_DAILY")) {

            isDailyTable = true;

        } else if (!tableName.startsWith("STATSDATA_HOURLY")) {
            isTodaysTable = true;
        }
        StringBuffer selQueryBuf = new StringBuffer(selPrefix);
        // Per-table aggregate template, in which $tableName is replaced by each table's name. Only
        // polls of the OpManagerUrlStatusPoll policy with VAL of zero or more are joined.
        selQueryBuf.append("MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),2) as val,PROTOCOL,PARENTKEY from $tableName as statsD ");
        selQueryBuf.append("INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME = 'OpManagerUrlStatusPoll' ");
        selQueryBuf.append("AND VAL>=0 ");
        selQueryBuf.append("INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME");

        String customerId = params.customerId != null ? params.customerId.toString() : null;
        if(customerId != null) {
            // The customer filter goes into the ManagedObject join condition as the first
            // placeholder of each per-table block, so its value is bound first.
            selQueryBuf.append(" and mo.SITEID in(").append("?").append(")");
            psStmtValues.add(params.customerId);
            psStmtValTypes.add(TopoDBUtil.LONG);
        }
        

        StringBuffer categoryBlock = new StringBuffer();

        // A logical-group request uses the local block, which writes the selected group ids into
        // the SQL; other requests use the shared category and business-view block. Either block
        // may be empty.
        if (params.logicalGroupId != 0) {
            categoryBlock = getCategoryAndLogicalGroupBlockPS(params);
        } else {
            categoryBlock = ReportUtil.getCategoryAndBVBlockForPs(params);
        }

        // Bind order for one block: customer id, then category, then either the user name (no
        // logical group and no business view) or the business view. The loop below and the hourly
        // retry repeat the same order for every further table.
        if (params.category != null) {
            psStmtValues.add(params.category);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }
        
        if (params.logicalGroupId == 0 && params.bview == null) {
            if (params.userName != null) {
                psStmtValues.add(params.userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }

        } else {
            if (params.bview != null) {
                psStmtValues.add(params.bview);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
        }
        StringBuffer addBuf = categoryBlock;
        // OpManagerObject is joined only when a filter block exists, because those filters refer
        // to it.
        if (addBuf.length() > 0) {
            selQueryBuf.append(" INNER JOIN OpManagerObject ON mo.PARENTKEY=OpManagerObject.NAME");
            selQueryBuf.append(addBuf);
        }

        selQueryBuf.append(" WHERE ");
        // Nothing is bound for the time condition from ReportUtil. PARENTKEY stays in the GROUP BY
        // so the outer query can join Node on it.
        selQueryBuf.append(timeBlock);
        selQueryBuf.append(" group by PARENTOBJ,DISPLAYNAME,PROTOCOL,PARENTKEY");

        // The first table fills the template directly. Each further table is appended with UNION
        // ALL, which keeps duplicate rows, and gets its own copy of the bind values.
        unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
        while (it.hasNext()) {
            unionSelQuery.append(" UNION ALL ");
            unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
            
            if(customerId != null) {
                psStmtValues.add(params.customerId);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            
            if (params.category != null) {
                psStmtValues.add(params.category);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            
            if (params.logicalGroupId == 0 && params.bview == null) {
                if (params.userName != null) {
                    psStmtValues.add(params.userName);
                    psStmtValTypes.add(TopoDBUtil.STRING);
                }

            } else {
                if (params.bview != null) {
                    psStmtValues.add(params.bview);
                    psStmtValTypes.add(TopoDBUtil.STRING);
                }
            }
        }

        String qryPrefix = "";

        if (dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")) {
            // The outer select aggregates the per-table rows again per URL: lowest min, highest
            // max and the plain average of the per-table averages. Example: averages of 100 and
            // 200 from two tables give 150, whatever the sample counts.
            qryPrefix = "select DISPLAYNAME,DNSNAME,min(min) as min,max(max) as max,ROUND(avg(val),2) as val,PROTOCOL,PARENTOBJ ";
        } else if (dbType.equals("MSSQL")) {
            String topStr = "";
            if (params.range.type != 0 && params.range.showOnly > 0) {
                topStr = "Top " + params.range.showOnly;
            }
            qryPrefix = "select " + topStr + " DISPLAYNAME,DNSNAME,min(min) as min,max(max) as max,ROUND(avg(val),2) as val,PROTOCOL,PARENTOBJ ";
        }
        // Node is left-joined on the parent key to add DNSNAME, so a URL without a matching Node
        // row is kept with a null DNSNAME. getOrderBy supplies the sort and, for MySQL and
        // PostgreSQL, the row limit.
        String query = qryPrefix + "from ( "
                + unionSelQuery.toString() + " ) as temp left join Node on temp.PARENTKEY=Node.NAME group by PARENTOBJ,DISPLAYNAME,PROTOCOL,DNSNAME " + getOrderBy(params, dbType);
        // For the current day's table, every MINVALUE and MAXVALUE in the query becomes VAL, so
        // min and max come from VAL itself. The rewrite covers all union branches, not only the
        // first table.
        if (isTodaysTable) {
            query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");
            query = OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");
        }

        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A failure is printed and swallowed, leaving data empty. On daily tables an empty
            // result also starts the hourly retry.
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues,psStmtValTypes);
            // the V2 API returns each row as a map, otherwise each row is a vector
            if ("v2".equals(params.apiVersion)) {
                data = getV2Data(rs);
            } else {
                data = getResultWithOutNumericType(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
        }

        if (data.isEmpty()) {
            // When the daily tables give no rows, the same period is retried against the
            // STATSDATA_HOURLY tables. The bind lists are rebuilt from scratch, because the number
            // of placeholders depends on how many hourly tables are unioned.
            if (isDailyTable) {

                psStmtValues = new ArrayList();
                psStmtValTypes = new ArrayList();
                
                tableList = DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY", startTime, endTime);
                if (tableList.isEmpty()) {
                    // When there are no hourly tables either, the caller gets
                    // DataNotFoundException rather than an empty list.
                    throw new DataNotFoundException();
                }

                it = tableList.iterator();
                tableName = (String) it.next();

                // The saved template is reused, so the joins, filters and time block stay the
                // same. No MINVALUE rewrite is needed, since isTodaysTable is false whenever
                // isDailyTable is true.
                unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", tableName));
                
                if(customerId != null) {
                    psStmtValues.add(params.customerId);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                
                if (params.category != null) {
                    psStmtValues.add(params.category);
                    psStmtValTypes.add(TopoDBUtil.STRING);
                }
                
                if (params.logicalGroupId == 0 && params.bview == null) {
                    if (params.userName != null) {
                        psStmtValues.add(params.userName);
                        psStmtValTypes.add(TopoDBUtil.STRING);
                    }

                } else {
                    if (params.bview != null) {
                        psStmtValues.add(params.bview);
                        psStmtValTypes.add(TopoDBUtil.STRING);
                    }

                }
                while (it.hasNext()) {
                    unionSelQuery.append(" UNION ALL ");
                    unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName", (String) it.next()));
                    
                    if(customerId != null) {
                        psStmtValues.add(params.customerId);
                        psStmtValTypes.add(TopoDBUtil.LONG);
                    }
                    
                    if (params.category != null) {
                        psStmtValues.add(params.category);
                        psStmtValTypes.add(TopoDBUtil.STRING);
                    }
                    
                    if (params.logicalGroupId == 0 && params.bview == null) {
                        if (params.userName != null) {
                            psStmtValues.add(params.userName);
                            psStmtValTypes.add(TopoDBUtil.STRING);
                        }

                    } else {
                        if (params.bview != null) {
                            psStmtValues.add(params.bview);
                            psStmtValTypes.add(TopoDBUtil.STRING);
                        }

                    }
                }


                query = qryPrefix + "from ( "
                        + unionSelQuery.toString() + " ) as temp left join Node on temp.PARENTKEY=Node.NAME group by PARENTOBJ,DISPLAYNAME,PROTOCOL,DNSNAME " + getOrderBy(params, dbType);
                OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);

                try {
                    // Rows from the retry replace the empty list; a failure here again leaves it
                    // empty.
                    rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues,psStmtValTypes);
                    // the V2 API returns each row as a map, otherwise each row is a vector
                    if ("v2".equals(params.apiVersion)) {
                        data = getV2Data(rs);
                    } else {
                        data = getResultWithOutNumericType(rs);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
                }

            }
        }
        return data;
    }

    /**
     * Returns data list for V2 API. Each elements is a Map
     */
    protected List getV2Data(ResultSet rs) {
        List dataList = new ArrayList();
        HashMap hMap = null;

        try {
            while (rs.next()) {
                hMap = new HashMap();
                // Column positions follow the outer select: 1 DISPLAYNAME, 3 min, 4 max, 5 val and
                // 7 PARENTOBJ, so DNSNAME and PROTOCOL are not returned. min and max are read as
                // longs, while value is formatted by ReportUtil.
                hMap.put("displayName", rs.getString(1));
                hMap.put("min", "" + rs.getLong(3));
                hMap.put("max", "" + rs.getLong(4));
                hMap.put("value", ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
                hMap.put("name", rs.getString(7));
                dataList.add(hMap);
            }
        } catch (Exception e) {
            // A read error ends the loop, and the rows already collected are still returned.
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * Turns each result row into a Vector of strings in column order. Columns named min, max, val,
     * FreeMB or UsedMB, in any case, are read as doubles and cut to whole numbers toward zero, so
     * an average of 12.75 becomes "12". Every other column is taken with getString, so SQL NULLs
     * stay null.
     */
    private List getResultWithOutNumericType(ResultSet rs) {

        List dataList = new ArrayList();

        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            List clmnIndex = new ArrayList();
            // The numeric column positions are found once from the metadata, before any row is
            // read.
            for (int j = 1; j <= columnCount; j++) {
                if (metaData.getColumnName(j).equalsIgnoreCase("max") || metaData.getColumnName(j).equalsIgnoreCase("min") || metaData.getColumnName(j).equalsIgnoreCase("val") || metaData.getColumnName(j).equalsIgnoreCase("FreeMB") || metaData.getColumnName(j).equalsIgnoreCase("UsedMB")) {
                    clmnIndex.add(j);
                }
            }

            while (rs.next()) {
                Vector row = new Vector();
                for (int i = 1; i <= columnCount; i++) {
                    if (clmnIndex.contains(i)) {
                        row.addElement("" + (long) rs.getDouble(i));
                    } else {
                        row.addElement(rs.getString(i));
                    }
                }
                dataList.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataList;
    }

    /**
     * Range type 1 sorts by average descending, type 2 ascending, and any other type by display
     * name. MySQL and PostgreSQL add the showOnly limit here: type 1 with 10 gives " order by val
     * DESC LIMIT 0, 10" on MySQL and " order by val DESC LIMIT 10 OFFSET 0" on PostgreSQL. MSSQL
     * relies on TOP in the select, and any other database gets no ordering.
     */
    private String getOrderBy(ReportParams params, String dbType) {
        if (dbType.equals("MYSQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by val DESC LIMIT 0, " + params.range.showOnly;
                case 2:
                    return " order by val LIMIT 0, " + params.range.showOnly;
                default:
                    return " order by DISPLAYNAME";
            }
        } else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by val DESC";
                case 2:
                    return " order by val";
                default:
                    return " order by DISPLAYNAME";
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by val DESC LIMIT " + params.range.showOnly + " OFFSET 0";
                case 2:
                    return " order by val LIMIT " + params.range.showOnly + " OFFSET 0";
                default:
                    return " order by DISPLAYNAME";
            }
        }
        return "";
    }

    /**
     * Builds the filter block for a logical-group request. It is appended right after the
     * OpManagerObject join, so the category test lands in that join's ON clause, and its
     * placeholder order matches the bind order used in getData.
     */
    private StringBuffer getCategoryAndLogicalGroupBlockPS(ReportParams params) {
        StringBuffer toRet = new StringBuffer();

        if (params.category != null) {
            toRet.append(" AND OpManagerObject.CATEGORY=? ");
        }

        if (params.logicalGroupId != 0) {
            // Keeps only URLs whose parent device belongs to one of the selected logical groups.
            // DISTINCT stops a device that is in several groups from repeating rows.
            toRet.append(" INNER JOIN (SELECT DISTINCT ManagedObject.NAME as MANAGEDNAME from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(params.selectedGroupIds).append(")) as GroupMO ON mo.PARENTKEY=GroupMO.MANAGEDNAME ");
        } else {
            if (params.userName != null) {
                toRet.append(" INNER JOIN GroupTable as GT ON OpManagerObject.NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
            }

        }

        return toRet;
    }

}
