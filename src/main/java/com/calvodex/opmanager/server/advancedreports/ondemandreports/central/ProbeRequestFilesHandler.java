/*
 * Receives the data files that probes send back for on-demand reports, bulk-loads each one into a
 * table chosen by its file type, and starts report generation once every probe has delivered all
 * of its files. handleProbeRequestFile finds the report for the request id, either from a cached
 * mapping or from a joined query whose result it stores in the report cache, and drops the file if
 * the request has already timed out. dumpFileAndGenerateReport counts files per probe in the
 * shared OnDemandReportsCache and loads the file through dumpProbeRequestFilesToDB. When a probe's
 * count reaches its total, it stamps that probe's end time. Loading uses PostgreSQL COPY or an
 * external bulk-copy process, depending on the configured database.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports.central;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportUtil;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportsCache;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ReportsLogHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.server.util.DBDumpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * There is one shared instance. handleProbeRequestFile is synchronized on it, so files that arrive
 * through that method are handled one at a time, including the per-probe counter updates made in
 * dumpFileAndGenerateReport.
 */
public class ProbeRequestFilesHandler {
	
	/**
	 * Only the getter and setter touch this; nothing else in the class reads it.
	 */
	private int moduleId;
	private static ProbeRequestFilesHandler instance = null;
	private ReportsLogger logger = new ReportsLogger(ProbeRequestFilesHandler.class.getName());
	
