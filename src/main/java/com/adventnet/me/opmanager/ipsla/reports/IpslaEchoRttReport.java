/*
 * Defines the echo round-trip-time report for one monitor. initQueries fills the table, chart and
 * three dial query maps from one query generator, and the init*Props methods fill the table, chart
 * and dial objects passed in with localized titles, column and axis keys, units and colors. The
 * key strings set here (dateAndTime, Min, Max, Avg, minRtt and the rest) name values the query
 * results are expected to carry, so renaming one side alone breaks the link. initQueries reads
 * monitorId and timeObject, so they need to hold the intended values when it runs.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaEchoRttReport extends IpslaReportObject {


	/**
	 * One generator reference, taken when the report object is built and used for every query map
	 * in initQueries.
	 */
	IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
	public IpslaEchoRttReport(TimeObject timeRange) {
		super(timeRange);
	}

	/**
	 * Sets reportId at construction so it is known before initQueries runs; initQueries assigns
	 * the same value again.
	 */
	public IpslaEchoRttReport() {
		this.reportId = ICMP_RTT;
	}


	@Override
	public void initQueries() {
		// report id
		this.reportId = ICMP_RTT;
		// pdfName reuses the report id, so both follow any change to ICMP_RTT.
		this.pdfName = this.reportId;
		// table data queries
		tableDataQueryMap = queryGenerator.getRttGraphData(monitorId, timeObject,this);

		// chart queries
		chart1QueryMap = queryGenerator.getRttGraphData(monitorId, timeObject);


		// digital meter queries
		dial1QueryMap = queryGenerator.getLatestEchoRtt(monitorId, timeObject);
		// All three dials get the same latest-echo query; they differ only in the dialValueKey
		// each initDial*Props method sets (minRtt, avgRtt, maxRtt).
		dial2QueryMap = queryGenerator.getLatestEchoRtt(monitorId, timeObject);
		dial3QueryMap = queryGenerator.getLatestEchoRtt(monitorId, timeObject);

	}

	/**
	 * columnNames, columnUnits, columnKeys and colStatusKeys are parallel six-entry arrays matched
	 * by index, so a column added or moved must change all four at the same position. Only the
	 * Source and Avg columns carry the status key, and an empty string means the column has none.
	 */
	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		// title
		tableObj.title = NmsUtil.GetString("webclient.ipsla.reports.rtthis");

		// subtitle
		tableObj.subTitle = timeObject.subTitle;

		// data interval
		tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		// column Names
		tableObj.columnNames = new String[] { 
				NmsUtil.GetString("webclient.ipsla.reports.detentime"), 
				NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
				NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"), 
				NmsUtil.GetString("webclient.ipsla.allnodes.min.rtt"), 
				NmsUtil.GetString("webclient.ipsla.allnodes.max.rtt"),
				NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt") };

		// column units
		tableObj.columnUnits = new String[] { 
				"", 
				"", 
				"",
				NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"), 
				NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"),
				NmsUtil.GetString("webclient.ipsla.rttDashboard.msec") };

		// column keys
		tableObj.columnKeys = new String[] { 
				"dateAndTime", 
				"SOURCENAME", 
				"TARGETNAME", 
				"Min", 
				"Max", 
				"Avg" };

		// column value status keys
		tableObj.colStatusKeys = new String[] { 
				"", 
				"status", 
				"", 
				"", 
				"", 
				"status" };
	}

	/**
	 * No second chart is set up for this report, and initQueries assigns no chart2QueryMap.
	 */
	@Override
	public void initChart2Props(IpslaReportChartObject chartObj) {}
	@Override
	public void initDial1Props(IpslaReportChartObject digitalMeter1) {
		digitalMeter1.title = NmsUtil.GetString("webclient.ipsla.reports.minrtt");
		// This key picks the minimum from the shared dial query; dials 2 and 3 read avgRtt and
		// maxRtt from the same result.
		digitalMeter1.dialValueKey = "minRtt";
		digitalMeter1.dialUnit = (NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"));
		digitalMeter1.setThresholdLimits(1);
	}

	@Override
	public void initDial2Props(IpslaReportChartObject digitalMeter2) {
		digitalMeter2.title = NmsUtil.GetString("webclient.ipsla.reports.avgrtt");
		digitalMeter2.dialValueKey = "avgRtt";
		digitalMeter2.dialUnit = (NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"));
		digitalMeter2.setThresholdLimits(1);
	}

	@Override
	public void initDial3Props(IpslaReportChartObject digitalMeter3) {
		digitalMeter3.title = NmsUtil.GetString("webclient.ipsla.reports.maxrtt");
		digitalMeter3.dialValueKey = "maxRtt";
		digitalMeter3.dialUnit = (NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"));
		digitalMeter3.setThresholdLimits(1);
	}

	/**
	 * yAxisKeys, yAxisDispNames and yaxisColors pair by index in the order Max, Avg, Min, so
	 * series 0 is the maximum RTT drawn in the first color.
	 */
	@Override
	public void initChart1Props(IpslaReportChartObject chartObj) {
		// chart title
		chartObj.title = NmsUtil.GetString("webclient.ipsla.reports.rtthis");

		// chart subtitle
		chartObj.subTitle = timeObject.subTitle;

		// data interval 
		chartObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		// x axis key
		chartObj.xAxisKey = "latestCollectiontime";

		// y axis keys
		chartObj.yAxisKeys = new String[] { "Max", "Avg", "Min" };

		// y axis display names
		chartObj.yAxisDispNames = new String[] { 
				NmsUtil.GetString("webclient.ipsla.allnodes.max.rtt"), 
				NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt"), 
				NmsUtil.GetString("webclient.ipsla.allnodes.min.rtt") };

		// y axis series colors
		Color[] yaxisColors = new Color[3];

		// tooltip 
		chartObj.tooltipSplPattern = new Properties();
		// Tooltip patterns are keyed by the same localized strings placed in yAxisDispNames, so
		// each series finds its pattern only while both lookups use the same resource key.
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.allnodes.max.rtt"),
				NmsUtil.GetString("ipsla.reports.tooltip.max.rtt"));
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.allnodes.avg.rtt"), 
				NmsUtil.GetString("ipsla.reports.tooltip.avg.rtt"));
		chartObj.tooltipSplPattern.put( NmsUtil.GetString("webclient.ipsla.allnodes.min.rtt"), 
				NmsUtil.GetString("ipsla.reports.tooltip.min.rtt"));

		// Indexes 0, 1 and 2 match the Max, Avg and Min series in yAxisKeys.
		yaxisColors[0] = new Color(224, 127, 14);
		yaxisColors[1] = new Color(88, 171, 215);
		yaxisColors[2] = new Color(144, 187, 37);

		// x axis label
		chartObj.xAxisLabel = timeObject.xAxisLabel;

		// y axis label
		chartObj.yAxisLabel = NmsUtil.GetString("ipsla.reports.rtt(msec)");

		// y axis series colors

		chartObj.yAxisSeriesColors = yaxisColors;

		// chart width and height
		chartObj.width = 850;
		chartObj.height = 215;

		chartObj.chartType = 1;
	}


}
