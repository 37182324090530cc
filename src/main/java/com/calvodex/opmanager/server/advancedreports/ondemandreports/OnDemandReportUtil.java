/*
 * Queues on-demand advanced report generation on a bounded thread pool and tracks each report's
 * progress in memory and in the status table. addReportToQueue records a report in the report
 * cache and queues it, and repeat requests are refused while the cached status is 0 or 1.
 * generateReport then runs the generator and records the outcome: 2 or 4 on success, 3 on failure.
 * Its finally block deletes the request row and the cache entry, so the report can be queued
 * again. Status pushes reach only the browser session and user stored in that cache entry. Startup
 * helpers clear request rows and mark unfinished reports as failed.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportData;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsDataStore;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

/**
 * Used as a lazily created single instance from getInstance; all caches below live on that
 * instance.
 */
public class OnDemandReportUtil {
	
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static OnDemandReportUtil util = null;
	
	/**
	 * Worker pool for OnDemandReportInitiator tasks submitted by addReportToQueue.
	 */
	protected ThreadPoolExecutor reportGenerationQueue = null;
	
	private ReportsLogger logger = new ReportsLogger(OnDemandReportUtil.class.getName());
	
	private OnDemandReportUtil()
	{
		//instantiate the queue
		reportGenerationQueue = new ITOMThreadPoolExecutor("ONDEMAND_REPORTS_QUEUE", 3,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>(4));
		// Tasks the executor cannot accept, for example when the 4-slot queue is full, go to this
		// handler instead of being run.
		reportGenerationQueue.setRejectedExecutionHandler(OnDemandReportRejectionHandler.getInstance());
	}
	
	/**
	 * Keyed by Scheduler.getName(), so removeScheduler finds only schedulers whose name follows
	 * its "ODReport_<reportId>_<requestId>" form.
	 */
	private Map<String,Scheduler> schedulerCache = new HashMap<>(); 
	private Map<Long,OnDemandScheduleCache> onDemandScheduleCacheMap = new HashMap<>(); //caching the schedule details per schedule id.
	/**
	 * Wrapped as a synchronized map; addReportToQueue also locks on it so its check-then-put
	 * happens as one step.
	 */
	private Map<Long,OnDemandReportsCache> reportCache = Collections.synchronizedMap(new HashMap<>()); //caching Reports which is being queued to generate. This is used to find whether an on demand report is being GENERATED or not.
	/**
	 * Filled by setReportIdForRequestId and read by getReportIdForRequestId, which falls back to
	 * -1.
	 */
	private Map<Long,Long> requestIdVsReportId = new HashMap<>();
	
	public void addIntoReportCache(long reportId,OnDemandReportsCache report){
		reportCache.put(reportId, report);
	}

	public OnDemandReportsCache getReportCache(long reportId){
		return reportCache.get(reportId);
	}
	
	/**
	 * Returns null both when no entry exists for the report and when the entry holds no session
	 * id.
	 */
	public String getSessionIdForReportId(long reportId){
		if(reportCache.containsKey(reportId)){
			return reportCache.get(reportId).getSessionId();
		}
		return null;
	}

	
	public static OnDemandReportUtil getInstance(){
		if(util == null){
			util = new OnDemandReportUtil();
		}
		return util;
	}
	
	
	/**
	 * Builds "year/month/day/" with the platform separator. Calendar months start at 0, hence the
	 * +1. Values are not zero-padded, so month index 2 becomes "3" and a single-digit day stays
	 * one digit. Returns null if building fails.
	 */
	public String getDateFolderPath(){
		String datePath = null;
		try{
			Calendar cal = Calendar.getInstance();
			datePath = String.valueOf(cal.get(Calendar.YEAR))+File.separatorChar+(cal.get(Calendar.MONTH)+1)+File.separatorChar+cal.get(Calendar.DAY_OF_MONTH)+File.separatorChar;
		}
		catch(Exception e){
			logger.warning("Exception in creating Date folder path for ONDEMAND REPORTS, Message : "+e.getMessage());
			logger.throwing(e);
		}
		return datePath;
	}
	
	
	public void addSchedulerToCache(Scheduler scheduler){
		String name = scheduler.getName();
		schedulerCache.put(name,scheduler);
	}
	
