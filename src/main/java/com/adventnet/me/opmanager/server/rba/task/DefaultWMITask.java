/*
 * Runs one named Windows script on the task's device through WindowsScriptExecuter, and leaves the
 * script arguments and the reading of the output to subclasses. executeTask first calls the
 * updateArgs hook to fill the argument table, then runs the script with the device's stored
 * credentials. It logs the script's error message if there is one, and otherwise passes the output
 * lines to the processOutput hook. validateOutput is a shared helper that checks a return-code
 * line.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultWMITask extends AbstractExecution {
	
	protected String scriptName = null;

	WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
	
	/**
	 * The same scriptName is used as the key of the command table and to look up the result table,
	 * so both always refer to the same script.
	 */
	public DefaultWMITask(String scriptName) {
		super();
		this.scriptName = scriptName;
	}

	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
				Hashtable commandHash = new Hashtable();
				commandHash.put(scriptName, new Vector());
			
//				RUN THE SCRIPT
				List outputVec = null;
				Hashtable args = new Hashtable();
				try {
					// If the subclass hook throws NoDataFoundException here, control reaches the
					// catch block while outputVec is still null.
					updateArgs(rbTask, taskInput, result, args);
					
					OpManagerLogger.RBA_OUT.log("Script args: "+args, 4);
					Hashtable outputHash = null;
					
					// With no host credentials, the literal no_login is sent as both user name and
					// password.
					if (rbTask.hrDet == null)
					{
						outputHash = scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(),"/userName:no_login", 
							"/password:no_login", commandHash, args);
					}
					else	
					{
						String password = rbTask.hrDet.getPassWord();
						outputHash = scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(),"/userName:"+rbTask.hrDet.getUserName(), 
									 "/password:"+password, commandHash, args);
					}
	
					ProcessOutput outputObj = (ProcessOutput) outputHash.get(scriptName);
					String errMsg = outputObj.getErrorMessage();
					
					if(errMsg != null) {
						return result.addLog(rbTask, new TaskLog(ERROR_STATUS, errMsg), 1);
					}
					else {
						outputVec = outputObj.getOutputData();
						return processOutput(rbTask, taskInput, result, outputVec );
					}
					
				}catch(NoDataFoundException nde){
					// A null outputVec means the failure happened before any script output was
					// read, and only in that case is the stack trace printed.
					if(outputVec == null){
						nde.printStackTrace();
					}
				
					// The exception's own message is used when it has one; otherwise a generic
					// failure text is followed by the script's output lines.
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS, 
							nde.getMessage() != null? nde.getMessage() : NmsUtil.GetString("webclient.workflow.tasks.taskfailed")+"\n"+OpmCommonUtil.getInstance().getListAsString(outputVec)), 1);
				}
	}
	
	/**
	 * The base version adds nothing, so the script runs with an empty argument table.
	 */
	protected void updateArgs(RunBookTask mainTask, TaskInput taskInput,
			RBExecutionResult result, Map args) throws NoDataFoundException
	{
		//to be overriden by extending classes
		
	}

	/**
	 * The base version returns 0 and adds no log entry.
	 */
	protected int processOutput(RunBookTask rbTask, TaskInput taskInput,
			RBExecutionResult result, List<String> output) throws NoDataFoundException {
		// to be overriden by extending classes
		return 0;
	}	
	

	/**
	 * Returns true only when the line at the given index matches ": Ret Code:N -" with N equal to
	 * 0. For example, ": Ret Code:0 - ok" passes, while ": Ret Code:5 - denied" or an index past
	 * the end throws NoDataFoundException, so this never returns false.
	 */
	boolean validateOutput(List outputVec, int index) throws NoDataFoundException{

		if(outputVec.size() > index){
			Matcher m = Pattern.compile(": Ret Code:([\\d]+) -").matcher(outputVec.get(index).toString());
			if(m.find()){
				if(Integer.parseInt(m.group(1)) == 0){
					return true;
				}
			}
		}
		throw new NoDataFoundException();
	}

	
}
