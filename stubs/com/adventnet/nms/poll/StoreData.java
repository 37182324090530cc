/* Stand-in for the host framework's StoreData: writes the values of a CollectedInfo into the
   statistics table of each poll (POLLID, TTIME, INSTANCE, VAL; the day's table is made when it is
   missing), records the time of the last value in the PolledData table and checks each value
   against the poll's thresholds (ThresholdCheck), also those of a poll whose values are not kept;
   made with a CollectedInfo, it stores that at once. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.TableStore;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

public class StoreData
{
    private CollectedInfo colinfo;

    public StoreData()
    {
    }

    /** Stores the collected values at once (the callers that give the info store no further). */
    public StoreData(CollectedInfo colinfo)
    {
        this.colinfo = colinfo;
        storeData();
    }

    public void setColinfo(CollectedInfo colinfo)
    {
        this.colinfo = colinfo;
    }

    public void storeData()
    {
        if (colinfo == null) {
            return;
        }
        long time = colinfo.getTime() > 0 ? colinfo.getTime() : System.currentTimeMillis();
        for (PolledData pd : colinfo.getAllPolledData()) {
            Hashtable values = colinfo.getInstanceValuePair(pd.getKey());
            if (values == null || values.isEmpty() || pd.testDataInSync()) {
                continue;
            }
            if (!pd.getSave()) {
                // not kept, but still checked against the poll's thresholds
                for (Object o : values.entrySet()) {
                    ThresholdCheck.check(pd, String.valueOf(((Map.Entry) o).getKey()), ((Map.Entry) o).getValue());
                }
                continue;
            }
            String table = PollMgr.statsTable(pd, time);
            if (!PollMgr.safe(table)) {
                continue;
            }
            boolean text = table.toUpperCase().startsWith("STRINGDATA");
            try {
                synchronized (StoreData.class) {
                    // one poll at a time creates the day's table (PostgreSQL refuses a second
                    // CREATE of the same table running at the same moment, IF NOT EXISTS or not)
                    if (!TableStore.exists(table)) {
                        TableStore.execute("CREATE TABLE IF NOT EXISTS " + table
                            + " (POLLID BIGINT, TTIME BIGINT, INSTANCE VARCHAR(250), VAL " + (text ? "VARCHAR(4000)" : "NUMERIC") + ")");
                        TableStore.forget(table);
                    }
                }
                for (Object o : values.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    Object v = e.getValue();
                    if (!text) {
                        try {
                            v = new java.math.BigDecimal(String.valueOf(v));
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                    } else {
                        v = String.valueOf(v);
                    }
                    TableStore.execute("INSERT INTO " + table + " (POLLID, TTIME, INSTANCE, VAL) VALUES (?,?,?,?)",
                        Long.valueOf(pd.getId()), Long.valueOf(time), String.valueOf(e.getKey()), v);
                    ThresholdCheck.check(pd, String.valueOf(e.getKey()), e.getValue());
                }
                if (pd.getId() > 0) {
                    TableStore.execute("UPDATE PolledData SET LASTTIMEVALUE=? WHERE ID=?", Long.valueOf(time), Long.valueOf(pd.getId()));
                }
                pd.setLastTimeValue(time);
                if (pd.rt_listener != null) {
                    pd.rt_listener.processData(colinfo);
                }
            } catch (Exception ex) {
                TableStore.LOG.log(Level.WARNING, "Storing data of " + pd.getKey(), ex);
            }
        }
        colinfo.setStoreTime(System.currentTimeMillis());
    }
}
