/*
 * Decides whether one parsed event, held as Properties keyed eventID, message, source, category,
 * user and eventType, satisfies an EventLogRule. criteriaMatched runs the field checks in a fixed
 * order and stops at the first failure. Event ID, category and user must equal the rule value
 * ignoring case, source must contain it ignoring case, and the message must contain a match for
 * the rule's regular expression. The event type is tested last against the rule's numeric type
 * code. For the plain string fields an empty rule value skips the check, while a missing or empty
 * event value fails it.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckCriteria {
    /**
     * logFileName is used only by the event-type test; the event passes only when all six checks
     * succeed.
     */
    public boolean criteriaMatched(Properties mesgProps, EventLogRule ruleObj, String logFileName) {
        if (!checkString(mesgProps.getProperty ("eventID"), ruleObj.getEventID ())) {
            return false;
        }
        if (!checkMessageMatch(mesgProps.getProperty ("message"), ruleObj.getMessage())) {
            return false;
        }
        if (!checkContains(mesgProps.getProperty ("source"), ruleObj.getSource())) {
            return false;
        }
        if (! checkString(mesgProps.getProperty ("category"), ruleObj.getCategory())) {
            return false;
        }
        if (! checkString(mesgProps.getProperty ("user"), ruleObj.getUser())) {
            return false;
        }
        return (checkEventType(mesgProps.getProperty ("eventType"), ruleObj.getEventType(), logFileName));
    }

    /**
     * Exact comparison ignoring case, e.g. rule "4625" matches event "4625" but not "46250"; an
     * empty rule value accepts any event, even one lacking the property.
     */
    private boolean checkString(String val, String against) {
        if(this.noCheck(against)) {
            return true;
        }

        if(this.isNotOK(val)) {
            return false;
        }

        return (val.equalsIgnoreCase(against));
    }

    /**
     * The rule message is compiled as a regular expression on every call and find() looks for it
     * anywhere in the text, so an empty rule message matches every message and metacharacters in
     * rule text act as regex syntax.
     */
    private boolean checkMessageMatch(String message, String matchstring) {
        Pattern pattern = Pattern.compile(matchstring);
        Matcher matcher = pattern.matcher(message);
        return (matcher.find());
    }

    /**
     * Substring test with both sides lowercased, so rule source "sql" matches event source
     * "MSSQLSERVER"; an empty rule value accepts any event.
     */
    private boolean checkContains(String val, String against) {
        if(this.noCheck(against)) {
            return true;
        }

        if(this.isNotOK(val)) {
            return false;
        }

        return (val.toLowerCase().indexOf(against.toLowerCase ()) != -1);
    }

    /**
     * eventType is the rule's code from EventLogConstants, where combined codes are sums of single
     * type values; eventTypeStr is the event's numeric type as text.
     */
    private boolean checkEventType(String eventTypeStr, int eventType, String logFileName) {
        if (eventType == EventLogConstants.NO_RESTRICTION_ON_EVENTTYPE) {
            return true;
        }
        if (this.isNotOK (eventTypeStr) ) {
            return false;
        }

        int evtTypeVal = -1;

        try {
            // The event number is shifted down by one before EventLogUtil maps it to a constant;
            // non-numeric text or a -1 result rejects the event.
            evtTypeVal = EventLogUtil.getInstance().getEventType(Integer.parseInt (eventTypeStr)- 1);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        if (evtTypeVal == -1) {
            return false;
        }

        // Case-sensitive comparison with lowercase "security". In that log a rule matches only
        // with SECURITY_ALL or an exactly equal type, so combined codes are not split into members
        // there.
        if (logFileName.equals ("security")) {
            if (eventType == EventLogConstants.SECURITY_ALL) {
                return true;
            }
            if (evtTypeVal == eventType) {
                return true;
            }
            return false;
        }

        boolean toRet = false;

        // Each combined code accepts any of its member types, e.g. INFO_AND_ERROR (12 = 5 + 7)
        // accepts INFORMATION or ERROR; a rule code that hits no case leaves toRet false.
        switch (eventType) {
            case EventLogConstants.INFORMATION:
                toRet = (evtTypeVal == EventLogConstants.INFORMATION);
                break;
            case EventLogConstants.ERROR :
                toRet = (evtTypeVal == EventLogConstants.ERROR);
                break;
            case EventLogConstants.WARNING :
                toRet = (evtTypeVal == EventLogConstants.WARNING);
                break;
            case EventLogConstants.CRITICAL :
                toRet = (evtTypeVal == EventLogConstants.CRITICAL);
                break;
            case EventLogConstants.INFO_AND_ERROR :
                toRet = ((evtTypeVal == EventLogConstants.INFORMATION) || (evtTypeVal == EventLogConstants.ERROR));
                break;
            case EventLogConstants.WARNING_AND_INFO :
                toRet = ((evtTypeVal == EventLogConstants.WARNING) || (evtTypeVal == EventLogConstants.INFORMATION));
                break;
            case EventLogConstants.ERROR_AND_WARNING :
                toRet = ((evtTypeVal == EventLogConstants.ERROR) || (evtTypeVal == EventLogConstants.WARNING));
                break;
            case EventLogConstants.INFO_AND_CRITICAL :
                toRet = ((evtTypeVal == EventLogConstants.INFORMATION) || (evtTypeVal == EventLogConstants.CRITICAL));
                break;
            case EventLogConstants.ERROR_AND_CRITICAL :
                toRet = ((evtTypeVal == EventLogConstants.ERROR) || (evtTypeVal == EventLogConstants.CRITICAL));
                break;
            case EventLogConstants.CRITICAL_AND_WARNING :
                toRet = ((evtTypeVal == EventLogConstants.CRITICAL) || (evtTypeVal == EventLogConstants.WARNING));
                break;
            case EventLogConstants.INFO_ERROR_WARNING :
                toRet = ((evtTypeVal == EventLogConstants.INFORMATION) || (evtTypeVal == EventLogConstants.ERROR) || (evtTypeVal == EventLogConstants.WARNING));
                break;
            case EventLogConstants.INFO_CRITICAL_WARNING :
                toRet = ((evtTypeVal == EventLogConstants.INFORMATION) || (evtTypeVal == EventLogConstants.CRITICAL) ||(evtTypeVal == EventLogConstants.WARNING));
                break;
            case EventLogConstants.CRITICAL_ERROR_WARNING :
                toRet = ((evtTypeVal == EventLogConstants.CRITICAL) || (evtTypeVal == EventLogConstants.ERROR) ||(evtTypeVal == EventLogConstants.WARNING));
                break;
            case EventLogConstants.INFO_CRITICAL_ERROR :
                toRet =  ((evtTypeVal == EventLogConstants.INFORMATION) || (evtTypeVal == EventLogConstants.CRITICAL) || (evtTypeVal == EventLogConstants.ERROR));
                break;
            case EventLogConstants.OTHERS_ALL :
                toRet = true;
                break;
        }
        return toRet;
    }

    /**
     * Only an empty string disables a check; a value of spaces still has to match.
     */
    private boolean noCheck(String against) {
        return (against.equals (""));
    }

    private boolean isNotOK(String val) {
        return ((val == null) || (val.equals ("")) );
    }

}
