/*
 * Runs folder and drive operations on a remote Windows device for run-book tasks and turns the
 * script's text output into a task log with a status. The constructor builds one handler per task
 * type. executeTask picks the handler from the numeric TASK_TYPE property and calls its executeT.
 * executeT builds the script arguments through updateArgs, runs the script with stored or
 * placeholder credentials, and passes the output lines to processOutput. The handlers read the
 * same line formats: a first line "Folder_Count:n" or "Drive_Space:x", then lines of the form ":
 * Ret Code:n - text". Output that does not fit these formats raises NoDataFoundException, which
 * executeT reports as an error.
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

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Folder tasks (check, size, copy, move, delete, compress, uncompress, rename, create, drive space)
 * run through the FolderTasks.vbs script on the target device. */

public class FolderTasks extends AbstractExecution{

	/**
	 * Task-type codes. They are matched against the TASK_TYPE property and are also sent to the
	 * script as the "operation" argument through script_task.
	 */
	public static final int CHECK_FOLDER = 1;
	public static final int GET_FOLDER_SIZE = 2;
	public static final int COPY_FOLDER = 3;
	public static final int MOVE_FOLDER = 4;
	public static final int DELETE_FOLDER = 5;
	public static final int COMPRESS_FOLDER = 6;
	public static final int UNCOMPRESS_FOLDER = 7;
	public static final int RENAME_FOLDER = 9;
	public static final int CHECK_DRIVE_SPACE = 11;
	public static final int CREATE_FOLDER = 12;

	/**
	 * Outcomes returned by eval. The configured "condition" and "driveSizeLimit" properties are
	 * compared against these same numbers, so the stored values must be 1, 2 or 3.
	 */
	private final int GREATER = 1;
	private final int LESSER = 2;
	private final int EQUALS = 3;

	/**
	 * Name under which the script is placed in the command hash and under which its ProcessOutput
	 * is read back.
	 */
	static final String COMMAND = "FolderTasks.vbs";

	/**
	 * Holds one handler instance per task type, built once. Handlers keep per-call values such as
	 * folderName and driveName in fields, so each handler holds the values from its most recent
	 * call.
	 */
	Map<Integer, DefaultExecFolderTask> dataSrcMap = null;

	public FolderTasks(){
		this.dataSrcMap = new HashMap<>();
		this.dataSrcMap.put(CHECK_FOLDER,new CheckFolder());
		this.dataSrcMap.put(GET_FOLDER_SIZE,new GetFolderSize());
		// Compress, uncompress, rename, copy and move share FolderWrite. They differ only in the
		// operation code, which also decides the destFolder argument, and in the success message.
		this.dataSrcMap.put(COMPRESS_FOLDER,new FolderWrite(COMPRESS_FOLDER,NmsUtil.GetString("webclient.folder.compresssuccess")));
		this.dataSrcMap.put(UNCOMPRESS_FOLDER,new FolderWrite(UNCOMPRESS_FOLDER,NmsUtil.GetString("webclient.folder.uncompresssuccess")));
		this.dataSrcMap.put(RENAME_FOLDER,new FolderWrite(RENAME_FOLDER,NmsUtil.GetString("webclient.folder.renamesuccess")));
		this.dataSrcMap.put(COPY_FOLDER,new FolderWrite(COPY_FOLDER,NmsUtil.GetString("webclient.folder.copysuccess")));
		this.dataSrcMap.put(MOVE_FOLDER,new FolderWrite(MOVE_FOLDER,NmsUtil.GetString("webclient.folder.movesuccess")));
		this.dataSrcMap.put(CREATE_FOLDER,new CreateDirectory(CREATE_FOLDER,NmsUtil.GetString("webclient.workflow.createfolder")));
		this.dataSrcMap.put(DELETE_FOLDER,new DeleteFolder());
		this.dataSrcMap.put(CHECK_DRIVE_SPACE,new CheckDriveSpace());
	}

	@Override
	public int executeTask(RunBookTask rbTask,TaskInput taskInput,RBExecutionResult result){
		OpManagerLogger.RBA_OUT.log(MessageFormat.format("FolderTasks called for the task {0}, task input is {1}",rbTask,taskInput), 4);

		// TASK_TYPE is read from the task definition's properties, not the task's own
		// additionalProp. Only the codes mapped in the constructor have a handler.
		int taskType = Integer.parseInt((rbTask.definition.additionalProp.getProperty("TASK_TYPE")));

		return this.dataSrcMap.get(taskType).executeT(rbTask,taskInput,result);

	}

