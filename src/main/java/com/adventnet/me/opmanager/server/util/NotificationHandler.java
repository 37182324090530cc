package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Ties notification profiles to devices (ProfileAssociation: profile, criteria, device), finds the
 * profiles whose criteria take an alarm, checks their time window and runs their action. It also
 * adds the notification rules (CriteriaOptions) of new services, Windows services and event log
 * rules.
 */
public class NotificationHandler {

    private static NotificationHandler instance = null;

    private static final String PROFILES_OF_DEVICE = "select ProfileAssociation.PROFILEID, NotificationProfile.PROFILENAME, ProfileAssociation.CRITERIAID, ProfileCriteria.CRITERIANAME, NotificationProfile.ACTIONNAME, ProfileAssociation.ID from ProfileAssociation inner join NotificationProfile on NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID inner join ProfileCriteria on ProfileCriteria.CRITERIAID=ProfileAssociation.CRITERIAID where ProfileAssociation.AGENT=? order by NotificationProfile.PROFILENAME";

    /** Alarm code prefix vs the criteria column that takes it, checked in this order. */
    private static final String[][] CODE_COLUMNS = {
        {"ONE POLL", "STATUSPOLL"}, {"THREE POLL", "STATUSPOLL"}, {"DEVICE DOWN", "STATUSPOLL"}, {"Trap-", "TRAP"}, {"IF-", "INTF"},
        {"WINNT-SERVICE", "WINSERVICE"}, {"SERVICE", "SERVICE"}, {"EVENTLOG", "EVENTLOG"}, {"SYSLOG", "SYSLOG"}, {"URL", "URL"},
        {"PROCESS", "PROCESSMONITOR"}, {"FILE", "FILEMONITOR"}, {"FOLDER", "FOLDERMONITOR"}, {"SCRIPT", "SCRIPTMONITOR"},
        {"IPSLA", "IPSLAMONITOR"}, {"HARDWARE", "HARDWAREMONITOR"}, {"AGENT", "AGENTDOWN"}, {"PROBE", "PROBEDOWN"},
        {"NETWORKPATH", "NETWORKPATH"}, {"AD-", "ADMONITOR"}, {"EXCHANGE", "EXCHANGEMONITOR"}, {"MSSQL", "MSSQLMONITOR"},
        {"THRESHOLD", "THRESHOLD"}};

    public static synchronized NotificationHandler getInstance() {
        if (instance == null) {
            instance = new NotificationHandler();
        }
        return instance;
    }

    // ---------------------------------------------------------------- profiles of a device

    /** The profiles associated with a device (or URL, network path): profileId, profileName, criteriaId, criteriaName, actionName. */
    public Vector getAssociatedProfile(String name) {
        Vector profiles = new Vector();
        for (Object[] row : OpManagerDBUtil.selectRows(PROFILES_OF_DEVICE, name)) {
            profiles.add(profileProps(row));
        }
        return profiles;
    }

    private Properties profileProps(Object[] row) {
        Properties p = new Properties();
        p.setProperty("profileId", String.valueOf(row[0]));
        p.setProperty("profileName", String.valueOf(row[1]));
        p.setProperty("criteriaId", String.valueOf(row[2]));
        p.setProperty("criteriaName", String.valueOf(row[3]));
        p.setProperty("actionName", String.valueOf(row[4]));
        p.setProperty("associationId", String.valueOf(row[5]));
        return p;
    }

    /** The profiles of the alarm's device whose criteria take the alarm's code. */
    public Vector getAssociatedProfile(Alert alert) {
        Vector profiles = new Vector();
        if (alert == null) {
            return profiles;
        }
        Object code = alert.getProperties().get("ALARMCODE");
        // A missing code becomes "", which no entry matches, so no profile takes the alarm.
        String ac = code == null ? "" : String.valueOf(code);
        String column = criteriaColumn(ac);
        for (Object[] row : OpManagerDBUtil.selectRows(PROFILES_OF_DEVICE, alert.getSource())) {
            // The break is inside the loop, so the message is logged only when the device has an
            // association, and no profiles are returned.
            if (column == null) {
                OpManagerLogger.printLog(4, "NotificationHandler :: No criteria takes the alarm code " + ac + " of " + alert.getEntity());
                break;
            }
            // column always comes from CODE_COLUMNS, which is why it can be joined into the text.
            Object value = OpManagerDBUtil.selectValue("select " + column + " from ProfileCriteria where CRITERIAID=?", row[2]);
            String rule = value == null ? "no" : String.valueOf(value).trim();
            // A missing, blank or "no" value refuses the alarm; "yes" takes every code; for
            // STATUSPOLL any other value is a rule that CriteriaUtil checks against the code.
            boolean takes = !rule.isEmpty() && !"no".equalsIgnoreCase(rule);
            if (takes && column.equals("STATUSPOLL") && !"yes".equalsIgnoreCase(rule)) {
                try {
                    takes = CriteriaUtil.getInstance().checkStatusPollAndNotify(ac, rule);
                } catch (Exception e) {
                    // no rule for this code: any status poll criteria takes it
                    takes = true;
                }
            }
            if (takes) {
                profiles.add(profileProps(row));
            }
        }
        return profiles;
    }

