/*
 * Collects per-device credential test results for one profile run, stores them and mails them as a
 * PDF report. Tester tasks append result Properties through addResultProps, and dump() writes the
 * collected entries as rows of the TestCredentialReports table. Every row is stamped with the
 * single time taken when the object was built. sendEmail either uses the in-memory list, for the
 * daily check profile, or reads back the rows whose profile and time match this run, renders them
 * to a PDF in the temp folder and mails it. The static getReportDetails reads an earlier run by an
 * explicit time.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TestCredentialReports {
    
    /**
     * Profile written into every stored row; the profileId inside each result Properties is not
     * used when storing.
     */
    private final Object profileId;
    private List<Properties> resultProps;
    /**
     * Set once at construction and used both as TIME for every stored row and as the key for
     * reading this run back, so all rows of one run share it even though each result also carries
     * its own time.
     */
    private final long currentTime;
    /**
     * Table name used both for the rows written and for the queries.
     */
    private static String testCredentialReports = "TestCredentialReports";   //NO I18N
    /**
     * Read by the testers before they add a result: when true, Passed results are dropped and only
     * Failed and Skipped ones reach the report.
     */
    private boolean skipPassedDevices = false;
    
    
    public TestCredentialReports(Object profileId) {
        this.profileId = profileId;
        this.resultProps = new ArrayList();
        this.currentTime = System.currentTimeMillis();
    }
    
    /**
     * Called by tester tasks once per tested device; entries keep insertion order and feed dump()
     * and daily-check emails.
     */
    public void addResultProps(Properties prp) {
        this.resultProps.add(prp);
    }
    
    public long getCurrentTime() {
        return this.currentTime;
    }
    
    /**
     * Returns the live list, so changes made by the caller show up in later dump() and sendEmail
     * calls.
     */
    public List<Properties> getResultProps() {
        return this.resultProps;
    }

    public boolean isSkipPassedDevices() {
        return skipPassedDevices;
    }

    public void setSkipPassedDevices(boolean skipPassedDevices) {
        this.skipPassedDevices = skipPassedDevices;
    }
    
    /**
     * Stores only what has been added so far; results added after this call are not written unless
     * it is called again.
     */
    public void dump() {
        dumpToDB(this.resultProps, this.profileId);
    }
    
    /**
     * The profileId parameter, not the field, chooses the data: the daily check profile (matched
     * ignoring case) uses the in-memory list, and any other profile reads rows stored with this
     * object's time, so for those dump() has to run first or the list is empty and nothing is
     * sent.
     */
    public void sendEmail(String profileId, String mailId, String subject, String messageContent) {
        List<Properties> reportDetails = profileId.equalsIgnoreCase("_OpmDailyCredentialCheck") ? this.resultProps : getReportDetails(profileId);//NO I18N
        if (!(reportDetails == null || reportDetails.isEmpty()) ) {
            // Without mail server settings nothing is sent and no PDF is built.
            Properties mailPrp = RelationalMailServer.getInstance().getMailServerSettings(1);
            if (mailPrp == null) {
                return;
            }

            Date date = new Date();
            // The pattern gives full weekday and month names, a two-digit day and a four-digit
            // year, appended to the subject after a dash.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE, MMMMM dd, yyyy"); //NO I18N
            String emailSubject = subject + " - " + dateFormat.format(date).toString();
            String headerName = subject;
            String fromEmailId = mailPrp.getProperty("fromemailid"); //NO I18N
            // Falls back to a fixed sender address when the settings have no fromemailid.
            fromEmailId = fromEmailId == null ? "notification@mailer.example" : fromEmailId;
            // The template's {0} placeholder receives the dated subject.
            String message = MessageFormat.format(messageContent, new Object[]{emailSubject});

            //code to generate the pdf
            try {
                PDFUtil pdfUtil = new PDFUtil();
                // Profile plus current milliseconds form the name, so two reports for the same
                // profile get different files unless built in the same millisecond.
                String reportName = "TestCredential_"+profileId+System.currentTimeMillis()+".pdf";//NO I18N
                String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + reportName;//NO I18N
                String[] fieldHeader = {"Device Name","Protocol","Result","Reason"};//NO I18N
                pdfUtil.getCredentialCheckReportsPDF(fileName, reportDetails, fieldHeader, headerName);
                // mailId is split on commas, so one string can name several recipients.
                OpManagerUtil.getInstance().sendMail(message, null, null, null, emailSubject, mailId.split(","), fromEmailId, fileName);//NO I18N
            } catch (Exception e) {
                e.printStackTrace();
            }
            //end of pdf code
        }
    }
    
    /**
     * All rows go into one DataObject and a single DataAccess.add call; missing keys in a result
     * become null column values, and an exception is printed and swallowed, so callers cannot tell
     * whether anything was stored.
     */
    private void dumpToDB(List<Properties> resultProperties,Object profileId) {
        try {
            DataObject dObj = new WritableDataObject();
            for(Properties prp : resultProperties) {
                Row row = new Row(testCredentialReports); //NO I18N
                row.set("PROFILEID", profileId);//NO I18N
                row.set("DEVICENAME", prp.getProperty("deviceName"));//NO I18N
                row.set("DISPLAYNAME", prp.getProperty("displayName"));//NO I18N
                row.set("PROTOCOL", prp.getProperty("protocol"));//NO I18N
                row.set("RESULT", prp.getProperty("result"));//NO I18N
                row.set("REASON", prp.getProperty("reason"));//NO I18N
                // The shared run time, not the per-result time, so the whole run can be read back
                // with one equality match.
                row.set("TIME", this.currentTime);//NO I18N
                dObj.addRow(row);
            }
            DataAccess.add(dObj);
        } catch(Exception x) {
            x.printStackTrace();
        }
    }
    
    /**
     * Reads this run's rows sorted by display name ascending; only display name, protocol, result
     * and reason are copied, so entries carry no device name.
     */
    private List<Properties> getReportDetails(Object profileId){
        List<Properties> reportDetails = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(testCredentialReports));
            sq.addSelectColumn(new Column(testCredentialReports, "*"));//NO I18N
            sq.addSortColumn(new SortColumn(testCredentialReports, "DISPLAYNAME", true));   //NO I18N
            // Both profile and exact time must match, so rows from other runs of the same profile
            // are excluded.
            sq.setCriteria(new Criteria(new Column(testCredentialReports, "PROFILEID"), profileId, QueryConstants.EQUAL).   //NO I18N
                                                                                      and(new Criteria(new Column(testCredentialReports, "TIME"), this.currentTime, QueryConstants.EQUAL)));
            DataObject dobj = DataAccess.get(sq);
            Iterator<Row> rows = dobj.getRows(testCredentialReports);
            while(rows.hasNext()){
                Row row = rows.next();
                Properties prp = new Properties();
                setIfPresent(prp, "displayName", row.get("DISPLAYNAME")); //NO I18N
                setIfPresent(prp, "protocol", row.get("PROTOCOL"));  //NO I18N
                setIfPresent(prp, "result", row.get("RESULT"));  //NO I18N
                setIfPresent(prp, "reason", row.get("REASON"));  //NO I18N
                reportDetails.add(prp);
            }
        } catch(Exception x) {
            // On a query error the entries read so far are returned, never null.
            x.printStackTrace();
        }
        return reportDetails;
    }
    
    /**
     * A null column leaves the key unset, since Properties.setProperty rejects null; a non-String
     * value fails the cast, and the caller's catch then ends its loop.
     */
    private static void setIfPresent(Properties prp, String key, Object value) {
        if (value != null) {
            prp.setProperty(key, (String) value);
        }
    }

    /**
     * Same query and mapping as the instance method, but for a caller-given run time, such as
     * getCurrentTime() of an earlier report object; a time with no matching rows gives an empty
     * list.
     */
    public static List<Properties> getReportDetails(Object profileId,long lastRunTime){
        List<Properties> reportDetails = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(testCredentialReports));
            sq.addSelectColumn(new Column(testCredentialReports, "*"));//NO I18N
            sq.addSortColumn(new SortColumn(testCredentialReports, "DISPLAYNAME", true));   //NO I18N
            sq.setCriteria(new Criteria(new Column(testCredentialReports, "PROFILEID"), profileId, QueryConstants.EQUAL).   //NO I18N
                                                                                      and(new Criteria(new Column(testCredentialReports, "TIME"), lastRunTime, QueryConstants.EQUAL)));
            DataObject dobj = DataAccess.get(sq);
            Iterator<Row> rows = dobj.getRows(testCredentialReports);
            while(rows.hasNext()){
                Row row = rows.next();
                Properties prp = new Properties();
                setIfPresent(prp, "displayName", row.get("DISPLAYNAME")); //NO I18N
                setIfPresent(prp, "protocol", row.get("PROTOCOL"));  //NO I18N
                setIfPresent(prp, "result", row.get("RESULT"));  //NO I18N
                setIfPresent(prp, "reason", row.get("REASON"));  //NO I18N
                reportDetails.add(prp);
            }
        } catch(Exception x) {
            x.printStackTrace();
        }
        return reportDetails;
    }    
}