	public boolean removeScheduler(long reportId,long requestId){
		boolean status = false;
			// For reportId 12 and requestId 7 the lookup key is "ODReport_12_7".
			String name = "ODReport_"+reportId+"_"+requestId;
			Scheduler scheduler = schedulerCache.get(name);
			if(scheduler != null){
				// Cleanup runs only after a successful stop. The method returns false when no
				// scheduler is cached under the name, when stopping fails, or when cleanup fails.
				status = scheduler.stopThis();
				logger.info("Remove Scheduler:: Stop Status for reportId and requestId : "+reportId+" - "+requestId+" is : "+status);
				if(status){
					status = scheduler.cleanUp();
					logger.info("Remove Scheduler:: Cleanup Status for reportId and requestId : "+reportId+" : "+requestId+" is : "+status);
				}
			}
		return status;
	}
	
	
	/**
	 * Inserts or updates the single status row for a report. It reads any existing row, changes it
	 * in place or adds a new one, and one DataAccess.update writes the change in either case.
	 */
	public void addReportStatus(long reportId,long reportStatus,long generatedTime) throws Exception{
		SelectQuery query = new SelectQueryImpl(new Table(ProbeRequestConstants.REPORTTOSTATUS_TABLE));
		query.addSelectColumn(new Column(ProbeRequestConstants.REPORTTOSTATUS_TABLE,"*"));
		query.setCriteria(new Criteria(new Column(ProbeRequestConstants.REPORTTOSTATUS_TABLE, "REPORTID"),reportId,QueryConstants.EQUAL));
		DataObject dataObject = DataAccess.get(query); 
		Row reportStatusRow = dataObject.getRow(ProbeRequestConstants.REPORTTOSTATUS_TABLE);
		if(reportStatusRow != null){
			reportStatusRow.set("STATUSCODE",reportStatus);
			reportStatusRow.set("GENERATEDTIME",generatedTime);
			dataObject.updateRow(reportStatusRow);
		}
		else{
			Row statusRow = new Row(ProbeRequestConstants.REPORTTOSTATUS_TABLE);
			statusRow.set("REPORTID", reportId);
			statusRow.set("STATUSCODE", reportStatus);
			statusRow.set("GENERATEDTIME", generatedTime);
			dataObject.addRow(statusRow);
		}
		// Persists whichever change was made above, the updated existing row or the newly added
		// row.
		DataAccess.update(dataObject);
	}
	
	/**
	 * Checks if the report parameters are for an OnDemand Report
	 */
	public boolean isOnDemandRequest(CustomReportParams customReportParams){
		boolean isOnDemand = false;
		// Both values are read through toString(), so they may arrive as strings or as parsed
		// objects.
		JSONObject selectedColumns = new JSONObject(customReportParams.advancedReportsData.get("selectedColumns").toString());
		Integer moduleId = Integer.parseInt(customReportParams.advancedReportsData.get("moduleId").toString());
		// Only module ids below 5 qualify, and only when the selected columns include key "1000"
		// or "1001".
		if(moduleId < 5 && (selectedColumns.has("1000") || selectedColumns.has("1001"))){
			isOnDemand = true;
		}
		return isOnDemand;
	}
	
	/**
	 * Loads the saved report definition by the "reportId" in the schedule properties, fills a
	 * fresh CustomReportParams from it, and queues it with generation type 3.
	 */
	public int addReportToQueueForSchedule(Map scheduleProps) throws Exception{
			CustomReportParams cusParams = new CustomReportParams();
			Long reportID = Long.parseLong(scheduleProps.get("reportId").toString());
			DataObject obj = CustomReportUtil.getInstance().getCustomReportDetails(reportID);
			CustomReportUtil.getInstance().getcustomReportParams(cusParams,obj);
			return addReportToQueue(cusParams,3,scheduleProps);
	}
	
	/**
	 * Adds the report to the OnDemand report generation queue
	 */
	public int addReportToQueue(CustomReportParams customReportParams,int generationType,Map scheduleProps) throws Exception{
		return addReportToQueue(customReportParams, generationType, scheduleProps, null, -1);
	}

	public int addReportToQueue(CustomReportParams customReportParams,int generationType, String sessionId, long userId) throws Exception{
		return addReportToQueue(customReportParams, generationType, null, sessionId, userId);
	}

