package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The threshold objects of the monitors (ThresholdObjects, one row per threshold with all of its
 * properties) and, for polls with several instances, the thresholds of each instance with its
 * failure threshold (POLLTOTHRESHOLDMAP). Both are kept in memory after the first read.
 */
public class ThresholdSupport {

    /**
     * One instance is shared. getInstance is synchronized, so two first callers cannot each create
     * one.
     */
    private static ThresholdSupport instance = null;

    /** Threshold properties that also have a column of their own (for the reports' queries). */
    private static final String[][] COLUMNS = {
        {"KIND", "kind"}, {"SEVERITY", "severity"}, {"TRIGGERSEVERITY", "triggerSeverity"}, {"RESETSEVERITY", "resetSeverity"},
        {"THRESHOLDTYPE", "thresholdType"}, {"CATEGORY", "category"}, {"THRESHOLDVALUE", "thresholdValue"}, {"REARMVALUE", "rearmValue"},
        {"MESSAGE", "message"}, {"CLRMESSAGE", "clrMessage"}, {"SENDCLEAR", "sendClear"}, {"ALLOWED", "allowed"},
        {"DISALLOWED", "disAllowed"}, {"OID", "oid"}, {"OIDTYPE", "oidType"}, {"IS_AT_ENABLED", "is_AT_enabled"}};
    /**
     * These columns get an Integer before the insert. A value that does not parse leaves the
     * column null, and the text is kept only in PROPS.
     */
    private static final String[] INT_COLUMNS = {"SEVERITY", "TRIGGERSEVERITY", "RESETSEVERITY"};
    /**
     * These columns get a Double in the same way. Every other column of COLUMNS is stored as the
     * text of its property.
     */
    private static final String[] NUMBER_COLUMNS = {"THRESHOLDVALUE", "REARMVALUE"};

    /**
     * This maps a name to its properties as last read or written. Callers get clones, so changes
     * they make never reach this copy.
     */
    private final Map<String, Properties> thresholds = new ConcurrentHashMap<String, Properties>();
    /**
     * These are names found missing in ThresholdObjects, so repeated lookups of them skip the
     * query. An add or removeThresholdObjectFromMemory clears an entry.
     */
    private final Set<String> unknown = ConcurrentHashMap.newKeySet();
    /**
     * This is the last stamp handed out: the time in milliseconds times 100000, plus a counter.
     */
    private final AtomicLong lastName = new AtomicLong();

    public static synchronized ThresholdSupport getInstance() {
        if (instance == null) {
            instance = new ThresholdSupport();
        }
        return instance;
    }

    private List<Object[]> rows(String sql, Object... params) {
        return OpManagerDBUtil.selectRows(sql, params);
    }

