package com.calvodex.opmanager.server.rca;

import com.adventnet.iam.security.SecurityUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * Notes of root cause analyses, and annotations of the points of monitor graphs seen in them
 * (RCAGraphAnnotation: the graph's polled data id and monitor type, the time and value of the
 * point, and the text).
 */
public class RCANotesUtil {

    /**
     * Adds a note to the analysis, or with {@code isEdit} changes the note of that id.
     */
    public Map<String, Object> addOrUpdateRCANotes(long rcaId, String notes, String notesId, boolean isEdit) {
        // A blank or whitespace-only note is refused before any database call, and the result
        // carries the failure message key.
        if (notes == null || notes.trim().isEmpty()) {
            return RCADBUtil.result(false, "webclient.rca.notes.success", "webclient.rca.notes.failure");
        }
        String user = currentUser();
        // An edit needs a notes id. With isEdit but no id, the note is inserted as a new one. A
        // non-numeric id throws NumberFormatException.
        if (isEdit && notesId != null && !notesId.isEmpty()) {
            // Matching RCAID too means an edit cannot reach a note of another analysis; no match
            // reports failure. The editor becomes the note's user, and ADDEDTIME moves to now.
            return RCADBUtil.result(RCADBUtil.update("UPDATE RCANotes SET NOTES=?, USERNAME=?, ADDEDTIME=? WHERE NOTESID=? AND RCAID=?",
                    notes, user, System.currentTimeMillis(), Long.valueOf(notesId), rcaId) > 0, "webclient.rca.notes.success", "webclient.rca.notes.failure");
        }
        long id = RCADBUtil.insert("INSERT INTO RCANotes (RCAID, NOTES, USERNAME, ADDEDTIME) VALUES (?, ?, ?, ?)", rcaId, notes, user, System.currentTimeMillis());
        Map<String, Object> result = RCADBUtil.result(id > 0, "webclient.rca.notes.success", "webclient.rca.notes.failure");
        // The new row's id is returned so the page can later edit or delete the note. When the
        // insert fails it is not above zero.
        result.put("notesId", id);
        return result;
    }

    /**
     * Annotates a point of a monitor's graph.
     *
     * @param graphData JSON with the graph's pollId and monitorType
     */
    public Map<String, Object> addOrUpdateMonitorAnnotation(String graphData, String notes, long collectedTime, double collectedValue, boolean isEdit, long notesId) {
        // Missing graph data does not fail: the annotation is stored with pollId -1 and an empty
        // monitorType.
        JSONObject graph = graphData != null && !graphData.isEmpty() ? new JSONObject(graphData) : new JSONObject();
        long pollId = graph.optLong("pollId", -1L);
        String monitorType = graph.optString("monitorType", "");
        // An edit keeps the row's POLLID and MONITORTYPE and ignores graphData. Only the text, the
        // point and the user change.
        if (isEdit && notesId > 0) {
            return RCADBUtil.result(RCADBUtil.update("UPDATE RCAGraphAnnotation SET NOTES=?, COLLECTEDTIME=?, COLLECTEDVALUE=?, USERNAME=? WHERE NOTESID=?",
                    notes, collectedTime, collectedValue, currentUser(), notesId) > 0, "webclient.rca.annotation.success", "webclient.rca.annotation.failure");
        }
        long id = RCADBUtil.insert("INSERT INTO RCAGraphAnnotation (POLLID, MONITORTYPE, NOTES, COLLECTEDTIME, COLLECTEDVALUE, USERNAME) VALUES (?, ?, ?, ?, ?, ?)",
                pollId, monitorType, notes, collectedTime, collectedValue, currentUser());
        Map<String, Object> result = RCADBUtil.result(id > 0, "webclient.rca.annotation.success", "webclient.rca.annotation.failure");
        result.put("notesId", id);
        return result;
    }

    /**
     * With a null monitorType the annotation is removed by id alone; otherwise the type must match
     * as well.
     */
    public Map<String, Object> deleteGraphAnnotation(long notesId, String monitorType) {
        int deleted = monitorType == null
                ? RCADBUtil.update("DELETE FROM RCAGraphAnnotation WHERE NOTESID=?", notesId)
                : RCADBUtil.update("DELETE FROM RCAGraphAnnotation WHERE NOTESID=? AND MONITORTYPE=?", notesId, monitorType);
        return RCADBUtil.result(deleted > 0, "webclient.rca.annotation.delete.success", "webclient.rca.annotation.delete.failure");
    }

    /** The signed-in user of the request being served, as the handlers read it from its session. */
    private static String currentUser() {
        // Outside a request, or when the session lookup throws, the user is null, and notes and
        // annotations are still stored with a null user.
        try {
            return (String) SecurityUtil.getCurrentRequest().getSession().getAttribute("userName");
        } catch (Exception ex) {
            return null;
        }
    }
}
