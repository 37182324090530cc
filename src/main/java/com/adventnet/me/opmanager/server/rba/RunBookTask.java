package com.adventnet.me.opmanager.server.rba;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.rba.task.RBTaskDataSource;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

/**
 * One task of a workflow as it runs: its kind (definition), its settings (additionalProp, with
 * the variables taken from earlier tasks in dynVariableProp), the device it acts on and the task
 * that follows on success (nextTask), abort (abortTask) or failure (failTask).
 */
public class RunBookTask {

    /**
     * A kind of task: its name, the class that runs it and its own properties (TASK_TYPE).
     */
    public static class Definition {
        public Long taskID;
        public String name;
        public RBTaskDataSource dataSource;
        /**
         * Settings of the kind itself; the settings of one task go in the task's own
         * additionalProp.
         */
        public Properties additionalProp = new Properties();
    }

    public Long associationID;
    public String name;
    public Definition definition;
    public OpManagerObject devObj;
    public HRDetails hrDet;
    public Properties additionalProp = new Properties();
    /**
     * Holds the attributes stored with ISDYNAMIC true; the others go to additionalProp.
     */
    public Properties dynVariableProp = new Properties();
    /**
     * Each link is null when no task follows on that outcome.
     */
    public RunBookTask nextTask;
    public RunBookTask abortTask;
    public RunBookTask failTask;

    /**
     * Reads the task's device again from the topology, after a task changed it.
     */
    public void reloadDeviceObject() {
        if (devObj == null) {
            return;
        }
        try {
            // Only devObj is replaced; hrDet keeps the value read when the workflow was built.
            Object mo = NmsWrapperUtil.getTopoAPI().getByName(devObj.getName());
            // A lookup that finds no device keeps the object read before.
            if (mo instanceof OpManagerObject) {
                devObj = (OpManagerObject) mo;
            }
        } catch (Exception e) {
            // The device read before stays in use.
            OpManagerLogger.printErr(1, "Could not read the device " + devObj.getName() + " again", e);
        }
    }

    public String toString() {
        return "RunBookTask[" + associationID + ", " + name + "]";
    }
}
