/*
 * Builds the interface graphs for a snapshot page: traffic and packet area charts, error and byte
 * bar charts, and the legend statistics shown beside them. The two snapshot methods read a time
 * window from graphHash, pick archive tables through IntfDataTableHandler, fetch series with
 * IntfTemplatesDBUtil, then pass them to the area or bar builders. Those builders turn the series
 * into a JFreeChart or a ChartGenerator bar chart, save it as a PNG for the session, and can write
 * its image map to the PrintWriter. Per-series min, max, 95th percentile, current value and
 * utilisation come from getRequiredSeriesNameFromValues, and setLegendProps copies them into Rx,
 * Tx and Total legend keys. graphHash is shared and changed across calls: it must hold
 * startTimeString, endTimeString, inSpeedlong and outSpeedlong as numeric strings, and later
 * graphs see keys that earlier ones wrote.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYAreaRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.data.XYDataset;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

/**
 * Lazily created singleton; the private constructor makes getInstance the only way to obtain it.
 */
public class IntfGraphsAndCharts
{
	/**
	 * The single instance, created on the first getInstance call.
	 */
	private static IntfGraphsAndCharts intfGraphsAndCharts = null;

	private static final long ONE_DAY_IN_MILLISECONDS = 24*60*60*1000L;
	/**
	 * Threshold in getBarGraphsForInterfaceSnapshotPage: windows shorter than one hour read the
	 * same lasting tables as the area graphs.
	 */
	private static final long ONE_HOUR_IN_MILLISECONDS = 60*60*1000L;
	
	/**
	 * Shared ReportUtil used to format timestamps, including the time column of getIntfGraphData
	 * rows.
	 */
	private static ReportUtil rep = ReportUtil.getInstance();

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static IntfGraphsAndCharts getInstance()
	{
		if( intfGraphsAndCharts == null )
		{
			intfGraphsAndCharts = new  IntfGraphsAndCharts();

		}
		return intfGraphsAndCharts;

	}
	
	private IntfGraphsAndCharts()
	{

	}


	/**
	 * Used for Creating Area Graphs for Interface.
	 */
	public Properties getAreaGraphsForInterfaceSnapshotPage (Long intfid,PrintWriter out,HttpSession session,Hashtable graphHash) throws Exception
	{
		
    	// The window bounds are epoch milliseconds stored as strings; a missing key or non-numeric
    	// text throws NumberFormatException out of this method.
    	long startTime = Long.parseLong((String)graphHash.get("startTimeString"));                           
		long endTime = Long.parseLong((String)graphHash.get("endTimeString"));    
		// The parsed speeds are discarded here, so a bad speed value fails before any query runs;
		// getRequiredSeriesNameFromValues parses them again later.
		Long.parseLong((String)graphHash.get("inSpeedlong"));                           
		Long.parseLong((String)graphHash.get("outSpeedlong"));
    	
    	Properties graphProps = new Properties();
    	String []seriesNames = {"InTraffic", "OutTraffic"};
    	// An empty table map means no archive covers the window, so an empty Properties is
    	// returned and nothing is queried.
    	Map archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
    	if(archiveTables.isEmpty()){
    		return graphProps;
    	}
    	
    	// Octet deltas are turned into a rate by multiplying by 8*1000 and dividing by DELTATIME,
    	// rounded to two decimals; for example INOCTETS 1500 with DELTATIME 1000 gives 12000.
    	Properties props = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfid, archiveTables,null,"round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)",
    			seriesNames, startTime, endTime,false);
    	
    	String series[] = {"InPackets","OutPackets"};
    	// exp sums unicast, discard, error, unknown-protocol and HC multicast/broadcast counters;
    	// oldExp uses the INNUCAST/OUTNUCAST counters instead, and both are passed to
    	// getGraphProperties.
    	String exp="round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
    	String oldExp= "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
    	Properties packetProps= IntfTemplatesDBUtil.getInstance().getGraphProperties(intfid, archiveTables, oldExp, exp, series, startTime, endTime, false);
    	// Both graphs are drawn only when both queries return data; otherwise the returned
    	// Properties stays empty.
    	if(props!=null && !props.isEmpty() && packetProps!=null && !packetProps.isEmpty()){
        	// yAxisText is read from graphHash by the chart generator, so it is set just before
        	// each call and the second put overwrites the first.
        	graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
        	graphProps.put("Traffic",getIntfAreaGraph(intfid,seriesNames, out,session, graphHash , props,true,true));
        	graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
        	graphProps.put("Packets",getIntfAreaGraph(intfid,series, out,session, graphHash , packetProps,true,true));
    	}
    	
