/*
 * Periodically re-applies partition monitor graphs to every device that has partition monitoring,
 * when the PARTITION_MONITOR_REINDEX server parameter is "true". Construction reads the
 * parameters, obtains or creates the named scheduler thread and schedules the first run one minute
 * later. Each run fetches the device list, looks up graph details and the device's topology
 * object, passes each graph to OIDDataUtil.addMultipleNodeGraph with the device's deleted graphs
 * to exclude, and then schedules itself again one interval later.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.monitor.MonitorHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PartitionMonitorScheduler implements Runnable {

    private static PartitionMonitorScheduler diskSchd = null;
    /**
     * Static and set during initialize, so it reflects the last constructed instance.
     */
    public static boolean isPartitionSchedulerEnabled = Boolean.FALSE;
    /**
     * Default interval of 24 hours, or 86,400,000 ms, used when no valid interval of at least 6
     * hours is configured.
     */
    private long interval = 24 * 60 * 60 * 1000l;
    Scheduler scheduler = null;
    TopoAPI topoAPI = null;

    public PartitionMonitorScheduler() {
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }

        initialize();
    }

    public static synchronized PartitionMonitorScheduler getInstance() {
        if (diskSchd == null) {
            diskSchd = new PartitionMonitorScheduler();
        }
        return diskSchd;
    }

    /**
     * The interval parameter is in hours: "12" gives 12 * 60 * 60 * 1000 = 43,200,000 ms, while
     * "4" or a value that does not parse keeps the 24-hour default.
     */
    private void initialize() {
        isPartitionSchedulerEnabled = (NmsUtil.getParameter("PARTITION_MONITOR_REINDEX") != null)
                && "true".equalsIgnoreCase(NmsUtil.getParameter("PARTITION_MONITOR_REINDEX"))
                ? true : false;
        if (isPartitionSchedulerEnabled) {
            if (NmsUtil.getParameter("PARTITION_MONITOR_REINDEX_INTERVAL") != null) {
                try {
                    Long intervalInHrs = Long.parseLong(NmsUtil.getParameter("PARTITION_MONITOR_REINDEX_INTERVAL"));
                    if (intervalInHrs < 6) {
                        MonitoringLogger.printLog(4, "PARTITION_MONITOR_REINDEX_INTERVAL is confgured less than 6 hrs which is not advisable. "
                                + "Scheduler will now run through Default interval of 24 hrs");
                    } else {
                        interval = intervalInHrs * 60 * 60 * 1000l;
                    }
                } catch (Exception ex) {
                    MonitoringLogger.printErr(1, "PartitionMonitorScheduler :: Exception while parsing Interval from the PARTITION_MONITOR_REINDEX_INTERVAL value", ex);
                }
            }
            String threadName = "partition_scheduler_thread";
            // Reuses a scheduler already registered under this thread name and creates and starts
            // one only if none exists.
            scheduler = Scheduler.getScheduler(threadName);
            if (scheduler == null) {
                scheduler = Scheduler.createScheduler(threadName, 4);
                scheduler.start();
            }
            scheduler.scheduleTask(this, System.currentTimeMillis() + (60 * 1000l));
            MonitoringLogger.printLog(4, "PartitionMonitorScheduler is added to the scheduler with Interval - " + interval);
        } else {
            MonitoringLogger.printLog(4, "PartitionMonitorScheduler is not enabled to be added to the scheduler");
        }
    }

    @Override
    public void run() {
        List<HashMap> allDevicesList = null;
        // Computed before the device fetch so the finally block has a time even if the fetch
        // throws; it is computed again after a successful fetch, so the next run counts one
        // interval from then.
        long nextScheduleTime = System.currentTimeMillis() + interval;
        try {
            allDevicesList = OpManagerDBUtil.getInstance().getAllPartitionMonitoredDevices();
            MonitoringLogger.printLog(4, "PartitionMonitorScheduler is started for [" + allDevicesList.size() + "] devices.");
            nextScheduleTime = System.currentTimeMillis() + interval;
            // Each device has its own try, so one device's failure is logged and the rest are
            // still processed.
            for (HashMap devDetails : allDevicesList) {
                try {
                    String devName = (String) devDetails.get("deviceName");
                    List graphIdList = (List) devDetails.get("graphIDList");
                    // Sized array for toArray, giving the Long[] that getGraphDetails expects.
                    Long[] graphIdArray = new Long[graphIdList.size()];
                    long moid = (long) devDetails.get("moid");
                    List graphDetails = APIDBUtil.getInstance().getGraphDetails((Long[]) graphIdList.toArray(graphIdArray));
                    Iterator itr = graphDetails.iterator();
                    while(itr.hasNext()) {
                        Properties graphProp = (Properties) itr.next();
                        MonitoringLogger.printLog(4, "PartitionMonitorScheduler :: DeviceName - " + devName + " | GraphProp :" + graphProp);
                        // Looked up again for each graph; graphs are added only when the device
                        // name resolves to a topology object.
                        OpManagerObject opmObj = (OpManagerObject) topoAPI.getByName(devName);
                        Map<Long, List<String>> graphsToBeExcluded = MonitorHandler.getInstance().getDeletedGraphsForThisDevice(moid);
                        MonitoringLogger.printLog(4, "PartitionMonitorScheduler :: DeviceName - " + devName + " | GraphsToBeExcluded :" + graphsToBeExcluded);
                        if (opmObj != null) {
                            MonitoringLogger.printLog(4, "Partitionmonitorscheduler is initiated for " + devName);
                            OIDDataUtil.getInstance().addMultipleNodeGraph(graphProp, opmObj, graphsToBeExcluded, false);
                        }
                    }
                } catch (Exception ex) {
                    MonitoringLogger.printErr(1, "PartitionMonitorScheduler :: Exception while adding the parition poll details", ex);
                }
            }
            // Rescheduling happens in the finally block, so a further run is scheduled even if
            // fetching the device list throws.
            MonitoringLogger.printLog(4, "PartitionMonitorScheduler is finished for " + allDevicesList.size() + " devices.");
        } catch (Exception ex) {
            MonitoringLogger.printErr(1, "PartitionMonitorScheduler :: Exception while starting parition scheduler", ex);
        } finally {
            // Rescheduling always runs, so the task keeps recurring after failures; it relies on
            // scheduler, which is set whenever initialize scheduled this task.
            scheduler.scheduleTask(this, nextScheduleTime);
        }
    }

}
