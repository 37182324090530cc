/*
 * Decides a boolean for each NCM message handed to modifyMsgProperty by reading the current
 * database state: whether devices, credentials, backups, schedules, policies, rules or discovery
 * results exist in a given condition. modifyMsgProperty picks a handler group by a marker
 * substring in the message name. Each handler then switches on the exact name and builds one
 * SelectQuery through the persistence layer, or a count query through RelationalAPI for discovery
 * reports, turning "a matching row exists" into true or false. Several names share
 * checkBackupSchedule, checkSNMPProfile and getEOLEOSStatus. No state is kept between calls, and
 * names that no switch knows yield true.
 */
package com.adventnet.me.opmanager.message.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * In every query branch, the DataObject from constructDataObject is only a placeholder that
 * persistence.get replaces. A result counts as non-empty when get returns a non-null DataObject
 * that contains the queried table, so each check amounts to "at least one row matched".
 */
public class NCMMsgHandler extends MsgHandler {

    /**
     * Used only by getEOLEOSStatus, which logs query and date-parse failures at SEVERE.
     */
    private static final Logger LOGGER = Logger.getLogger(NCMMsgHandler.class.getName());

    /**
     * Routing uses contains, not startsWith, so a marker may sit anywhere in the name. The first
     * check that matches wins, which makes the order of these tests matter for any name carrying
     * two markers. Only the discovery report and snapshot groups read dataMap.
     */
    @Override
    public boolean modifyMsgProperty(MsgContent msg, Map<String, Object> dataMap, HttpServletRequest request)
            throws Exception {

        String messageName = msg.getMsgName();

            // Common Msg Keys
            if (messageName.contains("NCMCommon_")) {
                // Common names need no extra input; each is answered from table-wide queries.
                return handleCommonMessages(messageName);
            }

            if (messageName.contains("NCMDiscoveryReport_")) {
                // The profile id is cast to String, so a value of another type throws
                // ClassCastException; an absent key passes null into the count query's PROFILEID
                // criterion.
                String profileId = (String) dataMap.get("NCMDiscoveryProfileID");
                return handleDiscoveryReportMessages(messageName, profileId);
            }

            if (messageName.contains("NCMDiscovery_")) {
                return handleDiscoveryMessages(messageName);
            }

            if (messageName.contains("Inventory_")) {
                return handleInventoryMessages(messageName);
            }

            if (messageName.contains("NCMCredentialProfiles_")) {
                return handleCredentialProfileMessages(messageName);
            }

            if (messageName.contains("NCMSnapshot_")) {
                // The device id scopes every snapshot query to one resource; like the profile id,
                // it must be a String or be absent, which gives null.
                String deviceId = (String) dataMap.get("NCMDeviceID");
                return handleSnapshotMessages(messageName, deviceId);
            }

            if (messageName.contains("NCMCompliance_")) {
                return handleComplianceMessages(messageName);
            }

            if (messageName.contains("NCMChangeManagement_")) {
                return handleChangeMgmtMessages(messageName);
            }

            if (messageName.contains("NCMSysoid_")) {
                return handleSysoidMessages(messageName);
            }

            if (messageName.contains("NCMSchedule_")) {
                return handleScheduleMessages(messageName);
            }

            // A name carrying none of the markers falls through to true without touching the
            // database.
            return true;
    }

    private boolean handleScheduleMessages(String messageName) throws Exception {
        switch (messageName) {
            case "NCMSchedule_MailServer":
                // True when NmsUtil reports no primary mail server settings.
                return !NmsUtil.hasPrimaryMailServerSettings();
            case "NCMSchedule_BackupSchedule":
                // True only when no enabled configuration-backup schedule exists; see
                // checkBackupSchedule.
                return (checkBackupSchedule());
        }
        return true;
    }

