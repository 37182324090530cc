/*
 * Stores the latest per-instance wireless controller statistics for one poll in the
 * WLCSSIDLastPolledData table. saveData first clears the rows already held for the poll ID through
 * deleteData. It then builds one row per instance key and writes them together through
 * addDataObject. Both writes go through DataAccess, and when the server role is 2 they are also
 * forwarded through MonitorNotifier. Failures are printed rather than passed to the caller.
 */
package com.adventnet.me.opmanager.wireless.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class WLCStatsDataSaver
{
    public static void saveData(PolledData pd, Map<String, WLCStatsData> dataToSave) throws DataAccessException {
        // An empty map returns before the delete, so the rows from the previous poll stay in
        // place.
        if (dataToSave.isEmpty()) {
            return;
        }
        WLCStatsDataSaver.deleteData(pd.getId());
        try {
            DataObject ssidStatsDO = new WritableDataObject();
            final String tableName = "WLCSSIDLastPolledData";
            for (final String instanceKey : dataToSave.keySet()) {
                final Row row = new Row(tableName);
                row.set("POLLID", Long.valueOf(pd.getId()));
                row.set("INSTANCE", instanceKey);
                row.set("AGENT", pd.getAgent());
                final WLCStatsData statsData = dataToSave.get(instanceKey);
                // Stats columns are copied after POLLID, INSTANCE and AGENT, so a stats key with
                // one of those names replaces the value set above. TOTALBYTES is set afterwards in
                // both branches, so it replaces any stats entry of that name.
                for (final String columnName : statsData.keySet()) {
                    row.set(columnName, statsData.get(columnName));
                }
                // TOTALBYTES is left null when either TXBYTES or RXBYTES is missing.
                // Otherwise the two strings are parsed and added, e.g. "1200" and "800" give
                // 2000.0.
                if (statsData.get("TXBYTES") == null || statsData.get("RXBYTES") == null) {
                    row.set("TOTALBYTES", null);
                }
                else {
                    row.set("TOTALBYTES", Double.valueOf(Double.valueOf(statsData.get("TXBYTES")) + Double.valueOf(statsData.get("RXBYTES"))));
                }
                ssidStatsDO.addRow(row);
            }
            // If parsing a byte count throws, control jumps to the catch before this add. No rows
            // are written for the poll, even though the old ones were already deleted.
            WLCStatsDataSaver.addDataObject(ssidStatsDO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteData(final long pollID) {
        final String tableName = "WLCSSIDLastPolledData";
        try {
            deleteBasedOnCriteria(new Criteria(new Column(tableName, "POLLID"), Long.valueOf(pollID), QueryConstants.EQUAL));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void addDataObject(final DataObject dObj) {
        try {
            // A clone is stored, while the original object is the one handed to MonitorNotifier.
            DataAccess.add((DataObject)dObj.clone());
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendData(dObj, 373, 0, 2);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void deleteBasedOnCriteria(final Criteria criteria) {
        try {
            DataAccess.delete(criteria);
            if (NmsUtil.getServerRole() == 2) {
                MonitorNotifier.sendDeleteCriteria(criteria, 373, 1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
