/*
 * Turns availability data into report output: durations in milliseconds become text through
 * getCorrectFormat, outage rows for one device instance are read from the database and clipped to
 * a time window, and a status-to-value map becomes a pie chart saved as a PNG with an optional
 * HTML image map. The static fields act as shared configuration. FORMAT_MAP and timespan_Format
 * pick a fixed pattern, while enableTimeWindow, windowHour and businessHourTime set how many hours
 * count as a day. timespan_Format is loaded only inside getInstance, so callers get the shared
 * instance there before relying on getCorrectFormat's format choice.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.chart.PieChart;
import com.adventnet.me.opmanager.server.availability.AvailabilityColors;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.PieDataset;

public class AvailabilityStatistics {

	/**
	 * Maps each accepted report-format setting to a String.format pattern that takes total hours,
	 * minutes and seconds. With "hh:mm:ss", 26 h 5 m 3 s prints as "26:05:03", because this path
	 * never folds hours into days.
	 */
	public static final HashMap<String,String> FORMAT_MAP=new HashMap<String, String>();
	/**
	 * Hours that make one day in getCorrectFormat's textual output when the time window is not in
	 * effect; 0 falls back to 24.
	 */
	public static int businessHourTime = 0;
	/**
	 * Hours per day used instead when enableTimeWindow is true; a value of 0 disables it even if
	 * the flag is set.
	 */
	public static int windowHour = 0;
	public static boolean enableTimeWindow = false;
	static {
		FORMAT_MAP.put("h:m:s","%01d:%01d:%01d");
		FORMAT_MAP.put("hh:mm:ss","%02d:%02d:%02d");
		FORMAT_MAP.put("h/m/s","%01d/%01d/%01d");
		FORMAT_MAP.put("hh/mm/ss","%02d/%02d/%02d");
		FORMAT_MAP.put("h m s","%01d %01d %01d");
		FORMAT_MAP.put("hh mm ss","%02d %02d %02d");
	}
	/**
	 * Pattern chosen from FORMAT_MAP; null means getCorrectFormat builds the localized
	 * days/hours/minutes/seconds text instead.
	 */
	public static String timespan_Format=null;
	private static AvailabilityStatistics instance=null;
	/**
	 * Lazily creates the shared instance without synchronization and loads the time format only on
	 * that first creation.
	 */
	public static AvailabilityStatistics getInstance() {
		if(instance ==null) {
			instance = new AvailabilityStatistics();
			initTimeFormatForAvailability();
		}
		return instance;
	}

	/**
	 * Runs only while timespan_Format is null. A setting that is not a key of FORMAT_MAP gets null
	 * from the map, so the textual format stays in use.
	 */
	private static void initTimeFormatForAvailability(){
		try {
			if(timespan_Format==null){
				timespan_Format = FORMAT_MAP.get(NmsUtil.getParameter("Availability_ReportFormat"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Converts milliseconds to display text; sub-second remainders are dropped and negative input
	 * is logged and clamped to 0. Example with the 24-hour default: 93784000 ms gives 93784 s,
	 * which is 26 h 3 min 4 s, then 1 day 2 h, printed with the localized day, hour, minute and
	 * second strings. With businessHourTime 8, the same input gives 3 days 2 hours.
	 */
	public String getCorrectFormat(long time) {
		if(time < 0L) {
			OpManagerLogger.printLog(1,"AvailabilityStatistics.getCorrectFormat() -- time is in negative.Hence updated as 0. time - "+time);
			time = 0L;
		}
		String format="";
		time = time/1000; // Seconds
		long totalMins = time/60; // Minutes
		long avaSecs = time%60; // Seconds
		long totalHours = totalMins/60; // Hours
		long avaMins = totalMins%60;
		// Days and Hours
		long avaDays = 0;
		long avaHours = 0;
		// Window hours take precedence over business hours, which take precedence over 24.
		if(AvailabilityStatistics.enableTimeWindow && windowHour!=0){
			avaDays = totalHours/windowHour;
			avaHours = totalHours%windowHour;
		}else if(businessHourTime!=0){
			avaDays = totalHours/businessHourTime;
			avaHours = totalHours%businessHourTime;
		}else{
			avaDays = totalHours/24;
			avaHours = totalHours%24;
		}
		String unit="";
		// A configured pattern bypasses both days and the zero check, so 0 ms prints like
		// "00:00:00" rather than the zero-seconds text.
		if(timespan_Format!=null){
			format=String.format(timespan_Format, totalHours,avaMins,avaSecs);
		}else{
			// time now holds whole seconds, so any input under 1000 ms lands here.
			if(time==0){
				return NmsUtil.GetString("webclient.zerosec");
			}
			// Zero units are skipped, and a space goes in only when an earlier unit was printed,
			// so 3600000 ms yields just the hour part.
			if(avaDays!=0) {
				format=format+avaDays+NmsUtil.GetString("webclient.rep.Day");
			}
			if(avaHours!=0) {
				if(avaDays!=0) {
					format=format+" ";
				}
				format=format+avaHours+NmsUtil.GetString("webclient.rep.Hour");
			}
			if(avaMins!=0) {
				if(avaDays!=0 || avaHours!=0) {
					format=format+" ";
				}
				format=format+avaMins+NmsUtil.GetString("webclient.rep.Min");
			}
			if(avaSecs!=0) {
				if(avaDays!=0 || avaHours!=0 || avaMins!=0) {
					format=format+" ";
				}
				format=format+avaSecs+NmsUtil.GetString("webclient.rep.Sec");
			}
		}
		return format;
	}

	/**
	 * Builds a pie chart from props, which maps status keys to Double values, and styles it from
	 * graphProps. It saves the chart as a PNG through the session and, when out is given, writes
	 * the matching image map. Returns the saved file name, or null after any failure, including a
	 * value in props that is not a Double.
	 */
	public static String storeAvailAsImage(Properties props,Properties graphProps,String userName,String filename,HttpSession session,PrintWriter out,String chartTitle) {
		try
		{
			DefaultPieDataset data=new DefaultPieDataset();
			double temp=0;
			JFreeChart chart = null;
			PieChart pieChart = new PieChart();
			boolean _3d = graphProps.getProperty("3D","true").equals("true");
			pieChart.set3Deffect(_3d);
			PiePlot p= (PiePlot)pieChart.getPlot();
			int height=0,width=0,labelType=0,colorIndex=0;
			String wt=graphProps.getProperty("Width");
			String ht=graphProps.getProperty("Height");
			Enumeration keys=props.keys();
			String key=null;
			while(keys.hasMoreElements())
			{
				key=(String)keys.nextElement();
				// Non-positive values get no slice. colorIndex advances only for added slices, so
				// each section paint matches its slice position.
				temp=((Double)props.get(key)).doubleValue();
				if(temp<=0) {
					continue;
				}
				data.setValue(NmsUtil.GetString(key),temp);
				p.setSectionPaint(colorIndex++, AvailabilityColors.getColor(key) );
			}
			// A missing Width or Height leaves 0 as the size passed to saveChartAsPNG.
			if(ht!=null)
			{
				height=Integer.parseInt(ht);
			}
			if(wt!=null)
			{
				width=Integer.parseInt(wt);
			}
			float alpha=Float.parseFloat(graphProps.getProperty("Alapha","0.5"));
			String topic=graphProps.getProperty("Title","Availability");
			labelType=Integer.parseInt(graphProps.getProperty("LabelType","0"));
			pieChart.setBackground(Color.white);
			p.setDataset(data);
			// The cast relies on the plot being a PiePlot3D whenever the 3D effect is on.
			if(_3d)
			{
				// for pie3D
				PiePlot3D  plot3d=(PiePlot3D)pieChart.getPlot();
				plot3d.setDepthFactor(0.16);
				plot3d.setForegroundAlpha(1.0f);
			}
			pieChart.setTitleText("");
			pieChart.setTitleFont(new Font("Verdena",Font.BOLD,0) );
			pieChart.setPlotOutlineColor(Color.white);
			p.setInsets(new java.awt.Insets(0,1,0,1));
			p.setStartAngle(225);
			p.setDirection(org.jfree.util.Rotation.CLOCKWISE);
			
			// Clicking any slice runs the same JavaScript call. "snapshot" wins over
			// "childDispName", both need moId stored as a Long, and timeRange defaults to "6".
			if(graphProps.getProperty("snapshot")!=null)
			{
				String timeRange = graphProps.getProperty("timeRange");
				if(timeRange==null)
				{
					timeRange = "6";
				}
				((PiePlot)pieChart.getPlot()).setURLGenerator(new CustomizedPieURLGenerator("javascript:showAvailDetailsForPeriod("+((Long)graphProps.get("moId")).longValue()+",'',"+"'"+timeRange+"');"));
			}
			else if(graphProps.getProperty("childDispName")!=null)
			{
				String timeRange = graphProps.getProperty("timeRange");
				if(timeRange==null)
				{
					timeRange = "6";
				}
				// A start time selects the custom-period call, which also passes the end time and
				// the start and end hours.
				if(graphProps.getProperty("startTime")!=null)
				{
					((PiePlot)pieChart.getPlot()).setURLGenerator(new CustomizedPieURLGenerator("javascript:showAvailDetailsForCustomPeriod("+((Long)graphProps.get("moId")).longValue()+",'"+graphProps.getProperty("deviceName")+"','"+timeRange+"','"+graphProps.getProperty("childDispName")+"','"+graphProps.get("startTime")+"','"+graphProps.get("endTime")+"','"+graphProps.get("startHour")+"','"+graphProps.get("endHour")+"');"));	
				}
				else
				{
					((PiePlot)pieChart.getPlot()).setURLGenerator(new CustomizedPieURLGenerator("javascript:showAvailDetailsForPeriod("+((Long)graphProps.get("moId")).longValue()+",'"+graphProps.getProperty("deviceName")+"','"+timeRange+"','"+graphProps.getProperty("childDispName")+"');"));	
				}
			}
			chart = pieChart.getChart();
			// The lowercase "legend" key only needs to be present; without it the legend is
			// removed.
			if(graphProps.get("legend")!=null){
				org.jfree.chart.StandardLegend legend=new org.jfree.chart.StandardLegend(chart);
				legend.setAnchor(2);
				legend.setOutlinePaint(java.awt.Color.white);
				chart.setLegend(legend);
			}else{
				pieChart.setLegend(null);
			}
			String RxFilename = null;
			try
			{
				chart.setTitle(new TextTitle(chartTitle,new Font("Helvitica",Font.BOLD,11)));
				chart.setBackgroundPaint(Color.white);
				// The capitalized "Legend" property then overrides that choice. "true" adds a
				// legend anchored like the one above, any other value adds one with the default
				// anchor, and absence keeps the earlier choice.
				if((graphProps.getProperty("Legend")!=null)&&(graphProps.getProperty("Legend").equals("true"))){
					org.jfree.chart.StandardLegend legend=new org.jfree.chart.StandardLegend(chart);
					legend.setAnchor(2);
					legend.setOutlinePaint(java.awt.Color.white);
					chart.setLegend(legend);
				}else if((graphProps.getProperty("Legend")!=null)){
					org.jfree.chart.StandardLegend legend=new org.jfree.chart.StandardLegend(chart);
					legend.setOutlinePaint(java.awt.Color.white);
					chart.setLegend(legend);
				}
				// The rendering info collects slice entities while the PNG is drawn, and
				// writeImageMap turns them into clickable areas named after the saved file.
				ChartRenderingInfo info=new ChartRenderingInfo(new org.jfree.chart.entity.StandardEntityCollection());
				RxFilename =OpManagerServletUtilities.saveChartAsPNG(chart,width,height,info,session);
				if(out!=null)
				{
					ChartUtilities.writeImageMap(out, RxFilename, info);
					out.flush();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return null;
			}
			return RxFilename;
		}catch(Exception e){
			OpManagerLogger.printLog(1,"Error while Creating Availablity Graph."+e);
		}
		return null;
	}

	/**
	 * Builds an OR of overlap tests, one per interval, pairing the two lists by index; entries
	 * must be numeric strings and endTimeList must be at least as long. An outage matches when it
	 * ends inside the interval, starts inside it, or began before it and is still open (UPTIME =
	 * 0) or ended after it. Bounds are strict, and empty lists give an empty string.
	 */
	private String getQuery(ArrayList startTimeList,ArrayList endTimeList)
	{
		StringBuffer buff=new StringBuffer();
		for(int i=0;i<startTimeList.size();i++)
		{
			long startTime=Long.parseLong((String)startTimeList.get(i));
			long endTime=Long.parseLong((String)endTimeList.get(i));
			if(buff.length()>0)
			{
				buff.append(" or ");
			}
			buff.append("( ( UPTIME > "+startTime+" and UPTIME < "+endTime+" ) or (DOWNTIME > "+startTime+" and DOWNTIME < "+endTime+" ) or (DOWNTIME < "+startTime+" and (UPTIME = 0 or UPTIME > "+endTime+")) )");
		}
		return buff.toString();
	}

	/**
	 * Returns one row per outage of the given agent and instance that overlaps the window. Down
	 * and up times come back as Dates and the clipped duration as text. A start or end of -1 means
	 * today's midnight or now, and any failure yields an empty model.
	 */
	public DefaultTableModel getAvailabilityStatistics(String deviceName, String instance, long startTime,long endTime)
	{
		Date startDate = new Date();
		Date endDate = new Date();
		startDate.setHours(0);startDate.setMinutes(0);startDate.setSeconds(0);
		if(startTime==-1)
		{
			startTime = startDate.getTime();
		}
		if(endTime==-1)
		{
			endTime = endDate.getTime();
		}
		String[] columnNames = {"Down Time","Up Time","Total Down Time"};
		// Each outage is clipped to the window, with UPTIME 0 treated as still down until past
		// endTime. Example: for a window of 1000 to 5000, DOWNTIME 500 and UPTIME 0 give DownTime
		// 1000, UpTime 5000 and TotalDownTime 4000. Only the agent and instance are bound
		// parameters; the times are concatenated as numbers.
		String query = "select case when DOWNTIME < "+startTime+" and (case when UPTIME=0 then "+(endTime+1)+" else UPTIME end) > "+startTime+" then "+startTime+" else DOWNTIME end as DownTime, "
				+ "case when DOWNTIME < "+endTime+" and (case when UPTIME=0 then "+(endTime+1)+" else UPTIME end) > "+endTime+" then "+endTime+" else case when UPTIME = 0 then "+endTime+" else UPTIME end end as UpTime, "
				+ "case when DOWNTIME < "+endTime+" and (case when UPTIME=0 then "+endTime+"+1 else UPTIME end) > "+endTime+" then "+endTime+" else case when UPTIME = 0 then "+endTime+" else UPTIME end end - "
				+ "case when DOWNTIME < "+startTime+" and (case when UPTIME=0 then "+(endTime+1)+" else UPTIME end) > "+startTime+" then "+startTime+" else DOWNTIME end as TotalDownTime "
				+ "from availability_statistics ava,"
				+ " PolledData pd where pd.ID = ava.POLLID and AGENT=? and INSTANCE=?"
				+ " and ("+startTime+" < DOWNTIME or "+startTime+" < (case when UPTIME=0 then "+(endTime+1)+" else UPTIME end)) and "
				+ "("+endTime+" > DOWNTIME or "+endTime+" > (case when UPTIME=0 then "+(endTime+1)+" else UPTIME end))";

		OpManagerLogger.printLog(4,"Availability Statistics query executed is "+query);

		PreparedStatement queryPreStat = null;
		ResultSet rs = null;
		DefaultTableModel resultModel = null;
		try {
			queryPreStat = NmsUtil.relapi.getPreparedStatement(query);
			queryPreStat.setString(1, deviceName);
			queryPreStat.setString(2, instance);
			rs = NmsUtil.relapi.executeQuery(queryPreStat);
			resultModel = ReportUtil.getResultSetsAsTableModel(rs, columnNames, new DataConverter() {

				@Override
				public Object covertData(Object data, int row, int column) {
					// Columns follow the select order: the two clipped epoch-millisecond times,
					// then the duration passed through getCorrectFormat.
					if(column==0 || column==1){
						long dateNum=Long.parseLong(data+"");
						return new Date(dateNum);
					}else if(column==2){
						return getCorrectFormat(Long.parseLong(data+""));
					}
					return data;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return new DefaultTableModel();
		}finally{
			// Each close is guarded separately, so a failure closing the result set still lets the
			// statement close.
			try {
				if(rs!=null){
					rs.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
			try {
				if(queryPreStat!=null){
					queryPreStat.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}
		}
		return resultModel;
	}

	/**
	 * Applies the same clipping as the SQL in getAvailabilityStatistics, with inclusive bounds and
	 * UPTIME 0 meaning still down. For a window of 0 to 100: down 20, up 50 gives 30; down 20, up
	 * 0 gives 80; down -10, up 30 gives 30; down -10, up 0 gives 100; an outage wholly outside
	 * gives 0.
	 */
	@SuppressWarnings("unused")
	private long calculateDownTime(long startTime, long endTime,long upTime, long downTime) {
		long totalDownTime = 0l;
		if(downTime>=startTime && downTime<=endTime){
			if(upTime!=0 && upTime <= endTime){
				totalDownTime+=(upTime-downTime);
			}else{
				totalDownTime+=(endTime-downTime);
			}
		}else if(upTime>=startTime && upTime<=endTime){
			totalDownTime+=(upTime-startTime);
		}else if(downTime<startTime && (upTime==0 || upTime>endTime)){
			totalDownTime+=(endTime-startTime);
		}
		return totalDownTime;
	}

	/**
	 * Returns the row stored in prop under deviceName_descr, or a new nine-column row of fixed
	 * values plus the formatted quiredTime. A stored row is changed in place, so [a, b, c] becomes
	 * [interfaceDisplayName, b, descr, c]. Both cases then append deviceName and its display name
	 * from rtrNameVsDispName, falling back to deviceName.
	 */
	@SuppressWarnings("unused")
	private Vector addRouterDatas(Properties prop, String deviceName, Properties rtrNameVsDispName,
			String interfaceDisplayName, String interfaceName, String descr, long quiredTime) {
		Vector newRow = (Vector) prop.get(deviceName+"_"+descr);
		if(newRow==null)
		{
			newRow = new Vector();
			newRow.addElement(interfaceDisplayName);
			newRow.addElement(interfaceName);
			newRow.addElement(descr);
			newRow.addElement("300");
			newRow.addElement("0 Mins");
			newRow.addElement("0");
			newRow.addElement("0 Mins");
			newRow.addElement(getCorrectFormat(quiredTime));
			newRow.addElement("100");
		}else
		{
			newRow.add(2,descr);
			newRow.remove(0);
			newRow.add(0,interfaceDisplayName);
		}
		newRow.addElement(deviceName);
		String rtrDispName = rtrNameVsDispName.getProperty(deviceName);
		if(rtrDispName==null)
		{
			newRow.addElement(deviceName);
		}else
		{
			newRow.addElement(rtrDispName);
		}
		return newRow;
	}

	/**
	 * Works like addRouterDatas without the description and display-name columns. A missing
	 * deviceName_instance row gets eight fixed columns, and deviceName is appended to whichever
	 * row is returned, so a stored row grows on every call.
	 */
	@SuppressWarnings("unused")
	private Vector addIfDataNotPresent(Properties prop,String deviceName, String displayName,String instance, long quiredTime) {
		Vector newRow = (Vector) prop.get(deviceName+"_"+instance);
		if(newRow==null)
		{
			newRow = new Vector();
			newRow.addElement(displayName);
			newRow.addElement(instance);
			newRow.addElement("300");
			newRow.addElement("0 Mins");
			newRow.addElement("0");
			newRow.addElement("0 Mins");
			newRow.addElement(getCorrectFormat(quiredTime));
			newRow.addElement("100");
		}
		newRow.addElement(deviceName);
		return newRow;
	}

	/**
	 * Returns the one URL given at construction for every slice, ignoring dataset, key and index,
	 * so each slice links to the same JavaScript call.
	 */
	static class CustomizedPieURLGenerator extends StandardPieURLGenerator
	{
		String url = null;
		public CustomizedPieURLGenerator(String url)
		{
			super();
			this.url = url;
		}
		public String generateURL(PieDataset data, Comparable key, int pieIndex)
		{
			return url;
		}
	}

}
