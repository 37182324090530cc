/*
 * Keeps alarm notes in two tables. AlertNotes holds every note with its author and times;
 * RecentAlertNotes lists, by NOTEID and ENTITY, the notes of the alarm's current cycle. addNote
 * writes to both tables and deleteNote removes from both, while handleAlarmCycle clears only the
 * recent list. So getNotesForEntity returns the current cycle and getNotesWithoutAlarmCycle
 * returns everything, both as Properties with fixed keys sorted by modTime. The remaining methods
 * carry note changes between servers: forwarding to the central server, applying a forwarded
 * change on a collector, and passing flow analysis changes on.
 */
package com.adventnet.me.opmanager.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Notes of alarms. Every note is kept in AlertNotes; the notes written during the current cycle
 * of an alarm (since it last raised) are also listed in RecentAlertNotes, and that list is
 * emptied when the alarm clears.
 */
public class AlarmNotesHandler {

    /** Module of the probe-to-central transfer that carries alarm notes. */
    public static final int ALARM_NOTES_MODULE = 28;

    /**
     * The severity value that ends a cycle in handleAlarmCycle. Any other value leaves the recent
     * list untouched.
     */
    private static final int CLEAR_SEVERITY = 5;

    /**
     * Lazily created single instance. All note data lives in the database, not in this object.
     */
    private static AlarmNotesHandler handler = null;

    private AlarmNotesHandler() {
    }

    public static synchronized AlarmNotesHandler getInstance() {
        if (handler == null) {
            handler = new AlarmNotesHandler();
        }
        return handler;
    }

