package com.adventnet.me.opmanager.server.rba;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.util.OpmVariables;

/**
 * What a workflow runs with: the workflow (rbID), the device (moID, devObj and its host
 * credentials), the user and what triggered it.
 */
public class TaskInput {

    /** Trigger types. */
    public static final int SCHEDULE_TRIGGER = 0;
    public static final int MANUAL_TRIGGER = 1;
    public static final int ALARM_TRIGGER = 4;

    /**
     * What started the execution: its type, the profile or schedule (triggerID), the entity and,
     * for an alarm, the alarm and its variables.
     */
    public static class Trigger {
        /**
         * A trigger that is never set counts as manual, and triggerID stays -1 unless a schedule
         * or a profile sets it.
         */
        public int type = MANUAL_TRIGGER;
        public long triggerID = -1;
        public String instance = null;
        public Alert alert = null;
        public OpmVariables opmVar = null;
    }

    public Trigger trigger = new Trigger();
    public Long rbID = null;
    public Long moID = null;
    public OpManagerObject devObj = null;
    public HRDetails hrDet = null;
    public String userName = null;

    private RunBook runBook = null;

    public TaskInput() {
    }

    public TaskInput(int triggerType) {
        trigger.type = triggerType;
    }

    /**
     * Input of a workflow run by the notification profile profileID for the alarm.
     */
    public TaskInput(Alert alt, long profileID) {
        trigger.type = ALARM_TRIGGER;
        trigger.triggerID = profileID;
        trigger.instance = alt.getEntity();
        trigger.alert = alt;
        trigger.opmVar = new OpmVariables(alt.getProperties());
    }

    public RunBook getRunBook() {
        return runBook;
    }

    public void setRunBook(RunBook runBook) {
        this.runBook = runBook;
    }

    /**
     * Reads the device again from the topology, after a task changed it.
     */
    public void reloadDeviceObject() {
        // Without a device there is nothing to read again, so devObj stays null.
        if (devObj == null) {
            return;
        }
        try {
            Object mo = NmsWrapperUtil.getTopoAPI().getByName(devObj.getName());
            // A lookup that gives anything else, null included, keeps the device read before.
            if (mo instanceof OpManagerObject) {
                devObj = (OpManagerObject) mo;
            }
        } catch (Exception e) {
            // The device read before stays in use.
            OpManagerLogger.printErr(1, "Could not read the device " + devObj.getName() + " again", e);
        }
    }

    /**
     * userName, devObj and the alarm are left out of the text.
     */
    public String toString() {
        return "TaskInput[rbID=" + rbID + ", moID=" + moID + ", triggerType=" + trigger.type + ", triggerID=" + trigger.triggerID + ", instance=" + trigger.instance + "]";
    }
}
