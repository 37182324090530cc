/*
 * Runs a workflow schedule when the scheduler fires it. The schedule's id leads through
 * RBTaskSchedule to one workflow and through RBTaskScheduleVsElement to its devices. executeTask
 * runs that workflow on each device in turn, and each run gets a new TaskInput marked as a
 * schedule trigger. notify refreshes the schedule's description for the same workflow.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.ng.schedule.AbstractScheduleTaskDataSource;
import com.adventnet.me.opmanager.server.ng.schedule.ScheduleTaskInput;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * The run of a workflow schedule: the workflow (RBTaskSchedule) runs on each device of the
 * schedule (RBTaskScheduleVsElement), one after the other, triggered by the schedule.
 */
public class WorkflowScheduleTask extends AbstractScheduleTaskDataSource {

    public void executeTask(ScheduleTaskInput taskInput) {
        try {
            Long rbID = getWorkflowID(taskInput.sched_id);
            // A schedule with no RBTaskSchedule row has no workflow, so nothing runs and no device
            // row is read.
            if (rbID == null) {
                return;
            }
            DataObject devDO = DataAccess.get("RBTaskScheduleVsElement", new Criteria(new Column("RBTaskScheduleVsElement", "SCHED_TASK_ID"), taskInput.sched_id, QueryConstants.EQUAL));
            for (Iterator it = devDO.getRows("RBTaskScheduleVsElement"); it.hasNext();) {
                Row row = (Row) it.next();
                // Each device gets its own TaskInput, so a device reloaded during one run is not
                // carried into the next device's run.
                TaskInput ti = new TaskInput(TaskInput.SCHEDULE_TRIGGER);
                ti.trigger.triggerID = taskInput.sched_id.longValue();
                ti.rbID = rbID;
                ti.moID = (Long) row.get("MOID");
                // Runs are synchronous and one at a time. An exception from one device is logged,
                // and the loop goes on to the next device.
                try {
                    new ExecuteRunBook(ti).call();
                } catch (Exception e) {
                    OpManagerLogger.RBA_ERR.logException(e, 1);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 1);
        }
    }

    public void notify(ScheduleTaskInput taskInput) {
        try {
            Long rbID = getWorkflowID(taskInput.sched_id);
            if (rbID != null) {
                new WorkflowScheduleHandler().updateScheduleDescription(taskInput, rbID);
            }
        } catch (Exception e) {
            OpManagerLogger.RBA_ERR.logException(e, 1);
        }
    }

    public void initialize(ScheduleTaskInput taskInput) {
    }

    private static Long getWorkflowID(Long schedID) throws Exception {
        DataObject dObj = DataAccess.get("RBTaskSchedule", new Criteria(new Column("RBTaskSchedule", "SCHED_TASK_ID"), schedID, QueryConstants.EQUAL));
        // When a schedule has several matching rows, only the first row's RBID is used.
        return dObj.isEmpty() ? null : (Long) dObj.getFirstRow("RBTaskSchedule").get("RBID");
    }
}