	/**
	 * Returns -1 when the report was queued. If the report is already cached with status 0 or 1,
	 * it queues nothing and returns that entry's generation type so the caller knows who started
	 * it. On any exception the cache entry is removed, status 3 is stored and the exception is
	 * rethrown.
	 */
	public int addReportToQueue(CustomReportParams customReportParams,int generationType,Map scheduleProps, String sessionId, long userId) throws Exception{
		long reportId = Long.parseLong(customReportParams.reportID);
		try{
			OnDemandReportsCache reportData;
			// Holding the map's lock makes the busy check and the put one step, so two callers
			// cannot both queue the same reportId.
			synchronized(reportCache){
			OnDemandReportsCache onDemandReportsCache = reportCache.get(reportId);
			if(onDemandReportsCache != null && (onDemandReportsCache.getReportStatus() == 1L || onDemandReportsCache.getReportStatus() == 0L)){
				//report is being processed currently.
				return onDemandReportsCache.getGenerationType(); 
			}
				// A cached entry with any other status, or none at all, is replaced by a new entry
				// created with status value 0L.
				reportData = new OnDemandReportsCache(reportId, generationType,sessionId,0L);
				if(scheduleProps != null && !scheduleProps.isEmpty()) {
					reportData.setScheduleProps(scheduleProps);
					// When schedule properties are non-empty they must contain "REPORTFORMAT",
					// whose string becomes the view type.
					reportData.setViewType(scheduleProps.get("REPORTFORMAT").toString());
				}
				if(userId != -1) {
					reportData.setUserId(userId);
				}
			reportCache.put(reportId, reportData);
			}
			// Status 0 is written to the table before the task is queued, so the UI and the
			// stale-report check see the report as pending.
			addReportStatus(reportId, 0L, System.currentTimeMillis());
			if(generationType == 1){ //User has requested for the Report from AdvancedReports UI, so need to send the status to UI also.
				sendReportStatusToUI(0L, reportId);
				// For UI requests the format comes from the request data, defaulting to "XLS", and
				// overrides any format set from schedule properties.
				Object reportFormat = customReportParams.advancedReportsData.get("reportFormat");
				if(reportFormat == null){
					reportFormat = "XLS";
				}
				reportData.setViewType(reportFormat.toString());
			}
			OnDemandReportInitiator reportGenerator = new OnDemandReportInitiator(customReportParams);
			// The initiator task runs on the pool; this method returns without waiting for
			// generation to finish.
			reportGenerationQueue.execute(reportGenerator);
			return -1;
		}
		catch(Exception e){
			deleteFromCache(reportId);
			addReportStatus(reportId, 3L, System.currentTimeMillis());
			logger.warning("OnDemand Report Generation Failed. Message : "+e.getMessage());
			logger.throwing(e);
			throw e;
		}
	}
	
	
	
	/**
	 *  This Method initiates the Report Generation.
	 * @param reportId
	 * @param requestId
	 * @throws Exception
	 */
	public void generateReport(long reportId,long requestId) throws Exception{
		// Reads the cache entry that addReportToQueue stored; its partial flag, generation type
		// and session are used below.
		OnDemandReportsCache reportsCache = reportCache.get(reportId);
		try{
				OnDemandReportGenerator repGen = new OnDemandReportGenerator(reportId, requestId);
				boolean status = repGen.generateODReport();
				if(status ){
					// Success stores 2, or 4 when the cache entry says only part of the report was
					// generated. Only UI-started reports (type 1) are pushed to the browser.
					long repFinalStatus = 2L;
					if(reportsCache.isPartiallyGenerated()){
						repFinalStatus = 4L;
					}
					addReportStatus(reportId, repFinalStatus, System.currentTimeMillis());
					if(reportsCache.getGenerationType() == 1){
						sendReportStatusToUI(repFinalStatus, reportId);
					}
				}
				else{
					// A false result and an exception both store status 3 and push it to the UI
					// whatever the generation type.
					getInstance().addReportStatus(reportId, 3L, System.currentTimeMillis());
					sendReportStatusToUI(3L,reportId);
				}
		}
		catch(Exception e){
			logger.warning("Exception while generating OnDemandReport , Message "+e.getMessage());
			logger.throwing(e);
			getInstance().addReportStatus(reportId, 3L, System.currentTimeMillis());
			sendReportStatusToUI(3L,reportId);
		}
		finally{
			// Runs on every outcome. The request row is deleted and the cache entry removed, so a
			// later addReportToQueue for this report is accepted.
			cleanUpRequest(requestId);
			deleteFromCache(reportId);
		}
	}
 
