/*
 * Forecasts one poll ID and instance. It reads hourly stats since the last forecast, or over the
 * past 7 days, as timestamp and value lists. When a model ID exists, it queries that model. When
 * none exists and more than 70 points are available, it trains a new one. The forecast is written
 * to ATDetails and passed to addForecastedValues. It is also cached, with the model ID, in
 * AdaptiveThresholdUtil maps keyed by pollID_instance. Failures are logged or printed, and the
 * statement and result set are closed afterwards.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.zlabs.ml.timeseries.forecast.Forecast;
import com.zlabs.ml.timeseries.forecast.ForecastQuery;
import com.zlabs.ml.timeseries.forecast.ForecastTrainer;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForecastTask implements Runnable {
	long pollID;
	String instance = "";
	/**
	 * A value of 0 or below makes the data window fall back to the last 7 days.
	 */
	long lastForecastTime;
	/**
	 * "-1" or "-2" means no model yet. Any other value is treated as an existing model ID, and
	 * training replaces it with the new ID.
	 */
	String modelID;

	public ForecastTask(long pollID,String instance,long lastForecastTime,String modelID){
		this.pollID = pollID;
		this.instance = instance;
		this.lastForecastTime = lastForecastTime;
		this.modelID = modelID;
	}
	
	@Override
	public void run() {
		/*
		 * 1.Get the timeStamps as List 
		 * 2.Get the value list for the POLLID
		 * 3.Call Forecast method
		 * 
		 * ==> If any Exception thrown catch and ignore the polldata forecasting
		 */
		long currentTime = System.currentTimeMillis();
		// 7*24*60*60*1000 is 604,800,000 ms. With no previous forecast and a current time of
		// 1,000,000,000,000, the start is 999,395,200,000.
		long startTime = lastForecastTime>0L? lastForecastTime : (currentTime-(7*24*60L*60L*1000L));//7days minus
		List tableList = DynamicTableHandler.getInstance()
				.getTables("STATSDATA_HOURLY", startTime, currentTime);
		// With no hourly tables in the window, the task ends before any query is prepared.
		if (tableList.isEmpty()) {
			OpManagerLogger.printLog(4, "[AdaptiveThresholds] No hourly tables returned for time between "+startTime +" & "+ currentTime);
			return;
		}
		PreparedStatement ps = null;
		// Only the "Device" instance uses the instance-aware query. A null or any other instance
		// is fetched by poll ID alone.
		if(instance!=null && instance.equals("Device")) {
			ps = AdaptiveThresholdUtil.getInstance().getDataFetchingQueryForInstance(pollID,tableList, startTime,instance);
		}else {
			ps = AdaptiveThresholdUtil.getInstance().getDataFetchingQuery(pollID,tableList, startTime);
		}
		ResultSet rs = null;

		try {
			rs = ps.executeQuery();
			// False here means the result set has no rows, so no model work is done.
			if (!rs.isBeforeFirst() ) {    
				OpManagerLogger.printLog(4, "[AdaptiveThresholds] ::No data collected for the pollID::"+pollID+ " instance :"+instance+" after the time "+lastForecastTime); 
			} 
			else {
				ArrayList<Long> timestamps = new ArrayList<Long>();
				ArrayList<Double> valSeries = new ArrayList<Double>();
				while (rs.next()) {
					// Column 1 is read as the timestamp and column 2 as the value, kept in row
					// order.
					timestamps.add(rs.getLong(1));
					valSeries.add(rs.getDouble(2));
				}
				try {
					ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("timeseriesforecast"));
					// A null modelID throws here and is handled by the catch below, which logs it.
					if(!modelID.equalsIgnoreCase("-1") && !modelID.equalsIgnoreCase("-2")) { //Generate forecast with existing model
						OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Updating model for :: "+pollID+"Model ID is :"+modelID);
						modelKey.setModelId(modelID);
						Forecast forecast;
						if(instance.equals("Device")) {
							// "Device" uses forecastParams; every other instance uses the
							// percentage-monitor parameters.
							forecast = new ForecastQuery().query(timestamps, valSeries, AdaptiveThresholdUtil.forecastParams, modelKey);
						}else {
							forecast = new ForecastQuery().query(timestamps, valSeries, AdaptiveThresholdUtil.forecastParamsForPercentageMonitors, modelKey);
						}
						JSONObject forecastValues = forecast.getForecast();

						UpdateQueryImpl updtQuery = new UpdateQueryImpl("ATDetails");
						// The criteria match on POLLID alone, so every ATDetails row for that poll
						// ID is updated.
						Criteria cri = new Criteria(new Column("ATDetails","POLLID"),pollID,QueryConstants.EQUAL);
						updtQuery.setCriteria(cri);
						updtQuery.setUpdateColumn("FORECAST_VALUE", forecastValues.toString());
						updtQuery.setUpdateColumn("LASTFORECAST_TIME", currentTime);
						DataAccess.update(updtQuery);    

						AdaptiveThresholdDBUtil.getInstance().addForecastedValues(pollID, modelID,instance,currentTime,forecastValues.toString());            					
						// Cache keys join poll ID and instance, for example 42_Device.
						AdaptiveThresholdUtil.pdVsModel.put(pollID+"_"+instance, modelID);
						AdaptiveThresholdUtil.pdVsForecastValues.put(pollID+"_"+instance, forecastValues);
					} else if(timestamps.size() > 70) {
						OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] Creating model for :: "+pollID);
						Forecast forecast;
						if(instance.equals("Device")) {
							forecast = new ForecastTrainer().train(timestamps, valSeries, AdaptiveThresholdUtil.forecastParams, modelKey);
						}else {
							forecast = new ForecastTrainer().train(timestamps, valSeries, AdaptiveThresholdUtil.forecastParamsForPercentageMonitors, modelKey);
						}
						// The trainer assigns the new ID on modelKey. It is stored in the field
						// and persisted along with CREATED_TIME.
						modelID = modelKey.getModelId();
						JSONObject forecastValues = forecast.getForecast();

						UpdateQueryImpl updtQuery = new UpdateQueryImpl("ATDetails");
						Criteria cri = new Criteria(new Column("ATDetails","POLLID"),pollID,QueryConstants.EQUAL);
						updtQuery.setCriteria(cri);
						updtQuery.setUpdateColumn("MODEL_ID", modelID);
						updtQuery.setUpdateColumn("CREATED_TIME",currentTime);
						updtQuery.setUpdateColumn("FORECAST_VALUE", forecastValues.toString());
						updtQuery.setUpdateColumn("LASTFORECAST_TIME", currentTime);
						DataAccess.update(updtQuery);                    


						AdaptiveThresholdDBUtil.getInstance().addForecastedValues(pollID, modelID,instance,currentTime,forecastValues.toString());            
						AdaptiveThresholdUtil.pdVsModel.put(pollID+"_"+instance, modelID);
						AdaptiveThresholdUtil.pdVsForecastValues.put(pollID+"_"+instance, forecastValues);
					} else {
						OpManagerLogger.printLog(4, "[AdaptiveThresholds] ::Less than 70 data points are available for ::"+pollID+" instance :"+instance);
					}
				}catch (Exception ex) {
					// A model failure is logged for this poll ID only, and the task then ends.
					OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] unable to Create or update model for the PD :"+pollID, ex);
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		finally { 
			// The result set is closed before the statement that produced it.
			try { 
				if (rs != null) { 
					rs.close(); 
				} 
				if (ps != null) { 
					ps.close(); 
				} 
			} catch (Exception ee) { ee.printStackTrace(); } 
		} 
	}
}
