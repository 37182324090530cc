package com.me.opmanager.server.util;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dataarchiver.RunArchiveHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.zlabs.ml.timeseries.forecast.Forecast;
import com.zlabs.ml.timeseries.forecast.ForecastHandler;
import com.zlabs.ml.timeseries.forecast.ForecastParameters;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForecastTrendUtil 
{
	
	/**
	 * Both interface forecast methods return an empty map while this flag is false, so no forecast
	 * is attempted until it is set.
	 */
	private static boolean isMLInitialized = false;

	/** // NO I18N
	 * Returns the map of data for the forecasted/datacollected for the given performanceMonitor requested from PDF Snap
	 * @param snapType - MonitoringDevice or MonitoringInterface
	 * @param customerID - customerID (In case of MSP)
	 * @param regionID - region ID
	 * @param deviceName - device name
	 * @param policyName - performance monitor name
	 * @param index - index of the performance monitor (In case of custom instance values)
	 * @param period - duration
	 * @param fromTime - from time
	 * @param toTime - to time
	 * @return Map  
	 */
	public Map<String,Object> getForecastDataForExportingPDF(String snapType, String customerID,String regionID,String deviceName,String policyName,String index,String period,String fromTime,String toTime)
	{
		Map<String,Object> toRet = new HashMap<String,Object>();
		
		Map forecastData = null;
		
		// The period must be one of these exact names. Anything else returns null before any
		// lookup is done.
		Pattern regex = Pattern.compile("^(Next_7_days|Next_14_days|Next_12_hours|Next_24_hours|This_Week|Today|custom)$"); // No I18N
		Matcher matcher =  regex.matcher(period);
		if(!matcher.matches())
		{
			OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] time does not match the pattern");
			return null;
		}
		
		if("MonitoringDevice".equals(snapType))
		{
			try
			{
				// Only the device path URL-decodes the index. If decoding fails, the error is
				// logged and the raw index is passed on unchanged.
				index = URLDecoder.decode(index, "UTF-8");	//No I18N
			}
			catch (Exception e) 
			{
				OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in decoding getForecastDataForExportingPDF", e);
			}
			forecastData = getForecastDataForPerformanceMonitor(customerID,regionID,deviceName,policyName,index,period,fromTime,toTime);
		}
		else if("MonitoringInterface".equals(snapType))
		{
			forecastData = getForecastDataForInterface(customerID,regionID,deviceName,policyName,period,fromTime,toTime);
		}
		
		// A null or empty result stops the export with null. An empty result is what the forecast
		// methods return for an unsupported edition, an uninitialised model or an unknown
		// interface.
		if(forecastData == null || forecastData.isEmpty()){ return null; }
		
		List graphData = new ArrayList();
		
		List<List<Object>> forecastedValues = (List)forecastData.get("forecastedValues");//No I18N
		// The forecast series must exist, or the export carries only an error entry.
		if(forecastedValues == null || forecastedValues.isEmpty()){ toRet.put("error", "insufficientdata to forecast"); return toRet;} //No I18N
		
		List<Object[]> fcValues = convertListToArray(forecastedValues);
		
		if(fcValues == null){ toRet.put("error", "insufficientdata to forecast"); return toRet;} //No I18N
		
		Map<String, Object> fcData = new HashMap<String, Object>();
		fcData.put("seriesname",(String)forecastData.get("expectedDisplay")); //No I18N
		fcData.put("data", fcValues); //No I18N
		graphData.add(fcData); 
	
		List<List<Object>> datacollectedValues = (List)forecastData.get("datacollectedValues");//No I18N
		
		List<Object[]> dcValues = convertListToArray(datacollectedValues);
		// A missing or empty collected series is left out of graphData. The forecast series is
		// always added first.
		if(dcValues == null || dcValues.isEmpty()) { }
		else{
			Map<String, Object> dcData = new HashMap<String, Object>();
			dcData.put("seriesname",(String)forecastData.get("datacollectedDisplay")); //No I18N
			dcData.put("data", dcValues); //No I18N
			graphData.add(dcData);			
		}
		
		toRet.put("graphData",graphData); //No I18N
		// Times in graphData are epoch milliseconds, so the server time zone and date pattern
		// travel with them for rendering.
		toRet.put("timeZone",System.getProperty("user.timezone")); //No I18N
		toRet.put("format",ReportUtil.getInstance().getDefaultDateTimeformat().toPattern()); //No I18N
		toRet.put("xyTitles",new String[]{NmsUtil.GetString("webclient.devices.intftypes.time"),(String)forecastData.get("yAxis")}); //No I18N
		
		return toRet;
	}
	
	/** // NO I18N
	 * Returns the Map of data for the forecasted/datacollected value of interface
	 * @param customerID
	 * @param regionID
	 * @param interfaceMoName 
	 * @param monitorName
	 * @param period - valid values are - Today,This_Week,Next_24_hours,Next_12_hours,Next_14_days,Next_7_days,custom
	 * @param fromTime - if the period is custom then this should be from what time
	 * @param toTime - if the period is custom then this should be till what time
	 * @return Map
	 */
	public Map<String,Object> getForecastDataForInterface(String customerID,String regionID,String interfaceMoName,String monitorName,String period,String fromTime,String toTime)
	{
		Map<String, Object> toRet = new HashMap<String, Object>();
		
		// The edition check comes before the model check, so lite and standard editions get an
		// empty map even when the model is ready.
		if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return toRet;
		}
		else if(!isMLInitialized)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
			return toRet;
		}
		
		
		// An unknown interface gives an empty map with no error key. Callers treat that the same
		// as "no data".
		Long moid = getInterfaceMOID(customerID,regionID,interfaceMoName);
		if(moid == null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No such Interface exist in DB "+interfaceMoName+"\t"+monitorName);
			return toRet;
		}
		String unit  = getInterfaceUnit(monitorName);
		List<Long> time = getStartAndEndDate(period,fromTime,toTime);
		long startTime = time.get(0);
		long endTime = time.get(1);
		// The third element of getStartAndEndDate is the number of forecast points. It must be
		// between 1 and 340 here.
		long pointsToForecast = time.get(2);
		toRet.put("startTime",startTime); //No I18N
		toRet.put("endTime",endTime); //No I18N
		long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();
		long forecastStartTime = 0;
		if(pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else if(pointsToForecast < 1L || pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else
		{
			//for forecasting, training data are taken between forecastStartTime to currentTime
			forecastStartTime = currentTime - (16 * 24 * 60 * 60 * 1000L); // 16 days
			OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime)); //No I18N
			List<List<Object>> forecastedValues = getForecastedValueForInterface(forecastStartTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
			// A null forecast becomes an error entry. The startTime and endTime keys are already
			// set at this point.
			if(forecastedValues == null) {	 toRet.put("error", "insufficientdata to forecast");  return toRet; } // No I18N
			toRet.put("forecastedValues", forecastedValues);	//No I18N
			toRet.put("expectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue")); //No I18N
			toRet.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time")); //No I18N
			toRet.put("yAxis", NmsUtil.GetString(unit)); //No I18N
			
			// for displaying datacollected value, start and end time selected by user is considered
	        
			OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime)); //No I18N
			// Collected values are fetched only when the window starts in the past. A purely
			// future period shows the forecast alone.
			if(startTime < currentTime)	   	   
			{
				List<List<Object>> datacollectedValues = getDataCollectedValueForInterface(startTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
				toRet.put("datacollectedValues", datacollectedValues); //No I18N
				toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue")); //No I18N
				if(datacollectedValues != null && !datacollectedValues.isEmpty())
				{
					// Prepending the last collected point makes the forecast line start where the
					// collected line ends, so the graph has no gap.
					forecastedValues.add(0, datacollectedValues.get(datacollectedValues.size()-1));
				}
			}
			return toRet;
		}
	}
	
	
	/** // NO I18N
	 * Returns the Map of data for the forecasted and datacollected interface value
	 * @param interfaceMoName 
	 * @param monitorName
	 * @param period - valid values are - Today,This_Week,Next_24_hours,Next_12_hours,Next_14_days,Next_7_days
	 * @return Map
	 */
	public Map<String,Object> getForecastDataForInterface(String interfaceMoName,String monitorName,String period)
	{
		Map<String, Object> toRet = new HashMap<String, Object>();
		
		if(NmsUtil.isOPMLiteEdition || NmsUtil.isOPMStandardEdition)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::Forecast Trend not supported in lite and standard ");
			return toRet;
		}
		else if(!isMLInitialized)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] :: ERROR :::MLConfigurations are not initialized..So, unable to forecast");
			return toRet;
		}
		
		Long moid = getInterfaceMOID(interfaceMoName);
		if(moid == null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No such Interface exist in DB "+interfaceMoName+"\t"+monitorName);
			return toRet;
		}
		String unit  = getInterfaceUnit(monitorName);
		List<Long> time = getStartAndEndDate(period,null,null);
		long startTime = time.get(0);
		long endTime = time.get(1);
		toRet.put("startTime",startTime); //No I18N
		toRet.put("endTime",endTime); //No I18N
		long pointsToForecast = time.get(2);
		long currentTime = ZonedDateTime.now().toInstant().toEpochMilli();
		long forecastStartTime = 0;
		// This overload accepts 1 to 336 points, a narrower range than the custom-period overload.
		if(pointsToForecast > 336L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else if(pointsToForecast < 1L || pointsToForecast > 340L)
		{
			toRet.put("error", "invalid time period"); //No I18N
			return toRet;
		}
		else
		{
			//for forecasting, training data are taken between forecastStartTime to currentTime
			forecastStartTime = currentTime - (16 * 24 * 60 * 60 * 1000L); // 16 days
			OpManagerLogger.printLog(4, "Training data taken from "+new Date(forecastStartTime)+" to "+new Date(currentTime)); //No I18N
			List<List<Object>> forecastedValues = getForecastedValueForInterface(forecastStartTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
			if(forecastedValues == null) {	 toRet.put("error", "insufficientdata to forecast");  return toRet; } // No I18N
			toRet.put("forecastedValues", forecastedValues);	//No I18N
			toRet.put("expectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue")); //No I18N
			toRet.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time")); //No I18N
			toRet.put("yAxis", NmsUtil.GetString(unit)); //No I18N
			// for displaying datacollected value, start and end time selected by user is considered
			toRet.put("startTime", startTime);  //No I18N
			toRet.put("endTime", endTime); //No I18N
			
			OpManagerLogger.printLog(4, "DataCollected value to display taken from "+new Date(startTime)+" to "+new Date(currentTime)); //No I18N
			if(startTime < currentTime)	   	   
			{
				List<List<Object>> datacollectedValues = getDataCollectedValueForInterface(startTime,currentTime,moid,interfaceMoName,monitorName,pointsToForecast);
				toRet.put("datacollectedValues", datacollectedValues); //No I18N
				toRet.put("datacollectedDisplay", NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue")); //No I18N
				if(datacollectedValues != null && !datacollectedValues.isEmpty()){
					// As above, the forecast series is joined to the last collected point.
					forecastedValues.add(0, datacollectedValues.get(datacollectedValues.size()-1));
				}
			}
			return toRet;
		}
	}


	/** //No I18N
	 * Returns the forecasted value for the given interface from startTime to endTime 
	 * @param startTime - training data start time
	 * @param endTime - training data end time
	 * @param interfaceMOID
	 * @param interfaceMOName
	 * @param monitorName
	 * @param pointsToForecast
	 * @return List of rows, each holding the forecast time and the forecasted value; null if no forecast could be made
	 */
	private List<List<Object>> getForecastedValueForInterface(long startTime,long endTime,Long interfaceMOID,String interfaceMOName,String monitorName,long pointsToForecast)
	{
		Map  toRet = new HashMap();
		// On return, the map holds either an "IfHCHourly" list of table suffixes or an "error"
		// key.
		IntfDataTableHandler.getInstance().getIfTables(new String[]{"IfHCHourly"},toRet,startTime,endTime);		//No I18N
		Map<Long,Double> dataMap = new HashMap();
		// No tables, or an error while looking them up, means no training data, so the result is
		// null.
		if(toRet.isEmpty() || toRet.get("error") != null)
		{
			OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No hourly tables/unable to fetch hourly tables available between the time "+new Date(startTime)+" and "+new Date(endTime));
			return null;
		}
		List<String> tableList = (List) toRet.get("IfHCHourly");
		Timestamp startTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(startTime);
		Timestamp endTimestamp = RunArchiveHandler.getInstance().convertToTimeStamp(endTime);
		// The statement is built with one query branch per hourly table, all filtered to the same
		// interface and time range.
		PreparedStatement stmt = getDataFetchingQueryForInterface(interfaceMOID,interfaceMOName,monitorName,tableList,startTimestamp,endTimestamp);
		OpManagerLogger.printLog(4, "[ForecastTrendUtil] ::Query -> getForecastedValueForInterface is ->"+stmt.toString());
		ResultSet rs = null;
		try
		{
			 rs = stmt.executeQuery();
			// isBeforeFirst is false when the result has no rows. An empty training set returns
			// null instead of calling the forecaster.
			if(!rs.isBeforeFirst())
			{
				OpManagerLogger.printLog(1, "[ForecastTrendUtil] ::No training data for the interfacemoid::"+interfaceMOID+" between the time "+new Date(startTime)+" and "+new Date(endTime));
				return null;
			}
			ArrayList<Long>timestamps = new ArrayList<>();
			ArrayList<Double> valSeries = new ArrayList<>();
			while(rs.next())
			{
				// Column 1 is COLLECTIONTIME and column 2 is the computed value. Rows arrive
				// ordered by time.
				timestamps.add(new Long(rs.getTimestamp(1).getTime()));
				valSeries.add(rs.getDouble(2));
			}			
			// Negative predictions are suppressed, because the traffic, packet, error and discard
			// values here cannot be negative.
			ForecastParameters parameters = new ForecastParameters()
			        .setForecast((int) pointsToForecast)
			        .setSuppressNegatives(true)
			        .setWindow(365*48);
			
			Forecast forecast = new ForecastHandler().forecast(timestamps, valSeries, parameters);
			JSONObject forecastValues = forecast.getForecast();
			
			List<List<Object>> forecastList = new ArrayList<List<Object>>();
			
			// The TreeMap orders keys as strings. This matches time order only while every
			// epoch-millisecond key has the same number of digits, which holds for 13-digit
			// values.
			TreeMap<String, Object> forecastedValues = new TreeMap<String,Object>(forecastValues.toMap());
			for (Map.Entry<String, Object> entry : forecastedValues.entrySet()) 
			{
				Long time = Long.parseLong(entry.getKey());
				// The cast requires every forecast value to come back as a Double. Any other type
				// raises an exception, and the method returns null.
				Double forecastValue = (Double) entry.getValue();
				List<Object> fcRow = new ArrayList();
				fcRow.add(time);
				// The value is formatted with the graph decimal format and parsed back, so each
				// stored number is rounded the way the graphs show it.
				fcRow.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(forecastValue)));
				forecastList.add(fcRow);
			}

			return forecastList;
		}
		catch(Exception e)
		{
			// Any failure during the query or the forecast is logged with the statement text, and
			// the method falls through to return null.
			OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception forecast().getForecastedValue() for the interfaceMOName::"+interfaceMOName+" between the time "+new Date(startTime)+" and "+new Date(endTime)+" query is "+stmt.toString(), e);
		}
		finally
		{
			try
			{
				if(rs != null){ rs.close();} 
				// The statement is created by the caller's helper but closed here, so this method
				// owns its lifetime.
				if(stmt != null){ stmt.close(); }
			}
			catch(Exception ee)
			{
				OpManagerLogger.printErr(1, "[ForecastTrendUtil] ::Exception in finally forecast().getForecastedValue() for the interfaceMOName::"+interfaceMOName+" between the time "+new Date(startTime)+" and "+new Date(endTime),ee);
			}
		}
		return null;
	}
	

	/** //No I18N
	 * Constructs the query for getting the training data values for the interface 
	 * @param interfaceMOID - interface moid
	 * @param interfaceMOName - interface name
	 * @param monitorName
	 * @param tableList - list of hourly tables
	 * @param startTime
	 * @param endTime
	 */
	private PreparedStatement getDataFetchingQueryForInterface(long interfaceMOID,String interfaceMOName,String monitorName,List tableList,Timestamp startTime,Timestamp endTime)
	{
		StringBuilder query = new StringBuilder();
		String valueColumn = getValueColumn(interfaceMOName,monitorName);
		for (int i = 0; i < tableList.size(); i++) 
		{
			if(i == 0)
			{
				// Each table name is built from the prefix plus a suffix from tableList. Every
				// branch has exactly three placeholders: ID, start time and end time.
				query.append("Select COLLECTIONTIME,").append(valueColumn).append(" as val from ").append("IFHCHOURLYSUM_").append(tableList.get(i)).append(" where ID = ? and COLLECTIONTIME >= ? and COLLECTIONTIME <= ?"); //No I18N
			}
			else
			{
				// UNION ALL keeps duplicate rows across tables. There is no deduplication.
				query.append(" Union all ").append("Select COLLECTIONTIME,").append(valueColumn).append(" as val from ").append("IFHCHOURLYSUM_").append(tableList.get(i)).append(" where ID = ? and COLLECTIONTIME >= ? and COLLECTIONTIME <= ?"); //No I18N
			}
		}
		// This ORDER BY applies to the whole union, which gives the forecaster one series in time
		// order.
		query.append(" order by COLLECTIONTIME"); //No I18N
		OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] Query for fetching history data is :: "+query.toString()); //No I18N
		PreparedStatement stmt = null;
		try {		
			stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
			for (int j = 0; j < tableList.size(); j++) 
			{
				// The placeholders are numbered 3j+1 to 3j+3 for table j. For example, with two
				// tables, table 1 binds positions 4, 5 and 6. This must stay in step with the
				// three placeholders per branch.
				stmt.setLong(3*j+1,interfaceMOID);
				stmt.setTimestamp(3*j+2,startTime);
				stmt.setTimestamp(3*j+3,endTime);
			}
			OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] PreparedStatement for fetching history data is :: "+stmt.toString()); //No I18N
		} catch (Exception ex) {
			// If preparing or binding fails, the error is logged and the returned statement may be
			// null or only partly bound.
			OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getDataFetchingQuery", ex); //No I18N
		}
		
		return stmt;
	}
	

	/** //No I18N
	 * Retrives the valuecolumn and its dbtypecast based on the monitor
	 * @param monitorName
	 * @return valueColumn
	 */
	private String getValueColumn(String interfaceMOName,String monitorName)
	{
		String dbType = PureServerUtils.getDatabaseName();
		StringBuilder valueColumn = new StringBuilder();
		// The ROUND wrapper opened here must be closed by the matching branch below. Databases
		// other than these two get the raw expression with no rounding.
		if(dbType != null && dbType.equals("POSTGRESQL")) //No I18N
		{
			valueColumn.append("ROUND("); //No I18N
		}
		else if(dbType != null && dbType.equals("MSSQL")) //No I18N
		{
			// For MSSQL, the rounded value is cast so it is read back as a floating value.
			valueColumn.append("CAST(ROUND("); //No I18N
		}
		// Monitor names are compared against localized strings, so the match depends on the
		// current resource bundle.
		if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic")))
		{
			// Octets are multiplied by 8 to count bits, then scaled by 1000 over DELTATIME.
			valueColumn.append("INOCTETS*8*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic")))
		{
			valueColumn.append("OUTOCTETS*8*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization")))
		{
			String inSpeed = getInterfaceSpeed(interfaceMOName).get(0)+"";
			// Adding 0.01 to the speed keeps the divisor non-zero when the stored speed is 0. The
			// result is a percentage of the interface speed.
			valueColumn.append("INOCTETS*8*1000*100/(DELTATIME*("+inSpeed+"+0.01))"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization")))
		{
			String outSpeed = getInterfaceSpeed(interfaceMOName).get(1)+"";
			// Transmit utilisation uses the second element of the speed list, which is IfSpeedOut.
			valueColumn.append("OUTOCTETS*8*1000*100/(DELTATIME*("+outSpeed+"+0.01))"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("Rx\\ Packets")))
		{
			// Receive packets sum unicast, discard, error, unknown-protocol, multicast and
			// broadcast counters before scaling.
			valueColumn.append("(INUCAST + INDISCARDS + INERRORS + INUNKNOWNPROTOS + HCINMCAST + HCINBCAST)*1000/ DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("Tx\\ Packets")))
		{
			valueColumn.append("(OUTUCAST + HCOUTMCAST + HCOUTBCAST)*1000/DELTATIME"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards")))
		{
			// Discard and error monitors use the raw column with no time scaling.
			valueColumn.append("INDISCARDS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards")))
		{
			valueColumn.append("OUTDISCARDS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_errors")))
		{
			valueColumn.append("INERRORS"); //No I18N
		}
		else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_errors")))
		{
			valueColumn.append("OUTERRORS"); //No I18N
		}
		else
		{
			// Any unrecognised monitor name falls back to receive traffic.
			valueColumn.append("INOCTETS*8*1000/DELTATIME"); //No I18N
		}
		
		if(dbType != null && dbType.equals("POSTGRESQL")) //No I18N
		{
			valueColumn.append(",2)"); //No I18N
		}
		else if(dbType != null && dbType.equals("MSSQL")) //No I18N
		{
			// The third ROUND argument, 0, rounds rather than truncates. The cast turns the result
			// into double precision.
			valueColumn.append(",2,0) as double precision)"); //No I18N
		}
		return valueColumn.toString();
	}
	
	/**
	 * Retrives the IfSpeedIn and IfSpeedOut from SnmpInterface table 
	 * @param moName
	 * @return List - index 0 - IfSpeedIn and index 1 - IfSpeedOut
	 */
	private List<Long> getInterfaceSpeed(String moName)
	{
		List<Long> speed = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String query = "Select IFSPEEDIN, IFSPEEDOUT FROM SnmpInterface WHERE NAME=?"; //No I18N
			stmt =  ConnectionPool.getInstance().getPreparedStatement(query);
			stmt.setString(1, moName);
			rs = stmt.executeQuery();
			// Only the first matching row is read. If no interface has this name, the list is
			// returned empty.
			if(rs.next())
			{
				speed.add(rs.getLong(1));
				speed.add(rs.getLong(2));
			}
					 
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfaceSpeed ", e); //No I18N
		}
		finally
		{
			try
			{
				if(rs != null){ rs.close();} 
				if(stmt != null){ stmt.close(); }
			}
			catch(Exception ee)
			{
				OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfaceSpeed->finally ",ee); //No I18N
			}
		}
		return speed;
	}


}
