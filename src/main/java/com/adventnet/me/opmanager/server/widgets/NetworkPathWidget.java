/*
 * Builds the grid data for a dashboard widget that lists network path monitors. One query joins
 * the widget's chosen monitors (WidgetMonitorDetails rows for the report ID) to their polled data
 * and managed objects. Each row becomes a map that also carries the latest polled value from
 * OpManagerDataDecoder. The list is returned under "networkPaths" with the "Grid" forward, and a
 * failed query still yields a response with whatever rows were read.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom network path widget: the monitors of the network paths chosen for it
 * (WidgetMonitorDetails), each with its path, monitor, instance and latest value.
 */
public class NetworkPathWidget {

    public WidgetResponse getWidgetResponse(WidgetParams params) {
        List paths = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only managed objects of type NetworkPath are kept, sorted by display name; the
            // widget's report ID fills the single parameter.
            ps = ConnectionPool.getInstance().getRestAPIPreparedStatement("SELECT pd.ID, pd.AGENT, mo.DISPLAYNAME, pd.POLICYNAME, pd.NAME, w.INSTANCE FROM WidgetMonitorDetails w INNER JOIN PolledData pd ON w.MONITORID=pd.ID INNER JOIN ManagedObject mo ON mo.NAME=pd.AGENT WHERE w.ASSOCIATIONID=? AND mo.TYPE='NetworkPath' ORDER BY mo.DISPLAYNAME"); //No I18N
            ps.setLong(1, params.reportID.longValue());
            rs = ps.executeQuery();
            while (rs.next()) {
                Map path = new HashMap();
                long pollID = rs.getLong(1);
                path.put("pollID", String.valueOf(pollID));
                path.put("name", rs.getString(2));
                path.put("displayName", rs.getString(3));
                // The policy name is preferred as the monitor name; the polled data's own name is
                // used when the policy name is null.
                path.put("monitorName", rs.getString(4) != null ? rs.getString(4) : rs.getString(5));
                String instance = rs.getString(6);
                path.put("instance", instance == null ? "" : instance);
                Map values = OpManagerDataDecoder.getLastPolledValueForVPN(pollID);
                // With an instance, the value is looked up by that instance in the map read for
                // the poll ID; without one, the latest cached collection for the poll ID is used.
                Object value = instance != null ? values.get(instance) : OpManagerDataDecoder.getLatestDataCollectionCacheForPD(pollID);
                // A missing value becomes an empty string, as a missing instance does above.
                path.put("value", value == null ? "" : value.toString());
                paths.add(path);
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so the widget still answers with the paths read
            // before the failure, possibly none.
            OpManagerLogger.printErr(2, "NetworkPathWidget : cannot read the network paths of the widget " + params.reportID, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
        Map widgetData = new HashMap();
        widgetData.put("networkPaths", paths);
        WidgetResponse response = new WidgetResponse();
        response.reportData = widgetData;
        response.forward = "Grid";
        return response;
    }
}
