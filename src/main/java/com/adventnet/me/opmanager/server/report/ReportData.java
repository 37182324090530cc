/*
 * Mutable holder for one report's id, data source, name and type.
 */
package com.adventnet.me.opmanager.server.report;

public class ReportData {
    public Long reportId = null;
    public String dataSourceName = null;
    public String  reportName = null;
    public String reportType = null;
}
