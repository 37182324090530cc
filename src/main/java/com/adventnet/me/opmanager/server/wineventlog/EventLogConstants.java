/*
 * Shared constants for event log rules: event-type codes, rule status, SQL-like string pieces for
 * query conditions, and operation codes.
 */
package com.adventnet.me.opmanager.server.wineventlog;

public interface EventLogConstants {

    /**
     * A rule with 0 accepts any event type; DefaultEventRulesHandler also maps full selections to
     * it.
     */
    public int NO_RESTRICTION_ON_EVENTTYPE = 0;

    public int AUDIT_SUCCESS = 1;
    public int AUDIT_FAILURE = 2;
    public int SECURITY_ALL = 3;

    /**
     * Single type values are chosen so every sum of distinct ones is unique, letting a combined
     * code equal the sum of its members, e.g. ERROR_AND_WARNING 18 = 7 + 11 and
     * INFO_CRITICAL_ERROR 36 = 5 + 24 + 7.
     */
    public int INFORMATION = 5;
    public int ERROR = 7;
    public int WARNING = 11;
    public int CRITICAL = 24;

    public int INFO_AND_ERROR = 12;
    public int ERROR_AND_WARNING = 18;
    public int WARNING_AND_INFO = 16;

    public int OTHERS_ALL = 47;

    public int INFO_AND_CRITICAL = 29;
    public int ERROR_AND_CRITICAL = 31;
    public int CRITICAL_AND_WARNING = 35;
    public int INFO_CRITICAL_WARNING = 40;
    public int INFO_CRITICAL_ERROR = 36;
    public int CRITICAL_ERROR_WARNING = 42;
    public int INFO_ERROR_WARNING = 23;

    /**
     * Status for rules whose matching events are ignored rather than given a severity.
     */
    public int IGNORE = -2;
    public String IGNORE_STRING = "Or, ignore the event";

    public String LOG_FILE = "Logfile";
    public String EVENT_CODE = "EventCode";
    public String OPEN_BRACES = "(";
    public String CLOSE_BRACES = ")";

    public String AND = " AND ";
    public String OR = " OR ";
    public String EQUAL = " = ";
    public String NOR_EQUAL = " <> ";
    public String SINGLE_QUOT = "'";

    public String ALL = "ALL";


    public int UPDATE_EVENTLOGRULE_USING_ID = 1;
    public int DELETE_EVENTLOGRULE_USING_ID = 2;
    public int DELETE_DEVICETOEVENTLOGRULEMAP_USING_RULEID = 3;

}