	/**
	 * Base handler that defines the execution sequence. Each subclass constructor sets script_task
	 * and, for checks, isEvaluatorTask. That flag makes script errors and unparsed output pass
	 * result code 2 to addLog instead of 1.
	 */
	class DefaultExecFolderTask {

		protected int script_task;
		String folderName;
		boolean isEvaluatorTask = false;

		public int executeT(RunBookTask rbTask,TaskInput taskInput,RBExecutionResult result){

			Hashtable commandHash = new Hashtable();
			// The script's Vector argument list stays empty. All parameters travel in the args
			// Hashtable.
			commandHash.put(COMMAND , new Vector());
			Hashtable args = new Hashtable();
			// The operation code always goes first, and updateArgs adds the task-specific keys.
			// Hashtable.put throws NullPointerException on a null value, so each property read
			// there must be present.
			args.put("operation",String.valueOf(this.script_task));
			this.updateArgs(rbTask, args);

			OpManagerLogger.RBA_OUT.log("commandHash : "+commandHash, 4);
			OpManagerLogger.RBA_OUT.log("args : "+args, 4);

			Hashtable outputHash = null;
			WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();

			// With no host-resource credentials, "no_login" is sent as both the user name and the
			// password.
			if(rbTask.hrDet==null){
				outputHash =scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(),"/userName:"+ "no_login","/password:"+ "no_login", commandHash,args);
			}else {
				String password = rbTask.hrDet.getPassWord();
				outputHash =scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(),"/userName:"+ rbTask.hrDet.getUserName(),"/password:"+ password, commandHash,args);
			}

			OpManagerLogger.RBA_OUT.log("Script Output : "+outputHash,4);

			ProcessOutput outputObj = (ProcessOutput)outputHash.get(COMMAND);
			String errMsg = outputObj.getErrorMessage();

