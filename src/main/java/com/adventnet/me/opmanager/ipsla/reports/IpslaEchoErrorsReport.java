/*
 * Defines the ICMP echo errors report on top of IpslaReportObject. initQueries fetches query maps
 * for the table, the error chart and the digital meter from the shared IpslaQueryGenerator, using
 * the monitorId and timeObject already on the report. The init*Props methods then fill in
 * localized titles, data keys, units and colours for the table, the error-percentage meter, two
 * round-trip-time dials and a seven-series chart. Several of these settings are parallel arrays
 * matched by index.
 */
package com.adventnet.me.opmanager.ipsla.reports;

import com.adventnet.me.opmanager.ipsla.IpslaQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.util.Properties;

public class IpslaEchoErrorsReport extends IpslaReportObject{
	/**
	 * The generator is a shared instance from getInstance, held per report.
	 */
	IpslaQueryGenerator queryGenerator = IpslaQueryGenerator.getInstance();
	
	public IpslaEchoErrorsReport(TimeObject timeRange){
		super(timeRange);
	}
	public IpslaEchoErrorsReport(){
		// Only this constructor sets reportId up front; initQueries sets it again either way.
		reportId = ICMP_ERRORS;
	}
	@Override
	public void initQueries(){
		reportId = ICMP_ERRORS;
		pdfName = reportId;
		// The table query uses an overload that also receives this report, while the chart query
		// uses the two-argument form.
		tableDataQueryMap = queryGenerator.getIcmpEchoErrors(monitorId,timeObject,this);
		chart1QueryMap = queryGenerator.getIcmpEchoErrors(monitorId,timeObject);
		// The meter query fetches the latest RTT SLA violation for the same monitor and time
		// range.
		digitalMeterQueryMap = queryGenerator.getLatestRttSLAViolation(monitorId,timeObject);
	}
	
	
	@Override
	public void initTableProps(IpslaReportTableObject tableObj){
		tableObj.title = NmsUtil.GetString("webclient.reports.ipslaicmp.title.availerrors");
		tableObj.subTitle = timeObject.subTitle;
		tableObj.dataIntervalTitle = NmsUtil.GetString("ipsla.wan.dataIntervalTitle");
		// Ten names match columnUnits, columnKeys and colStatusKeys by index; for example, index 3
		// shows "noErrors" with "%" and the status key "status".
		tableObj.columnNames	= new String[]{NmsUtil.GetString("webclient.ipsla.reports.detentime"),NmsUtil.GetString("webclient.ipsla.voipDashboard.Source"),NmsUtil.GetString("webclient.ipsla.rttDashboard.Destination"),NmsUtil.GetString("webclient.ipsla.reports.Available"),NmsUtil.GetString("webclient.ipsla.reports.dataCorr"),NmsUtil.GetString("webclient.WAN.Timeout"),NmsUtil.GetString("webclient.ipsla.reports.PackDrop"),NmsUtil.GetString("webclient.ipsla.reports.seqerr"),NmsUtil.GetString("webclient.ipsla.reports.sysbusy"),NmsUtil.GetString("webclient.ipsla.reports.connErr")};
		tableObj.columnUnits	= new String[]{"","","","%","%","%","%","%","%","%"};
		tableObj.columnKeys		= new String[]{"dateAndTime","SOURCENAME","TARGETNAME","noErrors","verifyErrors","TIMEOUT","totalDrops","sequenceErrors","systemBusy","connectionErrors"};
		// Only the source column and the availability column carry a status key.
		tableObj.colStatusKeys= new String[]{"","status","","status","","","","","",""};
	}
	

	@Override
	protected void initDigitalMeterProps(IpslaReportChartObject digitalMeter) {
		digitalMeter.title = NmsUtil.GetString("webclient.map.view.errors");
		// The meter reads "errorPerc" from its query result and shows it with a percent sign.
		digitalMeter.key = "errorPerc";
		digitalMeter.unit = "%";
	}
	
