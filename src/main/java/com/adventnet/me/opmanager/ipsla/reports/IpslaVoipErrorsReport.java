package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

/**
 * VoIP errors report: the packets lost each way and the packet errors (late arrival, missing in
 * action, out of sequence) per period in the table, the call path's availability (successful,
 * busy, internal errors) in the first chart and the packet errors in the second.
 */
public class IpslaVoipErrorsReport extends IpslaReportObject {
    /**
     * The query generator is taken once for each report object.
     */
    IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

    public IpslaVoipErrorsReport(TimeObject timeObj) {
        super(timeObj);
    }

    public IpslaVoipErrorsReport() {
        reportId = VOIP_ERRORS;
    }

    @Override
    public void initQueries() {
        // Also set here because the time-range constructor leaves reportId unset.
        reportId = VOIP_ERRORS;
        pdfName = reportId;

        /* Query Paramaters for retrieving the table data, a page at a time */
        tableDataQueryMap = queryGenerator.getVoipPacketErrors(timeObject, monitorId, this);

        /* Query Parameters for the call path availability chart: successful, busy and errors (%) */
        chart1QueryMap = queryGenerator.getVoipProbeAvailability(timeObject, monitorId);

        /* Query Parameters for the packet errors chart, over the whole period */
        chart2QueryMap = queryGenerator.getVoipPacketErrors(timeObject, monitorId);
    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj) {

        tableObj.title = NmsUtil.GetString("webclient.map.view.errors");

        tableObj.subTitle = timeObject.subTitle;

        tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // The names, keys, units and status keys are matched by position, eight each; a change to
        // one must be made in all four.
        tableObj.columnNames = new String[] {
            NmsUtil.GetString("webclient.ipsla.reports.detentime"),
            NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
            NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
            NmsUtil.GetString("ipsla.reports.voipError.srctodst.packloss"),
            NmsUtil.GetString("ipsla.reports.voipError.dsttosrc.packloss"),
            NmsUtil.GetString("Packet Late Arrival"),
            NmsUtil.GetString("MIA"),
            NmsUtil.GetString("Out Of Sequence") };

        // The table shows "displayDate", while the charts read "minTime" and "COLLECTIONTIME".
        tableObj.columnKeys = new String[] { "displayDate",
                                             "SOURCENAME", "TARGETNAME",
                                             "packetLossSD", "packetLossDS",
                                             "lateArrival", "MIA", "outOfSequence" };

        // The counts and losses are shown without a unit.
        tableObj.columnUnits = new String[] { "", "", "", "", "", "", "", "" };

        // The source-to-destination loss takes the row status, the other direction its own.
        tableObj.colStatusKeys = new String[] { "", "status", "", "status", "packetLossDSStatus", "", "", "" };
    }

    /**
     * The call path's availability per period: the shares of successful, busy and failed
     * operations, stacked.
     */
    @Override
    public void initChart1Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("webclient.ipsla.allnodes.availability");
        chart.subTitle = timeObject.subTitle;
        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // Bar labels come from minTime as it is shown; only Date values get the time format.
        chart.xAxisKey = "minTime";
        // The three shares are stacked in each bar, in this order.
        chart.yAxisKeys = new String[] { "successPerc", "busy", "internalErrors" };
        chart.yAxisDispNames = new String[] {
            NmsUtil.GetString("webclient.ipsla.troubleshoot.Success"),
            NmsUtil.GetString("webclient.ipsla.reports.sysbusy"),
            NmsUtil.GetString("webclient.map.view.errors") };

        // $time is replaced by the row's minTime as shown on its bar.
        chart.tooltipPattern = "$series : $value % ($time)";

        // The colors follow yAxisKeys by position.
        Color[] yAxisColors = new Color[chart.yAxisKeys.length];
        yAxisColors[0] = new Color(15, 138, 73);
        yAxisColors[1] = new Color(255, 143, 24);
        yAxisColors[2] = new Color(156, 0, 0);
        chart.yAxisSeriesColors = yAxisColors;

        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.yAxisLabel = NmsUtil.GetString("webclient.ipsla.allnodes.availability") + " %";
        // With the lower bound left at -1, the axis runs from 0 to 100.
        chart.yAxisUpperBound = 100.0;
        chart.width = 850;
        chart.height = 215;
        chart.chartType = IpslaReportChartObject.BAR_CHART;
    }

    /**
     * The packet errors per period: packets arriving late, missing in action and out of sequence.
     */
    @Override
    public void initChart2Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("webclient.map.view.errors");
        chart.subTitle = timeObject.subTitle;
        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // Rows with no usable value under COLLECTIONTIME are left out of this chart.
        chart.xAxisKey = "COLLECTIONTIME";
        chart.yAxisKeys = new String[] { "lateArrival", "MIA", "outOfSequence" };
        chart.yAxisDispNames = new String[] {
            NmsUtil.GetString("Packet Late Arrival"),
            NmsUtil.GetString("MIA"),
            NmsUtil.GetString("Out Of Sequence") };

        // The empty set has no special patterns, so every series uses tooltipPattern.
        chart.tooltipSplPattern = new Properties();
        chart.tooltipPattern = "$series : $value ($time)";

        Color[] yAxisColors = new Color[chart.yAxisKeys.length];
        yAxisColors[0] = new Color(12, 78, 165);
        yAxisColors[1] = new Color(246, 95, 40);
        yAxisColors[2] = new Color(225, 18, 96);
        chart.yAxisSeriesColors = yAxisColors;

        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.yAxisLabel = NmsUtil.GetString("ipsla.NumberofPacktets");
        chart.width = 850;
        chart.height = 230;
        chart.chartType = IpslaReportChartObject.AREA_CHART;
    }
}
