/*
 * Produces one row per probe, taken from ManagedObject rows of TYPE 'Region' that have a
 * RegionalServerInfo entry. Each row holds status, last update time, alert counts and device
 * totals. Alert and device counts are subqueries grouped by PROBEID and LEFT JOINed, so probes
 * without alerts or devices still appear. Both subqueries apply the business-view filter for the
 * requesting user. The rows are read into maps, sorted by status, and forwarded to the "SiteList"
 * view.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SiteWidget extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params)
            throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        List siteWiseData = new ArrayList();
        
        // alertCount counts alerts with SEVERITY below 5; ERRDEV counts the distinct devices
        // raising them. TOTALDEVCOUNT counts each probe's devices that also have an
        // OpManagerObject row.
        String query = "SELECT ProbeDetails.PROBENAME,ProbeDetails.PROBEDISPLAYNAME,ProbeDetails.STATUS as status,"
                + "ProbeDetails.PROBEID,ProbeDetails.SITEID,RegionalServerInfo.lastupdatetime,AlertDetails.alertCount,"
                + "AlertDetails.ERRDEV,DeviceDetails.TOTALDEVCOUNT FROM (SELECT NAME as PROBENAME,DISPLAYNAME as PROBEDISPLAYNAME,STATUS,"
                + "MOID as PROBEID,SITEID FROM ManagedObject WHERE TYPE='Region') as ProbeDetails "
                + "INNER JOIN RegionalServerInfo on RegionalServerInfo.NAME=ProbeDetails.PROBENAME "
                + "LEFT JOIN (SELECT mo.PROBEID, Count(Alert.ENTITY) as alertCount, Count(DISTINCT(Alert.SOURCE)) as ERRDEV from "
                + "ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join Alert on oo.NAME=Alert.SOURCE "
                + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME",params.userName)+" where Alert.SEVERITY<5 "
                + "GROUP BY mo.PROBEID) as AlertDetails on AlertDetails.PROBEID=ProbeDetails.PROBEID "
                + "LEFT JOIN (SELECT ManagedObject.PROBEID,COUNT(ManagedObject.NAME) as TOTALDEVCOUNT FROM ManagedObject INNER JOIN "
                + "OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME "
                + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",params.userName)
                + " GROUP BY ManagedObject.PROBEID) as DeviceDetails on DeviceDetails.PROBEID=ProbeDetails.PROBEID "
                + "ORDER BY status";
        ResultSet rs = null;
        try {
            OpManagerLogger.printLog(4,"WidgetID : "+params.reportID+" : "+params.name+" Widget Query : \n"+query);
            rs = NmsUtil.relapi.query(query.toString());
            while(rs.next())
            {
                HashMap tempMap = new HashMap();
                tempMap.put("probeName", rs.getString("PROBENAME"));
                tempMap.put("displayName", rs.getString("PROBEDISPLAYNAME"));
                tempMap.put("status",rs.getString("STATUS"));
                tempMap.put("probeID", rs.getString("PROBEID"));
                tempMap.put("siteID",rs.getString("SITEID"));
                // LASTUPDATETIME is read as a long and formatted with the default time format.
                tempMap.put("lastupdatetime",ReportUtil.getInstance().formatDefaultTime(rs.getLong("LASTUPDATETIME")));
                // getInt returns 0 for the NULL a missing LEFT JOIN match produces, so a probe
                // with no alerts shows 0.
                tempMap.put("alertCount", rs.getInt("alertCount"));
                tempMap.put("errDevCount", rs.getInt("ERRDEV"));
                tempMap.put("totalDevCount", rs.getInt("TOTALDEVCOUNT"));
                siteWiseData.add(tempMap);
            } 
        }
        catch(Exception e){
          // Errors are only printed, so a failed query yields an empty or partial list rather than
          // an exception.
          e.printStackTrace();  
        }
        finally{
            if(rs!=null){
                try {
                    rs.close();
                } 
                catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // The list of maps becomes the report data even when it is empty.
        response.reportData = siteWiseData;
        response.forward = "SiteList";
        
        return response;
    }

}
