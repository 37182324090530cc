/*
 * Runs the NCM runbook steps: backing up a device's configuration, running a template, running a
 * command and fetching a configuration diff. Each outcome is recorded as a task log on the shared
 * execution result. executeTask first fills the apiKey or userName instance field, then picks a
 * task class by the TASK_TYPE property and hands it a holder of the task, input and result. Each
 * task class builds a request JSON object and either sends it as text to apiCall when the plugin
 * flag is set, or calls APIUtil and ExecuteNCMWorkFlow directly, then maps the returned status
 * codes to localized log messages. Because those fields are shared, executeTask must set them
 * before a task class runs on the same instance.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookConstants;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.APIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.util.OpmVariables;

import java.text.MessageFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteNCMTasks extends AbstractExecution {
	/**
	 * Values of the TASK_TYPE definition property that executeTask switches on; any other number
	 * makes it return 0 without running a task.
	 */
	static final int NCM_BACKUP_CONFIG = 1;
	static final int NCM_EXECUTE_TEMPLATE = 2;
	static final int NCM_EXECUTE_COMMAND = 3;
	static final int NCM_GET_CONFIG_DIFF = 4;
	
	/**
	 * Error codes compared with, or written into, the status values of response objects; DEVICE_NA
	 * (3304) is also the placeholder status the template and diff tasks store under the device IP
	 * before calling the workflow.
	 */
	static final int DE_DOWN = 3301;
	static final int AUTHENTICATION_FAILURE = 3302;
	static final int INTERNAL_ERROR = 3303;
	static final int DEVICE_NA = 3304;
    static final int MISSING_ACTION = 3305;
    static final int MISSING_COMMAND = 3306;
    static final int MISSING_APIKEY = 3307;
    static final int MISSING_IPADDRESS = 3308;
    static final int MISSING_TEMPLATE_VARIABLES = 3309;
    static final int WRONG_TEMPLATE_NAME = 3310;

    static final int MISSING_TEMPLATE_NAME = 3311;
    static final int MISSING_SNMP_VERSION = 3312;
    static final int MISSING_SNMP_PORT = 3313;
    static final int MISSING_SNMP_READ_COMMUNITY = 3314;
    static final int MISSING_SNMP_WRITE_COMMUNITY = 3315;
    static final int MISSING_IP_HOST_RANGE = 3316;
    static final int DISCOVERY_ERROR = 3317;
    
    static final int CONFIGURATION_NA_FOR_DIFF = 3318;
    static final int CONFIGURATION_NA = 3319;
    static final int STARTUP_NA = 3320;
    static final int RUNNING_NA = 3321;
    
    static final int WRONG_ACTION = 3322;
    
    /**
     * Device statuses read from the response under the device IP key; the backup task treats both
     * 3350 (in progress) and 3352 (success) as success.
     */
    static final int BACKUP_INPROGRESS = 3350;
	static final int BACKUP_FAILURE = 3351;
	static final int BACKUP_SUCCESS = 3352;
	static final int BACKUP_INTERRUPTED = 3353;	
	static final int DEVICE_BUSY = 3354;
	static final int DEVICE_UNMANAGED = 3355;
	static final int DEVICE_NO_CREDENTIAL = 3356; 
	
	// true when the NCM plugin is installed
	boolean isNCMInstalled = false;
	// if plugin is installed then it will not be null.
	String apiKey = null;
	/**
	 * Name passed to the backup and template workflows when the plugin flag is off; executeTask
	 * copies it from the task input, or sets DeletedUser when the input carries none.
	 */
	String userName = null;
    /**
     * Prepares the shared apiKey or userName before dispatching. A failed lookup is only printed,
     * so the task still runs; when the plugin flag is set and no key was read, each task then logs
     * an internal error. The return value is whatever the chosen task's addLog returns. A missing
     * or non-numeric TASK_TYPE makes Integer.parseInt throw out of this method, because the switch
     * sits outside the try.
     */
    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
    	// One holder is built per call and passed to the chosen task, so the task reads the same
    	// task, input and result objects the caller supplied.
    	ExecuteNCMTask ncmTask = new ExecuteNCMTask(rbTask, taskInput, result);
    	try{
    		// if plugin is installed then get the apikey 
    		if(isNCMInstalled == true) { 
    			// Selects every column of the AddOnProps rows whose PROPERTY equals
    			// NCM_PLUGIN_API_KEY.
    			SelectQuery queryImpl = new SelectQueryImpl(new Table("AddOnProps"));
    			queryImpl.addSelectColumn(new Column("AddOnProps", "*"));
    			Criteria cri = new Criteria(new Column("AddOnProps", "PROPERTY"), "NCM_PLUGIN_API_KEY"
    					, QueryConstants.EQUAL);
    			queryImpl.setCriteria(cri);
    			DataObject dObj = DataAccess.get(queryImpl);
    			// When no row matches, apiKey keeps its previous value, which is null on a fresh
    			// instance.
    			if (dObj.containsTable("AddOnProps")) {
    				// If several rows match, only the first row's VALUE is used.
    				Row r = dObj.getFirstRow("AddOnProps");
    				apiKey = (String) r.get("VALUE");
    			}
    		}
    		else {		// plugin not installed, use the user who runs the task
    			if(taskInput.userName != null) {
    				userName = taskInput.userName;					
    			}
    			else {		// for any unknown reasons, if userName is still null, user deleted.
    				userName = "DeletedUser";
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
        // Each case builds a new task object; executeT wraps performTask so that an exception
        // becomes an error log instead of propagating.
        switch (Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"))) {
            case NCM_BACKUP_CONFIG:
               return new NCMBackupDevice().executeT(ncmTask);
               
            case NCM_EXECUTE_TEMPLATE:
                return new NCMExecuteTemplate().executeT(ncmTask);
                
            case NCM_EXECUTE_COMMAND:
                return new NCMExecuteCommand().executeT(ncmTask);
                
            case NCM_GET_CONFIG_DIFF:
                return new NCMGetConfigDiff().executeT(ncmTask);
            }

        return 0;
    }
    
    /**
     * Plugin API call used by the NCM tasks; no call is made here, so it returns null.
     */
    public String apiCall(String params) {
    	return null;
    }

    /**
     * Holder for the three per-run arguments, so each task class needs only one parameter; it
     * stores the references it is given.
     */
    class ExecuteNCMTask {
        RunBookTask rbTask;
        TaskInput taskInput;
        RBExecutionResult result;

        ExecuteNCMTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
            this.rbTask = rbTask;
            this.taskInput = taskInput;
            this.result = result;
        }
    }

    /**
     * Base for the task classes: each subclass puts its logic in performTask, and executeT
     * supplies the common failure handling.
     */
    abstract class DefaultExecNCMTask {
        /**
         * Any exception from performTask, including JSON parsing or missing-key errors, is logged
         * to the RBA error logger. It is then turned into the taskexecfailed message, formatted
         * with the input's moID and passed to addLog with the extra argument 1.
         */
        int executeT(ExecuteNCMTask ncmTask) {
            try {
                return performTask(ncmTask);
            } catch (Exception ex) {
            	OpManagerLogger.RBA_ERR.logException(ex, 1);
            	return ncmTask.result.addLog(ncmTask.rbTask, new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"), new Object[] {ncmTask.taskInput.moID})), 1);
            }
        }
        
        /**
         * Must return the value of result.addLog for the outcome; it may throw, and executeT then
         * logs the failure.
         */
        abstract int performTask(ExecuteNCMTask ncmTask) throws Exception;
    }
    
    /**
     * backupDevice - tries to backup the device using NCM Plugin for OpManager.
     * It will pass the parameters as JSON to NCM plugin.
     * Will handle the JSON response from the NCM and execute WorkFlow file for OpManager
     */
    class NCMBackupDevice extends DefaultExecNCMTask {
    	/**
    	 * Reads the outcome from a response object whose field, named by the device IP address,
    	 * holds a numeric status. For example, a value of 3352 under that key produces the
    	 * bkpSuccess log with CLEAR_STATUS.
    	 */
    	@Override
    	public int performTask(ExecuteNCMTask ncmTask) throws Exception {
    		JSONObject reqJSON = new JSONObject();
    		String resp= "";
    	    // One-element array holding the found resource ID, passed to backUpDevice together
    	    // with resId.
    	    Long[] resIDs = new Long[1];
            JSONObject resJSON= new JSONObject();
            String ipAddress = ncmTask.rbTask.devObj.getIpAddress();
    		
            // With the plugin flag set but no key read, no request is made; the log call passes 1
            // as an extra argument, as the generic failure path does.
            if(isNCMInstalled && apiKey == null) {
    			return ncmTask.result.addLog(ncmTask.rbTask,
                           new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.internalerror")), 1);
            }
            // WorkFlow execution
            try{
            // The put calls are wrapped, so a JSON failure is only printed and the request then
            // lacks the key; the branches below check for the key's presence.
            reqJSON.put("ACTION","BACKUP_DEVICE");
            reqJSON.put("IPADDRESS",ipAddress);
            }catch(Exception ex){ ex.printStackTrace();}

    		if(isNCMInstalled) {						// NCM plugin flow
    			reqJSON.put("API_KEY",apiKey);
    			String params = reqJSON.toString();
    			resp= apiCall(params);
                // The plugin's unreachable state is recognised only by this exact text; any other
                // text is parsed as JSON.
                if(resp.equals("Check if the NCM plugin is UP and try again.")) {
                	return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.ncmdown")));
                	
                }
                resJSON = new JSONObject(resp);
    		}
    		else {
    			// check if device is available
                  APIUtil apu= APIUtil.getInstance();
                  // A null result is treated as the device being absent and ends the task with the
                  // deviceNA log.
                  Long resId= apu.isIPAvailable(ipAddress);
                  if(resId != null) {
                	  resIDs[0]=resId;
                  }
    			if(reqJSON.has("IPADDRESS")){
    				if(resId == null){			// specifed device not present
    					return ncmTask.result.addLog(ncmTask.rbTask,
    							new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    				}
    				
    				// The workflow result is nested under response so that both flows share the
    				// parsing below.
    				JSONObject devDetails = ExecuteNCMWorkFlow.backUpDevice(ipAddress,resId,userName,null,resIDs);
    				resJSON.put("response",devDetails);
    			}
    			else if(!reqJSON.has("IPADDRESS")){
    				resJSON.put("response",MISSING_IPADDRESS);
    			}

    		}
    		// handle response
    		try{
    		// If response is not an object, the failure is printed and resJSON keeps the outer
    		// object, so the status lookup below reads the IP key from that object instead.
    		resJSON = resJSON.getJSONObject("response");
    		}catch(Exception ex){ ex.printStackTrace();}
    		// getInt throws when the IP key is absent or not numeric, and executeT turns that into
    		// the generic failure log.
    		int status = resJSON.getInt(ipAddress);
    		// An in-progress backup is logged with CLEAR_STATUS just like a finished one.
    		if((status==BACKUP_SUCCESS)||(status == BACKUP_INPROGRESS)) {		// Task successfully completed
    			return ncmTask.result.addLog(ncmTask.rbTask,
    					new TaskLog(RunBookConstants.CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.bkpSuccess")));
    		}
    		else {	
    			if(status == DEVICE_BUSY) {
    				return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.bkpTryLater")));
    			}	// Backup Failed for some reason
    			else if(status == DEVICE_NA){			// device not available hence error
    				return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    			}
        		else if(status == DEVICE_UNMANAGED){			// device is unmanaged hence error
        				return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.unmanagedDevice")));
        		}
    			else {
    			// Every other status, including BACKUP_FAILURE and BACKUP_INTERRUPTED, gets the
    			// bkpFailure message with the extra argument 1.
    			return ncmTask.result.addLog(ncmTask.rbTask,
    					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.bkpFailure")), 1);
    		}
    		}
    	}
    }

    /**
     * executeCommand - executes a command in the device using NCM Plugin for OpManager.
     * It will pass the parameters as JSON to NCM plugin.
     * Will handle the JSON response from the NCM and execute WorkFlow file for OpManager
     */
    class NCMExecuteCommand extends DefaultExecNCMTask {
    	/**
    	 * Sends a command to the device and logs the device output on success. When the response
    	 * holds no EXECUTION_RESULT, the status stored under the device IP picks the error message
    	 * instead.
    	 */
    	public int performTask(ExecuteNCMTask ncmTask) throws Exception {
    		String resp="";
    		JSONObject resJSON = new JSONObject();
    		if(isNCMInstalled && apiKey == null) {
    			return ncmTask.result.addLog(ncmTask.rbTask,
                           new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.internalerror")), 1);
            }
    		
    		JSONObject reqJSON = new JSONObject();
    		// get ip address and command to be executed
    		String ipAddress = ncmTask.rbTask.devObj.getIpAddress();
    		// The command comes from the task's showCommand property and may contain $
    		// placeholders that are filled from the alert below.
    		String command = ncmTask.rbTask.additionalProp.getProperty("showCommand");
    		
    		// If trigger alert occcurred,replace $ values from opmanager
    		if(ncmTask.taskInput.trigger.alert != null) {
    			OpmVariables opmVar = new OpmVariables(ncmTask.taskInput.trigger.alert.getProperties());
    			// The alert values are substituted into the command before it is sent.
    			command = opmVar.replaceOpmVariables(command);
    		}
    		
    		// WorkFlow execution
    		try{
    		reqJSON.put("ACTION","EXECUTE_COMMAND");
    		reqJSON.put("IPADDRESS",ipAddress);
    		reqJSON.put("COMMAND",command);
    		reqJSON.put("IS_FROM_OPM" , true);
    		}catch(Exception ex){ ex.printStackTrace();}

    		if(isNCMInstalled) {						// NCM plugin flow 
    			reqJSON.put("API_KEY",apiKey);
    			String params = reqJSON.toString();
    			resp= apiCall(params);
                if(resp.equals("Check if the NCM plugin is UP and try again.")) {
                	return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.ncmdown")));
                }
                
                resJSON = new JSONObject(resp);
    		}
    		else {
    			//  check if device is available
                  APIUtil apu= APIUtil.getInstance();
                  Long resId= apu.isIPAvailable(ipAddress);
    			// A null command leaves COMMAND out of the request, because org.json's put removes
    			// a key given a null value, so that case falls to MISSING_COMMAND.
    			if(reqJSON.has("IPADDRESS") && reqJSON.has("COMMAND")){
    				if(resId == null){			// specifed device not present
    					return ncmTask.result.addLog(ncmTask.rbTask,
    							new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    				}
    				
    				// The whole request, not just the command, is passed to the workflow together
    				// with the resource ID.
    				JSONObject devDetails = ExecuteNCMWorkFlow.executeCommand(reqJSON,resId);	
    				resJSON.put("response",devDetails);
    			}
    			else if(!reqJSON.has("IPADDRESS")){
    				resJSON.put("response",MISSING_IPADDRESS);
    			}
    			else if(!reqJSON.has("COMMAND")){
    				resJSON.put("response",MISSING_COMMAND);
    			}
    		}
    		
    		// handle response
    		resJSON = resJSON.getJSONObject("response");
    		
    		// Stays empty only if the try below fails, and every catch branch returns, so the
    		// success log never receives an empty message.
    		String response= "";
    		try{
    		// check whether the device response is present in the response or not.
    		// if not, error has occurred hence give the appropriate error message
    		String result = resJSON.getString("EXECUTION_RESULT");	// device response
    		// For example, output ok for the command show version logs the commResp text, a space,
    		// show version, the text " : " and then ok.
    		response = NmsUtil.GetString("webclient.workflow.ncm.commResp")+" "+command+" : "+result;

    		}catch(JSONException jEx){
    			// Statuses other than busy, unavailable or missing credentials are logged as a
    			// generic task failure.
    			int status = resJSON.getInt(ipAddress);
    			if(status == DEVICE_BUSY) {
    				return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.TryLater")));
    			}
    			else if(status == DEVICE_NA){			// device not available
    				return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    			}
        		else if(status == DEVICE_NO_CREDENTIAL){			// credentials to be supplied to run command
        			return ncmTask.result.addLog(ncmTask.rbTask,
       					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.supplyCredential")));
        		}
        		else {
        			// Uses the same taskexecfailed text as executeT, formatted with the input's
        			// moID, with the extra argument 1.
        			return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"), new Object[] {ncmTask.taskInput.moID})), 1);
        		}
    		}
    		// Success is logged with CLEAR_STATUS and no extra argument.
    		return ncmTask.result.addLog(ncmTask.rbTask,
					new TaskLog(RunBookConstants.CLEAR_STATUS, response));
    	}
    }

    /**
     * executeTemplate - executes the specified template in the device using NCM Plugin for OpManager.
     * It will pass the parameters as JSON to NCM plugin.
     * Will handle the JSON response from the NCM and execute WorkFlow file for OpManager
     */
    class NCMExecuteTemplate extends DefaultExecNCMTask {
    	/**
    	 * Runs a named template with its variable values and logs the device response together
    	 * with the operation status. When those fields are missing, the status under the device IP
    	 * picks an error message, and unmatched statuses log the response text itself.
    	 */
    	@Override
    	public int performTask(ExecuteNCMTask ncmTask) throws Exception {
    		JSONObject resJSON = new JSONObject();
    		String resp= "";
    		String statusStr="";
    		if(isNCMInstalled && apiKey == null) {
    			return ncmTask.result.addLog(ncmTask.rbTask,
                           new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.internalerror")), 1);
            }
        	
    		JSONObject reqJSON = new JSONObject();
    		String ipAddress = ncmTask.rbTask.devObj.getIpAddress();		// populate all the information
    		// templateName and TEMPLATE_VAR_VALUE come from the task's additional properties; a
    		// null template name leaves TEMPLATE_NAME out of the request.
    		String tempName= ncmTask.rbTask.additionalProp.getProperty("templateName");
    		String tempVariables= ncmTask.rbTask.additionalProp.getProperty("TEMPLATE_VAR_VALUE");
    		
    		try{
    		reqJSON.put("ACTION","EXECUTE_TEMPLATE");
    		reqJSON.put("IPADDRESS",ipAddress);
    		reqJSON.put("TEMPLATE_NAME",tempName);
    		if(tempVariables == null) {
    			reqJSON.put("TEMPLATE_VARIABLES","");
    		}
    		else {
    			reqJSON.put("TEMPLATE_VARIABLES",tempVariables);
    		}
    		
    		reqJSON.put("TEMPLATE_VARIABLES",tempVariables);
    		reqJSON.put("IS_FROM_OPM",true);
    		}catch(Exception ex){ ex.printStackTrace();}
    		
    		if(isNCMInstalled) {						// NCM plugin flow
    			reqJSON.put("API_KEY",apiKey);
    			String params = reqJSON.toString();
    			resp= apiCall(params);
    			// The unreachable-plugin text is matched exactly, including letter case; any other
    			// text is parsed as JSON.
    			if(resp.equals("Check if the NCM plugin is Up and try again.")) {
    				return ncmTask.result.addLog(ncmTask.rbTask,
    						new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.ncmdown")));
                }
    			resJSON = new JSONObject(resp);
    		}
    		else {
    			// The DEVICE_NA code, as text, is stored under the device IP as a placeholder
    			// status; the workflow call below replaces resJSON entirely.
    			statusStr = Integer.toString(DEVICE_NA);
    			// check if device is available
                  APIUtil apu= APIUtil.getInstance();
                  Long resId= apu.isIPAvailable(ipAddress);
    			if(reqJSON.has("IPADDRESS") && reqJSON.has("TEMPLATE_NAME")){
    				resJSON.put(ipAddress,statusStr);
    				if(resId == null){			// specifed device not present
    					return ncmTask.result.addLog(ncmTask.rbTask,
     							new TaskLog(RunBookConstants.ERROR_STATUS,  NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    				}
    				// The returned object becomes resJSON and is read below for a nested response
    				// object.
    				resJSON = ExecuteNCMWorkFlow.executeTemplate(reqJSON,resId,userName);
    			}
    			else if(!reqJSON.has("IPADDRESS")){
    				resJSON.put("response",MISSING_IPADDRESS);
    			}
    			else if(!reqJSON.has("TEMPLATE_NAME")){
    				resJSON.put("response",MISSING_TEMPLATE_NAME);
    			}
    		}
    		
    		// handle response
    		JSONObject res = resJSON.getJSONObject("response");
    		try {
    			// Both fields are cast to String, so a missing or non-string value also falls into
    			// the catch below.
    			String result = (String)res.get("DEVICE_RESPONSE");
    			String operationStatus = (String)res.get("OPERATION_STATUS");
        		// For example, a device response done with status Success logs done, a space, then
        		// the OpStatus text formatted with Success.
        		return ncmTask.result.addLog(ncmTask.rbTask,
    					new TaskLog(RunBookConstants.CLEAR_STATUS, result+" "+MessageFormat.format(NmsUtil.GetString("webclient.workflow.ncm.OpStatus"),new Object[] {operationStatus})));
    		}
    		catch(Exception ex) {
    			ex.printStackTrace();
    			// The raw response value is kept as the message for statuses not matched below.
    			String result = resJSON.getString("response");
    			// The status is read from the nested response object under the device IP key.
    			int status = res.getInt(ipAddress);
    			if(status == DEVICE_BUSY) {
        			return ncmTask.result.addLog(ncmTask.rbTask,
            					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.TryLater")));
        			}
        			else if(status == DEVICE_NA){			
        				return ncmTask.result.addLog(ncmTask.rbTask,
            					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
        			}
            		else if(status == DEVICE_NO_CREDENTIAL){			// credentials to be supplied to run command
            			return ncmTask.result.addLog(ncmTask.rbTask,
           					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.supplyCredential")));
            		}
            		else {
                		return ncmTask.result.addLog(ncmTask.rbTask,
                					new TaskLog(RunBookConstants.ERROR_STATUS, result));
            		}
    			}
    		}
    	}

    /**
     * getConfigDiff - get the diff between latest and n revisions from the NCM Plugin for OpManager.
     * It will pass the parameters as JSON to NCM plugin.
     * Will handle the JSON response from the NCM and execute WorkFlow file for OpManager
     */
    
    class NCMGetConfigDiff extends DefaultExecNCMTask {
    	/**
    	 * Fetches a configuration diff for the device, sized by noOfDiff, and logs the CONFIG_DIFF
    	 * text on success. Otherwise a numeric response value selects the error message, and the
    	 * response text is used as a fallback.
    	 */
    	@Override
    	public int performTask(ExecuteNCMTask ncmTask) throws Exception {
    	    JSONObject resJSON = new JSONObject();
    	    String statusStr = "";
    	    String resp="";
    		
    		if(isNCMInstalled && apiKey == null) {
    			return ncmTask.result.addLog(ncmTask.rbTask,
                           new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.internalerror")), 1);
            }
    		
    		// populate all the information
    		JSONObject reqJSON = new JSONObject();
    		String ipAddress = ncmTask.rbTask.devObj.getIpAddress();
    		// noOfDiff is sent unchanged as the RANGE text; a null value leaves RANGE out of the
    		// request.
    		String range = ncmTask.rbTask.additionalProp.getProperty("noOfDiff");
    		
    		//WorkFlow execution
    		try{
    		reqJSON.put("ACTION","GET_DIFF");
    		reqJSON.put("IPADDRESS",ipAddress);
    		reqJSON.put("RANGE",range);
    		reqJSON.put("IS_FROM_OPM",true);
    		}catch(Exception ex){ ex.printStackTrace();}

    		if(isNCMInstalled) {						// NCM plugin flow
    			reqJSON.put("API_KEY",apiKey);
    			String params = reqJSON.toString();
    			resp= apiCall(params);
                
                if(resp.equals("Check if the NCM plugin is UP and try again.")) {
                	return ncmTask.result.addLog(ncmTask.rbTask,
        					new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.ncmdown")));
                	
                }
                resJSON = new JSONObject(resp);
    		}
    		else {
    			//  check if device is available
                  APIUtil apu= APIUtil.getInstance();
                  Long resId= apu.isIPAvailable(ipAddress);
    			if(reqJSON.has("IPADDRESS")){
    				// As in the template task, DEVICE_NA is stored as text under the device IP
    				// before the workflow result replaces resJSON.
    				statusStr = Integer.toString(DEVICE_NA);
    				resJSON.put(ipAddress,statusStr);
    				if(resId == null){			// specifed device not present
    					return ncmTask.result.addLog(ncmTask.rbTask,
    							new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    				}
    				
    				resJSON = ExecuteNCMWorkFlow.getDiff(reqJSON,resId);
    			}
    			else if(!reqJSON.has("IPADDRESS")){
    				resJSON.put("response",MISSING_IPADDRESS);
    			}
    			else {
    				resJSON.put("response",WRONG_ACTION);
    			}
    		}
    		
    		// handle response
    		String respMsg ="";
    		try{
    		// resJSON is reassigned only if this step succeeds, so the catch reads response from
    		// whichever object resJSON holds when the exception is thrown.
    		resJSON = resJSON.getJSONObject("response");
    		respMsg = resJSON.getString("CONFIG_DIFF");
    		}catch(JSONException e){
    			// org.json's getInt also accepts numeric text, so a code sent as a string still
    			// matches; a non-numeric value throws out to executeT's generic failure log.
    			int status = resJSON.getInt("response");
    			if(status == DEVICE_NA){			// device not available ,error
    				return ncmTask.result.addLog(ncmTask.rbTask,
    						new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceNA")));
    			}
    			else if(status == CONFIGURATION_NA_FOR_DIFF) {
    				return ncmTask.result.addLog(ncmTask.rbTask,
    							new TaskLog(RunBookConstants.ERROR_STATUS, NmsUtil.GetString("webclient.workflow.ncm.deviceConfigNA")));
    			}
    			// Statuses other than the two above are logged with the response value itself as
    			// the message.
    			respMsg = resJSON.getString("response");
				return ncmTask.result.addLog(ncmTask.rbTask,
						new TaskLog(RunBookConstants.ERROR_STATUS, respMsg));
    		}
    		// On success, the diff text becomes the CLEAR_STATUS message.
    		return ncmTask.result.addLog(ncmTask.rbTask,
					new TaskLog(RunBookConstants.CLEAR_STATUS, respMsg));
    	}
    }

    /**
     * Hostname verifier that defers entirely to the current default verifier of
     * HttpsURLConnection, so it accepts exactly the hosts that verifier accepts.
     */
    class HostVerifier implements HostnameVerifier
    {
        public boolean verify(String strHostName, SSLSession sslSession){
            // delegate to the default hostname check
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(strHostName, sslSession);
        }

    }

}
