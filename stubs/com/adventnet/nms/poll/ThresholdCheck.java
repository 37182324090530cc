/* Stand-in for the host framework's threshold check of stored poll values: a poll is compared with
   its thresholds (ThresholdObjects rows: their properties, else their columns), the worst severity
   first: those of the instance (POLLTOTHRESHOLDMAP, else the poll's own names of the instance) for
   a poll of several instances, else those named in its thresholdList when its threshold is on and
   it names none of its instances'. A value that crosses one for as many polls
   in a row as the failure threshold raises that threshold's event through the PollToFaultIfc the
   Collector was started with; a value that meets the re-arm condition of the raised threshold
   (its re-arm value compared the other way round unless it names its own comparison; no re-arm
   value: crossing none) clears it. The message's $MONITOR, $CURRENTVALUE, $THRESHOLDVALUE,
   $INSTANCE and $UNITS are filled in. The state of a single-instance poll is kept in its
   FAILURECOUNT and PREVIOUSSEVERITY. */
package com.adventnet.nms.poll;

import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TableStore;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

class ThresholdCheck
{
    /** poll id and instance -> {failure count, severity raised}, for the polls of several instances. */
    private static final Map<String, int[]> STATE = new ConcurrentHashMap<String, int[]>();

    static void check(PolledData pd, String instance, Object value)
    {
        PollToFaultIfc fault = Collector.pollToFault;
        if (fault == null || value == null) {
            return;
        }
        boolean single = !pd.getIsMultiplePolledData();
        Vector names = new Vector();
        int failureThreshold = pd.getFailureThreshold();
        if (!single) {
            // the thresholds of the instance (POLLTOTHRESHOLDMAP), else those the poll holds for it
            try {
                for (Properties row : TableStore.query("SELECT THRESHOLDNAME, FAILURETHRESHOLD FROM POLLTOTHRESHOLDMAP WHERE POLLID=? AND INSTANCE=?",
                    Long.valueOf(pd.getId()), instance)) {
                    names.add(row.getProperty("thresholdname"));
                    if (row.getProperty("failurethreshold") != null) {
                        failureThreshold = Integer.parseInt(row.getProperty("failurethreshold").trim());
                    }
                }
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Thresholds of " + pd.getKey() + " for " + instance, e);
            }
            if (names.isEmpty() && pd instanceof MultiplePolledData && ((MultiplePolledData) pd).getMulThresholdNames().get(instance) instanceof Vector) {
                names = (Vector) ((MultiplePolledData) pd).getMulThresholdNames().get(instance);
            }
        }
        // a poll of several instances that names the thresholds of some has none for the others
        if (names.isEmpty() && pd.getThreshold() && (single || !(pd instanceof MultiplePolledData) || ((MultiplePolledData) pd).getMulThresholdNames().isEmpty())) {
            names = pd.getThresholdNames();
        }
        List<Properties> thresholds = thresholds(names);
        if (thresholds.isEmpty()) {
            return;
        }
        int clear = SeverityInfo.getInstance().getClear();
        // a single-instance poll's state is the one stored with it, which the program resets when
        // the user clears its alarm
        int[] state = single ? new int[] {pd.getFailureCount(), pd.getPreviousSeverity()}
            : STATE.computeIfAbsent(pd.getId() + "\t" + instance, k -> new int[] {0, 0});
        String text = String.valueOf(value);
        Properties crossed = null;
        for (Properties t : thresholds) {
            if (crosses(t, text)) {
                crossed = t;
                break;
            }
        }
        synchronized (state) {
            int raised = state[1];
            if (crossed != null) {
                int severity = severity(crossed);
                state[0]++;
                if (state[0] >= Math.max(1, failureThreshold) && raised != severity) {
                    state[1] = severity;
                    raise(fault, pd, instance, severity, crossed, prop(crossed, "message"), text);
                }
            } else {
                state[0] = 0;
                if (raised != 0 && raised != clear) {
                    for (Properties t : thresholds) {
                        if (severity(t) == raised && rearmed(t, text)) {
                            state[1] = clear;
                            raise(fault, pd, instance, clear, t, prop(t, "clrMessage"), text);
                            break;
                        }
                    }
                }
            }
            if (single && pd.getId() > 0) {
                try {
                    TableStore.execute("UPDATE PolledData SET FAILURECOUNT=?, PREVIOUSSEVERITY=? WHERE ID=?",
                        Integer.valueOf(state[0]), Integer.valueOf(state[1]), Long.valueOf(pd.getId()));
                    pd.setFailureCount(state[0]);
                    pd.setPreviousSeverity(state[1]);
                } catch (Exception e) {
                    TableStore.LOG.log(Level.WARNING, "Threshold state of " + pd.getKey(), e);
                }
            }
        }
    }

