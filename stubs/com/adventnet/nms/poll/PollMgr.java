/* Stand-in for the host framework's PollMgr: the polling module's settings (which kinds of poll
   run, whether data is saved in bulk), poll ids from the PolledData table's sequence, and the
   statistics tables (STATSDATA and the like, one per day) that collected values go to. Polls are
   looked up and changed through the PollAPI, collected values saved through StoreData. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.CommonModuleAPI;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.logging.Level;

public class PollMgr
{
    public static boolean bulkSaveData = false;
    public static boolean isCLIPoll = true;
    public static boolean isSMPoll = true;
    public static boolean isSPOLL = true;
    public static boolean isURLPoll = true;
    public static boolean isWMIPoll = true;
    public static boolean simulatePing = false;
    public static int cliPollDropThresholdLimit = 0;
    public static int pdCount = 0;

    public static long getNextPollId()
    {
        try {
            return TableStore.nextId("PolledData", "ID");
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Next poll id", e);
            return -1L;
        }
    }

    /** Instances stored for the poll in the table. */
    public Vector getInstances(Long pollID, String tableName)
    {
        Vector v = new Vector();
        if (pollID == null || !safe(tableName) || !TableStore.exists(tableName)) {
            return v;
        }
        try {
            v.addAll(TableStore.queryColumn("SELECT DISTINCT INSTANCE FROM " + tableName + " WHERE POLLID=? ORDER BY INSTANCE", pollID));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Instances of " + pollID, e);
        }
        return v;
    }

    static Vector instances(PolledData pd)
    {
        if (pd == null) {
            return new Vector();
        }
        return new PollMgr().getInstances(Long.valueOf(pd.getId()), statsTable(pd, System.currentTimeMillis()));
    }

    static CollectedData collected(PolledData pd, String instance, long start, long end)
    {
        Vector rows = new Vector();
        if (pd != null) {
            String table = statsTable(pd, end);
            if (TableStore.exists(table)) {
                try {
                    String sql = "SELECT TTIME, VAL FROM " + table + " WHERE POLLID=? AND TTIME>=? AND TTIME<=?"
                        + (instance == null ? "" : " AND INSTANCE=?") + " ORDER BY TTIME";
                    Object[] params = instance == null ? new Object[] {Long.valueOf(pd.getId()), Long.valueOf(start), Long.valueOf(end)}
                        : new Object[] {Long.valueOf(pd.getId()), Long.valueOf(start), Long.valueOf(end), instance};
                    for (java.util.Properties r : TableStore.query(sql, params)) {
                        rows.add(new Object[] {r.getProperty("ttime"), r.getProperty("val")});
                    }
                } catch (Exception e) {
                    TableStore.LOG.log(Level.WARNING, "Collected data of " + pd.getKey(), e);
                }
            }
        }
        return new CollectedData(rows);
    }

    /**
     * The statistics table of the poll for the day of the time: its statsDataTableName
     * ("STATSDATA%" when unset) with '%' replaced by the program's table suffix of that day.
     */
    static String statsTable(PolledData pd, long time)
    {
        String pattern = pd.getStatsDataTableName();
        if (pattern == null || pattern.trim().length() == 0) {
            pattern = "STATSDATA%";
        }
        return pattern.replace("%", daySuffix(time));
    }

    private static String daySuffix(long time)
    {
        try {
            Class<?> c = Class.forName("com.adventnet.me.opmanager.server.util.OpManagerDBUtil");
            Object util = c.getMethod("getInstance").invoke(null);
            Method m = c.getMethod("getTableName", long.class);
            Object s = m.invoke(util, Long.valueOf(time));
            return s == null ? "" : String.valueOf(s);
        } catch (Throwable t) {
            return "";
        }
    }

    private static PollAPI pollAPI()
    {
        CommonModuleAPI api = NmsUtil.getAPI("PollAPI");
        return api instanceof PollAPI ? (PollAPI) api : new PollAPI();
    }

    /** The poll with this key (name, agent and OID separated by tabs), or null. */
    public PolledData getPolledData(String key)
    {
        try {
            return pollAPI().getPolledData(key);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading poll " + key, e);
            return null;
        }
    }

    /** Stores the changed poll. */
    public boolean modifyPoll(PolledData pd)
    {
        try {
            return pollAPI().modifyPoll(pd, false);
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Changing poll " + (pd == null ? null : pd.getKey()), e);
            return false;
        }
    }

    /** Saves the collected values to the statistics tables. */
    public void saveData(CollectedInfo info)
    {
        new StoreData(info);
    }

    /** The last values are not cached apart from the statistics tables; nothing to clear. */
    public void clearLastValueCache(PolledData pd)
    {
    }

    static boolean safe(String table)
    {
        return table != null && table.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
}