    private String criteriaColumn(String ac) {
        String upper = ac.toUpperCase();
        for (String[] entry : CODE_COLUMNS) {
            // Prefixes are tried first in table order, ignoring case; only when none matches is
            // any containment tried, again in table order.
            if (ac.startsWith(entry[0]) || upper.startsWith(entry[0].toUpperCase())) {
                return entry[1];
            }
        }
        // Order decides: "X_URL_THRESHOLD" gives URL because URL comes before THRESHOLD, and a
        // code containing "WINNT-SERVICE" gives WINSERVICE before SERVICE can match.
        for (String[] entry : CODE_COLUMNS) {
            if (upper.contains(entry[0].toUpperCase())) {
                return entry[1];
            }
        }
        return null;
    }

    /** The ids (as text) of the profiles associated with a device. */
    public Vector getAssociatedProfileIds(String name) {
        Vector ids = new Vector();
        for (Object[] row : OpManagerDBUtil.selectRows("select distinct PROFILEID from ProfileAssociation where AGENT=?", name)) {
            ids.add(String.valueOf(row[0]));
        }
        return ids;
    }

    /** The type of a profile: the name of its criteria (GLOBAL, GLOBAL_URL, ...); null for an unknown profile. */
    public String getProfileType(Long profileID) {
        Object name = OpManagerDBUtil.selectValue("select ProfileCriteria.CRITERIANAME from ProfileCriteria inner join ProfileAssociation on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID where ProfileAssociation.PROFILEID=? order by ProfileAssociation.ID", profileID);
        // A profile without associations is GLOBAL; null only when the profile does not exist.
        // Otherwise the association with the lowest ID decides the type.
        if (name == null && OpManagerDBUtil.selectValue("select PROFILEID from NotificationProfile where PROFILEID=?", profileID) != null) {
            return "GLOBAL";
        }
        return name == null ? null : String.valueOf(name);
    }

    /** The profiles for the report filters: each with id and name; only those of the given action when one is named. */
    public List getProfileListForReport(String actionName) {
        List profiles = new ArrayList();
        List<Object[]> rows = actionName == null
                ? OpManagerDBUtil.selectRows("select PROFILEID, PROFILENAME from NotificationProfile order by PROFILENAME")
                : OpManagerDBUtil.selectRows("select PROFILEID, PROFILENAME from NotificationProfile where ACTIONNAME=? order by PROFILENAME", actionName);
        for (Object[] row : rows) {
            Map p = new LinkedHashMap();
            p.put("id", String.valueOf(row[0]));
            p.put("name", String.valueOf(row[1]));
            profiles.add(p);
        }
        return profiles;
    }

    // ---------------------------------------------------------------- associations

    /** Associates the profile with a device under a criteria; the id of the association, -1 when it failed. */
    public long associateProfileToDevice(Long profileID, long criteriaID, String name, String auditOperation) {
        // The insert returns the new ID in the same statement; no row back means it failed and -1
        // is returned.
        List<Object[]> rows = OpManagerDBUtil.selectRows("insert into ProfileAssociation (PROFILEID, CRITERIAID, AGENT) values (?,?,?) returning ID", profileID, criteriaID, name);
        if (rows.isEmpty()) {
            return -1;
        }
        OpManagerLogger.printLog(4, "NotificationHandler :: " + auditOperation + " :: profile " + profileID + " associated with " + name);
        return ((Number) rows.get(0)[0]).longValue();
    }

