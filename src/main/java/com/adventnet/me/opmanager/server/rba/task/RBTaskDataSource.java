package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.persistence.DataObject;

import java.util.Map;

/**
 * A kind of workflow task. executeTask returns 0 to go on with the next task, 1 to abort and 2
 * on failure; the associate, update and load methods keep the task's own settings (assocAttr)
 * with its association.
 */
public interface RBTaskDataSource extends RunBookConstants {

    public void processInput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception;

    /**
     * Only 0 lets the workflow go on to the next task. Both 1 and 2 stop it.
     */
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception;

    /**
     * associateTask stores the settings of a new association from assocAttr, and updateTask
     * changes those of an existing one.
     */
    public void associateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception;

    public void updateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception;

    /**
     * Fills assocAttr from rbDO, the reverse of associateTask.
     */
    public void loadTask(DataObject rbDO, Map assocAttr) throws Exception;
}
