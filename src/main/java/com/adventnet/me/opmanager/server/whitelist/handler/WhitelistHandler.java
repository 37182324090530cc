/*
 * Serves the file integrity feature's settings, listings and actions: it reads and writes the
 * whitelistTask schedule through the task engine's Scheduler and Persistence beans, records
 * per-file categories through WhitelistDao and WhitelistUtilityDao, and reports the blacklisted
 * and tampered files held by BlacklistedFiles as JSON. Scans run either on demand in a new
 * WhitelistScanThread or from the scheduled task, and disableFI decides whether the scheduled one
 * does any work. On startup fileIntegrityFreshStartOperations refreshes stored checksums before it
 * sets the first scan start. Most methods log a failure and rethrow it, but
 * fileIntegrityFreshStartOperations and disableFI absorb it, and the thin DAO delegates pass
 * exceptions through unlogged.
 */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistUtilityDao;
import com.adventnet.me.opmanager.server.whitelist.model.FileIntegrityDetailsModel;
import com.adventnet.me.opmanager.server.whitelist.util.BlacklistedFiles;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.io.File;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhitelistHandler {

    /**
     * Shared handler returned by getInstance; the class keeps no other fields, so all callers work
     * against the same DAO and scheduler state.
     */
    private static WhitelistHandler handle = null;

    /**
     * Creates the handler on the first call and returns the same object after that.
     */
    public static WhitelistHandler getInstance() {
        if (handle == null) {
            synchronized (WhitelistHandler.class) {
                handle = new WhitelistHandler();
            }
        }
        return handle;
    }

    /**
     * Starts a fresh scan thread on each call and returns at once without waiting for the scan;
     * failures inside the scan are caught in the thread's run and never reach this method.
     */
    public void instantScan() throws Exception {
        try {
            final WhitelistScanThread threadObj = new WhitelistScanThread();
            threadObj.start();
        } catch (final Exception e) {
            OpManagerLogger.printErr(1,"Exception in instantScan() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds {"fileIntegrityScanEnabled": flag, "fileIntegrityScanScheduleTime": {"hours": h,
     * "minutes": m}} from stored values; a missing or non-numeric hours or minutes property makes
     * Integer.valueOf throw, which is logged and rethrown.
     */
    public JSONObject getFileIntegritySettings() throws Exception {
        final JSONObject whitelistSettings = new JSONObject();
        try {
            final Properties scanTimeProp = WhitelistDao.getWhitelistTimeValue();
            final JSONObject scheduletimeObj = new JSONObject();
            scheduletimeObj.put("hours", Integer.valueOf(scanTimeProp.getProperty("hours")));
            scheduletimeObj.put("minutes", Integer.valueOf(scanTimeProp.getProperty("minutes")));
            whitelistSettings.put("fileIntegrityScanEnabled", WhitelistDao.isFileIntegrityScanEnabled());
            whitelistSettings.put("fileIntegrityScanScheduleTime", scheduletimeObj);
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in getFileIntegritySettings() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
        return whitelistSettings;

    }
    
    /**
     * Plain pass-through to the DAO with no logging, so any exception goes straight to the caller.
     */
    public static Boolean isFileIntegritySchedulerEnabled() throws Exception {
    	return WhitelistDao.isFileIntegrityScanSchedulerEnabled();
    }
    
    public static Boolean isStartTimeNA() throws Exception {
    	return WhitelistDao.isStartTimeNA();
    	
    }

    /**
     * Only the exact string "true" takes the first branch; any other value takes the else branch,
     * and an absent parameter raises a NullPointerException that is logged and rethrown.
     */
    public void updateFileIntegritySettings(final HttpServletRequest request) throws Exception {
        try {
            if(request.getParameter("fileIntegrityScanEnabled").equals("true")) {
                Scheduler sb = (Scheduler) BeanUtil.lookup("Scheduler");
                // Admin status 4 is set before the Periodic row is edited and status 3 after
                // updateSchedule, so the new start time is saved between the two status changes.
                sb.setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule("whitelistTask"), PersistenceUtil.getIDByNameForTask("whitelistTask"),4);
                final Persistence p                 = (Persistence)BeanUtil.lookup("Persistence");
                // Loads the Schedule_Pers rows for the schedule named whitelistTask, whose
                // Periodic START_DATE column sets when the recurring scan begins.
                final DataObject scheduleDO         = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule","SCHEDULE_NAME"), "whitelistTask", QueryConstants.EQUAL));
                // The start is today's ISO date plus the request's hour and minute as sent, e.g.
                // hour "2" and minute "30" give "<today> 2:30:00".
                scheduleDO.set("Periodic", "START_DATE", LocalDate.now() + " " + request.getParameter("fileIntegrityScanScheduleHour") + ":" + request.getParameter("fileIntegrityScanScheduleMinute") + ":00");
        	    sb.updateSchedule(scheduleDO);
                sb.setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule("whitelistTask"), PersistenceUtil.getIDByNameForTask("whitelistTask"),3);
            } else {
                Scheduler sb = (Scheduler) BeanUtil.lookup("Scheduler");
                // With the scan flag off, only status 4 is applied and the stored start time is
                // left as it was.
                sb.setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule("whitelistTask"), PersistenceUtil.getIDByNameForTask("whitelistTask"),4);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in updateFileIntegritySettings() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores the files under one of three categories and then drops them from BlacklistedFiles; an
     * empty array or any other category changes nothing.
     */
    public void applyActionOnFiles(final HttpServletRequest request, final String userName) throws Exception {
        try {
            final String category = request.getParameter("category");
            // The filesJSONArray parameter must be a JSON array; malformed text throws here and is
            // logged and rethrown.
            final JSONArray CustomFilesList = new JSONArray(request.getParameter("filesJSONArray"));
            // Matching ignores case, but the category is always stored with the canonical spelling
            // of that branch, so "whitelisted" is saved as "Whitelisted".
            if (category.equalsIgnoreCase("Whitelisted") && CustomFilesList.length() > 0) {
                WhitelistDao.getInstance().addCustomFilesInDB(CustomFilesList, "Whitelisted", userName);
                BlacklistedFiles.getInstance().removeBlackListFiles(CustomFilesList);
            } else if (category.equalsIgnoreCase("Excluded") && CustomFilesList.length() > 0) {
                WhitelistDao.getInstance().addCustomFilesInDB(CustomFilesList, "Excluded", userName);
                BlacklistedFiles.getInstance().removeBlackListFiles(CustomFilesList);
            } else if (category.equalsIgnoreCase("BlackListed") && CustomFilesList.length() > 0) {
                WhitelistDao.getInstance().addCustomFilesInDB(CustomFilesList, "BlackListed", userName);
                BlacklistedFiles.getInstance().removeBlackListFiles(CustomFilesList);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in applyActionOnFiles() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists the blacklisted files and the tampered files, each as an array of objects, together
     * with the last scan time and the scan-enabled flag.
     */
    public JSONObject getFilesIntegrityList() throws Exception {
        final JSONObject whitelistSettings = new JSONObject();
        try {
            final Long lastScannedOn = BlacklistedFiles.getLastScanTime();
            final JSONArray blackListedFilesArray = new JSONArray();
            final List<FileIntegrityDetailsModel> blackListedFiles = BlacklistedFiles.getInstance().getBlackListedFiles();
            for (int iter = 0; iter < blackListedFiles.size(); iter++) {
                final JSONObject blackListObj = new JSONObject();
                // baseDir joins server.dir and the file path with no separator added, e.g.
                // "/opt/app" and "/conf/x" give "/opt/app/conf/x", so the path is expected to
                // begin with one.
                blackListObj.put("baseDir", new File(System.getProperty("server.dir") + blackListedFiles.get(iter).getFilePath())); // No I18N
                blackListObj.put("filePath", blackListedFiles.get(iter).getFilePath());
                blackListObj.put("fileName", blackListedFiles.get(iter).getFileName());
                blackListObj.put("currentCheckSum", blackListedFiles.get(iter).getCurrentChecksum());
                blackListedFilesArray.put(blackListObj);
            }
            // Tampered entries carry the same fields as blacklisted ones plus expectedCheckSum, so
            // the checksum that was found can be compared with the one that is stored.
            final JSONArray tamperedFilesArray = new JSONArray();
            final List<FileIntegrityDetailsModel> tamperedFiles = BlacklistedFiles.getInstance().getTamperedFiles();
            for (int iter = 0; iter < tamperedFiles.size(); iter++) {
                final JSONObject tamperedObj = new JSONObject();
                tamperedObj.put("baseDir", new File(System.getProperty("server.dir") + tamperedFiles.get(iter).getFilePath())); // No I18N
                tamperedObj.put("filePath", tamperedFiles.get(iter).getFilePath());
                tamperedObj.put("fileName", tamperedFiles.get(iter).getFileName());
                tamperedObj.put("currentCheckSum", tamperedFiles.get(iter).getCurrentChecksum());
                tamperedObj.put("expectedCheckSum", tamperedFiles.get(iter).getExpectedCheckSum());
                tamperedFilesArray.put(tamperedObj);
            }
            whitelistSettings.put("blacklistedFiles", blackListedFilesArray);
            whitelistSettings.put("tamperedFiles", tamperedFilesArray);
            // A positive time is formatted for display; 0 or a negative value is stored raw under
            // "lastScanedOn", which lets the client tell that no scan time is recorded.
            if (lastScannedOn > 0) {
                whitelistSettings.put("lastScanedOn", ReportUtil.getInstance().formatDefaultTime(lastScannedOn));
            } else {
                whitelistSettings.put("lastScanedOn", lastScannedOn);
            }
            whitelistSettings.put("isScanEnabled", WhitelistDao.isFileIntegrityScanEnabled());
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in getFilesIntegrityList() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
        return whitelistSettings;
    }

    /**
     * Wraps the DAO's custom files list under the key "FilesJSONArray".
     */
    public JSONObject getFilesIntegrityReports() throws Exception {
        final JSONObject whitelistSettings = new JSONObject();
        try {
            whitelistSettings.put("FilesJSONArray", WhitelistDao.getInstance().getCustomFilesList());
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in getFilesIntegrityReports() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
        return whitelistSettings;
    }

    /**
     * Checksums are refreshed before the start time is set; if the first step throws, the second
     * is skipped, and the failure is only logged and never reaches the caller.
     */
    public void fileIntegrityFreshStartOperations() {
    	
    	try {
            updateCheckSumOnFreshStart();
            updateScanStartTimeOnFirstStart();
    	} catch (final Exception e)
        {
            OpManagerLogger.printErr(1,"File Integrity FreshStart Operations Failed : " + e.getMessage(), e);
            e.printStackTrace();
        }
    	
    }
    
    /**
     * Delegates to the DAO's fresh-start refresh of dynamic files and logs and rethrows any
     * failure.
     */
    public void updateCheckSumOnFreshStart() throws Exception {
        try {
            WhitelistDao.getInstance().updateDynamicFilesOnFreshStart();
        } catch (final Exception e) {
            OpManagerLogger.printErr(1,"Exception in updateCheckSumOnFreshStart() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Moves the whitelistTask Periodic START_DATE to today at the current time plus ten minutes.
     */
    public void updateScanStartTimeOnFirstStart() throws Exception {
        try {
            // schedule the first scan ten minutes from now
            final Date dt = new Date();
            dt.setTime(System.currentTimeMillis() + 600000);
            Scheduler sb = (Scheduler) BeanUtil.lookup("Scheduler");
            final Persistence p                 = (Persistence)BeanUtil.lookup("Persistence");
            final DataObject scheduleDO         = p.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule","SCHEDULE_NAME"), "whitelistTask", QueryConstants.EQUAL));
            // Date's getHours and getMinutes are not zero-padded, so 09:05 becomes "<today>
            // 9:5:00"; the date part always comes from LocalDate.now().
            scheduleDO.set("Periodic", "START_DATE", LocalDate.now() + " " + dt.getHours() + ":" + dt.getMinutes() + ":00");
    	    sb.updateSchedule(scheduleDO);
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in updateFileIntegritySettings() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Sets admin status 4, the same value updateFileIntegritySettings applies when the scan flag
     * is not "true".
     */
    public void disableScanOnRestrictedEditions() throws Exception {
        try {
            Scheduler sb = (Scheduler) BeanUtil.lookup("Scheduler");
            sb.setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule("whitelistTask"), PersistenceUtil.getIDByNameForTask("whitelistTask"),4);
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"Exception in disableScanOnFreshStart() whitelist Handler : " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Sends the HTML report from getHtmlMessageContent to the single toAddress, using the overload
     * with cc recipients only when ccMailId is non-empty.
     */
    public void sendMail(final Properties properties) throws Exception{

        try {
            final String htmlMessage = getHtmlMessageContent(properties);

            if(properties.containsKey("ccMailId") && properties.getProperty("ccMailId") != null && !properties.getProperty("ccMailId").isEmpty()) {
                // The cc list is split on commas without trimming, so "a@x, b@y" yields "a@x" and
                // " b@y" with a leading space.
                final String[] ccIds = (properties.getProperty("ccMailId")).split(",");
                new SendEmail().sendMail("", htmlMessage, "BOTH", null, properties.getProperty("subject"), new String[] {properties.getProperty("toAddress")}, ccIds, properties.getProperty("fromAddress"), null);  // No I18N
            }else {
                new SendEmail().sendMail("", htmlMessage, "BOTH", null, properties.getProperty("subject"), new String[] {properties.getProperty("toAddress")}, properties.getProperty("fromAddress"), null);  // No I18N
            }
        } catch (final Exception e) {
            e.printStackTrace();
            OpManagerLogger.printErr(1,"Sending file integrity report to OpManager support failed " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Never throws: any failure while building is logged and the empty string is returned, which
     * sendMail then sends as the body.
     */
    private String getHtmlMessageContent(final Properties properties) {
        String htmlMessage = "";
        try {
            // Property values are appended as given; StringBuilder writes a missing one as the
            // text "null".
            String productName = properties.getProperty("productName");
            StringBuilder htmlBuffer = new StringBuilder();
            htmlBuffer.append("<html> <head>");
            htmlBuffer.append("<meta http-equiv='Content-Language' content='en-us'>");
            htmlBuffer.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
            htmlBuffer.append("<meta name='ProgId' content='FrontPage.Editor.Document'>");
            htmlBuffer.append("<title>File Integrity Report</title>");
            htmlBuffer.append("</head>");
            htmlBuffer.append("<body bgcolor='#ffffff' text='#000000' link='#0000ff' vlink='#0000ff' alink='#0000ff'>");
            htmlBuffer.append("<table border='0' cellpadding='5' cellspacing='1' width='100%'>");
            
            htmlBuffer.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Title</b></font></td></tr>");
            htmlBuffer.append("<tr><td colspan=2 bgcolor='#F9F9F5'><font face='verdana' size='2'>")
                    .append(productName).append(" - File Integrity Check Notification</font></td></tr>"); //NO I18N
            htmlBuffer.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Message</b></font></td></tr>");
            htmlBuffer.append("<tr><td colspan=2 bgcolor='#F9F9F5'><p><font face='verdana' size='2'><p>")//NO I18N
            	.append(productName)
            	.append(" service has encountered a file with <b>improper checksum</b>. Please find the details below.</p></font></p></td></tr>");

            
            htmlBuffer.append("<tr><td colspan=2 bgcolor='#D1DDF5'><font face='verdana' size='2'><b>Details</b></font></td></tr>");

            // The Contact Mail ID row appears only when fromAddress is present and non-empty; all
            // the other detail rows are always written.
            if (properties.containsKey("fromAddress") && properties.getProperty("fromAddress") != null && !properties.getProperty("fromAddress").isEmpty() ) {
                htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Contact Mail ID</font></td>"); //NO I18N
                htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("fromAddress")) //No I18N
                        .append(" </font></td></tr>");
            }

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Product Name</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(productName) //No I18N
                    .append(" </font></td></tr>");

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Product Version</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("productVersion")) //No I18N
                    .append(" </font></td></tr>");

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>User Type</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("userType")) //No I18N
                    .append(" </font></td></tr>");

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>File Path</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("filePath")) //No I18N
                    .append(" </font></td></tr>");

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Current CheckSum</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("currentChecksum")) //No I18N
                    .append(" </font></td></tr>");

            htmlBuffer.append("<tr><td width='150' bgcolor='#EBF4F7'><font face='verdana' size='2'>Expected CheckSum</font></td>"); //NO I18N
            htmlBuffer.append("<td width='580' bgcolor='#F9F9F5'><font face='verdana, helvetica, arial' size='2'>").append(properties.getProperty("expectedChecksum")) //No I18N
                    .append(" </font></td></tr>"); 

            htmlBuffer.append("</table>");
            
            htmlBuffer.append("<table border='0' cellpadding='5' cellspacing='1' width='100%'>");
            htmlBuffer.append("<tr><td align='right' bgcolor='#D1DDF5'><font face='verdana, helvetica, arial' size='2'></font></td></tr>"); //NO I18N
            htmlBuffer.append("<tr><td><p align='right'><font face='verdana' size='2' color='#999999'><b>Reported by : ")
            .append(productName).append("</b></font></td></tr>");                 //No I18N
            
            htmlBuffer.append("</table>");
            htmlBuffer.append("</body></html>");
            htmlMessage = htmlBuffer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            OpManagerLogger.printErr(1,"Sending file integrity report to OpManager support failed. Error forming HTML message " + e.getMessage(), e);

        }

        return htmlMessage;
    }
    
    /**
     * Maps the category to its canonical spelling; anything other than BlackListed or Excluded,
     * ignoring case, is stored as Whitelisted, and a null category throws a NullPointerException.
     */
    public Boolean addNewWhitelistedFile(String filePath , String fileName, String category) throws Exception {
    	String cat = "Whitelisted";
    	if(category.equalsIgnoreCase("BlackListed")) {
    		cat = "BlackListed";
    	}else if(category.equalsIgnoreCase("Excluded")) {
    		cat = "Excluded";
    	}
    	return WhitelistUtilityDao.getInstance().addNewWhitelistedFileInDB(filePath,fileName,cat);
    }
    
    /**
     * Plain delegate to the utility DAO; its Boolean result is returned unchanged.
     */
    public Boolean updateWhitelistedFileChecksum(final String filePath, final String fileName) throws Exception {
    	return WhitelistUtilityDao.getInstance().updateWhitelistedFileChecksum(filePath,fileName);
    }
    
	/**
	 * Returns true when scheduled scans should do nothing: on a non-64-bit runtime, when the
	 * DISABLE_FI parameter is "true", on the RMM edition, or when neither the OPM nor the OPMPLUS
	 * flag is set.
	 */
	public boolean disableFI() {
		try {
			// A 64-bit runtime is detected when os.arch contains "64", e.g. "amd64", or when
			// sun.arch.data.model equals "64".
			final boolean isOPM64bit = (System.getProperty("os.arch") != null && System.getProperty("os.arch").contains("64")) || (System.getProperty("sun.arch.data.model") != null && System.getProperty("sun.arch.data.model").equals("64"));
			OpManagerLogger.printLog(4, "File Integrity DISABLE_FI :: " + NmsUtil.getParameter("DISABLE_FI") + ", os arch :: " + System.getProperty("os.arch") + ", sun.arch.data.model :: " + System.getProperty("sun.arch.data.model") + ", isOPM64bit : " + isOPM64bit);
			return !isOPM64bit || (NmsUtil.getParameter("DISABLE_FI") != null && NmsUtil.getParameter("DISABLE_FI").equals("true"))
					|| NmsUtil.isRMMEdition || (!NmsUtil.isOPM && !NmsUtil.isOPMPLUS);
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.printLog(0,"File Integrity DISABLE_FI :: " + NmsUtil.getParameter("DISABLE_FI") + ", os arch :: " + System.getProperty("os.arch") + ", sun.arch.data.model :: " + System.getProperty("sun.arch.data.model")); //No I18N
			OpManagerLogger.printErr(1, "File Integrity Exception in disableFI() method WhitelistHandler file "+e.getMessage(), e);
			// On any exception the method reports true, so a failed check leaves the scheduled
			// scan idle.
			return true;
		}
	}
	
	/**
	 * Returns the checksum the DAO stores for this path and name, with no logging.
	 */
	public String getFileChecksumFromDB(String filePath, String fileName)throws Exception
	{
		return WhitelistDao.getInstance().getFileChecksum(filePath,fileName);
	}
    
}