    private boolean update(String sql, Object... params) {
        return OpManagerDBUtil.updateRows(sql, params) >= 0;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null value stays null. The text of an int or number column that does not parse gives null
     * rather than failing the insert.
     */
    private static Object columnValue(String column, String value) {
        if (value == null) {
            return null;
        }
        try {
            if (contains(INT_COLUMNS, column)) {
                return Integer.valueOf(value.trim());
            }
            if (contains(NUMBER_COLUMNS, column)) {
                return Double.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            // textual thresholds keep their value in the properties only
            return null;
        }
        return value;
    }

    // ---------------------------------------------------------------- names

    /**
     * A new threshold name: the current time, five more digits and the severity. Names made in
     * one millisecond still differ.
     */
    public String getThresholdName(int severity) {
        long now = System.currentTimeMillis();
        // The stamp only ever grows. At 5 ms the first name gets 510000 and a second one in that
        // millisecond gets 510001. If the clock goes back, the count goes on from the last stamp.
        // The lambda has no side effects, so updateAndGet may retry it safely.
        long stamp = lastName.updateAndGet(last -> now * 100000 > last ? now * 100000 + 10000 : last + 1);
        // The severity digits are appended to the stamp: stamp 510000 with severity 3 gives
        // "5100003".
        return String.valueOf(stamp) + severity;
    }

    public String getThresholdName(Integer severity) {
        // A null severity is named as severity 1.
        return getThresholdName(severity == null ? 1 : severity.intValue());
    }

    // ---------------------------------------------------------------- threshold objects

    /** The properties of a threshold (a copy), null for an unknown name. */
    public Properties getThresholdObjectProps(String name) {
        if (name == null) {
            return null;
        }
        Properties props = thresholds.get(name);
        // The database is queried only on a miss for a name not already known to be missing.
        if (props == null && !unknown.contains(name)) {
            List<Object[]> rows = rows("select PROPS from ThresholdObjects where NAME=?", name);
            if (rows.isEmpty()) {
                unknown.add(name);
            } else {
                props = new Properties();
                try {
                    // A null PROPS gives properties that hold only "name".
                    if (rows.get(0)[0] != null) {
                        props.load(new StringReader(String.valueOf(rows.get(0)[0])));
                    }
                } catch (Exception e) {
                    // After a read error the name is still kept, with whatever was loaded before
                    // the error.
                    OpManagerLogger.printErr(1, "ThresholdSupport :: Unable to read the threshold " + name, e);
                }
                // "name" always equals the row's NAME, overriding any "name" inside PROPS.
                props.setProperty("name", name);
                thresholds.put(name, props);
            }
        }
        // The clone is shallow, but the values are Strings, so the caller cannot alter the kept
        // copy.
        return props == null ? null : (Properties) props.clone();
    }

    /** Adds (or replaces) a threshold under the given name. */
    public void addThresholdObject(String name, Properties props) {
        if (name == null || props == null) {
            OpManagerLogger.printLog(2, "ThresholdSupport :: Threshold " + name + " not added: no properties");
            return;
        }
        Properties copy = new Properties();
        // Only entries with a non-null key and a String value are copied. Properties.store would
        // fail on any other value, such as the Sets some callers put in.
        for (Map.Entry e : props.entrySet()) {
            if (e.getKey() != null && e.getValue() instanceof String) {
                copy.setProperty(String.valueOf(e.getKey()), (String) e.getValue());
            }
        }
        copy.setProperty("name", name);
        // This default gives IS_AT_ENABLED a value whenever the caller sets none.
        if (copy.getProperty("is_AT_enabled") == null) {
            copy.setProperty("is_AT_enabled", "false");
        }
        StringWriter text = new StringWriter();
        try {
            // store writes a comment line first; load skips it when reading PROPS back.
            copy.store(text, null);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ThresholdSupport :: Unable to store the threshold " + name, e);
            return;
        }
        StringBuilder cols = new StringBuilder("NAME,PROPS");
        StringBuilder marks = new StringBuilder("?,?");
        List<Object> values = new ArrayList<Object>();
        values.add(name);
        values.add(text.toString());
        // Column names, markers and values are appended in step, so the n-th "?" always binds the
        // n-th value.
        for (String[] col : COLUMNS) {
            cols.append(',').append(col[0]);
            marks.append(",?");
            values.add(columnValue(col[0], copy.getProperty(col[1])));
        }
        // Replacing is a delete followed by an insert. The kept copy changes only when update
        // reports success, that is a non-negative count.
        update("delete from ThresholdObjects where NAME=?", name);
        if (update("insert into ThresholdObjects (" + cols + ") values (" + marks + ")", values.toArray())) {
            // The internal copy is kept, not the caller's object, so later changes by the caller
            // do not show up here.
            thresholds.put(name, copy);
            unknown.remove(name);
        }
    }

    /** Replaces the properties of an existing threshold. */
    public void editThresholdObject(String name, Properties props) {
        // Editing is the same as adding: the whole threshold is replaced.
        addThresholdObject(name, props);
    }

    /** Saves an edited threshold; its name is the "name" property. */
    public void editDefaultThreshold(Properties props) {
        // The name comes from "name", else from "THRESHOLDNAME". If both are missing,
        // addThresholdObject logs and adds nothing.
        String name = props.getProperty("name");
        if (name == null) {
            name = props.getProperty("THRESHOLDNAME");
        }
        addThresholdObject(name, props);
    }

    public void deleteThresholdObject(String name) {
        if (name == null) {
            return;
        }
        update("delete from ThresholdObjects where NAME=?", name);
        // Clearing memory also drops the name from unknown, so the next read goes to the database.
        removeThresholdObjectFromMemory(name);
    }

    public void deleteThresholdObjects(Vector names) {
        if (names != null) {
            for (Object name : names) {
                deleteThresholdObject(String.valueOf(name));
            }
        }
    }

    /** Forgets the kept copy of a threshold; the next read takes it from the database. */
    public void removeThresholdObjectFromMemory(String name) {
        if (name != null) {
            thresholds.remove(name);
            unknown.remove(name);
        }
    }

    /** The properties of each known threshold among the names. */
    public Set getRequiredThresholdObjects(Vector names) {
        // A Properties in a HashSet hashes by its content. Changing one after it is added breaks
        // later lookups of it in the set.
        Set<Properties> set = new HashSet<Properties>();
        if (names != null) {
            for (Object name : names) {
                Properties props = getThresholdObjectProps(String.valueOf(name));
                if (props != null) {
                    // THRESHOLDNAME is set on the returned clone only, never on the kept copy.
                    props.setProperty("THRESHOLDNAME", props.getProperty("name"));
                    set.add(props);
                }
            }
        }
        return set;
    }

    // ---------------------------------------------------------------- thresholds of poll instances

    /** Instance vs the names of its thresholds, for one poll; null when the poll has none. */
    public Hashtable getPoll2ThresholdMap(long pollID) {
        Hashtable<String, Vector<String>> map = new Hashtable<String, Vector<String>>();
        // Rows are grouped by instance, and each instance's names keep the order of the query
        // rows.
        for (Object[] row : rows("select INSTANCE, THRESHOLDNAME from POLLTOTHRESHOLDMAP where POLLID=?", pollID)) {
            String inst = String.valueOf(row[0]);
            Vector<String> names = map.get(inst);
            if (names == null) {
                names = new Vector<String>();
                map.put(inst, names);
            }
            names.add(String.valueOf(row[1]));
        }
        // Callers get null, not an empty map, when the poll has no ties.
        return map.isEmpty() ? null : map;
    }

    public Hashtable getPoll2ThresholdMap(Long pollID) {
        return pollID == null ? null : getPoll2ThresholdMap(pollID.longValue());
    }

    /** Adds the row that ties a threshold to an instance of a poll to the given data object. */
    public void addPoll2ThresholdMapEntry(DataObject dObj, Long pollID, String inst, String thresholdName, int failureThreshold) throws Exception {
        // The row is only added to dObj; nothing reaches the database until the caller persists
        // it.
        Row row = new Row("POLLTOTHRESHOLDMAP");
        row.set("POLLID", pollID);
        row.set("INSTANCE", inst);
        row.set("THRESHOLDNAME", thresholdName);
        row.set("FAILURETHRESHOLD", failureThreshold);
        dObj.addRow(row);
    }

    /** Removes the thresholds of an instance of a poll (the ties; the threshold objects stay). */
    public void delPoll2ThresholdMapEntryFor(Long pollID, String inst) {
        update("delete from POLLTOTHRESHOLDMAP where POLLID=? and INSTANCE=?", pollID, inst);
    }

    /** The failure threshold of an instance of a poll, named by the poll id followed by the instance. */
    public int getFailureThreshold(String pollIDAndInstance) {
        // The key is the poll id as text followed by the instance, so poll 12 with instance "C:"
        // matches "12C:". Only the first row is read, and the result is 1 when there is no row or
        // its value is null.
        List<Object[]> rows = rows("select FAILURETHRESHOLD from POLLTOTHRESHOLDMAP where " + concatPollIDAndInstance() + "=?", pollIDAndInstance);
        if (!rows.isEmpty() && rows.get(0)[0] != null) {
            return ((Number) rows.get(0)[0]).intValue();
        }
        return 1;
    }

    private String concatPollIDAndInstance() {
        // The cast to varchar(20) is wide enough for any long id, sign included.
        return "(cast(POLLID as varchar(20)) || INSTANCE)";
    }

    /**
     * Instance vs the set of its threshold objects, for the poll of the given "name" on the
     * given "agent".
     */
    public Properties getMulThresholdProp(Properties pollProps) {
        Properties result = new Properties();
        // Only the first poll matching name and agent is used.
        List<Object[]> polls = rows("select ID from PolledData where NAME=? and AGENT=?", pollProps.getProperty("name"), pollProps.getProperty("agent"));
        if (polls.isEmpty()) {
            return result;
        }
        Hashtable map = getPoll2ThresholdMap(((Number) polls.get(0)[0]).longValue());
        if (map == null) {
            return result;
        }
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Set<ThresholdObject> set = new HashSet<ThresholdObject>();
            for (Object name : (Vector) e.getValue()) {
                Properties props = getThresholdObjectProps(String.valueOf(name));
                if (props != null) {
                    ThresholdObject thObj = new ThresholdObject();
                    thObj.setProperties(props);
                    set.add(thObj);
                }
            }
            // The values are Sets, not Strings. Read them with get, because getProperty returns
            // null for them.
            result.put(e.getKey(), set);
        }
        return result;
    }

    /**
     * Replaces the thresholds of the instances of a network path's poll: "agent" names the path,
     * "ThresholdProps" holds per instance its "name", "FAILURETHRESHOLD", "THRESHOLDENABLED" and
     * "thresholdSet" (the properties of each threshold).
     */
    public void setNetworkPathThresholdProp(Properties reqProps) {
        String agent = reqProps.getProperty("agent");
        List<Object[]> polls = rows("select ID from PolledData where NAME='NetworkPath' and AGENT=?", agent);
        if (polls.isEmpty()) {
            OpManagerLogger.printLog(2, "ThresholdSupport :: No network path poll for " + agent);
            return;
        }
        long pollID = ((Number) polls.get(0)[0]).longValue();
        Vector thresholdProps = (Vector) reqProps.get("ThresholdProps");
        if (thresholdProps == null) {
            return;
        }
        for (Object o : thresholdProps) {
            Properties graphProps = (Properties) o;
            String inst = graphProps.getProperty("name");
            // The map is read again for each instance because the earlier passes of this loop
            // change POLLTOTHRESHOLDMAP.
            Hashtable old = getPoll2ThresholdMap(pollID);
            if (old != null && old.get(inst) != null) {
                // The instance's threshold objects are deleted too, not only its ties.
                deleteThresholdObjects((Vector) old.get(inst));
            }
            delPoll2ThresholdMapEntryFor(pollID, inst);
            // A disabled instance ends with no thresholds and no ties.
            if (!"true".equalsIgnoreCase(graphProps.getProperty("THRESHOLDENABLED"))) {
                continue;
            }
            int failureThreshold = 1;
            try {
                // A missing failure threshold gives 1. An unparsable one is logged and also stays
                // 1.
                failureThreshold = Integer.parseInt(graphProps.getProperty("FAILURETHRESHOLD", "1").trim());
            } catch (NumberFormatException e) {
                OpManagerLogger.printLog(2, "ThresholdSupport :: Invalid failure threshold for " + inst + " of " + agent);
            }
            Set thresholdSet = (Set) graphProps.get("thresholdSet");
            if (thresholdSet == null) {
                continue;
            }
            for (Object t : thresholdSet) {
                Properties thProp = (Properties) t;
                String name = thProp.getProperty("name", thProp.getProperty("THRESHOLDNAME"));
                addThresholdObject(name, thProp);
                // Each tie is inserted directly, with the instance's single failure threshold.
                update("insert into POLLTOTHRESHOLDMAP (POLLID, INSTANCE, THRESHOLDNAME, FAILURETHRESHOLD) values (?,?,?,?)", pollID, inst, name, failureThreshold);
            }
        }
    }
}
