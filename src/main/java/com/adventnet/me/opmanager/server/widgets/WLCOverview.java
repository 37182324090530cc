/*
 * Supplies a wireless-controller overview widget: one aggregate query returns, per controller
 * device, its name, display name, distinct SSID count, distinct AP count and summed client count.
 * Rows are returned as arrays and sent to the "wlcOverview" view. A non-null user name adds the
 * per-user filter.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

public class WLCOverview extends DefaultWidgetDataSource {

    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();

        String query = getQuery(params.userName);
        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
        List siteWiseData = DBQueryUtil.getDataAsArrays(query,false, true);
        response.reportData = siteWiseData;
        response.forward   = "wlcOverview";
        return response;
    }

    private String getQuery (String userName) {
        StringBuffer selQueryBuf = new StringBuffer();
        // The left joins keep access points that have no SSID or polled data. The distinct counts
        // stop SSIDs and APs from being counted more than once when a join produces several rows
        // per access point.
        selQueryBuf.append("select ManagedObject.name, ManagedObject.displayname as Device_Name, count(distinct WLCAPSSIDDetails.SSIDNAME) as SSID_Count, count(distinct APDetails.Name) as AP_Count, sum (WLCSSIDLastPolledData.CLIENTCOUNT) as Client_Count from APDetails Left Join WLCAPSSIDDetails on  APDetails.NAME = WLCAPSSIDDetails.PARENTOBJ Left Join WLCSSIDLastPolledData on WLCAPSSIDDetails.PARENTOBJ = WLCSSIDLastPolledData.AGENT and WLCAPSSIDDetails.INSTANCE = WLCSSIDLastPolledData.INSTANCE Left join ManagedObject on APDetails.REPORTSERVER = ManagedObject.name  ");
        if (userName != null) {
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName));
        }
        // Only access points whose REPORTSERVER appears in WLCObject are counted, and grouping by
        // both name and display name gives one row per controller device.
        selQueryBuf.append(" where APDetails.REPORTSERVER in (Select WLCObject.NAME from WLCObject) group by ManagedObject.DisplayName,ManagedObject.name ");
        return selQueryBuf.toString();
    }


}
