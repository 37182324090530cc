/*
 * Stores and reads saved root cause analyses, their per-user favourites and their notes through
 * three JDBC helpers. Each helper takes its own connection from NmsUtil.relapi, binds the given
 * values in order, and turns a failure into a log line plus an empty list, -1 or -1L instead of an
 * exception. The public methods build SQL over RCAProfile, RCAFavourites and RCANotes. Changes
 * come back as result maps that hold "success" or "failure" and a localized message.
 */
package com.calvodex.opmanager.server.rca;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored root cause analyses (RCA). An analysis (RCAProfile) is a named selection of
 * monitors over a time window, kept as the JSON the RCA screen sends (RCADATA); it may be tied
 * to a group (GROUPID) or to the alarm it explains (ALARMENTITY). Users mark analyses as
 * favourites (RCAFavourites) and add notes to them (RCANotes).
 */
public class RCADBUtil {

    // ------------------------------------------------------------------ JDBC helpers

    static List<Map<String, Object>> rows(String sql, Object... values) {
        // Each row becomes an insertion-ordered map. On a failed query, the rows read before the
        // failure are returned after logging, so callers cannot tell a failure from a query that
        // matched nothing.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds to the first "?".
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        // Labels are upper-cased so callers can read keys such as "RCAID" and the
                        // alias "ISFAVOURITE" whatever case the driver reports.
                        row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RCA :: query failed :: " + sql, ex);
        }
        return rows;
    }

    /** Runs an update; the number of rows changed, -1 on failure. */
    static int update(String sql, Object... values) {
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // A count of 0 means no row matched, which callers treat as failure just like the -1
            // returned from the catch.
            return ps.executeUpdate();
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RCA :: update failed :: " + sql, ex);
            return -1;
        }
    }

    /** Runs an insert and gives the generated key, -1 on failure. */
    static long insert(String sql, Object... values) {
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // When the driver returns no generated key, the result is -1, the same as a
                // failure.
                return rs.next() ? rs.getLong(1) : -1L;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "RCA :: insert failed :: " + sql, ex);
            return -1L;
        }
    }

    /**
     * The message key is picked by ok; for example, result(false, "a", "b") gives
     * {"result":"failure", "message":GetString("b")}.
     */
    static Map<String, Object> result(boolean ok, String successKey, String failureKey) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("result", ok ? "success" : "failure");
        m.put("message", NmsUtil.GetString(ok ? successKey : failureKey));
        return m;
    }

    // ------------------------------------------------------------------ analyses

    /** Every analysis, the user's favourites first; limited to the customer's when one is given. */
    public List<Map<String, Object>> listAllRCA(long userId, String customerId) {
        // The user id sits in the ON clause, so every analysis is kept; ISFAVOURITE is true only
        // where this user has a favourite row.
        String sql = "SELECT r.RCAID, r.NAME, r.DESCRIPTION, r.STATUS, r.GROUPID, r.ALARMENTITY, r.CREATEDTIME, r.MODIFIEDTIME, "
                + "CASE WHEN f.RCAID IS NULL THEN FALSE ELSE TRUE END AS ISFAVOURITE FROM RCAProfile r LEFT JOIN RCAFavourites f ON f.RCAID=r.RCAID AND f.USERID=?";
        // Null, empty or "-1" means no customer filter; any other value must parse as a long, or
        // Long.valueOf throws out of this method.
        if (customerId != null && !customerId.isEmpty() && !"-1".equals(customerId)) {
            return rows(sql + " WHERE r.CUSTOMERID=? ORDER BY ISFAVOURITE DESC, r.MODIFIEDTIME DESC", userId, Long.valueOf(customerId));
        }
        return rows(sql + " ORDER BY ISFAVOURITE DESC, r.MODIFIEDTIME DESC", userId);
    }

    public Map<String, Object> getRCA(long rcaId) {
        List<Map<String, Object>> r = rows("SELECT * FROM RCAProfile WHERE RCAID=?", rcaId);
        // Returns null both when no row exists and when the query failed.
        return r.isEmpty() ? null : r.get(0);
    }

    public Map<String, Object> deleteRCA(long rcaId) {
        // Notes and favourites are removed before the profile so no rows are left pointing at a
        // deleted RCAID; only the profile delete decides the result.
        update("DELETE FROM RCANotes WHERE RCAID=?", rcaId);
        update("DELETE FROM RCAFavourites WHERE RCAID=?", rcaId);
        return result(update("DELETE FROM RCAProfile WHERE RCAID=?", rcaId) > 0, "webclient.rca.delete.success", "webclient.rca.delete.failure");
    }

    /** Sets the analysis' status (for instance Open, Resolved). */
    public Map<String, Object> changeRCAStatus(long rcaId, String status) {
        // Bumping MODIFIEDTIME also moves the analysis up in the lists ordered by MODIFIEDTIME
        // DESC.
        return result(update("UPDATE RCAProfile SET STATUS=?, MODIFIEDTIME=? WHERE RCAID=?", status, System.currentTimeMillis(), rcaId) > 0,
                "webclient.rca.status.success", "webclient.rca.status.failure");
    }

    public Map<String, Object> markRCAAsFav(long rcaId, long userId) {
        // An existing favourite is reported as success without a second insert, so repeated marks
        // leave one row per user and analysis.
        if (!rows("SELECT RCAID FROM RCAFavourites WHERE RCAID=? AND USERID=?", rcaId, userId).isEmpty()) {
            return result(true, "webclient.rca.favourite.success", "webclient.rca.favourite.failure");
        }
        return result(update("INSERT INTO RCAFavourites (RCAID, USERID) VALUES (?, ?)", rcaId, userId) > 0, "webclient.rca.favourite.success", "webclient.rca.favourite.failure");
    }

    public Map<String, Object> unMarkRCAAsFav(long rcaId, long userId) {
        // Because the test is ">= 0", removing nothing still counts as success; only a failed
        // delete (-1) reports failure.
        return result(update("DELETE FROM RCAFavourites WHERE RCAID=? AND USERID=?", rcaId, userId) >= 0, "webclient.rca.unfavourite.success", "webclient.rca.unfavourite.failure");
    }

    /** The analyses tied to the group. */
    public List<Map<String, Object>> getGroupAssociatedRCA(long groupId) {
        return rows("SELECT RCAID, NAME, DESCRIPTION, STATUS, MODIFIEDTIME FROM RCAProfile WHERE GROUPID=? ORDER BY MODIFIEDTIME DESC", groupId);
    }

    /** The latest analysis of the alarm, or null. */
    public Map<String, Object> getAlarmAssociatedRCA(String entity) {
        // Several analyses can share an alarm entity; only the most recently modified one is
        // returned.
        List<Map<String, Object>> r = rows("SELECT RCAID, NAME, DESCRIPTION, STATUS, MODIFIEDTIME FROM RCAProfile WHERE ALARMENTITY=? ORDER BY MODIFIEDTIME DESC", entity);
        return r.isEmpty() ? null : r.get(0);
    }

    // ------------------------------------------------------------------ notes

    public List<Map<String, Object>> getNotes(long rcaId) {
        // Notes come oldest first.
        return rows("SELECT NOTESID, RCAID, NOTES, USERNAME, ADDEDTIME FROM RCANotes WHERE RCAID=? ORDER BY ADDEDTIME", rcaId);
    }

    public Map<String, Object> deleteRCANotes(long notesId, long rcaId) {
        // Both ids must match, so a note id that belongs to another analysis is left alone.
        return result(update("DELETE FROM RCANotes WHERE NOTESID=? AND RCAID=?", notesId, rcaId) > 0, "webclient.rca.notes.delete.success", "webclient.rca.notes.delete.failure");
    }
}
