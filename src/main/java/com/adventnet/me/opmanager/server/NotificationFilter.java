/*
 * Turns a notification profile id into a configured FilterAction. getFilterAction reads the
 * profile's action name and profile name from NotificationProfile, asks newAction for a fresh
 * action instance chosen by keyword, then loads the profile's name/value settings from
 * NotificationProfileProps into one Properties object. Before setProperties is called, some action
 * types get settings converted to the types they read, and the id and name are also written onto
 * the action's fields. Each call builds a new action, so callers never share an action through
 * this class; the singleton holds no other state.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.eventdb.ChatFilter;
import com.adventnet.me.opmanager.server.eventdb.SDPODFilter;
import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.me.opmanager.server.eventdb.SendTrap;
import com.adventnet.me.opmanager.server.eventdb.TriggerRunBook;
import com.adventnet.me.opmanager.server.eventdb.WebAlarm;
import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.FilterCommand;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendSMS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Builds the action that a notification profile runs: the action class comes from the
 * profile's ACTIONNAME, its settings from the profile's rows in NotificationProfileProps.
 */
public class NotificationFilter {

    /**
     * Created lazily by getInstance. It is the class's only field, so there is no per-profile
     * state between calls.
     */
    private static NotificationFilter instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NotificationFilter getInstance() {
        if (instance == null) {
            instance = new NotificationFilter();
        }
        return instance;
    }

    /** The action of the profile, or null when the profile does not exist or its type is unknown. */
    public FilterAction getFilterAction(String profileId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A null or non-numeric id throws here. The catch turns that into a logged error and a
            // null result, not an exception for the caller.
            long id = Long.parseLong(profileId.trim());
            String actionName = null;
            String profileName = null;
            ps = ConnectionPool.getInstance().getPreparedStatement("select ACTIONNAME, PROFILENAME from NotificationProfile where PROFILEID=?");
            ps.setLong(1, id);
            rs = ps.executeQuery();
            // A missing profile leaves actionName null, which newAction maps to null, so the
            // method returns null without reading any settings.
            if (rs.next()) {
                actionName = rs.getString(1);
                profileName = rs.getString(2);
            }
            // The first statement and result set are closed, and their references cleared, before
            // the variables are reused. The finally block then closes only the second pair, or
            // nothing if the method returns early.
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
            rs = null;
            ps = null;
            FilterAction action = newAction(actionName);
            if (action == null) {
                OpManagerLogger.printLog(2, "NotificationFilter :: No action for profile " + profileId + " of type " + actionName);
                return null;
            }
            Properties props = new Properties();
            ps = ConnectionPool.getInstance().getPreparedStatement("select PROPNAME, PROPVALUE from NotificationProfileProps where PROFILEID=?");
            ps.setLong(1, id);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Rows with a null name or value are skipped because Properties cannot hold null
                // keys or values.
                if (rs.getString(1) != null && rs.getString(2) != null) {
                    props.setProperty(rs.getString(1), rs.getString(2));
                }
            }
            // Set after the stored rows, so a stored profileId row is overwritten by the real
            // numeric id.
            props.setProperty("profileId", String.valueOf(id));
            // the workflow action reads its workflow as a number and its profile as profileID
            if (action instanceof TriggerRunBook) {
                String rbID = props.getProperty("rbID");
                if (rbID == null) {
                    OpManagerLogger.printLog(2, "NotificationFilter :: The workflow profile " + profileId + " names no workflow");
                    return null;
                }
                // put is used because setProperty accepts only strings, and this action reads a
                // Long. Example: a stored "  42 " becomes 42L. A non-numeric value throws and the
                // method returns null through the catch.
                props.put("rbID", Long.valueOf(rbID.trim()));
                props.setProperty("profileID", String.valueOf(id));
            }
            // the web alarm reads its users and roles (stored comma separated) as Long[] and its profile as profileID
            if (action instanceof WebAlarm) {
                props.put("selUserIds", APIUtil.getIDs(props.getProperty("selUserIds")));
                props.put("selRoleIds", APIUtil.getIDs(props.getProperty("selRoleIds")));
                props.setProperty("profileID", String.valueOf(id));
            }
            // Both name keys are set only when the profile row has a name. Otherwise any name
            // properties stored in NotificationProfileProps stay as they were.
            if (profileName != null) {
                props.setProperty("name", profileName);
                props.setProperty("profileName", profileName);
            }
            // Settings are applied before the fields are assigned, so setProperties cannot
            // overwrite the id and name written next.
            action.setProperties(props);
            // the actions (the webhook one among them) read their profile from the fields
            action.profileID = String.valueOf(id);
            action.profileName = profileName;
            return action;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "NotificationFilter :: Exception while getting the action of profile " + profileId, e);
            return null;
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Lower-cases the name and tests substrings in a fixed order, and the first match wins.
     * Example: "Email with ticket" gives a ticket action, not a mail action, and "Workflow mail"
     * gives a workflow action. A null name, or one matching no keyword, gives null.
     */
    private FilterAction newAction(String actionName) {
        if (actionName == null) {
            return null;
        }
        String name = actionName.toLowerCase();
        if (name.contains("ticket")) {
            return new LogaTicket();
        } else if (name.contains("sdpondemand")) {
            return new SDPODFilter();
        } else if (name.contains("run book") || name.contains("workflow")) {
            return new TriggerRunBook();
        } else if (name.contains("mail")) {
            return new SendEmail();
        } else if (name.contains("sms")) {
            return new SendSMS();
        } else if (name.contains("syslog")) {
            return new SendSysLog();
        } else if (name.contains("trap")) {
            return new SendTrap();
        } else if (name.contains("webhook")) {
            return new WebhookAction();
        } else if (name.contains("web alarm") || name.contains("sound")) {
            return new WebAlarm();
        } else if (name.contains("chat") || name.contains("slack") || name.contains("teams")) {
            return new ChatFilter();
        } else if (name.contains("program") || name.contains("command") || name.contains("script")) {
            return new FilterCommand();
        }
        return null;
    }
}
