/*
 * Sets up a MOS report with a history table and a single chart that plots maximum and minimum MOS
 * over time. initQueries builds query maps only for the table and chart 1, and initChart2Props
 * does nothing, so no second chart or meter is configured.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;

public class IpslaMOSReportObject extends IpslaReportObject
{
    public IpslaMOSReportObject(TimeObject timeRange){
        super(timeRange);
    }

    public IpslaMOSReportObject(){
        reportId = MIN_MAX_MOS;
    }


    @Override
    public void initQueries(){

        // The id is set here as well as in the no-arg constructor, so a report built from a time
        // range also ends up with MIN_MAX_MOS.
        reportId = MIN_MAX_MOS;
        pdfName = reportId;
        // The generator is fetched locally on each call rather than held in a field.
        IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

        //Map containing query parameters used for retrieving data for table
        tableDataQueryMap = queryGenerator.getMOSHistory(timeObject, monitorId,this);

        // The two-argument overload feeds the chart; the table query above also passes the report
        // itself.
        chart1QueryMap = queryGenerator.getMOSHistory(timeObject, monitorId);

    }

    @Override
    public void initTableProps(IpslaReportTableObject tableObj){

        tableObj.title = NmsUtil.GetString("webclient.ipsla.allnodes.mos");

        tableObj.subTitle = timeObject.subTitle;

        tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        tableObj.columnNames = new String[] {NmsUtil.GetString("webclient.ipsla.reports.detentime"),
                                             NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
                                             NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
                                             NmsUtil.GetString("ipsla.reports.min"),
                                             NmsUtil.GetString("ipsla.reports.max"),
                                             NmsUtil.GetString("ipsla.reports.avg")
                                             };

       // Six keys matched by index to columnNames. The date key here is "timeWithDate", not the
       // "displayDate" used by the other reports, and no columnUnits are set.
       tableObj.columnKeys = new String[]{"timeWithDate","SOURCENAME","TARGETNAME",
                                          "minMOS","maxMOS","avgMOS"};

       // Status keys are attached only to the source, minimum and average columns.
       tableObj.colStatusKeys = new String[]{"","status","","minMOSStatus","","status"};
    }

    /**
     * Left empty, so any second chart object passed in keeps its default properties.
     */
    @Override
    public void initChart2Props(IpslaReportChartObject chart){

    }


    /* Plotting for MOS max and min */
    @Override
    public void initChart1Props(IpslaReportChartObject chart){
        chart.title = NmsUtil.GetString("ipsla.reports.mos.title");

        chart.subTitle = timeObject.subTitle;

        chart.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

        chart.xAxisKey = "COLLECTIONTIME";
        // Two series, max then min, matched by index to the display names and the two colours.
        chart.yAxisKeys = new String[]{"maxMOS","minMOS"};

        chart.yAxisDispNames = new String[]{NmsUtil.GetString("ipsla.reports.max"), NmsUtil.GetString("ipsla.reports.min")};

        //Upper bound of the MOS axis
        chart.yAxisUpperBound = 5.0;

        Color[] yAxisColors = new Color[2];
        yAxisColors[0] = new Color(121,202,73);
        yAxisColors[1] = new Color(48,118,214);
        chart.yAxisSeriesColors = yAxisColors;

        chart.xAxisLabel = timeObject.xAxisLabel;
        chart.yAxisLabel = NmsUtil.GetString("webclient.ipsla.allnodes.mos");
        // The chart is 205 high, shorter than the 230 used by the latency and packet loss charts.
        chart.width = 850; chart.height = 205;

        chart.chartType = 1;
    }

}
