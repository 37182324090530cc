/*
 * Builds a heat map of file monitors across every device that has at least one. For each device it
 * loads the monitors from a stats table: the hourly archive table when the server role is 1,
 * otherwise the raw table for today of the device's probe. It tags each monitor with device names
 * and a monType and counts monitors per status string. It keeps the monitor in the list only if it
 * passes the optional "severity" request filter. The result map holds "Details", one label, status
 * and count entry per status, and "List", the kept monitors.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * File Heat Map Widget for OpManager
 */
public class FileHeatMapWidget extends DefaultWidgetDataSource {

    /**
     * A field shared across calls, so a call that fails returns the reportData left by the
     * previous call.
     */
    WidgetResponse response = new WidgetResponse();

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {

        try {
            // A null severity parameter means every monitor is listed.
            String severity = params.request.getParameter("severity");
            List deviceMoidList = FileMonitorDBUtil.getInstance().getMoidListOfDevicesWithFileMonitors();
            List fileMonitors = new ArrayList();
            HashMap propObj = new HashMap();

            String statsTableNameCentral = null;

            // The archive table name is the same for all devices, so it is looked up once before
            // the loop.
            if (NmsUtil.getServerRole() == 1) {
                statsTableNameCentral = StatsDataDBUtil.getInstance().getArchiveTable("STATSDATA_HOURLY");
            }

            for(int i = 0;i<deviceMoidList.size();i++){
                Long moid = (Long) deviceMoidList.get(i);
                OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(moid);
                Map fileMap = null;
                if (NmsUtil.getServerRole() == 1) {
                    fileMap = FileMonitorDBUtil.getInstance().showFileMonitorsInSnapshot(moid, statsTableNameCentral, params.userName);
                } else {
                    // Each device may belong to a different probe, so its table name is resolved
                    // per device.
                    String statsTableName = ReportUtil.getInstance().getTodayRawTableName(opmObj.getProbeID());
                    fileMap = FileMonitorDBUtil.getInstance().showFileMonitorsInSnapshot(moid, statsTableName, params.userName);
                }
                Iterator itr = fileMap.keySet().iterator();
                while (itr.hasNext()) {
                    Map temp = (Map) fileMap.get(itr.next());
                    temp.put("deviceName", opmObj.getName());
                    temp.put("displayName", opmObj.getDisplayName());
                    temp.put("monType","fileMonitors");
                    String statusStr = (String) temp.get("statusStr");
                    // Counts monitors per status string; for example statuses Clear, Critical,
                    // Clear give Clear=2 and Critical=1.
                    if(!propObj.containsKey(statusStr))
                    {
                        propObj.put(statusStr, 1);
                    }else{
                        propObj.put(statusStr, (Integer)propObj.get(statusStr)+1);
                    }
                    // A monitor is kept when its status string occurs anywhere inside the severity
                    // parameter, so one parameter can list several statuses; the counts above
                    // still include filtered-out monitors.
                    if (severity != null) {
                        if (severity == null || severity.contains((String) temp.get("status"))) {
                            fileMonitors.add(temp);
                        }
                    } else {
                        fileMonitors.add(temp);
                    }
                }
            }
            ArrayList detailsList = new ArrayList();
            Iterator tempPropKeys = propObj.keySet().iterator();
            while(tempPropKeys.hasNext())
            {
                String sev = (String) tempPropKeys.next();
                HashMap tProp = new HashMap();
                // Label is the localized status string and Status is the value SeverityInfo maps
                // it to.
                tProp.put("Label",NmsUtil.GetString(sev));
                tProp.put("Status",SeverityInfo.getInstance().getValue(sev));
                tProp.put("Count",propObj.get(sev));
                detailsList.add(tProp);
            }
            HashMap toRet = new HashMap();
            toRet.put("Details",detailsList);
            toRet.put("List", fileMonitors);
            response.reportData = toRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
