package com.adventnet.me.opmanager.server.syslog;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Whether a syslog message (its Facility id, Severity name and Message) meets a rule's alarm or
 * clear criteria. Facility "0" or none stands for any facility; the text is searched for the
 * match string (as a regular expression, else as plain text), ignoring case.
 */
public class CheckSysLogCriteria {

    private static CheckSysLogCriteria check = null;

    private CheckSysLogCriteria() {
    }

    public static synchronized CheckSysLogCriteria getInstance() {
        if (check == null) {
            check = new CheckSysLogCriteria();
        }
        return check;
    }

    public boolean criteriaMatched(Properties msgProps, SysLogObject rule) {
        return matches(msgProps, rule.getFacilityID(), rule.getSeverityList(), rule.getMatchString());
    }

    public boolean isRearmCriteriaMatched(Properties msgProps, SysLogObject rule) {
        // A rule without clear criteria never clears.
        if (!rule.isRearmSet()) {
            return false;
        }
        return matches(msgProps, rule.getRearmFacilityID(), rule.getRearmSeverityList(), rule.getRearmMatchString());
    }

    private boolean matches(Properties msgProps, String facilityID, List severities, String matchString) {
        // Facility IDs are compared as text, e.g. rule "4" matches a message with Facility "4";
        // null or "0" skips this check.
        if (facilityID != null && !facilityID.equals("0") && !facilityID.equals(msgProps.getProperty("Facility"))) {
            return false;
        }
        String severity = msgProps.getProperty("Severity");
        // An empty or null list accepts any severity; otherwise the message's severity,
        // upper-cased, must be in the list, and a message without one fails.
        if (severities != null && !severities.isEmpty() && (severity == null || !severities.contains(severity.toUpperCase()))) {
            return false;
        }
        // A blank match string accepts every message that passed the facility and severity checks.
        if (matchString == null || matchString.trim().isEmpty()) {
            return true;
        }
        String message = msgProps.getProperty("Message", "");
        try {
            // find, not matches: the pattern may occur anywhere in the text. An invalid
            // expression, e.g. "[", falls back to a case-insensitive substring test.
            return Pattern.compile(matchString, Pattern.CASE_INSENSITIVE).matcher(message).find();
        } catch (PatternSyntaxException pse) {
            return message.toLowerCase().contains(matchString.toLowerCase());
        }
    }
}