	/**
	 * Deletes the request row with this id. Errors are logged and not thrown, so the cache removal
	 * in generateReport's finally still runs.
	 */
	protected void cleanUpRequest(long requestId){
		try{
			logger.info("Cleaning Up Request for request Id "+requestId);
			DeleteQuery deleteQuery = new DeleteQueryImpl(ProbeRequestConstants.REQUESTID_TABLE);
			deleteQuery.setCriteria(new Criteria(new Column(ProbeRequestConstants.REQUESTID_TABLE,"REQUESTID"), requestId, QueryConstants.EQUAL));
			DataAccess.delete(deleteQuery);
		}
		catch(Exception e){
			logger.warning("Exception in cleanUpRequest , Message "+e.getMessage());
			logger.throwing(e);
		}
	}

	/**
	 * Records a generated file and its owning user only when the file's canonical path lies under
	 * the report's own directory. Returns true only when both rows were added; any exception is
	 * logged and gives false.
	 */
	public boolean addFileMetaDataToDB(long reportId,File file,long userId) throws Exception{
		//check directory traversal here
		boolean status = false;
		try{
			File directory = new File(AdvReportsConstants.ODREPORT_PARENT_DIRECTORY+reportId);
			// Canonical paths resolve ".." and links before the prefix comparison below.
			String dirPath = directory.getCanonicalPath();
			String canonicalPath = file.getCanonicalPath();
			if(canonicalPath.startsWith(dirPath))
         	{
				dirPath = dirPath.replace(File.separatorChar, '/');
				canonicalPath = canonicalPath.replace(File.separatorChar, '/');
				// Separators are made uniform first so the directory prefix can be split off. With
				// directory "/base/12" and file "/base/12/a/b/r.xls" the stored path is
				// "a/b/r.xls".
				String odReportFilePath = canonicalPath.split(Pattern.quote(dirPath+"/"))[1];
				DataObject dObj = new WritableDataObject();
				Row advRepFileRow = new Row(AdvReportsConstants.ON_DEMAND_REPORTS_FILES_TABLE);
				advRepFileRow.set("REPORTID", reportId);
				advRepFileRow.set("GENERATEDTIME", System.currentTimeMillis());
				advRepFileRow.set("REPORTTYPE", CustomReportUtil.advReportType);
				advRepFileRow.set("FILEPATH", odReportFilePath);
				dObj.addRow(advRepFileRow);
				// The ID is read from the file row after it joins the DataObject, so the user
				// mapping row can refer to it; both rows are written by the single DataAccess.add.
				Object fileId = advRepFileRow.get("ID");
				Row userMappingRow = new Row(AdvReportsConstants.ON_DEMAND_REPORTS_USER_TABLE);
				userMappingRow.set("USERID", userId);
				userMappingRow.set("FILEID", fileId);
				dObj.addRow(userMappingRow);
				DataAccess.add(dObj);
				status = true;
         	}
			else {
				logger.warning("Not Adding the file into GENERATEDREPORTFILES as LFI is detected, File Path : "+canonicalPath);
			}
		}
		catch(Exception e){
			logger.warning("Exception in addFileMetaDataToDB , Message "+e.getMessage());
			logger.throwing(e);
		}
		return status;
	}
	

	
	/**
	 * Pushes {"updateAdvRepStatus": {reportId, statusCode, Status}} to open push sessions. Status
	 * is the localized text looked up from the status code, so every code passed in needs an entry
	 * in STATUSCODEVSSTATUS.
	 */
	public void sendReportStatusToUI(long reportStatus,long reportId) throws Exception{
		Map jsonObject = new HashMap();
		Map data = new HashMap();
		data.put("reportId", reportId);
		data.put("statusCode", reportStatus);
		data.put("Status",NmsUtil.GetString(ProbeRequestConstants.STATUSCODEVSSTATUS.get(reportStatus).toString()));
		jsonObject.put("updateAdvRepStatus",data);
		// A session receives the message only if its HTTP session id equals the one stored for the
		// report, its "userId" attribute equals the cached user id as a String, and that user may
		// export advanced reports.
		for(Object obj : PNSProvider.getAllSessions().values()){
			HttpSession httpSession	= (HttpSession)((Session)obj).getUserProperties().get("httpSession");
			String  sessionId =		httpSession.getId();
			OnDemandReportsCache reportsCache = getReportCache(reportId);
			String sessionIdForReportId = reportsCache.getSessionId();
			Object sessionUserId = httpSession.getAttribute("userId");
			if(sessionIdForReportId != null && sessionIdForReportId.equals(sessionId)){
				Long userId = reportsCache.getUserId();
				// String.equals against the attribute matches only when the attribute is stored as
				// a String; a numeric attribute never matches.
				if(userId.toString().equals(sessionUserId) && ReportDataUtil.getInstance().checkUserPermissionForAdvReportExport(userId)){
					PNSProvider.sendToSession((Session)obj, APIUtil.getInstance().mapToJSON(jsonObject));
				}
			}
		}
	}
	
	
	public void sendProbeDownMessageToUI(long reportId,List<String> probeNames) throws Exception{
		sendProbeDownMessageToUI(reportId, probeNames,null);
	}

	
	/**
	 * Pushes a probe-down notice for the report to the same session and user that
	 * sendReportStatusToUI would reach. A non-null message is sent as given; otherwise one is
	 * built from the probe names and the report name.
	 */
	public void sendProbeDownMessageToUI(long reportId,List<String> probeNames,String message) throws Exception{
		Map jsonObject = new HashMap();
		Map data = new HashMap();
		data.put("reportId", reportId);
		ReportData reportsData = ReportsDataStore.getInstance().getReportsData(Long.valueOf(reportId));
		String reportName = reportsData.reportName;
		if(message == null){
			StringBuffer allProbeNames = new StringBuffer();
			for( String eachProbe : probeNames ) {
				allProbeNames.append(eachProbe);
				allProbeNames.append(",");
			}
			// The last character of the buffer, the trailing comma, is removed: names ["P1","P2"]
			// become "P1,P2," and then "P1,P2".
			message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probesDownMessage"), allProbeNames.replace(allProbeNames.length()-1, allProbeNames.length(), "").toString(), reportName);
		}
		data.put("Message",message);
		jsonObject.put("addProbeDownMessage",data);
		for(Object obj : PNSProvider.getAllSessions().values()){
			HttpSession httpSession	= (HttpSession)((Session)obj).getUserProperties().get("httpSession");
			String  sessionId =		httpSession.getId();
			OnDemandReportsCache reportsCache = getReportCache(reportId);
			String sessionIdForReportId = reportsCache.getSessionId();
			if(sessionIdForReportId != null && sessionIdForReportId.equals(sessionId)){
				Long userId = reportsCache.getUserId();
				if(userId.toString().equals(httpSession.getAttribute("userId")) && ReportDataUtil.getInstance().checkUserPermissionForAdvReportExport(userId)){
					PNSProvider.sendToSession((Session)obj, APIUtil.getInstance().mapToJSON(jsonObject));
				}
			}
		}
	}
	
	
	
