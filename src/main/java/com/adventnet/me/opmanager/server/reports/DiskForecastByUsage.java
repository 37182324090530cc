/*
 * Builds a disk usage forecast that estimates, per partition, how many days remain until used
 * space reaches 80, 90 and 100 percent. generateReport fixes the time window, gets the
 * current-value statement from DiskForecastByTime and passes it to getUsageData. getUsageData
 * pairs each poll's current reading with its sampled history from a second query. It fits history
 * of three or more samples with the best of linear, logarithmic and exponential trend lines and
 * projects it day by day. Rows come back ordered: already full, then soonest to fill, then not
 * reaching 100%, then insufficient data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.zlabs.ml.timeseries.trendline.ModelSeries;
import com.zlabs.ml.timeseries.trendline.TrendLineBestFit;
import com.zlabs.ml.timeseries.trendline.TrendLineParameters;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DiskForecastByUsage extends DiskForecastByTime {
    private String[] localisedColumnNames = {NmsUtil.GetString("webclient.widget.devicename"), NmsUtil.GetString("webclient.reports.tags.Partition"), NmsUtil.GetString("webclient.forecast.curused")+"(%)", NmsUtil.GetString("webclient.forecast.prediction")+"(80%)", NmsUtil.GetString("webclient.forecast.prediction")+"(90%)", NmsUtil.GetString("webclient.forecast.prediction")+"(100%)"};
    
    @Override
    public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
    	
    	// Standard edition gets an empty response with no headers, page definition or data.
    	if(NmsUtil.isOPMStandardEdition){
    		ReportResponse toRet = new ReportResponse();
    		return toRet;
    	}
        ReportResponse toRet = new ReportResponse();
        toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames)); 
        toRet.pageDef = getPageReturn();
        // The window always ends now, overwriting whatever time range the caller put in params;
        // startTime is derived from it.
        params.time.endTime = System.currentTimeMillis();
        // look back 15 days
        params.time.startTime=params.time.endTime-1296000000L;
        
        PreparedStatement queryString = getQueryStringForCurVal(params);
        
        OpManagerLogger.printLog(4,"[:: Forecast ::]Query for report is :::::::::: "+queryString);
        // getUsageData reads columns 1 to 4 and 6 of this statement and closes it when done.
        toRet.reportData = (Object)getUsageData(queryString,params);
        
        return toRet;
    }
    
    @Override
    protected String getPageReturn() {
        return "diskForecastByUsage";
    }
    
    @Override
    public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite){
    	return true;
    }
    
    
	
	/**
	 * Runs two queries and joins them by poll id (column 6). The first gives each partition's
	 * display cells and current used percentage. The second gives its history as column 5 and
	 * column 4 joined by a comma, the form passed to TrendLineBestFit.fitModel. Returns a flat
	 * list of row Vectors. On any exception it prints the stack and returns whatever dataListFinal
	 * holds, which is filled only in the final merge.
	 */
	private List getUsageData(PreparedStatement ps,ReportParams params)
	{
    	
    	PreparedStatement prepstat = null;
		ResultSet rs = null,rs1=null;
		List dataListFinal = new ArrayList();
		// rows grouped by days to reach a limit; 0 = already full, -1 = not reached, -2 = insufficient data
    	TreeMap<Integer, List> dataList = new TreeMap<Integer, List>(); 
		try
		{
			 rs = ps.executeQuery();
			 Vector row=null;
			 List<String> trainList=null;
			 // LinkedHashMap keeps polls in the order the history query first returned them, which
			 // is the processing order below.
			 HashMap<String,List> polledKeys=new LinkedHashMap<String,List>();
			 // Keyed by poll id, so a repeated poll id in the current-value result keeps only its
			 // last row.
			 HashMap<String,Vector> dataMap = new HashMap<String,Vector>();
			 while(rs.next())
			 {
				 row=new Vector();
				 String pollId =rs.getString(6); 
				 
				 trainList = new ArrayList<String>();
				 // Columns 1 to 3 are kept as strings and column 4, the current used percentage,
				 // as a double.
				 for(int i=1;i<5;i++){
					 if(i == 4) {
						 row.addElement(rs.getDouble(i));
					 }else {
						 row.addElement(rs.getString(i));
					 }
				 }
				 dataMap.put(pollId, row);
			 }
			 // With no current values there is nothing to forecast, so the history query is not
			 // run.
			 if(dataMap.size() == 0){
				 return dataListFinal;
			 }
			 
			 String policyNamesStr = "PartitionWiseDiskDetails,WMI-PartitionDetails,CLI-PartitionDetails,WMI-MountedPartition,VMware-vmPartitionDetails";
			 prepstat = getQueryString(params, policyNamesStr);
			OpManagerLogger.printLog(4,"[:: Forecast ::] queryString after passing policyNames  :: "+prepstat);
			rs1 = prepstat.executeQuery();
			 
			 while(rs1.next()){
				 String pollId = rs1.getString(6); 
				 if(!polledKeys.containsKey(pollId)){
					 trainList = new ArrayList<String>();
				 }else{
					 trainList=polledKeys.get(pollId);
				 }
				 trainList.add(rs1.getString(5)+","+rs1.getString(4));
				 polledKeys.put(pollId, trainList);
			 }
			 
			 Iterator it = polledKeys.entrySet().iterator();
			 LinkedList<Integer> list;
			 while(it.hasNext()){
				 list = new LinkedList<Integer>();
			     Map.Entry dataSets = (Map.Entry)it.next();
			     
			     trainList=polledKeys.get(dataSets.getKey());
				 Collections.sort(trainList);
				row=dataMap.get(dataSets.getKey());
				// A poll with history but no current value is left out of the report.
				if(row == null){
					continue;
				}
				double curDoubleVal = Double.parseDouble(row.get(3).toString());
				// Truncates toward zero, so 89.9 becomes 89 and falls in the 80 to 90 branch; the
				// long then replaces the double in the row.
				long curVal=(long)curDoubleVal;
				if(curVal < 0 || curVal > 100) {
					OpManagerLogger.printLog(4,"[Forecast DEBUG] Poll ID is :: "+dataSets.getKey()+" Current value in Doube is ::" +curDoubleVal+" String Value is ::: " + row.get(3).toString()+" - After changing to long is ::" +curVal);
				}
				row.set(3, curVal);
				OpManagerLogger.printLog(4, "[:: Forecast ::] Poll ID is ::::: "+dataSets.getKey()); 
				OpManagerLogger.printLog(4, "[:: Forecast ::] curVal is ::::: "+curVal); 
				// Limits still to forecast, ascending. Each branch below drops the limits already
				// passed and writes an "already reached" cell for each, so prediction cells stay
				// in 80, 90, 100 order.
				list.addFirst(new Integer(80));
				list.add(new Integer(90));
				list.addLast(new Integer(100));
				if(curVal >= 80){
					// Only exactly 100 goes to bucket 0 with all three cells filled, skipping
					// forecasting.
					if(curVal == 100){
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						OpManagerLogger.printLog(4, "Already Reached ::: "+dataSets.getKey()); 
						if(dataList.get(0) != null){
							
							dataList.get(0).add(row);
							  
						}else {
							List temp = new ArrayList();
							temp.add(row);
							dataList.put(0, temp);
						}
						list.clear();
						continue;
					}else if(curVal >= 90 && curVal<100){
						OpManagerLogger.printLog(4, "Between 90 and 100 ::: "+dataSets.getKey());
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						// Removes both 80 and 90, leaving only 100 to forecast.
						list.removeFirst();
						list.remove(0);
					}else{
						OpManagerLogger.printLog(4, "Between 80 and 90 ::: "+dataSets.getKey());
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list.removeFirst();
					}
				}
				Iterator iterator = list.iterator();
				OpManagerLogger.printLog(4,"size of the remaining list is :::::: "+list.size()); 
				// With fewer than three history samples, every remaining limit gets an
				// insufficient-data cell and the row goes to bucket -2.
				if(trainList.size() < 3){
					 while(iterator.hasNext()){
						    iterator.next();
						    row.addElement(NmsUtil.GetString("webclient.forecast.insufdata"));
						}
					 OpManagerLogger.printLog(4, "Less Data ::: "+dataSets.getKey());
					if(dataList.get(-2) != null){
						
						dataList.get(-2).add(row);
						  
					}else {
						List temp = new ArrayList();
						temp.add(row);
						dataList.put(-2, temp);
					}
					list.clear();
					continue;
				}
				ArrayList<String> predictData= new ArrayList<String>();
				
				TrendLineParameters trendLineParameters = new TrendLineParameters()
				.setTrendLineModels(
						new TrendLineParameters.TrendLineModel[] { TrendLineParameters.TrendLineModel.LINEAR, TrendLineParameters.TrendLineModel.LOGARITHMIC, TrendLineParameters.TrendLineModel.EXPONENTIAL });
				
				boolean reached = false;
				int correctedSize;
				double inst;
				int i=0;
				try {
					 ModelSeries model = null;
					 try {
					 // A fitting exception is only logged; the null model is then handled the same
					 // way as too little data.
					 model = new TrendLineBestFit()
					 .fitModel(trainList, trendLineParameters);
					 }catch(Exception me) {
						 OpManagerLogger.printLog(4," Exception while creating model using collected data :"+me.getMessage());
					 }
					if (model == null || model.getEstimate() == null) {
						while (iterator.hasNext()) {
							iterator.next();
							row.addElement(NmsUtil.GetString("webclient.forecast.insufdata"));
						}
						if(dataList.get(-2) != null){
							
							dataList.get(-2).add(row);
							  
						}else {
							List temp = new ArrayList();
							temp.add(row);
							dataList.put(-2, temp);
						}
						list.clear();
						continue;
					}
					 correctedSize = model.getEstimate().length;
					 // Predictions start at x equal to the number of fitted estimates, the first
					 // step past the training data, and offset i counts days from there.
					 inst = correctedSize;
					 // predict day by day past the training data until each remaining limit is hit
					 while(iterator.hasNext()){
						try {
							  int lim = (int)iterator.next();
							  reached=false;
							 // i is not reset between limits, so the search for 90 resumes at the
							 // step where 80 was hit. For example, 80 hit at i=4 gives "5 Days",
							 // and 90 hit at i=11 then gives "12 Days". All limits share the 400
							 // steps, and a limit not hit gets a no-growth cell.
							 while ((i < 400)) { 
							   double val = model.predict((inst + i));
								if (val >= lim) {
								  row.addElement((i + 1)+" Days"); reached = true; break; 
								  } i=i+1;
							  }
							 if(!reached){ row.addElement(NmsUtil.GetString("webclient.forecast.nogrowth")); }
						} catch (Exception e) { 
						  e.printStackTrace(); }
						  }
					}catch(Exception ee) { 
						row.addElement(NmsUtil.GetString("webclient.forecast.insufdata"));
						  ee.printStackTrace();
					  }
					
				// reached reflects only the last limit tried, which is 100 whenever forecasting
				// ran, so the bucket key i+1 is the days until full. A row whose last limit is
				// never hit goes to -1.
				if(!reached){
					OpManagerLogger.printLog(4, "Not Reached ::: "+dataSets.getKey());
					if(dataList.get(-1) != null){
						
						dataList.get(-1).add(row);
						  
					}else {
						OpManagerLogger.printLog(4, "Reached ::: "+dataSets.getKey());
						List temp = new ArrayList();
						temp.add(row);
						dataList.put(-1, temp);
					}
					
				}else {
					if(dataList.get(i+1) != null){
						dataList.get(i+1).add(row);
					}else {
						List temp = new ArrayList();
						temp.add(row);
						dataList.put(i+1, temp);
					}
				}
				list.clear();
			 }
			 
			 // TreeMap iterates keys ascending, so bucket 0 comes first, then rows by days to
			 // full; buckets -1 and -2 are appended after the loop in that order.
			 Iterator ite = dataList.entrySet().iterator();
			 while(ite.hasNext()){
				 Map.Entry pair = (Map.Entry) ite.next();
				 if(((Integer)pair.getKey()).intValue() > -1){
					 List subList = (List)pair.getValue();
					 dataListFinal.addAll(subList);			
					 OpManagerLogger.printLog(4, pair.getKey()+" ::::: "+pair.getValue());
					 ite.remove();
				 }
			 }
			 if(dataList.get(-1) != null)
				 dataListFinal.addAll(dataList.get(-1));
			 if(dataList.get(-2) != null)
				 dataListFinal.addAll(dataList.get(-2));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
    		// Closes both result sets and both statements, including the one passed in; close
    		// errors are ignored.
    		try{
    			if(rs != null) {
    				rs.close();
    			}
    		if(rs1 != null) {
    			rs1.close();
    		} 
    		if(prepstat != null) {
    			prepstat.close();
    		}
    		if(ps != null) {
    			ps.close();
    		}
    		   	}catch (Exception e){}
		}
		return dataListFinal;
	}
}
