/*
 * Serves diagnostic data for the server as HTTP API responses: polling and data collection rates,
 * per-device or per-monitor failure statistics, self-monitoring poll and threshold settings,
 * database, cache and system statistics, thread dumps and a support archive download. Each public
 * handler reads request parameters, gathers data from singleton utilities or from SQL run through
 * NmsUtil.relapi, and writes JSON through params.resp. The failure statistics path runs in a fixed
 * order: getCollectionTime finds the hourly collection times, updateExpectedPollStats creates one
 * row per device or monitor, the success and failure updates add into those rows through a shared
 * pollingStats map, and updateNotPolledStats derives the remainder. Several administrative
 * handlers first reject users who do not have all core modules enabled.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.fa.server.lc.FAFlowRate;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.sm.SelfMonitoringUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.server.util.SystemInfoUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.diagnostics.DataCollectionRate;
import com.calvodex.opmanager.server.diagnostics.GenerateThreadDump;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * API handler to provide diagnostics information of OpManager.
 * */
@SuppressWarnings (value= {"unchecked", "unused", "rawtypes"})
public class DiagnosticsApiHandler extends DefaultAPIHandler
{

	// Shared diagnostics helper, fetched once in the constructor and used for the data collection
	// row, rate and probe queries.
	public DiagnosticsApiUtil diagUtil;
	
	// Evaluated once when the handler is built. It selects the database-specific branches below:
	// Pgsql-only self-monitors, database statistics, and the query store and database details
	// handlers.
	private boolean isPgsqlDB = OpmCommonUtil.getInstance().isPgsqlDB();
	
	private SystemInfoUtil infoUtil;
	
	// Per-instance cache for getDatabaseStatistics, holding the "stats" result and a "lastUpdated"
	// time in milliseconds. It is empty until the first call.
	private Map databaseStatistics;
	
	private DataCollectionAudit dataCollectionAudit;
	
	private int monitorsByInstanceCount_top = 10;

	// The constructor fetches all of its helpers as singletons, so every handler method on one
	// instance works with the same utility objects and the same statistics cache.
	public DiagnosticsApiHandler()
	{
		diagUtil = DiagnosticsApiUtil.getInstance();
		infoUtil =  SystemInfoUtil.getInstance();
		databaseStatistics = new HashMap();
		dataCollectionAudit = DataCollectionAudit.getInstance();
	}