	/**
	 * Returns the display names of probes linked to this request whose ENDTIME is still -1, which
	 * is how this query marks probes that have not finished. The list is empty when every probe
	 * has an end time.
	 */
	public List<String> probesYetToRespond(long requestId) throws Exception{
			List<String> probes = new ArrayList<String>();
			SelectQuery query = new SelectQueryImpl(new Table(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE));
			query.addSelectColumn(new Column(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE, "*"));
			Join reqJoin  = new Join(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE, ProbeRequestConstants.REQUESTTOPROBEMAPPING_TABLE, new Criteria(new Column(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE, "PROBEREQUESTID"), new Column(ProbeRequestConstants.REQUESTTOPROBEMAPPING_TABLE, "PROBEREQUESTID"), QueryConstants.EQUAL),Join.INNER_JOIN);
			query.addJoin(reqJoin);
			Criteria criteria = new Criteria(new Column(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE, "ENDTIME"), -1, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column(ProbeRequestConstants.REQUESTTOPROBEMAPPING_TABLE, "REQUESTID"), requestId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query); 
			Iterator rows = dataObject.getRows(ProbeRequestConstants.PROBEREQUESTDETAILS_TABLE);
			while(rows.hasNext()){
				Row eachProbe = (Row) rows.next();
				// PROBEID is read through toString(), so any stored numeric type parses the same
				// way.
				long probeId = Long.parseLong(eachProbe.get("PROBEID").toString());
				String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(probeId);
				probes.add(probeDisplayName);
			}
			return probes;
	}
	
	
	public void deleteFromCache(long reportId){
		reportCache.remove(reportId);
	}
	
	public void addIntoScheduleReportCache(long scheduleId,List<String> reportNames, ScheduleReports scheduleReports, String scheduleReportFormat, boolean isAPMAdvancedReportPresent) throws Exception {
		addIntoScheduleReportCache(scheduleId, reportNames, null, scheduleReports, scheduleReportFormat, isAPMAdvancedReportPresent);
	}
	
