/*
 * Runs the alarm-related workflow tasks selected by TASK_TYPE in the task definition. One type
 * raises a new event on the device; the others act on the alarm that triggered the workflow:
 * acknowledge, unacknowledge, clear, delete or add a note. Each handled path records a TaskLog in
 * the execution result and returns what addLog returns, with failure logs passing an extra 1. A
 * note can embed the current execution's logged messages through ${Result}, which first flushes
 * the pending logs.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.WritableDataObject;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AlarmTasks extends AbstractExecution
{
    /**
     * These are the TASK_TYPE values read from the task definition.
     */
    public static final int ACKNOWLEDGE = 1;
    public static final int UNACKNOWLEDGE = 2;
    public static final int CLEAR = 3;
    public static final int DELETE = 4;
    public static final int ADD_NOTES = 5;
    public static final int GENERATE_ALARM = 6;

    @Override
    public int executeTask(final RunBookTask mainTask, final TaskInput taskInput, final RBExecutionResult result) {
        // Only GENERATE_ALARM works without an existing alarm, so every other type goes through
        // executeAlarmTasks, which checks the triggering alarm first.
        final int taskType = Integer.parseInt(mainTask.definition.additionalProp.getProperty("TASK_TYPE"));
        switch (taskType) {
            case GENERATE_ALARM: {
                return this.generateAlarm(mainTask, taskInput, result);
            }
            default: {
                return this.executeAlarmTasks(mainTask, taskInput, result);
            }
        }
    }

    /**
     * Severity, message, alarm code, entity and event type come from the task's properties, which
     * processInput has already substituted. Any exception, such as a non-numeric severity, is
     * logged and reported as a failure naming the device's display name.
     */
    public int generateAlarm(final RunBookTask rbTask, final TaskInput taskInput, final RBExecutionResult result) {
        final OpManagerObject opmObj = taskInput.devObj;
        try {
            final Properties params = rbTask.additionalProp;
            final String severity = params.getProperty("severity");
            String message = params.getProperty("message");
            // OpManager variables in the message are expanded only for alarm triggers.
            if (taskInput.trigger.type == TaskInput.ALARM_TRIGGER) {
                message = taskInput.trigger.opmVar.replaceOpmVariables(message);
            }
            final String alarmCode = params.getProperty("alarmCode");
            final String entity = params.getProperty("entity");
            final String eventType = params.getProperty("eventType");
            OpManagerServerUtil.generateEvent(opmObj.getName(), Integer.parseInt(severity), entity, opmObj.getCategory(), message, alarmCode, opmObj.getDisplayName(), eventType);
            return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.wf.generatealarm.success")));
        }
        catch (final Exception ex) {
            OpManagerLogger.RBA_ERR.logException(ex, 1);
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.wf.generatealarm.failed"), opmObj.getDisplayName())), 1);
        }
    }

    public int executeAlarmTasks(final RunBookTask mainTask, final TaskInput taskInput, final RBExecutionResult result) {
        // Every type in this method needs the trigger's alarm instance, and returns an error log
        // when it is absent or checkEntityAvailable reports it gone.
        if (taskInput.trigger.instance == null) {
            return result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmnotassoc")), 1);
        }
        if (!OpManagerDBUtil.getInstance().checkEntityAvailable(taskInput.trigger.instance)) {
            return result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmnotexists")), 1);
        }
        // Types 1 to 5 are handled here, and any other value returns 0 without logging.
        switch (Integer.parseInt(mainTask.definition.additionalProp.getProperty("TASK_TYPE"))) {
            case ACKNOWLEDGE: {
                final Properties updProp = new Properties();
                updProp.setProperty("entity", taskInput.trigger.instance);
                updProp.setProperty("Acknowledge", "true");
                // Acknowledging records "System" as the actor, while unacknowledging sets no "who"
                // property.
                updProp.setProperty("who", "System");
                return OpManagerServerUtil.updateAlertDB(updProp) ? result.addLog(mainTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmacksucc"))) : result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmackfail")), 1);
            }
            case UNACKNOWLEDGE: {
                final Properties updProp = new Properties();
                updProp.setProperty("entity", taskInput.trigger.instance);
                updProp.setProperty("Acknowledge", "false");
                return OpManagerServerUtil.updateAlertDB(updProp) ? result.addLog(mainTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmunacksucc"))) : result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmunackfail")), 1);
            }
            case CLEAR: {
                // Clear and delete share one call, which receives the device name, the alarm
                // instance, the action word and "System".
                return new OpManagerServerUtil().actionForClearOrDeleteAlarm(taskInput.devObj.getName(), taskInput.trigger.instance, "Clear", "System") ? result.addLog(mainTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmclearsucc"))) : result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmclearfail")), 1);
            }
            case DELETE: {
                return new OpManagerServerUtil().actionForClearOrDeleteAlarm(taskInput.devObj.getName(), taskInput.trigger.instance, "Delete", "System") ? result.addLog(mainTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmdelsucc"))) : result.addLog(mainTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.alarmdelfail")), 1);
            }
            case ADD_NOTES: {
                try {
                    String alarmNote = mainTask.additionalProp.getProperty("alarmNote");
                    if (taskInput.trigger.type == TaskInput.ALARM_TRIGGER) {
                        alarmNote = taskInput.trigger.opmVar.replaceOpmVariables(alarmNote);
                    }
                    // Before ${Result} is built, persistLogs writes the logs gathered so far, and
                    // toWrite starts as a new empty object for later logs. The messages are then
                    // read back for this device, workflow and execution ID.
                    if (alarmNote.contains("${Result}")) {
                        result.persistLogs();
                        result.toWrite = new WritableDataObject();
                        final List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID, taskInput.rbID, result.executionID);
                        final StringBuffer strBuf = new StringBuffer();
                        final Iterator<Map> ite = loggedDetails.iterator();
                        while (ite.hasNext()) {
                            String logMessage = (String) ite.next().get("logMessage");
                            // Backslashes are doubled, each message is trimmed, messages are
                            // joined with newlines and no trailing one, and carriage returns are
                            // removed. For example, "a\b " and "ok" become "a\\b", a newline, then
                            // "ok".
                            logMessage = (logMessage.contains("\\") ? logMessage.replace("\\", "\\\\") : logMessage);
                            strBuf.append(logMessage.trim());
                            if (ite.hasNext()) {
                                strBuf.append("\n");
                            }
                        }
                        alarmNote = alarmNote.replace("${Result}", strBuf.toString().replace("\r", ""));
                    }
                    final Properties noteProps = new Properties();
                    noteProps.setProperty("entity", taskInput.trigger.instance);
                    noteProps.setProperty("notes", alarmNote);
                    noteProps.setProperty("who", "System");
                    // Any exception while building or adding the note becomes an error log that
                    // carries the exception's message.
                    AlarmNotesHandler.getInstance().addNote(noteProps);
                }
                catch (final Exception e) {
                    e.printStackTrace();
                    return result.addLog(mainTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.addnotesfail"), e.getMessage())), 1);
                }
                return result.addLog(mainTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.addnotessucc")));
            }
            default: {
                return 0;
            }
        }
    }
}
