/*
 * Produces an advanced report file on demand, either for a single report request or as one report
 * within a schedule run. The constructor loads the report definition and parameters, picks the
 * output format and builds an export helper that AdvancedReportsUtil.generateReport fills with
 * sheets or PDF pages. generateODReport writes an XLSX or PDF under the report's dated folder and
 * records its metadata. For generation type 3 it hands off to generateOdReportForSchedule, which
 * writes into the schedule's folder and removes the report from the shared schedule cache; once
 * that cache reports every report generated, it sends the files and updates the schedule. In merge
 * mode every generator of a schedule writes sheets into one workbook held by the schedule cache.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.PersistLogs;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class OnDemandReportGenerator {
    
    private long reportId = 0;
    /**
     * Output format: the schedule's view type for generation type 3, else the report's
     * reportFormat, defaulting to XLS.
     */
    private String viewAs = null;
    private long requestId = 0;
    private OnDemandReportUtil odRepUtil = null; 
    /**
     * Receives the output of AdvancedReportsUtil.generateReport; its viewAs, sxssf, tempFileName
     * and currSheetName are set before each generation.
     */
    private AdvancedReportExportHelper exportHelper = null;
    private CustomReportParams cusParams = null;
    private String reportDescription = null;
    /**
     * Per-report cache giving the generation type, the requesting user and, for scheduled runs,
     * the schedule properties.
     */
    private OnDemandReportsCache reportCache = null;
    private ReportsLogger logger = new ReportsLogger(OnDemandReportGenerator.class.getName());
    /**
     * Set only for generation type 3; it is shared with the other reports of the same schedule and
     * tracks which report names are still pending.
     */
    private OnDemandScheduleCache scheduleCache = null;
    
	public OnDemandReportGenerator(long reportId, long requestId)throws Exception{
    	this.reportId = reportId;
    	this.requestId = requestId;
		this.cusParams = new CustomReportParams();
		DataObject obj= CustomReportUtil.getInstance().getCustomReportDetails(reportId);
		// Parameters are filled in place into cusParams from the loaded details; the
		// ReportDefinition row supplies the description.
		CustomReportUtil.getInstance().getcustomReportParams(cusParams, obj);
		Row reportDefinition= obj.getRow("ReportDefinition");
		if(reportDefinition.get("DESCRIPTION")!=null)
	    {
			this.reportDescription= reportDefinition.get("DESCRIPTION").toString();
	    }
		odRepUtil = OnDemandReportUtil.getInstance();
		this.reportCache = odRepUtil.getReportCache(this.reportId);
		if(this.reportCache.getGenerationType() == 3){
			// The schedule id must be stored as a Long; a missing value fails on unboxing with a
			// NullPointerException, and another type fails the cast.
			long scheduleId = (Long)reportCache.getScheduleProps().get("scheduleId");
			scheduleCache = odRepUtil.getODScheduleCache(scheduleId);
			this.viewAs = scheduleCache.getScheduleViewType();
			this.exportHelper = new AdvancedReportExportHelper(this);
			// In merge mode the helper writes into the schedule's shared workbook instead of its
			// own, so sheets from every report of the schedule end up in one file.
			if(scheduleCache.isXlsMerge()){
				exportHelper.sxssf = scheduleCache.getSxssfStream();
			}
		}else{
			// A missing format falls back to XLS; any value other than XLS or PDF later writes no
			// file.
			Object reportFormat = this.cusParams.advancedReportsData.get("reportFormat");
			if(reportFormat == null){
				reportFormat = "XLS";
			}
	    	this.viewAs = reportFormat.toString();
			this.exportHelper = new AdvancedReportExportHelper(this);
		}
	}

	public long getReportId() {
		return reportId;
	}

	public String getViewAs() {
		return viewAs;
	}

	public long getRequestId() {
		return requestId;
	}
	/**
	 * Returns true when the file is written; any exception is logged, recorded as a file-creation
	 * failure in the report log and turned into false. Synchronized, so two calls on the same
	 * instance never use the helper's state at once.
	 */
	public synchronized boolean generateODReport(){
		boolean status = false;
		try {
			// Scheduled runs report true once generateOdReportForSchedule returns without
			// throwing; an exception there reaches the catch below and yields false.
			if(reportCache.getGenerationType() == 3){
				generateOdReportForSchedule();
		    	status = true;
		    	return status;
			}
			Map advancedReportData = null;
			long userId  = this.reportCache.getUserId();
			// For the APM module the data comes from Applications Manager; each failed check below
			// adds an ERROR log entry for the report and returns false before any request is made.
			if(this.cusParams.advancedReportsData.get("moduleId").equals(AdvReportsConstants.APM_MODULE_ID)){
				if(!ReportDataUtil.getInstance().checkAPMReportsCompatibleEditions()){
					logger.info("APM AdvancedReport:: Edition not compatible for fetch data from Applications Manager");
					String message = NmsUtil.GetString("webclient.general.noprivilege");
					ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
					return false;
				}
				if(!AppManagerAuthUtil.isAppManagerInstalled()){
					logger.info("APM AdvancedReport:: App Manager not installed");
					String message = NmsUtil.GetString("webclient.apm.inventory.notinstalled");
					ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
					return false;
				}
				
				if(!ReportDataUtil.getInstance().checkAPMAuthorizationForReports(userId,true,true)){
					String message = NmsUtil.GetString("webclient.general.noprivilege");
					ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
					logger.info("APM AdvancedReport:: User not have privilege to fetch data from Applications Manager");
					return false;
				}
				if(!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin){
					String message = NmsUtil.GetString("webclient.apm.inventory.notrun");
					ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
					logger.info("APM AdvancedReport :: isAuthTokenBasedAPMPlugin is false");
					return false;
				}
				if(!AppManagerAuthUtil.isLoadUserTokenSuccess){
					String message = NmsUtil.GetString("webclient.general.noprivilege");
					ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
					logger.info("APM AdvancedReport :: User tokens are not loaded");
					return false;
				}
				String apmUserName = APIUtil.getInstance().getUserNameWithDomainName(userId);
				
				// Posts the report parameters to the advanced report data API with the user's
				// token, using the user name with its domain.
				String jsonString = AppManagerRequestUtil.getAPIResponseUsingUserToken(AppManagerAuthUtil.advReportDataApi,CustomReportUtil.getInstance().advReportDataString(this.cusParams), "POST", apmUserName, "localhost", "APM AdvancedReport");
				if(jsonString==null || jsonString.isEmpty()){
					logger.info("APM AdvancedReport:: Response not return from Applications Manager for ODReports.");
					return false;
				}
				JSONObject jsonObject = new JSONObject(jsonString);
				
				if(jsonString!=null && !jsonString.isEmpty()){
					if(jsonString.equals("unauthorized")){
						String message = NmsUtil.GetString("webclient.general.noprivilege");
						ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
						logger.info("APM AdvancedReport::  User not authorized to get data from Applications Manager, ");
					}
					// Only the first element of the data array becomes the map; when data is
					// absent, advancedReportData stays null and the local export path below is
					// used instead.
					if(jsonObject.has("data")){
						advancedReportData = APIUtil.getInstance().JSONObjectToMap(new JSONObject(jsonObject.getJSONArray("data").get(0).toString()));
					}else{
						String message = NmsUtil.GetString("webclient.general.noprivilege");
						ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
						logger.info("APM AdvancedReport:: Data not return from Applications Manager, ");
					}
					
				}
				else{
					logger.info("APM AdvancedReport:: Response not return from Applications Manager,  ");
				}
			}
	    	String userName                 = APIUtil.getInstance().getUserName();
	    	// Spaces become underscores and slashes are dropped, so "CPU / Memory" becomes
	    	// "CPU__Memory".
	    	String repName = this.cusParams.reportName.replaceAll(" ", "_");
	    	
    		repName = repName.replaceAll("/", "");
	    	String datePath 				= odRepUtil.getDateFolderPath();
	    	// The folder is parent/reportId/datePath, and each branch below appends the format
	    	// name directly to datePath.
	    	String folderpath				= AdvReportsConstants.ODREPORT_PARENT_DIRECTORY+File.separator+reportId+File.separator+datePath;
	    	File file=null;
	    	String fileName = null;
	    	// Refreshed on each call so generateReport writes in the matching format.
	    	exportHelper.viewAs = this.viewAs;
			if(this.viewAs.equals("XLS")){
				folderpath 		+= "XLS";
				fileName 		= folderpath+File.separator+repName+"_"+APIUtil.getInstance().getDateString()+".xlsx";
				file 			= new File(folderpath);
				if (!file.exists()) {
					file.mkdirs();
				}
				if(this.cusParams.advancedReportsData.get("moduleId").equals(AdvReportsConstants.APM_MODULE_ID) && advancedReportData!=null){
					new XLUtil().createXlsForAdvReport(advancedReportData, NmsUtil.GetString("webclient.common.advancedReport"), fileName, this.cusParams.reportName, this.reportDescription);
				}else{
					// Non-APM reports, and APM reports whose response had no data, stream into a
					// single "Advanced Report" sheet that generateReport fills through the helper;
					// the workbook reaches disk only after generation ends.
					SXSSFStream sxssf = new SXSSFStream(fileName);
					String currSheetName = "Advanced Report";
					exportHelper.currSheetName = currSheetName;
					this.reportDescription = "Report Description : "+ (this.reportDescription == null ? "" : this.reportDescription);
					sxssf.createSheet(currSheetName,NmsUtil.GetString("webclient.common.advancedReport"), "Report Name : "+this.cusParams.reportName, this.reportDescription);
					exportHelper.sxssf = sxssf;
					new AdvancedReportsUtil().generateReport(this.cusParams, userName, exportHelper);
					sxssf.generateXLSX(sxssf.getSxssfWB(), new File(fileName));
				}
			}else if("PDF".equals(this.viewAs)){
				folderpath		= folderpath+"PDF";
				fileName 		= folderpath+File.separator+repName+"_"+APIUtil.getInstance().getDateString()+".pdf";
				file 			= new File(folderpath);
				if (!file.exists()) {
					  file.mkdirs();
				}
				if(this.cusParams.advancedReportsData.get("moduleId").equals(AdvReportsConstants.APM_MODULE_ID) && advancedReportData!=null){
					new PDFUtil().createPdfForAdvReports(advancedReportData, this.cusParams.reportName, this.reportDescription, fileName);
				}else{
					// Pages are generated into a temp file keyed by the request id, then merged
					// into the final PDF.
					exportHelper.tempFileName = odRepUtil.getTempFileName(requestId);
					exportHelper.initPDF(exportHelper.tempFileName,this.cusParams.reportName,this.reportDescription);
					new AdvancedReportsUtil().generateReport(this.cusParams, userName,exportHelper);
					exportHelper.mergePDF(fileName);
				}
			}
	    	// Only the XLS and PDF branches set both values, so other formats record no metadata.
	    	if(file!=null && fileName!=null){
	    		odRepUtil.addFileMetaDataToDB(reportId, new File(fileName), userId);
	    	}
	    	status = true;
		}catch(Exception e){
    		logger.warning("Exception in generateODReport :: " + " MESSAGE :: "+e.getMessage());
    		logger.throwing(e);
			String message = NmsUtil.GetString("opmanager.advreports.fileCreationFailed");
			// Recording the failure may itself fail; that failure is only logged, so the method
			// still returns false.
			try{
				ReportsLogHandler.getInstance().addLogEntry(this.reportId, CustomReportUtil.advReportType, message, "ERROR");
			}catch(Exception ex){
				logger.warning("Exception in generateODReport :: " + " MESSAGE :: "+e.getMessage());
	    		logger.throwing(e);
			}
    		status = false;
    	}
    	return status;
	}

	
	/**
	 * Generates one report of a schedule run into the schedule folder and removes that report from
	 * the schedule cache after both success and failure, so the last report to finish triggers
	 * delivery. Returns true only when a file was written.
	 */
	public synchronized boolean generateOdReportForSchedule() throws Exception{
		
		boolean status = false;
		Map schProps = this.reportCache.getScheduleProps();// scheduleName ,reportformat,reportnames 
		// String concatenation turns a missing value into the text "null" instead of throwing.
		String reportformat = schProps.get("REPORTFORMAT")+"";
		String reportName	= schProps.get("REPORTNAMES")+"";
		ScheduleReports schReports = scheduleCache.getScheduleReports();
		long scheduleId = Long.parseLong(schProps.get("scheduleId").toString());
		try {
			// Details are looked up by report name here, and this local cusParams, not the field,
			// drives generation.
			DataObject customReportDetails = CustomReportUtil.getInstance().getCustomReportDetails(reportName);
			CustomReportParams cusParams = new CustomReportParams();
			CustomReportUtil.getInstance().getcustomReportParams(cusParams, customReportDetails);
			String proper = schReports.getProperDateFormat(scheduleId);
			// The folder is OPMReports/SCHEDULENAME-date under AIM_ROOT; it is stored on
			// ScheduleReports because sendType later reads it back through getDirName.
			String dirName = NmsUtil.AIM_ROOT + "OPMReports" + File.separator + schProps.get("SCHEDULENAME")+"-"+proper;
			schReports.setDirName(dirName);
			File dfile = new File(dirName);
			if (!dfile.exists()) {
			    dfile.mkdirs();
			}
			
			String fileName= null;
			exportHelper.viewAs = reportformat;
			if ("PDF".equalsIgnoreCase(reportformat)){
				
				fileName = dirName + File.separator + schProps.get("SCHEDULENAME") + " - " + reportName + " - " + proper + ".pdf";
				exportHelper.tempFileName = odRepUtil.getTempFileName(requestId);
				exportHelper.initPDF(exportHelper.tempFileName,reportName,this.reportDescription);
				new AdvancedReportsUtil().generateReport(cusParams, null,exportHelper);
				// generateReport reports failures through the helper instead of throwing; the
				// field is reset so the next report does not see a stale error.
				if(exportHelper.exceptionInReportGeneration!=null ){
					logger.warning("Exception occured while generating OnDemand report during schedule, Message : "+exportHelper.exceptionInReportGeneration.getMessage());
					logger.throwing(exportHelper.exceptionInReportGeneration);
					this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, false);
					status = false;
					exportHelper.exceptionInReportGeneration = null;
					return status;
				}else if(exportHelper.pdfToMerge!=null && !exportHelper.pdfToMerge.isEmpty()){
					exportHelper.mergePDF(fileName);
					createFileAndSetAttributes(schReports, fileName);
					exportHelper.pdfToMerge.clear();
					status = true;
				}
				this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, false);
			}else{ //Excel Schedule
				fileName = dirName+File.separator+schProps.get("SCHEDULENAME")+" - "+reportName+" - "+proper+".xlsx";
				// In merge mode the workbook path is the first name in the schedule's
				// comma-separated file list. The first report to run finds none, creates an empty
				// file at its own name and records it, so later reports reuse that path.
				if(this.scheduleCache.isXlsMerge()){
					exportHelper.tempFileName = schReports.getFullfileNameforRep();
					if(exportHelper.tempFileName != null){
						exportHelper.tempFileName = exportHelper.tempFileName.split(",")[0];
					}
					if(exportHelper.tempFileName == null || exportHelper.tempFileName.isEmpty()){
						this.createFileAndSetAttributes(schReports, fileName);
						exportHelper.tempFileName = fileName;
					}
					
				}else{
					// Without merging, each report gets its own streamed workbook.
					exportHelper.sxssf = new SXSSFStream(fileName);
				}
				exportHelper.currSheetName = reportName;
				// Names of 30 characters or more are cut to their first 29, so a 35-character name
				// yields a 29-character sheet name.
				if(reportName.length() >= 30){
			    	exportHelper.currSheetName = reportName.substring(0, 29);	
			    	logger.fine("Advanced Report Name is more than 30 characters, hence trimming it while creating XLSX Sheet");
			    	logger.fine("Report Name :: "+reportName);
			    	logger.fine("Sheet Name :: "+exportHelper.currSheetName);
			    }
				
				// The description field gains the prefix here and is passed to createSheet along
				// with the report-name line.
				this.reportDescription = "Report Description : "+ (this.reportDescription == null ? "" : this.reportDescription);
				exportHelper.sxssf.createSheet(exportHelper.currSheetName,NmsUtil.GetString("webclient.common.advancedReport"), "Report Name : "+reportName, this.reportDescription);
				new AdvancedReportsUtil().generateReport(cusParams, null,exportHelper);
				if(exportHelper.exceptionInReportGeneration==null ){
					// A merged workbook is written only when the last report of the schedule is
					// removed, so nothing is saved here.
					if(this.scheduleCache.isXlsMerge()){
						this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, true);
						status = true;
					}else{
						exportHelper.sxssf.generateXLSX(exportHelper.sxssf.getSxssfWB(), new File(fileName));
						this.createFileAndSetAttributes(schReports, fileName);
						this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, false);
						status = true;
					}
				}else{
					logger.warning("Exception occured while generating OnDemand report during schedule, Message : "+exportHelper.exceptionInReportGeneration.getMessage());
					logger.throwing(exportHelper.exceptionInReportGeneration);
					this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, false);
					status = false;
					exportHelper.exceptionInReportGeneration = null;
				}
				
			}
		   
			
		}catch (Exception e) {
			logger.warning("Exeption Occured in generateOdReportForSchedule, Message , "+e.getMessage());
			logger.throwing(e);
			// On any exception the report is still removed so the schedule can finish; nothing is
			// rethrown and status stays false.
			this.removeReportFromCacheAndSendMail(reportName, schReports, scheduleId, this.scheduleCache.isXlsMerge());
		}	
		return status;
	}
	
	/**
	 * Removes one report name from the schedule's pending list. When none remain, it writes the
	 * merged workbook if asked, sends the files, updates the schedule and drops the schedule's
	 * cache entry.
	 */
	private void removeReportFromCacheAndSendMail(String reportName, ScheduleReports scheduleReports, long scheduleId, boolean isXLSMerge)throws Exception{
		Map schProps = this.reportCache.getScheduleProps();
		logger.fine("Removing reportName from scheduleCache for  scheduleName :: reportName "+schProps.get("SCHEDULENAME")+" :: "+reportName);
		this.scheduleCache.removeReportNameFromList(reportName);
		logger.fine(" Existing ReportNames to be scheduled are "+this.scheduleCache.getReportNames());
		if(scheduleCache.allReportsGenerated()){
			
			if(isXLSMerge){
				// The merged workbook was recorded with zero length when it was created, so its
				// written length is added to the total now.
				exportHelper.sxssf.generateXLSX(exportHelper.sxssf.getSxssfWB(), new File(exportHelper.tempFileName));
				scheduleReports.setlengthofReportFiles(scheduleReports.getlengthofReportFiles() + new File(exportHelper.tempFileName).length());
			}
			sendAndUpdateSchedule(scheduleReports, scheduleId);
			// Runs even when sending fails, because sendAndUpdateSchedule catches its own
			// exceptions.
			odRepUtil.deleteFromScheduleReportCache(scheduleId);
		}
	}
	
	/**
	 * New file names are placed in front of the comma-separated list of files, and the file's
	 * length is added to the running total. A merged workbook is recorded empty when its first
	 * sheet starts, and its length is added once it is written.
	 */
	private void createFileAndSetAttributes(ScheduleReports schReports, String fileName)throws IOException{
		File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		String fullfile = fileName + "," + schReports.getFullfileNameforRep();
		schReports.setfullFileNameforRep(fullfile);
		// Length is read after any creation, so a file just created empty adds 0; for example, a
		// total of 500 stays 500.
		long filelength = file.length();
		filelength += schReports.getlengthofReportFiles();
		schReports.setlengthofReportFiles(filelength);
	}
	
	/**
	 * Sends the schedule's folder, file list and total length, then logs an audit entry and
	 * advances the schedule time. An exception at any step is printed and skips the steps after
	 * it.
	 */
	private void sendAndUpdateSchedule(ScheduleReports sch, long scheduleId){
		
		try {
			sch.sendType(scheduleId, sch.getDirName(), sch.getFullfileNameforRep(),
					sch.getlengthofReportFiles());

			addAudit(scheduleId);
			sch.updateScheduleTime(scheduleId);
			sch.setupdated(true);
			sch.setupdatedmonthly(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	private void addAudit(long scheduleId) {
	   
	   // Persists a success entry for the schedule in the report log.
	   new PersistLogs().addReportLog(scheduleId, "Report generated successfully");

	}

}
