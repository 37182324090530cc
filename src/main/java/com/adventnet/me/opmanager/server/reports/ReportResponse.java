package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

/**
 * What a report hands to the page or the API: its data, the column headers, extra values, the
 * page definition that shows it and the heading of the page.
 */
public class ReportResponse {

    /**
     * Every field starts null and stays null unless the report sets it.
     */
    public Object reportData = null;

    public Object headers = null;

    public Map additionalRespData = null;

    public String pageDef = null;

    public String pageHeader = null;

    public ReportResponse() {
    }
}
