/*
 * Serves the root cause analysis screen by saving, copying and loading selections, listing a
 * device's monitors, and building time series, related devices and events for a window. A
 * selection is stored whole as its rcaData JSON in RCAProfile through RCADBUtil and parsed back
 * when loaded. getRCAData, generateRCAGraphForMultiSeries and exportRCA all build their points
 * through series(). That method looks up each poll in PolledData, then reads the day tables
 * StatsDataDBUtil names for the window. Missing window bounds default to the hour ending now.
 */
package com.calvodex.opmanager.server.rca;

import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Root cause analysis: the monitors of the suspected devices are laid side by side over a time
 * window, with the events of the window, and the selection is saved as an analysis. The
 * selection travels as JSON (rcaData): rcaName, rcaDescription, status, groupId, alarmEntity,
 * startTime and endTime (ms), devices (names) and monitors (each with pollId, name, deviceName).
 */
public class RCAUtil {

    /** Most monitors laid out in one analysis, and the default window (ms). */
    static final int MAX_MONITORS = 20;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    static final long DEFAULT_WINDOW = 60L * 60L * 1000L;

    /**
     * RCADBUtil has no fields, so this one instance serves every call.
     */
    private final RCADBUtil dbUtil = new RCADBUtil();

    public Map<String, Object> getRCAProperties() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("maxMonitors", MAX_MONITORS);
        // 3,600,000 / 60,000 = 60 minutes.
        props.put("defaultWindowMinutes", DEFAULT_WINDOW / 60000L);
        props.put("statuses", new String[] {"Open", "InProgress", "Resolved"});
        return props;
    }

    // ------------------------------------------------------------------ saving

    public Map<String, Object> saveRCA(String rcaData) {
        // Malformed rcaData makes the JSONObject constructor throw out of this method.
        JSONObject data = new JSONObject(rcaData);
        String name = data.optString("rcaName", "").trim();
        if (name.isEmpty()) {
            // A blank or missing name fails before any database access.
            return RCADBUtil.result(false, "webclient.rca.save.success", "webclient.rca.save.failure");
        }
        long now = System.currentTimeMillis();
        // With no rcaId the value is -1, which takes the insert path below.
        long rcaId = data.optLong("rcaId", -1L);
        // An absent or JSON-null groupId becomes a SQL NULL rather than 0.
        Object groupId = data.has("groupId") && !data.isNull("groupId") ? data.optLong("groupId") : null;
        String entity = data.optString("alarmEntity", null);
        // The update path needs both a positive id and an existing row; the id of a deleted
        // analysis falls through to an insert under a new id, which the result reports as rcaId.
        if (rcaId > 0 && dbUtil.getRCA(rcaId) != null) {
            // COALESCE keeps the stored status when the selection carries none, since optString
            // then yields null.
            boolean ok = RCADBUtil.update("UPDATE RCAProfile SET NAME=?, DESCRIPTION=?, RCADATA=?, STATUS=COALESCE(?, STATUS), GROUPID=?, ALARMENTITY=?, MODIFIEDTIME=? WHERE RCAID=?",
                    name, data.optString("rcaDescription", ""), rcaData, data.optString("status", null), groupId, entity, now, rcaId) > 0;
            Map<String, Object> result = RCADBUtil.result(ok, "webclient.rca.save.success", "webclient.rca.save.failure");
            result.put("rcaId", rcaId);
            return result;
        }
        // A new analysis defaults to status "Open", and both timestamps are set to the same
        // instant.
        long id = RCADBUtil.insert("INSERT INTO RCAProfile (NAME, DESCRIPTION, RCADATA, STATUS, GROUPID, ALARMENTITY, CREATEDTIME, MODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                name, data.optString("rcaDescription", ""), rcaData, data.optString("status", "Open"), groupId, entity, now, now);
        Map<String, Object> result = RCADBUtil.result(id > 0, "webclient.rca.save.success", "webclient.rca.save.failure");
        // rcaId is -1 when the insert failed.
        result.put("rcaId", id);
        return result;
    }

    public Map<String, Object> copyExistingRCA(long rcaId, String rcaName, String rcaDescription) {
        Map<String, Object> rca = dbUtil.getRCA(rcaId);
        if (rca == null) {
            return RCADBUtil.result(false, "webclient.rca.copy.success", "webclient.rca.copy.failure");
        }
        JSONObject data = new JSONObject(String.valueOf(rca.get("RCADATA")));
        // Removing rcaId makes saveRCA insert a new row instead of overwriting the source
        // analysis. Everything else in the selection (group, alarm, status, monitors, window) is
        // copied.
        data.remove("rcaId");
        data.put("rcaName", rcaName);
        data.put("rcaDescription", rcaDescription != null ? rcaDescription : "");
        return saveRCA(data.toString());
    }

    /** The analysis as saved, for editing: its row and its selection. */
    public Map<String, Object> getEditDetailsForRCA(long rcaId) {
        Map<String, Object> details = new HashMap<String, Object>();
        Map<String, Object> rca = dbUtil.getRCA(rcaId);
        if (rca == null) {
            return details;
        }
        // Row keys stay upper-case (RCAID, NAME, ...); the parsed selection replaces the raw
        // RCADATA string under the lower-case key "rcaData".
        details.putAll(rca);
        details.put("rcaData", new JSONObject(String.valueOf(rca.get("RCADATA"))).toMap());
        details.remove("RCADATA");
        return details;
    }

    /** An analysis (request's rcaId) with its selection, its graphs and its notes. */
    public Map<String, Object> getRCAData(HttpServletRequest request) {
        // A missing or non-numeric rcaId parameter throws NumberFormatException.
        Map<String, Object> details = getEditDetailsForRCA(Long.parseLong(request.getParameter("rcaId")));
        // Empty details mean no analysis has that id.
        if (details.isEmpty()) {
            return details;
        }
        Map rcaData = (Map) details.get("rcaData");
        // The map is wrapped back into a JSONObject so optLong and pollIdsOf can read it.
        JSONObject data = new JSONObject(rcaData);
        // Each bound defaults on its own: a missing start is one hour before now, and a missing
        // end is now.
        details.put("graphs", series(pollIdsOf(data), data.optLong("startTime", System.currentTimeMillis() - DEFAULT_WINDOW), data.optLong("endTime", System.currentTimeMillis())));
        // RCAID is read as a Number because the driver decides its boxed type.
        details.put("notes", dbUtil.getNotes(((Number) details.get("RCAID")).longValue()));
        return details;
    }

    // ------------------------------------------------------------------ monitors and graphs

    /**
     * The monitors of the devices (comma separated names); with the flags, also the monitors of
     * their interfaces and of the URLs they host. An interface's monitor is its traffic poll
     * (protocol INTF) or an SNMP poll of a row of IF-MIB's interface tables (ifTable, ifXTable),
     * as the device's interface monitors are made, one per interface, its index appended.
     */
    public List<Map<String, Object>> fetchMonitors(String deviceNames, boolean isInterfaceSelected, boolean isUrlsSelected) {
        List<Map<String, Object>> monitors = new ArrayList<Map<String, Object>>();
        if (deviceNames == null || deviceNames.isEmpty()) {
            return monitors;
        }
        // Names are trimmed, so "r1, r2" queries "r1" and "r2".
        for (String device : deviceNames.split(",")) {
            device = device.trim();
            // Matching AGENT or PARENTOBJ gathers both the device's own polls and those recorded
            // with the device as parent.
            for (Map<String, Object> pd : RCADBUtil.rows("SELECT ID, NAME, AGENT, PARENTOBJ, PROTOCOL, OID FROM PolledData WHERE AGENT=? OR PARENTOBJ=? ORDER BY NAME", device, device)) {
                String protocol = String.valueOf(pd.get("PROTOCOL"));
                String oid = String.valueOf(pd.get("OID"));
                // A null OID becomes the text "null", which matches no prefix. A poll that counts
                // as an interface is typed "Interface" even if its protocol is URL.
                boolean isIntf = "INTF".equalsIgnoreCase(protocol) || oid.startsWith(".1.3.6.1.2.1.2.2.1.") || oid.startsWith(".1.3.6.1.2.1.31.1.1.1.");
                boolean isUrl = "URL".equalsIgnoreCase(protocol);
                // Only interface and URL polls can be filtered out; every other poll is always
                // listed.
                if ((isIntf && !isInterfaceSelected) || (isUrl && !isUrlsSelected)) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("pollId", pd.get("ID"));
                m.put("name", pd.get("NAME"));
                m.put("deviceName", device);
                m.put("monitorType", isIntf ? "Interface" : (isUrl ? "URL" : "Device"));
                monitors.add(m);
            }
        }
        return monitors;
    }

    /** The polls of the monitor (policy) on the entity and on its interfaces, with their poll ids. */
    public List<Map<String, Object>> getMonitorInstances(String policyName, String entityMoName, String timePeriod, String startDate, String startHour, String endDate, String endHour) {
        // policyName is matched against both NAME and POLICYNAME, and the entity against AGENT or
        // PARENTOBJ; ID is returned under the label POLLID.
        return RCADBUtil.rows("SELECT ID AS POLLID, NAME, AGENT FROM PolledData WHERE (NAME=? OR POLICYNAME=?) AND (AGENT=? OR PARENTOBJ=?) ORDER BY AGENT, NAME",
                policyName, policyName, entityMoName, entityMoName);
    }

    /**
     * The series of the request's monitors (pollIds, comma separated) between startTime and
     * endTime (ms; the last hour when absent).
     */
    public Map<String, Object> generateRCAGraphForMultiSeries(HttpServletRequest request) {
        List<Long> pollIds = new ArrayList<Long>();
        String ids = request.getParameter("pollIds");
        if (ids != null) {
            for (String id : ids.split(",")) {
                // Blank entries are skipped, so "12,,15" gives [12, 15]; a non-numeric entry
                // throws NumberFormatException.
                if (!id.trim().isEmpty()) {
                    pollIds.add(Long.valueOf(id.trim()));
                }
            }
        }
        long end = request.getParameter("endTime") != null ? Long.parseLong(request.getParameter("endTime")) : System.currentTimeMillis();
        // The end is resolved first so a missing start is counted back from it: with only
        // endTime=7,200,000, start becomes 3,600,000.
        long start = request.getParameter("startTime") != null ? Long.parseLong(request.getParameter("startTime")) : end - DEFAULT_WINDOW;
        Map<String, Object> graph = new HashMap<String, Object>();
        graph.put("series", series(pollIds, start, end));
        graph.put("startTime", start);
        graph.put("endTime", end);
        return graph;
    }

    private static List<Long> pollIdsOf(JSONObject data) {
        List<Long> ids = new ArrayList<Long>();
        JSONArray monitors = data.optJSONArray("monitors");
        // The cap counts accepted ids only; entries without a positive pollId are skipped and do
        // not use up one of the 20 slots.
        for (int i = 0; monitors != null && i < monitors.length() && ids.size() < MAX_MONITORS; i++) {
            long id = monitors.getJSONObject(i).optLong("pollId", -1L);
            if (id > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Each monitor's collected values in the window (time, value, instance), read from the day
     * tables of its statistics table name (STATSDATA when unset).
     */
    private List<Map<String, Object>> series(List<Long> pollIds, long start, long end) {
        List<Map<String, Object>> series = new ArrayList<Map<String, Object>>();
        for (Long pollId : pollIds) {
            List<Map<String, Object>> pd = RCADBUtil.rows("SELECT NAME, AGENT, STATSDATATABLENAME FROM PolledData WHERE ID=?", pollId);
            // A poll id with no PolledData row gets no series at all.
            if (pd.isEmpty()) {
                continue;
            }
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("pollId", pollId);
            s.put("name", pd.get(0).get("NAME"));
            s.put("deviceName", pd.get(0).get("AGENT"));
            List<Object[]> data = new ArrayList<Object[]>();
            Object table = pd.get(0).get("STATSDATATABLENAME");
            // Any "%" in the stored table name is stripped before it is given to getSourceTable,
            // which returns the day tables to read.
            for (String day : StatsDataDBUtil.getInstance().getSourceTable(start, end + 1, table == null ? "STATSDATA" : table.toString().replace("%", ""))) {
                // Table names cannot be bound as parameters, so the day table is concatenated
                // while the poll id and bounds are bound. Both bounds are inclusive.
                for (Map<String, Object> v : RCADBUtil.rows("SELECT TTIME, VAL, INSTANCE FROM " + day + " WHERE POLLID=? AND TTIME>=? AND TTIME<=? ORDER BY TTIME", pollId, start, end)) {
                    // Each point is [time, value, instance]; exportRCA reads it by these indexes.
                    data.add(new Object[] {v.get("TTIME"), v.get("VAL"), v.get("INSTANCE")});
                }
            }
            s.put("data", data);
            // Annotations are picked by their own COLLECTEDTIME within the same inclusive window.
            s.put("annotations", RCADBUtil.rows("SELECT NOTESID, NOTES, COLLECTEDTIME, COLLECTEDVALUE FROM RCAGraphAnnotation WHERE POLLID=? AND COLLECTEDTIME>=? AND COLLECTEDTIME<=?", pollId, start, end));
            series.add(s);
        }
        return series;
    }

    // ------------------------------------------------------------------ devices and events

    /** Each device with the device it depends on (its parent) and the devices depending on it. */
    public List<Map<String, Object>> getParentAndChildDevices(String[] deviceNames) {
        List<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();
        for (String name : deviceNames) {
            name = name.trim();
            List<Map<String, Object>> mo = RCADBUtil.rows("SELECT NAME, DISPLAYNAME, PARENTKEY FROM ManagedObject WHERE NAME=?", name);
            // Names with no ManagedObject row are left out of the result.
            if (mo.isEmpty()) {
                continue;
            }
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("deviceName", name);
            d.put("displayName", mo.get(0).get("DISPLAYNAME"));
            Object parent = mo.get(0).get("PARENTKEY");
            List<String> parents = new ArrayList<String>();
            // PARENTKEY that is null, empty or the text "null" all mean no parent; at most one
            // parent is listed.
            if (parent != null && !parent.toString().isEmpty() && !"null".equals(parent.toString())) {
                parents.add(parent.toString());
            }
            d.put("parents", parents);
            List<String> children = new ArrayList<String>();
            // Children are the rows whose PARENTKEY equals this device's NAME.
            for (Map<String, Object> c : RCADBUtil.rows("SELECT NAME FROM ManagedObject WHERE PARENTKEY=?", name)) {
                children.add(String.valueOf(c.get("NAME")));
            }
            d.put("children", children);
            devices.add(d);
        }
        return devices;
    }

    /** The events of the selection's devices in its window. */
    public Map<String, Object> getRCAEvents(String rcaData) {
        Map<String, Object> result = new HashMap<String, Object>();
        // With null rcaData no devices are read, so the result has no events but still carries a
        // window.
        JSONObject data = rcaData != null ? new JSONObject(rcaData) : new JSONObject();
        long end = data.optLong("endTime", System.currentTimeMillis());
        long start = data.optLong("startTime", end - DEFAULT_WINDOW);
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        JSONArray devices = data.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            // One query runs per device; the events are grouped in device order and sorted by time
            // within each group, not merged across devices.
            events.addAll(RCADBUtil.rows("SELECT ID, SOURCE, ENTITY, SEVERITY, CATEGORY, TEXT, TTIME FROM Event WHERE SOURCE=? AND TTIME>=? AND TTIME<=? ORDER BY TTIME",
                    devices.getString(i), start, end));
        }
        result.put("events", events);
        result.put("startTime", start);
        result.put("endTime", end);
        return result;
    }

    /** An alarm can be analysed when it is raised on a device that has monitors. */
    public boolean checkIfAlarmIsQualifiedForRCA(String entity) {
        // Only the first matching alarm row's SOURCE is checked.
        List<Map<String, Object>> alarm = RCADBUtil.rows("SELECT SOURCE FROM Alert WHERE ENTITY=?", entity);
        if (alarm.isEmpty()) {
            return false;
        }
        Object source = alarm.get(0).get("SOURCE");
        // The alarm qualifies when any poll names its source as AGENT or PARENTOBJ.
        return !RCADBUtil.rows("SELECT ID FROM PolledData WHERE AGENT=? OR PARENTOBJ=?", source, source).isEmpty();
    }

    /** Writes the selection's series as a CSV attachment: monitor, device, instance, time, value. */
    public void exportRCA(String rcaData, HttpServletResponse response) {
        try {
            JSONObject data = new JSONObject(rcaData);
            long end = data.optLong("endTime", System.currentTimeMillis());
            long start = data.optLong("startTime", end - DEFAULT_WINDOW);
            // Characters outside letters, digits, "_" and "-" become "_", so "Core/Link 1" gives
            // the filename "Core_Link_1.csv".
            String name = data.optString("rcaName", "RCA").replaceAll("[^A-Za-z0-9_-]", "_");
            // Content type and header are set before getWriter, as the servlet API needs for them
            // to take effect on the response.
            response.setContentType("text/csv");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".csv\"");
            PrintWriter out = response.getWriter();
            out.println(csv(NmsUtil.GetString("webclient.rca.export.monitor")) + "," + csv(NmsUtil.GetString("webclient.rca.export.device")) + ","
                    + csv(NmsUtil.GetString("webclient.rca.export.instance")) + "," + csv(NmsUtil.GetString("webclient.rca.export.time")) + "," + csv(NmsUtil.GetString("webclient.rca.export.value")));
            for (Map<String, Object> s : series(pollIdsOf(data), start, end)) {
                for (Object[] point : (List<Object[]>) s.get("data")) {
                    // Text columns are quoted through csv(); time and value are written bare.
                    out.println(csv(s.get("name")) + "," + csv(s.get("deviceName")) + "," + csv(point[2]) + "," + point[0] + "," + point[1]);
                }
            }
            out.flush();
        } catch (Exception ex) {
            // Failures are only logged, so the client may receive a partly written file.
            OpManagerLogger.printErr(1, "RCA :: export failed", ex);
        }
    }

    /**
     * Embedded quotes are doubled and the field is wrapped in quotes: He said "hi" becomes "He
     * said ""hi""", and null becomes "".
     */
    private static String csv(Object value) {
        String s = value == null ? "" : value.toString();
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
