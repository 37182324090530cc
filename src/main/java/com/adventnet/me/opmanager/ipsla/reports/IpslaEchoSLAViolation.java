package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;

/**
 * Report for ICMP echo SLA violations: per-interval percentages of successful, over-threshold and
 * failed attempts, with optional drill-down links to the path echo map.
 */
public class IpslaEchoSLAViolation extends IpslaReportObject {

	public IpslaEchoSLAViolation(TimeObject timeRange) {
		super(timeRange);
	}

	public IpslaEchoSLAViolation() {
		this.reportId = ICMP_SLA_VIOLATION;
	}

	@Override
	public void initQueries() {
		// report id
		this.reportId = ICMP_SLA_VIOLATION;
		// The PDF export is named after the report id.
		this.pdfName = this.reportId;
		// data query generator
		IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();

		// query for table
		tableDataQueryMap = queryGenerator.getIcmpEchoSLAViolation(timeObject,
				monitorId, this);

		// chart1 query
		chart1QueryMap = queryGenerator.getIcmpEchoSLAViolation(timeObject,
				monitorId);

		// digital meter query
		digitalMeterQueryMap = queryGenerator.getLatestRttSLAViolation(monitorId, timeObject);
	}

	/**
	 * The single meter shows the over-threshold percentage from the latest row, in percent.
	 */
	@Override
	protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter) {
		digitalMeter.title = NmsUtil.GetString("webclient.reports.ipslaicmp.sla");
		digitalMeter.key = "overThresholdPerc";
		digitalMeter.unit = "%";
	}

	@Override
	public void initTableProps(IpslaReportTableObject tableObj) {
		// table title
		tableObj.title = NmsUtil.GetString("webclient.reports.ipslaicmp.title.sla");

		// subtitle
		tableObj.subTitle = timeObject.subTitle;

		// data interval
		tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");
		// column names
		tableObj.columnNames = new String[] { 
				NmsUtil.GetString("webclient.ipsla.reports.detentime"),
				NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),
				NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"), 
				NmsUtil.GetString("webclient.ipsla.troubleshoot.Success"),
				NmsUtil.GetString("webclient.ipsla.reports.slaviol"), 
				NmsUtil.GetString("webclient.credential.snmp.failed") };

		// column units
		tableObj.columnUnits = new String[] { 
				"", 
				"", 
				"", 
				"%", 
				"%", 
				"%" };

		// column keys
		tableObj.columnKeys = new String[] { 
				"dateAndTime", 
				"SOURCENAME",
				"TARGETNAME", 
				"successfulAttempts",
				"overThresholds", 
				"unAvailable" };

		// column status keys
		tableObj.colStatusKeys = new String[] { 
				"", 
				"status", 
				"", 
				"",
				"status", 
				"" }; 		
	}

	/**
	 * This report has no second chart, so chart 2 is left unconfigured.
	 */
	@Override
	public void initChart2Props(IpslaReportChartObject chartObj) {}

	@Override
	public void initChart1Props(IpslaReportChartObject chartObj) {
		// chart title
		chartObj.title = NmsUtil.GetString("ipsla.reports.rttThresholdVoilation");

		// chart subtitle
		chartObj.subTitle = timeObject.subTitle;

		// chart sub title
		chartObj.chartSubtitle = NmsUtil.GetString("ipsla.echosla.chart.subTitle");

		// data Interval
		chartObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");

		// x axis key
		chartObj.xAxisKey = "COLLECTIONTIME";

		// y axis keys
		chartObj.yAxisKeys = new String[] { "successfulAttempts", "overThresholds", "unAvailable" };

		// display names in y axis
		chartObj.yAxisDispNames = new String[] { 
				NmsUtil.GetString("webclient.ipsla.troubleshoot.Success"), 
				NmsUtil.GetString("webclient.ipsla.reports.slaviol"), 
				NmsUtil.GetString("webclient.credential.snmp.failed") };

		// y axis series colors
		Color[] yAxisColors = new Color[3];

		// tooltip
		chartObj.tooltipSplPattern = new Properties();
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.troubleshoot.Success"), NmsUtil.GetString("ipsla.reports.tooltip.successAttempts"));
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.slaviol"), NmsUtil.GetString("ipsla.reports.tooltip.totalOverthresholds"));
		chartObj.tooltipSplPattern.put(NmsUtil.GetString("webclient.credential.snmp.failed"), NmsUtil.GetString("ipsla.reports.tooltip.totalFailed"));


		Color brickRed = new Color(228, 64, 55);
		Color dgreen = new Color(63, 135, 75);
		Color sandal = new Color(255, 143, 24);

		// These three colors are never assigned to a series; only brickRed, dgreen and sandal
		// reach the chart.
		Color sample1 = new Color(44, 196, 44);
		Color sample2 = new Color(255, 206, 190);
		Color sample3 = new Color(183, 59, 59);

		// Colors follow yAxisKeys order: success in green, violations in orange, failures in red.
		yAxisColors[0] = dgreen;
		yAxisColors[1] = sandal;
		yAxisColors[2] = brickRed;

		chartObj.yAxisSeriesColors = yAxisColors;

		// x axis label
		chartObj.xAxisLabel = timeObject.xAxisLabel;

		// y axis label
		chartObj.yAxisLabel = "SLA %";

		// chart width and height
		chartObj.width = 850;
		chartObj.height = 215;

		chartObj.chartType = 2;
		// The URL generator reads chartObj.data and chartObj.timeObject when it is built, so both
		// must already be set when this line runs, or no links are produced.
		chartObj.urlGenerator = new PathEchoURLGenerator(chartObj);
	}

	/**
	 * Builds click-through links for chart columns, keyed by each row's index in the chart data.
	 */
	static class PathEchoURLGenerator extends StandardCategoryURLGenerator {
		IpslaReportChartObject chartInfo = null;
		HashMap linkMap = null;

		public PathEchoURLGenerator(IpslaReportChartObject chartObj) {
			chartInfo = chartObj;
			createLinkMap();
		}

		/**
		 * Looks up by category index only, so every series in a column shares the same link; it
		 * returns null for columns without a link and for all columns when the data was null.
		 */
		public String generateURL(CategoryDataset dataset, int series,
				int category) {
			String link = null;
			if (linkMap != null) {
				link = (String) linkMap.get(category + "");
			}
			return link;
		}

		// url-encode a request parameter value so it cannot break out of the link
		private static String encodeParam(Object value) {
			// String.valueOf turns a null value into the text "null" instead of throwing.
			String text = String.valueOf(value);
			try {
				// Percent signs are encoded again because the javascript: link is itself URL-decoded.
				return URLEncoder.encode(text, "UTF-8").replace("%", "%25");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported in Java, so in practice this fallback is not reached.
				return text;
			}
		}

		private void createLinkMap() {
			List data = chartInfo.data;
			TimeObject timeObj = chartInfo.timeObject;
			Long triggerId = null;
			if (data != null) {
				linkMap = new HashMap();
				int size = data.size();
				for (int i = 0; i < size; i++) {
					// get the collection probe id that has to corresponding to the column
					Map props = (Map) data.get(i);
					// String concatenation turns a missing PROBE_ID into "null", which then fails
					// Long.valueOf below; that exception is caught and leaves the row without a
					// link.
					String probeId = props.get("PROBE_ID") + "";
					// get the value of the column so that we can decide if we have to show link or not
					String status = props.get("status") + "";
					long collectionTime = -1;
					try {
						// A row whose minTime cannot be turned into a timestamp is logged and
						// skipped, so it never gets a link.
						collectionTime = IPSLAUtil.getInstance().getTimestamp(props.get("minTime")).getTime();
					} catch(Exception e) {
						e.printStackTrace();
						continue;
					}
					// get the time period for which we are fetching the data
					int timeUnit = timeObj.getInt("timeUnit");
					// links are shown only for these time units and when the status is not 1
					if((timeUnit == 12 || timeUnit == 10 || timeUnit == 11) 
							&& (!status.equals("1"))) {
						// get the path echo id of the probe
						triggerId = null;
						String startTimeStr = "";
						try {
							// If no path echo record exists for the probe, the exception is logged
							// and triggerId stays null, so this column gets no link.
							triggerId = (Long) IPSLADBUtil.getInstance().getIpPathEchoDO(Long.valueOf(probeId)).getFirstValue("IpPathEcho", "PATHECHO_ID");
						} catch (Exception e) {
							e.printStackTrace();
							System.err.println("Error: Could not format time for Rtt graph.");
						}
						if(triggerId != null) {
							// build the path echo map link for this column
							String collectorName = (String) props.get("COLLECTORNAME");
							String deviceName = (String) props.get("SOURCENAME");
							String target = (String)props.get("TARGETNAME");
							String pollInterval = props.get("POLLINTERVAL") + "";
							// Collector, device and target names are URL-encoded. probeId,
							// pollInterval, collectionTime and triggerId are appended as they are,
							// and triggerId goes last so it can be concatenated on the next line.
							String url = "/devices/ipslaPathEchoMap.do?collectorName=" + encodeParam(collectorName) + "&probeId=" + probeId + "&deviceName=" + encodeParam(deviceName) + "&target=" + encodeParam(target) +"&pollInterval=" + pollInterval + "&currTime=" + collectionTime + "&triggerId=";
							String avlLink = url+triggerId;
							// The 870 by 530 popup is opened through the page's openGraphWindow
							// script function.
							String link = "javascript:openGraphWindow('" + avlLink + "','Reports',870,530);";
							linkMap.put(i + "", link);
						}
					}
				}
			}
		}
	}
}