    /** Moves the device's association with the profile to the criteria; false when there was none. */
    public boolean updateAssociatedProfileToDevice(Long profileID, long criteriaID, String name) {
        return OpManagerDBUtil.updateRows("update ProfileAssociation set CRITERIAID=? where PROFILEID=? and AGENT=?", criteriaID, profileID, name) > 0;
    }

    /** Associates each profile with a network path, under the profile's network path criteria. */
    public void addNetworkPathProfile(String[] profileIDs, String pathName) {
        for (String id : profileIDs) {
            // A non-numeric id throws and stops the remaining ids.
            Long profileID = Long.valueOf(id.trim());
            Object criteriaID = OpManagerDBUtil.selectValue("select ProfileAssociation.CRITERIAID from ProfileAssociation inner join ProfileCriteria on ProfileCriteria.CRITERIAID=ProfileAssociation.CRITERIAID where ProfileAssociation.PROFILEID=? and ProfileCriteria.CRITERIANAME='GLOBAL_NETWORKPATH'", profileID);
            if (criteriaID == null) {
                Properties crit = new Properties();
                crit.setProperty("criteriaName", "GLOBAL_NETWORKPATH");
                crit.setProperty("NETWORKPATH", "yes");
                long id2 = CriteriaDBUtil.getInstance().addCriteria(crit);
                // When no criteria can be made the profile is skipped.
                if (id2 < 0) {
                    continue;
                }
                criteriaID = id2;
            }
            // Updating first moves an existing association to the criteria; only when there was
            // none is one inserted, so repeated calls add no duplicates.
            if (!updateAssociatedProfileToDevice(profileID, ((Number) criteriaID).longValue(), pathName)) {
                associateProfileToDevice(profileID, ((Number) criteriaID).longValue(), pathName, "NP_ASSOCIATE");
            }
        }
    }

    /** Removes the device's associations with the profile (with their time windows). */
    public void deleteAssociatedProfile(long profileID, String name) {
        // Time windows go first, while the subquery can still find their associations; in the
        // other order they would stay behind.
        OpManagerDBUtil.updateRows("delete from NotificationTimeWindow where ID in (select ID from ProfileAssociation where PROFILEID=? and AGENT=?)", profileID, name);
        OpManagerDBUtil.updateRows("delete from ProfileAssociation where PROFILEID=? and AGENT=?", profileID, name);
    }

    /** Removes every profile association of the devices. */
    public void deleteAssociatedProfileDevicesList(String[] names) {
        for (String name : names) {
            // Same order as in deleteAssociatedProfile, for every association of the device.
            OpManagerDBUtil.updateRows("delete from NotificationTimeWindow where ID in (select ID from ProfileAssociation where AGENT=?)", name);
            OpManagerDBUtil.updateRows("delete from ProfileAssociation where AGENT=?", name);
        }
    }

    // ---------------------------------------------------------------- notification rules

    private void addRule(String task, String alarmCode) {
        // The check keeps one rule per TASK and ALARMCODE when called again with the same values.
        if (OpManagerDBUtil.selectValue("select RULEID from CriteriaOptions where TASK=? and ALARMCODE=?", task, alarmCode) == null) {
            OpManagerDBUtil.updateRows("insert into CriteriaOptions (TASK, ALARMCODE) values (?,?)", task, alarmCode);
        }
    }

    /** Notification rules for new event log rules (their ids). */
    public void insertEventLogRules(Vector ids) {
        for (Object id : ids) {
            addRule("EVENTLOG", String.valueOf(id));
        }
    }

    /** Notification rules for new Windows services (their definition ids). */
    public void insertNTServicesList(Vector ids) {
        for (Object id : ids) {
            addRule("NTSERVICES", String.valueOf(id));
        }
    }

    /** Notification rules for new services: service name vs name_port; the rule is the service name (the type of its monitors). */
    public void insertServicesList(Properties services) {
        for (Enumeration e = services.propertyNames(); e.hasMoreElements();) {
            addRule("SERVICES", String.valueOf(e.nextElement()));
        }
    }

    // ---------------------------------------------------------------- notifying

