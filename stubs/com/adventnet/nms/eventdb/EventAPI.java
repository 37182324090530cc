/* Stand-in for the host framework's EventAPI: records events in the current event table
   (FaultUtil.latestEventTable; the time in TTIME, the text in TEXT) after the event filters have
   seen them, and hands them to the fault manager to raise or update their alarms. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.fault.FaultUtil;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.CommonModuleAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class EventAPI implements CommonModuleAPI
{
    private static String table()
    {
        String t = FaultUtil.latestEventTable;
        return t != null && t.matches("[A-Za-z_][A-Za-z0-9_]*") ? t : "Event";
    }

    public boolean addEvent(InputEvent event)
    {
        return addEvent((Event) event);
    }

    public boolean addEvent(Event event)
    {
        if (event == null) {
            return false;
        }
        Event e = EventMgr.emgr.filter(event);
        if (e == null || !record(e)) {
            return false;
        }
        EventMgr.getFaultMgr().processEvent(e);
        return true;
    }

    /** Writes the event into the event table. */
    boolean record(Event e)
    {
        if (e == null) {
            return false;
        }
        if (e.getTime() == 0L) {
            e.setTime(System.currentTimeMillis());
        }
        try {
            String table = table();
            if (e.getId() <= 0) {
                e.setId(EventMgr.emgr.nextEventId(table));
            }
            Properties p = e.getProperties();
            p.setProperty("TTIME", String.valueOf(e.getTime()));
            TableStore.insert(table, TableStore.toColumns(table, p));
        } catch (Exception ex) {
            TableStore.LOG.log(Level.WARNING, "Recording event " + e, ex);
            return false;
        }
        EventMgr.emgr.count(e);
        return true;
    }

    static Event fromRow(Properties row)
    {
        Event e = new Event();
        String t = row.getProperty("ttime");
        row.remove("ttime");
        e.setProperties(com.adventnet.nms.alertdb.AlertAPI.userKeys(row));
        if (t != null) {
            e.setTime(Long.parseLong(t));
        }
        return e;
    }

    /** Events whose columns match every criterion. */
    public Vector getObjects(String classname, Properties criteria)
    {
        Vector v = new Vector();
        String table = table();
        List<Object> params = new ArrayList<Object>();
        Properties crit = new Properties();
        if (criteria != null) {
            crit.putAll(criteria);
            if (crit.containsKey("time")) {
                crit.put("TTIME", crit.remove("time"));
            }
        }
        String where = TableStore.where(table, table, crit, params, null);
        try {
            for (Properties row : TableStore.query("SELECT * FROM " + table + (where.length() == 0 ? "" : " WHERE " + where) + " ORDER BY ID", params.toArray())) {
                v.add(fromRow(row));
            }
        } catch (Exception ex) {
            TableStore.LOG.log(Level.WARNING, "Reading events", ex);
        }
        return v;
    }

    public int getTotalEventCount()
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT COUNT(*) FROM " + table());
            return v.isEmpty() ? 0 : Integer.parseInt(v.get(0));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Counting events", e);
            return 0;
        }
    }
}