	/**
	 * <p>
	 * Retrieve the data collection row map between the given timeline
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * 
				Parameter : <br>
										fromTime - Mandatory, String<br>
										toTime - Mandatory, String<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	public void getDataCollectionRow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Both bounds are passed through as raw strings, with no parsing or null check here. The
		// resulting map goes into params.resp.prop, where getDataCollectionRowResponse reads it to
		// build the reply.
		String fromTime = request.getParameter("fromTime");
		String toTime = request.getParameter("toTime");
		params.resp.prop.put("DataCollectionRowMap",DiagnosticsApiUtil.getInstance().getDataCollectionRowMap(fromTime, toTime));
		params.resp.getDataCollectionRowResponse(params, request, response);
	}
	/**
	 * <p>
	 * delete single row or multiple row of data collection error based on the time and value
	 * </p>
	 *
	 * @param params
	 *            APIRequestParams object
	 *
	 * @param request
	 *            HttpServletRequest object
	 *
	 * @param response
	 *            HttpServletResponse object
	 *
				Parameter : <br>
										time - Mandatory, String<br>
										value - Mandatory, String<br>
	 * @throws Exception
	 * 		An Exception
	 * */
	public void deleteDataCollectionRow(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String time = request.getParameter("time");
		String value = request.getParameter("value");
		// The helper reports success as a boolean. It is turned into a localized message rather
		// than an error code, so the response has the same shape whether the delete worked or not.
		boolean isSuccess = diagUtil.deleteDataCollectionRowDetails(time, value);
		String message = isSuccess ? NmsUtil.GetString("webclient.diarep.rowdel.success") : NmsUtil.GetString("webclient.diarep.rowdel.failure");
		params.resp.prop.setProperty("operationStatus", message);
		params.resp.deleteDataCollectionRowResponse(params, request, response);		
	}
	/**
	 * <p>
	 * Data collection rate graph
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getDataCollectionRate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The helper works out the time window from the request and returns epoch milliseconds
		// under "startTime" and "endTime". They are wrapped as OpManagerTimeStamp so they print in
		// the form the SQL literals below expect.
		Map startAndEndTimeMap = (HashMap)diagUtil.getStartAndEndTime(params, request, response);
		long t1 = (Long)startAndEndTimeMap.get("startTime");
		long t2 = (Long)startAndEndTimeMap.get("endTime");
		Timestamp startTime = new OpManagerTimeStamp(t1);
		Timestamp endTime = new OpManagerTimeStamp(t2);
		List toRet = new ArrayList();
		Map map = null;
		
		// server role 1 is the central server
		if(NmsUtil.getServerRole() == 1)
		{
			map = diagUtil.getDataCollectionRateForCentral(request, startTime, endTime);
			
			params.resp.sendResponse(response, util.mapToJSON(map));
		}
		else
		{
			// Each entry becomes one chart series. "SNMP" and "ALL" widen to several stored
			// protocol values, so interface (INTF) counts appear in the SNMP, INTF and ALL series
			// at once.
			String protocols[] = {"ALL","SNMP","WMI","CLI","SPOLL","INTF","VIWMI","VIWebService","XenService"};

			for(String protocol : protocols)
			{
				String protocols1[] = {protocol};
				if(protocol.equals("SNMP"))
				{
					protocols1 = new String[]{"SNMP","SNMP_BULK","INTF"};
				}
				else if(protocol.equals("ALL"))
				{
					protocols1 = new String[]{"SNMP","SNMP_BULK","INTF","WMI","CLI","SPOLL","VIWMI","VIWebService","XenService"};
				}
				// A failed query makes getDataCollectionRateForProtocol return null. The series is
				// still added, with null data, so the list always holds one entry per protocol
				// name.
				Object data = getDataCollectionRateForProtocol(protocols1,startTime,endTime);
				map = new HashMap();
				map.put("yaxiscolumnorder",new int[]{0});
				map.put("seriesname",protocol);
				map.put("data",data);
				toRet.add(map);
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRate: respMap : "+toRet,4);

			// On non-central servers the reply is a JSON list of series maps. The central branch
			// above sends a single map instead.
			params.resp.sendResponse(response, util.listToJSON(toRet));
		}

	}
	/**
	 * 
	 * Internal method to fetch the poll rate data used by UI.
	 */
	public List fetchPollRateData(long startTimeInMillis, long endTimeInMillis) 
	{
		// Builds the actual-polls-per-second series for the UI, without an HTTP response. The
		// shape is one map per protocol, each with a list of [timeMillis, pollsPerSecond] pairs.
		Timestamp startTime = new OpManagerTimeStamp(startTimeInMillis);
		Timestamp endTime = new OpManagerTimeStamp(endTimeInMillis);
		String protocols[] = {"ALL","SNMP","WMI","CLI","SPOLL","INTF","VIWMI","XenService", "VIWebService","PrismAPI"};
		List data = new ArrayList();
		Map map = null;
		List list = null;
		try
		{
			for(String protocol : protocols)
			{
				// By default a series queries only its own protocol. SNMP widens to include
				// SNMP_BULK and INTF, ALL to the fixed list given here, and VIWMI to include
				// VIWebService.
				String protocols1[] = {protocol};
				if(protocol.equals("SNMP"))
				{
					protocols1 = new String[]{"SNMP","SNMP_BULK","INTF"};
				}
				else if(protocol.equals("ALL"))
				{
					protocols1 = new String[]{"SNMP","SNMP_BULK","INTF","WMI","SPOLL","CLI","VIWMI","XenService","PrismAPI"};
				}
				else if(protocol.equals("VIWMI")) {
					protocols1 = new String[] {"VIWMI", "VIWebService"};
				}
				list = getActualPollsRateForProtocol(protocols1,startTime,endTime);
				map = new HashMap();
				// Only the ALL series gets a localized name. Every other series is labelled with
				// its protocol string. Unlike getDataCollectionRate, yaxiscolumnorder here is a
				// plain 0 rather than a one-element array.
				String protocolDisplayName = protocol.equals("ALL") ? NmsUtil.GetString("widget.status.all") : protocol;
				map.put("yaxiscolumnorder",0);
				map.put("seriesname",protocolDisplayName);
				map.put("data",list);
				data.add(map);
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRate: data : "+data,4);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	@SuppressWarnings({"rawtypes" })
	private Object getDataCollectionRateForProtocol(String[] protocolArr,Timestamp startTime,Timestamp endTime)
	{
		ResultSet rs=null;
		try
		{
			// Builds the quoted IN list. For example {"SNMP","INTF"} gives 'SNMP','INTF', once the
			// trailing comma is removed. Every caller in this class passes at least one protocol.
			StringBuilder sb = new StringBuilder();
			for(String protocol : protocolArr)
			{
				sb.append("'").append(protocol).append("',");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));

			// Rows for the chosen protocols are summed per COLLECTIONTIME, both bounds inclusive,
			// and ordered by time, so each point in the chart is one collection interval across
			// all those protocols.
			String qry="select COLLECTIONTIME, SUM(EXPECTEDPOLLS) AS EXPECTEDPOLLS, SUM(SUCCESSCOUNT) AS"+
					" SUCCESSCOUNT, SUM(FAILURECOUNT) AS FAILURECOUNT, SUM(NOTPOLLEDCOUNT) AS NOTPOLLEDCOUNT from DataCollectionRate where PROTOCOL in ("+sb.toString()+") and COLLECTIONTIME >= '"+startTime+"'"+
					"  and COLLECTIONTIME <= '"+endTime+"' group by COLLECTIONTIME order by COLLECTIONTIME";

			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRateForProtocol: query to execute : "+qry,3);

			rs = NmsUtil.relapi.query(qry);
			Object obj = getDataCollectionRateData(rs);

			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getDataCollectionRateForProtocol : protocolList : "+obj,4);
			return obj;
		}
		catch(Exception ex)
		{
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception ex)
			{

			}
		}
		// Reached only after an exception. Callers then store null as the series data.
		return null;
	}
	@SuppressWarnings({"rawtypes","unchecked" })
	private Object getDataCollectionRateData(ResultSet rs) throws Exception
	{
		// Turns the grouped result set into four series, expected, success, failed and not polled,
		// in that fixed order. Each point is a [collectionTimeMillis, count] list.
		List<Map> data = new ArrayList<Map>();
		String seriesNames[] = {"Expected Polling Count", "Success Polling Count", "Failed Polling Count", "Not Polled Count"};
		String columns[] = {"EXPECTEDPOLLS", "SUCCESSCOUNT", "FAILURECOUNT","NOTPOLLEDCOUNT"};
		List[] list = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
		Map map = null;
		List list1 = null;

		// The series maps are created before reading rows and hold references to the lists in
		// list[]. Rows added later still show up in the returned maps, and an empty result gives
		// four series with empty data.
		for(int i=0; i < seriesNames.length; i++){
			map = new HashMap();
			map.put("yaxiscolumnorder",new int[]{0});
			map.put("seriesname",seriesNames[i]);
			map.put("data", list[i]);
			data.add(map);
		}
		while(rs.next())
		{
			// Each row gives one point to each of the four series, all at the same timestamp, with
			// the column read at the same index as its series name.
			Long collectionTime = rs.getTimestamp("COLLECTIONTIME").getTime();
			for(int i=0; i < columns.length; i++) {
				list1 = new ArrayList();
				list1.add(collectionTime);
				list1.add(rs.getInt(columns[i]));
				list[i].add(list1);
			}
		}
		return data;
	}
	
	/**
	 * 
	 * @param protocolArr, A list of protocols
	 * @param startTime, Timestamp start time
	 * @param endTime, Timestamp end time
	 * @return list of maps, graph data for the all the poll which are actualy performed. 
	 */
	private List getActualPollsRateForProtocol(String[] protocolArr,Timestamp startTime,Timestamp endTime)
	{
		// Stays empty, not null, on failure, so callers always get a list.
		List actualPollsList = new ArrayList();
		ResultSet rs=null;
		try
		{
			StringBuilder sb = new StringBuilder();
			for(String protocol : protocolArr)
			{
				sb.append("'").append(protocol).append("',");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));

			String qry="select COLLECTIONTIME, SUM(ACTUALPOLLS) AS ACTUALPOLLS from DataCollectionRate where PROTOCOL in ("+sb.toString()+") and COLLECTIONTIME >= '"+startTime+"'"+
					"  and COLLECTIONTIME <= '"+endTime+"' group by COLLECTIONTIME order by COLLECTIONTIME";

			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getActualPollsRateForProtocol: query to execute : "+qry,3);

			rs = NmsUtil.relapi.query(qry);
			// DataCollectionRate.getTimeInterval() is in milliseconds, so this is the length of
			// one collection interval in seconds.
			long periodInSeconds = DataCollectionRate.getTimeInterval()/1000;
			List list = null;
			while(rs.next())
			{
				Long collectionTime = rs.getTimestamp("COLLECTIONTIME").getTime();
				Integer actualPolls = rs.getInt("ACTUALPOLLS");
				list = new ArrayList();
				list.add(collectionTime);
				// Integer polls divided by long seconds gives a truncated long rate. With a 3600 s
				// interval, 7200 actual polls plot as 2 per second and 1800 polls plot as 0.
				list.add(actualPolls/periodInSeconds);
				actualPollsList.add(list);
			}

			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getActualPollsRateForProtocol: actualPollsList : "+actualPollsList,4);
			return actualPollsList;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}finally{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception ex)
			{

			}
		}
		return actualPollsList;
	}

	/**
	 * To get ncm backup rate
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getNCMBackupRate(Timestamp startTime,Timestamp endTime)
	{

		// Returns three series, expected, success and failure backup counts, each a list of
		// Object[]{timeMillis, count} built from the DataCollectionRate rows that
		// getNCMBackupRateDO selects.
		List<Map> ncmList = new ArrayList<Map>();

		List expRateList = new ArrayList();
		List successRateList = new ArrayList();
		List failureRateList = new ArrayList();
		// The keys are resource keys that are localized at the end. Because this is a HashMap, the
		// order of the returned series is not fixed.
		Map<String,List> backupRate = new HashMap<String,List>();
		backupRate.put("webclient.ExpectedBackupRate",expRateList);
		backupRate.put("webclient.SuccessBackupRate",successRateList);
		backupRate.put("webclient.FailureBackupRate",failureRateList);
		try
		{

			DataObject dataObj = diagUtil.getNCMBackupRateDO(startTime, endTime);
			// Each row adds one point to all three lists at once, so the three series always have
			// the same length and the same timestamps.
			Iterator<Row> ite = dataObj.getRows("DataCollectionRate");
			while(ite.hasNext())
			{
				Row row = ite.next();
				Long collectionTime = ((Timestamp)row.get("COLLECTIONTIME")).getTime();
				Integer expectedRate = (Integer)row.get("EXPECTEDPOLLS");
				Integer successRate = (Integer)row.get("SUCCESSCOUNT");
				Integer failureRate = (Integer)row.get("FAILURECOUNT");
				Object[] expecRate = new Object[2];
				expecRate[0] = collectionTime;
				expecRate[1] = expectedRate;
				expRateList.add(expecRate);

				Object[] succesRate = new Object[2];
				succesRate[0] = collectionTime;
				succesRate[1] = successRate;
				successRateList.add(succesRate);

				Object[] failRate = new Object[2];
				failRate[0] = collectionTime;
				failRate[1] = failureRate;
				failureRateList.add(failRate);
			}
		}
		catch(Exception ex)
		{
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
		// This runs even after an exception, so the caller still gets all three series, with
		// whatever points were read before the failure.
		for(Map.Entry<String,List> backupRateEntry : backupRate.entrySet())
		{
			Map ncmBackupRate = new HashMap();
			ncmBackupRate.put("yaxiscolumnorder",0);
			ncmBackupRate.put("seriesname",NmsUtil.GetString(backupRateEntry.getKey()));
			ncmBackupRate.put("data",backupRateEntry.getValue());
			ncmList.add(ncmBackupRate);
		}
		return ncmList;
	}

	/**
	 * To get FA flow rate
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getFAFlowRate(Timestamp startTime,Timestamp endTime)
	{
		// Returns two series, incoming and processed logs per second, built from the FAFlowRate
		// rows that getFAFlowRateDO selects for the range.
		List<Map> faFlowList = new ArrayList<Map>();
		Map<String,List> flowRate = new HashMap<String,List>();
		List expRateList = new ArrayList();
		List actualRateList = new ArrayList();
		flowRate.put("webclient.IncomingLogsPerSecond",expRateList);
		flowRate.put("webclient.ProcessedLogsPerSecond",actualRateList);
		try
		{
			DataObject dataObj = diagUtil.getFAFlowRateDO(startTime, endTime);
			// The stored rates are totals per FAFlowRate interval. Dividing by the interval in
			// seconds gives a per-second figure, truncated by integer division. For example, 6000
			// over a 60 s interval is 100.
			long periodInSeconds = FAFlowRate.getInstance().getTimeInterval()/1000;
			Iterator<Row> ite = dataObj.getRows("FAFlowRate");
			while(ite.hasNext())
			{
				Row row = ite.next();
				Long collectionTime = ((Timestamp)row.get("COLLECTIONTIME")).getTime();
				Integer expectedRate = (Integer)row.get("INCOMINGRATE");
				Integer actualRate = (Integer)row.get("PROCESSEDRATE");
				Object[] expRate = new Object[2];
				expRate[0] = collectionTime;
				// Integer divided by long gives a long, so the rate is truncated toward zero.
				expRate[1] = expectedRate/periodInSeconds;
				expRateList.add(expRate);
				Object[] actRate = new Object[2];
				actRate[0] = collectionTime;
				actRate[1] = actualRate/periodInSeconds;
				actualRateList.add(actRate);
			}
		}
		catch(Exception ex)
		{
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
		for(Map.Entry<String,List> flowRateEntry : flowRate.entrySet())
		{
			Map faFlowRate = new HashMap();
			faFlowRate.put("yaxiscolumnorder",0);
			faFlowRate.put("seriesname",NmsUtil.GetString(flowRateEntry.getKey()));
			faFlowRate.put("data",flowRateEntry.getValue());
			faFlowList.add(faFlowRate);
		}
		return faFlowList;
	}
	/**
	 * Update the self-monitoring polling and threshold details
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * 
				Parameter : <br>
										SystemCpuUtilization - Optional<br>
										JavaCpuUtilization - Optional<br>
										PgsqlCpuUtilization - Optional<br>
										DiskSpaceMonitor - Optional<br>
										DataCollection - Optional<br>
										DataArchiving - Optional<br>
										BCPFileCheck - Optional<br>
										BCPPasswordCheck - Optional<br>
										BCPVersionMismatch - Optional<br>
										BCPLogFull - Optional<br>
										BCPTimeout - Optional<br>
										BCPUnClassified - Optional<br>
										VWConnectionError - Optional<br>
										VWPasswordError - Optional<br>
				Each value is a JSON object with the fields isMonitorEnabled, pollInterval (in minutes),
				isThresholdEnabled, thrshVal and consecutiveTime.<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void updateSMSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Applies the posted self-monitoring settings in two places: it updates each matching
		// SM_POLL PolledData and its threshold, then stores every posted setting through
		// SelfMonitoringUtil and refreshes the cache in SystemPerformanceDetails.
		Long userId = APIUtil.getInstance().getUserId();	
		try
		{
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI"); 
			Map<String, PolledData> pdMap = new HashMap<String, PolledData>();
			Properties match = new Properties();
			match.setProperty("protocol", "SM_POLL");
			// All self-monitoring polls are loaded at once and indexed by name, so each posted
			// setting can find its PolledData without another lookup.
			Vector<PolledData> pdVector = pollAPI.getObjects("PolledData", match);
			for (PolledData pd : pdVector) {
				pdMap.put(pd.getName(), pd);
			}
			String pdNames[] = {"SystemCpuUtilization","JavaCpuUtilization","PgsqlCpuUtilization","DiskSpaceMonitor","DataCollection","DataArchiving","BCPFileCheck", "BCPPasswordCheck", "BCPVersionMismatch", "BCPLogFull","BCPTimeout","BCPUnClassified","VWConnectionError","VWPasswordError"};
			Map map = new HashMap();
			for(String pdName : pdNames)
			{
				// A name that is absent from the request is left unchanged. Only names whose
				// parameter is present are parsed and updated.
				String jsonVal = request.getParameter(pdName);
				if(jsonVal != null)
				{
					Properties pollDetails = util.JSONObjectToMap(new JSONObject(jsonVal));
					OpManagerLogger.DAIO_ERR.log("PollDetails for "+pdName+"="+pollDetails,1);	
					PolledData pd =pdMap.get(pdName);
					// A posted setting is saved to the configuration even when no PolledData with
					// that name exists. Only the poll and threshold update is skipped in that
					// case.
					map.put(pdName, pollDetails);
					if(pd != null) 
					{
						
						updatePDAndThreshold(request, pd, pollAPI, pollDetails);
					}
				}
				
			}
			// The stored configuration is updated first, then the in-memory cache is refreshed
			// from the DataObject it returns, so the cache follows what was saved.
			DataObject dataObj = SelfMonitoringUtil.getInstance().updateConfigurationDetails(map);
			SystemPerformanceDetails.getInstance().updateConfigurationCache(dataObj);
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.settings.sm.success")));
		}
		catch(Exception ex)
		{
			// Any failure, including bad JSON in one parameter, ends the whole request with the
			// generic error response. Settings that were applied earlier in the loop stay applied.
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
		}
	}
	/**
	 * Get the self-monitoring polling and threshold details
	 * @throws Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getSMSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// Builds one map per self-monitor name. Each holds thresVal, pollInterval in minutes,
			// consecTime, the enable, mail and notification flags, and, for BCP and VW monitors,
			// alertInterval in minutes.
			Map toRet = new HashMap();
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			Map<String, SMConfiguration> configDetailsMap = SelfMonitoringUtil.getInstance().getConfigurationDetails();
			String pdNames[] = {"SystemCpuUtilization","JavaCpuUtilization",
					"PgsqlCpuUtilization","DiskSpaceMonitor","DataCollection","DataArchiving",
					"BCPFileCheck","BCPPasswordCheck", "BCPVersionMismatch","BCPLogFull","BCPTimeout","BCPUnClassified","VWConnectionError","VWPasswordError"};
			for(String pdName : pdNames)
			{
				// Monitors that do not apply to this installation are left out. Pgsql monitors
				// appear only on a Pgsql database. BCP monitors other than BCPLogFull appear only
				// when the dbType system property equals MSSQL, ignoring case. VW monitors appear
				// only when VWServiceUtil.isVWDB() is true.
				if((!isPgsqlDB && pdName.contains("Pgsql")) || (!System.getProperty("dbType").equalsIgnoreCase("MSSQL") && pdName.contains("BCP") && !pdName.equals("BCPLogFull")) || (!VWServiceUtil.isVWDB() && pdName.contains("VW")))
				{
					continue;
				}
				SMConfiguration smDetails = configDetailsMap.get(pdName);
				Map<String, String> valueMap = new HashMap<String, String>();
				toRet.put(pdName, valueMap);
				Properties matchProps = new Properties();
				matchProps.setProperty("name", pdName);
				matchProps.setProperty("protocol", "SM_POLL");
				// Matching on both name and protocol normally returns at most one PolledData. If
				// none is found, the map gets no poll or threshold values, but it still gets the
				// configuration flags below.
				Vector polledDatas = pollAPI.getObjects("PolledData", matchProps);
				Iterator ite = polledDatas.iterator();
				while(ite.hasNext())
				{
					PolledData pd = (PolledData)ite.next();
					Vector thresholdNames = pd.getThresholdNames();
					Iterator itr = thresholdNames.iterator();
					while(itr.hasNext())
					{
						// Each threshold name on the poll is looked up. If there are several, the
						// value from the last one overwrites the earlier ones in valueMap.
						Properties threshProp = ThresholdSupport.getInstance().getThresholdObjectProps((String)itr.next());
						Integer thresVal = Integer.valueOf(threshProp.get("thresholdValue").toString());
						if(pdName.equals("DiskSpaceMonitor"))
						{
							// DiskSpaceMonitor thresholds are stored multiplied by 1024 in
							// updatePDAndThreshold, so the value is divided back here. A stored
							// 5120 is reported as 5.
							thresVal = thresVal/1024;
						}
						valueMap.put("thresVal", thresVal.toString());
					}
					// The poll period is stored in seconds and reported in whole minutes. A 300 s
					// period reads as 5.
					valueMap.put("pollInterval", String.valueOf(pd.getPeriod()/60));
					valueMap.put("consecTime", String.valueOf(pd.getFailureThreshold()));
				}
				valueMap.put("isMonitorEnabled", String.valueOf((smDetails.isEnabled())));
				valueMap.put("sendMail", String.valueOf(smDetails.isSendEmailEnabled()));
				valueMap.put("sendNotif", String.valueOf(smDetails.isNotificationEnabled()));
				if(pdName.contains("BCP") || pdName.contains("VW")){
					// The alert interval is held in milliseconds. Dividing by 60000 reports whole
					// minutes, so 1800000 reads as 30.
					valueMap.put("alertInterval", String.valueOf(smDetails.getAlertInterval()/new Long(60000)));
				}
			}
			OpManagerLogger.DAIO_ERR.log("SelfMonitoring :: getSMSettings : "+toRet,1);
			params.resp.sendResponse(response, util.mapToJSON(toRet));
		}
		catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}

	/*
	 * If monitorEnabled then update poll else disable poll
	 */
	@SuppressWarnings({ "rawtypes", "deprecation" })
	private void updatePDAndThreshold(HttpServletRequest request, PolledData pd,PollAPI pollAPI,Properties pollDetails)
	{
		try
		{
			// The values from pollDetails are cast straight to Boolean and Integer, so the JSON
			// must carry real booleans and numbers. A value that fails a cast is caught and logged
			// below, after any modifyPoll already done.
			Boolean isMonitorEnabled = (Boolean)pollDetails.get("isMonitorEnabled");
			if(!isMonitorEnabled)
			{
				// A disabled monitor is only deactivated and saved. Its threshold objects are left
				// as they are, and none of the other posted fields are applied.
				pd.setActive(false);
				pd.setOwnerName(null);
				pollAPI.modifyPoll(pd, true);
				return;
			}
			
			Integer pollInterval = (Integer)pollDetails.get("pollInterval");
			String pdName = pd.getName();
			// pollInterval arrives in minutes and PolledData stores seconds, so 5 becomes 300. The
			// poll is saved before any threshold work, so it keeps the new period even if the
			// threshold update fails.
			pd.setPeriod(pollInterval*60);
			pd.setActive(true);
			pd.setOwnerName(null);
			pollAPI.modifyPoll(pd, true);
			Boolean isThresholdEnabled = (Boolean)pollDetails.get("isThresholdEnabled");
			// With thresholds disabled, only the period and active flag change. Existing threshold
			// objects are not removed.
			if(!isThresholdEnabled)
			{
				//nothing to do
				return;
			}
			Properties pollProp = new Properties();
			pollProp.setProperty(GraphConstants.GRAPHNAME, pdName);
			pollProp.setProperty(GraphConstants.OID, pd.getOid());
			pollProp.setProperty(GraphConstants.TIMEINTERVAL, pollInterval.toString());
			// consecutiveTime becomes the failure threshold, and defaults to 1 when it is not
			// posted.
			if(pollDetails.get("consecutiveTime") == null)
			{
				pollProp.setProperty("FAILURETHRESHOLD","1");
			}
			else
			{
				pollProp.setProperty("FAILURETHRESHOLD", pollDetails.get("consecutiveTime").toString());
			}
			pollProp.setProperty(GraphConstants.GRAPHTYPENAME, "multiple");
			pollProp.setProperty(GraphConstants.THRESHOLDENABLED, "true");
			// DiskSpaceMonitor always reuses the fixed name DiskSpaceMonitor_Critical. The old
			// object is deleted from storage and from memory first, so the new association can
			// create it again.
			if(pdName.equals("DiskSpaceMonitor")){
				 pollProp.setProperty(GraphConstants.THRESHOLDNAME,"DiskSpaceMonitor_Critical");
			     ThresholdSupport.getInstance().deleteThresholdObject("DiskSpaceMonitor_Critical");
			     ThresholdSupport.getInstance().removeThresholdObjectFromMemory("DiskSpaceMonitor_Critical");
			}else{
			// Other monitors get a new threshold name taken from the current time in milliseconds.
			// The poll's first existing threshold is deleted from storage and memory before the
			// new one is attached.
			pollProp.setProperty(GraphConstants.THRESHOLDNAME, String.valueOf((System.currentTimeMillis())));
			String thresholdName = (String)pd.getThresholdNames().firstElement();
			if(thresholdName != null)
			{
				ThresholdSupport.getInstance().deleteThresholdObject(thresholdName);
				ThresholdSupport.getInstance().removeThresholdObjectFromMemory(thresholdName);
			}
			}
			// Starts from the default threshold properties for this monitor and overrides only the
			// threshold and rearm values.
			Properties thProp = SelfMonitoringUtil.getInstance().getDefaultThreshold(pd.getName());
			Integer thrshVal = (Integer)pollDetails.get("thrshVal"); 
			Integer rearmVal = null;
			// DiskSpaceMonitor scales the posted value by 1024 and sets the rearm 100 above it: 5
			// becomes 5120 with rearm 5220. Other monitors rearm below the threshold: 85 gives 75,
			// and 8 gives 7.
			if(pdName.equals("DiskSpaceMonitor"))
			{
				thrshVal = thrshVal*1024;
				rearmVal = thrshVal+100;
			}
			else
			{
				rearmVal = thrshVal > 10 ? (thrshVal-10) : (thrshVal-1);
			}
			thProp.setProperty("thresholdValue", thrshVal.toString());
			thProp.setProperty("rearmValue", rearmVal.toString());
			Set<Properties> thresholdSet = new HashSet<Properties>();
			thresholdSet.add(thProp);
			pollProp.put("thresholdSet", thresholdSet);
			Vector<Properties> v = new Vector<Properties>();
			v.add(pollProp);
			// The association edit is applied to the device named "localhost" with this single
			// poll property set and its one threshold.
			DataCollectionForDevice.getInstance().editAssociationsForDevice("localhost", v);
		}
		catch(Exception ex)
		{
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
	}
	
	/**
	 * <p>
	 * Get Device	wise/Monitor wise DataCollection failure details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * 
				Parameter : <br>
										category - Mandatory (device/monitor)<br>
										deviceName - Optional<br>
										monitorName - Optional<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	/*Get monitorVsExpectedCount,monitorVsNotPolledCount,monitorVsSuccessCount monitorVsFailureCount--1hour table
	 * 
	 */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getDataCollectionFailureStats(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Reports expected, success, failure and not-polled poll counts, grouped by device when
		// category is not "monitor", or by monitor name, device and protocol when it is. Only the
		// hourly collection intervals in the requested period are counted.
		List toRet = new ArrayList();
		Map period = infoUtil.getTimePeriod(request);
		long startTime = 0;
		long endTime = 0;
		// When no period can be derived from the request, both bounds stay 0. The range then
		// covers no collection times, and the no-data message is sent.
		if(!period.isEmpty())
		{
			startTime = (Long) period.get("startTime");
			endTime = (Long) period.get("endTime");
		}
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		// category is required. Any value other than exactly "monitor" selects the per-device
		// grouping.
		boolean categoriseByMonitor = request.getParameter("category").equals("monitor");
		String filterKey = "";
		String filterValue = "";
		String deviceName = request.getParameter("deviceName");
		if(deviceName != null && !deviceName.equalsIgnoreCase("All"))
		{
			filterKey = "pd.AGENT = ";
			filterValue = deviceName;
		}
		String monitorName = request.getParameter("monitorName");
		// When both deviceName and monitorName are given, the monitor filter overwrites the device
		// filter, because only one filterKey and value pair is kept.
		if(monitorName != null)
		{
			// For a value such as "x#CPU" only the part after the first '#' is used, here "CPU".
			if(monitorName.contains("#")){
				monitorName = monitorName.split("#")[1];
			}
			if(!monitorName.equalsIgnoreCase("All"))
			{
				filterKey = "pd.NAME = ";
				filterValue = monitorName;
			}
		}
		ArrayList<String> collectionTime = getCollectionTime(st,et);
		// Each collection time stands for one hour, so this is the covered span in seconds. Three
		// collection times give 10800, and zero means there is no data to report.
		long totalCollectionTime = (3600*collectionTime.size());
		if(totalCollectionTime > 0){
			HashMap pollingStats = new HashMap();
			// The order matters. The expected-count pass creates the rows and the pollingStats
			// index. The success and failure passes only add into rows that already exist. The
			// not-polled pass then clamps the counts and derives the remainder from all three.
			updateExpectedPollStats(pollingStats,totalCollectionTime,categoriseByMonitor,toRet,filterKey,filterValue);
			updateSuccessPollStats(pollingStats,categoriseByMonitor,st,et,filterKey,filterValue);
			updateFailurePollStats(pollingStats,categoriseByMonitor,st,et,filterKey,filterValue);
			updateNotPolledStats(pollingStats,toRet,categoriseByMonitor,getIPVsDeviceName());
			// The rows are ordered by their failureCount through infoUtil before being sent.
			infoUtil.sortListOfMaps_reverse(toRet,"failureCount",true);
			params.resp.sendResponse(response, util.listToJSON(toRet));
		}
		else{
			Map map = new HashMap();
			map.put("message",NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			params.resp.sendResponse(response, util.mapToJSON(map));
		}
	}
	
	private Map getIPVsDeviceName(){
		Map toRet = new HashMap();
		// Maps each polled agent to its managed object's display name, so updateNotPolledStats can
		// add a readable device name to each row.
		String qry = "select pd.AGENT,mo.DISPLAYNAME from PolledData pd inner join ManagedObject mo on mo.NAME = pd.AGENT group by pd.AGENT,mo.DISPLAYNAME;";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getIPVsDeviceName: query to execute : "+qry,4);
		try(ResultSet rs = NmsUtil.relapi.query(qry))
		{
			while(rs.next())
			{
				// Keys are lowercased, and updateNotPolledStats looks them up with a lowercased
				// agent, so the match ignores case.
				toRet.put(rs.getString(1).toLowerCase(), rs.getString(2));
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
		return toRet;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateSuccessPollStats(HashMap pollingStats, boolean categoriseByMonitor, Timestamp st, Timestamp et,String filterKey,String filterValue){
		// Success counts come from two sources, stored sample rows and raw interface counter rows.
		// Both statements add into the same successCount field.
		PreparedStatement[] query = new PreparedStatement[2];
		try
		{
			query[0] = getStatsTableQuery(categoriseByMonitor,st,et,filterKey,filterValue);
			query[1] = getIntfStatsTableQuery(categoriseByMonitor,st,et,filterKey,filterValue);
			updatePollingStats(pollingStats,query,categoriseByMonitor,"successCount");
		}
		catch (Exception e)
		{
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}finally {
			try {
				if(query[0]!=null) {
					query[0].close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				if(query[1]!=null) {
					query[1].close();
				}
				}catch(Exception e) {
				e.printStackTrace();
			}
		}    
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updateFailurePollStats(HashMap pollingStats,boolean categoriseByMonitor,Timestamp st,Timestamp et,String filterKey,String filterValue){
		PreparedStatement[] query = new PreparedStatement[2];
		try
		{
			// The failure logs are filtered on POLLTIME with timestamp literals for the same
			// collection hours, and the one condition string is shared by both failure queries.
			String condition = getCollectionTimeConditions(st, et,"POLLTIME",false);

			query[0] = getFailureStatsQuery(categoriseByMonitor, condition,st,et,filterKey,filterValue);
			query[1] = getIntfFailureStatsQuery(categoriseByMonitor, condition,st,et,filterKey,filterValue);
			updatePollingStats(pollingStats,query,categoriseByMonitor,"failureCount");
		}
		catch (Exception e)
		{
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
		finally{
			try {
				if(query[0]!=null) {
					query[0].close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				if(query[1]!=null) {
					query[1].close();
				}
				}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings({ "rawtypes","unchecked" })
	private void updatePollingStats(HashMap pollingStats,PreparedStatement[] query,boolean categoriseByMonitor, String toUpdate) {

		// Each statement is run and merged on its own. If a statement is null because it could not
		// be prepared, or if it fails, the exception is logged and the other statement still runs.
		for(int i = 0; i < query.length; i++){
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updatePollingStats: query to execute : "+query[i],4);
			try (ResultSet rs = query[i].executeQuery()){
				if(categoriseByMonitor){
					updatePollingStatsMonitorWise(pollingStats,rs,toUpdate);
				}
				else{
					updatePollingStatsDeviceWise(pollingStats,rs,toUpdate);
				}
			}
			catch (Exception e)
			{
				OpManagerLogger.DAIO_ERR.logException(e, 3);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updatePollingStatsDeviceWise(HashMap pollingStats, ResultSet rs,String toUpdate) throws SQLException
	{
		// Column 1 is the count and column 2 the agent. A count is added only to a device row
		// created by the expected-count pass. For example, a stored "5" plus 7 becomes "12".
		// Agents with no row are ignored.
		while(rs.next()){
			Integer successCount = rs.getInt(1);
			String name = rs.getString(2);
			if(pollingStats.containsKey(name)){
				HashMap<String,String> row = (HashMap<String, String>)pollingStats.get(name);
				row.put(toUpdate, String.valueOf(Integer.parseInt(row.get(toUpdate)) + successCount));
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updatePollingStatsMonitorWise(HashMap pollingStats, ResultSet rs,String toUpdate) throws SQLException
	{
		while(rs.next()){
			Integer successCount = rs.getInt(1);
			String name = rs.getString(2);
			String agent = rs.getString(3);
			String protocol = rs.getString(4);
			// The key must match the one built in the row-creating overload. For interface rows,
			// column 2 is the parent object, which matches the PARENTOBJ alias used in the
			// expected-count query.
			String key = name+","+agent+","+protocol;
			if(pollingStats.containsKey(key)){
				HashMap<String,String> row = (HashMap<String,String>)pollingStats.get(key);
				row.put(toUpdate, String.valueOf(Integer.parseInt(row.get(toUpdate)) + successCount));
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updateExpectedPollStats(HashMap pollingStats, long totalCollectionTime,boolean categoriseByMonitor,List toRet,String filterKey,String filterValue) {
		String qry = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// With per-monitor grouping, ordinary monitors are grouped by their own NAME.
			// Interface polls are grouped by PARENTOBJ, renamed to NAME, so all polls on one
			// interface roll up into a single row.
			if(categoriseByMonitor){
				StringBuilder sb = new StringBuilder();
				sb.append("select * from (")
				.append("select SUM(").append(totalCollectionTime).append("/PERIOD) as expectedcount,NAME,AGENT,PROTOCOL,POLICYNAME from PolledData pd where ")
				.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
				.append(" PROTOCOL not in ('SM_POLL','INTF') and ")
				.append(DataCollectionRate.getExcludeCondition())
				.append(" group by NAME,PROTOCOL,AGENT,POLICYNAME ").append("union all ")
				.append("select SUM(").append(totalCollectionTime).append("/PERIOD) as expectedcount,PARENTOBJ as NAME,AGENT,PROTOCOL,POLICYNAME from PolledData pd where ")
				.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
				.append(" PROTOCOL='INTF' and ")
				.append(DataCollectionRate.getExcludeCondition())
				.append(" group by PARENTOBJ,PROTOCOL,AGENT,POLICYNAME");
				// The union is wrapped in a derived table so the column order, count, NAME, AGENT,
				// PROTOCOL and POLICYNAME, is the same for both branches when the rows are read by
				// index.
				sb.append(") as temp;");
				qry = sb.toString();
				ps = NmsUtil.relapi.getPreparedStatement(qry);
				// With a filter, its value is bound to the placeholder of both union branches.
				if(!filterKey.equalsIgnoreCase("")){
					ps.setString(1,filterValue);
					ps.setString(2,filterValue);
				}
			}
			else{
				// The per-device query excludes only SM_POLL, so interface polls count toward
				// their agent's expected total here.
				qry = "select SUM("+totalCollectionTime+"/PERIOD) as expectedcount,AGENT from PolledData pd where PROTOCOL not in ('SM_POLL') and "+DataCollectionRate.getExcludeCondition()+(filterKey.equalsIgnoreCase("") ? "" : " and "+filterKey+"?")+" group by AGENT;";
				ps = NmsUtil.relapi.getPreparedStatement(qry);
				if(!filterKey.equalsIgnoreCase("")){
					ps.setString(1, filterValue);
				}
			}
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateExpectedPollStats: query to execute : "+qry,4);
			rs = ps.executeQuery();
			// Passing toRet, a List, selects the overloads that create new rows. The String
			// overloads used by the success and failure passes only add to rows that already
			// exist.
			if(categoriseByMonitor){
				updatePollingStatsMonitorWise(pollingStats,rs,toRet);
			}
			else{
				updatePollingStatsDeviceWise(pollingStats,rs,toRet);
			}
		}
		catch(Exception e){
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				if(ps!=null) {
					ps.close();
				}
				}catch(Exception e) {
				e.printStackTrace();
				}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updatePollingStatsMonitorWise(HashMap pollingStats, ResultSet rs,List toRet) throws SQLException
	{
		while(rs.next()){
			Integer expectedCount = rs.getInt(1);
			String name = rs.getString(2);
			String agent = rs.getString(3);
			String protocol = rs.getString(4);
			String policyName = rs.getString(5);
			// Counts are stored as strings and start at zero. The later passes parse them, add to
			// them and write them back.
			HashMap<String,String> row = new HashMap<String,String>();
			row.put("monitorName", name);
			row.put("deviceIP", agent);
			row.put("protocol", protocol);
			row.put("policyName",policyName);
			row.put("expectedCount", String.valueOf(expectedCount));
			row.put("successCount", String.valueOf(0));
			row.put("failureCount", String.valueOf(0));
			row.put("notPolledCount", String.valueOf(0));
			toRet.add(row);
			// The same row object goes into both toRet and pollingStats, so updates made through
			// the map show up in the list that is sent.
			pollingStats.put(name+","+agent+","+protocol, row);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void updatePollingStatsDeviceWise(HashMap pollingStats, ResultSet rs,List toRet) throws SQLException
	{
		// Column 1 is the expected count and column 2 the agent. Each agent gets one row.
		while(rs.next()){
			Integer expectedCount = rs.getInt(1);
			String agent = rs.getString(2);
			HashMap<String,String> row = new HashMap<String,String>();
			row.put("deviceIP", agent);
			row.put("expectedCount", String.valueOf(expectedCount));
			row.put("successCount", String.valueOf(0));
			row.put("failureCount", String.valueOf(0));
			row.put("notPolledCount", String.valueOf(0));
			toRet.add(row);
			pollingStats.put(agent, row);
		}
	}

	private PreparedStatement getStatsTableQuery(boolean categoriseByMonitor,Timestamp st,Timestamp et,String filterKey,String filterValue)
	{
		PreparedStatement ps = null;
		int setValuesCount = 0;
		StringBuilder sb = new StringBuilder();
		// Both numeric and string sample tables for the range are used, after infoUtil drops names
		// that do not exist as tables. Each remaining table gives one union branch.
		List<String> tableList = StatsDataDBUtil.getInstance().getStatsDataTables("STATSDATA", st.getTime(), et.getTime());
		List<String> list = StatsDataDBUtil.getInstance().getStatsDataTables("STRINGDATA", st.getTime(), et.getTime());

		tableList = infoUtil.checkAndGetExistingTables(tableList);
		list = infoUtil.checkAndGetExistingTables(list);
		tableList.addAll(list);

		String selectColumns;
		String groupColumns;

		if(categoriseByMonitor){
			// DISTINCT over time and poll id, plus the grouping columns, counts a sample at most
			// once per table branch before the outer count(*) groups them.
			selectColumns = "distinct st.TTIME,st.POLLID,pd.name,pd.AGENT,pd.PROTOCOL ";
			groupColumns = "temp.NAME,temp.AGENT,temp.PROTOCOL";
		}else{
			selectColumns = "distinct st.TTIME,st.POLLID,pd.AGENT ";
			groupColumns = "temp.AGENT";
		}
		// The sample tables use TTIME, so the collection-hour bounds are rendered as epoch
		// milliseconds rather than timestamps.
		String condition = getCollectionTimeConditions(st, et,"TTIME",true);
		sb.append("select count(*) as successcount,").append(groupColumns).append(" from (");
		for (String tableName : tableList)
		{
			// Each branch joins samples to their PolledData and applies the optional filter
			// placeholder, the collection-hour ranges, the SM_POLL exclusion and the shared
			// exclude condition.
			sb.append("select " + selectColumns + " from ").append(tableName).append(" st inner join ")
					.append("PolledData pd on pd.ID=st.POLLID where ")
					.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
					.append(" (").append(condition).append(")")
					.append(" and pd.PROTOCOL not in ('SM_POLL') and ")
					.append(DataCollectionRate.getExcludeCondition())
					.append(" union all ");
			setValuesCount++;
		}

		// Removes the trailing "union all" left by the loop and closes the derived table. An empty
		// table list has no such text, and lastIndexOf then returns -1.
		int index = sb.lastIndexOf("union all");
		sb.delete(index, index + "union all".length()).append(") as temp group by ");
		sb.append(groupColumns).append(";");
		try
		{
			ps = NmsUtil.relapi.getPreparedStatement(sb.toString());
			// With a filter, each per-table union branch holds one filter placeholder, so the
			// filter value is bound once per table.
			for(int i=0;!filterKey.equalsIgnoreCase("") && i<setValuesCount;i++){
				ps.setString(i+1, filterValue);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ps;
	}

	private PreparedStatement getIntfStatsTableQuery(boolean categoriseByMonitor,Timestamp st,Timestamp et,String filterKey,String filterValue)
	{
		PreparedStatement ps = null;
		int setValuesCount = 0;
		StringBuilder sb = new StringBuilder();
		// The handler returns table suffixes for IfHCRaw in the range. Each suffix is joined to
		// the IFHCRAW_ prefix below.
		List<String> tableList = DynamicTableHandler.getInstance().getTables("IfHCRaw", st.getTime(), et.getTime());

		String selectColumns;
		String groupColumns;

			if(categoriseByMonitor){
				selectColumns = "distinct ifhc.ID,ifhc.COLLECTIONTIME,m.NAME,pd.AGENT,pd.PROTOCOL";
				groupColumns = "temp.NAME,temp.AGENT,temp.PROTOCOL";
			}else{
				selectColumns = "distinct ifhc.ID,ifhc.COLLECTIONTIME,pd.AGENT";
				groupColumns = "temp.AGENT";
			}
			String condition = getCollectionTimeConditions(st, et,"COLLECTIONTIME",false);
			sb.append("select count(*) as successcount,").append(groupColumns).append(" from (");
			for (String suffix : tableList)
			{
				// Interface samples are keyed by managed object id. They are joined through
				// ManagedObject to the polls whose PARENTOBJ is that object, so they group under
				// the same name as the INTF branch of the expected query.
				sb.append("select " + selectColumns + " from ").append("IFHCRAW_").append(suffix).append(" ifhc inner join ")
						.append("ManagedObject m on m.MOID=ifhc.ID inner join ")
						.append("PolledData pd on pd.PARENTOBJ=m.NAME where ")
						.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
						.append(" (").append(condition).append(")")
						.append(" and pd.PROTOCOL not in ('SM_POLL') and ")
						.append(DataCollectionRate.getExcludeCondition())
						.append(" union all ");
				setValuesCount++;
			}

			int index = sb.lastIndexOf("union all");
			sb.delete(index, index + "union all".length()).append(") as temp group by ");
			sb.append(groupColumns);
			try
			{
				ps = NmsUtil.relapi.getPreparedStatement(sb.toString());
				for(int i=0;!filterKey.equalsIgnoreCase("") && i<setValuesCount;i++){
					ps.setString(i+1, filterValue);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return ps;
	}

	//Description :  Get intf data collection log table query to retrieve failure poll details
	private PreparedStatement getIntfFailureStatsQuery(boolean categoriseByMonitor, String condition,Timestamp st,Timestamp et,String filterKey,String filterValue)
	{
		PreparedStatement ps = null;
		int setValuesCount = 0;
		StringBuilder sb = new StringBuilder();
		// Uses the one-hour interface failure log tables that cover the requested range.
		List<String> tableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog", "onehour", st.getTime(),et.getTime());

		String selectColumns;
		String groupColumns;

			if(categoriseByMonitor){
				// In this union, grouping happens inside each branch and the outer select does not
				// aggregate. A device or monitor found in several tables therefore returns several
				// rows, and updatePollingStats adds each one into the same entry.
				selectColumns = "count(idc.MOID) as failurecount,pd.PARENTOBJ,pd.AGENT,pd.PROTOCOL";
				groupColumns = "pd.PARENTOBJ, pd.AGENT, pd.PROTOCOL";
			}else{
				selectColumns = "count(idc.MOID) as failurecount,pd.AGENT";
				groupColumns = "pd.AGENT";
			}
			sb.append("select * from (");
			for (String tableName : tableList)
			{
				sb.append("select " + selectColumns + " from ").append(tableName).append(" idc inner join ").append("ManagedObject m")
						.append(" on idc.MOID = m.MOID ")
						.append("inner join PolledData pd on m.NAME = pd.PARENTOBJ where ")
						.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
						.append(" (").append(condition).append(") and ")
						.append("pd.PROTOCOL not in ('SM_POLL') and ")
						.append(DataCollectionRate.getExcludeCondition())
						.append(" and not idc.ERRORCODE = 2 group by " + groupColumns).append(" union all ");
				setValuesCount++;
			}

			int index = sb.lastIndexOf("union all");
			sb.delete(index, index + "union all".length()).append(") as temp;");
			try
			{
				ps = NmsUtil.relapi.getPreparedStatement(sb.toString());
				for(int i=0;!filterKey.equalsIgnoreCase("") && i<setValuesCount;i++){
					ps.setString(i+1, filterValue);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return ps;
	}

	//Description : Get dc table query to retrive failure poll details
	private PreparedStatement getFailureStatsQuery(boolean categoriseByMonitor, String condition,Timestamp st,Timestamp et,String filterKey,String filterValue)
	{
		PreparedStatement ps = null;
		int setValuesCount = 0;
		StringBuilder sb = new StringBuilder();
		List<String> tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", "onehour", st.getTime(),et.getTime());

		String selectColumns;
		String groupColumns;

			if(categoriseByMonitor){
				selectColumns = "count(dc.POLLID) as failurecount,pd.NAME,pd.AGENT,pd.PROTOCOL";
				groupColumns = "pd.NAME,pd.AGENT,pd.PROTOCOL";
			}else{
				selectColumns = "count(dc.POLLID) as failurecount,pd.AGENT";
				groupColumns = "pd.AGENT";
			}
			sb.append("select * from (");
			for (String tableName : tableList)
			{
				// Only failure rows whose ERRORCODE is not 2 are counted, and only for polls whose
				// NAME equals their POLICYNAME.
				sb.append("select " + selectColumns + " from ").append(tableName).append(" dc inner join ")
						.append("PolledData pd on pd.ID=dc.pollid where ")
						.append(filterKey.equalsIgnoreCase("") ? "" : filterKey+"? and ")
						.append(" (").append(condition).append(") and ").append("pd.PROTOCOL not in ('SM_POLL') and ")
						.append(DataCollectionRate.getExcludeCondition()).append(" and not dc.ERRORCODE = 2 and pd.NAME=pd.POLICYNAME group by " + groupColumns).append(" union all ");
				setValuesCount++;
			}

			int index = sb.lastIndexOf("union all");
			sb.delete(index, index + "union all".length()).append(") as temp;");
			try
			{
				ps = NmsUtil.relapi.getPreparedStatement(sb.toString());
				for(int i=0;!filterKey.equalsIgnoreCase("") && i<setValuesCount;i++){
					ps.setString(i+1, filterValue);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		return ps;
	}
	
	private void updateNotPolledStats(Map pollingStats, List<HashMap> toRet, boolean categoriseByMonitor, Map<String,String> deviceNameVsIP) {
		// In the monitor view, every PolledData row is scanned, and the row of a matching name,
		// agent and protocol key gets its monitorName set from the query.
		if(categoriseByMonitor){
			String qry = "select NAME,AGENT,PROTOCOL from PolledData;";
			OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateNotPolledStats: query to execute : "+qry,4);
			try(ResultSet rs = NmsUtil.relapi.query(qry))
			{
				while(rs.next())
				{
					String name = rs.getString(1);
					String agent = rs.getString(2);
					String protocol = rs.getString(3);
					String key = name+","+agent+","+protocol;
					if(pollingStats.containsKey(key)){
						HashMap<String,String> row = (HashMap<String, String>)pollingStats.get(key);
						row.put("monitorName", rs.getString(1));
					}
				}
			}
			catch(Exception e)
			{
				OpManagerLogger.DAIO_ERR.logException(e, 3);
			}
		}
		// Works on each row in toRet, including rows that got no success or failure counts.
		for(HashMap<String,String> row : toRet){
			String agent = row.get("deviceIP");
			Integer expectedCount = Integer.parseInt(row.get("expectedCount"));
			Integer successCount = Integer.parseInt(row.get("successCount"));
			Integer failureCount = Integer.parseInt(row.get("failureCount"));

			// Success is capped at the expected count. For example, expected 12 and success 14
			// becomes success 12.
			if(successCount > expectedCount){
				OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: updateNotPolledStats: success polling "+successCount+" is greater than expected polling "+expectedCount+" for device "+agent,4);
				successCount = expectedCount;
				row.put("successCount", String.valueOf(successCount));
			}

			// Failures are capped at whatever expected polls are left after successes. With
			// expected 12, success 8 and failure 6, failure becomes 4.
			Integer temp = expectedCount - successCount;
			if(failureCount > temp) {
				failureCount = temp;
				row.put("failureCount", String.valueOf(failureCount));
			}

			// Not polled is the rest, and after the two caps it is never negative. Expected 12,
			// success 8 and failure 1 give 3.
			Integer notPolledCount = expectedCount- (successCount+failureCount);
			row.put("notPolledCount", String.valueOf(notPolledCount));
			// A device with no entry in the name map gets a null deviceName.
			row.put("deviceName", deviceNameVsIP.get(agent.toLowerCase()));
		}
	}

	private ArrayList getCollectionTime(Timestamp st, Timestamp et) {
		ArrayList toRet = new ArrayList();
		// Returns the distinct collection times, excluding NCM, in (st, et] with the start
		// exclusive and the end inclusive, sorted ascending as strings. If the query fails,
		// whatever was read before the failure is returned.
		String qry = "select distinct COLLECTIONTIME as time from DataCollectionRate where PROTOCOL!='NCM' and COLLECTIONTIME<='"+et+"' and COLLECTIONTIME>'"+st+"' order by COLLECTIONTIME asc;";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiHandler:: getCollectionTime: query to execute : "+qry,4);
		try(ResultSet rs = NmsUtil.relapi.query(qry))
		{
			while(rs.next())
			{
				toRet.add(rs.getString(1));
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
		return toRet;
	}
	
	// Builds an OR of ranges, one per run of consecutive hourly collection times, where each time
	// T covers (T minus one hour, T]. isMillisFormat selects epoch-millisecond bounds or timestamp
	// bounds. With no collection times, the result is an empty string.
	private String getCollectionTimeConditions(Timestamp st,Timestamp et,String column,boolean isMillisFormat) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> collectionTime = getCollectionTime(st,et);
		boolean endTimeDetected = true;
		// A range is opened at the first time of a run and closed when the next time is not 60 to
		// 69 minutes later. For times 10:00, 11:00 and 13:00 the result is (c>'9:00' and
		// c<='11:00') OR (c>'12:00' and c<='13:00').
		for(int i=0;i<collectionTime.size()-1; i++){
			long startTime = (infoUtil.convertDateToMillis(collectionTime.get(i)))-3600000;
			long endTime = (infoUtil.convertDateToMillis(collectionTime.get(i+1)))-3600000;
			int timeDiff = (int)((endTime - startTime)/60000);
			if(endTimeDetected) {
				sb.append("(").append(column).append(">'").append(isMillisFormat ? startTime : new Timestamp(startTime)).append("' and ");
				endTimeDetected = false;
			}
			// The gap counts as consecutive only when its whole hours equal 1 and the minutes left
			// over form a single digit, that is, 60 to 69 minutes. Any other gap closes the
			// current range at the hour of the earlier time.
			if(timeDiff/60 != 1 || !(String.valueOf(timeDiff%60).matches("[0-9]"))){
				sb.append(column).append("<='");
  	  		sb.append(isMillisFormat ? startTime+3600000 : new Timestamp(startTime+3600000));
  	  		sb.append("')").append(" OR ");
  	  		endTimeDetected = true;
			}
		}
		// The last time always closes the final range. If the loop left no range open, a new one
		// is opened one hour before it. In timestamp mode, the upper bound is the raw collection
		// time string.
		if(collectionTime.size() > 1){
			long startTime = (infoUtil.convertDateToMillis(collectionTime.get(collectionTime.size()-1))-3600000);
			if(endTimeDetected){
				sb.append("(").append(column).append(">'").append(isMillisFormat ? startTime : new Timestamp(startTime)).append("' and ");
			}
			long endTime = (infoUtil.convertDateToMillis(collectionTime.get(collectionTime.size()-1)));
			sb.append(column).append("<='").append(isMillisFormat ? endTime : collectionTime.get(collectionTime.size()-1)).append("')");
		}
		else if(collectionTime.size() == 1){
			long startTime = (infoUtil.convertDateToMillis(collectionTime.get(0))-3600000);
			sb.append("(").append(column).append(">'").append(isMillisFormat ? startTime : new Timestamp(startTime)).append("' and ");
			sb.append(column).append("<='");
			sb.append(isMillisFormat ? startTime+3600000 : new Timestamp(startTime+3600000));
			sb.append("')");
		}

		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getCollectionTimeConditions: condition : "+sb.toString(),4);
		return sb.toString();
	}
	
	/**
	 * <p>
	 * Get the load details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
		 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getLoadDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		params.resp.sendResponse(response, util.listToJSON(infoUtil.getLoadDetails()));
	}
	
	/**
	 * <p>
	 * Get the system overview
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
		 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getSystemOverview(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		params.resp.sendResponse(response, util.listToJSON(infoUtil.getOverview()));
	}
	
	/**
	 * <p>
	 * Get the hardware info of the system
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getHardwareInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		params.resp.sendResponse(response,util.listToJSON(infoUtil.getHardwareInfo()));
	}


	/**
	 * <p>
	 * Get the polled data info
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getPolledDataInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String qry = infoUtil.getQuery("PolledData");
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  getPolledDataInfo: query to execute : "+qry,4);
		params.resp.sendResponse(response,util.listToJSON(DBQueryUtil.getDataAsArrays(qry, true, false, false)));
	}

	/**
	 * <p>
	 * Get the real time graph association details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getRealTimeGraphAssociation(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String qry = infoUtil.getQuery("RealTimeWidgetStatistics");
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  getRealTimeGraphAssociation: query to execute : "+qry,4);
		params.resp.sendResponse(response,util.listToJSON(DBQueryUtil.getDataAsArrays(infoUtil.getRealTimeGraphAssociationQuery(), true, false, false))); 
	}
	
	/**
	 * <p>
	 * Get the count of widgets per dashboard
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getWidgetsPerDashBoard(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		params.resp.sendResponse(response,util.listToJSON(infoUtil.getWidgetsPerDashboard()));
	}
	
	/**
	 * <p>
	 * Get the current build number
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getCurrentBuildNumber(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String qry = "select CURRENT_BUILD_VERSION AS BuildNumber from BuildDetails;";
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getCurrentBuildNumber: query to execute : "+qry,4);
		Map toRet = new HashMap();
		// The build number comes from infoUtil as a string and is the only field in the reply.
		toRet.put("BuildNumber", infoUtil.getDataAsString(qry));
		params.resp.sendResponse(response,util.mapToJSON(toRet));
	}

	/**
	 * <p>
	 * Get the current running query details
	 * Note : The current user should have all the core modules enabled
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getActiveRunningQueries(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Administrative handlers share this check. Users without all core modules enabled get a
		// privilege error, and no query is run.
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		params.resp.sendResponse(response,util.listToJSON(infoUtil.getActiveRunningQueries()));
	}

	/**
	 * <p>
	 * Get Top 10 Devices With Monitor Count
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getTop10DevicesWithMonitorCount(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String qry = infoUtil.getQuery("Top10DevicesByMonitorCount");
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  Top10DevicesByMonitorCount: query to execute : "+qry,4);
		params.resp.sendResponse(response,util.listToJSON(DBQueryUtil.getDataAsArrays(qry, true, false, false)));
	}

	/**
	 * <p>
	 * Get Database Statistics of OpManager
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getDatabaseStatistics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		if(!isPgsqlDB)
		{
			Map toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
			params.resp.sendResponse(response,util.mapToJSON(toRet));
		}
		else
		{
			Map toRet = new HashMap();	
			String qry = infoUtil.getQuery("DatabaseStatistics");
			// The database size is read on every call. Only the statistics query is cached.
			String databaseSize = infoUtil.getPgsqlDatabaseSize();
			long currentTime=System.currentTimeMillis();
			// The statistics query is run again only when the cache is empty or at least 600000 ms
			// (10 minutes) old. A call 4 minutes after the last refresh returns the cached rows.
			if(databaseStatistics.isEmpty() || (currentTime-(Long)databaseStatistics.get("lastUpdated"))>=600000){
				OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getDatabaseStatistics: query to execute : "+qry,4);
				databaseStatistics.put("stats",DBQueryUtil.getDataAsArrays(qry, true, false, false));
				databaseStatistics.put("lastUpdated", currentTime);
			}
			toRet.put("databaseStats", databaseStatistics.get("stats"));
			toRet.put("databaseSize", databaseSize);
			params.resp.sendResponse(response,util.mapToJSON(toRet));
		}
		
	}

	/**
	 * <p>
	 * Get data collection rate stats
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getDataCollectionRateStats(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		params.resp.sendResponse(response,util.listToJSON(infoUtil.getDataCollectionStats(request)));
	}

	/**
	 * <p>
	 * Download OpManager Diagnostic Report ZIP
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void downloadSupportAnalysisData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		Map toRet = new HashMap();
		// Creates the archive and returns its path relative to PureUtils.rootDir. When the path is
		// null, nothing is written to the response.
		String fileRelPath = infoUtil.createZipOfSupportAnalysis(true);
		if(fileRelPath != null)
		{
			File file = new File(PureUtils.rootDir+fileRelPath);
			try (InputStream fis = new FileInputStream(file)) {
				try(ServletOutputStream os = response.getOutputStream()){
					response.setContentType("application/zip") ;
					// The response length is the archive size cast to int.
					response.setContentLength((int)file.length());
					response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() +"\"");
					byte[] bufferData = new byte[1024];
					int read=0;
					// The file is copied in 1024-byte chunks. Both streams are closed by
					// try-with-resources, even if a write fails.
					while((read = fis.read(bufferData))!= -1){
						os.write(bufferData, 0, read);
					}
					os.flush();
				}
			}
		}
	}

	/**
	 * <p>
	 * Get the JVM,OS and File system information
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getSystemInfoStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		params.resp.sendResponse(response,util.mapToJSON(infoUtil.getSystemInfoStatus()));
	}
	
	/**
	 * <p>
	 * Get monitor specific failure reason based on the from and to timeline
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
			Parameter : <br>
								time - Optional<br>
								deviceName - Mandatory <br>
								pollingObject - Mandatory <br>
								isIntf - Mandatory
	 * @throws Exception 
	 * 		An Exception 
	 * */
	public void getDataCollectionFailureReason(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		int setValuesCount = 0;
		// The period bounds both the log table selection and the POLLTIME range. With no period,
		// both are 0.
		Map period = infoUtil.getTimePeriod(request);
		String time=request.getParameter("time");
		long startTime=0,endTime=0;
		if(!period.isEmpty())
		{
			startTime = (Long) period.get("startTime");
			endTime = (Long) period.get("endTime");
		}
		Timestamp st = new Timestamp(startTime);
		Timestamp et = new Timestamp(endTime);
		String pollingObject = request.getParameter("pollingObject");
		String deviceName = request.getParameter("deviceName");
		String isIntf = request.getParameter("isIntf");
		// isIntf is required. Only "true", ignoring case, selects the interface log tables, where
		// the polling object is matched against the managed object name rather than the poll name.
		if(isIntf.equalsIgnoreCase("true"))
		{
			List<String> tableList = DataCollectionAudit.getInstance().getTableList("IntfDataCollectionLog", time, startTime, endTime);
			sb.append("select * from (");
			for (String tableName : tableList)
			{
				sb.append("select POLLTIME,FAILUREREASON from ")
				.append(tableName).append(" idc inner join ")
				.append("ManagedObject mo on mo.MOID=idc.MOID inner join ")
				.append("PolledData pd on pd.PARENTOBJ=mo.NAME where ")
				.append("POLLTIME<='").append(et).append("' and POLLTIME>='")
				.append(st).append("' and ").append("mo.Name=? and pd.AGENT=? union all ");
				setValuesCount++;
			}
		}
		else
		{
			List<String> tableList = DataCollectionAudit.getInstance().getTableList("DataCollectionLog", time, startTime, endTime);
			sb.append("select * from (");
			for (String tableName : tableList)
			{
				sb.append("select POLLTIME,FAILUREREASON from ").append(tableName).append(" dc inner join PolledData pd ")
				.append(" on  pd.ID = dc.POLLID where ")
				.append("POLLTIME<='").append(et).append("' and POLLTIME>='").append(st)
				.append("' and ").append(" pd.NAME=? and pd.AGENT=? union all ");
				setValuesCount++;
			}
		}
		int index = sb.lastIndexOf("union all");
		sb.delete(index, index+"union all".length()).append(") as temp;");
		OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getDataCollectionFailureReason: query to execute : "+sb.toString(),4);
		ResultSet rs = null;
		List toRet = new ArrayList();
		// The two placeholders are bound in order: first the polling object or interface name,
		// then the device agent. This pair is bound once for each union branch, one per log
		// table.
		try (PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(sb.toString())){
			for(int i=0;i<setValuesCount;i++){
				ps.setString(2*i+1, pollingObject);
				ps.setString(2*i+2, deviceName);
			}
			rs = ps.executeQuery();
			toRet = infoUtil.getDataAsArrayOfMaps(rs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally {
			try {
				if(rs!=null) {
					rs.close();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		params.resp.sendResponse(response, util.listToJSON(toRet));
	}

	/**
	 * <p>
	 * Get system, java and pgsql cpu utilization details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	public void getSystemCpuUtilization(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = infoUtil.getSystemPerformanceStats("SystemCpuUtilization,JavaCpuUtilization,PgsqlCpuUtilization", request);
		
		if( toRet == null ) {
			toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}
		String jsonData = util.mapToJSON(toRet);
		params.resp.sendResponse(response, jsonData);
	}

	/**
	 * <p>
	 * Get system, java and pgsql memory utilization details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	public void getSystemMemoryUtilization(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = infoUtil.getSystemPerformanceStats("SystemMemoryUtilization,JavaMemoryUtilization,PgsqlMemoryUtilization", request);
		if( toRet == null ) {
			toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}
		String jsonData = util.mapToJSON(toRet);
		params.resp.sendResponse(response, jsonData);
	}

	/**
	 * <p>
	 * Get NfA and FwA flow rate stats
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * 	Parameter :<br>
	 * 	    flowRateType should be NFA or FWA<br>
	 * 	    Sample GET URL : http://opmanager.example/api/v3/ane/system/diagnostics/getFlowRateStats?flowRateType=FWA&timeline=1Y.
	 * @throws Exception 
	 * 		An Exception 
	 * */
	public void getFlowRateStats(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String flowRateType = request.getParameter("flowRateType");
		Long userId = APIUtil.getInstance().getUserId();
		Map enabledModules = UserUtil.getInstance().getEnabledModules(userId);
		// NFA requires the enableNFAModule flag and FWA requires enableFWAModule. Any other
		// flowRateType passes this check, matches no case in the switch, and gets an empty map.
		if((flowRateType.equals("NFA") && !Boolean.valueOf(enabledModules.get("enableNFAModule").toString())) || (flowRateType.equals("FWA") && !Boolean.valueOf(enabledModules.get("enableFWAModule").toString())))
		{
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		Map toRet = new HashMap();
		Map period = infoUtil.getTimePeriod(request);
		StringBuilder sb =new StringBuilder();
		long startTime = 0,endTime = 0;
		if(!period.isEmpty())
		{
			startTime = (Long) period.get("startTime");
			endTime = (Long) period.get("endTime");
		}
		// FWA compares collectiontime with timestamp literals, while NFA compares TIME_FRAME with
		// raw epoch milliseconds. Both use a [start, end) range.
		switch(flowRateType)
		{
			case "FWA":
				sb.append("select collectiontime as time, INCOMINGRATE as incomingRate,PROCESSEDRATE as processedRate ")
				.append("from FaFlowRate where ").append("collectiontime <'").append(new Timestamp(endTime))
				.append("' and collectiontime >='").append(new Timestamp(startTime)).append("';");
				OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil::  getFlowRateStats: FWA : query to execute : "+sb.toString(),4);
				toRet.put("chartData", infoUtil.getFWAFlowRateDataAsArray(sb.toString()));
				break;
				
			case "NFA":
				// The NFA data is wrapped as a single series named "Flow Rate". The FWA chart data
				// is used as infoUtil returns it.
				sb.append("select TIME_FRAME as time, FLOW_COUNT as val ").append("from FlowRate where ")
				.append("TIME_FRAME <'").append(endTime).append("' and TIME_FRAME >='")
				.append(startTime).append("' order by TIME_FRAME;");
				OpManagerLogger.DAIO_ERR.log("DiagnosticsApiUtil:: getFlowRateStats: NFA : query to execute : "+sb.toString(),4);
				Map temp = new HashMap();
				temp.put("seriesname", "Flow Rate");
				temp.put("data", infoUtil.getNFAFlowRateDataAsArray(sb.toString()));
				toRet.put("chartData", temp);
				break;
		}
		
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * <p>
	 * Get hprof file list
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * 
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ("rawtypes")
	public void getHprofFileList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		List toRet = infoUtil.getHprofFileList();	
		// Sorting by CreatedTime is skipped for an empty list.
		if(!toRet.isEmpty()){
			infoUtil.sortListOfMaps_reverse(toRet,"CreatedTime",false);
		}
		params.resp.sendResponse(response, util.listToJSON(toRet));
	}
	
	/**
	 * <p>
	 * generate and get thread dumps 
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
				Parameter : <br>
								count - Mandatory <br>
								interval - Mandatory <br>
		Note : count i.e number of thread dumps need to be generated<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void generateAndGetThreadDumps(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		// count and interval are parsed as integers with no default. A missing or non-numeric
		// value throws NumberFormatException to the caller before any dump is taken.
		int count = Integer.parseInt(request.getParameter("count"));
		int interval = Integer.parseInt(request.getParameter("interval"));
		List files = GenerateThreadDump.getInstance().generate(count, interval);
		params.resp.sendResponse(response, util.listToJSON(files));
	}
	
	/**
	 * <p>
	 * get mssql database details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getMssqlServerAndDatabaseDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		List toRet;
		// On a Pgsql database the reply is a list holding one message map, not an empty list, so
		// the client always gets at least one entry.
		if(isPgsqlDB) {
			toRet = new ArrayList();
			Map data = new HashMap();
			data.put("message", NmsUtil.GetString("webclient.reports.healthreport.nodata"));
			toRet.add(data);
		} else {
			toRet = infoUtil.getMssqlDatabaseDetails();	
		}
		params.resp.sendResponse(response, util.listToJSON(toRet));
	}
	
	/**
	 * <p>
	 * get mssql most executed queries
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
				Parameter :<br>
								top - Mandatory <br>
		@throws Exception 
			An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getMostExecutedQueries(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		String top = request.getParameter("top");
		params.resp.sendResponse(response, util.listToJSON(infoUtil.getMostExecutedQueries(top)));
	}
	
	/**
	 * <p>
	 * enable or disable query store
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
				Parameter :<br>
								enable - Mandatory <br>
		Format Should be : <br>
				Eg : <br>
				enable=true/false<br>
		@throws Exception 
			An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void enableOrDisableQueryStore(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		Map toRet = new HashMap();
		if(isPgsqlDB || !infoUtil.isQSOptionAvailable()) {
			toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notavailable"));
		} else {
			String enableQS = request.getParameter("enable");
			
			// Any value other than "true", ignoring case, is treated as a disable request.
			if(enableQS.equalsIgnoreCase("true")) {
				if( infoUtil.enableQueryStore() ){
					toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.enabled"));
					toRet.put("enabled", true);
					toRet.put("enabledTime", infoUtil.queryStoreEnabledTime());
				} else {
					toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notenabled"));
					toRet.put("enabled", false);
				}
			} else {
				// Disabling is attempted only when the query store is enabled both in the database
				// server and in the product. Otherwise the reply says it cannot be disabled and
				// reports enabled as true.
				if( infoUtil.isQSEnabledInSqlServer() == true && infoUtil.isQSEnabledInProduct() == true) {
					if( infoUtil.disableQueryStore() ){
						toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.disabled"));	
						toRet.put("enabled", false);
					} else {
						toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notdisabled"));
						toRet.put("enabled", true);
					}
				} else {
					toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.cannotbedisabled"));
					toRet.put("enabled", true);
				}
			}
		}
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}
	
	/**
	 * <p>
	 * get query store status
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
		@throws Exception 
			An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getQueryStoreStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		Map toRet = new HashMap();
		if(isPgsqlDB || !infoUtil.isQSOptionAvailable()) {
			toRet.put("message", NmsUtil.GetString("webclient.systemPerformance.systemInfo.queryStore.notavailable"));
			toRet.put("enabled", false);
		} else {
	
			// The product flag is checked first and is the only case that reports enabledTime.
			// When only the database server has it on, enabled is true without a time.
			if( infoUtil.isQSEnabledInProduct()) {
				toRet.put("enabled", true);
				toRet.put("enabledTime", infoUtil.queryStoreEnabledTime());
			} else {
				if( infoUtil.isQSEnabledInSqlServer()) {
					toRet.put("enabled", true);
				} else {
					toRet.put("enabled", false);
				}
			}
		}
		
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}

	/**
	 * <p>
	 * Get mssql cpu details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getMssqlCpuUtilization(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = infoUtil.getSystemPerformanceStats("MssqlCpuUtilization", request);
		
		if( toRet == null ) {
			toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}
		String jsonData = util.mapToJSON(toRet);
		params.resp.sendResponse(response, jsonData);
	}

	/**
	 * <p>
	 * get mssql memory details
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getMssqlMemoryUtilization(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = infoUtil.getSystemPerformanceStats("MssqlMemoryUtilization", request);
		
		if( toRet == null ) {
			toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}
		String jsonData = util.mapToJSON(toRet);
		params.resp.sendResponse(response, jsonData);
	}
	
	/**
	 * <p>
	 * get top monitors by instance count 
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
				Parameter : <br>
								page - Optional (default 1)<br>
								rows - Optional (default 10), number of rows per page<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getTopMonitorsByInstanceCount(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = new HashMap();
		List data = new ArrayList();
		String page = request.getParameter("page");
		// page defaults to 1 and rows to 10 when they are missing or empty.
		page = page == null || page.isEmpty() ? "1" : page;
		String rows = request.getParameter("rows");
		rows = rows == null || rows.isEmpty() ? "10" : rows;
		
		List<Map.Entry> sortedMaps = new ArrayList<Map.Entry>();
		LinkedHashMap<Long,Integer> topMonitorVsInstanceCount = DataCollectionAudit.getInstance().getMonitorVsInstanceCount();
		sortedMaps = (List) infoUtil.sortMap_reverse(topMonitorVsInstanceCount,sortedMaps);
		String ids = new String();
		int totalRecords = sortedMaps.size();
		int range = Integer.parseInt(rows);
		// Pages are rounded up: 23 records at 10 rows give 2 full pages plus 1, so 3.
		int totalPages = (totalRecords/range) + ((totalRecords % range) == 0 ? 0 : 1);
		int pageNum = Integer.parseInt(page);
		// Page 3 of 23 records starts at index 20, and its end of 30 is clamped to 23. A page
		// beyond the last makes the start index pass the end, so no ids are collected.
		int frmIndex = (pageNum-1)*range;
		int endIndex = frmIndex+range;
		endIndex = endIndex > totalRecords ? totalRecords : endIndex;
		for(int count = frmIndex;count<endIndex;count++){
			Map.Entry<Long, Integer> entry = sortedMaps.get(count);
			ids+=entry.getKey()+",";
		}
		// With no ids on the requested page, an empty list is sent instead of the paged map.
		if(ids.isEmpty()) {
			params.resp.sendResponse(response, util.listToJSON(data));
			return;
		}
		// Removes the trailing comma, so the ids form the IN list of the query below.
		ids = ids.substring(0,ids.length()-1);
		String qry = "SELECT pd.ID,mo.DISPLAYNAME as AGENT,pd.POLICYNAME,gd.DISPLAYNAME,pd.NAME from GRAPHTOPOLLMAP gm INNER JOIN PolledData pd ON gm.POLLID=pd.ID INNER JOIN ManagedObject mo on mo.NAME = pd.AGENT INNER JOIN GRAPHDETAILS gd on gm.GRAPHID=gd.GRAPHID where pd.ID in ("+ids+");";

		HashMap<Long,HashMap> pd = new HashMap<Long,HashMap>();
		try(ResultSet rs = NmsUtil.relapi.query(qry))
		{
			while(rs.next())
			{
				HashMap map = new HashMap();
				long id = rs.getLong(1);
				map.put("device", rs.getString(2));
				String policyName = rs.getString(3);
				String monitorName = rs.getString(5);
				String displayName = rs.getString(4);
				// When a poll's name differs from its policy name, the name is appended to the
				// graph display name, so "Disk" with name "C" reads "Disk-C".
				if (!monitorName.equals(policyName)) {
					displayName = displayName+"-"+monitorName;
				}
				map.put("monitor", displayName);
				
				// The instance count comes from the audit map fetched above, not from the query.
				map.put("instanceCount", topMonitorVsInstanceCount.get(id));
				pd.put(id,map);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Walks the sorted page again, so rows come out in instance-count order regardless of the
		// order the query returned them.
		for(int count = frmIndex;count<endIndex;count++){
			Map.Entry<Long, Integer> entry = sortedMaps.get(count);
			data.add(pd.get(entry.getKey()));
		}
		toRet.put("page",pageNum);
		toRet.put("records",totalRecords);
		toRet.put("total",totalPages);
		toRet.put("rows",data);
		
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}
	
	/**
	 * <p>
	 * get cache statistics
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getCacheStatistics(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!UserUtil.getInstance().isAllCoreModulesEnabled(util.getUserId())){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
			return;
		}
		// A null result from the cache utility is replaced by the no-data message.
		Map toRet = ITOMCacheUtil.getInstance().getAllCacheStats();
		if(toRet == null)
		{
			toRet = new HashMap();		
			toRet.put("message", NmsUtil.GetString("webclient.reports.tags.noDataAvailable"));
		}
		params.resp.sendResponse(response, util.mapToJSON(toRet));
	}
	
	/**
	 * <p>
	 * get EE Data transferred stats
	 * </p> 
	 * 
	 * @param params 
	 * 		APIRequestParams object
	 * 
	 * @param request 
	 * 		HttpServletRequest object
	 * 
	 * @param response 
	 * 		HttpServletResponse object
	 * Parameter : 
	 * 	time - Mandatory<br> 
	 * 	probeName - Mandatory, 'All' for all the probes<br>
	 * @throws Exception 
	 * 		An Exception 
	 * */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	public void getEEDataTransferedStats(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map toRet = null;
		String probeName = request.getParameter("probeName");
		String time = request.getParameter("time");
		// Only the exact, case-sensitive value "All" selects statistics for every probe. Any other
		// value is treated as one probe name.
		if(probeName.equals("All"))
		{
			toRet = diagUtil.getProbeWiseDataCollectionStats(time);
		}
		else
		{
			toRet = diagUtil.getProbeVSModuleCount(time,probeName);
		}
		// A null or empty result sends the no-data message through generateResponse instead of a
		// JSON map.
		if(toRet==null||toRet.isEmpty())
		{
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.reports.tags.noDataAvailable")));
		}
		else
		{
			params.resp.sendResponse(response, util.mapToJSON(toRet));
		}
	}
}
