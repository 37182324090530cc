/*
 * Defines the two-direction jitter report for one monitor. initQueries fills one table query plus
 * a separate chart query and dial query for each direction, and the init*Props methods configure
 * the table, charts and dials passed in. The second chart and the second dial are built by running
 * the first one's setup and then replacing one label, so they share keys, units, colors and
 * thresholds with the first. initQueries reads monitorId and timeObject, so they need to hold the
 * intended values when it runs.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaJitterReportObject extends IpslaReportObject {

	public IpslaJitterReportObject(TimeObject timeRange) {
		super(timeRange);
	}

	/**
	 * Sets reportId at construction so it is known before initQueries runs; initQueries assigns
	 * the same value again.
	 */
	public IpslaJitterReportObject() {
		this.reportId = POS_NEGATIVE_JITTER;
	}

	@Override
	public void initQueries() {
		// report id
		this.reportId = POS_NEGATIVE_JITTER;
		this.pdfName = this.reportId;
		// A local generator reference, taken from getInstance on each call.
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

		// table data queries
		tableDataQueryMap = queryGenerator.getJitterHistory(timeObject, monitorId, this);

		// chart queries
		chart1QueryMap = queryGenerator.getJitterHistorySD(timeObject, monitorId);
		// Chart 1 and dial 1 take the SD queries, while chart 2 and dial 2 take the DS queries.
		// The props methods below differ only in labels, so this pairing is what separates the two
		// directions.
		chart2QueryMap = queryGenerator.getJitterHistoryDS(timeObject, monitorId);

		// digital meter queries
		dial1QueryMap = queryGenerator.getLatestJitterSD(monitorId, timeObject);
		dial2QueryMap = queryGenerator.getLatestJitterDS(monitorId, timeObject);
	}

	/**
	 * The table has nine columns: date, source and target, then three jitter values for one
	 * direction and three for the other. columnNames, columnWidths, columnUnits, columnKeys and
	 * colStatusKeys are parallel nine-entry arrays, so a column change must touch each one at the
	 * same index. parentColHeaders groups the columns under an empty header and the two direction
	 * headers. Status keys sit on the source column, the avgVal column and the avgValDS column.
	 */
	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		// report title
		tableObj.title = NmsUtil.GetString("ipsla.reports.jitter.title");

		// subtitle
		tableObj.subTitle = timeObject.subTitle;


		// data interval
		tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		// table columns
		tableObj.columnNames = new String[] {
				NmsUtil.GetString("webclient.ipsla.reports.detentime"), 
				NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"), 
				NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),
				NmsUtil.GetString("ipsla.reports.jitter.srcdstposjitter"), 
				NmsUtil.GetString("ipsla.reports.jitter.srcdstnegjitter"), 
				NmsUtil.GetString("ipsla.reports.jitter.srcdstavgjitter"), 
				NmsUtil.GetString("ipsla.reports.jitter.dstsrcposjitter"), 
				NmsUtil.GetString("ipsla.reports.jitter.dstsrcnegjitter"), 
				NmsUtil.GetString("ipsla.reports.jitter.dstsrcavgjitter") };

		// parent column headers
		tableObj.parentColHeaders = new String[] { "",
				NmsUtil.GetString("ipsla.reports.jitter.columnHeader.srctodst"), 
				NmsUtil.GetString("ipsla.reports.jitter.columnHeader.dsttosrc") };

		// parent column widths
		tableObj.parentColWidth = new String[] { "6", "6", "6" };

		// column widths

		tableObj.columnWidths = new int[] { 12, 15, 15, 10, 10, 10, 10, 10, 10 };

		// column units
		String msec = NmsUtil.GetString("webclient.ipsla.rttDashboard.msec");
		// The first three columns have no unit, and all six jitter columns share the msec string
		// read once above.
		tableObj.columnUnits = new String[] { 
				"", 
				"", 
				"", 
				msec, 
				msec, 
				msec,
				msec, 
				msec, 
				msec };
		// column keys
		tableObj.columnKeys = 	new String[] { 
				"displayDate", 
				"SOURCENAME", 
				"TARGETNAME",
				"minVal",
				"maxVal",
				"avgVal",
				"minValDS",
				"maxValDS",
				"avgValDS" };

		// column value status key
		tableObj.colStatusKeys = new String[] { 
				"", 
				"Status", 
				"", 
				"", 
				"", 
				"Status", 
				"", 
				"", 
				"avgJitterDSStatus" };
	}

	@Override
	public void initChart2Props(IpslaReportChartObject chartObj) {
		// Runs the full chart 1 setup first and then overrides only the subtitle; in the reverse
		// order, chart 1's subtitle would overwrite it. Everything else, including the minVal and
		// maxVal y keys, is shared with chart 1.
		initChart1Props(chartObj);
		chartObj.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.subTitle");
	}

	@Override
	public void initDial1Props(IpslaReportChartObject digitalMeter) {
		digitalMeter.title = NmsUtil.GetString("ipsla.reports.jitter.chart.title");
		digitalMeter.dialValueKey = "avgJitter";
		digitalMeter.dialUnit = (NmsUtil.GetString("webclient.ipsla.rttDashboard.msec"));
		digitalMeter.setThresholdLimits(7);
		digitalMeter.chartType = 4;
	}

	@Override
	public void initDial2Props(IpslaReportChartObject digitalMeter) {
		// Dial 2 copies dial 1's value key avgJitter, its unit, threshold limits and chart type,
		// replacing just the title, so the two dials show different data only through
		// dial1QueryMap and dial2QueryMap.
		initDial1Props(digitalMeter);
		digitalMeter.title = NmsUtil.GetString("ipsla.reports.jitter.chart.title.dsttosrc");
	}

	@Override
	public void initChart1Props(IpslaReportChartObject chartObj) {
		// chart title
		chartObj.title = NmsUtil.GetString("ipsla.reports.jitter.title");

		// chart subtitle
		chartObj.subTitle = timeObject.subTitle;

		chartObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		// chart sub title
		chartObj.chartSubtitle = NmsUtil.GetString("ipsla.reports.jitter.chart.srctodst");

		// x axis key
		chartObj.xAxisKey = "COLLECTIONTIME";

		// y axis keys
		chartObj.yAxisKeys = new String[] { "minVal", "maxVal" };

		// y axis display names
		chartObj.yAxisDispNames = new String[] { 
				NmsUtil.GetString("ipsla.reports.jitter.chart.posJitter"),
				NmsUtil.GetString("ipsla.reports.jitter.chart.negJitter") };

		// y axis series colors
		Color[] yAxisColors = new Color[2];

		// tooltip
		chartObj.tooltipSplPattern = new Properties();
		// Tooltip patterns are looked up by the same localized strings used in yAxisDispNames, so
		// these keys must stay the same resource keys as the display names.
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.jitter.chart.posJitter"), NmsUtil.GetString("ipsla.reports.jitter.tooltip.posJitter"));
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("ipsla.reports.jitter.chart.negJitter"), NmsUtil.GetString("ipsla.reports.jitter.tooltip.negJitter"));

		// Colors pair with yAxisKeys by index: minVal gets the first color and maxVal the second.
		yAxisColors[0] = new Color(9, 123, 222);
		yAxisColors[1] = new Color(86, 86, 86);

		// y axis series colors

		chartObj.yAxisSeriesColors = yAxisColors;

		// x axis label
		chartObj.xAxisLabel = timeObject.xAxisLabel;

		// y axis label
		chartObj.yAxisLabel = NmsUtil.GetString("ipsla.reports.jitter(msec)");

		// chart width and height
		chartObj.width = 850;
		chartObj.height = 250;

		chartObj.chartType = 2;
	}
}
