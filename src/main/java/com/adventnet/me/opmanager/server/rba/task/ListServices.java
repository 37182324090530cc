/*
 * Runs a Windows script on the task's device and turns its output into a run-book task log.
 * executeTask reads the TASK_TYPE property, looks up the matching DefaultExecSvcTask in dataSrcMap
 * and calls executeT on it. executeT builds the command and argument tables, lets updateArgs add
 * arguments, runs the script through the shared WindowsScriptExecuter and passes the output lines
 * to processOutput. ListServicesTask is the registered handler: it reads the service count from
 * the first line with isServiceExists and logs the remaining lines. A NoDataFoundException thrown
 * while processing becomes an error log that includes the raw output.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ListServices extends AbstractExecution {
	
	/**
	 * Value of the TASK_TYPE property that selects ListServicesTask; the same value is sent to the
	 * script as the operation argument.
	 */
	public static final int LIST_ACTIVE_SERVICES         = 12;
	
	static final String COMMAND                = "ServiceTest.vbs";
	WindowsScriptExecuter scriptExec           = new WindowsScriptExecuter();
	/**
	 * Maps TASK_TYPE values to handlers; the constructor fills it with a single entry.
	 */
	Map<Integer, DefaultExecSvcTask> dataSrcMap = null;
	
	
	
	public ListServices() {
		dataSrcMap = new HashMap();
		dataSrcMap.put(LIST_ACTIVE_SERVICES, new ListServicesTask(LIST_ACTIVE_SERVICES));
	}
	
	public int executeTask(RunBookTask rbTask,TaskInput taskInput, RBExecutionResult result) {
		// A TASK_TYPE with no entry makes get return null and the call throws; a missing or
		// non-numeric property fails in the Integer constructor.
		return dataSrcMap.get(new Integer(rbTask.definition.additionalProp.getProperty("TASK_TYPE")))
						.executeT(rbTask, taskInput, result);
	}
	
	class DefaultExecSvcTask {
		
		/**
		 * Sent to the script as the operation argument; subclasses set it in their constructors.
		 */
		protected int script_task;

		public int executeT(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
		    // The command table maps the script name to an empty argument list, so script
		    // parameters travel in args instead.
		    Hashtable commandHash                    = new Hashtable();
	        List scriptArgs                          = new Vector(1);
			commandHash.put(COMMAND, scriptArgs);
			Hashtable args = new Hashtable();
			args.put("operation", String.valueOf(script_task));
	        // Hook for subclasses to add script arguments after operation is set; the default does
	        // nothing.
	        updateArgs(rbTask, taskInput, result, args);
	        OpManagerLogger.RBA_OUT.log("commandHash : "+commandHash, 4);
			OpManagerLogger.RBA_OUT.log("args : "+args, 4);
			
			Hashtable outputHash                    = null;
		    List outputVec                          = null;
		    String password                         = rbTask.hrDet != null ? rbTask.hrDet.getPassWord() : null;
		    
		    // Without host-resource credentials, the script is called with no_login as both user
		    // name and password.
		    if (rbTask.hrDet == null) {
		    	outputHash = scriptExec.executeCommands("/deviceName:" + rbTask.devObj.getDnsName(), "/userName:no_login","/password:no_login",commandHash, args);
		    } else {
		    	outputHash = scriptExec.executeCommands("/deviceName:" + rbTask.devObj.getDnsName(), "/userName:" + rbTask.hrDet.getUserName(),"/password:" + password,commandHash, args);
		    }
			ProcessOutput outputObj = (ProcessOutput)outputHash.get(COMMAND);
			String errMsg        = outputObj.getErrorMessage();
			   // Any error text from the script ends the task as an error, with 1 passed to
			   // addLog, before the output is parsed.
			   if(errMsg!=null)
			   {
				   return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, errMsg), 1);
			   }

			outputVec = outputObj.getOutputData();
			try{
			return processOutput(rbTask, taskInput, result, outputVec);
			}
			catch(NoDataFoundException nde)
			{
				// Uses the exception's message when it has one; otherwise it logs a generic
				// failure text followed by the raw output lines.
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, 
						nde.getMessage()!=null?nde.getMessage():
						NmsUtil.GetString("webclient.workflow.tasks.taskfailed")+"\n"+OpmCommonUtil.getInstance().getListAsString(outputVec)), 1);	
			}
		}
		
		/**
		 * Default handlers return 0 without reading the output.
		 */
		protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List output) throws NoDataFoundException { return 0; }
		protected void updateArgs(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, Map args){	}
	}
	
	class ListServicesTask extends DefaultExecSvcTask {
		
		ListServicesTask(int script_task)
		{
			this.script_task = script_task;
		}
		
		protected int processOutput(RunBookTask rbTask, 		TaskInput taskInput, RBExecutionResult result, List output) throws NoDataFoundException {

			// isServiceExists throws NoDataFoundException when the count line is missing, and
			// executeT turns that into an error log.
			if(!isServiceExists(output)) {

				return result.addLog(rbTask, new TaskLog(RunBookConstants.WARNING_STATUS,
						NmsUtil.GetString("webclient.service.noservicesactive")));
			} else {

			    StringBuffer sb = new StringBuffer();
				
				// Starts at 1 to skip the Service_Count line; for output Service_Count:2, A, B the
				// log text is A and B, each followed by a newline.
				for(int i = 1; i < output.size(); i++){					
					sb.append(((String)output.get(i))).append("\n");
				}
				
				// The buffer is empty only when the count is positive but no service lines follow;
				// that case throws.
				if(sb.length() > 0)
					return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, sb.toString()), 0);
				
				throw new NoDataFoundException();
				
			}
		}
	}
	
	/**
	 * Expects the first output line to read Service_Count:N, so Service_Count:3 returns true and
	 * Service_Count:0 returns false. An empty list or any other first line throws
	 * NoDataFoundException, and a non-numeric N throws NumberFormatException.
	 */
	boolean isServiceExists(List<String> outputVec) throws NoDataFoundException {

		String containsStr =null;

		if(outputVec.size()>0 && (containsStr = outputVec.get(0)).startsWith("Service_Count:"))
		{
		return (Integer.parseInt(containsStr.substring("Service_Count:".length())) > 0);
		}

		throw new NoDataFoundException();
	}
}