	/**
	 * Stores a fresh schedule cache entry, replacing any earlier one for the same schedule id. A
	 * non-null workbook must be an XSSFWorkbook, because it is cast before being wrapped for
	 * streaming and the cache is flagged for XLS merging.
	 */
	public void addIntoScheduleReportCache(long scheduleId, List<String> reportNames, Workbook wb, ScheduleReports scheduleReports, String scheduleReportFormat, boolean isAPMAdvancedReportPresent) throws Exception {
		if(onDemandScheduleCacheMap.get(scheduleId) != null ){
			logger.info("Schedule Cache already exists for this Schedule, Hence replacing the cache with new cache");
		}
		OnDemandScheduleCache cache = new OnDemandScheduleCache(scheduleId, reportNames);
		cache.setScheduleViewType(scheduleReportFormat);
		if(wb != null) {
			SXSSFStream sxssfStream = new SXSSFStream("", (XSSFWorkbook) wb);
			cache.setSxssfStream(sxssfStream);
			cache.setXlsMerge(true);
		} else if(!isAPMAdvancedReportPresent) {
			// With no workbook and no APM advanced report, the schedule's full file name is
			// cleared before the cache stores it.
			scheduleReports.setfullFileNameforRep("");
		}
		cache.setScheduleReports(scheduleReports);
		onDemandScheduleCacheMap.put(scheduleId, cache);
	}
	
	public void deleteFromScheduleReportCache(long scheduleId){
		onDemandScheduleCacheMap.remove(scheduleId);
	}

	public synchronized OnDemandScheduleCache getODScheduleCache(long scheduleId){
		return onDemandScheduleCacheMap.get(scheduleId);
	}
	
	
	/**
	 * Deletes the Request Ids for previous server run.
	 */
	public void clearStaleRequestIds(){
		try{
			// No criteria is set, so every row of the request table is deleted.
			DeleteQuery query = new DeleteQueryImpl(ProbeRequestConstants.REQUESTID_TABLE);
			DataAccess.delete(query);
		}
		catch(Exception e){
			logger.warning("Exception while clearStaleRequestIds, Message : "+e.getMessage());
			logger.throwing(e);
		}
	}
	
	/**
	 * Marks every report left at status 0 or 1 as failed (3) and writes a log entry for each. The
	 * table is updated once, and only if at least one row changed; errors are logged, not thrown.
	 */
	public void updateReportStatusForStaleReports(){
		try{
			SelectQuery query = new SelectQueryImpl(new Table(ProbeRequestConstants.REPORTTOSTATUS_TABLE));
			query.addSelectColumn(new Column(ProbeRequestConstants.REPORTTOSTATUS_TABLE,"*"));
			Criteria criteria = new Criteria(new Column(ProbeRequestConstants.REPORTTOSTATUS_TABLE, "STATUSCODE"), 1L, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(new Column(ProbeRequestConstants.REPORTTOSTATUS_TABLE, "STATUSCODE"), 0L, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject staleReports = DataAccess.get(query);
			Iterator staleRows = staleReports.getRows(ProbeRequestConstants.REPORTTOSTATUS_TABLE);
			boolean toUpdate = false;
			while(staleRows.hasNext()){
				Row eachReportRow = (Row) staleRows.next();
				eachReportRow.set("STATUSCODE", 3L);
				staleReports.updateRow(eachReportRow);
				toUpdate = true;
				long reportId = Long.parseLong(eachReportRow.get("REPORTID").toString());
				String message = NmsUtil.GetString("opmanager.advreports.reportGenerationFailedShutdown");
				ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
			}
			if(toUpdate){
				DataAccess.update(staleReports);
			}
		}
		catch(Exception e){
			logger.warning("Exception while updateReportStatusForStaleReports, Message : "+e.getMessage());
			logger.throwing(e);
		}
	}	
	
	public long getReportIdForRequestId(Long requestId){
		// Returns -1 when no report is mapped to the request.
		return requestIdVsReportId.getOrDefault(requestId, -1l);
		
	}
	
	public void setReportIdForRequestId(Long requestId,Long reportId){
		requestIdVsReportId.put(requestId, reportId);
	}
	
	public synchronized String getTempFileName(long requestId){ 
		// Builds a unique name for a temporary PDF in the export directory's "temp" folder, for
		// example "temp/7_<current millis>.pdf" for request 7.
		return AdvancedReportExportHelper.exportReportDirectory +"temp"+File.separator+requestId+"_"+System.currentTimeMillis()+".pdf";
	}
	
}
