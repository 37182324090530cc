/*
 * Collects the results of one discovery run for a profile, stores them as rows of the
 * NetworkDiscoveryReports table and mails them back as a PDF. Callers add entries to two in-memory
 * lists, one for devices and one for interfaces. dump and dumpIntfData then write those entries
 * with the profile id and the timestamp taken in the constructor. The mail methods query rows that
 * match that same profile, type and timestamp, render them with PDFUtil and send them through
 * OpManagerUtil. A report therefore finds only rows written by this same instance, so the matching
 * dump has to run before the mail call.
 */
package com.me.opmanager.server.discovery;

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
import com.adventnet.nms.netwatch.DiscoveryAPI;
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
import java.util.Objects;
import java.util.Properties;

public class NetworkDiscoveryReports {

    /**
     * Written into PROFILEID of every stored row and used again as a query filter, so it has to be
     * a value the persistence layer can match with EQUAL.
     */
    private final Object profileId;
    private List<Properties> deviceProps;
    private List<Properties> intfProps;
    /**
     * Set once at construction, written into TIME of every row and matched exactly when reading
     * back; this separates this run's rows from earlier runs of the same profile.
     */
    private final long discoveryTime;

    public NetworkDiscoveryReports(final Object profileId) {
        this.profileId = profileId;
        this.deviceProps = new ArrayList<Properties>();
        this.intfProps = new ArrayList<Properties>();
        this.discoveryTime = System.currentTimeMillis();
    }

    // The devices of a range are discovered in threads of their own, each adding its entry.
    synchronized void addDeviceDetails(Properties prp) {
        this.deviceProps.add(prp);
    }

    /**
     * Synchronized on the instance, like addDeviceDetails, because entries can arrive from several
     * discovery threads.
     */
    synchronized void addIntfDetails(Properties prp) {
        this.intfProps.add(prp);
    }

    /**
     * Passes false, so each device entry's deviceType is stored exactly as given, with no template
     * lookup.
     */
    public void dump() {
        this.dumpToDB(this.deviceProps, this.profileId, false);
    }

    /**
     * Interface entries carry a numeric template type id in deviceType, so true is passed to
     * resolve it to a template name before storing.
     */
    void dumpIntfData() {
        this.dumpToDB(this.intfProps, this.profileId, true);
    }

    /**
     * The type string picks which stored rows are read and which PDF column headings are used; it
     * has to equal the "type" property the entries carried when they were dumped.
     */
    void sendDeviceMailReport(String profileName, String mailId, String subject, String message) {
        this.sendEmail(profileName, mailId, this.profileId, "Device", subject, message);
    }

    void sendIntfMailReport(String profileName, String mailId, String subject, String message) {
        this.sendEmail(profileName, mailId, this.profileId, "Interface", subject, message);
    }

