/*
 * Builds a CPU or memory utilization forecast report that estimates how soon each monitored item
 * will reach 80, 90 and 100 percent. generateReport picks the graph names from the report name,
 * fixes a 15-day window ending now, and passes a current-value query to getUsageData. getUsageData
 * reads each poll ID's current value, loads its history with a second query, and fits a best trend
 * line. It then walks the line forward to find each threshold. Rows are grouped in a TreeMap by
 * days to threshold and returned in ascending order, followed by no-growth rows and then
 * insufficient-data rows.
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

import org.apache.commons.lang3.StringUtils;

public class ForecastReport extends DiskForecastByTime {

	/**
	 * Six header labels; the last three match the three threshold cells that getUsageData appends
	 * to each row.
	 */
	private String[] localisedColumnNames  =  {
		NmsUtil.GetString("webclient.widget.devicename"),
		NmsUtil.GetString("webclient.admin.profiledetails.message.Protocol"),
		NmsUtil.GetString("webclient.forecast.curused") + " (%)",
		NmsUtil.GetString("webclient.forecast.prediction") + "(" +NmsUtil.GetString("webclient.reports.diskforecast.eighty") + ")",
		NmsUtil.GetString("webclient.forecast.prediction") + "(" +NmsUtil.GetString("webclient.reports.diskforecast.ninety") + ")",
		NmsUtil.GetString("webclient.forecast.prediction") + "(" +NmsUtil.GetString("webclient.reports.diskforecast.hundred") + ")"
	};
	/**
	 * Comma-joined graph names, set by generateReport before getUsageData runs and passed on to
	 * getQueryString.
	 */
	private String graphNamesDataStr = "";

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		// The standard edition gets an empty response with no headers and no data.
		if(NmsUtil.isOPMStandardEdition){
			return new ReportResponse();
		}
		ReportResponse toRet = new ReportResponse();
		toRet.headers = new ArrayList<String>(Arrays.asList(localisedColumnNames));
		toRet.pageDef = getPageReturn();
		List<String> graphNames = new ArrayList<String>();
		String reportName = params.name;
		// Only the exact name "CPU Forecast" selects CPU graphs; any other name gets the memory
		// graphs.
		if(reportName.equals("CPU Forecast")) {
			graphNames.add("Win-CPUUtilization");
			graphNames.add("WMI-CPUUtilization");
			graphNames.add("Telnet-CPUUtilization");
			graphNames.add("VMware-vmCPUUtilization");
			graphNames.add("VMware-hostCPUUtilization");
			graphNames.add("HyperV-vmCPUUtilization");
			graphNames.add("HyperV-hostCPUUtilization");
			graphNames.add("Xen-vmCPUUtilization");
			graphNames.add("Xen-hostCPUUtilization");
		} else {
			graphNames.add("Win-MemoryUtilization");
			graphNames.add("WMI-MemoryUtilization");
			graphNames.add("Telnet-MemoryUtilization");
			graphNames.add("VMware-vmMemoryUtilization");
			graphNames.add("HyperV-vmMemoryUtilization");
			graphNames.add("Xen-vmMemoryUtilization");
			graphNames.add("VMware-hostMemoryUtilization");
			graphNames.add("HyperV-hostMemoryUtilization");
			graphNames.add("Xen-hostMemoryUtilization");
		}
		graphNamesDataStr = StringUtils.join(graphNames.toArray(new String[graphNames.size()]), ',');
		// Quotes each name for an SQL list, so "a,b" becomes "'a','b'". The unquoted comma form is
		// kept for getQueryString.
		String graphNamesStr = graphNamesDataStr.replaceAll(",", "','");
		graphNamesStr = "'" + graphNamesStr + "'";
		// Overwrites the caller's time window. Fifteen days is 1,296,000,000 ms, which still fits
		// in an int, so the product does not overflow.
		params.time.endTime = System.currentTimeMillis();
		params.time.startTime = params.time.endTime - (15*24*60*60*1000);

		// getUsageData closes this statement in its finally block.
		PreparedStatement queryString = getQueryStringForCurVal(params, graphNamesStr);
		OpManagerLogger.printLog(4, "[:: Forecast ::]Query for report is :::::::::: " + queryString.toString());
		toRet.reportData = getUsageData(queryString, params,graphNamesDataStr);
		return toRet;
	}

	@Override
	protected String getPageReturn() {
		return "forecastReportByUsage";
	}

	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	/**
	 * Returns the report rows, each holding query columns 1 to 4 plus one cell per threshold; it
	 * returns an empty list when no current values exist or when an exception stops processing.
	 */
	private List getUsageData(PreparedStatement ps, ReportParams params,String graphNamesDataStr)
	{
		PreparedStatement prepstat = null;
		ResultSet rs=null;
		ResultSet rs1=null;
		List dataListFinal = new ArrayList();
		// keys: days until threshold (>= 0, 0 = already reached), -1 = no growth, -2 = insufficient data
		TreeMap<Integer,List> dataList = new TreeMap<Integer,List>();
		try
		{
			rs = ps.executeQuery();
			List<String> trainList = null;
			HashMap<String,List> polledKeys = new LinkedHashMap<String,List>();
			HashMap<String,Vector> dataMap = new HashMap<String,Vector>(); 
			// Column 6 is the poll ID, columns 1 to 3 are read as strings and column 4 as a
			// double. A repeated poll ID replaces its earlier row.
			while(rs.next()){
				Vector row = new Vector();
				String pollId = rs.getString(6);
				trainList = new ArrayList<String>();
				for(int i=1;i<5;i++) {
					if(i ==4) {
						row.addElement(rs.getDouble(i));
					}else {
						row.addElement(rs.getString(i));
					}
				}
				dataMap.put(pollId,row);
			}
			// With no current values, the history query is never run.
			if(dataMap.size() == 0){
				return dataListFinal;
			}
			prepstat = getQueryString(params,graphNamesDataStr);
			OpManagerLogger.printLog(4,"[:: Forecast ::] queryString after passing policyNames is  :: "+prepstat.toString());
			rs1 = prepstat.executeQuery();

			// Each history row becomes a "column5,column4" string appended to its poll ID's
			// training list.
			while(rs1.next()){
				String pollId = rs1.getString(6);
				if(!polledKeys.containsKey(pollId)) {
					trainList = new ArrayList<String>();
				}else {
					trainList = polledKeys.get(pollId);
				}
				trainList.add(rs1.getString(5)+","+rs1.getString(4));
				polledKeys.put(pollId,trainList);
			}

			Iterator it = polledKeys.entrySet().iterator();
			while (it.hasNext())
			{
				int i=0;
				boolean reached = false;
				LinkedList<Integer> list1 = new LinkedList<Integer>();
				Map.Entry dataSets = (Map.Entry)it.next();
				trainList = polledKeys.get(dataSets.getKey());
				// This is a string sort, so point order follows the text of column 5.
				Collections.sort(trainList);
				Vector row =dataMap.get(dataSets.getKey());
				// A poll ID with history but no current-value row is dropped.
				if(row == null) {
					continue;
				}
				// Truncates to a whole number, so 89.9 becomes 89 and still counts as below 90.
				double curDoubleVal = Double.parseDouble(row.get(3).toString());
				long curVal = (long) curDoubleVal;
				row.set(3,curVal);
				OpManagerLogger.printLog(4, "[:: Forecast ::] Poll ID is ::::: " + dataSets.getKey());

				// Holds the thresholds still to forecast, ascending; any threshold the current
				// value already meets is removed below.
				list1.addFirst(new Integer(80));
				list1.add(new Integer(90));
				list1.addLast(new Integer(100));

				// Example: a value of 95 gets two "already reached" cells, 80 and 90 are removed,
				// and only 100 is forecast. A value of exactly 100 gets three such cells and goes
				// under key 0.
				if(curVal >= 80) {
					if(curVal == 100) {
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						OpManagerLogger.printLog(4, "Already Reached ::: " + dataSets.getKey());
						if(dataList.get(0) != null) {
							dataList.get(0).add(row);
						}else {
							List temp = new ArrayList(); 
							temp.add(row);
							dataList.put(0, temp);
						}
						list1.clear();
						continue;
					}else if(curVal >= 90 && curVal < 100) {
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list1.removeFirst();
						list1.remove(0);
					}else {
						row.addElement(NmsUtil.GetString("webclient.reports.alreadyreached"));
						list1.removeFirst();
					}
				}

				Iterator iterator = list1.iterator();
				// With fewer than three history points, each remaining threshold gets an
				// insufficient-data cell and the row goes under key -2.
				if(trainList.size() < 3){
					while (iterator.hasNext()) {
						iterator.next();
						row.addElement(NmsUtil.GetString("webclient.forecast.insufdata"));
					}
					OpManagerLogger.printLog(4, "Already Reached ::: " + dataSets.getKey());
					if(dataList.get(-2) != null) {
						dataList.get(-2).add(row);
					}else {
						List temp = new ArrayList(); 
						temp.add(row);
						dataList.put(-2, temp);
					}
					list1.clear();
					continue;
				}
				List<Double> predictedList = new ArrayList<Double>();

				// TrendLineBestFit chooses among linear, logarithmic and exponential models for
				// the training list.
				TrendLineParameters trendLineParameters = new TrendLineParameters()
						.setTrendLineModels(new TrendLineParameters.TrendLineModel[]{
								TrendLineParameters.TrendLineModel.LINEAR,
								TrendLineParameters.TrendLineModel.LOGARITHMIC,
								TrendLineParameters.TrendLineModel.EXPONENTIAL
						});
				try {
					ModelSeries model = null;
					try{																													
						model = new TrendLineBestFit().fitModel(trainList,trendLineParameters);
					}catch(Exception me)
					{
						OpManagerLogger.printLog(4," Exception while creating model using collected data :"+me.getMessage());
					}
					// A failed or empty fit is handled like too little data, under key -2.
					if(model == null || model.getEstimate()==null) {
						while (iterator.hasNext())
						{
							iterator.next();
							row.addElement(NmsUtil.GetString("webclient.forecast.insufdata"));
						}
						if(dataList.get(-2) != null) {
							dataList.get(-2).add(row);
						}else {
							List temp = new ArrayList(); 
							temp.add(row);
							dataList.put(-2, temp);
						}
						list1.clear();
						continue;
					}

					// Forecasting starts at the index just past the fitted points.
					int correctedSize = model.getEstimate().length;
					double inst = correctedSize;

					while (iterator.hasNext())
					{ 
						try {
							int lim = (int) iterator.next();
							reached = false;
							// i is not reset between thresholds, so the search for 90 resumes
							// where 80 was met. Example: 80 met at i=10 gives "11 Days", and the
							// 90 search starts at i=10. After 400 steps, every remaining threshold
							// gets "no growth".
							while(i < 400){
								double val = model.predict(inst+i);
								if(val >= lim) {
									row.addElement((i+1)+" Days");
									reached = true;
									break;
								}
								i++;
							}
							if(!reached) {
								row.addElement(NmsUtil.GetString("webclient.forecast.nogrowth"));
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}catch(Exception ee) {
					ee.printStackTrace();
				}
				// reached and i describe only the last threshold checked. If 100 is met at i=29,
				// the row goes under key 30. If the last threshold is not met, the row goes under
				// -1 even when earlier thresholds were met.
				if(!reached){
					OpManagerLogger.printLog(4, "Not Reached ::: " + dataSets.getKey());
					if(dataList.get(-1) != null) {
						dataList.get(-1).add(row);
					}else {
						OpManagerLogger.printLog(4, "Reached ::: " + dataSets.getKey());
						List temp = new ArrayList(); 
						temp.add(row);
						dataList.put(-1, temp);
					}
				}else {
					if(dataList.get(i+1) != null) {
						dataList.get(i+1).add(row);
					}else {
						List temp = new ArrayList(); 
						temp.add(row);
						dataList.put(i+1, temp);
					}
				}
				list1.clear();
			}
			// The TreeMap iterates keys in ascending order, so rows with a day count go first,
			// soonest first. Those entries are removed, leaving -1 and -2 to be appended in that
			// order.
			Iterator ite = dataList.entrySet().iterator();
			while (ite.hasNext())
			{
				Map.Entry pair = (Map.Entry)ite.next();
				if((Integer)pair.getKey() > -1){
					List subList = (List) pair.getValue();
					dataListFinal.addAll(subList);
					OpManagerLogger.printLog(4,pair.getKey() + " ::::: "+pair.getValue());
					ite.remove();
				}
			}
			if(dataList.get(-1) != null) {
				dataListFinal.addAll(dataList.get(-1));
			}
			if(dataList.get(-2) != null) {
				dataListFinal.addAll(dataList.get(-2));
			}			
		}
		catch(Exception ex)
		{
			// An exception here is only printed, and whatever was already added to dataListFinal
			// is returned.
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				// Closes both result sets and both statements; any error while closing is ignored.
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
			}
			catch(Exception e)
			{
			}
		}
		return dataListFinal;
	}

}
