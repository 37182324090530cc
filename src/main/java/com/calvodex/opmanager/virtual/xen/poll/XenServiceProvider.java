/*
 * Turns a batch of polled data into scheduled Xen stat collections. For each entry it builds a
 * XenPollEntity; entries without a uuid are audited and skipped. Entries whose parent device is in
 * state 4 or 5 and not in sync are also skipped; the rest are logged with their schedule time and
 * handed at once to XenServiceScheduler as a XenStatsCollector.
 */
package com.calvodex.opmanager.virtual.xen.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Xen Service Provider is used to get all polled data and add to XenServiceScheduler.
 */
public class XenServiceProvider implements ProtocolProvider {

    /**
     * The try sits inside the loop, so an exception on one entry is logged and audited and the
     * remaining entries are still processed.
     */
    @Override
    public void collectData(Vector pdVec) {
        Enumeration en = pdVec.elements();
        while (en.hasMoreElements()) {
            PolledData pd = (PolledData) en.nextElement();
            try {
                XenPollEntity xenEntity = new XenPollEntity(pd);
                if (xenEntity.getEntityUuid() != null) {
                    DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(pd.getReportingServer());
                    // The parent device is looked up by the polled data's reporting server; with
                    // no cached device the state check is skipped and the entry is scheduled.
                    if (moCache != null && (moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5)) {
                        if (!pd.testDataInSync()) {
                            DataCollectionAudit.getInstance().logFailure(pd, "Parent device unmanaged successfully. To continue monitoring child entities, kindly manage the parent device.", true);
                            continue;
                        }
                    }
                    VirtualLogger.logXenOut(4, "Unique Id :: " + pd.getId() + ":" + pd.getKey() + " :: " + "Schedule Started Time : " + XenAPIUtil.getXenDateFormat().format(System.currentTimeMillis()));
                    // Scheduled immediately rather than at a later interval, with the entity
                    // already resolved in its constructor.
                    XenServiceScheduler.getInstance().scheduleNow(new XenStatsCollector(xenEntity));
                } else {
                    // A missing uuid logs a failure for this entry only and moves on, so later
                    // entries in the vector are still scheduled.
                    DataCollectionAudit.getInstance().logFailure(pd, "UUID is empty", true);
                    continue;
                }
            } catch (Exception ex) {
                VirtualLogger.logXenErr(4, "Problem in collecting data for entity : " + pd.getKey() + "::" + ex.getMessage(), ex);
                DataCollectionAudit.getInstance().logFailure(pd, "Problem in collecting data from this entity", true);
                ex.printStackTrace();
            }
        }
    }
}
