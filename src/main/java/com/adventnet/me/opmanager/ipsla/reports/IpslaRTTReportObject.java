/*
 * Sets up a VoIP round-trip-time report. initQueries builds query maps for a history table, one
 * chart and a speedometer dial, and the props methods fill those objects with columns, series and
 * dial settings. initChart2Props is empty, so no second chart is configured. All table and chart
 * settings read timeObject.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaRTTReportObject extends IpslaReportObject {

  /**
   * One generator instance for each report, used only by initQueries.
   */
  IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

  public IpslaRTTReportObject(TimeObject timeRange) {
    super(timeRange);
  }

  public IpslaRTTReportObject() {
    reportId = VOIP_RTT;
  }

  @Override
  public void initQueries() {

    // Set here too, so the time-range constructor also ends up with VOIP_RTT, and the PDF name is
    // derived from it.
    reportId = VOIP_RTT;

    pdfName = reportId;

    //Map containing the query parameters to be used to retrieve data for the table.
    tableDataQueryMap = queryGenerator.getVoipRTTHistory(timeObject,monitorId, this);

    chart1QueryMap = queryGenerator.getVoipRTTHistory(timeObject, monitorId);

    // Holds the query for the latest RTT value; initDial1Props reads it under the "avgRTT" key.
    dial1QueryMap = queryGenerator.getLatestVoipRTT(monitorId, timeObject);

  }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj) {

        tableObj.title = NmsUtil.GetString("webclient.ipsla.reports.rtthis");

        tableObj.subTitle = timeObject.subTitle;

        tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // Six columns, matched by index to columnUnits, columnKeys and colStatusKeys; the last
        // three are shown in milliseconds.
        tableObj.columnNames = new String[] {
            NmsUtil.GetString("webclient.ipsla.reports.detentime"),
            NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
            NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
            NmsUtil.GetString("webclient.ipsla.allnodes.min.rtt"),
            NmsUtil.GetString("webclient.ipsla.allnodes.max.rtt"),
            NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt") };
        String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
        tableObj.columnUnits = new String[]{
                "", "", "",msec,msec,msec
            };
        tableObj.columnKeys = new String[] { "displayDate",
                                             "SOURCENAME", "TARGETNAME",
                                             "minVal","maxVal","avgVal"};
        // Status keys are set only on the source, max and average columns.
        tableObj.colStatusKeys = new String[] { "","status","","","maxRTTStatus","status"};
    }

    /**
     * Left empty, so any second chart object passed in keeps its default properties.
     */
    @Override
    public void initChart2Props(IpslaReportChartObject chart){

    }

    /**
     * Properties for the RTT Speedometer
     * @param chart
     */
  @Override
  public void initDial1Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("webclient.ipsla.allnodes.rttime");
        chart.dialValueKey = "avgRTT";
        chart.dialUnit = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");

        /* Threshold limits for the RTT dial. */
        chart.setThresholdLimits(1);
    }


    /* Plotting for Min,Max and Avg */
    @Override
    public void initChart1Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("webclient.ipsla.reports.rtthis");

        chart.subTitle = timeObject.subTitle;

        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        chart.xAxisKey = "COLLECTIONTIME";
        // Series order is max, avg, min, matched by index to the display names and the three
        // colours below.
        chart.yAxisKeys = new String[] { "maxVal", "avgVal", "minVal" };

        chart.yAxisDispNames = new String[] {
            NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg"), NmsUtil.GetString("ipsla.reports.min") };

        // Each series display name maps to itself as its tooltip pattern.
        chart.tooltipSplPattern = new Properties();
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.max"));
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.avg"), NmsUtil.GetString("ipsla.reports.avg"));
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.min"));

        Color[] yaxisColors = new Color[3];
        yaxisColors[0] = new Color(224,127,14);
        yaxisColors[1] = new Color(88, 171, 215);
        yaxisColors[2] = new Color(144,187,37);

        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");
        chart.yAxisSeriesColors = yaxisColors;
        chart.width = 850;
        chart.height = 215;

        // Uses chartType 1, the same as the latency, MOS and packet loss charts.
        chart.chartType = 1;
    }

}
