/*
 * Sets up a packet loss report for two directions. initQueries builds query maps for a
 * source-to-destination digital meter, a history table and one chart per direction.
 * initChart2Props starts from initChart1Props and replaces only the subtitle, series name and
 * colour, so both charts plot the same "packetLoss" key and differ in the query map behind them.
 * All props methods read timeObject.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaPacketLossReport extends IpslaReportObject {
    /**
     * One generator instance for each report, used only by initQueries.
     */
    IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

    public IpslaPacketLossReport(TimeObject timeObj) {
        super(timeObj);
    }

     public IpslaPacketLossReport(){
          reportId = VOIP_PACKETLOSS;
     }

    @Override
    public void initQueries() {

          // Set again here so the time-range constructor also ends up with VOIP_PACKETLOSS, and
          // the PDF name follows it.
          reportId = VOIP_PACKETLOSS;
          pdfName = reportId;

        /* Query Parameters for retrieving data for the digital meter - Packet Loss (Source->Destination) */
        digitalMeterQueryMap = queryGenerator.getLatestPacketLossSD(monitorId, timeObject);


        /* Query Paramaters for retrieving the table data */
        tableDataQueryMap = queryGenerator.getPacketLossHistory(timeObject, monitorId,this);


        /* Query Parameters for retrieving data for Packet Loss Distribution Chart (Source->Destination) */
        chart1QueryMap = queryGenerator.getPacketLossHistorySD(timeObject, monitorId);


        /* Query Parameters for retrieving data for Packet Loss Distribution Chart (Destination->Source) */
        chart2QueryMap = queryGenerator.getPacketLossHistoryDS(timeObject, monitorId);

    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj) {

        tableObj.title = NmsUtil.GetString("ipsla.reports.packetloss.title");

        tableObj.subTitle = timeObject.subTitle;


        tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // Five columns, matched by index to columnKeys, columnUnits and colStatusKeys.
        tableObj.columnNames = new String[] {
            NmsUtil.GetString("webclient.ipsla.reports.detentime"),
            NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
            NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
            NmsUtil.GetString("ipsla.reports.packetloss.srcdst"),
            NmsUtil.GetString("ipsla.reports.packetloss.dstsrc") };

        tableObj.columnKeys = new String[] { "displayDate",
                                             "SOURCENAME", "TARGETNAME",
                                             "packLossPercSD", "packLossPercDS" };

        // Only the two loss-percentage columns carry a unit.
        tableObj.columnUnits = new String[] { "","","","%","%" };

        // The source-to-destination column uses the plain "status" key, and the reverse direction
        // has its own key.
        tableObj.colStatusKeys =  new String[] { "","status","","status","packetLossDSStatus" };

    }

  @Override
  public void initChart2Props(IpslaReportChartObject chart) {

        // Chart 1's settings, including title, size and tooltip pattern, are applied first. The
        // lines below then overwrite only what differs for the reverse direction.
        initChart1Props(chart);

        //Destination to Source sub title
        chart.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.subTitle");

        //Destination to Source Plot
        chart.yAxisDispNames = new String[]{NmsUtil.GetString("ipsla.reports.voipError.dsttosrc.packloss")};
        // The same key as chart 1. The values differ because this chart is filled from
        // chart2QueryMap.
        chart.yAxisKeys = new String[]{"packetLoss"};

        // The array is sized from yAxisKeys, here one entry, so only index 0 is filled.
        Color[] yAxisColors = new Color[chart.yAxisKeys.length];
        yAxisColors[0] = new Color(224,127,14);
        chart.yAxisSeriesColors = yAxisColors;
    }

    /**
     * Plots the Source to Destination data
     * @param chart
     */
    @Override
    public void initChart1Props(IpslaReportChartObject chart) {

        chart.title = NmsUtil.GetString("ipsla.reports.packetloss.title");

        chart.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.srctodst");
        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        chart.subTitle = timeObject.subTitle;

        chart.xAxisKey = "COLLECTIONTIME";
        chart.yAxisKeys = new String[] { "packetLoss"};

        chart.yAxisDispNames = new String[] {
            NmsUtil.GetString("ipsla.reports.voipError.srctodst.packloss")
            };

        chart.tooltipSplPattern = new Properties();
        // A single tooltip entry maps the packet-loss label to its tooltip text.
        chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.voipDashboard.Pack.Loss"),NmsUtil.GetString("ipsla.reports.voiperror.tooltip.packloss"));

        Color[] yAxisColors = new Color[chart.yAxisKeys.length];
        Color blue = new Color(12,78,165);
        yAxisColors[0] = blue;
        chart.yAxisSeriesColors = yAxisColors;

        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.yAxisLabel = NmsUtil.GetString("ipsla.NumberofPacktets");
        chart.width = 850;
        chart.height = 230;
        chart.chartType = 1;
    }


    @Override
    public void initDigitalMeterProps(IpslaReportChartObject digitalMeter){

        digitalMeter.title = NmsUtil.GetString("ipsla.reports.packetloss.chart.title");
        digitalMeter.key = "packetLoss";
        // The meter unit is a literal percent sign, not a localised string.
        digitalMeter.unit = "%";
    }
}
