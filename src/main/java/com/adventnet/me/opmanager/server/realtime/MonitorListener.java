/*
 * Runs one real-time monitoring request as a self-repeating poll loop and pushes each result to
 * browser sessions. startPoll launches a poll. The poll framework then calls processData, which
 * moves the work to the scheduler's executor. That step stores the sample in rtParams.dataMap
 * keyed by collection time, trims samples older than the time window, and either renders PNG
 * charts or sends JSON series with min/max/avg figures to each session ID in
 * rtParams.sessionVector. Each processed sample schedules the next startPoll, so the loop
 * continues only while samples keep arriving. All state is shared through rtParams; dataMap and
 * sessionVector are guarded by locking on those objects.
 */
package com.adventnet.me.opmanager.server.realtime;

import com.adventnet.me.opmanager.chart.ExtendedNumberAxis;
import com.adventnet.me.opmanager.chart.LineXYChart;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.RealTimeListener;
import com.adventnet.nms.poll.RealTimeRunPoll;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSProvider;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.Vector;

import javax.websocket.Session;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.XYDataItem;
import org.jfree.data.XYSeries;
import org.jfree.data.XYSeriesCollection;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorListener implements RealTimeListener
{
	/**
	 * Shared scheduler, used both for the delayed poll timer and for the executor that runs sample
	 * processing and polls off the calling thread.
	 */
	RealTimeScheduler rtSchd=RealTimeScheduler.getInstance();
    RealTimeParams rtParams=null;
    /**
     * US-locale formatter used only for averages, so avg text has a dot decimal point and comma
     * grouping whatever the server locale; with default settings 1234.5678 becomes "1,234.568".
     */
    NumberFormat nf=NumberFormat.getInstance(Locale.US);
	public MonitorListener(RealTimeParams rtParams) 
	{
		this.rtParams=rtParams;
	}
	
	/**
	 * A negative client count tears the request down instead of polling. lastPolledTime is
	 * recorded before the poll starts, so scheduleNextPoll measures the next interval from the
	 * start of this poll rather than from when its data arrived.
	 */
	public void startPoll()
	{
 		if(rtParams.stopPolling)
		{
			return;
		}     	
		if(rtParams.isApiclientCount<0 )  
		{
			destroy();
			return;
		}
		rtParams.lastPolledTime = System.currentTimeMillis();
		new RealTimeRunPoll(rtParams).startPoll();
		
	}
	/**
	 * Callback from the poll framework; the sample is handled on the scheduler's executor so the
	 * delivering thread returns at once.
	 */
	public void processData(final CollectedInfo colInfo)
	{
		rtSchd.executeTask(new Runnable() {
			
			@Override
			public void run() {
				processData_lazy(colInfo);
			}
		});
	}
	/**
	 * scheduleNextPoll is called only here, so the loop advances only when a poll delivers a
	 * sample to this method.
	 */
	protected void processData_lazy(CollectedInfo colInfo)
	{
	    // Trimming and insertion happen under one lock, so readers that lock dataMap never see the
	    // new sample alongside already-expired ones.
	    synchronized(rtParams.dataMap)
	    {
	    	cleanupStrayEntries();
	    	rtParams.dataMap.put(new Long(colInfo.getTime()), colInfo);
	    }
	    // Done outside the lock because it touches only the PolledData objects, not dataMap.
	    updateLastTimeValue(colInfo);
		// A count of exactly -1 skips sending, but the next poll is still scheduled; startPoll
		// then destroys the request because the count is negative.
		if(rtParams.isApiclientCount!=-1)
		{
			// Image mode sends PNGs of the whole window; otherwise only the new sample is sent,
			// together with window-wide min/max/avg.
			if(RealTimeHandler.isImageRenderingMode){
				updateRealTimeMonitorJFreeChart();
			}else{
				updateRealTimeMonitorData(colInfo);
			}
		}
		scheduleNextPoll();		
	}
	
	/**
	 * Computes min, max and average per instance over every stored sample of the main polled data;
	 * callers must hold the dataMap lock, as the caller in this class does. For numeric type 3,
	 * Double values are formatted by ReportUtil.getGraphDecimalFormat and parsed back. Other
	 * Double values are truncated toward zero (12.7 becomes 12.0), and Long values are widened.
	 * For samples 10, 20 and 40 an instance gets minVal 10.0, maxVal 40.0 and avgVal "23.333".
	 */
	HashMap getMMAValues() 
	{
		HashMap mmaRet = new HashMap();
		HashMap mmaProp = null;

		String instance = null;
		Hashtable instVsXY = new Hashtable();

		ArrayList xy = null;
		Hashtable instVal = null;
		CollectedInfo colInfo = null;

		Iterator colIt = rtParams.dataMap.values().iterator();
		while(colIt.hasNext())
		{
			// Samples without values for the main key are skipped and add nothing to any
			// instance's statistics.
			if((instVal = (Hashtable)(colInfo = (CollectedInfo)colIt.next()).getInstanceValuePair(rtParams.mainPD.getKey())) == null)
			{
				continue;
			}

		    int numericType = rtParams.mainPD.getNumericType();
		    
			Iterator it = instVal.keySet().iterator();
			while (it.hasNext())
			{
				// A list is created only when a value is about to be added, so no list is empty
				// and the average below never divides by zero.
				if((xy = (ArrayList)instVsXY.get(instance = it.next().toString())) == null)
				{
					instVsXY.put(instance, xy = new ArrayList());
				}

				xy.add( new Object[]{ new Long( colInfo.getTime() ) , instVal.get(instance) instanceof Double ? ( numericType == 3 ? Double.parseDouble (ReportUtil.getGraphDecimalFormat( (Double)instVal.get(instance) )) : (double) ( (Double) instVal.get(instance) ).longValue() ) : ( (Long) instVal.get(instance) ).doubleValue() } );

			}
		}

		Iterator it = instVsXY.keySet().iterator();
		while (it.hasNext())
		{
			String seriesName = (String) it.next();

			double max=Double.NEGATIVE_INFINITY;
			double sum=0;
			double min=Double.MAX_VALUE;
	    	
			ArrayList tempXY = (ArrayList)instVsXY.get(seriesName);
			Iterator itk = tempXY.iterator();
			while(itk.hasNext()) 
			{
				Object[] arr = (Object[]) itk.next();

				max=Math.max(max,(Double) arr[1]);
				min=Math.min(min,(Double) arr[1]);
				sum+=(Double) arr[1];
			}
	        // The instance key "-1" is reported under the request's display name; min and max stay
	        // raw doubles while the average is formatted text.
	        seriesName = "-1".equals(seriesName) ? rtParams.displayName : seriesName;

	        mmaProp = new HashMap();
	        mmaProp.put("seriesName", seriesName);
	        mmaProp.put("minVal", min);
	        mmaProp.put("maxVal", max);
	        mmaProp.put("avgVal",  nf.format(sum/tempXY.size() ));

	        mmaRet.put(seriesName, mmaProp);
		}
		
		return mmaRet;
	}

	/**
	 * Converts one sample into a map from series name to a list of [time, value] pairs, using the
	 * same value conversion as getMMAValues. Returns null when the sample has no values for the
	 * main key, and the caller then sends nothing.
	 */
	HashMap getData(CollectedInfo colInfo)
	{
		Long collectedTime = colInfo.getTime();
		String instance = null;

		ArrayList xy = null;

		Map instVal = colInfo.getInstanceValuePair(rtParams.mainPD.getKey());

		Map data = new HashMap();
		
		if(instVal == null)
		{
			return null;
		}

	    int numericType = rtParams.mainPD.getNumericType();
	    
		Iterator it = instVal.keySet().iterator();
		while (it.hasNext())
		{
			instance = it.next().toString();

			// Keys with distinct string forms each get their own list holding one pair.
			if((xy = (ArrayList)data.get(instance)) == null)
			{
				data.put(instance, xy = new ArrayList());
			}

			xy.add( new Object[]{ collectedTime , instVal.get(instance) instanceof Double ? ( numericType == 3 ? Double.parseDouble (ReportUtil.getGraphDecimalFormat( (Double)instVal.get(instance) )) : (double) ( (Double) instVal.get(instance) ).longValue() ) : ( (Long) instVal.get(instance) ).doubleValue() } );
		}
		
		HashMap seriesMap = new HashMap();
		Iterator it1 = instVal.keySet().iterator();
		while (it1.hasNext())
		{
			String seriesName = it1.next().toString();

	        instance = "-1".equals(seriesName) ? rtParams.displayName : seriesName;

	        seriesMap.put(instance, data.get(seriesName));
		}
		
		return seriesMap;
	}
		
	/**
	 * The lock is held from building the payload through sending it, so the statistics, the new
	 * sample and clearTimes all describe the same dataMap contents.
	 */
	void updateRealTimeMonitorData(CollectedInfo colInfo)
	{	
		synchronized(rtParams.dataMap)
		{
			Vector tempVec;
			JSONObject notifObj = null;
			Map toRet = new HashMap();
			 HashMap collectedData = getData(colInfo);
			if(collectedData != null) 
			{
				toRet.put("consolidatedValues", getMMAValues());
	            toRet.put("widgetData", collectedData);
	            toRet.put("widgetID", rtParams.requestID);
	            toRet.put("pollInterval", rtParams.pollInterval);
	            toRet.put("timeWindow", rtParams.timeWindow);

	            // Expired times are sent once as clearTimes and the vector is replaced, so the
	            // next update starts empty; while getData returns null they wait for the next
	            // update that is actually sent.
	            if(rtParams.removeCollectedData.size() != 0)
	            {
					tempVec = rtParams.removeCollectedData;
					toRet.put("clearTimes", tempVec);
					rtParams.removeCollectedData = new Vector();
	            }

	            try {
			         notifObj = new JSONObject();
			         // Clients receive the payload under the showRealTimeWidgetData key; on a JSON
			         // error the trace is printed and this update is dropped.
			         notifObj.put("showRealTimeWidgetData",toRet);
			         sendToRealtimeSessions(notifObj.toString());
	            }catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	  
	  /**
	   * Renders the whole window as a light PNG and, when darkTheme is positive, a dark PNG from
	   * the same dataset, returning the file names plus encoded images. Files are named per
	   * request and reused, so each render overwrites the last; for example, requestID 42 in embed
	   * view gives opmanager-embed-42.png.
	   */
	  public HashMap<String, String> doImageRender()
	  {
		  HashMap<String, String> toRet = new HashMap<String, String>();
		  ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
	      File tempFile = null,darkThemeFile = null;
		  try {
			  String embedPrefix = "";
			  if(rtParams.isEmbedView){
				 embedPrefix = "embed-";
			  }
					  
			  // Creates the temp directory the first time it is missing.
			  File tempFileDir = new File(FileConstants.TEMP_RTDATA_DIR);
			  
			  if(!tempFileDir.exists()){
				  tempFileDir.mkdirs();
			  }
			  
			  tempFile = new File(FileConstants.TEMP_RTDATA_DIR+"opmanager-" + embedPrefix + rtParams.requestID + ".png");
			  
			  if(!tempFile.exists())
			  {
			    tempFile.createNewFile();
			  }
			 XYSeriesCollection dataSet = getDataSet();
			 // Width comes from the request; height is fixed at 275 pixels for both themes.
			 ChartUtilities.saveChartAsPNG(tempFile, drawChart(dataSet),rtParams.width,275,info);
			 if(rtParams.darkTheme > 0 ) {
				 darkThemeFile = new File(FileConstants.TEMP_RTDATA_DIR + "opmanagerDarkTheme-"+embedPrefix+rtParams.requestID+".png");
				if(!darkThemeFile.exists()){
					darkThemeFile.createNewFile();
				}
				ChartUtilities.saveChartAsPNG(darkThemeFile, drawDarkThemeChart(dataSet),rtParams.width,275,info);
				toRet.put("darkThemeName",darkThemeFile.getName());
				toRet.put("darkThemeEncodedImage",OpManagerUtil.getInstance().encodeImage(darkThemeFile));
			 }
			 
		 } catch (IOException e) {
			e.printStackTrace();
		}
		// The light image fields are added whenever its file exists, so an IOException in the dark
		// render still leaves the light image in the result.
		if(tempFile.exists())
		{
		    toRet.put("imageName", tempFile.getName());
		    toRet.put("encodedImage",OpManagerUtil.getInstance().encodeImage(tempFile));
		    toRet.put("widgetID", rtParams.requestID);
		   
		}
		return toRet;
	  }
	  /**
	   * Image-mode counterpart of updateRealTimeMonitorData; getDataSet takes the dataMap lock
	   * itself, and no clearTimes are sent.
	   */
	  void updateRealTimeMonitorJFreeChart()
	  {	
		  JSONObject notifObj = null;
		  HashMap renderData = new HashMap();
		try{
			notifObj = new JSONObject();
			renderData =  doImageRender();
			notifObj.put("showRealTimeWidgetData",renderData );
			sendToRealtimeSessions(notifObj.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
     }
	  
		/**
		 * Holds the sessionVector lock for the whole send, so the recipient set cannot change
		 * mid-send. An ID without a live websocket session is handed to sendToSessionByModule
		 * under the RealtimeMonitors module, and the ID stays in the vector. Each send has its own
		 * try, so one failing session does not stop delivery to the rest.
		 */
		protected void sendToRealtimeSessions(String notifObjStr)
		{
			synchronized(rtParams.sessionVector)
			{
				Iterator ite = rtParams.sessionVector.iterator();
				while(ite.hasNext())
				{
					try
					{
						String sessionId = (String) ite.next();
						Session sessionInstance = PNSProvider.getSession(sessionId); 
						
				        if (sessionInstance != null)
				        {
				        	OpManagerLogger.MSERR.log("REALTIME : Sending to client... sessionId ::: "+sessionId+" for "+rtParams.mainPD.getKey(), 4);
				        	PNSProvider.sendToSession(sessionInstance, notifObjStr);
				        }
				        else
				        {
				        	PNSProvider.sendToSessionByModule(notifObjStr, "RealtimeMonitors", sessionId);
				        	OpManagerLogger.MSERR.log("REALTIME : Sending to client... PNS session is null... removedSession("+sessionId+") for "+rtParams.mainPD.getKey(), 4);
				        }
					}
					catch (Exception e) {
						OpManagerLogger.MSERR.logException(e, 4);
					}
				}
			}
		}

		/**
		 * Stamps the latest collection time as lastTimeValue on every PolledData of the request;
		 * each one gets its own clone, so no two share a Properties object.
		 */
		protected void updateLastTimeValue(CollectedInfo colInfo)
		{
			Properties toSet = new Properties();
			toSet.setProperty("lastTimeValue",Long.toString(colInfo.getTime()));
			Enumeration en = rtParams.pdList.elements();
			while(en.hasMoreElements())
			{
				((PolledData) en.nextElement()).setProperties((Properties) toSet.clone());
			}
		}
		
		// Drops entries older than the time window, recording their times so clients can clear them.
		protected void cleanupStrayEntries()
		{
			// With now at 100000 and a 60000 ms window the cutoff is 40000: keys below it are
			// removed and keys at or above it are kept. The early break assumes dataMap iterates
			// keys in ascending time order, and callers hold the dataMap lock.
			Long startTime = new Long(System.currentTimeMillis()-rtParams.timeWindow);
			Iterator it = rtParams.dataMap.keySet().iterator();
			while(it.hasNext())
			{
				Long collectedTime = (Long)it.next();
				if(collectedTime.compareTo(startTime) >= 0)
				{
					break;
				}
				// Queued for the clearTimes field of the next JSON update.
				rtParams.removeCollectedData.add(collectedTime);
				it.remove();
			}
		}
		/**
		 * The timer task only hands startPoll to the executor, so the timer thread is not held up
		 * by the poll itself.
		 */
		protected void scheduleNextPoll()
		{
			// For a poll at 1000 with a 5000 ms interval, a current time of 3500 gives a 2500 ms
			// delay; if processing ran until 7000, the raw -1000 is clamped to 0 and the poll runs
			// at once.
			rtSchd.schedulePoll(new TimerTask() {

				@Override
				public void run() {
					rtSchd.executeTask(new Runnable() {
						
						@Override
						public void run() {
							startPoll();
						}
					});
				}
			}, Math.max(rtParams.lastPolledTime+rtParams.pollInterval-System.currentTimeMillis(),0));
		}	 		
   /**
    * Acts only when the client count is negative, so a call made while clients remain does
    * nothing. Setting stopPolling makes any timer already armed end at startPoll.
    */
   public void destroy()
   {
	  if(rtParams.isApiclientCount<0){
		 RealTimeHandler.requestMap.remove(rtParams.requestID);
	     if(rtParams.mainPD.getProtocol().equals("SNMP"))
	     {
	         Collector.pollmgr.clearLastValueCache(rtParams.mainPD);
	     }    
	     rtParams.stopPolling = true;
	     OpManagerLogger.MSERR.log("##### REALTIME :: STOPPPED polling for "+rtParams.mainPD.getKey(), 3);
	  }
   }
   

	/**
	 * Same line chart as drawChart but with black backgrounds and white axes, ticks, gridlines and
	 * legend text; unlike drawChart it does not update lastGraphedTime.
	 */
	JFreeChart drawDarkThemeChart(XYSeriesCollection dataSet)
	{
		LineXYChart area = new LineXYChart();
		 
		area.setBackground(Color.black);
		area.setBackgroundImageAlpha(1.0f);
		area.setZoomable(false);
		area.getXYPlot().setWeight(40);
		area.getXYPlot().getDomainAxis().setVerticalTickLabels(true);
		
		ExtendedNumberAxis yAxis = new ExtendedNumberAxis(rtParams.yAxisLabel);
		yAxis.setLabelPaint(Color.white);
		yAxis.setAxisLinePaint(Color.white);
		yAxis.setTickMarkPaint(Color.white);
		yAxis.setTickLabelPaint(Color.white);
		area.getXYPlot().setRangeAxis(yAxis);
		  
		area.getXYPlot().getRangeAxis().setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
		area.setPlotColors();
		area.getXYPlot().setForegroundAlpha(1.0f);
		area.getXYPlot().setDomainGridlinePaint(Color.white);
		area.getXYPlot().setRangeGridlinesVisible(true);
 		area.getXYPlot().setRangeGridlinePaint(Color.white);
 		area.getXYPlot().setBackgroundPaint( Color.black);
		area.autoRangeVertical();
		area.autoRangeHorizontal();
		area.setYAxisLabel(rtParams.yAxisLabel);
		
		DateAxis dateAxis = new DateAxis(rtParams.xAxisLabel);
		// X values are millisecond timestamps from getDataSet, shown by the date axis as HH:mm:ss.
		dateAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));
		dateAxis.setLabelPaint(Color.white);
		dateAxis.setAxisLinePaint(Color.white);
		dateAxis.setTickMarkPaint(Color.white);
		dateAxis.setTickLabelPaint(Color.white);
		area.getXYPlot().setDomainAxis(dateAxis);
		area.getXYPlot().setDataset(dataSet);
		   
		JFreeChart chart = area.getChart();
		// The cast requires the chart's legend to be a StandardLegend.
		StandardLegend stdLegend = (StandardLegend)chart.getLegend();
		stdLegend.setBackgroundPaint(Color.black);
		stdLegend.setItemPaint(Color.white);
		chart.setBackgroundPaint(Color.black);
		// An empty title with a set font replaces any default chart title.
		TextTitle returnTitle = new TextTitle("",new Font("Helvitica",Font.BOLD,11));
		
		chart.setTitle(returnTitle);
		
		return chart;
	}
	 
	 /**
	  * Records in lastGraphedTime when the light chart was last built.
	  */
	 JFreeChart drawChart(XYSeriesCollection dataSet)
	 {	
		 rtParams.lastGraphedTime = System.currentTimeMillis();
		 LineXYChart area = new LineXYChart();
         
		 area.setBackground(new Color(-1));
         area.setBackgroundImageAlpha(1.0f);
         area.setZoomable(false);
         area.getXYPlot().setWeight(40);
		 area.getXYPlot().getDomainAxis().setVerticalTickLabels(true);
		  
         area.getXYPlot().setRangeAxis(new ExtendedNumberAxis(rtParams.yAxisLabel));
         
         area.getXYPlot().getRangeAxis().setStandardTickUnits(ExtendedNumberAxis.createIntegerTickUnits());
         area.setPlotColors();
         area.getXYPlot().setForegroundAlpha(1.0f);
         area.getXYPlot().setDomainGridlinePaint(Color.black);
         area.getXYPlot().setRangeGridlinesVisible(true);
 		 area.getXYPlot().setRangeGridlinePaint(Color.black);
         area.autoRangeVertical();
         area.autoRangeHorizontal();
         area.setYAxisLabel(rtParams.yAxisLabel);
         
      	DateAxis dateAxis = new DateAxis(rtParams.xAxisLabel);
		dateAxis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));
		area.getXYPlot().setDomainAxis(dateAxis);
		area.getXYPlot().setDataset(dataSet);
		
		JFreeChart chart = area.getChart();
		
        chart.setBackgroundPaint(Color.white);
 		
		TextTitle  returnTitle = new TextTitle("",new Font("Helvitica",Font.BOLD,11));
		chart.setTitle(returnTitle);
		
		return chart;
    }

	 /**
	  * Builds one XYSeries per instance from every stored sample under the dataMap lock, with x as
	  * collection time in milliseconds and y as the raw value. Unlike getMMAValues, no truncation
	  * or decimal formatting is applied. Series are added to the collection in the order instances
	  * are first seen.
	  */
	 XYSeriesCollection getDataSet()
	 {
		XYSeriesCollection dataSet = new XYSeriesCollection();
		XYSeries xy = null;
		XYSeries insXY = null;
		String instance = null;
		Map instVsXY = new HashMap();
		Map instVal = null;
		CollectedInfo colInfo = null;
		synchronized(rtParams.dataMap)
		{
			Iterator colIt = rtParams.dataMap.values().iterator();
			while(colIt.hasNext())
			{
				if((instVal = (colInfo = (CollectedInfo)colIt.next()).getInstanceValuePair(rtParams.mainPD.getKey())) == null)
				{
					continue;
				}
				
				Iterator it = instVal.keySet().iterator();
				while (it.hasNext())
				{
					if((xy = (XYSeries)instVsXY.get(instance = it.next().toString())) == null)
					{
						instVsXY.put(instance, xy = new XYSeries(instance));
						dataSet.addSeries(xy);
					}
			
					if(instVal.get(instance) instanceof Double)
					{
						
						xy.add(new Long(colInfo.getTime()).doubleValue(), ((Double) instVal.get(instance)).doubleValue());
					}
					else
					{
						
						xy.add(new Long(colInfo.getTime()).doubleValue(), ((Long) instVal.get(instance)).doubleValue());
					}
				}
			}
			if(instVsXY != null && !instVsXY.isEmpty() )
			{
				Iterator it = instVsXY.keySet().iterator();
				while (it.hasNext())
				{
					  List xyList = (insXY=(XYSeries) instVsXY.get(instance = it.next().toString())).getItems();

					  double max=Double.NEGATIVE_INFINITY,min=Double.MAX_VALUE,sum=0;
					 
					  Iterator itr=xyList.iterator();
					  while(itr.hasNext()) 
					  {
						  double val=((XYDataItem)itr.next()).getY().doubleValue();
						  max=Math.max(max,val);
						  min=Math.min(min,val);
						  sum+=val;
					  }
		
		            // The "-1" rename happens after the statistics are computed, so only the label
		            // changes.
		            instance = instance.equals("-1") ? rtParams.displayName : instance;
					// The legend then shows each series' window statistics: localized min, max and
					// avg labels from NmsUtil.GetString, with min and max printed as plain doubles
					// such as 10.0 and avg through nf, such as 23.333.
					insXY.setName(instance+"   "+NmsUtil.GetString("webclient.reports.tags.min")+" : "+min+"   "+NmsUtil.GetString("webclient.reports.tags.max")+" : "+max+"   "+NmsUtil.GetString("webclient.reports.tags.avg")+" : "+nf.format(sum/xyList.size()));
				}
			}

		}
		return dataSet;
	}
}
