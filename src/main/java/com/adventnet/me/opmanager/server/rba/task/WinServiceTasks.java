/*
 * Runs Windows service checks and actions (test, start, stop, pause, resume, restart) as runbook
 * tasks and stores which services a task acts on. executeTask picks a handler by the task's
 * TASK_TYPE. The handler's updateArgs resolves the service list and builds the script arguments,
 * then the ServiceTest.vbs script runs on the device. processOutput then sorts the script's
 * per-service return codes into success and failure tables and writes one task log. The three
 * tables live in rbTask.additionalProp, so they are shared between these steps of a single run.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinServiceTasks extends AbstractExecution {
	
	/**
	 * TASK_TYPE codes: they are the keys of dataSrcMap, and updateArgs passes them to the script
	 * as the operation argument.
	 */
	public static final int TEST_SERVICE = 1;
	public static final int START_SERVICE = 2;
	public static final int STOP_SERVICE = 3;
	public static final int PAUSE_SERVICE= 4;
	public static final int RESUME_SERVICE = 5;
	public static final int RESTART_SERVICE = 6;
	/**
	 * Script name used both as the key in the command table handed to the script executer and to
	 * fetch that script's ProcessOutput from the returned table.
	 */
	static final String COMMAND = "ServiceTest.vbs";
	/**
	 * Sent to the script as sleepInt, and only for restart operations.
	 */
	private final int sleepInterval = 15000;
	WindowsScriptExecuter scriptExec = new WindowsScriptExecuter();
	/**
	 * Maps each TASK_TYPE code to its handler; filled once in the constructor and only read after
	 * that.
	 */
	Map<Integer, DefaultExecSvcTask> dataSrcMap = null;
	
	public WinServiceTasks(){
		dataSrcMap = new HashMap<Integer, DefaultExecSvcTask>();
		dataSrcMap.put(TEST_SERVICE, new TestService());
		// The second argument is the verb put into the failure message; the past-tense word for
		// the success message is chosen separately from script_task.
		dataSrcMap.put(START_SERVICE, new ServiceOperation(START_SERVICE, "start"));
		dataSrcMap.put(STOP_SERVICE, new ServiceOperation(STOP_SERVICE, "stop"));
		dataSrcMap.put(PAUSE_SERVICE, new ServiceOperation(PAUSE_SERVICE, "pause"));
		dataSrcMap.put(RESUME_SERVICE, new ServiceOperation(RESUME_SERVICE, "resume"));
		dataSrcMap.put(RESTART_SERVICE, new ServiceOperation(RESTART_SERVICE, "restart"));
	}
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
		OpManagerLogger.RBA_OUT.log(MessageFormat.format("WinServiceTasks called for the task {0}, task input is {1}", rbTask, taskInput), 4);
		// TASK_TYPE is a string property parsed into an Integer key; for example "2" selects the
		// ServiceOperation built for start.
		return dataSrcMap.get(new Integer(rbTask.definition.additionalProp.getProperty("TASK_TYPE"))).executeT(rbTask, taskInput, result);
	}
	
	@Override
	public void loadTask(DataObject rbDO, Map assocAttr) throws Exception {
		// Looks up the stored service association by associationID; when there is no row,
		// assocAttr is left unchanged.
		DataObject dataObj = DataAccess.get("RBTaskAssocNTServices", new Criteria(new Column("RBTaskAssocNTServices","ASSOCID"), assocAttr.get("associationID"), QueryConstants.EQUAL));		
		if(!dataObj.isEmpty()){			
			Row ntServiceRow = dataObj.getRow("RBTaskAssocNTServices");			
			assocAttr.put("serviceName", ntServiceRow.get("SERVICENAME"));
			assocAttr.put("displayName", ntServiceRow.get("DISPLAYNAME"));
		}
	}
	
	public void associateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception {
		
		Row rbTaskNTServicesRow = new Row("RBTaskAssocNTServices");
	    rbTaskNTServicesRow.set("ASSOCID", assocID);
	    // remove, not get: the service entries are taken out of assocAttr as they are written into
	    // the new row.
	    rbTaskNTServicesRow.set("SERVICENAME", assocAttr.remove("serviceName"));
	    rbTaskNTServicesRow.set("DISPLAYNAME", assocAttr.remove("displayName"));
	    
		rbDO.addRow(rbTaskNTServicesRow);
		
	}
	
	@Override
	public void updateTask(DataObject rbDO, Object assocID, Map assocAttr) throws Exception {
		// Updates the stored row straight through DataAccess rather than through rbDO, matching
		// rows on ASSOCID.
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("RBTaskAssocNTServices");			
		updateQuery.setCriteria(new Criteria(new Column("RBTaskAssocNTServices","ASSOCID"), assocID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("SERVICENAME", assocAttr.remove("serviceName"));
		updateQuery.setUpdateColumn("DISPLAYNAME", assocAttr.remove("displayName"));
		DataAccess.update(updateQuery);
	}
	
	class DefaultExecSvcTask
	{
		/**
		 * Stays TEST_SERVICE for TestService; ServiceOperation overwrites it with its own code,
		 * and it selects the log severity on error (2 for test, 1 otherwise).
		 */
		protected int script_task = TEST_SERVICE;
	 
		public int executeT(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
			try {           
				// The tables are replaced at the start of every run, so results from an earlier
				// run of the same task object are not carried over.
				rbTask.additionalProp.put("serviceHash",new Hashtable<>());
				rbTask.additionalProp.put("successHash",new Hashtable<>());
				rbTask.additionalProp.put("failureHash",new Hashtable());
				
				Hashtable commandHash = new Hashtable();
		        // The command table maps the script name to an empty argument vector; the real
		        // arguments travel in args.
		        commandHash.put(COMMAND,new Vector());
		        Hashtable args = new Hashtable();
		        
		        updateArgs(rbTask, taskInput, result, args);
		        OpManagerLogger.RBA_OUT.log("WinServiceTasks::args : "+args, 4);
		        String password  = rbTask.hrDet != null ? rbTask.hrDet.getPassWord() : null;
		        Hashtable outputHash = null;
				// With no host credentials, the literal no_login is passed as both user name and
				// password.
				if(rbTask.hrDet == null){
					outputHash = scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(), "/userName:no_login", "/password:no_login", commandHash,args);
				}else{
					outputHash = scriptExec.executeCommands("/deviceName:"+rbTask.devObj.getDnsName(), "/userName:"+rbTask.hrDet.getUserName(), "/password:"+password, commandHash,args);
				}	
				
				ProcessOutput outputObj = (ProcessOutput)outputHash.get(COMMAND);
				String errMsg = outputObj.getErrorMessage();
				// Any error message from the script becomes a NoDataFoundException, so it is
				// logged through the first catch as the task's error text.
				if(errMsg != null){
					throw new NoDataFoundException(errMsg);
				}
				Vector<String> outputVec = outputObj.getOutputData();
				OpManagerLogger.RBA_OUT.log("WinServiceTasks:: outputVec: "+outputVec, 4);
				
				return processOutput(rbTask, taskInput, result, outputVec);
				
			}
			catch(NoDataFoundException nde) { 
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, nde.getMessage()), script_task == TEST_SERVICE?2:1); 
			}
			catch(Exception ex) { 
			    OpManagerLogger.RBA_ERR.logException(ex, 1);
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.general.unknownerror")), script_task == TEST_SERVICE?2:1); 
			}
		}
		protected void updateArgs(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, Map args) throws Exception {
			
			// serviceHash maps the service name as the script will report it to its display name;
			// processOutput removes entries as results come back.
			Map serviceHash = (Map) rbTask.additionalProp.get("serviceHash");//will contain the orig service name to display name value
			Map failureHash = (Map) rbTask.additionalProp.get("failureHash");
			args.put("operation", String.valueOf(script_task));
			// Assumes the association row exists; getRow's result is used without a check.
			Row row =  DataAccess.get("RBTaskAssocNTServices", new Criteria(new Column("RBTaskAssocNTServices","ASSOCID"), rbTask.associationID, QueryConstants.EQUAL)).getRow("RBTaskAssocNTServices");
			String serviceName = row.get("SERVICENAME").toString();
			StringBuilder ntServices = new StringBuilder();
			OpManagerLogger.printLog(4, "WorkFlow Execution : WinServiceTasks::updateArgs - serviceName : "+serviceName);
			// The placeholder means "the services named by the triggering alarm", so the real
			// names come from the alarm and not from the stored row.
			if (serviceName.equals("${Alarm.ServiceName}")) {
				if (taskInput.trigger.type != TaskInput.ALARM_TRIGGER) 
					throw new NoDataFoundException(MessageFormat.format(NmsUtil.GetString("webclient.wf.servicetasks.replacefailed"), "${Alarm.ServiceName}"));
				// ntServices holds comma-separated numeric IDs from NTServicesDefinition, for
				// example "12,40".
				String services = (String) taskInput.trigger.alert.getUserProperty("ntServices");
				OpManagerLogger.printLog(4, "WorkFlow Execution : WinServiceTasks::updateArgs - services : "+services);
				if (services == null)
					throw new NoDataFoundException(NmsUtil.GetString("webclient.wf.servicetasks.replacefailed"));
				
				for (StringTokenizer st = new StringTokenizer(services, ","); st.hasMoreTokens();) {
					String ntServiceID = st.nextToken();
					long ntServID = -1; 
					try {
						ntServID = Long.parseLong(ntServiceID);
					} catch (NumberFormatException nfe) {
						OpManagerLogger.printLog(4, "WorkFlow Execution : WinServiceTasks::updateArgs - Invalid NTServID: "+ntServiceID+" | "+services);
						// A non-numeric ID ends the method at once, so args gets no ntServices
						// entry; any services resolved before it stay only in serviceHash.
						return;
					}
					
					String query = "Select * from NTServicesDefinition where ID=?";
					ResultSet rs = null;
					PreparedStatement ps = null;
					try {
						ps = ConnectionPool.getInstance().getPreparedStatement(query);
						ps.setLong(1, ntServID);
						rs = ps.executeQuery();
						if (rs.next()) {
							// Column 3 is read as the service name and column 2 as the display
							// name; in IT360 mode both are lowercased so they match the lowercased
							// lookup in processOutput.
							String tempServiceName = (!IT360Util.isIT360)?rs.getString(3):(rs.getString(3).toLowerCase());
							String displayName =(!IT360Util.isIT360)?rs.getString(2): (rs.getString(2).toLowerCase());
							serviceHash.put(tempServiceName, displayName );
							ntServices.append(tempServiceName).append(",");
								
						} else {
							// An unknown ID is recorded as a failure keyed by the raw ID, because
							// there is no display name for it.
							failureHash.put(ntServiceID, NmsUtil.GetString("webclient.wf.servicetasks.doesnotexists"));
						}
					} finally {
						try {
							if (rs != null)
								rs.close();
						} catch (Exception e) {}
						
						try {
							if (ps != null)
								ps.close();
						} catch (Exception e) {}
					}
					
					
				}
				
				// Each name is followed by a comma, so only the last one has to go; for example
				// "Spooler,W32Time," becomes "Spooler,W32Time".
				int sep = ntServices.lastIndexOf(",");
				if (sep != -1)
					ntServices = ntServices.delete(sep, sep+1);
			} else {
				// Only the map key is lowercased in IT360 mode; the name sent to the script in
				// ntServices keeps its stored case.
				String temp = (!IT360Util.isIT360)?((String) row.get("SERVICENAME")) : ((String) row.get("SERVICENAME")).toLowerCase();
				serviceHash.put(temp, (String) row.get("DISPLAYNAME"));
				ntServices.append(serviceName);	
			}
			OpManagerLogger.printLog(4, "WorkFlow Execution : WinServiceTasks::updateArgs - serviceHash : "+serviceHash);
			OpManagerLogger.printLog(4, "WorkFlow Execution : WinServiceTasks::updateArgs - ntServices : "+ntServices);
			args.put("ntServices", ntServices.toString());
 
		}
		
		protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> outputVec) throws NoDataFoundException {
			
			//order of output is all existing services followed by their return codes.
			Map successHash = (Map) rbTask.additionalProp.get("successHash");
			Map serviceHash = (Map) rbTask.additionalProp.get("serviceHash");
			Map failureHash = (Map) rbTask.additionalProp.get("failureHash");
			// When the reported count is 0, the loop is skipped and every entry left in
			// serviceHash becomes a "not exists" failure below.
			if (isAtleastOneServiceExists(outputVec)) {
				for (int i = 1; i < outputVec.size(); i++) {
					// For example "x:Spooler:Ret_Code:0 - Started" gives group 2 "Spooler", code 0
					// and message "Started". The first (.*) is greedy, so group 2 is the field
					// just before ":Ret_Code:".
					Matcher m = Pattern.compile("(.*):(.*):Ret_Code:([\\d]+) - (.*)").matcher(outputVec.get(i));
					if (m.find()) {
						// Both result tables are keyed by display name, taken by removing the
						// service from serviceHash; what is left afterward was not reported by the
						// script.
						String temp =(!IT360Util.isIT360)?(String) serviceHash.remove(m.group(2)):(String) serviceHash.remove(m.group(2).toLowerCase());
						if (Integer.parseInt(m.group(3)) == 0)
							successHash.put(temp, m.group(4));
						else
							failureHash.put(temp, m.group(4));
					} else {
						// Any line that does not match fails the whole task, and the full script
						// output is put in the message.
						throw new NoDataFoundException(NmsUtil.GetString("webclient.workflow.tasks.taskfailed") + "\n"+OpmCommonUtil.getInstance().getListAsString(outputVec));
					}
				}
			}
			
			Iterator<String> ite = serviceHash.keySet().iterator();
			while (ite.hasNext()) {
				// The iterator's remove empties serviceHash as it goes, so it is empty once
				// processOutput returns.
				failureHash.put(serviceHash.get(ite.next()), NmsUtil.GetString("webclient.wf.servicetasks.notexists"));
				ite.remove();
			}
			
			OpManagerLogger.RBA_OUT.log("WinServiceTasks::successHash: "+successHash, 4);
			OpManagerLogger.RBA_OUT.log("WinServiceTasks::failureHash: : "+failureHash, 4);
			
			// The subclasses ignore this return value and build their own log from the two tables.
			return 0;
		}
	}
	
	class TestService extends DefaultExecSvcTask {
		
		protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> outputVec) throws NoDataFoundException {
			// The base call fills successHash and failureHash, and can throw on a malformed output
			// line.
			super.processOutput(rbTask, taskInput, result, outputVec);
			
			Map successHash = (Map) rbTask.additionalProp.get("successHash");
			Map failureHash = (Map) rbTask.additionalProp.get("failureHash");
			
			StringBuilder logMessage = new StringBuilder();
			Iterator<String> ite = successHash.keySet().iterator();
			// Running services are joined with commas into a single message, for example
			// "Spooler,W32Time".
			if (ite.hasNext()) {
				StringBuilder tempStr = new StringBuilder(ite.next());
				while (ite.hasNext()) {
					tempStr.append(",").append(ite.next());
				}
				logMessage.append(MessageFormat.format(NmsUtil.GetString("webclient.wf.servicetasks.servicerunning"), tempStr));
			}
			
			ite = failureHash.keySet().iterator();
			if (ite.hasNext()) {	
				logMessage.append("\n\n").append(NmsUtil.GetString("webclient.wf.servicetasks.servicenotrunning")).append(" :\n");
				String displayName = ite.next();
				logMessage.append(displayName).append(" - ").append(failureHash.get(displayName));
				while (ite.hasNext()) {
					displayName = ite.next();
					logMessage.append("\n").append(displayName).append(" - ").append(failureHash.get(displayName));
				}
				// Any failure at all makes the whole test an error with severity 2, even if some
				// services are running.
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, logMessage.toString()), 2);
			} 
	 
			// With no failures the log gets clear status and severity 0. If both tables are empty
			// the message is empty too.
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, logMessage.toString()), 0);
		}
	}
	
	class ServiceOperation extends DefaultExecSvcTask {
		String action;
		ServiceOperation(int script_task, String action) {
			this.script_task = script_task;
			this.action = action;
		}
		 
		protected int processOutput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, List<String> outputVec) throws NoDataFoundException {
			super.processOutput(rbTask, taskInput, result, outputVec);
			
			Map successHash = (Map) rbTask.additionalProp.get("successHash");
			Map failureHash = (Map) rbTask.additionalProp.get("failureHash");
			
			StringBuilder logMessage = new StringBuilder();
			Iterator<String> ite = successHash.keySet().iterator();
			if (ite.hasNext()) {
				// Any code other than start, stop, pause or resume falls through to "restarted";
				// only RESTART_SERVICE reaches it from the constructor.
				String pastTense = script_task == START_SERVICE?"started":(
										script_task == STOP_SERVICE?"stopped":(
												script_task == PAUSE_SERVICE?"paused":(
														script_task == RESUME_SERVICE?"resumed":"restarted")));
				StringBuilder tempStr = new StringBuilder(ite.next());
				while (ite.hasNext()) {
					tempStr.append(",").append(ite.next());
				}
				logMessage.append(MessageFormat.format(NmsUtil.GetString("webclient.wf.servicetasks.success"), tempStr, pastTense));
			}
			
			ite = failureHash.keySet().iterator();
			if (ite.hasNext()) {	
				// action is the verb given to the constructor, for example "stop" in the failure
				// heading.
				logMessage.append("\n\n").append(MessageFormat.format(NmsUtil.GetString("webclient.wf.servicetasks.failed"), action)).append(" :\n");
				String displayName = ite.next();
				logMessage.append(displayName).append(" - ").append(failureHash.get(displayName));
				while (ite.hasNext()) {
					displayName = ite.next();
					logMessage.append("\n").append(displayName).append(" - ").append(failureHash.get(displayName));
				}
				// The handlers built in the constructor carry codes 2 to 6, so this always passes
				// severity 1.
				return result.addLog(rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, logMessage.toString()), script_task == TEST_SERVICE?2:1);
			} 
	 
			return result.addLog(rbTask, new TaskLog(RunBookConstants.CLEAR_STATUS, logMessage.toString()), 0);
		}
		
		protected void updateArgs(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result, Map args) throws Exception {
			super.updateArgs(rbTask, taskInput, result, args);
			// The pause value is added only for restart, after the base class has set operation
			// and ntServices.
			if (script_task == RESTART_SERVICE)
				args.put("sleepInt", String.valueOf(sleepInterval));
		}
	}
	
	// the first output line carries the number of services found, as "Service_Count:<n>"
	boolean isAtleastOneServiceExists(List<String> outputVec) throws  NoDataFoundException{
	
		String containsStr = null;
		// An empty list, or a first line without the prefix, is not treated as zero services; it
		// falls through to the exception below.
		if ((outputVec.size()) > 0 && (containsStr = outputVec.get(0)).startsWith("Service_Count:")) {
			// For example "Service_Count:2" gives 2, which is more than 0, so true. A non-numeric
			// count makes parseInt throw NumberFormatException instead.
			return (Integer.parseInt(containsStr.substring("Service_Count:".length())) > 0);
		}
		
		// Carries the whole output into the message so the error log shows what the script
		// returned.
		throw new NoDataFoundException(NmsUtil.GetString("webclient.workflow.tasks.taskfailed") + "\n"+OpmCommonUtil.getInstance().getListAsString(outputVec));
	}
	
	
	 
}