	@Override
	public void initDial1Props(IpslaReportChartObject chart) 
	{
		chart.title 			= NmsUtil.GetString("webclient.ipsla.reports.maxrtt");
		chart.dialValueKey 		= "maxRTT";
		chart.dialUnit 			= "msec";
		// Both dials pass the same threshold argument, so they share limits and differ only in the
		// value key they read.
		chart.setThresholdLimits(1);
	}

	@Override
	public void initDial2Props(IpslaReportChartObject chart) 
	{
		chart.title 			= NmsUtil.GetString("webclient.ipsla.reports.avgrtt");
		chart.dialValueKey 		= "avgRTT";
		chart.dialUnit 			= "msec";
		chart.setThresholdLimits(1);
	}
	
	@Override
	public void initChart1Props(IpslaReportChartObject chart){
		chart.title 				= NmsUtil.GetString("webclient.reports.ipslaicmp.title.availerrors");
		chart.subTitle 				= timeObject.subTitle;
		chart.dataIntervalTitle		= NmsUtil.GetString("ipsla.wan.dataIntervalTitle");
		chart.xAxisKey 				= "COLLECTIONTIME";
		// The seven keys match yAxisDispNames and yAxisColors by index, and each tooltip pattern
		// is keyed by a display name, so all four must change together.
		chart.yAxisKeys 			= new String[]{"noErrors","verifyErrors","TIMEOUT","totalDrops","sequenceErrors","systemBusy","connectionErrors"};
		chart.yAxisDispNames 		= new String[]{NmsUtil.GetString("webclient.ipsla.reports.Available"),NmsUtil.GetString("webclient.ipsla.reports.dataCorr"),NmsUtil.GetString("webclient.WAN.Timeout"),NmsUtil.GetString("webclient.ipsla.reports.PackDrop"),NmsUtil.GetString("webclient.ipsla.reports.seqerr"),NmsUtil.GetString("webclient.ipsla.reports.sysbusy"),NmsUtil.GetString("webclient.ipsla.reports.connErr")};
		chart.tooltipSplPattern = new Properties();
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.Available"),NmsUtil.GetString("webclient.ipsla.ttip.availval"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.dataCorr"),NmsUtil.GetString("webclient.ipsla.ttip.datacorr"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.WAN.Timeout"),NmsUtil.GetString("webclient.ipsla.ttip.timeout"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.PackDrop"),NmsUtil.GetString("webclient.ipsla.ttip.packdrop"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.seqerr"),NmsUtil.GetString("webclient.ipsla.ttip.seqerr"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.sysbusy"),NmsUtil.GetString("webclient.ipsla.ttip.sysbusy"));
		chart.tooltipSplPattern.put(NmsUtil.GetString("webclient.ipsla.reports.connErr"),NmsUtil.GetString("webclient.ipsla.ttip.connerr"));
		// The array is sized from yAxisKeys, and indices 0 to 6 fill it exactly; a new key without
		// a colour here would leave a null entry.
		Color yAxisColors[] = new Color[chart.yAxisKeys.length];
		Color blue = new Color(12,78,165);
		Color lgreen = new Color(15,138,73);
		Color borange = new Color(246, 95, 40);
		Color vborange = new Color(250, 27, 20);
	    Color teal = new Color(23, 105, 101);
	    Color red = new Color(156, 0, 0);  
	    Color brose = new Color(225, 18, 96);    
	    Color sandal = new Color(255, 143, 24);
		yAxisColors[0] = lgreen; yAxisColors[1] = blue;yAxisColors[2] = borange;
		yAxisColors[3] = brose; yAxisColors[4] = vborange;yAxisColors[5] = red;
		yAxisColors[6] = sandal;
		chart.xAxisLabel 		= timeObject.xAxisLabel; 
		chart.yAxisLabel 		= " % "+NmsUtil.GetString("webclient.map.view.errors")+ " ";
		chart.yAxisSeriesColors = yAxisColors;
		// Fixed pixel size for the chart image.
		chart.width 			= 850;
		chart.height 			= 215; 
		chart.chartType 		= 2;
	}
}
