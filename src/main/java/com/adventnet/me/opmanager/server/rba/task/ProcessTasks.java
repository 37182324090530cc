/*
 * Runbook task handler that either checks whether a process is running on a monitored device or
 * stops it. associateTask and updateTask save the process criteria for each task association in
 * RBTaskAssocProcessDetails: name, executable path, arguments and two match flags. loadTask reads
 * them back, and processInput copies them into the task's additionalProp before execution.
 * executeTask branches on TASK_TYPE and then on the device, using an SNMP process table, a WMI
 * script on Windows-type devices, or a command-line process listing run with stored credentials.
 * The placeholder ${Alarm.ProcessName} is never saved as a row; it is resolved at run time from
 * the triggering alarm's entity.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessTasks extends AbstractExecution {

    /**
     * Values of the TASK_TYPE property in the task definition; executeTask dispatches on them and
     * also derives its early-failure return code from them.
     */
    public static final int TEST_PROCESS = 1;
    public static final int STOP_PROCESS = 2;

    @Override
    public void loadTask(DataObject rbDO, Map assocAttr) throws Exception {
        // Looks up the detail row for this association; tasks saved with the alarm placeholder
        // have no row, so assocAttr is returned unchanged for them.
        DataObject dataObj = DataAccess.get("RBTaskAssocProcessDetails", new Criteria(new Column("RBTaskAssocProcessDetails", "ASSOCID"), assocAttr.get("associationID"), QueryConstants.EQUAL));
        if(dataObj.isEmpty()) {
            return;
        }
        Row pdRow = dataObj.getRow("RBTaskAssocProcessDetails");
        assocAttr.put("processName", pdRow.get("PROCESSNAME"));
        assocAttr.put("path", pdRow.get("EXECUTABLEPATH"));
        assocAttr.put("arguments", pdRow.get("ARGUMENTS"));
        assocAttr.put("matchPath", pdRow.get("MATCHPATH").toString());
        // MATCHPATH and MATCHARGS are stored as strings here, so readers compare them by their
        // text value.
        assocAttr.put("matchArgs", pdRow.get("MATCHARGS").toString());
    }

    @Override
    public void associateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception {
        // The placeholder is resolved per alarm in processInput, so nothing is stored and the
        // attributes stay in assocAttr.
        if(assocAttr.get("processName").toString().equals("${Alarm.ProcessName}")) {
            return;
        }
        Row pdRow = new Row("RBTaskAssocProcessDetails");
        pdRow.set("ASSOCID", assocID);
        // remove moves each value out of assocAttr while it is copied into the row, so after this
        // method the map no longer holds these keys.
        pdRow.set("PROCESSNAME", assocAttr.remove("processName"));
        pdRow.set("EXECUTABLEPATH", assocAttr.remove("path"));
        pdRow.set("ARGUMENTS", assocAttr.remove("arguments"));
        // Boolean.valueOf yields TRUE only for the text "true" in any letter case; any other text,
        // such as "yes" or "1", is stored as FALSE.
        pdRow.set("MATCHPATH", Boolean.valueOf(assocAttr.remove("matchPath").toString()));
        pdRow.set("MATCHARGS", Boolean.valueOf(assocAttr.remove("matchArgs").toString()));
        rbDO.addRow(pdRow);
    }

    @Override
    public void updateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception {
        final String processName = assocAttr.get("processName").toString();
        // The existing row is fetched first, because the placeholder branch below and the
        // insert-or-update branch both act on it.
        final DataObject dataObj = DataAccess.get("RBTaskAssocProcessDetails", new Criteria(new Column("RBTaskAssocProcessDetails", "ASSOCID"), assocID, QueryConstants.EQUAL));
        // Switching a task to the placeholder deletes its stored row, so at run time processInput
        // takes the alarm branch instead of reading stale criteria.
        if(processName.equals("${Alarm.ProcessName}")) {
            if(!dataObj.isEmpty()) {
                dataObj.deleteRows("RBTaskAssocProcessDetails", (Criteria) null);
                DataAccess.update(dataObj);
            }
            return;
        }
        // The anonymous list's initializer collects the values in the same column sequence
        // associateTask writes one by one; keep this order aligned with what setAll is given, or
        // values land in the wrong columns.
        final List list = new LinkedList() {
            {
                this.add(assocID);
                this.add(assocAttr.remove("processName"));
                this.add(assocAttr.remove("path"));
                this.add(assocAttr.remove("arguments"));
                this.add(Boolean.valueOf(assocAttr.remove("matchPath").toString()));
                this.add(Boolean.valueOf(assocAttr.remove("matchArgs").toString()));
            }
        };
        Row pdRow = null;
        // Inserts a row when the association had none (for example, it was a placeholder task
        // before), otherwise overwrites the existing one.
        if(dataObj.isEmpty()) {
            pdRow = new Row("RBTaskAssocProcessDetails");
            pdRow.setAll(list);
            dataObj.addRow(pdRow);
        } else {
            pdRow = dataObj.getRow("RBTaskAssocProcessDetails");
            pdRow.setAll(list);
            dataObj.updateRow(pdRow);
        }
        // Merging puts the insert or update into rbDO, so it is saved together with the rest of
        // the runbook.
        rbDO.merge(dataObj);
    }

    @Override
    public void processInput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception {
        super.processInput(rbTask, taskInput, result);
        // A null name means the association attributes were not loaded, so the criteria are read
        // from the saved row. A non-null name other than the placeholder is used as it stands.
        final String processName = (String) rbTask.additionalProp.get("processName");
        Row procRow = null;

        if(processName != null) {
            if(processName.equals("${Alarm.ProcessName}") && taskInput.trigger.type == TaskInput.ALARM_TRIGGER) {
                final String entity = taskInput.trigger.alert.getEntity();
                // The greedy pattern takes the digits after the last underscore of the alarm
                // entity, e.g. "server1_3_57" gives "57", which is used as the ProcessDetails ID.
                // An entity without a trailing "_digits" leaves the placeholder unresolved.
                final Matcher m = Pattern.compile(".*_(\\d+)").matcher(entity);
                if(m.matches() == false) {
                    OpManagerLogger.RBA_OUT.log("ProcessTasks:: Unable to replace ${Alarm.ProcessName}", 4);
                    return;
                }
                final Criteria crit = new Criteria(new Column("ProcessDetails", "ID"), m.group(1), QueryConstants.EQUAL, true);
                procRow = DataAccess.get("ProcessDetails", crit).getRow("ProcessDetails");
            }
        } else {
            final Criteria crit = new Criteria(new Column("RBTaskAssocProcessDetails", "ASSOCID"), rbTask.associationID, QueryConstants.EQUAL);
            procRow = DataAccess.get("RBTaskAssocProcessDetails", crit).getRow("RBTaskAssocProcessDetails");
        }
        // Overwrites the placeholder, or fills the missing values, so every executor below reads
        // the same five keys from additionalProp.
        if(procRow != null) {
            rbTask.additionalProp.put("processName", procRow.get("PROCESSNAME"));
            rbTask.additionalProp.put("path", procRow.get("EXECUTABLEPATH"));
            rbTask.additionalProp.put("arguments", procRow.get("ARGUMENTS"));
            rbTask.additionalProp.put("matchPath", procRow.get("MATCHPATH").toString());
            rbTask.additionalProp.put("matchArgs", procRow.get("MATCHARGS").toString());
        }
    }

    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        final int taskType = Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
        final String processName = rbTask.additionalProp.getProperty("processName");
        // Test failures return 2 and stop failures return 1, matching the codes used by the test
        // and stop executors below.
        final int retCode = taskType == TEST_PROCESS ? 2 : 1;
        // Without an alarm trigger there is no entity to resolve the placeholder from, so the task
        // fails before contacting the device.
        if(processName.equals("${Alarm.ProcessName}") && taskInput.trigger.type != TaskInput.ALARM_TRIGGER) {
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.variablereplacefailed"), "${Alarm.ProcessName}")), retCode);
        }
        switch(taskType) {
            case TEST_PROCESS:
                return checkProcess(rbTask, taskInput, result);
            case STOP_PROCESS:
                return terminateProcess(rbTask, taskInput, result);
            default:
                // The default case passes the literal English sentence to GetString as the lookup
                // key.
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("This task cannot be executed - task handler not found.")), retCode);
        }
    }

    public int checkProcess(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        // SNMP is used only when no credential object is attached and the device supports SNMP.
        // This check comes first, so such a Windows device still uses SNMP. Otherwise a type
        // starting with "Win" selects the WMI script and all others use the command line.
        if(rbTask.hrDet == null && rbTask.devObj.getIsSNMP()) {
            return checkProcessUsingSnmp(rbTask, taskInput, result);
        } else if(rbTask.devObj.getType().startsWith("Win")) {
            return new WMITestProcess().executeTask(rbTask, taskInput, result);
        } else {
            return new CLITestProcess().executeTask(rbTask, taskInput, result);
        }
    }

    /**
     * Stopping has no SNMP path; it goes to WMI or to the command line based only on the device
     * type.
     */
    public int terminateProcess(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        if(rbTask.devObj.getType().startsWith("Win")) {
            return new WMITerminateProcess().executeTask(rbTask, taskInput, result);
        } else {
            return new CLITerminateProcess().executeTask(rbTask, taskInput, result);
        }
    }

    public int checkProcessUsingSnmp(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        try {
            Map processesList = ProcessMonitorUtil.getInstance().showProcessUsingSNMP(rbTask.devObj.getDnsName());
            Map<String, String> procDetails = new HashMap<>();
            // The properties are copied into a string map because getProcessCount reads
            // processName, path, arguments, matchPath and matchArgs from it.
            procDetails.putAll((Map)rbTask.additionalProp);
            int procCount = 0;
            // Zero matches is an error with code 2; otherwise the count of matching processes is
            // reported with a clear status.
            if((procCount = getProcessCount(procDetails, processesList)) == 0) {
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.processtasks.notactive")), 2);
            }
            return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.currentlyactive"), procCount)));
        } catch(Exception ex) {
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS, ex.getMessage() != null ? ex.getMessage() : NmsUtil.GetString("webclient.workflow.processtasks.procDetailsfailed")), 2);
        }
    }

    /**
     * Runs the ProcessTest.vbs script over WMI and expects the first output line to carry the
     * number of matching processes as "_Count:N".
     */
    class WMITestProcess extends DefaultWMITask {

        WMITestProcess() {
            super("ProcessTest.vbs");
        }

        @Override
        protected void updateArgs(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, Map args) throws NoDataFoundException {
            // The operation argument carries TASK_TYPE, so the same script serves both the test
            // and the stop task, which inherits this method. All of the task's process properties
            // are passed along as further arguments.
            args.put("operation", rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
            args.putAll(rbTask.additionalProp);
        }

        @Override
        protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> output) throws NoDataFoundException {
            try {
                int procCount = 0;
                OpManagerLogger.RBA_OUT.log("ProcessTasks:: output: "+output, 4);
                procCount = getCount(output, 0);
                if(procCount == 0) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.processtasks.notactive")), 2);
                }
                return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.currentlyactive"), procCount)));
            } catch(NoDataFoundException nde) {
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, nde.getMessage() != null ? nde.getMessage() : NmsUtil.GetString("webclient.workflow.tasks.taskfailed")+"\n"+OpmCommonUtil.getInstance().getListAsString(output)), 2);
            }
        }
    }

    /**
     * Reuses the script and arguments of WMITestProcess. The output is read as the found count on
     * the first line, the terminated count on the last line and error messages in between.
     */
    class WMITerminateProcess extends WMITestProcess {

        @Override
        protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> output) throws NoDataFoundException {
            // Unlike the test variant, a missing count is not caught here and propagates as
            // NoDataFoundException.
            final int procCount = getCount(output, 0);
            // Finding nothing to stop is only a warning, not a failure.
            if(procCount == 0) {
                return result.addLog(rbTask, new TaskLog(WARNING_STATUS, NmsUtil.GetString("webclient.workflow.processtasks.notactive")));
            }
            int termCount, lastIndex;
            // Example: output ["_Count:3", "Access denied", "_Count:2"] gives procCount 3,
            // lastIndex 2 and termCount 2. The error line is then logged, followed by a partial "2
            // of 3" message. With a single output line, lastIndex is 0, so the same count is read
            // twice and reported as success.
            if((termCount = getCount(output, (lastIndex = output.size()-1))) == procCount) {
                return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.stopprocesssuccess"), termCount)));
            }
            int retCode = 0;
            // Each line between the first and last is logged as an error. If there are none,
            // retCode stays 0.
            for(int i = 1; i < lastIndex; i++) {
                retCode = result.addLog(rbTask, new TaskLog(ERROR_STATUS, output.get(i)), 1);
            }
            if(termCount != 0) {
                result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.stopprocessfailed"), termCount, procCount)));
            }
            return retCode;
        }
    }
 
    class CLITestProcess extends AbstractExecution {

        @Override
        public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
            try {
                ProcessMonitorUtil pUtil = ProcessMonitorUtil.getInstance();
                // The command-line path needs a credential object; without one the test fails with
                // code 2.
                if(rbTask.hrDet == null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.general.credentialnotgiven")), 2);
                }
                final Properties hrProp = rbTask.hrDet.getProperties();
                final String type = rbTask.hrDet.getType();
                // The listing command is chosen by credential type; a type with no configured
                // command is reported as unsupported.
                final String cmd = pUtil.runningProcessCmdProp.getProperty(type);
				Map processesList = null;
                if(cmd == null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype")), 2);
                }
                Hashtable outputs = pUtil.getOutputHashtable(cmd, type, hrProp);
                // An ErrorMsg entry in the result table marks a failed command run, and its text
                // is logged.
                if (outputs.get("ErrorMsg") != null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, outputs.get("ErrorMsg").toString()), 2);
                }
                // The parsed map is keyed by process ID with Properties values holding name, path
                // and cmdLineArgs, as getProcessIDs reads them.
                processesList = pUtil.discoverProcessesFromLinuxDevice(outputs, cmd, type);
                Map<String, String> procDetails = new HashMap<>();
                procDetails.putAll((Map)rbTask.additionalProp);
                int procCount = 0;
                if((procCount = getProcessCount(procDetails, processesList)) == 0) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.processtasks.notactive")), 2);
                }
                return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.currentlyactive"), procCount)));
            } catch(NoDataFoundException nde) {
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, nde.getMessage() != null ? nde.getMessage() : NmsUtil.GetString("webclient.workflow.processtasks.procDetailsfailed")), 2);
            }
        }
    }

    /**
     * Lists processes over the command line, then stops all matching IDs with one kill command.
     * Each output line of that command is counted as one failed process.
     */
    class CLITerminateProcess extends AbstractExecution {

        @Override
        @SuppressWarnings("unchecked")
        public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
            try {
                if(rbTask.hrDet == null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.general.credentialnotgiven")), 1);
                }
                final Properties hrProp = rbTask.hrDet.getProperties();
                final String type = rbTask.hrDet.getType();
				ProcessMonitorUtil pUtil = ProcessMonitorUtil.getInstance();
                final String cmd = pUtil.runningProcessCmdProp.getProperty(type);	
				Map processesList = null;
                if(cmd == null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.devices.snapshot.addprocessmonitor.notsupportedtype")), 1);
                }
                Hashtable outputHash = pUtil.getOutputHashtable(cmd, type, hrProp);
                if (outputHash.get("ErrorMsg") != null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, outputHash.get("ErrorMsg").toString()), 1);
                }
                processesList = pUtil.discoverProcessesFromLinuxDevice(outputHash, cmd, type);
                Map<String, String> procDetails = new HashMap<>();
                procDetails.putAll((Map)rbTask.additionalProp);
                Vector<String> pIDs = this.getProcessIDs(procDetails, processesList);
                final int procCount = pIDs.size();
                if(procCount == 0) {
                    return result.addLog(rbTask, new TaskLog(WARNING_STATUS, NmsUtil.GetString("webclient.workflow.processtasks.notactive")));
                }
                // IDs are appended with a leading space each, e.g. IDs 101 and 202 give "kill  101
                // 202".
                String terminateCmd = "kill ";
                for (String pID : pIDs){
                    terminateCmd = terminateCmd +" "+pID;
                }
                outputHash = pUtil.getOutputHashtable(terminateCmd, type, hrProp);
                OpManagerLogger.RBA_OUT.log("ProcessTasks:: outputHash: "+outputHash, 4);
                if (outputHash.get("ErrorMsg") != null) {
                    return result.addLog(rbTask, new TaskLog(ERROR_STATUS, outputHash.get("ErrorMsg").toString()), 1);
                }
                // The command output is read from the table under the exact command string used to
                // run it.
                Vector<String> output = (Vector<String>) outputHash.get(terminateCmd);
                final int errCount = output.size();
                // Example: 3 matched processes and 1 output line give termCount 2. When there are
                // as many output lines as processes or more, termCount is 0.
                final int termCount = errCount < procCount ? procCount - errCount : 0; 
                if(errCount == 0) {
                    return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.stopprocesssuccess"), procCount)));
                }
                // retCode ends as the value returned for the last error line logged.
                int retCode = 0;
                for(String err : output) {
                    retCode = result.addLog(rbTask, new TaskLog(ERROR_STATUS, err), 1);
                }
                // errCount is non-zero here, because the zero case returned above, so the
                // partial-success summary is always logged after the errors.
                if(errCount != 0) {
                    result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.stopprocessfailed"), termCount, procCount)));
                }
                return retCode;
            } catch(NoDataFoundException nde) {
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS, nde.getMessage() != null ? nde.getMessage() : NmsUtil.GetString("webclient.workflow.processtasks.procDetailsfailed")), 1);
            }
        }

        @SuppressWarnings("unchecked")
        Vector<String> getProcessIDs(Map<String, String> procDetails, Map processesList) throws NoDataFoundException {
            if(processesList == null) {
                throw new NoDataFoundException();
            }
            String temp;
            boolean isProcRunning;
            final String processName = procDetails.get("processName");
            final String matchPath = procDetails.get("matchPath");
            final String matchArgs = procDetails.get("matchArgs");
            Hashtable <String,Properties> runningProcess = new Hashtable<>();
            Properties prop = null;
            Vector < String > pIDs = new Vector<>();
            Iterator ite = processesList.keySet().iterator();
            while(ite.hasNext()) {
                isProcRunning = false;
                Long processID = (Long)ite.next();
                prop  = (Properties)processesList.get(processID);
                // Name matching is exact and case-sensitive; path and arguments are compared only
                // when their flag text is exactly "true".
                if(prop.getProperty("name").equals(processName)) {
                    isProcRunning = true;
                    if(matchPath.equals("true") && !procDetails.get("path").equals(prop.getProperty("path"))) {
                        isProcRunning = false;
                    }
                    if(matchArgs.equals("true")) {
                        temp = prop.getProperty("cmdLineArgs");
                        // A process with no argument property is treated as having empty
                        // arguments, so saved empty arguments match it.
                        temp = (temp == null) ? "" : temp;
                        if(!procDetails.get("arguments").equals(temp)) {
                            isProcRunning = false;
                        }
                    }
                    if(isProcRunning) {
                        pIDs.add(processID.toString());
                    }                    
                }
            }
            return pIDs;
        }
    }

    /**
     * Finds the first "_Count:" followed by digits anywhere in the line at index, e.g. "Found
     * _Count:12" gives 12. An index past the end of the output, or no match, throws
     * NoDataFoundException.
     */
    private int getCount(List<String> output, int index) throws NoDataFoundException {
        if(output.size() > index) {
            Matcher m = Pattern.compile("_Count:([\\d]+)").matcher(output.get(index));
            if(m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        throw new NoDataFoundException();
    }

    /**
     * Counts the entries in the process map whose name equals processName. When matchPath is
     * "true" the path must also match, and when matchArgs is "true" the arguments must also match.
     * Example: two "java" entries where only one has the stored path give 1 with matchPath "true"
     * and 2 with "false".
     */
    private int getProcessCount(Map<String, String> procDetails, Map processesList) throws NoDataFoundException {
        if(processesList == null) {
            throw new NoDataFoundException();
        }
        String temp;
        boolean isProcRunning;
        final String processName = procDetails.get("processName");
        final String matchPath = procDetails.get("matchPath");
        final String matchArgs = procDetails.get("matchArgs");
        int processCount = 0;
        Properties prop = null;
        Iterator ite = processesList.keySet().iterator();
        while(ite.hasNext()) {
            isProcRunning = false;
            prop  = (Properties)processesList.get(ite.next());
            if(prop.getProperty("name").equals(processName)) {
                isProcRunning = true;
                if(matchPath.equals("true") && !procDetails.get("path").equals(prop.getProperty("path"))) {
                    isProcRunning = false;
                }
                if(matchArgs.equals("true")) {
                    temp = prop.getProperty("cmdLineArgs");
                    // A process with no argument property is compared as an empty string.
                    temp = (temp == null) ? "" : temp;
                    if(!procDetails.get("arguments").equals(temp)) {
                        isProcRunning = false;
                    }
                }
                if(isProcRunning) processCount++;
            }
        }
        return processCount;
    }

}
