/*
 * Runs Windows administration tasks for run books, where task type 1 shuts down or restarts a
 * system. executeTask reads TASK_TYPE and hands type 1 to ShutDownSystem, which builds on
 * DefaultWMITask with the restart_server.vbs script: updateArgs supplies the operation number and
 * processOutput turns the script's first output line into a success or error log. Any other type
 * is logged as executed successfully without running anything.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinAdminTasks extends AbstractExecution {

    /**
     * Matches the TASK_TYPE value 1; other values fall out of the switch.
     */
    final int SHUTDOWN_SYSTEM = 1;

    @Override
    public void associateTask(DataObject rbDO, Object assocID, Map assocAttr) {
    }

    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        // A missing or non-numeric TASK_TYPE throws NumberFormatException here rather than being
        // logged.
        switch(Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"))){
            case SHUTDOWN_SYSTEM:
                return new ShutDownSystem().executeTask(rbTask, taskInput, result);
        }
        return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("WinAdminTasks :: Task has been executed successfully")));
        
    }
    
    /**
     * Supplies the restart_server.vbs script name to DefaultWMITask and overrides its argument and
     * output hooks.
     */
    class ShutDownSystem extends DefaultWMITask{

        ShutDownSystem(){
            super("restart_server.vbs");
        }
        
        @Override
        protected void updateArgs(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, Map args) throws NoDataFoundException {
            // Both values come from the task's own properties, not the definition's; an absent
            // isForced reads as false, while an absent shutDownOption throws
            // NumberFormatException.
            boolean isForced = Boolean.parseBoolean(rbTask.additionalProp.getProperty("isForced"));
            int shutDownOption = Integer.parseInt(rbTask.additionalProp.getProperty("shutDownOption"));
            // forced variants of the shutdown options are offset by 4
            args.put("operation", (isForced ? shutDownOption+4 : shutDownOption));
        }

        @Override
        protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> outputVec) throws NoDataFoundException {
            OpManagerLogger.RBA_OUT.log("WinAdminTasks:: outputVec: "+outputVec, 4);
            // Only the first line is examined; for example "Restart_Server: Ret Code:0 - ok" logs
            // success, while "Restart_Server: Ret Code:5 - denied" logs 5 and "denied" through the
            // failure message.
            if(outputVec.size()>0 && outputVec.get(0).startsWith("Restart_Server:")){ 
                Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(0));
                if(m.find()){
                    if(Integer.parseInt(m.group(1)) == 0){
                        return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.taskexecsucc")));
                    }
                    String errMsg = MessageFormat.format(NmsUtil.GetString("webclient.workflow.shutdown.taskfailed"), m.group(1), m.group(2));
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, errMsg),1);
                }
            }
            // Empty output, another prefix, or a line that does not match the pattern ends in
            // NoDataFoundException instead of a log entry.
            throw new NoDataFoundException();
        }
       
    }
    
}