    /**
     * Runs in order: read this run's rows, return quietly if there are none or no mail server is
     * set, build the subject, header and body, write a PDF under AIM_ROOT/temp, then send it as an
     * attachment. Exceptions from PDF creation or sending are printed and swallowed, so the caller
     * is not told about a failure.
     */
    private void sendEmail(String profileName, String mailId, final Object profileId, String type, String subject, String messageContent) {
        List<Properties> reportDetails = this.getSortedDetails(profileId, type);
        if (reportDetails.isEmpty()) {
            DiscoveryAPI.println("Report details is empty for the profile :: " + profileName + " type :: " + type);
            return;
        }
        // A null result is treated as "no mail server configured", and nothing is generated or
        // sent.
        final Properties mailPrp = RelationalMailServer.getInstance().getMailServerSettings(1);
        if (mailPrp == null) {
            DiscoveryAPI.println("Mail server not configured to send the Network Discovery Report");
            return;
        }
        final Date date = new Date();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE, MMMMM dd, yyyy");
        final boolean isIntfReport = type.equals("Interface");
        final String defEmailSubject = isIntfReport ? NmsUtil.GetString("weblcient.discovery.interface.reports.emailsubject") : NmsUtil.GetString("weblcient.discovery.device.reports.emailsubject");
        // Only a null subject or message falls back to the localized default; an empty string is
        // used as given.
        final String emailSub = (subject == null) ? defEmailSubject : subject;
        final String headerName = emailSub + " for " + profileName;
        // The subject gets today's date as full weekday, full month name, two-digit day and
        // four-digit year; the PDF header gets the profile name instead.
        final String emailSubject = emailSub + " - " + dateFormat.format(date).toString();
        String fromEmailId = mailPrp.getProperty("fromemailid");
        fromEmailId = ((fromEmailId == null) ? "notification@reports.example" : fromEmailId);
        final String messageCont = (messageContent == null) ? NmsUtil.GetString("weblcient.discovery.reports.emailmessage") : messageContent;
        // MessageFormat puts the dated subject in place of {0}; a lone apostrophe in the message
        // starts a quoted section and is not printed.
        final String message = MessageFormat.format(messageCont, emailSubject);
        try {
            final PDFUtil pdfUtil = new PDFUtil();
            // The millisecond timestamp gives the file a different name for calls made in
            // different milliseconds, so reports for the same profile do not overwrite each other.
            final String reportName = "NetworkDiscovery_" + profileName + System.currentTimeMillis() + ".pdf";
            final String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + reportName;
            // Six headings; the interface layout shows the device name in the second column, where
            // the device layout shows the IP address.
            final String[] fieldHeader = { isIntfReport ? "INTERFACE NAME" : "DEVICENAME", isIntfReport ? "DEVICENAME" : "IPADDRESS", isIntfReport ? "INTERFACE TYPE" : "DEVICETYPE", "SNMP", "ACTION", "DESCRIPTION" };
            pdfUtil.getDiscoveryReportsPDF(fileName, reportDetails, fieldHeader, headerName);
            // mailId is a comma-separated recipient list, split without trimming, so spaces after
            // commas stay in the addresses.
            OpManagerUtil.getInstance().sendMail(message, null, null, null, emailSubject, mailId.split(","), fromEmailId, fileName);
            DiscoveryAPI.println("Email sent Successfully :: fileName :: " + fileName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each matching row to the property keys the PDF uses, sorted ascending by ACTION and
     * then by IPADDRESS; null columns become empty strings. On a query error the rows gathered so
     * far are returned, possibly none, and an empty list makes sendEmail skip the mail.
     */
    private List<Properties> getSortedDetails(final Object profileId, final String type) {
        final List<Properties> reportDetails = new ArrayList<Properties>();
        final boolean isIntfReport = type.equals("Interface");
        try {
            final SelectQuery sq = new SelectQueryImpl(new Table("NetworkDiscoveryReports"));
            sq.addSelectColumn(new Column("NetworkDiscoveryReports", "*"));
            sq.addSortColumn(new SortColumn("NetworkDiscoveryReports", "ACTION", true));
            sq.addSortColumn(new SortColumn("NetworkDiscoveryReports", "IPADDRESS", true));
            // All three conditions must hold; the TIME match on discoveryTime leaves out rows from
            // other runs of the same profile.
            sq.setCriteria(new Criteria(new Column("NetworkDiscoveryReports", "PROFILEID"), profileId, QueryConstants.EQUAL).and(new Criteria(new Column("NetworkDiscoveryReports", "TYPE"), type, QueryConstants.EQUAL)).and(new Criteria(new Column("NetworkDiscoveryReports", "TIME"), Long.valueOf(this.discoveryTime), QueryConstants.EQUAL)));
            final DataObject dobj = DataAccess.get(sq);
            final Iterator<Row> rows = dobj.getRows("NetworkDiscoveryReports");
            while (rows.hasNext()) {
                final Row row = rows.next();
                final Properties prp = new Properties();
                prp.setProperty("displayName", Objects.toString(row.get("DEVICENAME"), ""));
                prp.setProperty("ipAddress", Objects.toString(row.get("IPADDRESS"), ""));
                prp.setProperty("deviceType", Objects.toString(row.get("DEVICETYPE"), ""));
                prp.setProperty("action", Objects.toString(row.get("ACTION"), ""));
                prp.setProperty("actionDescription", Objects.toString(row.get("ACTIONDESCRITION"), ""));
                prp.setProperty("isSnmp", Objects.toString(row.get("SNMPENABLED"), ""));
                prp.setProperty("category", Objects.toString(row.get("CATEGORY"), ""));
                prp.setProperty("vendorName", Objects.toString(row.get("VENDORNAME"), ""));
                reportDetails.add(prp);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return reportDetails;
    }

    /**
     * Builds one row per entry in a single WritableDataObject and stores them with one
     * DataAccess.add call. Any exception is printed and not rethrown; if it happens before the
     * add, no rows are written.
     */
    private void dumpToDB(final List<Properties> deviceProperties, final Object profileId, boolean isInterface) {
        try {
            DataObject intfDObj = null;
            if (isInterface) {
                // All interface templates are loaded once, because a null criteria fetches every
                // row; each entry is then matched in memory.
                intfDObj = DataAccess.get("InterfaceDefinitionTemplate", (Criteria)null);
            }
            final DataObject dObj = new WritableDataObject();
            // Loops over a copy of the list, so entries added after this point are not seen by
            // this loop.
            final List<Properties> logReportPrp = new ArrayList<Properties>(deviceProperties);
            for (final Properties prp : logReportPrp) {
                final Row row = new Row("NetworkDiscoveryReports");
                row.set("PROFILEID", profileId);
                row.set("DEVICENAME", prp.getProperty("displayName"));
                row.set("IPADDRESS", prp.getProperty("ipAddress"));
                String deviceType = prp.getProperty("deviceType");
                if (isInterface) {
                    // For interfaces the type holds a template type id; resolve it to the template name
                    final Iterator<Row> rows = intfDObj.getRows("InterfaceDefinitionTemplate", new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"), Long.valueOf(Long.parseLong(deviceType)), QueryConstants.EQUAL));
                    // If no template matches, the numeric id itself is stored as DEVICETYPE.
                    if (rows.hasNext()) {
                        final Row nRow = rows.next();
                        deviceType = nRow.get("NAME").toString();
                    }
                }
                row.set("DEVICETYPE", deviceType);
                row.set("SNMPENABLED", prp.getProperty("isSnmp"));
                row.set("ACTION", prp.getProperty("action"));
                row.set("ACTIONDESCRITION", prp.getProperty("actionDescription"));
                // TYPE comes from each entry's own "type" property, not from isInterface;
                // getSortedDetails matches it against "Device" or "Interface".
                row.set("TYPE", prp.getProperty("type"));
                row.set("TIME", Long.valueOf(this.discoveryTime));
                // A missing category or vendor is stored as "Unknown"; other missing properties
                // are stored as null.
                row.set("CATEGORY", prp.getProperty("category", "Unknown"));
                row.set("VENDORNAME", prp.getProperty("vendorName", "Unknown"));
                dObj.addRow(row);
            }
            DataAccess.add(dObj);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }
}
