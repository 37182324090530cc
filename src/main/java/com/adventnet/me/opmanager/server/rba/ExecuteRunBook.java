/*
 * Runs one workflow against one device as a Callable task. call() first runs initialize(), which
 * resolves the device object from its MO ID when none is given, creates the RBExecutionResult
 * (which inserts the execution row), registers it in currentJobs and writes an audit entry. It
 * then runs execute(), which loads the device credentials, builds the RunBook, refuses devices
 * monitored by an agent and walks the task chain recursively. execute() uses the result that
 * initialize() creates, so they must run in that order, and execute() removes the job from
 * currentJobs in its finally block.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.me.opmanager.server.NoDataFoundException;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.rba.task.RBTaskDataSource;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ExecuteRunBook implements Callable<RBExecutionResult>{

	private TaskInput taskInput = null;
	private RBExecutionResult result = null;
	/**
	 * Shared by all instances and threads and keyed by execution ID; it holds each run from
	 * initialize() until execute() ends, whatever the outcome.
	 */
	public  static Map<Long,RBExecutionResult>  currentJobs = new ConcurrentHashMap();
	/**
	 * Set when the object is constructed, so it holds the login properties of the thread that
	 * creates the task, not of the thread that later runs call().
	 */
	Properties loginDetails =(Properties) APIThreadLocal.get(); 

	public ExecuteRunBook(TaskInput taskInput) {
		this.taskInput = taskInput;
	}

	public RBExecutionResult call() throws NoDataFoundException {
		initialize();
		return execute();
	}


	/**
	 * Returns the new execution ID, which is null when the execution row could not be inserted. An
	 * audit failure is only printed and never stops the run.
	 */
	public Long initialize() throws NoDataFoundException {
		Map operationsMap = OpManagerServerUtil.auditOperations;
		Properties auditProps = new Properties();
		RunBookUtil rbUtil = RunBookUtil.getInstance(); 
		// The device is looked up by MO ID only when the caller supplied none; any failure in the
		// lookup comes back as NoDataFoundException.
		if(taskInput.devObj == null){		
			Properties crit = new Properties();
			
			crit.setProperty("moID", taskInput.moID.toString());
			try {
				
				Vector moList= NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(crit);
				boolean externalMO=IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
				ManagedObject mo = NmsWrapperUtil.getTopoAPI().getByName(moList.get(0).toString());
				// In IT360 mode an external MO gets a new OpManagerObject that holds only the
				// topology object's name and properties, instead of a cast.
				if(externalMO) {
					OpManagerObject devObj =new OpManagerObject();
					devObj.setName(mo.getName());
					devObj.setProperties(mo.getProperties());
					taskInput.devObj =devObj;
				}else {
					taskInput.devObj = (OpManagerObject) mo;
				}
				if (moList.isEmpty() || taskInput.devObj == null) {
	                    throw new NoDataFoundException(MessageFormat.format(NmsUtil.GetString("Unable to fetch device details, result is empty!. MOID is {0}"),taskInput.moID));
	            }
			} catch (Exception e) {
				throw new NoDataFoundException(e);
			}	 
		}    
		result = new RBExecutionResult(taskInput);
		addToJobList();	
		try {
			
			Long wfID = taskInput.rbID.longValue();
			String wfName = rbUtil.getWfName(wfID);
			auditProps.put("OPERATIONID", operationsMap.get("webclient.workflow.executed") + "");
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.wfexecsucc"),wfName));
			auditProps.put("MOID",MODBUtil.getInstance().getMoID(taskInput.devObj.toString())+"");
			auditProps.put("LEVEL",3);
			// Without login details the run is audited as user "System" from the local host's
			// canonical name.
			if(loginDetails ==null) {
				auditProps.put("USERNAME","System");
				auditProps.put("CLIENTADDRESS",InetAddress.getLocalHost().getCanonicalHostName());
			}
			AuditUtil.getInstance().auditEntry(auditProps);
		} catch (Exception ee){
			ee.printStackTrace();
		} 
		return result.executionID;
	}

	public RBExecutionResult execute() throws NoDataFoundException{  
		String loginName = null;
		try {
			if(loginDetails != null) {
				loginName = loginDetails.getProperty("userName");
				taskInput.userName = loginName;
			}
			boolean externalMO= IT360Util.isIT360 && RunBookUtil.getInstance().isExternalMO(taskInput.moID.toString());
			// External MO details come as JSON. username and password are optional, but the other
			// keys are read with getString or getInt, which throw JSONException when a key is
			// missing, and that surfaces as NoDataFoundException.
			if(externalMO) {
				JSONObject deviceInfo = RunBookUtil.getInstance().getExternalMODetails(taskInput.moID+"", taskInput.devObj.getName());
				if(deviceInfo != null) {
					HRDetails hrDet = new HRDetails();			
					if(deviceInfo.has("username"))
						hrDet.setUserName(deviceInfo.getString("username"));
					if(deviceInfo.has("password"))
						hrDet.setPassWord(deviceInfo.getString("password"));				  
					hrDet.setAgentName(deviceInfo.getString("agentname"));
					hrDet.setType(deviceInfo.getString("type"));
					taskInput.hrDet=hrDet;
					String ipddress = deviceInfo.getString("ipaddress");
					String ipv6 = deviceInfo.getString("isipv6");
					if(ipddress != null) {
						taskInput.devObj.setIpAddress(ipddress);
						taskInput.devObj.setIsIpv6(Boolean.parseBoolean(ipv6));
					}
					taskInput.devObj.setState(deviceInfo.getInt("state"));
					taskInput.devObj.setType(deviceInfo.getString("type"));
					taskInput.devObj.setDnsName(deviceInfo.getString("dnsname"));
					taskInput.devObj.setUserProperty("vendorname", deviceInfo.getString("vendorname"));
				}
			  }else {
				taskInput.hrDet = HostResourceAPI.getInstance().getObject(taskInput.devObj.getName(), taskInput.devObj.getType());
			  }
			  RunBook rb = RunBook.constructRunBook(taskInput);
			  taskInput.setRunBook(rb);
			  RunBookTask mainTask = rb.mainTask;
			  // A workflow with no main task logs a warning, saves the logs at once and returns
			  // without running anything.
			  if(mainTask == null) {
				return result.addLogAndExit(new TaskLog(RBTaskDataSource.WARNING_STATUS, NmsUtil.GetString("This Workflow does not have any task associated with it.")));
			  }  
			  String checkAgent = checkForAgentDevice(rb.mainTask);
			  //return if any of the device is monitored by agent
			  if(checkAgent != null){
				// The message is a comma-separated code: "AgentBasedMonitoring", "$Agent", then
				// the device name.
				return result.addLogAndExit(new TaskLog(RBTaskDataSource.ERROR_STATUS, "AgentBasedMonitoring,"+"$Agent,"+checkAgent));
			  }
			  executeTask(rb.mainTask, taskInput, result);
			  return result.persistResult();
			}catch(NoDataFoundException nde) {
				throw nde;
			}catch(Exception e) {
				throw new NoDataFoundException(e);
			}finally { 
				removeFromJobList();
			}
		}
	
	  /**
	   * In Standard or Lite editions it returns at once, so no task runs and persistResult still
	   * records success.
	   */
	  private void executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception{  
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
		   	return ;
		}else {
			result.currentTask = rbTask;
			rbTask.definition.dataSource.processInput(rbTask, taskInput, result);
			// 0 continues, 1 aborts, 2 fails
			switch(rbTask.definition.dataSource.executeTask(rbTask, taskInput, result)) {
				case 0: 	if(rbTask.nextTask != null)  {
													executeTask(rbTask.nextTask, taskInput, result);
												}
												break;
				case 2: 	if(rbTask.failTask != null) {
													executeTask(rbTask.failTask, taskInput, result);
												}
												break;
				case 1: 		if(rbTask.abortTask != null) {
													executeTask(rbTask.abortTask, taskInput, result);
												} else if(rbTask.nextTask != null) {
													executeTask(rbTask.nextTask, taskInput, result);
												}
												break;
			}
		 }
		}

	/**
	 * Searches depth first through the next, abort and fail branches, in that order, and returns
	 * the name of the first device whose agent type is "MON-AGENT", or null. An exception is
	 * printed and whatever was found so far is returned.
	 */
	private String checkForAgentDevice(RunBookTask rbTask) throws Exception{
		String agentDevice=null;
		try{
		   String agentType=rbTask.devObj.getAgentType();
		   if(agentType!=null && agentType.equals("MON-AGENT")){
			   OpManagerLogger.RBA_OUT.log(MessageFormat.format("The task input {0} is not executed as the device {1} is monitored using Agent",taskInput,rbTask.devObj.getName()), 4);
			   return rbTask.devObj.getName();
		   }
		   if(rbTask.nextTask != null){  
			agentDevice = checkForAgentDevice(rbTask.nextTask);
		   }
		   if(rbTask.abortTask!=null && agentDevice==null){
			agentDevice = checkForAgentDevice(rbTask.abortTask);
		   }
		   if(rbTask.failTask!=null && agentDevice==null){
			agentDevice = checkForAgentDevice(rbTask.failTask);
		   }
	   }
	   catch(Exception e){
		   e.printStackTrace();
	   }
	 return agentDevice;
	}

	private void addToJobList() {
		currentJobs.put(result.executionID, result);
	}

	private void removeFromJobList() {
		currentJobs.remove(result.executionID);
	}
}