    /**
     * Adds the note (entity, notes, who) to the alarm; false when it could not be stored.
     */
    public boolean addNote(Properties noteProps) {
        // noteProps must not be null. A missing entity or notes returns false before anything is
        // written.
        String entity = noteProps.getProperty("entity");
        String notes = noteProps.getProperty("notes");
        if (entity == null || notes == null) {
            return false;
        }
        try {
            long now = System.currentTimeMillis();
            // CREATETIME and MODTIME start equal. updateNote later moves only MODTIME.
            Row noteRow = new Row("AlertNotes");
            noteRow.set("ENTITY", entity);
            noteRow.set("WHO", noteProps.getProperty("who", "System"));
            noteRow.set("NOTES", notes);
            noteRow.set("CREATETIME", Long.valueOf(now));
            noteRow.set("MODTIME", Long.valueOf(now));
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(noteRow);
            // The DataObject returned by the add carries the NOTEID of the new row. The
            // recent-list row needs that id, so the AlertNotes add must come first.
            dObj = DataAccess.add(dObj);
            Object noteID = dObj.getFirstRow("AlertNotes").get("NOTEID");

            Row recentRow = new Row("RecentAlertNotes");
            recentRow.set("NOTEID", noteID);
            recentRow.set("ENTITY", entity);
            DataObject recentDO = DataAccess.constructDataObject();
            recentDO.addRow(recentRow);
            // If this second add fails, the note stays in AlertNotes without being part of the
            // current cycle, and the method returns false.
            DataAccess.add(recentDO);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: could not add note for " + entity + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Changes the text (and author) of the note noteID; false when there is no such note.
     */
    public boolean updateNote(Properties noteProps) {
        try {
            // A missing or non-numeric noteID makes Long.valueOf throw NumberFormatException,
            // which the catch turns into false.
            Long noteID = Long.valueOf(noteProps.getProperty("noteID"));
            DataObject dObj = DataAccess.get("AlertNotes", new Criteria(new Column("AlertNotes", "NOTEID"), noteID, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return false;
            }
            Row row = dObj.getFirstRow("AlertNotes");
            row.set("NOTES", noteProps.getProperty("notes"));
            // The author is replaced only when a new one is given; otherwise the stored author
            // stays.
            if (noteProps.getProperty("who") != null) {
                row.set("WHO", noteProps.getProperty("who"));
            }
            // Only MODTIME moves, so an edited note sorts after notes written before the edit in
            // the modTime-ordered lists.
            row.set("MODTIME", Long.valueOf(System.currentTimeMillis()));
            dObj.updateRow(row);
            DataAccess.update(dObj);
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: could not update note " + noteProps.getProperty("noteID") + ": " + e.getMessage());
            return false;
        }
    }

    public boolean deleteNote(Long noteID) {
        try {
            // The recent-list row is removed first. If the second delete then fails, what remains
            // is an AlertNotes row outside the current cycle, not a recent-list entry pointing at
            // a removed note.
            DataAccess.delete(new Criteria(new Column("RecentAlertNotes", "NOTEID"), noteID, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(new Column("AlertNotes", "NOTEID"), noteID, QueryConstants.EQUAL));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: could not delete note " + noteID + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Null when the note does not exist or could not be read, since getNotesProp returns null in
     * both cases.
     */
    public String getEntityForNoteID(long noteID) {
        Properties p = getNotesProp(noteID);
        return p == null ? null : p.getProperty("entity");
    }

    /**
     * The note noteID as properties (noteID, entity, notes, who, createTime, modTime), null when
     * there is no such note.
     */
    public Properties getNotesProp(long noteID) {
        try {
            // Reading errors are logged and reported as null, the same as a missing note.
            DataObject dObj = DataAccess.get("AlertNotes", new Criteria(new Column("AlertNotes", "NOTEID"), Long.valueOf(noteID), QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                return null;
            }
            return toProps(dObj.getFirstRow("AlertNotes"));
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: could not read note " + noteID + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Notes of the current cycle of the alarm, oldest first.
     */
    public Vector getNotesForEntity(String entity) throws Exception {
        // Database errors propagate to the caller here, whereas getNotesWithoutAlarmCycle logs
        // them and returns an empty Vector.
        Vector notes = new Vector();
        DataObject recentDO = DataAccess.get("RecentAlertNotes", new Criteria(new Column("RecentAlertNotes", "ENTITY"), entity, QueryConstants.EQUAL));
        // With no current-cycle rows, the second query is skipped and an empty Vector is returned.
        if (recentDO.isEmpty()) {
            return notes;
        }
        Vector ids = new Vector();
        for (Iterator it = recentDO.getRows("RecentAlertNotes"); it.hasNext();) {
            ids.add(((Row) it.next()).get("NOTEID"));
        }
        // One IN query fetches every current-cycle note by the ids collected above. Their order
        // comes from the modTime sort in toVector.
        DataObject notesDO = DataAccess.get("AlertNotes", new Criteria(new Column("AlertNotes", "NOTEID"), ids.toArray(), QueryConstants.IN));
        return toVector(notesDO);
    }

    /**
     * Every note of the alarm, of all its cycles, oldest first.
     */
    public Vector getNotesWithoutAlarmCycle(String entity) {
        try {
            DataObject notesDO = DataAccess.get("AlertNotes", new Criteria(new Column("AlertNotes", "ENTITY"), entity, QueryConstants.EQUAL));
            return toVector(notesDO);
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: could not read notes of " + entity + ": " + e.getMessage());
            return new Vector();
        }
    }

    /**
     * A cleared alarm ends its cycle: its notes stay in AlertNotes but are no longer current.
     */
    public void handleAlarmCycle(Properties alertProps) throws Exception {
        // Null props, entity or severity leave the notes unchanged.
        if (alertProps == null) {
            return;
        }
        String entity = alertProps.getProperty("entity");
        String severity = alertProps.getProperty("severity");
        if (entity == null || severity == null) {
            return;
        }
        try {
            // Example: severity " 5 " trims to 5 and deletes the entity's recent-list rows, while
            // "4" keeps them. A non-numeric severity is only logged, but a failing delete
            // propagates to the caller.
            if (Integer.parseInt(severity.trim()) == CLEAR_SEVERITY) {
                DataAccess.delete(new Criteria(new Column("RecentAlertNotes", "ENTITY"), entity, QueryConstants.EQUAL));
            }
        } catch (NumberFormatException nfe) {
            OpManagerLogger.printLog(2, "AlarmNotesHandler: severity " + severity + " of " + entity + " is not a number");
        }
    }

    /**
     * Sends notes to the central server: a DataObject of AlertNotes rows, or the properties of
     * the MSP migration (the DataObject under probeNotesDO).
     */
    public void sendData(Object data, int type) throws Exception {
        DataObject toSend = null;
        // A DataObject is sent as is. Properties must carry one under probeNotesDO; any other
        // input, or Properties without that key, sends nothing.
        if (data instanceof DataObject) {
            toSend = (DataObject) data;
        } else if (data instanceof Properties) {
            toSend = (DataObject) ((Properties) data).get("probeNotesDO");
        }
        if (toSend == null) {
            return;
        }
        // The type argument is passed through unchanged, together with the fixed notes module
        // number.
        NOCServerCommAPI.getInstance().sendData(toSend, ALARM_NOTES_MODULE, type);
    }

    /**
     * On a collector, applies the note change that the central server forwarded (sendConf set):
     * an update when noteID and notes are given, a delete for noteID alone, else an add.
     */
    public void cstoCollUpdaterForNotes(HttpServletRequest request) {
        // The parameters choose the operation. noteID with notes updates, noteID alone deletes,
        // and no noteID adds one note per comma-separated entity. Example: entity=a,b with notes=x
        // adds two notes, one for "a" and one for "b".
        String noteID = request.getParameter("noteID");
        String notes = request.getParameter("notes");
        // who falls back to userName when the request does not carry who.
        String who = request.getParameter("who") != null ? request.getParameter("who") : request.getParameter("userName");
        Properties noteProps = new Properties();
        if (notes != null) {
            noteProps.setProperty("notes", notes);
        }
        if (who != null) {
            noteProps.setProperty("who", who);
        }
        if (noteID != null && notes != null) {
            noteProps.setProperty("noteID", noteID);
            updateNote(noteProps);
        } else if (noteID != null) {
            // A non-numeric noteID makes Long.valueOf throw NumberFormatException out of this
            // method.
            deleteNote(Long.valueOf(noteID));
        } else {
            String entity = request.getParameter("entity");
            if (entity == null) {
                return;
            }
            for (String ent : entity.split(",")) {
                // Each entity gets its own copy, so setting entity never changes the shared notes
                // and author template.
                Properties clone = (Properties) noteProps.clone();
                clone.setProperty("entity", ent);
                addNote(clone);
            }
        }
    }

    /**
     * Passes a note change on a flow analysis alarm to the other side: the reporting server
     * forwards it to the collector through the thread values, a collector informs its server.
     */
    public void handleNFAAlarmNotes(HttpServletRequest request, String entity, String type, Properties noteProps, int operation, String dataReg) {
        // On a reporting server, the change is left in thread-local values for later forwarding to
        // a collector. On a collector, it is sent to its server as a map. On a server that is
        // neither, nothing happens.
        String who = noteProps.getProperty("who");
        if (NFAEEUtil.getInstance().isReportingServer()) {
            NFAEEThreadLocal.setVal("entity", entity);
            String collOpt = request.getParameter("collOpt");
            // For Multi, a missing collOpt or -1 applies the change to the alarm as a whole, and
            // any other value targets that collector option. Example: a single alarm with collOpt
            // -1 targets the collector found for the entity. A non-numeric collOpt throws
            // NumberFormatException.
            if (type != null && "Multi".equalsIgnoreCase(type)) {
                NFAEEThreadLocal.setVal("ApplyConfTo", collOpt == null || Integer.parseInt(collOpt) == -1 ? "alarm" : "collOpt");
                NFAEEThreadLocal.setVal("collOpt", collOpt);
            } else {
                NFAEEThreadLocal.setVal("ApplyConfTo", "collOpt");
                NFAEEThreadLocal.setVal("collOpt", collOpt == null || Integer.parseInt(collOpt) == -1 ? AlarmApiUtil.getInstance().getNfaCollectorID(entity) : collOpt);
            }
            NFAEEThreadLocal.setVal("sendConf", "true");
            NFAEEThreadLocal.setVal("who", who);
            NFAEEThreadLocal.setVal("userName", who);
            NFAEEThreadLocal.setVal("notes", noteProps.getProperty("notes"));
            NFAEEThreadLocal.setVal("noteID", noteProps.getProperty("noteID"));
            NFAEEThreadLocal.setVal("modTime", String.valueOf(System.currentTimeMillis()));
            NFAEEThreadLocal.setVal("operation", operation);
            NFAEEThreadLocal.setVal("NOC_CLIENTADDRESS", "NOC\\" + request.getRemoteAddr());
        } else if (NFAEEUtil.getInstance().isCollectorServer()) {
            HashMap row = new HashMap();
            if (type != null && "Multi".equalsIgnoreCase(type)) {
                row.put("type", type);
            }
            row.put("entity", entity);
            row.put("who", who);
            row.put("userName", who);
            row.put("operation", operation);
            // notesUpdate marks the map as a note change. notes and noteID are added only when
            // present, so a delete carries noteID alone, which matches the operation rules of
            // cstoCollUpdaterForNotes.
            row.put("notesUpdate", "true");
            if (noteProps.getProperty("notes") != null) {
                row.put("notes", noteProps.getProperty("notes"));
            }
            if (noteProps.getProperty("noteID") != null) {
                row.put("noteID", noteProps.getProperty("noteID"));
            }
            row.put("modTime", String.valueOf(System.currentTimeMillis()));
            row.put("clientAddress", request.getRemoteAddr());
            row.put("collectorName", NFAEEConstants.collDetails.getCollectorName());
            CriticalDataSender.getInstance().informServer(row, dataReg, false);
        }
    }

    /**
     * Converts AlertNotes rows to Properties sorted by modTime ascending, oldest change first. A
     * null or empty DataObject gives an empty Vector.
     */
    private Vector toVector(DataObject notesDO) throws Exception {
        Vector notes = new Vector();
        if (notesDO == null || notesDO.isEmpty()) {
            return notes;
        }
        for (Iterator it = notesDO.getRows("AlertNotes"); it.hasNext();) {
            notes.add(toProps((Row) it.next()));
        }
        // The casts rely on toProps always storing modTime as a Long. Example: notes last modified
        // at 100 and 50 come back in the order 50, 100.
        notes.sort((a, b) -> Long.compare((Long) ((Properties) a).get("modTime"), (Long) ((Properties) b).get("modTime")));
        return notes;
    }

    private Properties toProps(Row row) {
        Properties p = new Properties();
        // noteID is stored as a string while the times are Longs, which lets the modTime sort
        // compare them numerically.
        p.put("noteID", String.valueOf(row.get("NOTEID")));
        // Properties cannot hold null values, so ENTITY, NOTES and WHO must be non-null for a row
        // to convert.
        p.put("entity", row.get("ENTITY"));
        p.put("notes", row.get("NOTES"));
        p.put("who", row.get("WHO"));
        p.put("createTime", toLong(row.get("CREATETIME")));
        p.put("modTime", toLong(row.get("MODTIME")));
        return p;
    }

    /**
     * Accepts any Number or a numeric string. Null becomes 0, and a non-numeric string throws
     * NumberFormatException. Example: Integer 7 gives 7L and "12" gives 12L.
     */
    private static Long toLong(Object o) {
        if (o instanceof Number) {
            return Long.valueOf(((Number) o).longValue());
        }
        return o == null ? Long.valueOf(0) : Long.valueOf(o.toString());
    }
}
