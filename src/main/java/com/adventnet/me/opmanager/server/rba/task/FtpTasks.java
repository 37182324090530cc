/*
 * Runs run-book FTP tasks against a server. executeTask reads the numeric TASK_TYPE from the task
 * definition and passes an FtpTask bundle to a new instance of one of four DefaultExecFtpTask
 * subclasses. Each instance connects using the task's server, user and password properties, runs
 * its performTask, and closes the connection in a finally block, so each task uses its own
 * connection. Outcomes are recorded as TaskLog entries on the shared RBExecutionResult, and the
 * value addLog returns becomes the task's return value.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.appln.ftp.discovery.server.Ftp;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FtpTasks extends AbstractExecution{

	/**
	 * Codes matched against the TASK_TYPE property. There is no case for 2, so 2 and any other
	 * unmatched number fall to default and return 0 without opening a connection.
	 */
	final int FTP_DELETE_FILE = 1;
	final int FTP_MOVE_FILES = 3;
	final int FTP_RENAME_FILE = 4;
	final int FTP_UPLOAD_FILE = 5; 


	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		OpManagerLogger.RBA_OUT.log(MessageFormat.format("FtpTasks called for the task {0}, task input is {1}", rbTask, taskInput), 4);
		FtpTask fTask = new FtpTask(rbTask,taskInput,result);
		// Integer.parseInt throws NumberFormatException when the property is absent or not
		// numeric, and nothing in this method catches it.
		switch (Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"))){
		case FTP_DELETE_FILE : return new FtpDelete().executeT(fTask);
		case FTP_MOVE_FILES : return new FtpMove().executeT(fTask);
		case FTP_RENAME_FILE : return new FtpRename().executeT(fTask);
		case FTP_UPLOAD_FILE  : return new FtpUploadFile().executeT(fTask);
		default : return 0;			
		}
	}	

	/**
	 * Carries the three executeTask arguments together, so performTask needs only one parameter.
	 */
	class FtpTask {
		RunBookTask rbTask;
		TaskInput taskInput;
		RBExecutionResult result;

		FtpTask (RunBookTask rbTask, TaskInput taskInput ,RBExecutionResult result){
			this.rbTask = rbTask;
			this.taskInput = taskInput;
			this.result = result;
		}
	}

	/**
	 * ftpConnect sets the ftp and ftpServer fields, and performTask and getErrMessage read them
	 * later. Because each dispatch creates a fresh instance, this state is never shared between
	 * task runs.
	 */
	abstract class DefaultExecFtpTask{

		Ftp ftp = null;
		String ftpServer;

		/**
		 * The connection is opened before performTask runs. NoDataFoundException comes only from a
		 * failed connect and is logged with the server name and reason. Any other exception is
		 * logged to RBA_ERR and reported as a generic failure naming the moID. The finally block
		 * closes the connection on every path.
		 */
		int executeT(FtpTask fTask){
			try{			
				ftpConnect(fTask);
				return performTask(fTask);

			}
			catch(NoDataFoundException nde){
				return fTask.result.addLog(fTask.rbTask,
						new TaskLog(RunBookConstants.ERROR_STATUS,
								MessageFormat.format( 
										NmsUtil.GetString("webclient.ftp.connectfail"),ftpServer, nde.getMessage())), 1);
			}catch(Exception ex){
				OpManagerLogger.RBA_ERR.logException(ex, 1);
				return fTask.result.addLog(fTask.rbTask,
						new TaskLog(RunBookConstants.ERROR_STATUS,
								MessageFormat.format( 
										NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"), fTask.taskInput.moID)), 1);
			} finally {
				closeConnection();
			}
		}

		abstract int performTask(FtpTask fTask) throws Exception;

		/**
		 * The literal value "${DeviceName}" is replaced by the DNS name of the device the task
		 * runs for. A result of 0 means connected. Any other code becomes a NoDataFoundException
		 * carrying the text from getErrMessage, which executeT catches.
		 */
		private Ftp ftpConnect(FtpTask fTask) throws NoDataFoundException{
			ftp = new Ftp();
			ftpServer = fTask.rbTask.additionalProp.getProperty("ftpServer");
			ftpServer = ftpServer.equals("${DeviceName}") ? fTask.taskInput.devObj.getDnsName() : ftpServer;
			String ftpUserName = fTask.rbTask.additionalProp.getProperty("ftpUserName");
			String ftpPassword = fTask.rbTask.additionalProp.getProperty("ftpPassword");
			int res = ftp.ftpConnect(ftpServer, ftpUserName, ftpPassword, 10000);
			OpManagerLogger.RBA_OUT.log("Ftp Connection result - "+res, 4);
			if(res == 0) return ftp;
			else throw new NoDataFoundException(getErrMessage(res));
		}

		/**
		 * ftp is still null only if the Ftp constructor threw. Exceptions from close are
		 * swallowed, so they cannot replace the value already returned from executeT's try or
		 * catch.
		 */
		private void closeConnection(){
			if(ftp!=null)
				try {
					ftp.close();
				} catch (Exception e) {}
		}

		/**
		 * Each known connect result code selects a localized message. For -5 the Ftp object's own
		 * errorMessage is returned unchanged unless it contains "Connection refused". Unlisted
		 * codes get the generic unknown-error text.
		 */
		private String getErrMessage(int res){
			switch(res){
			case -4:	return NmsUtil.GetString("webclient.general.unknownhost");
			case -1: 	return NmsUtil.GetString("webclient.general.loginfail");
			case -3: 		return NmsUtil.GetString("webclient.general.timedout");
			case -5: if(ftp.errorMessage.contains("Connection refused")) {
													return NmsUtil.GetString("webclient.tasks.ftp.connectionrefused");
													} else return ftp.errorMessage ;
			default : 	return NmsUtil.GetString("webclient.ftp.unknownerror");
			}
		}

	}

	/**
	 * Writes the configured content to a local text file, then uploads it in ASCII mode into
	 * destFolder under the same name.
	 */
	class FtpUploadFile extends DefaultExecFtpTask {

		public int performTask(FtpTask fTask) throws Exception {

			OpManagerLogger.RBA_OUT.log("Inside FTP uploadFile", 4);

			String content = fTask.rbTask.additionalProp.getProperty("content");

			// When the content holds the ${Result} placeholder, logs gathered so far are persisted
			// and toWrite is reset before getLoggedDetails reads back this execution's entries for
			// the same moID and run book. The entries are then formatted into a text block that
			// replaces the placeholder.
			if(content.contains("${Result}")){
				fTask.result.persistLogs();
				fTask.result.toWrite = new WritableDataObject();
				List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(fTask.taskInput.moID, fTask.taskInput.rbID, fTask.result.executionID);
				StringBuffer strBuf = new StringBuffer();
				Map<String,String> map = null;
				Iterator<Map> ite = loggedDetails.iterator();
				while(ite.hasNext()){
					map = ite.next();
					long val = Long.parseLong(map.get("logSeverity"));
					// CLEAR_STATUS maps to Info and WARNING_STATUS to Warning. Any other severity
					// value is shown as Error.
					String logSeverity = val == RunBookConstants.CLEAR_STATUS ? "Info" : val == RunBookConstants.WARNING_STATUS ? "Warning" : "Error";
					strBuf.append("TaskName : ").append(map.get("taskName")).append("\n");
					strBuf.append("DeviceName : ").append(map.get("deviceName")).append("\n");
					strBuf.append("Severity : ").append(logSeverity).append("\n");
					strBuf.append("Executed At : ").append(map.get("logTime")).append("\n");
					strBuf.append("Message : ").append("\n");
					String logMessage = map.get("logMessage");
					// Each backslash is doubled, so a message containing C:\tmp is written as
					// C:\\tmp.
					logMessage = logMessage.contains("\\") ?  logMessage.replace("\\", "\\\\") : logMessage;
					strBuf.append(logMessage.trim());
					// Entries are separated by a blank line, with none after the last one.
					if(ite.hasNext()) strBuf.append("\n\n");
				}
				content = content.replace("${Result}", strBuf.toString().replace("\r", ""));
			}
			content = content.replace("\r", "\n");

			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMd_HH_mm_ss_SSS");

			// The name is the run book name, an underscore, the timestamp in pattern
			// MMMd_HH_mm_ss_SSS upper-cased, and .txt. The millisecond part keeps repeated runs
			// from reusing a name.
			String fileName = fTask.taskInput.getRunBook().getRBName()+"_"+dateFormat.format(new Date()).toUpperCase()+".txt";
			// This is a relative path, resolved against the process working directory. mkdirs
			// creates it along with any missing parents.
			File destDir = new File("temp/ftp");
			if(!destDir.exists()) destDir.mkdirs();
			File file = new File(destDir,fileName);			

			// The file is fully written and closed before putAsciiFile reads it.
			FileWriter fw = new FileWriter(file);
			fw.write(content);
			fw.flush();
			fw.close();

			String destFolder = fTask.rbTask.additionalProp.getProperty("destFolder");		            	            

			OpManagerLogger.RBA_OUT.log("destFolder : "+destFolder+" :: fileName : "+fileName, 4);

			// res starts at -1 so an IOException leaves it there. The catch also sets
			// errorMessage, which makes the first branch below report the failure.
			long res = -1;
			try {
				res = ftp.putAsciiFile(file.getPath(), destFolder+"/"+fileName, "\r\n");
			} catch (IOException ex) {
				OpManagerLogger.RBA_ERR.logException(ex, 1);
				ftp.errorMessage =  NmsUtil.GetString("webclient.ftp.exceedsstorallocation");
			}
			// A non-empty errorMessage is checked first, so it takes precedence over res. With no
			// error text, -1 means nothing was transferred. Anything else is logged as success
			// with status 0.
			if (!ftp.errorMessage.equals("")) {
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.ERROR_STATUS,
								MessageFormat.format(
										NmsUtil.GetString("Ftp file upload task failed. Ftp response - {0}"),
										ftp.errorMessage)), 1);
			}
			else if (res == -1) {
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.ERROR_STATUS,
								NmsUtil.GetString("webclient.ftp.nodata")), 1);
			} else {
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.CLEAR_STATUS,
								MessageFormat
								.format(NmsUtil.GetString("File named ''{0}'' has been created and uploaded to the destination directory ''{1}''."), fileName, destFolder)),
								0);
			}			

		}
	}

	/**
	 * Deletes the remote path given in fileName. A fileDelete result of 0 means success, and any
	 * other value is reported using the server's reply.
	 */
	class FtpDelete extends DefaultExecFtpTask {

		public int performTask(FtpTask fTask) throws Exception {
			String fileName = fTask.rbTask.additionalProp.getProperty("fileName");
			OpManagerLogger.RBA_OUT.log("Inside Ftp deleteFile - "+fileName, 4);
			if(ftp.fileDelete(fileName) == 0){
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(RunBookConstants.CLEAR_STATUS,
								NmsUtil.GetString("webclient.file.deletesuccess")));
			} else {
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.ERROR_STATUS,
								MessageFormat
								.format(NmsUtil
										.GetString("Unable to {0} the requested file named ''{1}''.\nFtp response - {2}"), "delete", fileName, getFtpErrMessage(ftp))), 1);
			}

		}		
	}

	/**
	 * A move is done as a rename into destFolder that keeps only the base name. For example,
	 * "/logs/a.txt" with "/archive" becomes "/archive/a.txt". A name without a slash is used
	 * whole.
	 */
	class FtpMove extends DefaultExecFtpTask {
		public int performTask(FtpTask fTask) throws Exception {

			String fileName = fTask.rbTask.additionalProp.getProperty("fileName");
			String destFolder = fTask.rbTask.additionalProp.getProperty("destFolder");

			OpManagerLogger.RBA_OUT.log("destFolder :  "+destFolder+" :: fileName : "+fileName, 4);

			int index = fileName.lastIndexOf('/');
			String fName = index!=-1 ? fileName.substring(index+1, fileName.length()) : fileName;

			if(ftp.fileRename(fileName, destFolder+"/"+fName) == 0){
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(RunBookConstants.CLEAR_STATUS,
								NmsUtil.GetString("webclient.file.movesuccess")));
			} else {
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.ERROR_STATUS,
								MessageFormat
								.format(NmsUtil
										.GetString("Unable to {0} the requested file named ''{1}''.\nFtp response - {2}"), "move", fileName, getFtpErrMessage(ftp))), 1);  
			}		

		}		
	}

	/**
	 * Keeps the directory part of the original path. For example, "/logs/a.txt" with newFileName
	 * "b.txt" becomes "/logs/b.txt". Without a slash, newFileName is used as given.
	 */
	class FtpRename extends DefaultExecFtpTask {

		public int performTask(FtpTask fTask) throws Exception {

			String fileName = fTask.rbTask.additionalProp.getProperty("fileName");
			String newFileName = fTask.rbTask.additionalProp.getProperty("newFileName");

			OpManagerLogger.RBA_OUT.log("fileName : "+fileName+" :: newFileName : "+newFileName, 4);

			int index = fileName.lastIndexOf('/');			
			String destFileName = index!=-1 ? fileName.substring(0, index+1)+newFileName : newFileName;

			if(ftp.fileRename(fileName, destFileName) == 0){
				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(RunBookConstants.CLEAR_STATUS,
								NmsUtil.GetString("webclient.file.renamesuccess")));
			} else {

				return fTask.result.addLog(
						fTask.rbTask,
						new TaskLog(
								RunBookConstants.ERROR_STATUS,
								MessageFormat
								.format(NmsUtil
										.GetString("Unable to {0} the requested file named ''{1}''.\nFtp response - {2}"), "rename", fileName, getFtpErrMessage(ftp))), 1);
			}
		}		
	}

	/**
	 * Turns the last server reply into display text. An empty or null reply falls back to
	 * getReplyMessage.
	 */
	public String getFtpErrMessage(Ftp ftp) {
		String errMessage = ftp.getReply();
		OpManagerLogger.RBA_OUT.log("Ftp Response Message - "+errMessage, 4);
		if(errMessage == null || errMessage.equals("")) return ftp.getReplyMessage() ; 
		else {
			// The reply is split at the first space into a code and a text. "452 Disk full" maps
			// to the localized insufficient-space text, while "550 No such file" has no mapping
			// and is kept whole.
			String[] split = errMessage.split(" ",2);
			if(split.length > 1) {

				try{
					String msg = getFtpMessage(Integer.parseInt(split[0]));
					errMessage = !msg.equals("") ? msg : errMessage;
				}catch(NumberFormatException e){}

			}
		}
		return errMessage;
	}

	/**
	 * Returns an empty string for any code not listed, and getFtpErrMessage reads that as "no
	 * mapping". Besides three-digit FTP reply codes, three five-digit values are also mapped.
	 */
	public String getFtpMessage(int errCode){
		String errMessage = "";
		switch (errCode){
		case 421 : errMessage =  NmsUtil.GetString("webclient.general.maxconnreached");
		break; 
		case 425 : errMessage = NmsUtil.GetString("webclient.general.openconnfail");
		break;
		case 450 : errMessage = NmsUtil.GetString("webclient.ftp.filenotavail");
		break;
		case 452 : errMessage = NmsUtil.GetString("webclient.ftp.insufficientspace");
		break;
		case 530 : errMessage = NmsUtil.GetString("webclient.general.userlimitreached");
		break;
		case 532 : errMessage = NmsUtil.GetString("webclient.ftp.nopermissionforloginuser");
		break;
		case 552 : errMessage = NmsUtil.GetString("webclient.ftp.exceedsstorallocation");
		break;
		case 553 : errMessage = NmsUtil.GetString("webclient.ftp.filenamenotallowed");
		break;
		case 10054 : errMessage = NmsUtil.GetString("webclient.general.connectclosed");
		break;
		case 10060 : errMessage = NmsUtil.GetString("webclient.general.connectrefused");
		break;
		case 10068 : errMessage = NmsUtil.GetString("webclient.general.toomanyusers");
		break;
		}
		return errMessage;
	}

}
