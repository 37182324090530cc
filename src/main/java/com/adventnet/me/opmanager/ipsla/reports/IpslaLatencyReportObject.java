/*
 * Sets up a one-way latency report. initQueries takes the shared timeObject and monitorId and
 * builds query maps for four parts: the history table, the source-to-destination chart, the
 * destination-to-source chart and the digital meter. The init*Props methods then fill the table,
 * chart and meter objects they are given with titles, column layouts and series settings. Every
 * props method reads timeObject fields, so a null timeObject throws there. The two charts are
 * configured the same way and differ only in subtitle and in which query map feeds them.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaLatencyReportObject extends IpslaReportObject
{

    /**
     * One generator instance is fetched for each report object and is used only by initQueries.
     */
    IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

    /**
     * Does not set reportId itself; initQueries assigns it later, so a report built this way still
     * gets ONEWAY_LATENCY once its queries are initialised.
     */
    public IpslaLatencyReportObject(TimeObject timeRange){
        super(timeRange);
    }

    public IpslaLatencyReportObject(){
        reportId = ONEWAY_LATENCY;
    }


    @Override
    public void initQueries(){

        // The id is assigned again here so both constructors end with the same reportId, and the
        // PDF name is derived from it.
        reportId = ONEWAY_LATENCY;
        pdfName = reportId;

        //Map containing the query parameters needed for retrieving data for table.
        tableDataQueryMap = queryGenerator.getCallPathLatencyHistory(timeObject, monitorId,this);

        //Map containing the query parameters needed for retrieving data for chart (source->destination)
        chart1QueryMap = queryGenerator.getCallPathLatencyHistorySD(timeObject,monitorId);

        //Map containing the query parameters needed for retrieving data for chart (destination->source)
        chart2QueryMap = queryGenerator.getCallPathLatencyHistoryDS(timeObject,monitorId);

        //value to be displayed in the latency digital meter.(source->destination)
        digitalMeterQueryMap = queryGenerator.getLatestLatencySD(monitorId,timeObject);


    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj){

        tableObj.title = NmsUtil.GetString("ipsla.reports.latency.title");

        tableObj.subTitle = timeObject.subTitle;

        tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        // Nine columns. columnUnits, columnKeys, colStatusKeys and columnWidths each hold nine
        // entries matched by index, so adding a column means extending all five arrays in step.
        tableObj.columnNames = new String[] {NmsUtil.GetString("webclient.ipsla.reports.detentime"),
                                             NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
                                             NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
                                             NmsUtil.GetString("ipsla.reports.srcdstmin"),
                                             NmsUtil.GetString("ipsla.reports.srcdstmax"),
                                             NmsUtil.GetString("ipsla.reports.srcdstavg"),
                                             NmsUtil.GetString("ipsla.reports.dstsrcmin"),
                                             NmsUtil.GetString("ipsla.reports.dstsrcmax"),
                                             NmsUtil.GetString("ipsla.reports.dstsrcavg")
                                             };

       // Three group headers: a blank one over the date, source and destination columns, then the
       // two direction groups.
       tableObj.parentColHeaders =  new String[] {"",NmsUtil.GetString("ipsla.reports.jitter.columnHeader.srctodst"),NmsUtil.GetString("ipsla.reports.jitter.columnHeader.dsttosrc")};

       // These widths add up to 102 (16+17+15 plus six columns of 9).
       tableObj.columnWidths = new int[] {16,17,15,9,9,9,9,9,9};

       tableObj.parentColWidth = new String[]{"6","6","6"};

        String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
       tableObj.columnUnits = new String[]{"","","",
                                           msec,msec,msec,
                                           msec,msec,msec};

       tableObj.columnKeys = new String[]{"displayDate","SOURCENAME","TARGETNAME",
                                          "minVal","maxVal","avgVal",
                                          "minValDS","maxValDS","avgValDS"};

       // An empty entry gives that column no status key; the source column and the
       // source-to-destination average column both use the plain "status" key.
       tableObj.colStatusKeys = new String[]{"","status","","","maxLatencyStatus","status","","maxLatencyDSStatus","avgLatencyDSStatus"};
    }

    @Override
    public void initChart2Props(IpslaReportChartObject chart){

        // All settings are copied from chart 1 first, and only the subtitle is then replaced.
        // Reversing the order would let chart 1's subtitle overwrite this one.
        initChart1Props(chart);

        //Destination to Source - Sub title for Series 1 & Series2
        chart.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.subTitle");
    }

    @Override
    public void initChart1Props(IpslaReportChartObject chart){

        chart.title = NmsUtil.GetString("ipsla.reports.latency.title");

        chart.subTitle = timeObject.subTitle;

        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        //Source to Destination - Sub title for Series 1 & Series2
        chart.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.srctodst");

        chart.xAxisKey = "COLLECTIONTIME";

        // Series order is max, avg, min, and it must match yAxisDispNames and yAxisSeriesColors
        // index for index.
        chart.yAxisKeys = new String[]{"maxVal","avgVal","minVal"};

        chart.yAxisDispNames = new String[]{NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.avg"), NmsUtil.GetString("ipsla.reports.min")};

        // Each series display name maps to itself as its tooltip pattern.
        chart.tooltipSplPattern = new Properties();
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.max"));
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.avg"), NmsUtil.GetString("ipsla.reports.avg"));
        chart.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.min"), NmsUtil.GetString("ipsla.reports.min"));

        Color[] yaxisColors = new Color[3];
        yaxisColors[0] = new Color(228, 64, 55);
        yaxisColors[1] = new Color(69, 103, 175);
        yaxisColors[2] = new Color(144,187,37);

        chart.xAxisLabel = timeObject.xAxisLabel;

        chart.yAxisLabel = NmsUtil.GetString("ipsla.reports.latency(msec)");
        chart.yAxisSeriesColors = yaxisColors;
        // Both direction charts get this fixed 850 by 230 size, because chart 2 inherits it
        // through initChart1Props.
        chart.width = 850; chart.height = 230;

        chart.chartType = 1;
    }

    @Override
    protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter){

        digitalMeter.title = NmsUtil.GetString("ipsla.reports.latency.chart.title");
        // The meter value is looked up under "avgLatency" and shown in milliseconds.
        digitalMeter.key = "avgLatency";
        digitalMeter.unit = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
    }
}