    private static void raise(PollToFaultIfc fault, PolledData pd, String instance, int severity, Properties t, String message, String value)
    {
        PolledData source = pd;
        if (pd.getIsMultiplePolledData()) {
            source = (PolledData) pd.clone();
            source.setInstance(instance);
        }
        String thresholdValue = numeric(t) ? prop(t, "thresholdValue") : prop(t, "thresholdTextValue");
        String msg = message == null ? "" : message;
        msg = msg.replace("$MONITOR", pd.getName()).replace("$CURRENTVALUE", value)
            .replace("$THRESHOLDVALUE", thresholdValue == null ? "" : thresholdValue)
            .replace("$INSTANCE", "-1".equals(instance) ? "" : instance)
            .replace("$UNITS", pd.getSuffix() == null ? "" : pd.getSuffix());
        String category = prop(t, "category");
        fault.genInputEvent(severity, msg, category == null || category.length() == 0 ? "Threshold" : category, source);
    }

    /** The thresholds of these names, the worst severity first. */
    private static List<Properties> thresholds(Vector names)
    {
        List<Properties> list = new ArrayList<Properties>();
        for (Object n : names) {
            try {
                for (Properties row : TableStore.query("SELECT * FROM ThresholdObjects WHERE NAME=?", String.valueOf(n))) {
                    Properties t = new Properties();
                    if (row.getProperty("props") != null) {
                        t.load(new StringReader(row.getProperty("props")));
                    }
                    for (String col : row.stringPropertyNames()) {
                        if (!"props".equals(col)) {
                            t.setProperty("column." + col, row.getProperty(col));
                        }
                    }
                    list.add(t);
                }
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Threshold " + n, e);
            }
        }
        list.sort(Comparator.comparingInt(ThresholdCheck::severity));
        return list;
    }

    /** A property of the threshold, else its column. */
    private static String prop(Properties t, String key)
    {
        String v = t.getProperty(key);
        return v != null ? v : t.getProperty("column." + key.toLowerCase());
    }

    private static int severity(Properties t)
    {
        try {
            return (int) Double.parseDouble(prop(t, "severity").trim());
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static boolean numeric(Properties t)
    {
        String kind = prop(t, "kind");
        return kind == null ? prop(t, "thresholdTextValue") == null : !kind.startsWith("string");
    }

    private static boolean crosses(Properties t, String value)
    {
        return numeric(t) ? compare(value, prop(t, "thresholdType"), prop(t, "thresholdValue"))
            : matches(value, prop(t, "thresholdTextualType"), prop(t, "thresholdTextValue"));
    }

    private static boolean rearmed(Properties t, String value)
    {
        String type = numeric(t) ? prop(t, "rearmType") : prop(t, "rearmTextualType");
        String limit = numeric(t) ? prop(t, "rearmValue") : prop(t, "rearmTextValue");
        if (limit == null || limit.length() == 0) {
            return !crosses(t, value);
        }
        if (type == null) {
            // the opposite of the threshold's comparison
            String crossing = numeric(t) ? prop(t, "thresholdType") : prop(t, "thresholdTextualType");
            type = crossing == null ? null : OPPOSITE.get(crossing.trim().toLowerCase());
        }
        return numeric(t) ? compare(value, type, limit) : matches(value, type, limit);
    }

    private static final Map<String, String> OPPOSITE = new java.util.HashMap<String, String>();

    static {
        String[] pairs = {">", "<=", ">=", "<", "=", "!=", "contains", "notcontains", "equals", "notequals",
            "startswith", "notstartswith", "endswith", "notendswith"};
        for (int i = 0; i < pairs.length; i += 2) {
            OPPOSITE.put(pairs[i], pairs[i + 1]);
            OPPOSITE.put(pairs[i + 1], pairs[i]);
        }
        // the program's names of the numeric comparisons: max (above), min (below)
        OPPOSITE.put("max", "<=");
        OPPOSITE.put("min", ">=");
    }

    private static boolean compare(String value, String type, String limit)
    {
        double v;
        double l;
        try {
            v = Double.parseDouble(value.trim());
            l = Double.parseDouble(limit.trim());
        } catch (RuntimeException e) {
            return false;
        }
        switch (type == null ? "" : type.trim()) {
            case ">": case "max": return v > l;
            case ">=": return v >= l;
            case "<": case "min": return v < l;
            case "<=": return v <= l;
            case "=": return v == l;
            case "!=": return v != l;
            default: return false;
        }
    }

    private static boolean matches(String value, String type, String text)
    {
        if (text == null) {
            return false;
        }
        switch (type == null ? "" : type.trim().toLowerCase()) {
            case "contains": return value.contains(text);
            case "notcontains": return !value.contains(text);
            case "equals": return value.equals(text);
            case "notequals": return !value.equals(text);
            case "startswith": return value.startsWith(text);
            case "notstartswith": return !value.startsWith(text);
            case "endswith": return value.endsWith(text);
            case "notendswith": return !value.endsWith(text);
            default: return false;
        }
    }
}
