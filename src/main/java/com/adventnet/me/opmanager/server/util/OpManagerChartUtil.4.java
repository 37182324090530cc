package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.OpManagerServletUtilities;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.ExpressionParser;
import com.adventnet.nms.util.PureServerUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.http.HttpSession;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYAreaRenderer;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;

public class OpManagerChartUtil {

	private static ReportUtil rep = ReportUtil.getInstance();
	
		
	public Properties getGraphProperties(final Long intfId, final String exp, final String[] seriesNames, final long startTime, final long endTime){
		String tableName = null;
		final Properties prop = new Properties();
		final Map archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime);
		final List tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables,false);
		final Iterator iter = tableList.iterator();
		final List data[] = new ArrayList[seriesNames.length];
		for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
			data[i] = new ArrayList();
		}
		final List time = new ArrayList();
		tableName = (String) iter.next();
		String query = null;
		final String dbType = PureServerUtils.getDatabaseName();
		if(dbType.equals("MYSQL")){
			query = "select COLLECTIONTIME COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME >= from_unixtime("+startTime+"/1000) AND COLLECTIONTIME <from_unixtime("+endTime+"/1000) group by DATE_FORMAT(COLLECTIONTIME,'%Y-%m-%d 00:00:00.000000000') ";
		}
		else if(dbType.equals("MSSQL")){
			query = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME>=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+startTime+"/1000,'1970-01-01')) "
					+ "and COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+endTime+"/1000,'1970-01-01')) "
					+ "group by DATENAME(day,COLLECTIONTIME)";
		}else if(dbType.equals("POSTGRESQL")){
			query = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
					" AND COLLECTIONTIME >= to_timestamp("+startTime+"/1000) AND COLLECTIONTIME <to_timestamp("+endTime+"/1000) group by to_char(COLLECTIONTIME, 'yyyy-mm-dd hh24:mi:ss') ";
		}

		
		final StringBuffer unionQueryBuf = new StringBuffer(query);
		
		while(iter.hasNext()){
			String unionQuery = null;
			tableName = (String) iter.next();
			if(dbType.equals("MYSQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME >= from_unixtime("+startTime+"/1000) AND COLLECTIONTIME <from_unixtime("+endTime+"/1000) group by DATE_FORMAT(COLLECTIONTIME,'%Y-%m-%d 00:00:00.000000000') ";
			}else if(dbType.equals("MSSQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME>=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+startTime+"/1000,'1970-01-01')) "
						+ "and COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,"+endTime+"/1000,'1970-01-01')) "
						+ "group by DATENAME(day,COLLECTIONTIME)";
			}else if(dbType.equals("POSTGRESQL")){
				unionQuery = "select MAX(COLLECTIONTIME) COLTIME,"+exp+" from "+tableName+" where ID="+intfId.longValue()+
						" AND COLLECTIONTIME >= to_timestamp("+startTime+"/1000) AND COLLECTIONTIME <to_timestamp("+endTime+"/1000) group by to_char(COLLECTIONTIME, 'yyyy-mm-dd hh24:mi:ss') ";
			}
			unionQueryBuf.append(" UNION ALL ").append(unionQuery);
		}
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String selQuery = "select MAX(COLTIME) COLTIME,"+exp+" from ("+unionQueryBuf.toString()+") as temp ";
		if(dbType.equals("MYSQL")){
			selQuery += " group by DATE_FORMAT(COLTIME,'%Y-%m-%d 00:00:00.000000000') ";
		}else if(dbType.equals("MSSQL")){
			selQuery += " group by DATENAME(day,COLTIME) ORDER BY COLTIME";
		}else if(dbType.equals("POSTGRESQL")){
			selQuery += " group by to_char(COLTIME, 'yyyy-mm-dd') ORDER BY COLTIME ";
		}
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(selQuery);
			while(rs.next()){
				time.add(new Long(rs.getTimestamp(1).getTime()));
				for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
					data[i].add(new Double(rs.getDouble(i+2)));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
		if(time.size() > 0){
			prop.put("CollectionTime", (Long [])time.toArray(new Long[time.size()])); 
			final List dataArr = new ArrayList();
			for(int i = 0, colLength = seriesNames.length; i < colLength; i++){
				dataArr.addAll(data[i]);
				prop.put(seriesNames[i], (Double [])data[i].toArray(new Double[0]));
			}
			Collections.sort(dataArr);
			final double max = ((Double)dataArr.get(dataArr.size()-1)).doubleValue();
			final String unit = APIUtil.getInstance().getIfSpeedUnit(max);
			prop.put("unit", unit);
		}
		return prop;
		
	}

	public Properties generateIntfAreaCharts(final LinkedHashMap dbDataMap, final LinkedHashMap xmlDataMap, final HttpSession session, final PrintWriter out, final String inSpeed, final String outSpeed, final boolean isPWriterNeeded) {
		try {
			final Iterator iterator = xmlDataMap.keySet().iterator();
			final Properties mapProps = new Properties();
			while (iterator.hasNext()) {
				final String key = (String)iterator.next();
				final LinkedHashMap intfMap = (LinkedHashMap)xmlDataMap.get(key);
				mapProps.setProperty(key,generateIntfAreaChartWithLegend(session,out,isPWriterNeeded,getDataSet(intfMap,key,dbDataMap,inSpeed, outSpeed)));
			}
			return mapProps;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

public String generateIntfAreaChartWithLegend(final HttpSession session, final PrintWriter out, final boolean isPWriterNeeded, final Properties props){
		
		try{
			final double max = Double.parseDouble((String)props.get("max"));
			final int w = Integer.parseInt(props.getProperty("width")); 
			final int h = Integer.parseInt(props.getProperty("height")); 
			final XYSeriesCollection dataset = (XYSeriesCollection)props.get("dataset");
		
			if (dataset == null) return null;
			
			final org.jfree.data.XYDataset data1 = new XYSeriesCollection(dataset.getSeries(0));
			final org.jfree.chart.renderer.XYItemRenderer renderer1 = new XYAreaRenderer();
			final int[] color0 = (int[])props.get("color0");
			renderer1.setSeriesPaint(0,new Color(color0[0],color0[1],color0[2]));
			final org.jfree.chart.axis.ValueAxis rangeAxis = new ExtendedNumberAxis(props.getProperty("yaxis"));
			final String maxValue = props.getProperty("maxValue");
			if(maxValue!= null && !maxValue.equals("")){
				rangeAxis.setRange(0, Double.parseDouble(maxValue));
			}
			rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			if(max>0){
				rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createStandardTickUnits());
			}else{
				rangeAxis.setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
			}
			final org.jfree.chart.axis.DateAxis domainAxis = new org.jfree.chart.axis.DateAxis(null);
			domainAxis.setTickMarkPosition(org.jfree.chart.axis.DateTickMarkPosition.MIDDLE);
			domainAxis.setVerticalTickLabels(false);
			domainAxis.setUpperMargin(0.0);
			domainAxis.setLowerMargin(0.0);
			final org.jfree.chart.plot.XYPlot plot = new org.jfree.chart.plot.XYPlot(data1,domainAxis,rangeAxis,renderer1);
			
			if(props.getProperty("graphType").trim().equalsIgnoreCase("mixed")){		
				final org.jfree.data.XYDataset data2 = new XYSeriesCollection(dataset.getSeries(1));
				plot.setDataset(2,data2);
				final StandardXYItemRenderer renderer2 = new StandardXYItemRenderer(2);
				final int[] color1 = (int[])props.get("color1");
				renderer2.setSeriesPaint(1,new Color(color1[0],color1[1],color1[2]));
				plot.setRenderer(2,renderer2);
			}
			
			plot.setInsets(new Insets(10,5,5,5));
			plot.setDomainGridlinesVisible(false);
			plot.setForegroundAlpha(0.9f);
			plot.setDomainGridlinePaint(java.awt.Color.black);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(java.awt.Color.black);
			final org.jfree.chart.ChartRenderingInfo info = new org.jfree.chart.ChartRenderingInfo(new org.jfree.chart.entity.StandardEntityCollection());
			final String title = null;
			final JFreeChart chart = new org.jfree.chart.JFreeChart(title,new java.awt.Font("Helvetica", Font.BOLD, 11),plot,false);	
			final int[] bgColor = (int[])props.get("bgcolor");
			chart.getXYPlot().setBackgroundPaint(new Color(bgColor[0],bgColor[1],bgColor[2]));
			final String RxFilename = OpManagerServletUtilities.saveChartAsPNG(chart, w, h, info, session);
			if(isPWriterNeeded){
				org.jfree.chart.ChartUtilities.writeImageMap(out, RxFilename, info);
				out.flush();
			}
			return RxFilename;
		}catch(final Exception e){
			OpManagerLogger.printLog(1,"Error while Creating Graph."+e);
			e.printStackTrace();
			return null;
		}
		
	}
	
	private Properties getDataSet(final LinkedHashMap intfMap,final String name,final LinkedHashMap dataMap, final String inSpeed, final String outSpeed){
		final Set intfSet = intfMap.keySet();
		final Iterator iterator = intfSet.iterator();
		Properties intfProps = null;
		final Properties props = new Properties();
		final XYSeriesCollection dataset = new XYSeriesCollection();
		double max = 0;
		int i = 0;
		props.setProperty("graphType","area");
		while (iterator.hasNext()) {
			final String key = (String)iterator.next();
			intfProps = (Properties)intfMap.get(key);
			props.setProperty("width",(String)intfProps.getProperty("width"));
			props.setProperty("height",(String)intfProps.getProperty("height"));
			props.setProperty("title",(String)intfProps.getProperty("yAxisText"));
			props.setProperty("maxValue",(String)intfProps.getProperty("maxValue"));
			props.put("color"+(i),getColorStringAsInt(intfProps.getProperty("color")));
			props.put("bgcolor",getColorStringAsInt(intfProps.getProperty("bgColor")));
			try {
				double dval = 0;
				final XYSeries xy = new XYSeries(name, false);	
				final String expr = intfProps.getProperty("hcExpression");
				final Set timeSet = dataMap.keySet();
				final Iterator it = timeSet.iterator();			
				while (it.hasNext()) {
					final String collTime = (String)it.next();
					final Properties valProp = (Properties)dataMap.get(collTime);
					if((dval = yAxisExpressionParser(expr,valProp, inSpeed, outSpeed)) < 0) {
						dval = OpManagerServerUtil.roundOff(0.0,0.0);
					}
					if(dval > max)
						max = dval;
					xy.add(Long.parseLong(collTime), new Double(dval));
				}
				dataset.addSeries(xy);
				if(++i > 1){
					props.setProperty("graphType","mixed");
				}
				
			}catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		props.put("dataset",dataset);
		props.put("max",max+"");
		return props;
	}
	
	
	public Map getIntfAtAGlanceReportChartMap(final LinkedHashMap dbDataMap, final LinkedHashMap xmlDataMap, final String inSpeed, final String outSpeed){
		try {
			final Iterator iterator = xmlDataMap.keySet().iterator();
			final Map toRet = new HashMap();
			for(Iterator<Map.Entry<String, LinkedHashMap>> es = xmlDataMap.entrySet().iterator();es.hasNext();) {
				Map.Entry<String, LinkedHashMap> e = es.next();
				final String key = e.getKey();
				final LinkedHashMap intfMap = e.getValue();
				toRet.put(key,getIntfAtAGlanceReportChartData(intfMap,key,dbDataMap, inSpeed, outSpeed));
			}
			return toRet;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private List getIntfAtAGlanceReportChartData(final LinkedHashMap intfMap,final String name,final LinkedHashMap dataMap, final String inSpeed, final String outSpeed){
		final Set intfSet = intfMap.keySet();
		final Iterator iterator = intfSet.iterator();
		Properties intfProps = null;
		final Properties props = new Properties();
		List chartData = new ArrayList();
		TreeSet<Double> toSort = new TreeSet<>();
		Map<String,Map<Long,Double>> toConvert = new HashMap<>();
		while (iterator.hasNext()) {
			final String key = (String)iterator.next();
			intfProps = (Properties)intfMap.get(key);
			List x = new ArrayList();
			Map<Long,Double> dataList = new HashMap<>();
			double dval = 0;
			final String expr = intfProps.getProperty("hcExpression");
			final Set timeSet = dataMap.keySet();
			final Iterator it = timeSet.iterator();			
			Map<Long,Double> dataSeries = new TreeMap<Long,Double>();
			while (it.hasNext()) {
				final String collTime = (String)it.next();
				final Properties valProp = (Properties)dataMap.get(collTime);
				if((dval = yAxisExpressionParser(expr,valProp,inSpeed, outSpeed)) < 0) {
					dval = OpManagerServerUtil.roundOff(0.0,0.0);
				}
				dataSeries.put(Long.parseLong(collTime), new Double(dval));
				toSort.add(new Double(dval));
				
			}
			toConvert.put(key,dataSeries);
		}
		if(toSort.isEmpty()) {
			return chartData;
		}
		double max = toSort.last().doubleValue();
		String unit = APIUtil.getInstance().getIfSpeedUnit(max);
		for(String seriesName : toConvert.keySet()) {
			HashMap seriesMap = new HashMap();
			List seriesData = new ArrayList();
			Map<Long,Double> dataSeries = toConvert.get(seriesName);
			for(Long time : dataSeries.keySet()) {
				Object xy[] = new Object[3];
				xy[0] = time;
				xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit, dataSeries.get(time).doubleValue());
				xy[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(dataSeries.get(time).doubleValue());
				seriesData.add(xy);
			}
			seriesMap.put("yaxiscolumnorder", new int[1]);
			seriesMap.put("seriesname", seriesName);
			seriesMap.put("xyTitles",Arrays.asList(new String[] {"Time", intfProps.getProperty("yAxisText") }));
			seriesMap.put("data", seriesData);
			seriesMap.put("suffix", unit);
			chartData.add(seriesMap);
		}
		return chartData;
	}
	
	
	/* function to return color values from string to integer array */
	private int[] getColorStringAsInt(final String color){
		final java.util.StringTokenizer strToken = new java.util.StringTokenizer(color,",");
		final int[] colorArr = new int[3];
		int n = 0;
		while(strToken.hasMoreTokens()){
			final String col = strToken.nextToken();
			colorArr[n] = Integer.parseInt(col);
			n++;
		}
		return colorArr;
	}
	
	  private double yAxisExpressionParser(final String expr,final Properties valProp, final String inSpeed, final String outSpeed)
	  {
	    final ExpressionParser eParser = new ExpressionParser();
	    try
	    {
	      eParser.validateInfixSyntax(expr);
	    }
	    catch (final IllegalArgumentException e)
	    {
	      return 0;
	    }

	    final String postfix_expr = eParser.convert_toPostFix(expr);
	    final Hashtable h = eParser.getVariablesHash();
	    h.put("$DELTA_TIME", valProp.getProperty("deltaTime"));
	    h.put("$INOCTETS", valProp.getProperty("inOctets"));
	    h.put("$OUTOCTETS", valProp.getProperty("outOctets"));
	    h.put("$IFSPEEDIN", inSpeed);
	    h.put("$IFSPEEDOUT", outSpeed);
	    h.put("$INDISCARDS", valProp.getProperty("inDiscards"));
	    h.put("$OUTDISCARDS", valProp.getProperty("outDiscards"));
	    h.put("$INUNKNOWNPROTOS", valProp.getProperty("inUnknownProtos"));
	    h.put("$INERRORS", valProp.getProperty("inErrors"));
	    h.put("$OUTERRORS", valProp.getProperty("outErrors"));
	    h.put("$INUCAST", valProp.getProperty("inUCast"));
	    h.put("$OUTUCAST", valProp.getProperty("outUCast"));
	    h.put("$INMULTICAST", valProp.getProperty("inMultiCast"));
	    h.put("$OUTMULTICAST", valProp.getProperty("outMultiCast"));
	    h.put("$INBROADCAST", valProp.getProperty("inBroadCast"));
	    h.put("$OUTBROADCAST", valProp.getProperty("outBroadCast"));
	    eParser.setVariablesHash(h);

	    final Double bg_val = eParser.evaluateExpression(postfix_expr);
	    if (bg_val != null)
	    {
	      return OpManagerServerUtil.roundOffLong(bg_val, 2.0);
	    }
	    return 0;
	  }

	  
	  
	 public static List getGraphDataDetails(final java.util.Vector dataProp){
		return getGraphDataDetails(dataProp, false);
	 }
		
	/**
	 * This method gives details of values in each time instant for graph
	 * @param dataProp
	 * @param orgValue true - to get the original values
	 * @return
	 */
	 public static List getGraphDataDetails(final java.util.Vector dataProp, final boolean orgValue){
		final int size = dataProp.size();
		Long colTime[] = null;
		int j;
		j = 0;
		Double cpuVal[] = null;
		Double memVal[] = null;
		Double icVal[] = null;
		Double absMemVal[] = null;
		final List retArrList = new ArrayList();
		
		for(int i=0;i<size;i++){
			final Properties prop = (Properties)dataProp.elementAt(i);
			final String seriesName = prop.getProperty("seriesName");
			colTime = (Long[]) prop.get("Times");
			j = colTime.length;
			if(seriesName.equals("CPU")){
				cpuVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("Memory")){
				memVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("AbsoluteMemory")){
				absMemVal = (Double[])prop.get("Values");
			}else if(seriesName.equals("IC")){
				icVal = (Double[])prop.get("Values");
			}
		}
		
		for(int k=j-1;k>=0;k--){
			final LinkedHashMap dataMap = new LinkedHashMap();
			dataMap.put("time",rep.formatDefaultTime(new Date(colTime[k].longValue())));
			dataMap.put("ttime",colTime[k].longValue());
			dataMap.put("cpu",cpuVal[k]);
			dataMap.put("memory",memVal[k]);
			if(orgValue){
				dataMap.put("absmemory",absMemVal[k]);
			}else{
				dataMap.put("absmemory",ProcessMonitorDBUtil.getInstance().getAbsoluteMemory(absMemVal[k].toString()));
			}
			dataMap.put("ic",icVal[k]);
			retArrList.add(dataMap);
		}
		return retArrList;
	}
}
