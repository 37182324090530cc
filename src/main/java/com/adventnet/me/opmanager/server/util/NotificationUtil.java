package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers of the notification profiles: the audit of their changes, the text of each criteria
 * column, the profile name of an id, which criteria a profile has checked and the profiles of
 * the flow analysis alarms (whose profiles are named by template id).
 */
public class NotificationUtil {

    /** Criteria column vs the text shown for it. */
    private static final String[][] CRITERIA_TEXTS = {
        {"STATUSPOLL", "Device is down after"}, {"DEVICEMISSESPOLLS", "Device misses polls"}, {"TRAP", "Trap is received"},
        {"INTF", "Interface is down"}, {"SERVICE", "Service is down"}, {"WINSERVICE", "Windows service is down"},
        {"EVENTLOG", "Event log rule is violated"}, {"ADMONITOR", "Active Directory monitor threshold is violated"},
        {"EXCHANGEMONITOR", "Exchange monitor threshold is violated"}, {"MSSQLMONITOR", "MSSQL monitor threshold is violated"},
        {"ADSERVICE", "Active Directory service is down"}, {"EXCHANGESERVICE", "Exchange service is down"},
        {"PROCESSMONITOR", "Process is down"}, {"MSSQLSERVICE", "MSSQL service is down"}, {"FILEMONITOR", "File monitor threshold is violated"},
        {"FOLDERMONITOR", "Folder monitor threshold is violated"}, {"THRESHOLD", "Threshold is violated"}, {"URL", "URL is down"},
        {"CLEAR", "Alarm is cleared"}, {"IPSLAMONITOR", "IPSLA monitor threshold is violated"}, {"SYSLOG", "Syslog rule is violated"},
        {"SCRIPTMONITOR", "Script monitor threshold is violated"}, {"PROBEDOWN", "Probe is down"}, {"AGENTDOWN", "Agent is down"},
        {"HARDWAREMONITOR", "Hardware monitor status changes"}, {"NETWORKPATH", "Network path is down"}};

    /** Audits a change of a notification profile under the given operation of the audit. */
    public static void auditNotificationProfileChanges(Long profileId, String description, String operation) {
        // An operation with no audit id falls back to the id of the notification profiles page. A
        // null operation map leaves opID null.
        Object opID = OpManagerServerUtil.auditOperations == null ? null : OpManagerServerUtil.auditOperations.get(operation);
        if (opID == null) {
            opID = OpManagerServerUtil.auditOperations == null ? null : OpManagerServerUtil.auditOperations.get("webclient.admin.notifprofiles");
        }
        // A null profile id is looked up as -1, which matches no profile, so the audit text is
        // then the description alone.
        String name = new NotificationUtil().getProfileNameByID(profileId == null ? -1L : profileId.longValue());
        String text = name == null ? description : name + " : " + description;
        OpManagerLogger.printLog(4, "NotificationUtil :: " + operation + " :: " + text);
        // When neither lookup gives an id, the operation name itself is audited as the operation.
        AuditUtil.getInstance().doAudit(opID == null ? operation : String.valueOf(opID), text, AuditUtil.INFO, null);
    }

    /** Criteria column vs the text that describes it. */
    public static Map<String, String> getCriteriaMap() {
        // LinkedHashMap keeps the order of CRITERIA_TEXTS, so callers list the criteria as the
        // table does. A fresh map is built on each call.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String[] entry : CRITERIA_TEXTS) {
            map.put(entry[0], entry[1]);
        }
        return map;
    }

    public String getProfileNameByID(long profileId) {
        Object name = OpManagerDBUtil.selectValue("select PROFILENAME from NotificationProfile where PROFILEID=?", profileId);
        return name == null ? null : String.valueOf(name);
    }

    /**
     * A profile has the criterion checked either through a row named criteriaName or through a row
     * whose column holds anything but null or 'no'. column becomes part of the statement text, so
     * it must be a ProfileCriteria column name.
     */
    private boolean isCriteriaChecked(Long profileId, String criteriaName, String column) {
        return OpManagerDBUtil.selectValue("select ProfileCriteria.CRITERIAID from ProfileCriteria inner join ProfileAssociation on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID where ProfileAssociation.PROFILEID=? and (ProfileCriteria.CRITERIANAME=? or (ProfileCriteria." + column + " is not null and ProfileCriteria." + column + "<>'no'))", profileId, criteriaName) != null;
    }

    /** Whether the profile notifies the alarms of URL monitors. */
    public boolean isURLCriteriaChecked(Long profileId) {
        return isCriteriaChecked(profileId, "GLOBAL_URL", "URL");
    }

    /** Whether the profile notifies the alarms of network paths. */
    public boolean isNetworkPathCriteriaChecked(Long profileId) {
        return isCriteriaChecked(profileId, "GLOBAL_NETWORKPATH", "NETWORKPATH");
    }

    /** The profiles among the given template ids that exist. */
    public Vector<Long> getProfilesForTemplates(List<Long> templateIDs, Alert alert) {
        // The result is never null; null ids give an empty vector.
        Vector<Long> enabled = new Vector<Long>();
        if (templateIDs == null) {
            return enabled;
        }
        for (Long id : templateIDs) {
            // Makes one query per template id. Ids without a profile row are dropped, while the
            // order and any duplicates of templateIDs are kept.
            if (OpManagerDBUtil.selectValue("select PROFILEID from NotificationProfile where PROFILEID=?", id) != null) {
                enabled.add(id);
            }
        }
        // The alert only feeds this log line and may be null.
        OpManagerLogger.printLog(4, "NotificationUtil :: Profiles of " + (alert == null ? null : alert.getEntity()) + " : " + enabled);
        return enabled;
    }
}
