/*
 * Supplies LogReports with the columns, headers and joins for maintenance-schedule log entries.
 * Only rows whose trigger type is 'DowntimeScheduler' are kept. The six selected columns line up
 * with the six header entries: device display name, device name, schedule name, message, type and
 * collection time.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.nms.util.NmsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class MaintenanceLogs extends LogReports {

    /**
     * LinkedHashMap keeps insertion order, so the header labels show in the same order as the
     * selected columns, each with its width.
     */
    Map headers = null;

    public MaintenanceLogs() {

        headers = new LinkedHashMap();
        headers.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"),
                "18%");
        headers.put(NmsUtil.GetString("webclient.reports.tags.schedulename"),
                "18%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.message"),
                "36%");
        headers.put(NmsUtil.GetString("webclient.common.widgets.type"), "10%");
        headers
                .put(NmsUtil.GetString("webclient.reports.tags.logtime"), "18%");
        // The sixth header has an empty label.
        headers.put("", "8%");

    }

    @Override
    protected void initialize(ReportParams params, ReportResponse resp) {
        resp.headers = headers;
    }

    @Override
    protected String getSelectedAndWhereClause() {
        StringBuffer sb = new StringBuffer();
        sb
                .append(" AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID")
                .append(
                        " INNER JOIN MaintenanceTask ON SystemLog.TRIGGERID=MaintenanceTask.MS_INSTANCEID")
                .append(
                        " INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='DowntimeScheduler'");
        return sb.toString();
    }

    @Override
    protected String getWhereClause() {
        StringBuffer sb = new StringBuffer();
        sb
                .append(" AS SystemLog INNER JOIN ManagedObject ON SystemLog.MOID=ManagedObject.MOID")
                .append(
                        " INNER JOIN MaintenanceTask ON SystemLog.TRIGGERID=MaintenanceTask.MS_INSTANCEID")
                .append(
                        " INNER JOIN LogType ON SystemLog.TYPE=LogType.ID INNER JOIN LogTriggerType ON SystemLog.TRIGGERTYPE=LogTriggerType.ID AND LogTriggerType.TYPE='DowntimeScheduler'");
        return sb.toString();
    }

    @Override
    protected String getSelectedClause() {
        StringBuffer sb = new StringBuffer();
        sb
                .append("select ManagedObject.DISPLAYNAME,ManagedObject.NAME,MS_NAME,LOGMESSAGE,LogType.TYPE,COLLECTIONTIME from ");
        return sb.toString();
    }

}
