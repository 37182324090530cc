/*
 * Adds widget-specific fields to report parameters; the defaults are loadType "CustomGraph" and
 * apiCall false.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.ReportParams;

public class WidgetParams extends ReportParams {

    public WidgetDataSource widgetDataSource  = null;

    public String widgetName = null;

    public String loadType = "CustomGraph";

    public boolean apiCall = false;

    public int width;

}
