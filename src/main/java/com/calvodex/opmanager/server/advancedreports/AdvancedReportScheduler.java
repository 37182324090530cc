/*
 * Builds the output files for one scheduled advanced report run and hands them to the schedule for
 * delivery. scheduleAdvancedReport gets schedule properties either from the database through
 * getSchduleReportProps or from the lazy-loading task. It creates a dated directory and loops over
 * the task's queued reports, writing each as PDF or XLSX through the inherited export helper;
 * AdvancedReportsUtil.generateReport receives this object and writes through it.
 * createFileAndSetAttributes adds each file's name and size to the ScheduleReports object, and
 * sendAndUpdateSchedule passes those totals on and then advances the schedule.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.PersistLogs;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoadingTask;
import com.calvodex.opmanager.server.lazyloading.SXSSFStream;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This is used to schedule the AdvancedReport 
 */
public class AdvancedReportScheduler extends AdvancedReportExportHelper {
	public AdvancedReportScheduler(ReportLazyLoadingTask rllo) throws Exception {
		super(rllo);
	}

	@Override
	public void scheduleAdvancedReport() {
		try {
			Map schProps = null;
			// An empty task queue means a plain schedule run, so properties are read from the
			// database by report id; otherwise the first report is taken from the task.
			if (rllo.isEmpty()) {
				schProps = this.getSchduleReportProps(rllo.getReportId());
			} else {
				schProps = rllo.getReportToExport();
			}
			// Concatenating with "" turns a missing format into the text "null", which fails the
			// PDF test and falls to the XLSX branch; the format is read only once, so every report
			// in the loop uses it.
			String reportformat = schProps.get("REPORTFORMAT") + "";
			String reportName = (schProps.get("REPORTNAMES") + "");
			String reportDescription = null;
			if (schProps.containsKey("DESCRIPTION")) {
				reportDescription = (schProps.get("DESCRIPTION") + "");
			}

			DataObject customReportDetails = CustomReportUtil.getInstance().getCustomReportDetails(reportName);
			CustomReportParams cusParams = new CustomReportParams();
			CustomReportUtil.getInstance().getcustomReportParams(cusParams, customReportDetails);

			ScheduleReports schReports = new ScheduleReports();
			// A schedule object supplied by the task has its file list reset to "", so the first
			// createFileAndSetAttributes call yields "name.xlsx," with nothing from an earlier
			// run.
			if (rllo.schReport != null) {
				schReports = rllo.schReport;
				schReports.setfullFileNameforRep("");
			} else if (schProps.containsKey("ScheduleObject")) {
				schReports = (ScheduleReports) schProps.get("ScheduleObject");
			}

			String proper = schReports.getProperDateFormat(rllo.getReportId());
			String dirName = scheduleReportDirectory + schProps.get("SCHEDULENAME") + "-" + proper;
			schReports.setDirName(dirName);

			File dfile = new File(dirName);
			if (!dfile.exists()) {
				dfile.mkdirs();
			}
			String mergedFileName = null;
			// The first pass uses the properties loaded above; each later pass finds schProps null
			// and takes the next report from the task, until the task is empty.
			do {
				if (schProps == null) {
					schProps = rllo.getReportToExport();
					reportName = (schProps.get("REPORTNAMES") + "");
					if (schProps.containsKey("DESCRIPTION")) {
						reportDescription = (schProps.get("DESCRIPTION") + "");
					}
					customReportDetails = CustomReportUtil.getInstance().getCustomReportDetails(reportName);
					cusParams = new CustomReportParams();
					CustomReportUtil.getInstance().getcustomReportParams(cusParams, customReportDetails);
				}
				// The schedule's own user id takes precedence, and USERID from the properties is
				// used only when it is null.
				cusParams.userId = schReports.getScheduleUserID() == null ? (Long) schProps.get("USERID") : schReports.getScheduleUserID();
				if ("PDF".equalsIgnoreCase(reportformat)) {
					// Page numbering restarts at 1 for each report.
					pdfPageNumber = 1;
					String fileName = dirName + File.separator + schProps.get("SCHEDULENAME") + " - " + reportName + " - " + proper + ".pdf";
					// Each report is rendered to a temporary file named by the current
					// milliseconds, and the final file is produced by mergePDF only when
					// pdfToMerge has content; otherwise no file is recorded for this report.
					tempFileName = new File(exportReportDirectory + "temp" + File.separator + System.currentTimeMillis() + ".pdf").getAbsolutePath();
					initPDF(tempFileName, reportName, reportDescription);
					new AdvancedReportsUtil().generateReport(cusParams, null, this);
					if (pdfToMerge != null && !pdfToMerge.isEmpty()) {
						mergePDF(fileName);
						this.createFileAndSetAttributes(schReports, fileName);
						pdfToMerge.clear();
					}
				} else {
					String fileName = dirName + File.separator + schProps.get("SCHEDULENAME") + " - " + reportName + " - " + proper + ".xlsx";
					// Without merging, each report gets its own workbook stream and file; in merge
					// mode no stream is created here, so sheets go into the existing sxssf, and
					// the first report's path is kept as the single output name.
					if (!rllo.isXLSMerge()) {
						sxssf = new SXSSFStream(fileName);
					} else {
						if (mergedFileName == null) {
							mergedFileName = fileName;
						}
						tempFileName = mergedFileName;
					}
					currSheetName = reportName;
					// Names of 30 or more characters are cut to their first 29, so a 35-character
					// report name becomes a 29-character sheet name, within Excel's sheet-name
					// limit.
					if (reportName.length() >= 30) {
						currSheetName = reportName.substring(0, 29);
						OpManagerLogger.printLog(4, "Advanced Report Name is more than 30 characters, hence trimming it while creating XLSX Sheet");
						OpManagerLogger.printLog(4, "Report Name :: " + reportName);
						OpManagerLogger.printLog(4, "Sheet Name :: " + currSheetName);
					}
					reportDescription = "Report Description : " + (reportDescription == null ? "" : reportDescription);
					sxssf.createSheet(currSheetName, NmsUtil.GetString("webclient.common.advancedReport"), "Report Name : " + reportName, reportDescription);
					new AdvancedReportsUtil().generateReport(cusParams, null, this);
					if (!rllo.isXLSMerge()) {
						sxssf.generateXLSX(sxssf.getSxssfWB(), new File(fileName));
						this.createFileAndSetAttributes(schReports, fileName);
					}
				}
				// Clearing these values makes the next pass reload them for the next queued report
				// and keeps one report's description from carrying into the next.
				schProps = null;
				customReportDetails = null;
				reportDescription = null;
			} while (!rllo.isEmpty());
			// The merged workbook is written once, after all sheets are added, to the first
			// report's path held in tempFileName.
			if (rllo.isXLSMerge()) {
				sxssf.generateXLSX(sxssf.getSxssfWB(), new File(tempFileName));
				this.createFileAndSetAttributes(schReports, tempFileName);
			}
			sendAndUpdateSchedule(schReports);
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while generating Advanced Reports for Schedulereports", ex);
		}

	}