		return graphProps;
	}
	
	/**
	 * Used for Creating Bar Graphs for Interface.
	 */
	public Properties getBarGraphsForInterfaceSnapshotPage (Long intfid,PrintWriter out,HttpSession session, Hashtable graphHash) throws Exception
	{
		long startTime = Long.parseLong((String)graphHash.get("startTimeString"));
		long endTime = Long.parseLong((String)graphHash.get("endTimeString"));
		Long.parseLong((String)graphHash.get("inSpeedlong"));
		Long.parseLong((String)graphHash.get("outSpeedlong"));
		// Bar charts use a fixed height of 200; the value stays in the caller's graphHash after
		// this call.
		graphHash.put("Height","200");
				
		Properties graphProps = new Properties();
    	String []seriesNames = {"InErrors","OutErrors","InDiscards","OutDiscards"};
    	Map archiveTables =null;
    	// For example a 30-minute window uses the lasting tables, while a two-hour window uses the
    	// tables chosen for bar charts.
    	if ((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
    		archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
    	}else {
    		archiveTables=IntfDataTableHandler.getInstance().selectTableForBarCharts( startTime,  endTime);
    	}
    	// Bar charts plot the raw counter columns with no rate conversion.
    	Properties props = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfid, archiveTables,null,"INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS",
    			seriesNames, startTime, endTime,true);
    	
    	String series[] = {"InBytes","OutBytes","TotalBytes"};
    	// TotalBytes is the per-row sum of in and out octets.
    	Properties packetProps= IntfTemplatesDBUtil.getInstance().getGraphProperties(intfid, archiveTables,null,"INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS",
    			series, startTime, endTime,true);
		if(props!=null && !props.isEmpty() && packetProps!=null && !packetProps.isEmpty()){
        	// Name titles each bar chart; it is written before each call because the second put
        	// replaces the first.
        	graphHash.put("Name",NmsUtil.GetString("webclient.devices.intfgraph.erranddiscards"));
        	graphProps.put("Errors",getIntfBarGraph(intfid,seriesNames, out,session, graphHash , props,true));
        	graphHash.put("Name",NmsUtil.GetString("webclient.devices.intfgraph.totalbytes"));
        	graphProps.put("TotalPackets",getIntfBarGraph(intfid,series, out,session, graphHash , packetProps,true));
    	}
		return graphProps;
	}
	

	/**
	 * Used for Creating Bar graph For Interface.
	 */
	public Properties getIntfBarGraph(Long intfId,
            String []graphTitles ,PrintWriter out,HttpSession session,
            Hashtable graphHash,Properties prop,boolean isPWriterNeeded) throws Exception
	{
		// These colours and the graphTitle flag are written into graphHash for ChartGenerator and
		// overwrite anything an earlier graph left there.
		graphHash.put("PrimaryColor",new Color(141, 198, 63));
		graphHash.put("SecondaryColor",new Color(204, 27, 27));
		graphHash.put("graphTitle","false");
		String graph = null;
		// Each element is a Properties holding Values, Times, seriesName and YAXISTEXT, as read in
		// the loop below; an empty vector makes the method return null.
		Vector intfVector = IntfTemplatesDBUtil.getInstance().insertArrayDataToVector(graphTitles,prop);
		int size = intfVector.size();
		if(size > 0)
		{
			Map legendMap = new HashMap();
			Properties graphProps = new Properties();
			// Names fall back to the y-axis text when a series has no seriesName.
			String[] seriesName = new String[size];
			String yaxis = "";
			for(int j =0; j < size; j++)
			{
				Properties props = (Properties) intfVector.elementAt(j);
				Double[] value = (Double[]) props.get("Values");
				Long[] times = (Long[]) props.get("Times");

				yaxis = props.getProperty("YAXISTEXT");
				String NameOfSeries = props.getProperty("seriesName");
				if(NameOfSeries != null)
				{
					seriesName[j] = NameOfSeries; 
				}
				else
				{
					seriesName[j] = yaxis;
				}
				// Empty series are skipped because getRequiredSeriesNameFromValues reads the last
				// element and would fail on an empty array.
				if(value.length == 0 || value == null)
				{
					continue;
				}
				// Each series adds its statistics to legendMap, which collects Rx, Tx and Total
				// keys across all series.
				Properties p = getRequiredSeriesNameFromValues(intfId,seriesName[j] , value,graphHash);
				legendMap = setLegendProps(seriesName[j],p,legendMap);

			}

			ChartGenerator.getInstance();
			// The chart is drawn from the whole vector, including series that were skipped for the
			// legend.
			graph = ChartGenerator.generateBarChart("",intfVector,session,out,graphHash);
			
			graphProps.put("LegendProps", legendMap);
			graphProps.put("FileStr", graph);
			// These hex strings and Color objects are added after the chart is drawn, so they only
			// tell the caller how to colour the page legend.
			graphProps.put("PrimaryColor","#33cc00");
			graphProps.put("SecondaryColor","#cc0000");
			graphProps.put("InDiscardsColor","#33ccff");
			graphProps.put("OutDiscardsColor","#ff99ff");
			graphProps.put("InDiscardsColor1",new Color(51, 201, 255));
			graphProps.put("OutDiscardsColor1",new Color(255, 153, 255));
			graphProps.put("InColor",new Color(255, 193, 27));
			graphProps.put("OutColor",new Color(170, 42, 45));
			return graphProps;
		}
		return null;
	}




	/**
	 * Chooses the chart type by the number of titles: two or more go to the traffic chart (filled
	 * area plus a line), a single title goes to the error chart (one filled area). The Color
	 * values in graphHash drive the drawing; the hex and Color entries added to the result
	 * describe the same colours to the page.
	 */
	public Properties getIntfAreaGraph(Long intfId,String []graphTitles ,PrintWriter out,HttpSession session,
			Hashtable graphHash,Properties prop,boolean isPWriterNeeded,boolean legend) throws Exception
	{
		Vector intfVector = IntfTemplatesDBUtil.getInstance().insertArrayDataToVector(graphTitles,prop);
		Properties graphProps = new Properties();
		if(graphTitles.length>1)
		{
			graphHash.put("PrimaryColor",new Color(20, 200, 20));
			graphHash.put("SecondaryColor",new Color(0, 0, 255));
			// The traffic chart reads dataset series 0 and 1, so a vector with fewer than two
			// non-empty series ends in the caught exception inside it and returns Properties
			// without FileStr.
			graphProps = generateTrafficChart(intfId, intfVector, session, out, graphHash,isPWriterNeeded,legend);
			graphProps.put("PrimaryColor","#00CC00");
			graphProps.put("SecondaryColor","#0000FF");
			graphProps.put("InColor",new Color(20, 200, 20));
			graphProps.put("OutColor",new Color(0, 0, 255));
		}
		else
		{
			graphHash.put("PrimaryColor",new Color(141, 198, 63));
			graphHash.put("SecondaryColor",new Color(15, 65, 26));
			graphProps = generateErrorChart(intfId, intfVector, session, out, graphHash,isPWriterNeeded);
			graphProps.put("PrimaryColor","#8DC63F");
			graphProps.put("SecondaryColor","#0F411A");
			graphProps.put("InColor",new Color(141, 198, 63));
		}
		return graphProps;
	}


	/**
	 * Used for Generating Chart using the data present in the Vector.
	 * Colors of the graph are taken from the graphHash.
	 */
	public static Properties generateTrafficChart(Long intfId,Vector data,HttpSession session,PrintWriter out,Hashtable graphHash,boolean isPWriterNeeded,boolean legend)
	throws Exception
	{
		// Kept as a public entry point that only delegates; the legend flag decides whether
		// JFreeChart draws its own legend.
		Properties resultProp=generateTrafficChartWithLegend(intfId,data, session, out, graphHash,isPWriterNeeded,legend);

		return resultProp;
	}

	/**
	 * Draws only the first series as a filled area at a fixed 200 px height without a JFreeChart
	 * legend. Width comes from graphHash Width, or 0 when absent. Any exception is logged and the
	 * Properties built so far is returned, possibly without FileStr.
	 */
	private static Properties generateErrorChart(Long intfId,Vector data,HttpSession session,PrintWriter out,Hashtable graphHash,boolean isPWriterNeeded)
	throws Exception
	{
		Properties resProp = new Properties();

		try
		{

			// An empty, non-null cusReport makes getXYDataset name each series with its computed
			// legend label rather than the raw title.
			String cusReport = "";
			String wt=(String)graphHash.get("Width");
			// Height is fixed here and ignores any Height in graphHash.
			int h=200;
			int w=0;
			if(wt!=null)
			{
				w=Integer.parseInt(wt);
			}
			Timestamp startTime =new OpManagerTimeStamp(Long.parseLong((String)graphHash.get("startTimeString")));
			Timestamp endTime = new OpManagerTimeStamp(Long.parseLong((String)graphHash.get("endTimeString")));

			// For an empty vector getXYDataset returns null, so prop.get throws and the catch
			// below returns an empty result.
			Properties prop = getXYDataset(intfId,data,cusReport,graphHash);
			Map legendProps = (Map) prop.get("LegendProps");
			XYSeriesCollection dataset = (XYSeriesCollection) prop.get("dataset");
			String[] avgStr = (String[])prop.get("avg");
			String[] maxStr = (String[])prop.get("max");
			String yaxis = (String)graphHash.get("yAxisText");
			// The y-axis label from graphHash wins; otherwise the YAXISTEXT of the last series
			// processed is used, and an empty string if neither exists.
			if(yaxis==null||yaxis.equals(""))
			{
				yaxis = prop.getProperty("yaxis");
			}
			if(yaxis==null)
			{
				yaxis = "";
			}

			if(dataset == null)
			{
				return null;
			}
			// Only series 0 is plotted; any other series in the dataset is ignored here.
			XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));

			XYItemRenderer renderer1 = new XYAreaRenderer();
			renderer1.setSeriesPaint(0, (Color)graphHash.get("PrimaryColor"));

			ValueAxis rangeAxis = new ExtendedNumberAxis(yaxis);
			// Integer ticks unless some series has a positive maximum
			rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			for(int i =0;i<maxStr.length;i++)
			{
				// Entries are null for skipped series and for series whose samples are all -1, so
				// those do not affect the tick choice.
				if(maxStr[i]!=null && Double.parseDouble(maxStr[i])>0d)
				{
					rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
					break;
				}
			}
			DateAxis domainAxis = new DateAxis(null);
			domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
			domainAxis.setVerticalTickLabels(false);
			XYPlot plot = new XYPlot(data1, domainAxis, rangeAxis, renderer1);
			for(int i=0;i<avgStr.length;i++)
			{
				// avg entries hold each series' 95th percentile; all-down series carry -1 and are
				// skipped, and each remaining one is marked with a 95th pointer at the window
				// start time.
				if(avgStr[i]!=null && Double.parseDouble(avgStr[i])>=0d)
				{
					plot.addAnnotation(new XYPointerAnnotation("\t95th", startTime.getTime(), Double.parseDouble(avgStr[i]), 270));
				}
			}

			// The rendering info is filled while the PNG is saved, so the image map written
			// afterwards matches the picture.
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			String title = null;

			JFreeChart chart = new JFreeChart(title,
					new Font("Helvetica", Font.BOLD, 11),plot, false);

			chart.setBackgroundPaint(new Color(255, 255, 255));
			rep.formatDefaultTime(startTime);
			rep.formatDefaultTime(endTime);

			// The returned file name is what the page receives as FileStr.
			String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart,w,(h),info,session);

			// The image map is written only on request, and the writer is flushed so the map
			// reaches the response at once.
			if(isPWriterNeeded){
				ChartUtilities.writeImageMap(out, RxFilename, info);
				out.flush();
			}
			resProp.put("FileStr",RxFilename);
			if(legendProps!=null)
			{
				resProp.put("LegendProps",legendProps);
			}
			return resProp;
		}
		catch(Exception e)
		{
			// Errors are logged rather than thrown, and resProp is returned as far as it was
			// filled.
			OpManagerLogger.printLog(1,"Error while Creating Graph." + e);
			e.printStackTrace();
		}

		return resProp;
	}


	/**
	 * Draws series 0 as a filled area in PrimaryColor and series 1 as a line in SecondaryColor,
	 * plus a third line series when graphHash has HistoryReport. Width and Height come from
	 * graphHash, 0 when absent. Any exception is logged and Properties without FileStr is
	 * returned.
	 */
	public static Properties generateTrafficChartWithLegend(Long intfId,Vector data,HttpSession session,PrintWriter out,Hashtable graphHash,boolean isPWriterNeeded,boolean legend)
	{

		Properties resProp = new Properties();
		try
		{

			String cusReport = "";
			String wt=(String)graphHash.get("Width");
			String ht=(String)graphHash.get("Height");
			int h=0;
			int w=0;
			if(ht!=null)
			{
				h=Integer.parseInt(ht);
			}
			if(wt!=null)
			{
				w=Integer.parseInt(wt);
			}
			Timestamp startTime =new OpManagerTimeStamp(Long.parseLong((String)graphHash.get("startTimeString")));
			Timestamp endTime = new OpManagerTimeStamp(Long.parseLong((String)graphHash.get("endTimeString")));

			Properties prop = getXYDataset(intfId,data,cusReport,graphHash);
			Map legendProps = (Map) prop.get("LegendProps");
			XYSeriesCollection dataset = (XYSeriesCollection) prop.get("dataset");
			String[] avgStr = (String[])prop.get("avg");
			String[] maxStr = (String[])prop.get("max");
			String yaxis = (String)graphHash.get("yAxisText");
			if(yaxis==null||yaxis.equals(""))
			{
				yaxis = prop.getProperty("yaxis");
			}
			if(yaxis==null)
			{
				yaxis = "";
			}

			if(dataset == null)
			{
				return null;
			}
			// The dataset must hold at least two series; with one, getSeries(1) throws and the
			// catch returns an empty result.
			XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));
			XYDataset data2 = new XYSeriesCollection(dataset.getSeries(1));

			XYItemRenderer renderer1 = new XYAreaRenderer();
			renderer1.setSeriesPaint(0, (Color)graphHash.get("PrimaryColor"));

			ValueAxis rangeAxis = new ExtendedNumberAxis(yaxis);
			// Integer ticks unless some series has a positive maximum
			rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			for(int i =0;i<maxStr.length;i++)
			{
				if(maxStr[i]!=null && Double.parseDouble(maxStr[i])>0d)
				{
					rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
					break;
				}
			}
			DateAxis domainAxis = new DateAxis(null);
			domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
			domainAxis.setVerticalTickLabels(false);
			XYPlot plot = new XYPlot(data1, domainAxis, rangeAxis, renderer1);

			// A line renderer on a separate dataset index keeps the second series from being
			// stacked on or hidden by the filled area.
			StandardXYItemRenderer renderer2 = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
			renderer2.setSeriesPaint(0, (Color)graphHash.get("SecondaryColor"));
			plot.setDataset(1,data2);
			plot.setRenderer(1,renderer2);

			// Any non-null HistoryReport value enables the third series, which then must exist in
			// the dataset or the catch is reached.
			if((String) graphHash.get("HistoryReport") !=null)
			{
				XYDataset data3 = new XYSeriesCollection(dataset.getSeries(2));
				StandardXYItemRenderer renderer3 = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
				renderer3.setSeriesPaint(1, new Color(204, 27, 27));
				plot.setDataset(2,data3);
				plot.setRenderer(2,renderer3);
			}
			plot.setInsets(new Insets(10,10,10,10));
			plot.setWeight(20);
			plot.setDomainGridlinesVisible( true );
			// 55% opacity lets the gridlines and the line series show through the filled area.
			plot.setForegroundAlpha(0.55f);
			plot.setDomainGridlinePaint( Color.black );
			plot.setRangeGridlinesVisible( true );
			plot.setRangeGridlinePaint( Color.black );

			// Each series with a non-negative 95th percentile gets a 95th pointer at the window
			// start time.
			for(int i =0;i<avgStr.length;i++)
			{
				if(avgStr[i]!=null && Double.parseDouble(avgStr[i])>=0d)
				{
					plot.addAnnotation(new XYPointerAnnotation("\t95th", startTime.getTime(), Double.parseDouble(avgStr[i]), 270));
				}
			}

			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			String title = null;

			JFreeChart chart = new JFreeChart(title,
					new Font("Helvetica", Font.BOLD, 11),plot, legend);

			chart.setBackgroundPaint(new Color(255, 255, 255));
		    
		    // The legend is fetched only when it was requested, because the chart has no legend
		    // otherwise.
		    if(legend){
			    StandardLegend chartLegend = (StandardLegend)chart.getLegend();
		        chartLegend.setOutlinePaint(Color.white);
		    }
			rep.formatDefaultTime(startTime);
			rep.formatDefaultTime(endTime);

			// Width and height of 0 are passed on unchanged when graphHash lacks them.
			String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart,w,(h),info,session);
			if(isPWriterNeeded){
				ChartUtilities.writeImageMap(out, RxFilename, info);
				out.flush();
			}
			resProp.put("FileStr",RxFilename);
			if(legendProps!=null)
			{
				resProp.put("LegendProps",legendProps);
			}

			return resProp;
		}
		catch(Exception e)
		{
			OpManagerLogger.printLog(1,"Error while Creating Graph." + e);
			e.printStackTrace();
		}
		return resProp;
	}

	/**
	 * This Method is used for generating the Legend Properties to Display for the Graphs.
	 **/
	public static Properties getLegendProps(Long intfId,String[] graphTitles,Hashtable graphHash,Properties prop)
	{
		// Collects legend values without drawing a chart: the four bandwidth series go into single
		// Rx/Tx Min and Max keys, and every other series goes through setLegendProps.
		Map<String, String> legendMap = new HashMap<>();
		Properties resData = new Properties();
		boolean intfBandwidth = false;
		String inTrafficMin = "", inTrafficMax="", outTrafficMin="", outTrafficMax="";
		try
		{
			Vector intfVector = IntfTemplatesDBUtil.getInstance().insertArrayDataToVector(graphTitles,prop);
			for(int j =0; j <intfVector.size(); j++)
			{
				Properties dataProps = (Properties) intfVector.elementAt(j);
				Double[] value = (Double[])dataProps.get("Values");
				String seriesName = dataProps.getProperty("seriesName");
				// Empty Values arrays are not skipped here, so such a series throws inside
				// getRequiredSeriesNameFromValues and the catch returns the legend built up to
				// that point.
				Properties p = getRequiredSeriesNameFromValues(intfId,seriesName,value,graphHash);

				// Min series contribute their formatted minimum and Max series their formatted
				// maximum.
				if(seriesName.equals("InTrafficMin"))
				{
					intfBandwidth = true;
					inTrafficMin = p.getProperty("minVal");
				}
				else if(seriesName.equals("InTrafficMax"))
				{
					intfBandwidth = true;
					inTrafficMax = p.getProperty("maxVal");
				}
				else if(seriesName.equals("OutTrafficMin"))
				{
					intfBandwidth = true;
					outTrafficMin = p.getProperty("minVal");
				}
				else if(seriesName.equals("OutTrafficMax"))
				{
					intfBandwidth = true;
					outTrafficMax = p.getProperty("maxVal");
				}
				else
				{
					legendMap = setLegendProps(seriesName,p,legendMap);
				}
			}
			// Written after the loop, these keys replace any RxMinVal, RxMaxVal, TxMinVal and
			// TxMaxVal that setLegendProps stored for InTraffic or OutTraffic.
			if(intfBandwidth)
			{
				legendMap.put("RxMinVal",inTrafficMin);
				legendMap.put("RxMaxVal",inTrafficMax);
				legendMap.put("TxMinVal",outTrafficMin);
				legendMap.put("TxMaxVal",outTrafficMax);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(legendMap!=null)
		{
			resData.put("LegendProps", legendMap);
		}
		return resData;
	}

	/**
	 * Turns the series vector into an XYSeriesCollection and per-series arrays: seriesName, series
	 * labels, avg (95th percentile) and max, all indexed like the input vector, plus yaxis, the
	 * first and last time of the last plotted series, and LegendProps. Returns null for an empty
	 * vector.
	 */
	private static Properties getXYDataset(Long intfId,Vector data,String cusReport,Hashtable graphHash)
	{
		int size = data.size();

		boolean intfBandwidthReport = false;
		if(size<=0)
			return null;
		// Bandwidth mode is recognised only by index 3 being named InTrafficMax; a missing
		// seriesName there throws NullPointerException.
		if(data.size()>3)
		{
			Properties prop = (Properties) data.elementAt(3);
			if(prop.getProperty("seriesName").equalsIgnoreCase("InTrafficMax"))
			{
				intfBandwidthReport = true;
			}
		}
		Map legendMap = new HashMap();
		Properties resData = new Properties();
		XYSeriesCollection dataset = new XYSeriesCollection();
		Long startTime=null;
		Long endTime=null;
		// Entries for skipped series stay null, and the chart generators check for null before
		// reading them.
		String[] series =  new String[size];
		String[] seriesName = new String[size];
		String[] avg = new String[size];
		String[] max = new String[size];

		String yaxis = "";
		double inTrafficMin=0;
		double inTrafficMax=0;
		double outTrafficMin=0;
		double outTrafficMax=0;

		if(intfBandwidthReport){
			// Walks from the last element down so that bandwidth Min/Max series at higher indices
			// set the traffic min and max before InTraffic and OutTraffic use them.
			for(int j = size-1; j >=0; j--)
			{
				Properties prop = (Properties) data.elementAt(j);
				Double[] value = (Double[]) prop.get("Values");
				// The sort works on a copy so the original Values stay in time order for plotting.
				Double[] valuesBandwidth = value.clone();
				Long[] times = (Long[]) prop.get("Times");
				yaxis = prop.getProperty("YAXISTEXT");
				String NameOfSeries = prop.getProperty("seriesName");
				if(NameOfSeries != null)
				{
					seriesName[j] = NameOfSeries; 
				}
				else
				{
					seriesName[j] = yaxis;
				}

				if(value.length == 0 || value == null)
				{
					continue;
				}
				Properties p=null;
				/* Find the min and max of the In/Out traffic bandwidth series */
				if(seriesName[j].equals("InTrafficMax") || seriesName[j].equals("InTrafficMin") || seriesName[j].equals("OutTrafficMax") || seriesName[j].equals("OutTrafficMin"))
				{
					// After sorting, the -1 samples sit at the low end, so i stops at the first
					// real value.
					int len1 = valuesBandwidth.length;
					Arrays.sort(valuesBandwidth);
					int i=0;  // Skip the -1 values at the low end

					for(i=0; i<len1; i++)
					{
						if (valuesBandwidth[i]>-1)
							break;
					}
					// If all the values are -1, use 0
					if (i==len1)
					{
						if(seriesName[j].equals("InTrafficMax"))
							inTrafficMax = 0;
						else if(seriesName[j].equals("InTrafficMin"))
							inTrafficMin = 0;
						else if(seriesName[j].equals("OutTrafficMax"))
							outTrafficMax = 0;
						else if(seriesName.equals("OutTrafficMin"))
							outTrafficMin = 0;
					}
					else
					{
						// For example sorted values [-1,-1,3,7] give i=2, so a Min series yields 3
						// and a Max series yields 7.
						int noOfNagativeVals=i;
						if(seriesName[j].equals("InTrafficMax"))
							inTrafficMax = (double)valuesBandwidth[len1-1];
						else if(seriesName[j].equals("InTrafficMin"))
							inTrafficMin = (double)valuesBandwidth[noOfNagativeVals];
						else if(seriesName[j].equals("OutTrafficMax"))
							outTrafficMax = (double)valuesBandwidth[len1-1];
						else if(seriesName[j].equals("OutTrafficMin"))
							outTrafficMin = (double)valuesBandwidth[noOfNagativeVals];
					}
					// Bandwidth series use the plain statistics; their min and max reach the
					// traffic labels through the fields set above.
					p = getRequiredSeriesNameFromValues(intfId,seriesName[j], value,graphHash);
				}
				/* InTraffic and OutTraffic use the bandwidth min and max found above */
				else if((seriesName[j].equals("InTraffic") || seriesName[j].equals("OutTraffic")))
				{
					if(seriesName[j].equals("InTraffic"))
					{
						// Passing true makes the InTraffic label show the bandwidth min and max
						// found above instead of this series' own extremes.
						p = getRequiredSeriesNameFromValues(intfId,seriesName[j],value, graphHash,inTrafficMin,inTrafficMax,true);
					}
					else if(seriesName[j].equals("OutTraffic"))
					{
						p = getRequiredSeriesNameFromValues(intfId,seriesName[j],value, graphHash, outTrafficMin,outTrafficMax,true);
					}
				}
				else{

					p = getRequiredSeriesNameFromValues(intfId,seriesName[j],value, graphHash);
				}

				legendMap = setLegendProps(seriesName[j],p,legendMap);
				// For custom reports the series name is the graph title itself; otherwise the computed legend name is used.
				if(cusReport==null)
					series[j] = p.getProperty("seriesName");
				else if(!cusReport.equals("true"))
					series[j] = p.getProperty("seriesName");

				else if(cusReport != null && cusReport.equals("true"))
					series[j] = seriesName[j];
				// For an all -1 series p has no max key, so max[j] becomes null and avg[j] is
				// "-1".
				avg[j] = p.getProperty("avg");
				max[j] =p.getProperty("max");
			}
			// Only the first three vector elements are plotted; the remaining bandwidth series
			// affect only labels and legend.
			for(int i=0;i<3;i++)
			{
				Properties prop = (Properties) data.elementAt(i);
				Double[] value = (Double[]) prop.get("Values");
				Long[] times = (Long[]) prop.get("Times");
				// -1 marks a missing sample and is drawn as 0.
				Double zero = new Double(0);
				XYSeries xy = new XYSeries(series[i]);
				if(times.length>0)
				{
					// Each plotted series overwrites these, so the result keeps the times of the
					// last series that had any.
					startTime = times[0];
					endTime=times[times.length - 1];
					for(int k=0;k<times.length;k++)
					{
						Long time = times[k];
						Double val = value[k];
						if(val.doubleValue()==-1.0)
						{
							val=zero;
						}
						Date date = new Date(time.longValue());
						xy.add(date.getTime(), val);
					}
					dataset.addSeries(xy);
				}
			}

		}else{

			// In normal mode every non-empty series gets statistics, a legend entry and a plotted
			// XYSeries.
			for(int j = 0; j < size; j++)
			{
				Properties prop = (Properties) data.elementAt(j);
				Double[] value = (Double[]) prop.get("Values");
				Long[] times = (Long[]) prop.get("Times");
				Double zero = new Double(0);
				yaxis = prop.getProperty("YAXISTEXT");
				String NameOfSeries = prop.getProperty("seriesName");
				if(NameOfSeries != null)
				{
					seriesName[j] = NameOfSeries; 
				}
				else
				{
					seriesName[j] = yaxis;
				}

				if(value.length == 0 || value == null)
				{
					continue;
				}
				Properties p = getRequiredSeriesNameFromValues(intfId,seriesName[j],value, graphHash);
				legendMap = setLegendProps(seriesName[j],p,legendMap);
				// For custom reports the series name is the graph title itself; otherwise the computed legend name is used.
				if(cusReport==null)
					series[j] = p.getProperty("seriesName");
				else if(!cusReport.equals("true"))
					series[j] = p.getProperty("seriesName");

				else if(cusReport != null && cusReport.equals("true"))
					series[j] = seriesName[j];
				avg[j] = p.getProperty("avg");
				max[j] =p.getProperty("max");
				XYSeries xy = new XYSeries(series[j]);
				// A series with no times is not added, so later series move down one index in the
				// dataset relative to the input vector.
				if(times.length>0)
				{
					startTime = times[0];
					endTime=times[times.length - 1];
					for(int i=0;i<times.length;i++)
					{
						Long time = times[i];
						Double val = value[i];
						if(val.doubleValue()==-1.0)
						{
							val=zero;
						}
						Date date = new Date(time.longValue());
						xy.add(date.getTime(), val);
					}
					dataset.addSeries(xy);
				}
			}
		}

		resData.put("seriesName",seriesName);
		resData.put("dataset",dataset);
		resData.put("avg",avg);
		resData.put("max",max);
		resData.put("yaxis",yaxis);
		resData.put("series",series);
		resData.put("startTime",startTime);
		resData.put("endTime",endTime);
		if(legendMap!=null)
		{
			resData.put("LegendProps", legendMap);
		}
		return resData;
	}



	/**
	 * Plain statistics with no bandwidth override, so trafficMin and trafficMax are unused.
	 */
	private static Properties getRequiredSeriesNameFromValues(Long intfId,String seriesName,Double[] values, Hashtable graphHash)
	{
		return getRequiredSeriesNameFromValues(intfId, seriesName, values, graphHash, 0, 0, false);
	}
	/**
	 * Computes min, max, average and 95th percentile over the samples, ignoring -1 values, then
	 * builds a padded legend label and formatted strings for setLegendProps. With EXACT_MIN_MAX on
	 * and hourly or daily tables in the window, min and max are replaced by database aggregates.
	 * values must be non-empty, and graphHash must hold the time and speed keys.
	 */
	private static Properties getRequiredSeriesNameFromValues(Long intfId,String seriesName,Double[] values, Hashtable graphHash,
			double trafficMin,double trafficMax,boolean rateTableBandwidth)
	{
		Properties prop = new Properties();
		int len = values.length;
		// The current value is the last element as passed, read before the copy is sorted, so the
		// caller's array is left untouched.
		double currVal=values[len-1];
		values = values.clone();
		Arrays.sort(values);
		// The 95th-percentile rank counts every sample, including -1 ones; for example len 20
		// gives round(19.0)=19, so the value at sorted index 18 is used.
		float f = (95f*(float)len)/100;
		int _95thLength=Math.round(f);
		int i=0;  // Skip the -1 values at the low end
		for(i=0; i<len; i++)
			if (values[i]>-1)
				break;

		// If all the values are -1, the series is reported as totally down
		if(i==len)
		{
			// An all-down series gets only seriesName and avg, so setLegendProps will store null
			// for its min, max, average, current and 95th values.
			seriesName = NmsUtil.GetString("webclient.devices.intfgraph."+seriesName)+" -"+NmsUtil.GetString("webclient.devices.graph.totallydown");
			prop.setProperty("seriesName", seriesName);
			prop.setProperty("avg","-1");
			return prop;
		}
		// For example sorted [-1,2,4,6] gives min 2, max 6 and average (2+4+6)/3 = 4.
		int noOfNagativeVals=i;
		double min = values[noOfNagativeVals];
		double max = values[len-1];
		double sum = 0;
		for(;i<len;i++)
		{
			sum = sum + values[i];
		}
		// The average divides by the number of real samples only, so -1 entries do not pull it
		// down.
		double avg = sum/(len-noOfNagativeVals);
		double percentile_95th= values[0];
		if(_95thLength!=0)
			percentile_95th =values[(_95thLength-1)];
		// Names over 25 characters become the first 20, "..." and the last 5; the shortened name
		// is what the prefix checks and resource lookups below see.
		if(seriesName.length()>25) {
			seriesName = seriesName.substring(0,20) + "..."+seriesName.substring(seriesName.length()-5,seriesName.length());
		}

		// The avg key holds the 95th percentile, which the charts use for the 95th pointer.
		prop.setProperty("max",max+"");
		prop.setProperty("min",min+"");
		prop.setProperty("avg",percentile_95th+"");   

		// The speeds parsed here are the divisors for every utilisation percentage below.
		long startTime = Long.parseLong((String)graphHash.get("startTimeString"));   
		long endTime = Long.parseLong((String)graphHash.get("endTimeString"));  
		long inSpeed = Long.parseLong((String)graphHash.get("inSpeedlong")); 
		long outSpeed = Long.parseLong((String)graphHash.get("outSpeedlong")); 
		// Archive tables are chosen again for every series, so each call may run a table lookup
		// plus one query per table.
		Map archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
		String exactMinMax=NmsUtil.getParameter("EXACT_MIN_MAX");
		// Exact database extremes are used only when the EXACT_MIN_MAX parameter is exactly "true"
		// and the window includes an hourly or daily table.
		boolean isExactMinMax=exactMinMax!=null && exactMinMax.equals( "true" );
		if(isExactMinMax && (archiveTables.containsKey("ifHourly") || archiveTables.containsKey("ifDaily") || archiveTables.containsKey("IfHCHourly") || archiveTables.containsKey("IfHCDaily"))){
			if(seriesName.startsWith("InTraffic")){
				// The stored per-interval octet maxima and minima are scaled by 8*1000, the same
				// factor used by the traffic rate expression.
				String exp="(Max(INOCTETS_MAX))*8*1000,(Min(INOCTETS_MIN))*8*1000";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);
				// These read the min and max that getMinAndMaxValueForGraph just wrote, so the min
				// and max percentages follow the database extremes while average, current and 95th
				// still come from the samples.
				double minVal=Double.parseDouble(prop.getProperty("min").trim());
				double maxVal=Double.parseDouble(prop.getProperty("max").trim());
				prop.setProperty("minPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(minVal, inSpeed))+"");
				prop.setProperty("maxPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(maxVal, inSpeed))+"");
				prop.setProperty("avgPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, inSpeed))+"");
				prop.setProperty("currPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, inSpeed))+"");
				prop.setProperty("95thPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, inSpeed))+"");
			}else if(seriesName.startsWith("OutTraffic")){
				String exp="(Max(OUTOCTETS_MAX))*8*1000,(Min(OUTOCTETS_MIN))*8*1000";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);
				double minVal=Double.parseDouble(prop.getProperty("min").trim());
				double maxVal=Double.parseDouble(prop.getProperty("max").trim());
				prop.setProperty("minPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(minVal,outSpeed))+"");
				prop.setProperty("maxPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(maxVal,outSpeed))+"");
				prop.setProperty("avgPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg,outSpeed))+"");
				prop.setProperty("currPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal,outSpeed))+"");
				prop.setProperty("95thPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th,outSpeed))+"");

			}else if(seriesName.startsWith("InPackets")){
				String exp="(Max(INUCAST_TIME_MAX)+Max(INERRORS_TIME_MAX)+Max(INDISCARDS_TIME_MAX)+Max(INUNKNOWNPROTOS_TIME_MAX)+Max(HCINMCAST_TIME_MAX)+Max(HCINBCAST_TIME_MAX))*1000,(Min(INUCAST_TIME_MIN)+Min(INERRORS_TIME_MIN)+Min(INDISCARDS_TIME_MIN)+Min(INUNKNOWNPROTOS_TIME_MIN)+Min(HCINMCAST_TIME_MIN)+Min(HCINBCAST_TIME_MIN))*1000";
				String oldExp="(Max(INUCAST_TIME_MAX)+Max(INERRORS_TIME_MAX)+Max(INDISCARDS_TIME_MAX)+Max(INUNKNOWNPROTOS_TIME_MAX)+Max(INNUCAST_TIME_MAX))*1000,(Min(INUCAST_TIME_MIN)+Min(INERRORS_TIME_MIN)+Min(INDISCARDS_TIME_MIN)+Min(INUNKNOWNPROTOS_TIME_MIN)+Min(INNUCAST_TIME_MIN))*1000";
				// Packet series pass oldExp so tables without HC in their name use the older
				// counter columns.
				getMinAndMaxValueForGraph(intfId, archiveTables, oldExp, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("OutPackets")){
				String exp="(Max(OUTUCAST_TIME_MAX)+Max(HCOUTMCAST_TIME_MAX)+Max(HCOUTBCAST_TIME_MAX))*1000,(Min(OUTUCAST_TIME_MIN)+Min(HCOUTMCAST_TIME_MIN)+Min(HCOUTBCAST_TIME_MIN))*1000";
				String oldExp="(Max(OUTUCAST_TIME_MAX)+Max(OUTNUCAST_TIME_MAX))*1000,(Min(OUTUCAST_TIME_MIN)+Min(OUTNUCAST_TIME_MIN))*1000";
				getMinAndMaxValueForGraph(intfId, archiveTables, oldExp, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("InUtil")){
				// Utilisation is scaled by 100 over speed+0.01, which keeps the divisor non-zero
				// when the speed is 0; for inSpeed 1000 one octet gives 8*1000*100/1000.01, about
				// 800.
				String exp="(Max(INOCTETS_MAX))*8*1000*100/("+inSpeed+"+0.01),(Min(INOCTETS_MIN))*8*1000*100/("+inSpeed+"+0.01)";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("OutUtil")){
				String exp="(Max(OUTOCTETS_MAX))*8*1000*100/("+outSpeed+"+0.01),(Min(OUTOCTETS_MIN))*8*1000*100/("+outSpeed+"+0.01)";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("Utilization")){
				String exp="((Max(INOCTETS_MAX)/("+inSpeed+"+0.01))+(Max(OUTOCTETS_MAX)/("+outSpeed+"+0.01)))*8*1000*100,((Min(INOCTETS_MIN)/("+inSpeed+"+0.01))+(Min(OUTOCTETS_MIN)/("+outSpeed+"+0.01)))*8*1000*100";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("Errors")){
				String exp="(Max(INERRORS_PKTS_MAX)+Max(OUTERRORS_PKTS_MAX))*100,(Min(INERRORS_PKTS_MIN)+Min(OUTERRORS_PKTS_MIN))*100";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);

			}else if(seriesName.startsWith("Discards")){
				String exp="(Max(INDISCARDS_PKTS_MAX)+Max(OUTDISCARDS_PKTS_MAX))*100,(Min(INDISCARDS_PKTS_MIN)+Min(OUTDISCARDS_PKTS_MIN))*100 ";
				getMinAndMaxValueForGraph(intfId, archiveTables, null, startTime, endTime, exp,prop);

			}else{
				// Other series names in exact mode keep the sample extremes, only formatted.
				prop.setProperty("minVal",OpManagerUtil.getInstance().getFormattedIfSpeed(min));
				prop.setProperty("maxVal",OpManagerUtil.getInstance().getFormattedIfSpeed(max));
			}
		}else{
			// Without exact mode minVal and maxVal always come from the samples, and percentages
			// are added only for traffic series.
			prop.setProperty("minVal",OpManagerUtil.getInstance().getFormattedIfSpeed(min));
			prop.setProperty("maxVal",OpManagerUtil.getInstance().getFormattedIfSpeed(max));
			if(seriesName.startsWith("InTraffic")){
				prop.setProperty("minPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(min, inSpeed))+"");
				prop.setProperty("maxPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(max, inSpeed))+"");
				prop.setProperty("avgPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg, inSpeed))+"");
				prop.setProperty("currPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal, inSpeed))+"");
				prop.setProperty("95thPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th, inSpeed))+"");
			}else if(seriesName.startsWith("OutTraffic")){
				prop.setProperty("minPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(min,outSpeed))+"");
				prop.setProperty("maxPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(max,outSpeed))+"");
				prop.setProperty("avgPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(avg,outSpeed))+"");
				prop.setProperty("currPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(currVal,outSpeed))+"");
				prop.setProperty("95thPercent",OpManagerServerUtil.roundOff(IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(percentile_95th,outSpeed))+"");
			}
		}
		// Only the two plain traffic names with the bandwidth flag take the label extremes from
		// trafficMin and trafficMax; OutTraffic is matched ignoring case.
		if(rateTableBandwidth && (seriesName.equals("InTraffic") || seriesName.equalsIgnoreCase("OutTraffic")))
		{
			seriesName = NmsUtil.GetString("webclient.devices.intfgraph."+seriesName)+" -   "+NmsUtil.GetString("webclient.devices.graph.Min")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(trafficMin)
			+"   "+NmsUtil.GetString("webclient.devices.graph.Max")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(trafficMax)
			+"   "+NmsUtil.GetString("webclient.devices.graph.Avg")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(avg)+"  "
			+NmsUtil.GetString("webclient.devices.graph.95Avg")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(percentile_95th);
		}
		else
		{
			// The label looks up the resource text for the possibly shortened name and appends
			// min, max, average and 95th, each formatted as a speed.
			seriesName = NmsUtil.GetString("webclient.devices.intfgraph."+seriesName)+" -   "+NmsUtil.GetString("webclient.devices.graph.Min")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(min)
			+"   "+NmsUtil.GetString("webclient.devices.graph.Max")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(max)
			+"   "+NmsUtil.GetString("webclient.devices.graph.Avg")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(avg)+"  "
			+NmsUtil.GetString("webclient.devices.graph.95Avg")+" "+ OpManagerUtil.getInstance().getFormattedIfSpeed(percentile_95th); 
		}

		// Short labels get spaces up to 100 characters plus a third extra; for example a
		// 70-character label gains 30+10 = 40 spaces and becomes 110. Labels of 100 or more are
		// unchanged.
		if(seriesName.length()<100)
		{

			int remain = 100-seriesName.length();
			remain=remain+remain/3;
			for(i=0;i<remain;i++)
			{
				seriesName=seriesName+" ";
			}
		}
		prop.setProperty("seriesName",seriesName);
		// These formatted strings are the values setLegendProps copies into the legend map.
		prop.setProperty("avgVal",OpManagerUtil.getInstance().getFormattedIfSpeed(avg));
		prop.setProperty("currVal",OpManagerUtil.getInstance().getFormattedIfSpeed(currVal));
		prop.setProperty("95thperc",OpManagerUtil.getInstance().getFormattedIfSpeed(percentile_95th));

		return prop;
	}

	/**
	 * Runs the aggregate expression on each archive table for this interface and window, then
	 * stores the largest max and the smallest min across tables in prop, both raw and formatted.
	 * For example tables giving (max 50, min 5) and (max 80, min 3) end with max 80 and min 3. max
	 * starts at 0, so it never goes below 0.
	 */
	private static void getMinAndMaxValueForGraph(Long intfId, Map archiveTables, String oldExp, long startTime, long endTime,String exp,Properties prop) {
		double max=0d;
		double min=0d;
		double minVal=0d;
		String tableName=null;
		boolean temp=false;
		List tableList=IntfDataTableHandler.getInstance().getTableList(archiveTables, true);
		Iterator iter=tableList.iterator();
		while(iter.hasNext()){
			tableName=(String)iter.next();
			String cols=null;
			// Tables without HC in their name use oldExp when it is given; all others use exp.
			if(tableName.indexOf("HC")==-1 && oldExp!=null){
				cols=oldExp;
			}else{
				cols=exp;
			}
			String query=null;
			
			ResultSet rs = null;
			Statement stmt = null;
			String dbType=PureServerUtils.getDatabaseName();
			// Each dialect turns the epoch-millisecond bounds into seconds and selects rows after
			// the start and up to and including the end; any other database name leaves query
			// null, which fails in the try below and is caught there.
			if(dbType.equals("MYSQL")){
				query="select "+cols+" from "+tableName+ " where ID="+intfId+" and COLLECTIONTIME >from_unixtime("+startTime+"/1000) and COLLECTIONTIME <=from_unixtime("+endTime+"/1000)";
			}else if(dbType.equals("MSSQL")){
				// SQL Server adds the difference between local and UTC time so the epoch bound is
				// compared in local time.
				query="select "+cols+" from "+tableName+ " where ID="+intfId+" and COLLECTIONTIME >DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+startTime+"/1000,'1970-01-01')) and COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+endTime+"/1000,'1970-01-01'))";
			}else if(dbType.equals("POSTGRESQL")){
				query="select "+cols+" from "+tableName+ " where ID="+intfId+" and COLLECTIONTIME >to_timestamp("+startTime+"/1000) and COLLECTIONTIME <=to_timestamp("+endTime+"/1000)";
					
			}
			try
			{
				stmt = ConnectionPool.getInstance().getConnection().createStatement();
				rs = stmt.executeQuery(query);					
				// The aggregate query returns one row, so only the first row is read.
				if (rs.next())
				{
					max=Math.max(max, rs.getDouble(1));
					min=rs.getDouble(2);
					if(temp){
						min=Math.min(min, minVal);
					}
				}
				// From the second table on, the table's min is compared with the minimum carried
				// over from the earlier tables.
				if(iter.hasNext()){
					temp=true;
					
				}
			}
			catch (Exception e)
			{
				// A failing table is logged and skipped, leaving the values found so far.
				e.printStackTrace();
			}
			finally
			{
				// The result set and statement are closed for every table, even after an
				// exception.
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
			}
			// The running minimum is carried to the next table; a table with no row keeps the
			// previous value.
			minVal=min;
		}

				// These overwrite the sample min and max that the caller stored in prop.
				prop.setProperty("max",max+"");
				prop.setProperty("min",min+"");   
				prop.setProperty("maxVal",OpManagerUtil.getInstance().getFormattedIfSpeed(max));
				prop.setProperty("minVal",OpManagerUtil.getInstance().getFormattedIfSpeed(min));

	}

	/**
	 * This Method sets the legends props for both Rx(In) and Tx(Out).Used in All Graphs.
	 */
	private static Map setLegendProps (String seriesName,Properties prop,Map legendMap)
	{
		// Discard series use keys ending in 1, so the bar chart's errors and discards for both
		// directions can sit in one map: InErrors and OutErrors fill Rx and Tx, InDiscards and
		// OutDiscards fill Rx1 and Tx1.
		if(seriesName.equals("InDiscards")  || seriesName.equals ("OutDiscards"))
		{
			if(seriesName.equals("InDiscards"))
			{
				legendMap.put("RxTitle1",NmsUtil.GetString("webclient.devices.intfgraph."+seriesName));  
				legendMap.put("RxMinVal1",prop.getProperty("minVal"));
				legendMap.put("RxMaxVal1",prop.getProperty("maxVal"));
				legendMap.put("RxAvgVal1",prop.getProperty("avgVal"));
				legendMap.put("RxCurrVal1",prop.getProperty("currVal"));
				legendMap.put("Rx95thperc1",prop.getProperty("95thperc"));
			}
			else if(seriesName.equals("OutDiscards"))
			{
				legendMap.put("TxTitle1",NmsUtil.GetString("webclient.devices.intfgraph."+seriesName));  
				legendMap.put("TxMinVal1",prop.getProperty("minVal"));
				legendMap.put("TxMaxVal1",prop.getProperty("maxVal"));
				legendMap.put("TxAvgVal1",prop.getProperty("avgVal"));
				legendMap.put("TxCurrVal1",prop.getProperty("currVal"));
				legendMap.put("Tx95thperc1",prop.getProperty("95thperc"));
			}
		}
		else
		{
			// Any name starting with In, plus Discards, Utilization and Errors, fills the Rx keys;
			// percentage keys are added only for the exact name InTraffic.
			if(seriesName.startsWith("In") || seriesName.equals("Discards") || seriesName.equals("Utilization") || seriesName.equals("Errors"))
			{
				legendMap.put("RxTitle",NmsUtil.GetString("webclient.devices.intfgraph."+seriesName));  
				legendMap.put("RxMinVal",prop.getProperty("minVal"));
				legendMap.put("RxMaxVal",prop.getProperty("maxVal"));
				legendMap.put("RxAvgVal",prop.getProperty("avgVal"));
				legendMap.put("RxCurrVal",prop.getProperty("currVal"));
				legendMap.put("Rx95thperc",prop.getProperty("95thperc"));
				if(seriesName.equals("InTraffic")){
					legendMap.put("RxMinPercent",prop.getProperty("minPercent"));
					legendMap.put("RxMaxPercent",prop.getProperty("maxPercent"));
					legendMap.put("RxAvgPercent",prop.getProperty("avgPercent"));
					legendMap.put("RxCurrPercent",prop.getProperty("currPercent"));
					legendMap.put("Rx95thPercent",prop.getProperty("95thPercent"));
				}

			}
			// Out names fill the Tx keys, and Total names fill the Total keys; a name that matches
			// none of these leaves the map unchanged.
			if(seriesName.startsWith("Out"))
			{
				legendMap.put("TxTitle",NmsUtil.GetString("webclient.devices.intfgraph."+seriesName));  
				legendMap.put("TxMinVal",prop.getProperty("minVal"));
				legendMap.put("TxMaxVal",prop.getProperty("maxVal"));
				legendMap.put("TxAvgVal",prop.getProperty("avgVal"));
				legendMap.put("TxCurrVal",prop.getProperty("currVal"));
				legendMap.put("Tx95thperc",prop.getProperty("95thperc"));
				if(seriesName.equals("OutTraffic")){
					legendMap.put("TxMinPercent",prop.getProperty("minPercent"));
					legendMap.put("TxMaxPercent",prop.getProperty("maxPercent"));
					legendMap.put("TxAvgPercent",prop.getProperty("avgPercent"));
					legendMap.put("TxCurrPercent",prop.getProperty("currPercent"));
					legendMap.put("Tx95thPercent",prop.getProperty("95thPercent"));
				}
			}
			else if(seriesName.startsWith("Total"))
			{
				// Used by the TotalBytes bar series.
				legendMap.put("Total",NmsUtil.GetString("webclient.devices.intfgraph."+seriesName));  
				legendMap.put("TotalMinVal",prop.getProperty("minVal"));
				legendMap.put("TotalMaxVal",prop.getProperty("maxVal"));
				legendMap.put("TotalAvgVal",prop.getProperty("avgVal"));
				legendMap.put("TotalCurrVal",prop.getProperty("currVal"));
				legendMap.put("Total95thperc",prop.getProperty("95thperc"));
			}
		}
		return legendMap;
	}
	/**
	 * Turns the series arrays in props into table rows. Each row is a LinkedHashMap with the
	 * formatted time first, then one entry per series in the order given. XLS views get plain
	 * one-decimal numbers; other views get speed-formatted strings. Every series array must have
	 * at least as many entries as CollectionTime, and a missing series or CollectionTime key
	 * throws NullPointerException.
	 */
	public List getIntfGraphData(Properties props,String[] seriesNames,String viewAs)
	{
	    int seriesLength = seriesNames.length;
	    Double data[][] = new Double[seriesLength][]; 
	    for(int i=0; i<seriesLength;i++)
	    {
	        data[i] = (Double[]) props.get(seriesNames[i]);
	    }
	    Long colTime[] = (Long[]) props.get("CollectionTime");
	    int colLength = colTime.length;
	    List retArrList = new ArrayList();
	    LinkedHashMap dataMap = null;
	    // Rows are emitted from the last CollectionTime entry down to the first, reversing the
	    // stored order.
	    for(int j = colLength-1; j >= 0; j--)
	    {
	        dataMap = new LinkedHashMap<>();
	        dataMap.put("time", rep.formatDefaultTime(new Date(colTime[j].longValue())));
	        for(int i = 0; i < seriesLength; i++)
	        {
	            if(viewAs != null && viewAs.startsWith("XLS")){
	            	// The "#0.0" pattern keeps one decimal, so 12.34 becomes "12.3" and 0.04
	            	// becomes "0.0".
	            	NumberFormat formatter = new DecimalFormat("#0.0");
	                dataMap.put(seriesNames[i],formatter.format(data[i][j].doubleValue()) );
	            } else {
	                dataMap.put(seriesNames[i], OpManagerUtil.getInstance().getFormattedIfSpeed(data[i][j].doubleValue()));
	            }
	        }
	        retArrList.add(dataMap);
	    }
	    
	    return retArrList;
	}
}