	public int getModuleId() {
		return moduleId;
	}
	
	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}
	
	private ProbeRequestFilesHandler(){
		
	}
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static ProbeRequestFilesHandler getInstance(){
		if(instance == null){
			instance = new ProbeRequestFilesHandler();
		}
		return instance;
	}

	/**
	 * Maps the FILETYPE property to the label used in log messages. An unrecognised type returns
	 * null, and a null argument throws NullPointerException from the String switch, so callers
	 * check for null first.
	 */
	public synchronized String monitorTypeFromFileType(String fileType) {
		String monitorType=null;
		switch(fileType){
		case "RESPONSETIME":
			monitorType = "Response Time Or PacketLoss Monitors";
			break;
		case "Interface":
			monitorType = "Interface Monitors";
			break;
		case "Availability": 
			monitorType = "Availability Monitors";
			break;
		case "Performance": 
			monitorType = "Performance Monitors";
			break;
		}
		return monitorType;
	}
	
	/**
	 * Expects FILETYPE, REQUESTID and regionID, plus the keys that dumpFileAndGenerateReport
	 * reads. If FILETYPE is missing, the method returns without logging anything to the report.
	 */
	public synchronized void handleProbeRequestFile(Properties fileProperties) throws Exception {
		logger.fine("Started Handling File for ODReports, details :: ");
		long reportId = -1;
		long requestId = -1;
		String filetype = fileProperties.getProperty("FILETYPE");
		if (filetype != null) {
			String monitorType = monitorTypeFromFileType(filetype);
			logger.fine("fileType : " +monitorType);
			OnDemandReportsCache reportCache = null;
			OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
			try {
				// A missing or non-numeric REQUESTID throws NumberFormatException. The catch below
				// handles it and logs the entry with reportId still at -1.
				requestId = Long.parseLong(fileProperties.getProperty("REQUESTID"));
				reportId = instance.getReportIdForRequestId(requestId);
				DataObject dataObject = null;
				// -1 means the request has no cached report mapping yet. The joined rows are
				// loaded once and stored in the report cache, so later files for the same request
				// reuse the same DataObject that dumpFileAndGenerateReport edits end times in.
				if (reportId == -1) {
					dataObject = getDataObject(requestId);
					Row row = dataObject.getRow("REPORTTOREQUESTMAPPING");
					// No mapping row means the request's report mapping no longer exists, so the
					// file is discarded.
					if (row == null) {
						logger.info("Dropping received Files for ReportId and RequestId , as the request is dropped midway or report is deleted probably  " + reportId + " :: " + requestId);
						return;
					}
					reportId = Long.parseLong(row.get("REPORTID").toString());
					reportCache = instance.getReportCache(reportId);
					reportCache.setDataObject(dataObject);
					instance.setReportIdForRequestId(requestId, reportId);
				} else {
					reportCache = instance.getReportCache(reportId);
					dataObject = reportCache.getDataObject();
				}
				logger.fine("reportId: " + reportId);
				logger.fine("reportName : "+ReportDataUtil.getInstance().getReportDataFromCache(reportId).reportName);
				// After a timeout the file is not loaded. Instead, an error entry naming the
				// monitor type and the probe (regionID) is added to the report log.
				if (!reportCache.isRequestTimedOut()) {
					dumpFileAndGenerateReport(fileProperties, reportId, requestId, dataObject);
				} else {
					String probename = fileProperties.getProperty("regionID");
					String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.fileArrivedLate"), monitorType, probename);
					// For generation type 3, the message is prefixed with the scheduled-reports
					// label; the same prefix is applied in the catch blocks below.
					if (reportCache.getGenerationType() == 3) {
						message = NmsUtil.GetString("webclient.module.pii.scheduledReports") + " - " + message;
					}
					ReportsLogHandler.getInstance().addLogEntry(reportId,CustomReportUtil.advReportType, message, "ERROR");
					logger.info("Scheduler already started for this report and request, Hence dropping the received file "+ reportId + " :: " + requestId);
				}
			} catch (Exception e) {
				logger.warning("Exeption in handleProbeRequestFile , Message : " + e.getMessage());
				logger.throwing(e);
				String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.filereceivedNotDumped"),monitorType);
				if(reportCache!=null && reportCache.getGenerationType() == 3){
					message = NmsUtil.GetString("webclient.module.pii.scheduledReports") + " - " + message;
				}
				ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
			}
		}
	}
	
	/**
	 * Each file type has its own destination table; an unrecognised type yields null.
	 */
	public String getTableNameFromFileType(String fileType) {
		String tableName = null;
		switch (fileType) {
		case "Performance": tableName = "PR_PERFORMANCEDETAILS";
			break;
		case "Availability":tableName = "PR_AVAILABILITYDETAILS";
			break;
		case "RESPONSETIME":tableName = "PR_RESPONSETIMEDETAILS";
			break;
		case "Interface":tableName = "PR_INTERFACEDETAILS";
			break;
		}
		return tableName;
	}
	
	/**
	 * Called only for requests that have not timed out. It updates the probe's file counter, loads
	 * the file, and drives report generation once every probe has finished.
	 */
	public void dumpFileAndGenerateReport(Properties fileProperties, long reportId, long requestId, DataObject dataObject) throws Exception {
		String dataFileName = null;
		String tableName = null;
		String filetype = fileProperties.getProperty("FILETYPE");
		if(filetype != null) {
			String monitorType = monitorTypeFromFileType(filetype);
			String probeName = fileProperties.getProperty("regionID");
			OnDemandReportsCache reportCache = OnDemandReportUtil.getInstance().getReportCache(reportId);
			try {
				// The counter goes up before the load, so a file that fails to load still counts
				// toward the probe's total.
				reportCache.incrementFilesReceivedPerProbe(probeName);
				dataFileName = fileProperties.getProperty("DATAFILENAME");
				long proberequestid = Long.parseLong(fileProperties.getProperty("PROBEREQUESTID"));
				long requestid = Long.parseLong(fileProperties.get("REQUESTID").toString());
				int remainingFiles = Integer.parseInt(fileProperties.getProperty("REMAININGFILES"));
				int totalFiles = Integer.parseInt(fileProperties.getProperty("TOTALFILES"));	
				tableName = getTableNameFromFileType(filetype);
				dumpProbeRequestFilesToDB(dataFileName,tableName,probeName);
				// Example: with TOTALFILES=3, the first and second files leave the count at 1 and
				// 2 and only log progress; the third makes it 3, which stamps the end time and
				// removes the probe from the waiting set.
				if(reportCache.getFilesReceivedPerProbe(probeName) == totalFiles){
					updateEndTime(proberequestid, dataObject);
					reportCache.removeRespondedProbe(probeName);
					logger.info("Probe "+probeName+" responded with all files, Still waiting for Probes : "+reportCache.getProbesToRespond());
					// When no probes remain, the scheduler for this request is removed and the
					// DataObject holding the in-memory end times is persisted. Only after that is
					// the report generated.
					boolean allProbesResponded = reportCache.allProbesResponded();
					if(allProbesResponded){
						OnDemandReportUtil instance = OnDemandReportUtil.getInstance();
						instance.removeScheduler(reportId,requestId);
						DataAccess.update(dataObject);
						instance.generateReport(reportId, requestId);
					}else{
						logger.info("Still waiting for other probes for reportId and request Id :"+reportId+" :: "+requestId);
					}
				} else {
					logger.info("Still " +remainingFiles+" files are yet to be received for the Request Id and ProbeRequestId and probe Name: "+requestid+"::"+proberequestid+"::"+probeName);
					logger.info("Total Files Received for Probe : "+probeName+" are : "+reportCache.getFilesReceivedPerProbe(probeName));
				}
			} catch (Exception e) {
				logger.warning("handleProbeRequestFile ::: Failed to dump file , File Name : " + dataFileName + "  , Message : " + e.getMessage());
				logger.throwing(e);
				String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.filereceivedNotDumped"),monitorType);
				if(reportCache.getGenerationType() == 3){
					message = NmsUtil.GetString("webclient.module.pii.scheduledReports") + " - " + message;
				}
				ReportsLogHandler.getInstance().addLogEntry(reportId,CustomReportUtil.advReportType, message, "ERROR");
				reportCache.setPartiallyGenerated(true);
			}
		}
	}

	/**
	 * Returns true only when the loader reports a nonzero row count, so an empty file gives false.
	 */
	public boolean dumpProbeRequestFilesToDB(String dataFileName,String tableName,String probeName) throws Exception {
		String unZipDir = FileHandler.getFilePath("archivedata"+ File.separator+ "unzip" + File.separator+ probeName);
		FileHandler unZipHandler = new FileHandler(unZipDir);
		String canonicalDestinationDirPath = unZipHandler.getCanonicalPath();

		File dataFile = new File(dataFileName);
		String canonicalDestinationfilePath = dataFile.getCanonicalPath();

		// The separator appended to the directory path makes this a true prefix check. Example:
		// with the directory .../unzip/p1, the file .../unzip/p1/a.csv passes, while
		// .../unzip/p10/a.csv and .../unzip/p1/../x.csv (canonicalised away from p1) are rejected
		// with an exception.
		if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
			logger.info("LFI in File from Probe, Not Dumping into DB. FilePath :: " + canonicalDestinationfilePath);
			logger.info("Dir Path :: " + canonicalDestinationDirPath);
			throw new Exception("Local File Inclusion In The File Received From Probe");
		}
		String dbName = PureServerUtils.getDatabaseName();
		int rowsUpdated = 0;
		// Only an exact "POSTGRESQL" name takes the COPY path; every other database name goes to
		// the external bulk-copy process.
		if (dbName.equals("POSTGRESQL")) {
			rowsUpdated = loadPGSQLArchive(dataFileName, tableName);
        } else {
        	rowsUpdated = loadMSSQLArchive(dataFileName, tableName);
        }
		boolean dumped = (rowsUpdated != 0);
		return dumped;
	}
	
	/**
	 * Streams the file into the table with COPY FROM STDIN in its default text format and returns
	 * the row count that COPY reports, cast to int.
	 */
	private int loadPGSQLArchive(String dataFileName, String tableName) throws Exception {
		FileInputStream filestream = null;
		try {
			 filestream = new FileInputStream(dataFileName);
			 CopyManager cm = new CopyManager((BaseConnection) ConnectionPool.getInstance().getConnection());

			 return (int)cm.copyIn("COPY "+tableName+" FROM STDIN", filestream);

		} catch (Exception e) {
			logger.warning("Exception in loadPGSQLArchive, dumpFailed , Message : " + e.getMessage());
			logger.throwing(e);
			throw e;
		} finally {
			// The stream is closed whether the copy succeeded or failed; an IOException from close
			// is rethrown.
			if (filestream != null) {
				try {
					filestream.close();
				} catch (IOException se) {
					se.printStackTrace();
					throw se;
				}
			}
		}
	}
	
	/**
	 * Runs the command list built by DBDumpUtil as a separate process and reads its standard
	 * output line by line to find the copied-row count.
	 */
	private int loadMSSQLArchive(String dataFileName, String tableName) throws Exception {
		int rowsUpdated = 0;
		BufferedReader in = null;
        List<String> cmdList = DBDumpUtil.getInstance().getBCPCommand(dataFileName, tableName);
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        Process p = processBuilder.start();
        try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Example: the output line "1500 rows copied" yields 1500. If several lines match, the
			// last one wins.
			Pattern pattern = Pattern.compile("([\\d]+) rows copied");
			String c;
			while ((c = in.readLine()) != null) {
				logger.fine(c + System.getProperty("line.separator"));
				// Once a line containing "Error =" appears, the rest of the output is logged and
				// the load fails with an exception.
				if(c.contains("Error =")){
					while ((c = in.readLine()) != null) {
						logger.warning("Error in loadMSSQLArchive, Message : " + c);
					}
					throw new Exception("Dump Failed : Bcp Encountered error Strings , Message : " + c);
				}else{
					Matcher m = pattern.matcher(c);
					if (m.find()) {
						rowsUpdated = Integer.parseInt(m.group(1));
					}
				}
			}
        } catch (IOException ioex) {
        	ioex.printStackTrace();
			throw ioex;
		} finally {
			if(in != null) {
				try { 
					in.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			// The process is destroyed once reading ends, whether it ended normally or with an
			// exception.
			if(p != null) {
				p.destroy();
			}
		}
        return rowsUpdated;
	}
	
	/**
	 * Inner-joins each PROBEREQUESTDETAILS row of the request with its REQUESTTOPROBEMAPPING and
	 * REPORTTOREQUESTMAPPING rows. If the request has no report mapping, the join returns nothing,
	 * and handleProbeRequestFile sees no REPORTTOREQUESTMAPPING row.
	 */
	private DataObject getDataObject(long requestId) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("PROBEREQUESTDETAILS"));
		Criteria joinCriteria = new Criteria(new Column("PROBEREQUESTDETAILS", "PROBEREQUESTID"), new Column("REQUESTTOPROBEMAPPING", "PROBEREQUESTID"),QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(new Column("REQUESTTOPROBEMAPPING", "REQUESTID"), requestId,QueryConstants.EQUAL));
		Join join = new Join("PROBEREQUESTDETAILS", "REQUESTTOPROBEMAPPING",joinCriteria, Join.INNER_JOIN);
		query.addJoin(join);
		Criteria joinCritera2 = new Criteria(new Column("REQUESTTOPROBEMAPPING","REQUESTID"), new Column("REPORTTOREQUESTMAPPING", "REQUESTID"),QueryConstants.EQUAL);
		Join join2 = new Join("REQUESTTOPROBEMAPPING", "REPORTTOREQUESTMAPPING",joinCritera2, Join.INNER_JOIN);
		query.addJoin(join2);			
		query.addSelectColumn(new Column("PROBEREQUESTDETAILS", "*"));
		query.addSelectColumn(new Column("REQUESTTOPROBEMAPPING", "*"));
		query.addSelectColumn(new Column("REPORTTOREQUESTMAPPING", "*"));	
		return DataAccess.get(query);	
	}

	/**
	 * Changes only the in-memory DataObject; it is written to the database by DataAccess.update in
	 * dumpFileAndGenerateReport once all probes have responded. If no row matches the probe
	 * request id, the null row throws, and the caller's catch logs it.
	 */
	private void updateEndTime(long probeRequestId, DataObject dataObject) throws Exception{
		Criteria criteria = new Criteria(new Column("PROBEREQUESTDETAILS","PROBEREQUESTID"), probeRequestId, QueryConstants.EQUAL);
		Row row = dataObject.getRow("PROBEREQUESTDETAILS", criteria);
		row.set("ENDTIME", System.currentTimeMillis());
		dataObject.updateRow(row);
	}
	@SuppressWarnings("unused")
	private void updateEndTimeInProbeRequestDetails(long probeRequestId) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("PROBEREQUESTDETAILS");
		updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());
		updateQuery.setCriteria(new Criteria(new Column("PROBEREQUESTDETAILS","PROBEREQUESTID"), probeRequestId, QueryConstants.EQUAL));
		DataAccess.update(updateQuery);
	}
	
	@SuppressWarnings("unused")
	private boolean checkIfAllProbesResponded(DataObject dataObject) throws Exception{
		Criteria criteria = new Criteria(new Column("PROBEREQUESTDETAILS","ENDTIME"), -1, QueryConstants.EQUAL);
		Iterator rows = dataObject.getRows("PROBEREQUESTDETAILS", criteria);
		if(rows.hasNext()){
			return false;
		}else{
			return true;
		}
	}
}