    private boolean handleSysoidMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMSysoid_SNMP": {
                // Delegates to checkSNMPProfile, so this is true only when no SNMP credential is
                // stored.
                return (checkSNMPProfile());
            }
            case "NCMSysoid_Sysoid": {
                sq = new SelectQueryImpl(new Table("NCMResource"));
                sq.addSelectColumn(new Column("NCMResource", "*"));
                sq.addSelectColumn(new Column("NCMDeviceSysoidMapping", "*"));
                // The left join keeps every NCMResource row, and the null RESOURCEID criterion on
                // the mapping side then keeps only resources with no NCMDeviceSysoidMapping row.
                // True means at least one such unmapped resource exists.
                sq.addJoin(new Join("NCMResource", "NCMDeviceSysoidMapping", new String[] { "RESOURCEID" },
                        new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
                sq.setCriteria(new Criteria(new Column("NCMDeviceSysoidMapping", "RESOURCEID"), null, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMResource")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Names not listed in the switch return true.
        return true;
    }

	/**
	 * Returns false as soon as one NCMSchedule row with task type "Configuration Backup" joins a
	 * Scheduled_Task row whose ADMIN_STATUS equals the local constant 3, and true otherwise.
	 * Schedules that exist only with another status, or none at all, give true. It is shared by
	 * NCMSchedule_BackupSchedule and Inventory_BackupSchedule.
	 */
	private boolean checkBackupSchedule() throws Exception {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		DataObject dobj = persistence.constructDataObject();
		SelectQuery sq = null;
		int SCHED_CONFIG_BACKUP_ENABLE=3;
		sq = new SelectQueryImpl(new Table("NCMSchedule"));
		sq.addSelectColumn(new Column("NCMSchedule", "*"));
		sq.addSelectColumn(new Column("Scheduled_Task", "*"));
		sq.addJoin(new Join("NCMSchedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
				new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
		// Because the second criterion tests a Scheduled_Task column, a schedule row with no
		// joined task has a null ADMIN_STATUS and cannot match, even though the join is a left
		// join.
		sq.setCriteria(new Criteria(new Column("NCMSchedule", "TASK_TYPE"), "Configuration Backup", QueryConstants.EQUAL)
				.and(new Column("Scheduled_Task", "ADMIN_STATUS"), SCHED_CONFIG_BACKUP_ENABLE, QueryConstants.EQUAL));
		dobj = persistence.get(sq);
		if (dobj != null && dobj.containsTable("NCMSchedule")) {
			return false;
		} else {
			return true;
		}
	}

    private boolean handleChangeMgmtMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMChangeManagement_Notification": {
                // True only when NCMChangeMgmtRule is completely empty; any single rule makes it
                // false.
                sq = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
                sq.addSelectColumn(new Column("NCMChangeMgmtRule", "*"));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMChangeMgmtRule")) {
                    return false;
                } else {
                    return true;
                }
            }
            case "NCMChangeManagement_Association": {
                sq = new SelectQueryImpl(new Table("NCMChangeMgmtRule"));
                sq.addSelectColumn(new Column("NCMChangeMgmtRule", "*"));
                sq.addSelectColumn(new Column("NCMCMRuleResourceMap", "*"));
                sq.addSelectColumn(new Column("NCMCMRuleDGMap", "*"));
                // Both map tables are left-joined, and both RULE_ID columns must be null. A rule
                // is kept only when it has no row in NCMCMRuleResourceMap and none in
                // NCMCMRuleDGMap, so a rule with a row in just one of them does not count. True
                // when at least one rule has neither.
                sq.addJoin(new Join("NCMChangeMgmtRule", "NCMCMRuleResourceMap", new String[] { "RULE_ID" },
                        new String[] { "RULE_ID" }, Join.LEFT_JOIN));
                sq.addJoin(new Join("NCMChangeMgmtRule", "NCMCMRuleDGMap", new String[] { "RULE_ID" },
                        new String[] { "RULE_ID" }, Join.LEFT_JOIN));
                sq.setCriteria(new Criteria(new Column("NCMCMRuleResourceMap", "RULE_ID"), null, QueryConstants.EQUAL)
                        .and(new Column("NCMCMRuleDGMap", "RULE_ID"), null, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMChangeMgmtRule")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "NCMChangeManagement_MailServer":
                // Same mail-server test as NCMSchedule_MailServer.
                return !NmsUtil.hasPrimaryMailServerSettings();
        }
        return true;
    }

    private boolean handleComplianceMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMCompliance_Policies": {
                sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
                sq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
                // NOT_IN excludes the three listed names. True therefore means every stored policy
                // carries one of those names, or no policy exists; one policy with any other name
                // makes it false.
                sq.setCriteria(new Criteria(new Column("NCMCompliancePolicy", "COMPPOLICY_NAME"),
                        new String[] { "CiscoIOSPolicy", "HIPAAPolicy", "SOXPolicy" }, QueryConstants.NOT_IN));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMCompliancePolicy")) {
                    return false;
                } else {
                    return true;
                }
            }
            case "NCMCompliance_Association": {
                sq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
                sq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
                sq.addSelectColumn(new Column("NCMPolicyResourceMap", "*"));
                sq.addSelectColumn(new Column("NCMPolicyDGMap", "*"));
                // Same pattern as the change-management association check: true when some policy
                // has no row in NCMPolicyResourceMap and none in NCMPolicyDGMap.
                sq.addJoin(new Join("NCMCompliancePolicy", "NCMPolicyResourceMap", new String[] { "COMPPOLICY_ID" },
                        new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN));
                sq.addJoin(new Join("NCMCompliancePolicy", "NCMPolicyDGMap", new String[] { "COMPPOLICY_ID" },
                        new String[] { "COMPPOLICY_ID" }, Join.LEFT_JOIN));
                sq.setCriteria(new Criteria(new Column("NCMPolicyResourceMap", "COMPPOLICY_ID"), null, QueryConstants.EQUAL)
                        .and(new Column("NCMPolicyDGMap", "COMPPOLICY_ID"), null, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMCompliancePolicy")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean handleSnapshotMessages(String messageName, String deviceId) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMSnapshot_Credential": {
                sq = new SelectQueryImpl(new Table("NCMCredentialValidity"));
                sq.addSelectColumn(new Column("NCMCredentialValidity", "*"));
                // True when this device has a credential validity row with VALIDITY false.
                sq.setCriteria(new Criteria(new Column("NCMCredentialValidity", "VALIDITY"), false, QueryConstants.EQUAL)
                        .and(new Column("NCMCredentialValidity", "RESOURCEID"), deviceId, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMCredentialValidity")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "NCMSnapshot_Backup": {
                sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
                sq.addSelectColumn(new Column("NCMBackupStateHolder", "*"));
                // True when this device's backup state row reads NOTSTARTED.
                sq.setCriteria(new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), "NOTSTARTED", QueryConstants.EQUAL)
                        .and(new Column("NCMBackupStateHolder", "RESOURCEID"), deviceId, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMBackupStateHolder")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "NCMSnapshot_BackupFailed": {
                // Only FAILURE and INTERRUPTED count for a single device; the inventory-wide
                // variant also counts INPROGRESS.
                String[] backupStatus = new String[] { "FAILURE", "INTERRUPTED" };
                sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
                sq.addSelectColumn(new Column("NCMBackupStateHolder", "*"));
                sq.setCriteria(new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), backupStatus, QueryConstants.IN)
                        .and(new Column("NCMBackupStateHolder", "RESOURCEID"), deviceId, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMBackupStateHolder")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "NCMSnapshot_EOS": {
                // End-of-sale reads ENDOFSALEDATE and end-of-life reads ENDOFSUPPORTDATE, each
                // through the two-argument overload so only this device's NCMDeviceEOL rows are
                // scanned.
                boolean status = getEOLEOSStatus("ENDOFSALEDATE", deviceId);
                return status;
            }
            case "NCMSnapshot_EOL": {
                boolean status = getEOLEOSStatus("ENDOFSUPPORTDATE", deviceId);
                return status;
            }
            case "NCMSnapshot_ChangeDetection": {
                sq = new SelectQueryImpl(new Table("NCMSyslogTrackingState"));
                sq.addSelectColumn(new Column("NCMSyslogTrackingState", "*"));
                sq.setCriteria(new Criteria(new Column("NCMSyslogTrackingState", "RESOURCEID"), deviceId, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                // A device with no tracking row counts as true. Otherwise only the first row's
                // STATE is compared, case-insensitively, with "Disabled". Any other state, or a
                // null DataObject, ends at the false below.
                if (dobj != null && (!dobj.containsTable("NCMSyslogTrackingState"))) {
                    return true;
                } else if (dobj != null) {
                    Row row = dobj.getFirstRow("NCMSyslogTrackingState");
                    String state = (String) row.get("STATE");
                    if ("Disabled".equalsIgnoreCase(state)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    private boolean handleCommonMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            // Each common case returns true only when nothing of its kind exists: no device at
            // all, no credential marked valid, or no backup in SUCCESS status.
            case "NCMCommon_AddDevice": {
                sq = new SelectQueryImpl(new Table("NCMDevices"));
                sq.addSelectColumn(new Column("NCMDevices", "*"));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMDevices")) {
                    return false;
                } else {
                    return true;
                }
            }
            case "NCMCommon_AddCredential": {
                sq = new SelectQueryImpl(new Table("NCMCredentialValidity"));
                sq.addSelectColumn(new Column("NCMCredentialValidity", "*"));
                // This tests for valid credentials and reports their absence;
                // Inventory_AddCredential does the reverse, testing for invalid ones and returning
                // true when one exists.
                sq.setCriteria(new Criteria(new Column("NCMCredentialValidity", "VALIDITY"), true, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMCredentialValidity")) {
                    return false;
                } else {
                    return true;
                }
            }
            case "NCMCommon_Backup": {
                sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
                sq.addSelectColumn(new Column("NCMBackupStateHolder", "*"));
                sq.setCriteria(new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), "SUCCESS", QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMBackupStateHolder")) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Method to handle all discovery message conditions.
     * 
     * @param messageName
     */
    private boolean handleDiscoveryMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMDiscovery_NoCredential": {
                // Same SNMP credential test as NCMSysoid_SNMP.
                return (checkSNMPProfile());
            }
            case "NCMDiscovery_NoDiscovery": {
                // True only when no DiscoveryProfile row exists.
                sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
                sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("DiscoveryProfile")) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Method to handle all credential profile message conditions.
     * 
     * @param messageName
     */
    private boolean handleCredentialProfileMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            case "NCMCredentialProfiles_NoProfile": {
                sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
                sq.addSelectColumn(new Column("NCMSharedProfile", "*"));
                // Profiles whose PROFILENAME matches the NOT_LIKE pattern "Snmp_*" are ignored, so
                // true means no other shared profile is stored.
                sq.setCriteria(new Criteria(new Column("NCMSharedProfile", "PROFILENAME"), "Snmp_*", QueryConstants.NOT_LIKE));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMSharedProfile")) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Method to handle all inventory message conditions.
     * 
     * @param messageName
     */
    private boolean handleInventoryMessages(String messageName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        switch (messageName) {
            // Unlike the snapshot group, every inventory case scans all devices rather than one.
            // This case is the same test as NCMCommon_AddDevice.
            case "Inventory_AddDevice": {
                sq = new SelectQueryImpl(new Table("NCMDevices"));
                sq.addSelectColumn(new Column("NCMDevices", "*"));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMDevices")) {
                    return false;
                } else {
                    return true;
                }
            }
            case "Inventory_AddCredential": {
                sq = new SelectQueryImpl(new Table("NCMCredentialValidity"));
                sq.addSelectColumn(new Column("NCMCredentialValidity", "*"));
                // True when any device has a credential validity row with VALIDITY false.
                sq.setCriteria(new Criteria(new Column("NCMCredentialValidity", "VALIDITY"), false, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMCredentialValidity")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "Inventory_DeviceBackup": {
                sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
                sq.addSelectColumn(new Column("NCMBackupStateHolder", "*"));
                // True when any device's backup is still NOTSTARTED.
                sq.setCriteria(new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), "NOTSTARTED", QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMBackupStateHolder")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "Inventory_BackupFailedDevice": {
                // INPROGRESS is counted here alongside FAILURE and INTERRUPTED, so a backup that
                // is merely running also makes this true.
                String[] backupStatus = new String[] { "FAILURE", "INPROGRESS", "INTERRUPTED" };
                sq = new SelectQueryImpl(new Table("NCMBackupStateHolder"));
                sq.addSelectColumn(new Column("NCMBackupStateHolder", "*"));
                sq.setCriteria(new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), backupStatus, QueryConstants.IN));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMBackupStateHolder")) {
                    return true;
                } else {
                    return false;
                }
            }
			case "Inventory_BackupSchedule": {
			    return (checkBackupSchedule());
			}
            case "Inventory_ConfigConflict": {
                sq = new SelectQueryImpl(new Table("NCMResourcesConfConflict"));
                sq.addSelectColumn(new Column("NCMResourcesConfConflict", "*"));
                // True when any NCMResourcesConfConflict row has ISCONFLICT set to true.
                sq.setCriteria(new Criteria(new Column("NCMResourcesConfConflict", "ISCONFLICT"), true, QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMResourcesConfConflict")) {
                    return true;
                } else {
                    return false;
                }
            }
            case "Inventory_DeviceEOSStatus": {
                // The one-argument overload applies no device filter, so a single device with a
                // qualifying end-of-sale date makes this true.
                boolean status = getEOLEOSStatus("ENDOFSALEDATE");
                return status;
            }
            case "Inventory_DeviceEOLStatus": {
                boolean status = getEOLEOSStatus("ENDOFSUPPORTDATE");
                return status;
            }
            case "Inventory_ChangeDetection": {
                sq = new SelectQueryImpl(new Table("NCMSyslogTrackingState"));
                sq.addSelectColumn(new Column("NCMSyslogTrackingState", "*"));
                // STATE is matched inside the query rather than compared in Java. Unlike
                // NCMSnapshot_ChangeDetection, a device with no tracking row does not count here;
                // only an existing "Disabled" row makes this true.
                sq.setCriteria(new Criteria(new Column("NCMSyslogTrackingState", "STATE"), "Disabled", QueryConstants.EQUAL));
                dobj = persistence.get(sq);
                if (dobj != null && dobj.containsTable("NCMSyslogTrackingState")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method to handle all discovery report condition.
     * 
     * @param messageName
     */
    private boolean handleDiscoveryReportMessages(String messageName, String profileID) throws Exception {
        // Each case fills this list with the statuses it counts and passes it as Object[] to the
        // IN criterion of getDiscoveryReportCount.
        ArrayList<String> status = new ArrayList<String>();
        switch (messageName) {
            case "NCMDiscoveryReport_AllAdded": {
                status.add("4_FAILURE");
                status.add("3_YET_TO_DISCOVER");
                status.add("0_YET_TO_ADD");
                // True only when the profile has no rows in failure, yet-to-discover or yet-to-add
                // status. For example, two failed rows and nothing else give a count of 2, so the
                // result is false. Because a failed count query returns 0, query errors make this
                // case true.
                long notAddedCount = getDiscoveryReportCount(profileID, status.toArray());
                return notAddedCount == 0;
            }
            case "NCMDiscoveryReport_FailedDevices": {
                status.add("4_FAILURE");
                // True when the profile has at least one row in 4_FAILURE status; a failed count
                // query gives 0 and so false.
                long failedCount = getDiscoveryReportCount(profileID, status.toArray());
                return failedCount != 0;
            }
            case "NCMDiscoveryReport_YetToAddDevices": {
                status.add("0_YET_TO_ADD");
                // True when at least one of the profile's rows is still 0_YET_TO_ADD.
                long yetToAddCount = getDiscoveryReportCount(profileID, status.toArray());
                return yetToAddCount != 0;
            }
        }
        return true;
    }

    /**
     * Method to get discovery report row count.
     * 
     * @param profileID
     * @param status
     */
    private long getDiscoveryReportCount(String profileID, Object[] status) throws Exception {
        // Counts REPORTID over an explicit RelationalAPI connection, restricted to the profile and
        // to the given statuses, instead of loading rows through Persistence. The single result
        // column is read via toString and parsed as a long, and no result row leaves the count at
        // 0. Any exception from connecting, querying or parsing is printed and 0 is returned. The
        // finally block still closes the DataSet before the connection, and errors raised by those
        // closes reach the caller.
        RelationalAPI relapi = RelationalAPI.getInstance();
        long count = 0;
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMDiscoveryReport"));
            sq.addSelectColumn(new Column("NCMDiscoveryReport", "REPORTID").count());
            Criteria cri = new Criteria(new Column("NCMDiscoveryReport", "PROFILEID"), profileID, QueryConstants.EQUAL);
            cri = cri.and(new Column("NCMDiscoveryReport", "STATUS"), status, QueryConstants.IN);
            sq.setCriteria(cri);
            ds = relapi.executeQuery(sq, conn);
            if (ds.next()) {
                count = Long.parseLong(ds.getValue(1).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return count;
    }

    /**
     * Passes a null device id, which makes the private overload skip the RESOURCEID criterion and
     * scan every NCMDeviceEOL row.
     */
    public boolean getEOLEOSStatus(String columnName) throws Exception {
        return getEOLEOSStatus(columnName, null);
    }

    /**
     * Returns true as soon as one row's date, in the given column, falls before the date three
     * months from today. A row with no date is skipped; any other error, including a date that
     * cannot be parsed, is logged and yields false.
     */
    private boolean getEOLEOSStatus(String columnName, String deviceId) {
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dobj = persistence.constructDataObject();
            SelectQuery sq = null;
            Date rowDate = null;
            // Locale.US fixes the month abbreviations expected by dd-MMM-yyyy, whatever the
            // server's default locale; the same formatter both builds the cutoff and parses each
            // stored value.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            sq = new SelectQueryImpl(new Table("NCMDeviceEOL"));
            sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));
            if (deviceId != null) {
                sq.setCriteria(new Criteria(new Column("NCMDeviceEOL", "RESOURCEID"), deviceId, QueryConstants.EQUAL));
            }
            dobj = persistence.get(sq);
            Calendar cal = Calendar.getInstance();
            // Formatting the date three months ahead and parsing it back drops the time of day, so
            // the cutoff is midnight of that day. For example, a call at 14:30 compares against
            // 00:00 three months on, and a row dated exactly that day is not before it, so that
            // row does not count.
            cal.add(Calendar.MONTH, 3);
            Date modifiedDate = cal.getTime();
            String modifiedFormat = formatter.format(modifiedDate);
            modifiedDate = formatter.parse(modifiedFormat);
            for (Iterator itr = dobj.getRows("NCMDeviceEOL"); itr.hasNext();) {
                Row row = (Row) itr.next();
                // The column name chosen by the caller selects which date is tested; its value is
                // cast to String.
                String rowValue = (String) row.get(columnName);
                if (rowValue == null) {
                    continue;
                }
                rowDate = formatter.parse(rowValue);
                // The scan stops at the first qualifying row, so row order has no effect on the
                // result, but an unparseable value met before any qualifying row ends the scan
                // with false.
                if (rowDate.before(modifiedDate)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "********** Exception While fetching EOL/EOS Status *************", e);
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns false when CredentialManager holds any credential whose TYPE is "SNMP v1/v2" or
     * "SNMP v3", and true otherwise. It is shared by NCMSysoid_SNMP and NCMDiscovery_NoCredential.
     */
    private boolean checkSNMPProfile() throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.constructDataObject();
        SelectQuery sq = null;
        sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria credCriteria1 = new Criteria(new Column("CredentialManager", "TYPE"),
                new String[] { "SNMP v1/v2", "SNMP v3" }, QueryConstants.IN);
        sq.setCriteria(credCriteria1);
        dobj = persistence.get(sq);
        if (dobj != null && dobj.containsTable("CredentialManager")) {
            return false;
        } else {
            return true;
        }
    }
}
