/*
 * Converts one threshold row of a monitor profile into a flat Properties keyed by names used for
 * thresholds. The TYPE column chooses the layout: kinds starting with "string" get textual
 * threshold and rearm keys, and every other kind, empty included, gets numeric threshold and rearm
 * keys. Every null column becomes an empty string, so each key written is always present. The
 * class is a lazily created singleton with no state.
 */
package com.adventnet.me.opmanager.server.monitorprofile;

import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * Turns a threshold row of a monitor profile into the properties of a threshold: its kind (TYPE:
 * long, double or string-&lt;rearm condition&gt;), severity, condition and values, messages and
 * failure count.
 */
public class MonitorProfileUtil {

    private static MonitorProfileUtil util = null;

    private MonitorProfileUtil() {
    }

    public static synchronized MonitorProfileUtil getInstance() {
        if (util == null) {
            util = new MonitorProfileUtil();
        }
        return util;
    }

    public Properties constructMonitorProfileThresholdProps(Row thRow) {
        Properties p = new Properties();
        // A null TYPE becomes "", which fails the "string" test and takes the numeric branch.
        String kind = str(thRow.get("TYPE"));
        p.setProperty("kind", kind);
        p.setProperty("severity", str(thRow.get("SEVERITY")));
        p.setProperty("message", str(thRow.get("MESSAGE")));
        p.setProperty("clrMessage", str(thRow.get("REARMMESSAGE")));
        p.setProperty("failureThreshold", str(thRow.get("FAILURETHRESHOLD")));
        String condition = str(thRow.get("THRESHOLDCONDITION"));
        if (kind.startsWith("string")) {
            // The rearm condition is whatever follows the first dash: "string-contains" has its
            // dash at index 6, giving "contains"; a kind without a dash gives "".
            String rearmType = kind.indexOf('-') >= 0 ? kind.substring(kind.indexOf('-') + 1) : "";
            p.setProperty("thresholdTextualType", condition);
            p.setProperty("thresholdTextValue", str(thRow.get("STRINGTHRESHOLDVALUES")));
            // The same column is stored again under "allowed", as STRINGREARMVALUES is under
            // "disAllowed", so readers of either key name get the value.
            p.setProperty("allowed", str(thRow.get("STRINGTHRESHOLDVALUES")));
            p.setProperty("rearmTextualType", rearmType);
            p.setProperty("rearmTextValue", str(thRow.get("STRINGREARMVALUES")));
            p.setProperty("disAllowed", str(thRow.get("STRINGREARMVALUES")));
        } else {
            // Numeric kinds leave out the string columns and keep the condition under
            // "thresholdType".
            p.setProperty("thresholdType", condition);
            p.setProperty("thresholdValue", str(thRow.get("THRESHOLDVALUES")));
            p.setProperty("rearmValue", str(thRow.get("REARMVALUES")));
        }
        return p;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
