/* Stand-in for the host framework's StartIntfPoll: the interface poller, with its cache of the last
   ping result of each device and of the last values of each interface. The data poller (Collector)
   hands it the interface traffic polls (protocol INTF, OID 2.2.1.10.<the interface's MOID>, suffix
   its ifIndex) at their period. It gets the interface's counters from the poll's agent with the
   poll's port, community and version: octets and unicast, multicast and broadcast packets from
   IF-MIB's ifXTable (64 bits) where the agent serves it, else octets and unicast packets from the
   ifTable (32 bits); discards, errors and unknown protocols from the ifTable. From the second
   collection of an interface on, a row of their increase since the last one (the interface's MOID,
   the collection time, the time between in ms, the counters in the columns of IFHCRAW; none for a
   counter that went back or is not served) goes through the bulk saver's INTFDATA kind to the raw
   table that the program's interface tables now write, the poll's LASTTIMEVALUE is set to the
   collection time, and the program checks the period (its time, octets, errors and discards in
   and out) against the interface's thresholds. An agent that does not answer gives no row. */
package com.adventnet.nms.poll;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class StartIntfPoll implements ProtocolProvider
{
    private static final Map<String, Object> PING_RESULTS = new ConcurrentHashMap<String, Object>();
    private static final Map<Long, Object> LAST_VALUES = new ConcurrentHashMap<Long, Object>();

    /* The counters of IFHCRAW in column order (INOCTETS, OUTOCTETS, INUCAST, OUTUCAST, INDISCARDS,
       OUTDISCARDS, INERRORS, OUTERRORS, INUNKNOWNPROTOS, HCINMCAST, HCINBCAST, HCOUTMCAST,
       HCOUTBCAST) as columns of the ifXTable and of the ifTable, 0 where the table has none. */
    private static final int[] IFX_COLUMNS = {6, 10, 7, 11, 0, 0, 0, 0, 0, 8, 9, 12, 13};
    private static final int[] IF_COLUMNS = {10, 16, 11, 17, 13, 19, 14, 20, 15, 0, 0, 0, 0};

    public static void addPingResult(String device, Object result)
    {
        if (device != null && result != null) {
            PING_RESULTS.put(device, result);
        }
    }

    public static void clearLastValueCache(long moID)
    {
        LAST_VALUES.remove(Long.valueOf(moID));
    }

    public void collectData(Vector polledData)
    {
        for (Object o : polledData) {
            PolledData pd = (PolledData) o;
            try {
                collect(pd);
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Interface poll " + pd.getKey(), e);
            }
        }
    }

    private static void collect(PolledData pd) throws Exception
    {
        Long moID = Long.valueOf(pd.getOid().substring(pd.getOid().lastIndexOf('.') + 1));
        SnmpTarget target = Collector.target(pd);
        Long[] ifValues = counters(target, ".1.3.6.1.2.1.2.2.1.", IF_COLUMNS, pd.getSuffix());
        if (ifValues == null) {
            return;
        }
        Long[] ifxValues = counters(target, ".1.3.6.1.2.1.31.1.1.1.", IFX_COLUMNS, pd.getSuffix());
        boolean hc = ifxValues != null && ifxValues[0] != null;
        long time = System.currentTimeMillis();
        Long[] values = new Long[IF_COLUMNS.length + 1];
        values[0] = Long.valueOf(time);
        for (int i = 0; i < IF_COLUMNS.length; i++) {
            values[i + 1] = hc && IFX_COLUMNS[i] != 0 ? ifxValues[i] : ifValues[i];
        }
        Long[] last = (Long[]) LAST_VALUES.put(moID, values);
        if (last == null) {
            return;
        }
        Object[] row = new Object[values.length + 2];
        row[0] = moID;
        row[1] = new Timestamp(time);
        for (int i = 0; i < values.length; i++) {
            boolean none = values[i] == null || last[i] == null || values[i].longValue() < last[i].longValue();
            row[i + 2] = none ? null : Long.valueOf(values[i].longValue() - last[i].longValue());
        }
        BulkDataSaver.getInstance().updateTableName("INTFDATA", IntfDataTableHandler.getInstance().getIfHCRaw());
        BulkDataSaver.getInstance().add("INTFDATA", row);
        TableStore.execute("UPDATE PolledData SET LASTTIMEVALUE=? WHERE ID=?", Long.valueOf(time), Long.valueOf(pd.getId()));
        pd.setLastTimeValue(time);
        IntfTemplatesDBUtil.getInstance().checkThresholds(pd.getParentObj(), (Long) row[2], (Long) row[3], (Long) row[4], (Long) row[9], (Long) row[10],
            (Long) row[7], (Long) row[8]);
    }

    /** The table's counters of the interface (null where the column is 0 or not served); null when the agent does not answer. */
    private static Long[] counters(SnmpTarget target, String table, int[] columns, String ifIndex)
    {
        Vector<String> oids = new Vector<String>();
        for (int column : columns) {
            if (column != 0) {
                oids.add(table + column + "." + ifIndex);
            }
        }
        target.setObjectIDList(oids.toArray(new String[0]));
        SnmpVar[] vars = target.snmpGetVariables();
        if (vars == null) {
            return null;
        }
        Long[] values = new Long[columns.length];
        for (int i = 0, j = 0; i < columns.length; i++) {
            Object value = columns[i] == 0 || vars[j] == null ? null : vars[j].toValue();
            j += columns[i] == 0 ? 0 : 1;
            values[i] = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
        }
        return values;
    }
}
