/*
 * Polls IPMI sensor data for a batch of polled data by handing the whole batch to the shared
 * IPMIMonitoringScheduler as one task. Inside the task, each entry is checked against the watchdog
 * interval rule, stamped with its schedule time, resolved to its device through a lazily cached
 * TopoAPI, and passed to IPMIPoll when the device is an SnmpNode.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class IPMIProvider implements ProtocolProvider {

    TopoAPI topoAPI = null;
    IPMIMonitoringScheduler ipmiSch = null;

    /**
     * If getInstance fails, ipmiSch stays null, and every later collectData call ends in its outer
     * catch with only a log line.
     */
    public IPMIProvider() {
        try {
            ipmiSch = IPMIMonitoringScheduler.getInstance();
        } catch (Exception ex) {
            HardwareLogger.error("IPMIProvider :: Exception while getting instance of IPMIMonitoringScheduler - " + ex.getMessage(), ex);
        }
    }
    @Override
    public void collectData(final Vector pds) {
        try {
            // When scheduleNow returns false the batch is not queued; this is logged as critical
            // and not retried here.
            if (!ipmiSch.scheduleNow(new Runnable() {
                @Override
                public void run() {
                    try {
                        List devicesInQueue = new ArrayList();
                        Enumeration en = pds.elements();
                        while (en.hasMoreElements()) {
                            PolledData pd = (PolledData) en.nextElement();
                            // devicesInQueue grows as the loop runs, so each IPMIPoll call sees
                            // the ids of this entry and all earlier ones, suspended entries
                            // included.
                            devicesInQueue.add(pd.getId());
                            // With the watchdog on, a period under 60 (below one minute, as the
                            // message says) suspends the entry instead of polling it.
                            if (FailedPDUtil.isWatchDogEnabled() && pd.getPeriod() < 60) {
                                FailedPDUtil.getInstance().suspendFailedPD(pd, "Monitoring interval is less than 1 Mins, Hence poll suspended");
                                continue;
                            }
                            pd.setScheduleTime(System.currentTimeMillis());
                            String name = pd.getParentObj();
                            if (topoAPI == null) {
                                topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                            }
                            ManagedObject obj = topoAPI.getByName(name);
                            // A missing device skips only this entry; later data in the vector is
                            // still polled this cycle.
                            if (obj == null) {
                                continue;
                            }
                            if (obj instanceof SnmpNode) {
                                new IPMIPoll().collectIPMISensorData(obj, pd, devicesInQueue);
                            }
                        }
                    } catch (Exception ex) {
                        HardwareLogger.error("IPMIProvider :: collectData.run : Exception while collecting IPMI Sensor data - " + ex.getMessage(), ex);
                    }
                }
            })) {
                HardwareLogger.critical("IPMIProvider :: collectData : IPMIMonitoringScheduler is busy with some other jobs ");
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIProvider :: collectData : Exception while scheduling IPMI Sensor data collection " + ex.getMessage(), ex);
        }
    }

}
