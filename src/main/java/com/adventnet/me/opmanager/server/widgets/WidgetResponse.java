package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.ReportResponse;

/**
 * A report response shown in a dashboard widget; forward names the widget page that shows it.
 */
public class WidgetResponse extends ReportResponse {

    /**
     * Null until the widget sets it, for example to "Grid" or "LastNHoursValues".
     */
    public String forward = null;

    public WidgetResponse() {
    }
}
