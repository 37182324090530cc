/*
 * Builds the notification log report and its widget by supplying the SQL pieces and row mapping
 * that the inherited log report code runs. The query joins each system log entry to its device,
 * notification profile, log type and trigger type, and keeps only entries that a notification
 * triggered and that are not audit entries. generateReport lets the superclass run the report,
 * then records which of the nine values in each row stay hidden, while constructReportData fills
 * those rows in the column order of the select clause. One five-column header map serves both the
 * report, through initialize, and the widget, through request attributes. showEdit and saveEdit
 * read and write the widget's stored settings.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.EditWidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetException;
import com.adventnet.me.opmanager.server.widgets.WidgetParams;
import com.adventnet.me.opmanager.server.widgets.WidgetResponse;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationLogs extends LogReports {

    /**
     * Maps each column title to its width, in display order because it is a LinkedHashMap; the
     * five widths add up to 100% (20+15+35+10+20).
     */
    Map headers = null;

    public NotificationLogs() {
        this.headers = new LinkedHashMap();
        this.headers.put(NmsUtil.GetString("webclient.common.widgets.devicename"), "20%");
        this.headers.put(NmsUtil.GetString("webclient.common.widgets.profilename"), "15%");
        this.headers.put(NmsUtil.GetString("webclient.common.widgets.message"), "35%");
        this.headers.put(NmsUtil.GetString("webclient.common.widgets.type"), "10%");
        this.headers.put(NmsUtil.GetString("webclient.common.widgets.triggertime"), "20%");
    }

    public ReportResponse generateReport(ReportParams params) {
        // Put into the shared parameter map before the superclass call, so the superclass sees it.
        params.parameterMap.put("pageDefLocalRef", "notificationProfile");
        ReportResponse reportRes = super.generateReport(params);
        Map addnlMap = reportRes.additionalRespData;
        // Skip columns and the page definition are added only when rows came back; otherwise the
        // response is returned exactly as the superclass built it.
        if (reportRes.reportData != null) {
            ArrayList skipCol = new ArrayList();
            // Read as zero-based positions in the rows built by constructReportData, 1, 6, 7 and 8
            // hide the device name, action name, log entity and raw timestamp. That leaves display
            // name, profile, message, type and formatted time, which matches the five headers.
            skipCol.add(new Integer(1));
            skipCol.add(new Integer(6));
            skipCol.add(new Integer(7));
            skipCol.add(new Integer(8));
            addnlMap.put("SKIPCOLUMNS", skipCol);
            reportRes.additionalRespData = addnlMap;
            reportRes.pageDef = "notificationProfile";
        }
        return reportRes;
    }

    protected void initialize(ReportParams params, ReportResponse resp) {
        resp.headers = this.headers;
    }

    /**
     * The fragment begins with an alias, so it has to follow a table name directly; unlike
     * getWhereClause, it also drops entries whose profile action is Run Book.
     */
    protected String getSelectedAndWhereClause() {
        StringBuffer sb = new StringBuffer();
        sb.append(
                " AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID INNER JOIN NotificationProfile ON SystemLog.TRIGGERID=NotificationProfile.PROFILEID INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='Notification' AND LogType.TYPE !='Audit' and NotificationProfile.ACTIONNAME !='Run Book'");
        return sb.toString();
    }

    protected String getWhereClause() {
        StringBuffer sb = new StringBuffer();
        sb.append(
                " AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID  INNER JOIN NotificationProfile ON SystemLog.TRIGGERID=NotificationProfile.PROFILEID INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='Notification' AND LogType.TYPE !='Audit'");
        return sb.toString();
    }

    protected String getSelectedClause() {
        StringBuffer sb = new StringBuffer();
        // This column order fixes the result set positions that constructReportData reads: 1
        // display name, 2 name, 3 profile, 4 message, 5 log type, 6 collection time, 7 action
        // name, 8 log entity.
        sb.append(
                "select ManagedObject.DISPLAYNAME,ManagedObject.NAME,PROFILENAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME,ACTIONNAME,LOGENTITY from ");
        return sb.toString();
    }

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // Rows come from the inherited getData, and params.request must be non-null because the
        // headers and rows are published on it for the NotificationProfile view.
        List data = getData(params, false);
        response.reportData = data;
        params.request.setAttribute("headersList", this.headers);
        params.request.setAttribute("notificationLogs", data);
        response.forward = "NotificationProfile";
        return response;
    }

    public EditWidgetResponse showEdit(Long widgetAssocID, HttpServletRequest request,
            HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        // Marks the edit form as shown, then copies the saved settings for widgetAssocID into the
        // request; a data access failure is rethrown wrapped in WidgetException.
        widgetResponse.setResponse("show", "1");
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
            widgetResponse.setPage("editNotificationLogsPage");

        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }

        return widgetResponse;
    }

    public void saveEdit(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws WidgetException {
        try {
            // Read, modify, write: the widget rows are fetched, changed in memory from the
            // request, then saved in one update call; any DataAccessException becomes a
            // WidgetException.
            final DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }

    /**
     * Appends one nine-element list per result row and returns rs after it has moved past its last
     * row. Positions 0 to 4 hold display name, name, profile, message and type; 5 holds the
     * formatted time, 6 the action name, 7 the log entity and 8 the raw timestamp.
     */
    protected ResultSet constructReportData(List reportData, ResultSet rs) throws Exception {
        List dataList = null;
        while (rs.next()) {
            reportData.add(dataList = new ArrayList());
            // 1 to 5 is common data
            for (int i = 1; i < 6; i++) {
                // Column 4, the log message, is read as a string; the other four keep the driver's
                // object type.
                if (i == 4) {
                    dataList.add(rs.getString(i));
                } else {
                    dataList.add(rs.getObject(i));
                }
            }
            // 6 - collection time
            dataList.add(ReportUtil.getInstance().formatDefaultTime(rs.getTimestamp(6)));
            // 7 - action name 8 - log entity
            dataList.add(rs.getObject(7));
            dataList.add(rs.getObject(8));
            // 9-original time
            dataList.add(rs.getTimestamp(6));
        }
        return rs;
    }
}
