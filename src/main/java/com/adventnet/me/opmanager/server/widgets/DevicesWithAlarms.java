/*
 * Supplies a widget that lists devices with active alarms, read from the Alert table.
 * generateWidget returns a v2 list of per-alarm Properties, or for any other API version puts the
 * inherited view data and headers on the request and forwards to the RecentAlarms page. The SQL is
 * built in two layers: getSubQuery produces a filtered, grouped derived table named MiniAlert, and
 * getMainQuery joins it to ManagedObject and sorts it. Bind values go into parallel value and type
 * lists as the text is built, and ReportUtil.addPreparedStatementValues then applies them to the
 * statement.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DevicesWithAlarms extends RecentAlarmWidget {
    /**
     * Sets the inherited opClear and type fields before any widget is generated.
     */
    public DevicesWithAlarms() {
        this.opClear = "false";
        this.type = "DevicesWithAlarms";
    }
    
    @Override
    public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
        final WidgetResponse response = new WidgetResponse();
        try {
            // Only the exact string "v2" takes the list path; any other value, including null,
            // uses the request-attribute path.
            if ("v2".equals(params.apiVersion)) {
                response.reportData = this.getV2Data(params);
            }
            else {
                final Vector viewData = this.getViewData(params);
                // When the view data is empty, no headers are set and reportData stays unset.
                if (!viewData.isEmpty()) {
                    params.request.setAttribute("viewData", viewData);
                    Vector headerVec = null;
                    headerVec = this.getHeaderList();
                    response.reportData = viewData;
                    params.request.setAttribute("headerList", headerVec);
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        params.request.setAttribute("DevicesWithAlarms", "true");
        response.forward = "RecentAlarms";
        return response;
    }
    
    /**
     * Each row becomes a Properties holding source, display name, trimmed message, status image
     * path, entity, alarm id and poll id, in the main query's order. An SQLException is wrapped in
     * WidgetException, and the result set and statement are closed either way.
     */
    private List getV2Data(final WidgetParams params) throws WidgetException {
        final List list = new ArrayList();
        Properties prop = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final ArrayList stmtValues = new ArrayList();
        final ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            final String query = this.getMainQuery(params, stmtValues, stmtTypes);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            for (rs = stmt.executeQuery(); rs.next(); list.add(prop)) {
                prop = new Properties();
                prop.setProperty("source", rs.getString(1));
                prop.setProperty("displayName", rs.getString(2));
                prop.setProperty("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
                // The image path embeds the grouped minimum severity; for example seve 2 gives
                // /webclient/devices/images/status2.gif.
                prop.setProperty("imgsrc", "/webclient/devices/images/status" + rs.getInt(4) + ".gif");
                prop.setProperty("entity", rs.getString(5));
                prop.setProperty("alarmId", rs.getString(6));
                prop.setProperty("pollID", rs.getString(7));
            }
        }
        catch (final SQLException e) {
            throw new WidgetException(e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return list;
    }
    
    /**
     * Like getV2Data but keyed by source in a LinkedHashMap, and the untrimmed message is also
     * kept as tooltipmessage. When a source has several rows, each later row replaces the value
     * while the key keeps its first position.
     */
    private Map getData(final WidgetParams params) throws WidgetException {
        final LinkedHashMap viewData = new LinkedHashMap();
        Properties prop = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final ArrayList stmtValues = new ArrayList();
        final ArrayList<Integer> stmtTypes = new ArrayList<Integer>();
        try {
            final String query = this.getMainQuery(params, stmtValues, stmtTypes);
            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            ReportUtil.addPreparedStatementValues(stmt, stmtValues, stmtTypes);
            rs = stmt.executeQuery();
            while (rs.next()) {
                final String source = rs.getString(1);
                prop = new Properties();
                prop.setProperty("displayName", rs.getString(2));
                prop.setProperty("message", OpManagerServerUtil.trimAlarmMessage(rs.getString(3)));
                prop.setProperty("tooltipmessage", rs.getString(3));
                prop.setProperty("imgsrc", "/webclient/devices/images/status" + rs.getInt(4) + ".gif");
                prop.setProperty("entity", rs.getString(5));
                prop.setProperty("alarmId", rs.getString(6));
                viewData.put(source, prop);
            }
        }
        catch (final SQLException e) {
            throw new WidgetException(e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return viewData;
    }
    
    /**
     * Wraps the subquery in a column list whose positions match those read by getV2Data and
     * getData, joins ManagedObject for DISPLAYNAME, and sorts by display name, then severity
     * descending, then MODTIME.
     */
    private String getMainQuery(final WidgetParams params, final ArrayList stmtValues, final ArrayList<Integer> stmtTypes) {
        String subQuery = "";
        final String it360SPCondition = "";
        final StringBuffer queryBuf = new StringBuffer("select ");
        try {
            subQuery = this.getSubQuery(params, stmtValues, stmtTypes);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        queryBuf.append(" SOURCE,DISPLAYNAME,MMESSAGE,seve,ENTITY,ID,pollid from ");
        queryBuf.append(subQuery);
        queryBuf.append(" INNER JOIN ManagedObject mo ON MiniAlert.source=mo.NAME ORDER BY DISPLAYNAME,seve desc,MODTIME");
        return queryBuf.toString();
    }
    
    /**
     * Builds the MiniAlert derived table, adding a value and its type to stmtValues and stmtTypes
     * for each marker it writes, in text order.
     */
    private String getSubQuery(final WidgetParams params, final ArrayList stmtValues, final ArrayList<Integer> stmtTypes) {
        final String dbType = PureServerUtils.getDatabaseName();
        final StringBuffer queryBuf = new StringBuffer("(select ");
        // SQL Server rejects ORDER BY inside a derived table unless TOP is given, so on MSSQL the
        // subquery is capped at 10000 rows.
        if (dbType.equals("MSSQL")) {
            queryBuf.append("Top 10000 ");
        }
        queryBuf.append("SOURCE,ENTITY,MMESSAGE,min(AL.SEVERITY) as seve,MODTIME,AL.ID,AL.POLLID from Alert AL");
        // The site filter applies when a customer id is given, or in the SP edition when site ids
        // are given; in the SP edition the site id list replaces the customer id.
        if (params.customerId != null || (IT360Util.isSPEdition && params.siteIds != null)) {
            String tempSiteId = params.customerId + "";
            if (IT360Util.isSPEdition) {
                tempSiteId = params.siteIds;
            }
            queryBuf.append(" INNER JOIN ManagedObject MO ON AL.SOURCE=MO.NAME AND MO.SITEID in (" + ReportUtil.inQueryFormation(tempSiteId, stmtValues, stmtTypes) + ") ");
        }
        if (params.bview != null) {
            queryBuf.append(" INNER JOIN GroupTable GT ON AL.SOURCE=GT.MEMBERNAME AND GT.NAME=? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
        }
        // This filter joins ManagedObject under its own alias LGMO, so it can be combined with the site filter.
        if (params.logicalGroupId != 0L) {
            queryBuf.append(" INNER JOIN ManagedObject LGMO ON LGMO.NAME=AL.SOURCE INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (" + ReportUtil.inQueryFormation(params.selectedGroupIds, stmtValues, stmtTypes) + ")) as GroupMO ON LGMO.MOID=GroupMO.MANAGEDID");
        }
        try {
            final DataObject dObj = this.getDataObject(params.reportID);
            // If the widget association has any WidgetAlarmSeverity rows, alerts are limited to
            // those severities through a join on the report id; with no rows every severity
            // passes, and a DataAccessException skips this filter.
            final Iterator it = dObj.getRows("WidgetAlarmSeverity", dObj.getRow("WidgetAssociation"));
            if (it.hasNext()) {
                queryBuf.append(" INNER JOIN WidgetAlarmSeverity ws ON AL.SEVERITY=ws.SEVERITY AND ws.ID=? ");
                stmtValues.add(params.reportID);
                stmtTypes.add(ReportUtil.LONG);
            }
        }
        catch (final DataAccessException dae) {
            dae.printStackTrace();
        }
        // These conditions apply to every query: severity must be below 5, and the three listed
        // categories are left out.
        queryBuf.append(" where AL.SEVERITY<5 AND CATEGORY NOT IN('URL','NetworkPath','OpManager') ");
        final String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("AL");
        // The product filter is added only when AlarmApiUtil returns a non-empty condition for
        // alias AL.
        if (!productFilter.equals("")) {
            queryBuf.append(" AND ").append(productFilter);
        }
        if (params.category != null) {
            queryBuf.append(" AND AL.CATEGORY=? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
        }
        // min(AL.SEVERITY) is taken per group of these six columns; the ORDER BY MODTIME desc
        // decides which rows the MSSQL TOP keeps.
        queryBuf.append(" group by SOURCE,ENTITY,MMESSAGE,MODTIME,AL.ID,AL.POLLID order by MODTIME desc) as MiniAlert");
        return queryBuf.toString();
    }
}
