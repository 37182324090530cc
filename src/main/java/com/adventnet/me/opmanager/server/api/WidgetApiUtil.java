package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

/**
 * Checks of the widget API on the dashboards that come with the product (listed in
 * DefaultDashboards): while widget actions are turned off, their widgets are neither added nor
 * removed.
 */
public class WidgetApiUtil {

    private WidgetApiUtil() {
    }

    /** Whether the dashboard of that name is one of the product's default dashboards. */
    public static boolean isDefaultDashBoard(String dashboardName) {
        // Null or blank names are false without a query; the name is trimmed before the lookup.
        if (dashboardName == null || dashboardName.trim().length() == 0) {
            return false;
        }
        return OpManagerDBUtil.selectValue("select Dashboard.DASHBOARDID from Dashboard inner join DefaultDashboards on DefaultDashboards.DASHBOARDID=Dashboard.DASHBOARDID where Dashboard.DASHBOARDNAME=?", dashboardName.trim()) != null;
    }

    /** Whether the widget (its association id) sits on one of the product's default dashboards. */
    public static boolean isWidgetInDefaultDashBoard(String widgetID) {
        // Only unsigned digits pass: "12a" and "-3" are false. More than 19 digits (for example
        // 9223372036854775808) still passes the check, and Long.valueOf then throws
        // NumberFormatException.
        if (widgetID == null || !widgetID.trim().matches("\\d+")) {
            return false;
        }
        return OpManagerDBUtil.selectValue("select WidgetAssociation.ASSOCIATIONID from WidgetAssociation inner join DefaultDashboards on DefaultDashboards.DASHBOARDID=WidgetAssociation.DASHBOARDID where WidgetAssociation.ASSOCIATIONID=?", Long.valueOf(widgetID.trim())) != null;
    }
}