			// A script error message ends the call here with an error log, and no output lines are
			// parsed.
			if (errMsg !=null){
				return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,errMsg),(this.isEvaluatorTask?2:1));
			}

			Vector outputVec = (Vector)outputObj.getOutputData();

			try{
				return this.processOutput(rbTask,result,outputVec);
			}
			catch(NoDataFoundException nde){
				// If the exception has no message, the log shows the generic failure text followed
				// by the raw output lines.
				return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,nde.getMessage()!=null?nde.getMessage():(NmsUtil.GetString("webclient.workflow.tasks.taskfailed")+"\n"+OpmCommonUtil.getInstance().getListAsString(outputVec))),(this.isEvaluatorTask?2:1));
			}
		}

		protected void updateArgs(RunBookTask rbTask,Map args){
			// The assignment inside the put also caches folderName on the handler.
			args.put("folderName",(folderName = rbTask.additionalProp.getProperty("folderName")));
		}

		/**
		 * The default returns 0 without logging. Every handler registered in the constructor
		 * overrides it.
		 */
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{
			return 0;
		}

		/**
		 * For example, "Folder_Count:3" gives true and "Folder_Count:0" gives false. Empty output
		 * or any other first line throws NoDataFoundException. A non-numeric count throws
		 * NumberFormatException, which executeT does not catch.
		 */
		boolean isFolderExists(List<String> outputVec) throws NoDataFoundException{
			String containsStr = null;
			if(outputVec.size() > 0 && (containsStr = outputVec.get(0)).startsWith("Folder_Count:")){
				return Integer.parseInt(containsStr.substring("Folder_Count:".length())) > 0;
			}
			throw new NoDataFoundException();
		}

	}

	class CheckFolder extends DefaultExecFolderTask{

		CheckFolder(){
			this.script_task = CHECK_FOLDER;
			this.isEvaluatorTask = true;
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside CheckFolder",4);

			// A missing folder is a warning with result code 2. An existing folder is logged as
			// clear with addLog's default code.
			if(!isFolderExists(outputVec)){
				return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"),rbTask.additionalProp.getProperty("folderName"))),2);
			}
			return result.addLog(rbTask,new TaskLog(RunBookConstants.CLEAR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.exists"),rbTask.additionalProp.getProperty("folderName"))));
		}
	}

	class GetFolderSize extends DefaultExecFolderTask{

		GetFolderSize(){
			this.script_task = GET_FOLDER_SIZE;
			this.isEvaluatorTask = true;
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside GetFolderSize",4);

			if(!isFolderExists(outputVec)){
				return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"),rbTask.additionalProp.getProperty("folderName"))));
			}

			long folderSize = 0l;
			boolean isSuccess = false;

			// The second line is expected to look like "Folder_Size: Ret Code:0 - 12345". Code 0
			// takes the size from group 2. A non-zero code logs group 2 as the failure reason. Any
			// other shape leaves isSuccess false.
			if(outputVec.size() > 1 && outputVec.get(1).startsWith("Folder_Size:")){
				Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) != 0){
						return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"),m.group(2))),2);
					}
					else{
						folderSize = Long.parseLong(m.group(2));
						isSuccess = true;
					}
				}
			}
			if(!isSuccess){
				throw new NoDataFoundException();
			}

			String fSize = rbTask.additionalProp.getProperty("folderSize");

			// An empty threshold property means the task only reports the size, with no
			// comparison.
			if(fSize.equals("")){				
				return result.addLog(rbTask,new TaskLog(RunBookConstants.CLEAR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.sizeof"),rbTask.additionalProp.getProperty("folderName"), formatSize(folderSize))));
			}

			long thresholdValue = Long.parseLong(fSize);
			int condition = Integer.parseInt(rbTask.additionalProp.getProperty("condition"));

			// The status starts as error with code 2. It clears, with code 0, only when eval's
			// outcome equals the configured condition. For example, size 2048 with threshold 1024
			// gives GREATER: condition 1 gives Clear, and condition 2 stays Violated but still
			// uses the greater-than message.
			int status = RunBookConstants.ERROR_STATUS;
			int res = 2;

			String message = null;

			switch(eval(folderSize,thresholdValue)){
			case GREATER :{

				message = "webclient.folder.size.greaterthanthreshold";
				if (condition == GREATER)
				{
					status = RunBookConstants.CLEAR_STATUS;
					res = 0;
				}
			}
			break;
			case LESSER :{

				message = "webclient.folder.size.lessthanthreshold";
				if (condition == LESSER)
				{
					status = RunBookConstants.CLEAR_STATUS;
					res = 0;
				}
			}
			break;
			case EQUALS :{

				message = "webclient.folder.size.equaltothreshold";
				if (condition == EQUALS)
				{
					status = RunBookConstants.CLEAR_STATUS;
					res = 0;
				}
			}
			break;
			default:break;
			}
			String val1 = formatSize(folderSize);
			String val2 = formatSize(thresholdValue);

			// Different byte counts can format to the same text, such as 1030 and 1035 bytes,
			// which both become "1.01 KB". In that case the exact byte counts are appended so the
			// message shows the difference.
			if (val1.equals(val2)) {
				val1 = val1+" ("+folderSize+" bytes)";
				val2 = val2+" ("+thresholdValue+" bytes)";
			}

			// Message arguments: {0} is Clear or Violated, {1} is the folder name, {2} is the
			// measured size and {3} is the threshold.
			return result.addLog(rbTask,new TaskLog(status,MessageFormat.format(NmsUtil.GetString(message),(status==RunBookConstants.CLEAR_STATUS?"Clear":"Violated"),rbTask.additionalProp.getProperty("folderName"),val1,val2)),res);
		}
	}

	class DeleteFolder extends DefaultExecFolderTask{

		String success_message ;

		DeleteFolder(){
			this.script_task = DELETE_FOLDER;
			success_message = NmsUtil.GetString("webclient.folder.deletesuccess");
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside DeleteFolder",4);

			if(!isFolderExists(outputVec)){
				return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"),rbTask.additionalProp.getProperty("folderName"))));
			}

			// A count line with no Ret Code lines after it counts as unparsed output.
			if(outputVec.size() == 1){
				throw new NoDataFoundException();
			}

			Pattern pattern = Pattern.compile(": Ret Code:([\\d]+) - (.*)");
			boolean isFailed = false;
			Matcher m = null;
			// The buffer starts with a newline and a header line. The failure text from each
			// non-zero return code is appended below it.
			StringBuffer strBuf = new StringBuffer("\n");
			strBuf.append(NmsUtil.GetString("webclient.workflow.tasks.delfolderfail")).append("\n");

			// Every line after the first must match the Ret Code pattern. One line that does not
			// match aborts with NoDataFoundException, even if other lines succeeded. All non-zero
			// codes are collected into a single error log.
			for(int i = 1 ; i < outputVec.size() ; i++){
				m = pattern.matcher(outputVec.get(i));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) != 0){
						isFailed = true;
						strBuf.append(m.group(2)).append("\n");
					}
				}
				else{
					throw new NoDataFoundException();
				}
			}
			if(isFailed){
				// The collected buffer is used as the MessageFormat pattern, with the folder name
				// as argument {0}.
				return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,MessageFormat.format(strBuf.toString(),rbTask.additionalProp.getProperty("folderName"))),1);
			}
			return result.addLog(rbTask,new TaskLog(RunBookConstants.CLEAR_STATUS,success_message));
		}
	}

	class FolderWrite extends DefaultExecFolderTask{

		String success_message ;

		FolderWrite(int script_task,String success_message){
			this.script_task = script_task;
			this.success_message = success_message;
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside FolderWrite",4);

			if(!isFolderExists(outputVec)){
				return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.folder.notexists"),rbTask.additionalProp.getProperty("folderName"))));
			}

			// Only the second line is examined. Code 0 logs the handler's success message. Any
			// other code logs the reason as an error with code 1.
			if(outputVec.size() > 1){
				Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) == 0){
						return result.addLog(rbTask,new TaskLog(RunBookConstants.CLEAR_STATUS,success_message));
					}
					else{
						return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"),m.group(2))),1);
					}
				}
			}
			throw new NoDataFoundException();
		}

		@Override
		protected void updateArgs(RunBookTask rbTask,Map args){
			super.updateArgs(rbTask, args);
			// Copy and move send destFolder. Rename sends newFolderName under the same destFolder
			// key. Compress and uncompress send only folderName.
			if(this.script_task == COPY_FOLDER || this.script_task == MOVE_FOLDER){
				args.put("destFolder",rbTask.additionalProp.getProperty("destFolder"));
			}
			else if(this.script_task == RENAME_FOLDER){
				args.put("destFolder",rbTask.additionalProp.getProperty("newFolderName"));
			}
		}
	}
	class CreateDirectory extends DefaultExecFolderTask{

		String success_message ;

		CreateDirectory(int script_task,String success_message){
			this.script_task = script_task;
			this.success_message = success_message;
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside CreateDirectory",4);

			if(outputVec.size() > 0){
				// Here the check works the other way round: an existing folder is a warning,
				// because nothing was created. Otherwise the second line carries the Ret Code of
				// the create step.
				if(isFolderExists(outputVec)){
					return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.folderexist"),rbTask.additionalProp.getProperty("folderName"))));
				}
				Matcher m = Pattern.compile(": Ret Code:([\\d]+) - (.*)").matcher(outputVec.get(1));
				if(m.find()){
					if(Integer.parseInt(m.group(1)) == 0){
						return result.addLog(rbTask,new TaskLog(RunBookConstants.CLEAR_STATUS,success_message));
					}
					else{
						return result.addLog(rbTask,new TaskLog(RunBookConstants.ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskfailreason"),m.group(2))),1);
					}
				}
				throw new NoDataFoundException();
			}
			// Empty output also ends with the same "folder exists" warning.
			return result.addLog(rbTask,new TaskLog(RunBookConstants.WARNING_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.folderexist"),rbTask.additionalProp.getProperty("folderName"))));
		}
	}


	class CheckDriveSpace extends DefaultExecFolderTask{

		/**
		 * Set in updateArgs and kept for the messages, because processOutput does not receive the
		 * args.
		 */
		String driveName;

		CheckDriveSpace(){
			this.script_task = CHECK_DRIVE_SPACE;
			this.isEvaluatorTask = true;
		}

		@Override
		protected int processOutput(RunBookTask rbTask,RBExecutionResult result,List<String> outputVec) throws NoDataFoundException{

			OpManagerLogger.RBA_OUT.log("Inside CheckDriveSpace",4);

			String containsStr = null;

			// The first line is "Drive_Space:<bytes>". An empty value means the drive is not
			// ready, and "No_Drive" means the drive does not exist. Both are errors with code 2.
			if(outputVec.size() >= 1 && (containsStr = outputVec.get(0)).startsWith("Drive_Space:")){
				String freeSpace =  containsStr.substring("Drive_Space:".length());

				String message = null;
				int status;
				int res ;

				if(freeSpace.equals("")){
					status = RunBookConstants.ERROR_STATUS;
					res = 2;
					message = MessageFormat.format(NmsUtil.GetString("webclient.drive.getspacefail"),driveName) + NmsUtil.GetString("webclient.drive.notready");
				}
				else if(freeSpace.equals("No_Drive")){
					status = RunBookConstants.ERROR_STATUS;
					res = 2;
					message = MessageFormat.format(NmsUtil.GetString("webclient.drive.notexists"),driveName); 
				}
				else{

					long fSpace = Long.parseLong(freeSpace);
					long thresholdValue = Long.parseLong(rbTask.additionalProp.getProperty("driveSizeValue"));
					int condition = Integer.parseInt(rbTask.additionalProp.getProperty("driveSizeLimit"));

					OpManagerLogger.RBA_OUT.log("thresholdValue : "+thresholdValue, 4);
					OpManagerLogger.RBA_OUT.log("condition : "+condition, 4);


					// Unlike the folder-size check, a mismatch between outcome and condition here
					// is a warning, not an error.
					status = RunBookConstants.WARNING_STATUS;
					res = 2;

					switch(eval(fSpace,thresholdValue)){

					case GREATER : {
						message = "webclient.drive.freespace.greaterthanthreshold";
						if(condition == GREATER){
							status = RunBookConstants.CLEAR_STATUS;
							res = 0;
						}
					}
					break;
					case LESSER : {
						message = "webclient.drive.freespace.lessthanthreshold";
						if(condition == LESSER){
							status = RunBookConstants.CLEAR_STATUS;
							res = 0;
						}
					}
					break;
					case EQUALS : {
						message = "webclient.drive.freespace.equaltothreshold";
						if(condition == EQUALS){
							status = RunBookConstants.CLEAR_STATUS;
							res = 0;
						}
					}
					break;
					default:break;
					}
					String val1 = formatSize(fSpace);
					String val2 = formatSize(thresholdValue);
					if (val1.equals(val2)) {
						val1 = val1+" ("+fSpace+" bytes)";
						val2 = val2+" ("+thresholdValue+" bytes)";
					}

					// Same four message arguments as the folder-size check, with the drive name in
					// place of the folder name.
					message = MessageFormat.format(NmsUtil.GetString(message),(status==RunBookConstants.CLEAR_STATUS?"Clear":"Violated"),driveName,val1,val2);
				}
				return result.addLog(rbTask, new TaskLog(status,message), res);
			}

			throw new NoDataFoundException();
		}

		@Override
		protected void updateArgs(RunBookTask rbTask,Map args){
			driveName = rbTask.additionalProp.getProperty("driveName");
			// Backslashes are removed before sending, so "C:\" becomes "C:". The original value is
			// kept for the messages.
			args.put("driveName",driveName.replace("\\",""));
		}
	}

	/**
	 * Divides by 1024 until the value drops below 1, then formats the previous value with that
	 * step's unit, using US grouping and at most two fraction digits. For example, 500 gives "500
	 * bytes", and 1536 becomes 1.5 and then about 0.0015, giving "1.5 KB". Values of 1024 GB or
	 * more leave the loop and are returned as a plain float in GB, so 2048 GB gives "2048.0 GB".
	 */
	String formatSize(long fileSize) {
		String units[] = new String[] {" bytes", " KB", " MB", " GB"};
		float toWork = 0;
		float formatSize = (new Long(fileSize)).floatValue();
		NumberFormat num_format = NumberFormat.getInstance(Locale.US);
		num_format.setMaximumFractionDigits(2);

		for (int i=0; i<units.length; i++) {
			toWork = formatSize;
			formatSize = formatSize/1024f;
			if (formatSize < 1) {
				String value = num_format.format(toWork) + units[i];
				return value;
			}
		}
		return toWork + units[units.length -1];
	}

	int eval(long folderSize,long thresholdValue){
		// Equal values give EQUALS. Both size checks use this for folder sizes and drive free
		// space.
		return folderSize > thresholdValue?GREATER:folderSize < thresholdValue?LESSER:EQUALS;
	}
}
