/*
 * Scheduler callback for scheduled network discovery. initialize only logs. executeTask loads the
 * schedule's settings through ScheduleDiscoveryUtil and starts a discovery. notify refreshes the
 * schedule's description and then its last status. executeTask and notify both return early, doing
 * nothing, when the standard-edition flag is set.
 */
package com.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.ng.schedule.AbstractScheduleTaskDataSource;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class ScheduleDiscoveryTask extends AbstractScheduleTaskDataSource {

    @Override
    public void initialize(ScheduleTaskInput taskInput) {
        DiscoveryAPI.println("***ScheduleDiscoveryTask:initialize" + taskInput.sched_id);
    }

    @Override
    public void executeTask(ScheduleTaskInput taskInput) {
        try {
            // The edition check comes first, so no task details are read and no discovery starts
            // in that edition.
            if(NmsUtil.isOPMStandardEdition){
                OpManagerLogger.printLog(4, "ScheduleDiscovery is blocked for OpManager Base Edition");
                return ;
            }
            final Properties prp = ScheduleDiscoveryUtil.getInstance().getTaskDetails(taskInput);
            ScheduleDiscoveryUtil.getInstance().startDiscovery(prp);
        } catch (Exception x) {
            // Failures are printed and not rethrown to the scheduler; the closing log line still
            // runs after an exception, but not after the edition return.
            x.printStackTrace();
        }
        DiscoveryAPI.println("***ScheduleDiscoveryTask:executeTask: " + taskInput.sched_id);
    }

    @Override
    public void notify(ScheduleTaskInput taskInput) {
        try {
            if(NmsUtil.isOPMStandardEdition){
                OpManagerLogger.printLog(4, "ScheduleDiscovery is blocked for OpManager Base Edition");
                return ;
            }
            // The description is updated before the last status; if the first call throws, the
            // second is skipped.
            ScheduleDiscoveryUtil.getInstance().updateScheduleDescription(taskInput);
            ScheduleDiscoveryUtil.getInstance().updateLastScheduleStatus(taskInput);
        } catch (Exception x) {
            x.printStackTrace();
        }
        DiscoveryAPI.println("***ScheduleDiscoveryTask:notify");
    }
}