	/**
	 * Joins the schedule, its settings, its report entry and its user mapping on SCHEDULEID for
	 * one schedule id. If several rows match, the last row's values overwrite the earlier ones. A
	 * query error is logged, and the map built so far, possibly empty, is still returned.
	 */
	private Map getSchduleReportProps(long scheduleId) {
		Map SchProps = new HashMap();
		try {

			SelectQuery advQuery = new SelectQueryImpl(new Table("ScheduleReportTypes"));
			advQuery.addJoin(new Join(new Table("ScheduleReportTypes"), new Table("ScheduleSettings"), new String[] { "SCHEDULEID" }, new String[] { "SCHEDULEID" }, Join.INNER_JOIN));
			advQuery.addJoin(new Join(new Table("ScheduleReportTypes"), new Table("ScheduleReports"), new String[] { "SCHEDULEID" }, new String[] { "SCHEDULEID" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(new Column("ScheduleReportTypes", "SCHEDULEID"), new Column("SCHEDULETOUSERMAPPING", "SCHEDULEID"), QueryConstants.EQUAL);
			advQuery.addJoin(new Join("ScheduleReportTypes", "SCHEDULETOUSERMAPPING", crit, Join.INNER_JOIN));
			advQuery.addSelectColumn(new Column("ScheduleReportTypes", "REPORTNAMES"));
			advQuery.addSelectColumn(new Column("ScheduleReportTypes", "SCHEDULEID"));
			advQuery.addSelectColumn(new Column("ScheduleSettings", "ReportFormat"));
			advQuery.addSelectColumn(new Column("ScheduleSettings", "SCHEDULEID"));
			advQuery.addSelectColumn(new Column("ScheduleReports", "SCHEDULENAME"));
			advQuery.addSelectColumn(new Column("ScheduleReports", "DESCRIPTION"));
			advQuery.addSelectColumn(new Column("ScheduleReports", "SCHEDULEID"));
			advQuery.addSelectColumn(new Column("SCHEDULETOUSERMAPPING", "SCHEDULEID"));
			advQuery.addSelectColumn(new Column("SCHEDULETOUSERMAPPING", "LAST_MODIFIED_USERID"));
			advQuery.setCriteria(new Criteria(new Column("ScheduleReportTypes", "SCHEDULEID"), scheduleId, QueryConstants.EQUAL));

			DataObject dataObj = DataAccess.get(advQuery);
			Iterator<Row> iter = dataObj.getRows("ScheduleReportTypes");
			while (iter.hasNext()) {
				Row row = iter.next();
				Row schSetting = dataObj.getRow("ScheduleSettings", row);
				Row scheduleReports = dataObj.getRow("ScheduleReports", row);
				Row scheduleUser = dataObj.getRow("SCHEDULETOUSERMAPPING", row);
				SchProps.put("REPORTFORMAT", schSetting.get("ReportFormat").toString());
				SchProps.put("REPORTNAMES", row.get("REPORTNAMES").toString());
				SchProps.put("SCHEDULENAME", scheduleReports.get("SCHEDULENAME"));
				SchProps.put("DESCRIPTION", scheduleReports.get("DESCRIPTION"));
				SchProps.put("USERID", scheduleUser.get("LAST_MODIFIED_USERID"));
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "Exception occured while getSchduleReportProps for Advanced Reports ", ex);
		}
		return SchProps;
	}

	/**
	 * Sends the files, writes an audit log entry, then moves the schedule to its next time and
	 * sets its flags. An exception is only printed, so a failure while sending skips the schedule
	 * update.
	 */
	private void sendAndUpdateSchedule(ScheduleReports sch) {
		try {
			sch.sendType(rllo.getReportId(), sch.getDirName(), sch.getFullfileNameforRep(), sch.getlengthofReportFiles());
			addAudit();
			sch.updateScheduleTime(rllo.getReportId());
			sch.setupdated(true);
			sch.setupdatedmonthly(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void addAudit() {
		new PersistLogs().addReportLog(rllo.getReportId(), "Report generated successfully");
	}
	/**
	 * Creates an empty file if generation produced none, so the name and size can still be
	 * recorded. The new name goes in front of the comma list and its size is added to the running
	 * total. For example, "a.pdf," with 1000 bytes plus a 2048-byte b.pdf gives "b.pdf,a.pdf," and
	 * 3048.
	 */
	private void createFileAndSetAttributes(final ScheduleReports schReports, final String fileName) throws IOException {
		final File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		final String fullfile = fileName + "," + schReports.getFullfileNameforRep();
		schReports.setfullFileNameforRep(fullfile);
		long filelength = file.length();
		filelength += schReports.getlengthofReportFiles();
		schReports.setlengthofReportFiles(filelength);
	}
}
