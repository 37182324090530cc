package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;

import java.util.Vector;

/**
 * Interface that is to be implemented by all category Pollers.
 * The framework will call these methods in a particular sequence:
 * 1. initialize: Called at startup or when the category is first added.
 * 2. poll: Called every poll cycle
 * 3. handleAlarmClearOrDelete: Called at clear or delete of the alarm
 */
public interface CategoryPoller{
    /**
     * Called once when the poller is created at startup or category add.
     *@param configuration
     */
    public void initialize(String configuration);

    /**
     * Called during every poll.
     *@param obj Parent object of the monitor to be polled. null for a hostless monitor.
     *@param pd Polled data
     *@param collInfo collected info. 
     *@param mdMgr multiple polled data handle.
     *@return Vector return the vector of audit properties if audit has to be written for this poll cycle.
     */
    public Vector poll(OpManagerObject obj,PolledData pd,CollectedInfo collInfo,MultiplePolledData mdMgr);

    /**
     * Called when the parent device fails
     *@param dev device or device under translation
     *@param pd polled data. Can be very minimal.
     *@param collInfo collected info.
     *@param mdMgr multiple polled data handle.
     */
    public void handleDeviceFail(OpManagerObject dev,PolledData pd,CollectedInfo collInfo,MultiplePolledData mdMgr);
    /**
     * Called when a monitor's alarm is cleared or deleted.
     *@param obj Parent object of the monitor
     *@param alarm the alarm
     *@param pData Polled data
     */
    public void handleAlarmClearOrDelete(OpManagerObject obj,Alert alarm,PolledData pData);

    /**
     * Called when parent device goes down
     * @param obj
     */

    public void startDownState(OpManagerObject obj);
    /**
     * Called when parent device of the monitor is marked as dependent.
     * @param obj
     */

    public void startDependentUnavailable(OpManagerObject obj);
    /**
     * Called when the object is put on hold
     * @param obj
     */

    public void startOnHold(OpManagerObject obj);
    /*
     * Called when the object is under maintenance
     * @param obj
     */

    public void startMaintenance(OpManagerObject obj);

    /**
     * The end* callbacks mirror the start* ones and are called when the matching state ends.
     */
    public void endDownState(OpManagerObject obj);

    public void endDependentUnavailable(OpManagerObject obj);

    public void endOnHold(OpManagerObject obj);

    public void endMaintenance(OpManagerObject obj);
}
