/*
 * Holds the settings for one IP SLA report chart and turns them into a property map for the report
 * page. After the data list and the public fields are set, getAttributes applies size defaults and
 * copies the common titles. It then picks the ChartUtil builder that matches chartType and saves
 * the chart as an image through the session and writer stored by the second constructor. The image
 * path, legend labels and time window are added to the returned map. A digital meter skips the
 * image step.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.urls.StandardCategoryURLGenerator;

public class IpslaReportChartObject {
	
	/**
	 * Codes for chartType, which getAttributes compares against; DIGITAL_METER is the only one
	 * that yields meter properties instead of a saved image.
	 */
	public static final int LINE_CHART=0;
	public static final int AREA_CHART=1;
	public static final int BAR_CHART=2;
	public static final int BAR_CHART_3D=3;
	public static final int DIAL_CHART=4;
	public static final int DIGITAL_METER=5;
	public static final int PIE_CHART=6;
	public static final int STACKED_AREA_CHART=7;
	public static final int CUSTOM_DIAL_CHART=8;

	/**
	 * setDefaults treats a width still equal to 430 as not chosen by the caller and may then
	 * resize dial and pie charts.
	 */
	private static final int DEFAULT_WIDTH = 430;
	private static final int DEFAULT_HEIGHT = 200;

	public Map colorMap=null;
	public List rgbColorList=null;
	public String monitorId="";
	public String reportTag="";
	
	public String stackedChartId="";
	public String legendName="";

	public int chartType=-1; 
	public String reportTitle="";
	public String chartSubtitle="";
	public String title="";
	public String subTitle="";
	public String dataIntervalTitle="";
	public List data = new ArrayList(2);

	public String xAxisLabel = null;
	public String yAxisLabel = null;

	public String[] yAxisDispNames = null;
	public String[] yAxisKeys = null;
	public String xAxisKey = null;
	public String yAxisKey = null;
	public Color[] yAxisSeriesColors = null;

	public boolean useDateAxis = true;

	public int width = DEFAULT_WIDTH;
	public int height = DEFAULT_HEIGHT;

	HttpSession session = null;
	PrintWriter outputStream = null;

	public String key = "";
	public String unit = "";

	public String dialUnit = "";
	public String dialValueKey = "";
	public double dialValue = 0D;
	public double warningLimit = 0d;
	public double errorLimit = 0d;
	public double yAxisUpperBound=-1;
	public double yAxisLowerBound=-1;
	public double xAxisUpperBound=-1;
	public double xAxisLowerBound=-1;

	public TimeObject timeObject=null;

	//Image map of chart stuff	
	public String imagePath="";
	public String imageMapTag="";

	//ToolTip stuff
	public String tooltipPattern="$series $value";
	public Properties tooltipSplPattern=null;

	//URL stuff
	public String url="";
	public String[] urlParams=null;
	public String[] urlParamKeys=null;
	
	public StandardCategoryURLGenerator urlGenerator = null;
	
	public String[] tooltipKeys = null;
	
	/** Creates a chart object without a date axis */
	public IpslaReportChartObject(List dataSet) {
		// Here init runs before setColorMap, so an override of init sees rgbColorList still null;
		// the other constructor builds the colours first.
		setData(dataSet);
		useDateAxis = false;
		init();
		setColorMap();
	}

	/** Creates a chart object with a date axis over the given time range */
	public IpslaReportChartObject(List dataSet, TimeObject timeObj, HttpSession httpSession, PrintWriter out) {		
		setColorMap();
		setData(dataSet);
		useDateAxis = true;
		session = httpSession;
		outputStream = out;
		timeObject = timeObj;
		// An hourly format "HH" is widened to "HH:mm" so axis labels show minutes too; any other
		// format is left unchanged.
		if(timeObject != null) {
			String timeFormat = timeObject.timeFormat;
			if(timeFormat != null && timeFormat.equals("HH")) {
				timeObject.timeFormat = "HH:mm";
			}
		}
		init();
	}

	/**
	 * Empty hook that each constructor calls once after the data is stored; a subclass can
	 * override it to fill in chart fields.
	 */
	public void init() {
	}

	private void setData(List list) {
		data = list;
	}	

	private void setCommonProps(Map chartProps) {		
		chartProps.put("title", title);
		chartProps.put("subTitle", subTitle);
		chartProps.put("dataIntervalTitle", dataIntervalTitle);

		chartProps.put("noDataAvailable", "false");
		// The flag is stored as the string "true" or "false", and a null list counts as no data
		// just like an empty one.
		if(data == null || data.isEmpty()) {
			chartProps.put("noDataAvailable", "true");
		}
	}

	public Map getAttributes() {

		JFreeChart chart = null;
		// Size defaults are applied before any builder runs, because the builders and saveAsImage
		// receive this object and read width and height from it.
		setDefaults();
		Map chartProps = new HashMap();
		setCommonProps(chartProps);
		if(reportTag != null && !reportTag.equals("")) {
			chartProps.put("reportId", reportTag);
		}
		if(chartType == LINE_CHART) {
			chart = ChartUtil.createLineChart(this);
		}
		else if(chartType == BAR_CHART) {
			chart = ChartUtil.createBarChart(this);
		}
		else if(chartType == BAR_CHART_3D) {
			chart = ChartUtil.createBarChart3D(this);
		}
		else if(chartType == AREA_CHART) {
			chart = ChartUtil.createAreaXYChart(this);
		}
		else if(chartType == DIAL_CHART) {
			chart = ChartUtil.createDial(this);			
			setDialChartProps(chartProps);
		}
		else if (chartType == CUSTOM_DIAL_CHART) {
			chart = ChartUtil.createDialMeterChart(this);
			setDialChartProps(chartProps);
		}
		else if(chartType == PIE_CHART) {
			chart = ChartUtil.createPieChart(this);
		}
		else if(chartType == STACKED_AREA_CHART) {
			chart = ChartUtil.createStackedXYAreaChart(this);
		}
		else if(chartType == DIGITAL_METER) {
			Map meterProps = createDigitalMeter();
			chartProps.putAll(meterProps);
			return chartProps;
		}

		// session and outputStream are only set by the time-range constructor; the list-only
		// constructor passes them on as null.
		String imgFileName = ChartUtil.saveAsImage(chart, this, session, outputStream);
		chartProps.put("imagePath", imgFileName);
		chartProps.put("imageMapTag", imageMapTag);
		if(yAxisDispNames != null) {
			chartProps.put("legendLabels", yAxisDispNames);
		}
		// For example, a window from 10:00 to 11:00 gives timewindowFull " ( <start> to <end> )"
		// with both times formatted by ReportUtil, next to the short subTitle text.
		if(timeObject != null) {
			String timeWindow = timeObject.subTitle; 
			String start = ReportUtil.getInstance().formatDefaultTime(timeObject.startTime);
			String end = ReportUtil.getInstance().formatDefaultTime(timeObject.endTime);
			chartProps.put("timewindowBrief", timeWindow);
			chartProps.put("timewindowFull", " ( " + start + " to " + end + " )");
		}
		return chartProps;
	}

	private Map createDigitalMeter() {
		Map meterProps = ChartUtil.getDigitalMeter(data, key, unit);
		return meterProps;
	}

	private void setDialChartProps(Map chartProps) {
		chartProps.put("dialValue", dialValue+"");
		chartProps.put("dialUnit", dialUnit);
		// thresholdLimit is added only once the value reaches the error limit. For example, with
		// dialValue 150 and errorLimit 100 the map gets "150.0" and "100.0". With the default
		// errorLimit of 0, any non-negative value includes it.
		if(dialValue >= errorLimit) {
			chartProps.put("thresholdLimit",errorLimit + "");
		}
	}

	public void setThresholdLimits(int thresholdId) {
		// monitorId must hold a number, since it is parsed with Long.valueOf. Limits are read
		// through their string form, so any numeric type converts. The local warningLimit hides
		// the field, which is why the field is written through this.
		Map row = IPSLAUtil.getInstance().getThresholdsForMonitor(Long.valueOf(monitorId), thresholdId);
		Object errLimit = row.get("ERROR_LIMIT");
		Object warningLimit = row.get("WARNING_LIMIT");
		if(errLimit != null) {
			errorLimit = new Double(errLimit + "");
		}
		if(warningLimit != null) {
			this.warningLimit = new Double(warningLimit + "");
		}
	}

	private void setDefaults() {
		// For example, a pie chart left at 430x200 becomes 150x118, but one given width 500 keeps
		// its size.
		if(width == DEFAULT_WIDTH)  {
			setDefaultSize();
		}
		// Bar charts always get height 250 here, whether or not the caller set the height.
		if(chartType == BAR_CHART) {
			height = 250;
		}
	}

	private void setDefaultSize() {
		if(chartType == DIAL_CHART) {
			width = 180;
			height = 120;
		}
		else if(chartType == PIE_CHART) {
			width = 150;
			height = 118;
		}
	}
	/**
	 * Ten fixed series colours in order; IpslaReportTableObject lists the same ten colours as hex
	 * strings in the same order.
	 */
	private void setColorMap() {
		rgbColorList = new ArrayList();
		rgbColorList.add(new Color(124,171,82));
		rgbColorList.add(new Color(85,92,116));
		rgbColorList.add(new Color(197,85,93));

		rgbColorList.add(new Color(213,150,74));
		rgbColorList.add(new Color(114, 123, 127));
		rgbColorList.add(new Color(239, 207, 90));
		rgbColorList.add(new Color(176, 177, 178));

		rgbColorList.add(new Color(134, 99, 166));
		rgbColorList.add(new Color(45, 36, 23));
		rgbColorList.add(new Color(160, 156, 146));
	}
}
