/*
 * Matches an incoming syslog message against the configured rules in list order and turns the
 * first decisive match into an alarm event. matchMessage copies each rule's message, id and
 * display name into the message properties before testing it. Whenever an event is generated the
 * loop has stopped on the deciding rule, so generateEvent reads that rule's values. A raise match
 * stops the scan after an optional consecutive-occurrence check. A rearm match stops it only when
 * an alert for the same device and rule is recorded, and then yields a clear event at severity 5.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysLogParser {

    private static SysLogParser handle = null;

    /**
     * Creates the shared parser on first use; synchronized so concurrent first calls get one
     * instance.
     */
    static synchronized SysLogParser getInstance() {
        if (handle == null) {
            handle = new SysLogParser();
        }
        return handle;
    }

    /**
     * Compares the message with all the rules in Rules Table
     *
     * @param msgProps
     * @param moProps
     */
    void matchMessage(Properties msgProps, final Properties moProps) {
        boolean genAlarm = false;
        // Integer.MAX_VALUE means no rule has been chosen yet; the final check then reports
        // nothing.
        int alertSev = Integer.MAX_VALUE;
        // A chosen rule appends its id, e.g. rule 12 gives SYSLOG-ALARM-DOWN_12.
        StringBuffer alarmCode = new StringBuffer("SYSLOG-ALARM-DOWN");
        String eventType = null;
        // Iterate syslog Object List and match message for each rule
        SysLogObject ruleObj;
        // Parsed with new Long(moid) when a rule has a consecutive time, so it must then be
        // numeric or NumberFormatException is thrown.
        String moid = moProps.getProperty("moID");
        Iterator itr = SysLogDBUtil.getInstance().getRulesInArray().iterator();
        while (itr.hasNext()) {
            ruleObj = (SysLogObject) itr.next();
            // Set rule parameters in message property
            msgProps.put("AlarmMessage", ruleObj.getAlarmMessage());
            msgProps.put("RuleId", ruleObj.getRuleID());
            StringBuffer strbuff = new StringBuffer(NmsUtil.GetString("webclient.admin.syslogrules.rulename"));
            strbuff.append(ruleObj.getRuleName()).append(" ").append(NmsUtil.GetString("webclient.admin.syslogrules.eventmessage"));
            msgProps.put("RuleName",strbuff.toString());

            if (CheckSysLogCriteria.getInstance().criteriaMatched(msgProps, ruleObj)) {
                System.out.println("Rule Matched");
                NmsLogMgr.OPMMISC.log("Rule Matched for the Syslog Message for the rule:SysLogParser" + ruleObj.toString() + "Syslog message" + msgProps , 4);

                // Check for alert severity, continue if the configured rule has less severity
                if (alertSev <= ruleObj.getAlertSeverity()) {
                    continue;
                }
                eventType = "Syslog Alarm Down";
                alertSev = ruleObj.getAlertSeverity();
                alarmCode.append("_").append(ruleObj.getRuleID());
                // check consecutive time
                if (ruleObj.getConsecutiveTime() > 0) {
                    // A false result keeps this rule chosen but raises nothing, because the loop
                    // still breaks.
                    genAlarm = ConsecutiveTimeCheck.getInstance().checkConsecutiveTime(msgProps, ruleObj, new Long(moid));
                    NmsLogMgr.OPMMISC.log("Consecutive time Check status:SysLogParser" + genAlarm + ruleObj.toString() , 4);
                } else {
                    genAlarm = true;
                }
                break;
            } else if (CheckSysLogCriteria.getInstance().isRearmCriteriaMatched(msgProps, ruleObj)) {
                NmsLogMgr.OPMMISC.log("Rearm Rule Matched for the Syslog Message for the rule:SysLogParser" + ruleObj.toString() + "Syslog message" + msgProps , 4);
                genAlarm = true;
                eventType = "Syslog Alarm Cleared";
                // The key name_moid_ruleId is built exactly like the event entity in
                // generateEvent. A clear is therefore sent only for a device and rule with a
                // recorded alert; otherwise the scan goes on.
                if (SysLogDBUtil.getInstance().CheckAlertTable(moProps.getProperty("name")+"_"+moid+"_"+ msgProps.get("RuleId"))) {
                    alarmCode = new StringBuffer("SYSLOG-ALARM-UP");
                    alertSev = 5;
                    alarmCode.append("_").append(ruleObj.getRuleID());
                    break;
                }
            }
        }
        // Severity 0 is what SysLogProcessUtil stores for an unrecognised severity name, so such
        // rules never raise events.
        if (alertSev != Integer.MAX_VALUE && alertSev != 0 && genAlarm) {
            // Check for suppression
            if((alertSev == 5) || !SuppressAlarmDBUtil.isDeviceInSuppressionState(moProps.getProperty("name").trim())){
                generateEvent(moProps, msgProps, alertSev, alarmCode.toString(), moid, eventType);
            }
        }
    }



    /**
     * Generates an alarm event for the matched syslog rule
     *
     * @param moProps
     * @param mesgProps
     * @param alertSev
     * @param alarmCode
     * @param moid
     * @param eventType
     */
    private void generateEvent(Properties moProps, Properties mesgProps, int alertSev, String alarmCode, final String moid, String eventType) {
        NmsLogMgr.OPMMISC.log("Generating alarm for the Syslog Message:SysLogParser" + mesgProps + "Alarmcode" + alarmCode + "deviceName" + moProps.getProperty("name"), 4);
        Properties evtProps = new Properties();
        evtProps.setProperty("ALARMCODE", alarmCode);
        evtProps.setProperty("EVENTTYPE", eventType);
        String replace = mesgProps.getProperty("Message");
        String alertMessage = (String) mesgProps.get("RuleName");
        StringBuffer alertMessageBuff = new StringBuffer();

        // Replaces every $Message token, case-insensitively, with the message text, then turns CR,
        // LF and double quotes into spaces; e.g. 'Down: $message' with text 'a"b' gives 'Down: a
        // b'.
        alertMessage = alertMessageBuff.append(findAndReplaceAll(mesgProps.get("AlarmMessage").toString(), "\\$Message", replace)
                .replaceAll("(\\r|\\n|\")", " "))
                .toString();

        String category = moProps.getProperty("category");
        // Devices without a category are filed under "Syslog".
        category = category != null ? category : "Syslog";
        Event evt = new Event();
        evt.setCategory(category);
        evt.setNode(moProps.getProperty("name"));
        evt.setSource(moProps.getProperty("name"));
        evt.setEntity(moProps.getProperty("name") + "_" + moid + "_" + mesgProps.get("RuleId"));
        evt.setTime(System.currentTimeMillis());
        evt.setText(alertMessage);
        evt.setSeverity(alertSev);
        evt.setProperties(evtProps);
        // A failed addEvent is printed and dropped; the caller is not told.
        try {
            EventMgr.emgr.addEvent(evt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * find is a regular expression, hence the escaped $. quoteReplacement keeps $ and \ in the
     * message literal, so text like 'cost $5' is not read as a group reference.
     */
    private static String findAndReplaceAll(String source, String find, String replace) {
        return Pattern.compile(find, Pattern.CASE_INSENSITIVE).matcher(source).replaceAll(Matcher.quoteReplacement(replace));
    }
    
}