    /**
     * Whether the time window (STARTTIME and ENDTIME as HH:mm, DAYS as the day values of the
     * reports, comma separated) takes the current time. A window whose end is before its start
     * runs over midnight.
     */
    public boolean doesTimeWindowAllowAction(Row twRow) {
        if (twRow == null) {
            // No row means no window: the action is always allowed.
            return true;
        }
        Calendar now = Calendar.getInstance();
        Object days = twRow.get("DAYS");
        if (days != null && !String.valueOf(days).trim().isEmpty()) {
            // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus 1 indexes DAYS_VALUES from 0; DAYS
            // entries must equal those texts exactly after trimming.
            String today = AvailabilityReportConstants.DAYS_VALUES[now.get(Calendar.DAY_OF_WEEK) - 1];
            boolean found = false;
            for (String day : String.valueOf(days).split(",")) {
                found |= day.trim().equals(today);
            }
            if (!found) {
                return false;
            }
        }
        int start = minutes(twRow.get("STARTTIME"), 0);
        // A missing start means 00:00 (0) and a missing end 24:00 (1440), so a window with neither
        // takes the whole day; an unparsable time falls back to the same defaults.
        int end = minutes(twRow.get("ENDTIME"), 24 * 60);
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Both ends are inclusive. Example: 22:00 to 06:00 gives start 1320, end 360; 23:30 (1410)
        // and 05:00 (300) are taken, 12:00 (720) is not.
        return start <= end ? current >= start && current <= end : current >= start || current <= end;
    }

    private int minutes(Object time, int def) {
        if (time == null) {
            return def;
        }
        String[] parts = String.valueOf(time).trim().split(":");
        try {
            // "9" gives 540 and "9:30" gives 570; anything after the minutes is ignored and hours
            // are not range-checked.
            return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Runs the profile's action for an alarm that its criteria, severities and time window took. */
    public void checkAndNotify(Alert alert, String ac, String profileID, Long criteriaID, DataObject criteriaDO) {
        FilterAction action = NotificationFilter.getInstance().getFilterAction(profileID);
        OpManagerLogger.printLog(4, "NotificationHandler :: Profile " + profileID + " (criteria " + criteriaID + ") notifies " + ac + " of " + alert.getEntity());
        notify(action, profileID, alert);
    }

    /** Runs the action of a profile for an alarm and records that it was sent. */
    public void notify(FilterAction action, String profileID, Alert alert) {
        if (action == null || alert == null) {
            OpManagerLogger.printLog(2, "NotificationHandler :: Nothing to notify for profile " + profileID);
            return;
        }
        // Mail actions go through handleSendEmailAction, the one place where sending mail can be
        // changed; other actions run directly.
        Alert result = action instanceof SendEmail ? handleSendEmailAction((SendEmail) action, alert) : action.runAction(alert);
        try {
            // The sent log is written even when the action returned null; a non-numeric profile id
            // only skips the log.
            NotificationSentLogs.getInstance().addNotifSentLog(Long.valueOf(profileID.trim()), alert);
        } catch (NumberFormatException e) {
            OpManagerLogger.printLog(2, "NotificationHandler :: Invalid profile id " + profileID);
        }
        if (result == null) {
            OpManagerLogger.printLog(2, "NotificationHandler :: Action of profile " + profileID + " failed for " + alert.getEntity());
        }
    }

    /** The notification of a flow analysis alarm by one of its profiles. */
    public void notifyNFAAlert(Long profileID, FilterAction action, Alert alert) {
        notify(action, String.valueOf(profileID), alert);
    }

    /** Sends the mail of a profile for an alarm. */
    public Alert handleSendEmailAction(SendEmail action, Alert alert) {
        return action.runAction(alert);
    }

    // ---------------------------------------------------------------- values for the messages

    /** The last polled value of the monitor of a threshold alarm, "" when there is none. */
    public String getLastPolledValue(String ac, String eventType, String pollID, String entity, String source) {
        // A blank poll id gives "" without a query, as any failure below does.
        if (pollID == null || pollID.trim().isEmpty()) {
            return "";
        }
        try {
            String table = ReportUtil.getInstance().getTodayRawTableName(source);
            // Reads the newest row by TTIME in today's raw table of the source; the table name
            // from ReportUtil is joined into the text.
            Object value = OpManagerDBUtil.selectValue("select VAL from " + table + " where POLLID=? order by TTIME desc limit 1", Long.valueOf(pollID.trim()));
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "NotificationHandler :: Unable to read the last value of poll " + pollID + " (" + entity + ", " + ac + ", " + eventType + ")", e);
            return "";
        }
    }
}
