package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateProcess extends AbstractExecution {

	private String[] deviceTypes = new String[]{"windows", "linux", "solaris", "hp-ux", "hp-ux system", "ibm aix", "ibm x"};

	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		
		String deviceType = rbTask.devObj.getType().toLowerCase();
		String vendorName = null; 
		boolean externalMO = IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
		if(externalMO){
			vendorName = rbTask.devObj.getUserProperty("vendorname");
		}else{
			vendorName = MODBUtil.getInstance().getVendorName(deviceType);
		}
		if(deviceType.equals("unknown")){
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.createprocess.configuredevicetype")), 1); 
		}
		else if(!isSupported(deviceType)){
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, 
					MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.notsupported"), rbTask.devObj.getType())), 1);
		}
		else if(vendorName != null && vendorName.toLowerCase().indexOf("microsoft") != -1){
			//In case of windows device, execute CreateProcess.vbs script
			return new WMICreateProcess().executeTask(rbTask, taskInput, result);
		}
		//In case of Non-Windows device, execute the command over a CLI session
		return new CLICreateProcess().executeTask(rbTask, taskInput, result);
	}

	/**
	 * 
	 *Creates the new process in windows server 
	 *
	 */
	class WMICreateProcess {

		final String scriptName = "CreateProcess.vbs";

		public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
			List<String> outputVec = null;
			try {

				Hashtable args = new Hashtable();
				Hashtable commandHash = new Hashtable();
				commandHash.put(scriptName, new Vector());
				//			RUN THE SCRIPT
				String processCmd = rbTask.additionalProp.getProperty("processCmd");
				if(processCmd.equals("${Alarm.ProcessName}")){
					//Process the input date,if the process trigger are used.
					processCmd = processInputData(rbTask, taskInput, result);
				}
				//replace " with a special character | (pipe). VB script does not accept character which is at the end of the string.
				processCmd = processCmd.replace("\"", "|");
				OpManagerLogger.RBA_OUT.log("CreateProcess::processCmd: "+processCmd, 4);
				args.put("processCmd", processCmd);	
				String startDir = rbTask.additionalProp.getProperty("startDirectory");
				if(!startDir.equals("")){
					args.put("startDir", startDir);
				}
				OpManagerLogger.RBA_OUT.log("CreateProcess::args: "+args, 4);
				Hashtable outputHash = null;

				WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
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

				ProcessOutput outputObj = (ProcessOutput)outputHash.get(scriptName);
				String errMsg = outputObj.getErrorMessage();
				if(errMsg != null){
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS, errMsg), 1);
				}
				outputVec = outputObj.getOutputData();
				return processOutput(rbTask, taskInput, result, outputVec);

			}catch(NoDataFoundException nde){
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS, 
						nde.getMessage() != null? nde.getMessage() : NmsUtil.GetString("webclient.workflow.tasks.taskfailed")+"\n"+OpmCommonUtil.getInstance().getListAsString(outputVec)), 1);
			}catch(Exception ex){
				OpManagerLogger.RBA_ERR.logException(ex, 1);
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.general.unknownerror")), 1);
			}
		}

		private int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> output) throws NoDataFoundException{

			if(output.size() > 0){
				Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(output.get(0));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) != 0){
						return result.addLog(rbTask, new TaskLog(ERROR_STATUS, 
								MessageFormat.format(NmsUtil.GetString("Unable to create the process - {0}"), m.group(2))), 1);
					}
					else{
						m = Pattern.compile("process ID is :([\\d]+)").matcher(output.get(0));
						if(m.find()){
							return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, 
									MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.processcreatesucc"), m.group(1))));
						}
					}
				}	
			}
			throw new NoDataFoundException();
		}
	}

	/**
	 * 
	 * Creates new process in CLI based Devices.
	 *
	 */
	class CLICreateProcess {

		CLITelnetHandler telnetHandler = CLITelnetHandler.getInstance();

		private static final String COMMAND_PROMPT = "OPM_SCRIPT";

		public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result){
			CLISession cliSession = null;
			try{
				if(rbTask.hrDet == null){
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS, 
							NmsUtil.GetString("webclient.general.credentialnotgiven")), 1);
				}
				Properties hrProp = rbTask.hrDet.getProperties();	
				//Get dedicated session and execute the command
				cliSession = getDedicatedSession(hrProp);
				//Setting the working directory.
				String workingDir = rbTask.additionalProp.getProperty("startDirectory");
				//Set Prompt to the session
				setPrompt(cliSession);
				//Change to the working directory; fails if the given directory does not exist.
				getWorkingDir(cliSession, workingDir);
				String execCmd = rbTask.additionalProp.getProperty("processCmd");
				if(execCmd.equals("${Alarm.ProcessName}")){
					//Process the input date,if the process trigger are used.
					execCmd = processInputData(rbTask, taskInput, result);
				}
				result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("Command to be executed : "+execCmd)));
				if(execCmd.indexOf("nohup") != -1){
					//If command contains nohup command no need to process the command output.Just to echo information message to User.
					OpManagerLogger.RBA_OUT.log("CreateProcess::processCmd: "+execCmd, 4);
					int timeout = Integer.parseInt(hrProp.getProperty("cliTimeout", "10")) * 1000;
					telnetHandler.asyncSend(cliSession, execCmd, false, false, null, timeout);
					hrProp = null;
					return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.createprocess.success")));
				}
				//Update the command input with nohup command and redirect output to specific log file.
				String logFileName = "/tmp/OpManager_"+System.currentTimeMillis()+".log";
				execCmd = "nohup sh -c \""+execCmd+"\" > "+logFileName+" 2>&1 & wait $!";
				OpManagerLogger.RBA_OUT.log("CreateProcess::processCmd: "+execCmd, 4);
				CLIMessage cliMsg = executeCmd(cliSession, execCmd, false, false, null, 60000);
				boolean isPartialResponse = cliMsg.getPartialResponse();
				String output = cliMsg.getData().trim();
				output = (output.startsWith("\r\n")) ? output.substring(2) : output;
				OpManagerLogger.RBA_OUT.log("CreateProcess::Command output : "+output, 4);
				if(isPartialResponse){
					/*The prompt did not come back within the timeout,
					so send Ctrl-C to stop the command execution.
					*/
					output = executeCommand(cliSession, "\u0003", false, false, null, 60000);
					OpManagerLogger.RBA_OUT.log("CreateProcess::Interrupt Command Output : "+output, 4);
				}
				/*Read the executed log from log file name*/
				String cmdOutput = executeCommand(cliSession, "cat "+logFileName, false, false, null, 10000);
				OpManagerLogger.RBA_OUT.log("CreateProcess::Command execution output : "+cmdOutput, 4);
				/*Once output is taken,remove the temp. log file.*/
				output = executeCommand(cliSession, "rm -f "+logFileName, false, false, null, 10000);
				OpManagerLogger.RBA_OUT.log("CreateProcess::Remove temp file output : "+output, 4);
				
				String message = NmsUtil.GetString("webclient.workflow.createprocess.execsuccess");
				if(isPartialResponse){
					message = MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.reqtimeout"), cmdOutput);
				}else if(!cmdOutput.equals("")){
					message = MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.successmsgwithoutput"), cmdOutput);
				}
				hrProp = null;
				return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, message));
			}catch(Exception ex){
				String errMessage = ((ex instanceof CreateProcessException) ? ex.getMessage() : NmsUtil.GetString("webclient.general.unknownerror"));
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, 
						MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.failmessage"), errMessage)), 1);
			}finally{
				try{
				if(cliSession != null){
					cliSession.close();
				}
				}catch(Exception ex){
					OpManagerLogger.RBA_ERR.logException(ex, 1);
				}
			}
		}

		/**
		 * Get the login user home directory. 
		 * @param cliSession
		 * @return
		 * @throws Exception
		 */
		private String getUserDir(CLISession cliSession) throws Exception{

			String output = executeCommand(cliSession, "cd ~;pwd", false, false, null, 10000);
			OpManagerLogger.RBA_OUT.log("CreateProcess:: getUserDir: "+output, 4);
			return output;
		}

		/**
		 * Change to the working directory. An empty value or ${TempDir} means the temp directory(/tmp).
		 * @param cliSession
		 * @param workingDir
		 * @return
		 * @throws Exception
		 */
		private String getWorkingDir(CLISession cliSession, String workingDir) throws Exception{
			boolean isTempDir = false;
			if(workingDir.equals("") || workingDir.equals("${TempDir}")){
				workingDir = "/tmp";
				isTempDir = true;
			}
			else if(workingDir.startsWith("${UserHomeDir}")){
				//Get the user home dir path.
				String userDir = getUserDir(cliSession);
				workingDir = workingDir.replace("${UserHomeDir}", userDir);
			}
			String output = executeCommand(cliSession, "cd "+workingDir, false, false, null, 10000);
			OpManagerLogger.RBA_OUT.log("CreateProcess::getWorkingDir: "+output, 4);
			int errCode = Integer.valueOf(executeCommand(cliSession, "echo $?", false, false, null, 10000));
			if(errCode != 0){
				OpManagerLogger.RBA_OUT.log("CreateProcess::Change directory error code:"+errCode, 4);
				if(!isTempDir){
					throw new CreateProcessException(MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.dirchangefailed"),output));
				}else{
					//Use current directory as a working directory, if /tmp directory is not exists.
					workingDir = ".";
				}
			}
			return workingDir;
		}

		/**
		 * Set prompt to last login shell.
		 * @param cliSession
		 * @throws Exception
		 */
		private void setPrompt(CLISession cliSession) throws Exception{

			String prompt = "PS1='"+COMMAND_PROMPT+"'\r\n"+COMMAND_PROMPT;
			String output = executeCommand(cliSession, "PS1='"+COMMAND_PROMPT+"'", true, true, prompt, 10000);
			OpManagerLogger.RBA_OUT.log("CreateProcess::setPrompt Output: "+output, 4);
			cliSession.setCLIPrompt(COMMAND_PROMPT);
		}

		//Generic method to execute the command
		private String executeCommand(CLISession cliSession, String command, boolean isPromptEcho, boolean isCommandEcho, String prompt, int milliSeconds) throws Exception{

			try{
				return telnetHandler.executeCommand(cliSession, command, isPromptEcho, isCommandEcho, prompt, milliSeconds);
			}catch(Exception ex){
				OpManagerLogger.RBA_OUT.log("CreateProcess::Exception while executing the command: "+command, 4);
				throw new CreateProcessException(MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.commandexecfailed"),command));
			}
		}

		//Execute command and return the CLIMessage
		private CLIMessage executeCmd(CLISession cliSession, String command, boolean isPromptEcho, 
				boolean isCommandEcho, String prompt, int milliSeconds) throws Exception{
			try{
				return telnetHandler.executeCmd(cliSession, command, isPromptEcho, isCommandEcho, prompt, milliSeconds);
			}catch(Exception ex){
				OpManagerLogger.RBA_OUT.log("CreateProcess::Exception while executing the command: "+command, 4);
				throw new CreateProcessException(MessageFormat.format(NmsUtil.GetString("webclient.workflow.createprocess.commandexecfailed"),command));
			}
		}

		/**
		 * Returns a dedicated CLISession for the given host properties.
		 * @param hostProps
		 * @return
		 * @throws CreateProcessException
		 */
		private CLISession getDedicatedSession(Properties hostProps) throws CreateProcessException{

			CLISession cliSession = null;
			try{
				cliSession = telnetHandler.getDedicatedSession(hostProps);
				hostProps = null;
				return cliSession;
			}catch(Exception e){
				hostProps = null;
				if(e instanceof RuntimeException ){
					OpManagerLogger.RBA_ERR.logException(e, 1);
					throw new CreateProcessException(NmsUtil.GetString("webclient.general.unknownerror"),e);
				}
				throw new CreateProcessException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Process the input data and returns the commands from Database. 
	 * @param rbTask
	 * @param taskInput
	 * @param result
	 * @return
	 * @throws NoDataFoundException
	 * @throws DataAccessException
	 */
	String processInputData(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws NoDataFoundException, DataAccessException{

		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER){
			String processID = taskInput.trigger.alert.getUserProperty("processID");
			OpManagerLogger.RBA_OUT.log("CreateProcess::processID: "+processID, 4);
			if(processID != null){
				Criteria crit = new Criteria(new Column("ProcessDetails", "ID"), Long.valueOf(processID), QueryConstants.EQUAL);
				DataObject dataObj = DataAccess.get("ProcessDetails", crit);
				if(!dataObj.isEmpty()){
					Row processRow = dataObj.getRow("ProcessDetails");
					String processCmd = processRow.get("EXECUTABLEPATH").toString();
					if(processRow.get("MATCHARGS").toString().equals("true")){
						processCmd = processCmd +" "+ processRow.get("ARGUMENTS");		
					}
					return processCmd;
				}
			}
			throw new NoDataFoundException(NmsUtil.GetString("webclient.workflow.processtasks.getprocessdetailsfailed"));
		}
		throw new NoDataFoundException(MessageFormat.format(NmsUtil.GetString("webclient.workflow.processtasks.variablereplacefailed"), "${Alarm.ProcessName}"));
	}

	private boolean isSupported(String str){

		for(String type : deviceTypes){
			if(str.indexOf(type) != -1){
				return true;
			}
		}
		return false;
	}

	/**
	 *Private exception class
	 */
	private class CreateProcessException extends Exception{

		public CreateProcessException(String message, Throwable cause){
			super(message, cause);
		}

		public CreateProcessException(String message){
			super(message);
		}
	}
}
