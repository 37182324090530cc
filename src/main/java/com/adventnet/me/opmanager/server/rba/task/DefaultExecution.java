/*
 * Runs the built-in workflow task types and logs each outcome into the shared RBExecutionResult.
 * processInput rewrites URL placeholders for alarm-triggered URL tasks, then executeTask parses
 * TASK_TYPE from the task definition and routes to one handler per type: nested workflow,
 * service-desk tickets, mail, SMS, popup, URL check, HTTP post, Slack, ServiceNow and Jira. Most
 * handlers read settings from rbTask.additionalProp, substitute alarm variables when the trigger
 * is an alarm, and can expand ${Result} into the logs stored so far for this execution. The HTML
 * mail path shares state through public template fields: formatWorkflowResultToHtml fills them and
 * sendEmail reads them afterward, so that call order matters on one instance.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.OPMSMSManager;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.rba.ExecuteRunBook;
import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.RunBookUtil;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPV3APIHandler;
import com.adventnet.me.opmanager.service.tpiservice.constants.SDPConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPODTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SlackTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.jira.JiraIssue;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPV3Request;
import com.adventnet.me.opmanager.service.tpiservice.model.sdpod.SDPODRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.servicenow.ServiceNowRequest;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessage;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessageAttachment;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessageAttachmentField;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackUser;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.SDPDao;
import com.adventnet.me.opmanager.urlmonitor.UrlDataHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Task type codes below are matched against the parsed TASK_TYPE property; codes with no case in
 * executeTask fall to its default branch, which logs success without doing any work.
 */
public class DefaultExecution extends AbstractExecution 
{
	/**
	 * Handled codes are 2 to 11, 16 and 18; a value such as 1, 12 to 15 or 17 reaches the default
	 * case.
	 */
	private final int execute_workflow 	 = 2;
	private final int log_ticket   		 = 3;
	private final int send_mail          = 4;
	private final int send_sms           = 5;
	private final int popup_message      = 6;           
	private final int check_url          = 7;
	private final int http_post_data     = 8;
	private final int log_tickte_remedy  = 9;
	private final int slack_message      = 10;
	private final int log_servicenow_ticket = 11;
	private final int log_sdpod_ticket   = 16;
	private final int log_ticket_jira = 18;
	
	
	/**
	 * Template fragments cut from the workflow mail HTML by formatWorkflowResultToHtml; they stay
	 * null until that method runs on this instance and are overwritten by each later call, so
	 * sendEmail uses whatever the most recent call produced.
	 */
	public String endcontent=null;
    /**
     * Holds the whole template text loaded by sendEmail, which keeps only the part before the
     * MailContent marker.
     */
    public String tempHtmlMessage=null;
	/**
	 * The next three fields are per-row fragments picked by log severity in sendEmail: Info rows
	 * use strclear, Warning rows strwarning and Error rows strerror, each carrying ~string...~
	 * placeholders that sendEmail fills per row.
	 */
	public String strclear = null;
	public String strwarning = null;
	public String strerror = null;
	/**
	 * Header and footer fragments wrap the accumulated HTML rows; sendEmail starts its row string
	 * with the header and appends the footer after the loop.
	 */
	public String logsTableHeader=null;
	public String logsTableFooter=null;

    /**
     * For alert-triggered URL and HTTP post tasks, replaces ${Alarm.URLAddress}
     * in the task properties with the alarm's URL address.
     */
	@Override
	public void processInput(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		// The superclass step runs first, so the placeholder scan below works on the task
		// properties as that step leaves them.
		super.processInput(rbTask, taskInput, result);
		// Substitution happens only for alarm triggers; for other triggers any ${Alarm.URLAddress}
		// text stays as written.
		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
			// TASK_TYPE comes from the definition, not the task instance; a missing or non-numeric
			// value makes Integer.parseInt throw NumberFormatException out of processInput.
			int taskType = Integer.parseInt(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
			if(taskType == http_post_data || taskType == check_url)
			{
				// Each property is read and written back whether or not it changed; setProperty on
				// keys that already exist adds no new entries during the enumeration.
				Enumeration enu = rbTask.additionalProp.propertyNames();
				while (enu.hasMoreElements()) {
					String propName = (String) enu.nextElement();
					String propVal = rbTask.additionalProp.getProperty(propName);
					if (propVal.indexOf("${Alarm.URLAddress}") != -1) 
					{
						String urlAddress = taskInput.trigger.alert.getUserProperty("URLAddress");
						propVal = propVal.replace("${Alarm.URLAddress}", urlAddress);
					}
					rbTask.additionalProp.setProperty(propName, propVal);
				}
			}
		}
	}
	
	/**
     * Dispatches the task to its handler based on TASK_TYPE.
     */
	@Override
	public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result)
	{
		OpManagerLogger.RBA_OUT.log("DefaultExecution:: executeTask called for the task "+rbTask+", task input is "+taskInput,4);
		try
		{
			// Any Exception from parsing TASK_TYPE or thrown by a handler is caught below and
			// turned into a failure log, so no Exception leaves executeTask.
			int taskType = Integer.parseInt(rbTask.definition.additionalProp.getProperty ("TASK_TYPE"));
			switch(taskType)
            {
			case execute_workflow : 
									return executeWorkflow (rbTask, taskInput, result);
			case log_ticket       : 
									return logTicket(rbTask, taskInput, result);
			case log_sdpod_ticket : 							
									return logSDPOnDemandTicket(rbTask, taskInput, result); 		 		
			case send_mail 	      :
									return sendEmail(rbTask, taskInput, result);
			case send_sms         :
									return sendSMS(rbTask, taskInput, result);
			case popup_message    :
									return sendPopupMessage(rbTask, taskInput, result);
			case check_url        :
									return checkURL(rbTask, taskInput, result);
			case http_post_data   :
									return postData(rbTask, taskInput, result);
			case log_tickte_remedy:
									return logTicketToRemedy(rbTask, taskInput, result);
			case slack_message 	  :
									return slackMessage(rbTask, taskInput, result);
			case log_servicenow_ticket:
									 return logServiceNowTicket(rbTask, taskInput, result);
			case log_ticket_jira   :
									 return jiraIssue(rbTask, taskInput, result);
			// Codes without a handler are recorded as a successful execution even though nothing
			// was run.
			default               :
									return result.addLog(rbTask,new TaskLog(CLEAR_STATUS,NmsUtil.GetString("webclient.workflow.tasks.taskexecsucc")));
			}
		}
		catch(Exception ex)
		{
			OpManagerLogger.RBA_ERR.logException(ex,1);
			// This failure call passes a third argument of 1 to addLog; the handlers below pass 0,
			// 1 or 2 in that position, and its effect lies in RBExecutionResult.
			return result.addLog (rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed")),1);
		}
	}
	
	public int slackMessage(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception	
	{
		OpManagerLogger.RBA_OUT.log("Slack Message task from Workflow:: task name: " + rbTask.name, 4);
				try
				{
	           // A missing slackMessageTitle or slackSendType leads to a NullPointerException
	           // further down, which the generic Exception handler at the end turns into a failure
	           // log.
	           String channelID = rbTask.additionalProp.getProperty("slackChannelID");
	           String userID = rbTask.additionalProp.getProperty("slackUserID");
	           String sendType = rbTask.additionalProp.getProperty("slackSendType");
	           String message = rbTask.additionalProp.getProperty("slackMessage");
	           String title = rbTask.additionalProp.getProperty("slackMessageTitle");
	           // Alarm variables are substituted in title and message before the workflow and
	           // device placeholders, which are applied for every trigger type.
	           if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
	        	{
	        		title = taskInput.trigger.opmVar.replaceOpmVariables(title);
	        		message = taskInput.trigger.opmVar.replaceOpmVariables(message);
	        	}
				  
	           String executionLogFlag = rbTask.additionalProp.getProperty("executionLogFlag");
	           // Example: a title 'Run ${WorkflowName} on ${DeviceName}' for workflow 'Backup' on
	           // device 'host1' becomes 'Run Backup on host1'.
	           title = title.replaceAll("\\$\\{WorkflowName}", rbTask.definition.name);
	           title = title.replaceAll("\\$\\{DeviceName}", rbTask.devObj.getDnsName()); 
	           // The first attachment carries the user's title and message; log attachments, if
	           // enabled, follow it in the order getLoggedDetails returns them.
	           TPIModelList<SlackMessageAttachment> messageAttachments = new TPIModelList<SlackMessageAttachment>();
	           SlackMessageAttachment mainMessage = new SlackMessageAttachment(title);
	           mainMessage.setText(message);
	           mainMessage.setColor("#5BA8F5");
	           messageAttachments.add(mainMessage);
	           
	           // Only the exact string true enables log attachments; values such as TRUE or yes
	           // leave them out.
	           if(executionLogFlag != null && executionLogFlag.equals("true"))
	           {
	        	   // Pending logs are persisted first so the query by moID, rbID and executionID
	        	   // can include them, then result.toWrite starts over as an empty
	        	   // WritableDataObject; the ticket and mail handlers below repeat this sequence.
	        	   result.persistLogs();
	        	   result.toWrite = new WritableDataObject();
	        	   List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
	        	   StringBuilder messageBuilder = new StringBuilder();
	        	   
	        	   for (Map<String, String> map : loggedDetails)
	        	   {
	        		 // The stored severity is parsed as an int; values 1 to 7 select a fixed
	        		 // colour and any other value leaves the colour empty.
	        		 Integer val = Integer.parseInt(map.get("logSeverity"));
	        		 String color = "";
	        	       switch(val)
	        	       {
	        	       case 1: 
					    	  color="#fa5b5a"; break;
	        	       case 2: 
					    	  color="#faad5a"; break;
	        	       case 3: 
					    	  color="#e8de65"; break;
	        	       case 4: 
   					    	  color="#ac4cab"; break;
	        	       case 5: 
					    	  color="#46bb7d"; break;
	        	       case 6:
	        	    	  color="#7f7f7f"; break;
	        	       case 7:
	        	    	  color="#7f7f7f"; break;
	        	       }
	        		   
	        		   // The label compares the same value with CLEAR_STATUS and WARNING_STATUS;
	        		   // every other value, including ones that got a colour above, is labelled
	        		   // Error.
	        		   String logSeverity = (val == CLEAR_STATUS)? "Info": (val == WARNING_STATUS)? "Warning" : "Error";
	        		   SlackMessageAttachment slackMessageAttachment = new SlackMessageAttachment(map.get("taskName"));
	        		   slackMessageAttachment.setColor(color);
	        		   slackMessageAttachment.setText(map.get("logMessage"));
	        		   slackMessageAttachment.setFooter(map.get("logTime"));
	        		   TPIModelList<SlackMessageAttachmentField> fieldList = new TPIModelList<SlackMessageAttachmentField>();
	        		   // Both fields are built with true as the third argument, side by side in
	        		   // each log attachment.
	        		   SlackMessageAttachmentField deviceName = new SlackMessageAttachmentField("Device Name", map.get("deviceName"), true);
	        		   SlackMessageAttachmentField severity = new SlackMessageAttachmentField("Severity", logSeverity, true);
	        		   fieldList.add(deviceName);
	        		   fieldList.add(severity);
	        		   slackMessageAttachment.setFields(fieldList);
	        		   messageAttachments.add(slackMessageAttachment);
	        		   
	        	   }     
	        	   
	           }
					// sendType channel posts straight to slackChannelID; user first opens a direct
					// channel for slackUserID through SlackTPIHandler; any other value leaves the
					// channel null and it is passed to SlackMessage unchanged.
					SlackChannel slackChannel = null;
					if(sendType.equalsIgnoreCase("channel")){
						slackChannel = new SlackChannel();
						slackChannel.setId(channelID);
					}
					else if(sendType.equalsIgnoreCase("user")) {
							SlackUser user = new SlackUser();
							user.setId(userID);
							slackChannel = SlackTPIHandler.getInstance().openMessageChannel(user);
					}
					SlackMessage slackMessage = new SlackMessage(slackChannel, messageAttachments);
					SlackTPIHandler.getInstance().sendSlackMessage(slackMessage);
					return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.taskexecsucc")));
				}
				catch(TPIException tpiex)
				{
						// Error code 5404 raises a UI alert through SlackTPIHandler and logs the
						// generic failure text; other TPI errors log their message, plus ' :: '
						// and the error identifier when present, followed by that text, for
						// example 'x :: y' then the failure string.
						if(tpiex.getErrorCode()==5404){
							SlackTPIHandler.getInstance().sendSlackUIAlert();
							return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed")), 2);
						}
					String message= tpiex.getMessage();
					if(tpiex.getErrorIdentifier()!=null)
						message = message+" :: "+tpiex.getErrorIdentifier();
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS, message+NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed")), 2);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					// The failure text is formatted with taskInput.moID as its {0} argument.
					return result.addLog(rbTask, new TaskLog(ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"),taskInput.moID)), 2);
				}
	}
	
	public int postData(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		 // The HTTP request happens here; the postData property is not passed to getURLResponse
		 // and is used only as the text of the log entry.
		 Properties resProp = getURLResponse(rbTask);
		 OpManagerLogger.RBA_OUT.log("resProp : " +resProp,4);
		 String postData = rbTask.additionalProp.getProperty("postData");
		 if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		 {
			 // Alarm variables are applied before ${URLAddress} and ${Result}, so those two
			 // placeholders are filled for any trigger type.
			 postData = taskInput.trigger.opmVar.replaceOpmVariables(postData);
		 }
		 postData = postData.replace("${URLAddress}", rbTask.additionalProp.getProperty("urlAddress"));
		 String errMessage = resProp.getProperty("errormsg");
		 String response;
		 // ${Result} takes the response body, or the error message when no response is present;
		 // the value is URL-encoded, substituted, then the whole text is URL-decoded, so 'a b'
		 // becomes 'a+b' and back to 'a b', while any %xx or + already in postData is decoded as
		 // well.
		 if(postData.contains("${Result}"))
		 {
			 if((response = resProp.getProperty("response"))==null) response =errMessage ;
			 postData = URLDecoder.decode(postData.replace("${Result}", URLEncoder.encode(response,"UTF-8")),"UTF-8");
		 }
		
		 // Any errormsg marks the task failed, and the logged text is still the filled postData
		 // rather than the raw error.
		 if(errMessage != null)
		 {
			 return result.addLog(rbTask, new TaskLog(ERROR_STATUS,postData), 1);
		 }
		 
		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS,postData));
	}
	
	public int checkURL(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result)
	{
		try
		{   
		    // Uses the same request builder as postData; on success the logged text is the trimmed
		    // response body.
		    Properties resProp = getURLResponse(rbTask);
		    OpManagerLogger.RBA_OUT.log("checkURL :: resProp : " + resProp,4);
		    String errMessage = resProp.getProperty("errormsg");
		    if(errMessage != null)
		    {
		    	return result.addLog(rbTask, new TaskLog(ERROR_STATUS,errMessage), 2);
		    }
		    
		    // With neither errormsg nor response present, trim throws a NullPointerException that
		    // the catch below turns into a failure log.
		    return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, resProp.getProperty("response").trim()));
		    
		}
		catch(Exception ex)
		{
			OpManagerLogger.RBA_ERR.logException(ex,1);
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"),taskInput.moID)), 2);
		}
	}
	
	private Properties getURLResponse(RunBookTask rbTask) throws Exception
	{
		String url = rbTask.additionalProp.getProperty("urlAddress");
	    url = url.matches("(http|https)://.*") ? url : "http://"+url;
	    String method = rbTask.additionalProp.getProperty("method");
	    // Only the exact value Post selects method code P; anything else, including null or post,
	    // becomes Get.
	    method =  (method != null && method.equals("Post")) ? "P" : "Get";
	    
	    Properties prop = new Properties();
	    if(url.contains("?") && method.equals("P"))
	    {
	    	Pattern p = Pattern.compile("(.*)(\\?)(.*)");
			Matcher m = p.matcher(url);
			if(m.matches())
			{
				prop.setProperty("queryString",m.group(3));
		      	prop.setProperty("url",m.group(1));
			}
	    }
	    else
	    {
	    	prop.setProperty("url",url);
	    	prop.setProperty("queryString","");
	    }
	    
	    String matchContent = rbTask.additionalProp.getProperty("matchContent");
	    String userAgent = rbTask.additionalProp.getProperty("userAgent");
	    String userName = rbTask.additionalProp.getProperty("userName");
	    String password = rbTask.additionalProp.getProperty("password");
	    String timeout = rbTask.additionalProp.getProperty("timeout");
	    
	    prop.setProperty("method", method);
	    // acceptCookie is the ordinal of COOKIE.ACCEPT written as text.
	    prop.setProperty("acceptCookie", UrlDataHandler.COOKIE.valueOf("ACCEPT").ordinal() + "");
	    // Optional settings are added only when present, so UrlDataHandler sees them as absent
	    // otherwise.
	    if(matchContent != null) prop.setProperty("matchContent", matchContent);
	    if(userAgent !=null) prop.setProperty("userAgent", userAgent);
	    if(userName != null) prop.setProperty("userName", userName);
	    // A non-empty password is encrypted with the module key URL_OBJECT_KEY before it goes into
	    // the request properties; an empty password is left out like a missing one.
	    if(password != null && !"".equals(password))
	    {
	    	String encryptionKey = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("URL_OBJECT_KEY");
		    prop.setProperty("password",ITOMSecurityUtil.getInstance().encryptWithKey(encryptionKey, password));
	    }
	    if (timeout != null) prop.setProperty("timeout", timeout);    
	    
		return UrlDataHandler.getInstance().checkUrlData(prop);
	}

	public int executeWorkflow(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		// rbID must parse as a long, otherwise NumberFormatException reaches executeTask and is
		// logged as a failure.
		long rbID = Long.parseLong(rbTask.additionalProp.getProperty("rbID"));
		// Checks that the target workflow still has a row in the RunBook table; no row yields an
		// error log naming rbName and the nested workflow is not started.
		DataObject dataObj = DataAccess.get("RunBook", new Criteria( new Column("RunBook", "RBID"), rbID ,QueryConstants.EQUAL ));
	    if (dataObj.isEmpty())
	    {
	    	// MessageFormat turns the doubled quotes into single quotes around the workflow name.
	    	return result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("Unable to find the ''{0}'' Workflow. Workflow does not exists"),rbTask.additionalProp.getProperty("rbName"))), 1);
	    }
		// The nested run gets a new TaskInput carrying only trigger type, trigger ID, the target
		// rbID and this run's moID; the alert, opmVar and other trigger data are not set here.
		TaskInput tInput = new TaskInput ();
		tInput.trigger.type=taskInput.trigger.type;
		tInput.trigger.triggerID=taskInput.trigger.triggerID;
		tInput.rbID = rbID;
		tInput.moID = taskInput.moID;
		
		ExecuteRunBook exeRBCallable = new ExecuteRunBook(tInput);
		// Calling call() directly runs the nested workflow on this thread, so this task finishes
		// only after it returns; its outcome is not examined before logging success.
		exeRBCallable.call();
		
		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.wfexecsucc"),rbTask.additionalProp.getProperty("rbName"))), 0);		
	}

	public int sendPopupMessage(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		BufferedReader br = null;
		try
		{
							
			//Popup is attempted unless the device has a known non-Microsoft vendor
			String vendorName = MODBUtil.getInstance().getVendorName(rbTask.devObj.getType());
			if(vendorName!=null && !vendorName.toLowerCase().equals("microsoft"))
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.wf.tasks.sendpopup.notsupported")), 1);
						
			String popMsg = rbTask.additionalProp.getProperty("message");
			if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
			{
				popMsg = taskInput.trigger.opmVar.replaceOpmVariables(popMsg);
			}
			Properties reqProp = new Properties ();
			reqProp.setProperty("message", popMsg);
			// The popup target is the host name that OpmCommonUtil resolves from the device IP
			// address.
			reqProp.setProperty("ipAddress",OpmCommonUtil.getInstance().getHostName(rbTask.devObj.getIpAddress()));
			Properties respProp = RunBookUtil.getInstance().sendPopup(reqProp);
										
			// The command text is logged first as its own clear entry, ahead of the outcome entry.
			result.addLog(rbTask, new TaskLog(CLEAR_STATUS, respProp.getProperty("cmd")));
												
			// exitCode is cast to Integer; 0 logs success, and any other code logs the failure
			// text with cmdOutput on the next line.
			if((Integer) respProp.get("exitCode") == 0)
				 return result.addLog(rbTask, new TaskLog(CLEAR_STATUS,NmsUtil.GetString("webclient.workflow.tasks.taskexecsucc")), 0);
			
			String output = respProp.getProperty("cmdOutput");
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.workflow.tasks.sendpopmessagefail")+"\n"+output), 1);
		}
		catch (Exception ex)
		{
			OpManagerLogger.RBA_ERR.logException(ex,1);
		 	return result.addLog(rbTask, new TaskLog(ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.wf.tasks.taskexecfailed"),rbTask.name)), 1);
		}
	}
	
	public int logServiceNowTicket(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception {
		int status = 0;
		int retStatus = 0;
		try{
			// Without saved ServiceNow settings the task stops here with an error log and builds
			// no request.
			if(ServiceNowTPIHandler.getInstance().getService().getTpiSettings()==null)
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.admin.servicedesk.message")), 1);		
			// Only keys present in the task are copied, so absent ones read back as null from
			// headerProps when the request is filled.
			String[] ticketArray = new String[]{"servicenowCategory","servicenowSubCategory","servicenowItem","servicenowGroup","servicenowPriority","servicenowTechnician"};
			Properties headerProps = new Properties();
			for(String key:ticketArray){
				if(rbTask.additionalProp.containsKey(key)){
					headerProps.setProperty(key,rbTask.additionalProp.getProperty(key));
				}
			}

			String ticketDescription = rbTask.additionalProp.getProperty("servicenowticketDescription"), ticketTitle = rbTask.additionalProp.getProperty("servicenowticketTitle");
			// An empty title defaults to '<definition name>-<device DNS name>', for example
			// 'Backup-host1'; this handler takes the device from taskInput.devObj, while logTicket
			// uses rbTask.devObj.
			ticketTitle = ticketTitle.equals("")?rbTask.definition.name+"-"+taskInput.devObj.getDnsName():ticketTitle;
			if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
			{
				ticketTitle = taskInput.trigger.opmVar.replaceOpmVariables(ticketTitle);
				ticketDescription = taskInput.trigger.opmVar.replaceOpmVariables(ticketDescription);
			}
			// Each stored log becomes four labelled lines (device, severity, time, message) plus a
			// blank line, and String.replace puts that text in place of every ${Result}
			// occurrence.
			if(ticketDescription.contains("${Result}")){
				result.persistLogs();
				result.toWrite = new WritableDataObject();
				List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
				StringBuffer strBuf = new StringBuffer();
				for (Map<String, String> map : loggedDetails) {
					Long val = Long.parseLong(map.get("logSeverity"));
	          		// val is a Long compared with int constants, so it is unboxed and compared by
	          		// value.
	          		String logSeverity = (val == CLEAR_STATUS)?"Info":(val == WARNING_STATUS)? "Warning" : "Error";
					strBuf.append(NmsUtil.GetString("webclient.reports.tags.DeviceName")+" : ").append(map.get("deviceName")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.severity")+" : ").append(logSeverity).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.tpi.workflow.executedat")+" : ").append(map.get("logTime")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.message")+" : ").append(map.get("logMessage")).append("\n\n");
				}
				ticketDescription=ticketDescription.replace("${Result}",strBuf.toString());
			}
			headerProps.put("ticketDescription",ticketDescription);
			headerProps.put("title",ticketTitle);

			// For alarm triggers, the alert createTime goes into entity, which later becomes the
			// request's alarm ID, and the alert source is kept as source.
			if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
			{
				headerProps.put("entity",taskInput.trigger.alert.getProperties().getProperty("createTime"));
				headerProps.put("source",taskInput.trigger.alert.getProperties().getProperty("source"));
			}

			ServiceNowRequest request = new ServiceNowRequest();
			request.setShort_description((String)headerProps.get("title"));
			request.setCategory((String)headerProps.get("servicenowCategory"));
			request.setSubcategory((String)headerProps.get("servicenowSubCategory"));
			request.setCmdb_ci((String)headerProps.get("servicenowItem"));
			request.setAssigned_to((String)headerProps.get("servicenowTechnician"));
			request.setAssignment_group((String)headerProps.get("servicenowGroup"));
			// Priority none or empty skips priority, impact and urgency; otherwise the priority
			// must parse as an integer and getImpactAndUrgencyFromPriority supplies impact and
			// urgency for it.
			if(!((String)headerProps.get("servicenowPriority")).equals("none")&&!((String)headerProps.get("servicenowPriority")).equals("") ){
				Map<String,String> retMap =  ServiceNowTPIHandler.getImpactAndUrgencyFromPriority((String)headerProps.get("servicenowPriority"));
				request.setPriority(Integer.valueOf((String)headerProps.get("servicenowPriority")));
				request.setImpact(Integer.valueOf(retMap.get("impact")));
				request.setUrgency(retMap.get("urgency"));
			}
			request.setDescription((String)headerProps.get("ticketDescription"));
			request.setAlarmId((String)headerProps.get("entity"));
			// New tickets are sent as active with state 1.
			request.setActive(true);
			request.setState(1);
			status = ServiceNowTPIHandler.getInstance().addWorkflowTicket(request);
		    // Only a returned status of 1 counts as logged; any other value logs the failure
		    // message.
		    if(status==1)
				retStatus =  result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("weblient.server.servicenow.logticketsucc")), 0);
			else
				retStatus =  result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("weblient.server.servicenow.logticketfail")),1);
	    }
		catch(Exception e){
	        // An exception here is printed and the method returns retStatus, which stays 0 when no
	        // log call completed.
	        e.printStackTrace();
		}
		return retStatus;
	}

	public int logSDPOnDemandTicket(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception{
		int retStatus = 0;
	 	try
	 	{
	 		// Without saved SDP on-demand settings the task stops here with an error log.
	 		if(SDPODTPIHandler.getInstance().getService().getTpiSettings()==null)
			 return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.admin.sdpod.message")), 1);
	 		// referenceArray names task properties and keyArray the property names sendRequest
	 		// receives, listed in matching order.
	 		String[] referenceArray = new String[]{"sdpodticketCategory","sdpodticketSubCategory","sdpodticketItem","sdpodticketSite","sdpodticketGroup","sdpodticketTechnician","sdpodticketPriority","sdpodticketImpact","sdpodticketUrgency"};
	 		String[] keyArray = new String[]{"ticketCategory","ticketSubCategory","ticketItem","siteName","ticketGroup","ticketTechnician","ticketPriority","ticketImpact","ticketUrgency"};
	 		Properties taskProps = new Properties();
	 		int i=0;
	 		for(String key:referenceArray){
	 			if(rbTask.additionalProp.containsKey(key)){
	 				taskProps.setProperty(keyArray[i++],rbTask.additionalProp.getProperty(key));
	 			}
	 		}
	 		String ticketTitle = rbTask.additionalProp.getProperty("sdpodticketTitle");
	 		String ticketDescription = rbTask.additionalProp.getProperty("sdpodticketDescription");
				// An empty title defaults to '<definition name>-<device DNS name>', built before
				// alarm variables are applied.
				ticketTitle = ticketTitle.equals("")?rbTask.definition.name+"-"+taskInput.devObj.getDnsName():ticketTitle;
        	if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
			{
				ticketTitle = taskInput.trigger.opmVar.replaceOpmVariables(ticketTitle);
				ticketDescription = taskInput.trigger.opmVar.replaceOpmVariables(ticketDescription);
	}
			// Same ${Result} expansion as in logServiceNowTicket: four labelled lines and a blank
			// line per stored log.
			if(ticketDescription.contains("${Result}")){
				result.persistLogs();
				result.toWrite = new WritableDataObject();
				List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
				StringBuffer strBuf = new StringBuffer();
				for (Map<String, String> map : loggedDetails) {
					Long val = Long.parseLong(map.get("logSeverity"));
					String logSeverity = (val == CLEAR_STATUS)?"Info":(val == WARNING_STATUS)? "Warning" : "Error";
					strBuf.append(NmsUtil.GetString("webclient.reports.tags.DeviceName")+" : ").append(map.get("deviceName")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.severity")+" : ").append(logSeverity).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.tpi.workflow.executedat")+" : ").append(map.get("logTime")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.message")+" : ").append(map.get("logMessage")).append("\n\n");
				}
				ticketDescription=ticketDescription.replace("${Result}",strBuf.toString());
			}
                taskProps.setProperty("title",ticketTitle);
                taskProps.setProperty("ticketDescription",ticketDescription);      
                 if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
                    {
                    taskProps.setProperty("entity",taskInput.trigger.instance);
                    taskProps.setProperty("entity",taskInput.trigger.alert.getProperties().getProperty("createTime"));
	 		    // For alarm triggers the alert's source is passed along with the entity value.
	 		    taskProps.setProperty("source",taskInput.trigger.alert.getProperties().getProperty("source"));
                 }
                 // sendRequest returns the created request; a non-null, non-empty id counts as
                 // success.
                 SDPODRequest request = SDPODTPIHandler.getInstance().sendRequest("",taskProps,"",true);
                 if(request.getId()!=null && !(request.getId()).equals(""))
                    retStatus =  result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.server.sdpod.logticketsucc")), 0);
				else
					retStatus =  result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.server.sdpod.logticketfail")), 1);
	}
		catch(TPIException e){
			// A TPI error logs its message, plus ' :: ' and the error identifier when present,
			// with no generic failure text appended.
			String message= e.getMessage();
			if(e.getErrorIdentifier()!=null)
				message = message+" :: "+e.getErrorIdentifier();
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, message), 2);
		}
	     catch(Exception ex)
	     {
			ex.printStackTrace();
			 return result.addLog(rbTask, new TaskLog(ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed"),taskInput.moID)), 2);
	     	 
	     }
	     return retStatus;
}
	
	public int jiraIssue(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception,TPIException {
		try{
			// Jira settings are checked through a static call; without them the task stops with an
			// error log.
			if(JiraTPIHandler.getJiraSettings()==null)
				return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.wf.tasks.logticketjira.servernotconfig")), 1);
			JiraIssue issue = new JiraIssue();
			Properties prop = rbTask.additionalProp;
			// jiradynamicFields must hold a JSON object; only keys longer than four characters
			// that start with JOP_ are kept, with the prefix removed, so
			// {"JOP_priority":"High","x":"1"} yields priority=High. A missing property fails on
			// toString and ends in the generic handler.
			JSONObject dfProp= new JSONObject(prop.get("jiradynamicFields").toString());
			HashMap<String,String> dynamicFields = new HashMap<String,String>();
            Iterator<String> keys=dfProp.keys();
            while(keys.hasNext()){
            	String nam = keys.next();
            	String val = dfProp.get(nam).toString();
            	if(nam.length()>4 && nam.substring(0, 4).equals("JOP_"))
            		dynamicFields.put(nam.substring(4),val);
            }
			issue = JiraTPIHandler.parseDynamicFieldsToissueModel(issue, dynamicFields);
			// This flag is passed unchanged as the first argument of createJiraIssue.
			Boolean isSetDeletedInJiraOrDontAddInDB = true;
			String issueMessage = prop.getProperty("jiraissueMessage"),issueSubject = prop.getProperty("jiraissueSubject");
		    // An empty subject defaults to '<definition name>-<device DNS name>'; unlike the other
		    // ticket handlers, no alarm variables are substituted here.
		    issueSubject = issueSubject.equals("")?rbTask.definition.name+"-"+taskInput.devObj.getDnsName():issueSubject;
			if(issueMessage.contains("${Result}")){
				result.persistLogs();
				result.toWrite = new WritableDataObject();
				List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
				StringBuffer strBuf = new StringBuffer();
				for (Map<String, String> map : loggedDetails) {
					Long val = Long.parseLong(map.get("logSeverity"));
					String logSeverity = (val == CLEAR_STATUS)?"Info":(val == WARNING_STATUS)? "Warning" : "Error";
					strBuf.append(NmsUtil.GetString("webclient.reports.tags.DeviceName")+" : ").append(map.get("deviceName")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.severity")+" : ").append(logSeverity).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.tpi.workflow.executedat")+" : ").append(map.get("logTime")).append("\n");
					strBuf.append(NmsUtil.GetString("webclient.common.widgets.message")+" : ").append(map.get("logMessage")).append("\n\n");
				}
				issueMessage=issueMessage.replace("${Result}",strBuf.toString());
			}
			// prop is the same object as rbTask.additionalProp, so the final subject and message
			// are written into the task's own properties and read back from there for the issue.
			prop.setProperty("jiraissueMessage", issueMessage);
			prop.setProperty("jiraissueSubject", issueSubject);
			issue.setDescription(prop.getProperty("jiraissueMessage"));
			issue.setSummary(prop.getProperty("jiraissueSubject"));
			JiraTPIHandler.createJiraIssue(isSetDeletedInJiraOrDontAddInDB,issue,null);
			return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.taskexecsucc")), 0);
		}
		catch(TPIException e){
			e.printStackTrace();
			String message= e.getMessage();
			if(e.getErrorIdentifier()!=null)
				message = message+" :: "+e.getErrorIdentifier();
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS, message), 2);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			OpManagerLogger.RBA_ERR.logException(ex,1);
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.workflow.tasks.taskexecfailed")), 2);
		}
	}
	public int logTicket(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		String severity = new String();
		// Without saved SDP settings the task stops here with an error log and sends nothing.
		if(SDPTPIHandler.getInstance().getService().getTpiSettings()==null)
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.admin.servicedesk.message")), 1);		
		// Only keys present in the task are copied; absent ones come back as null when the request
		// models are built.
		String[] ticketArray = new String[]{"ticketCategory","ticketSubcategory","ticketItem","ticketGroup","ticketPriority","ticketTechnician"};
		Properties headerProps = new Properties();
		for(String key:ticketArray){
			if(rbTask.additionalProp.containsKey(key)){
				headerProps.setProperty(key,rbTask.additionalProp.getProperty(key));
			}
		}

		String ticketDescription =rbTask.additionalProp.getProperty("ticketDescription"),ticketTitle=rbTask.additionalProp.getProperty("ticketTitle");
		// An empty title defaults to '<definition name>-<device DNS name>' using rbTask.devObj.
		ticketTitle=ticketTitle.equals("")?rbTask.definition.name+"-"+rbTask.devObj.getDnsName():ticketTitle;
		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
				ticketTitle = taskInput.trigger.opmVar.replaceOpmVariables(ticketTitle);
			ticketDescription = taskInput.trigger.opmVar.replaceOpmVariables(ticketDescription);
		}

		if(ticketDescription.contains("${Result}")){
			result.persistLogs();
			result.toWrite = new WritableDataObject();
			List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
			StringBuffer strBuf = new StringBuffer();
			for (Map<String, String> map : loggedDetails) {
				long val = Long.parseLong(map.get("logSeverity"));
				// This handler labels clear logs Clear, where the other handlers use Info.
				String logSeverity = (val == CLEAR_STATUS)?"Clear":(val == WARNING_STATUS)? "Warning" : "Error";
				strBuf.append(NmsUtil.GetString("webclient.reports.tags.DeviceName")+" : ").append(map.get("deviceName")).append("\n");
				strBuf.append(NmsUtil.GetString("webclient.common.widgets.severity")+" : ").append(logSeverity).append("\n");
				severity=logSeverity;
				strBuf.append(NmsUtil.GetString("webclient.tpi.workflow.executedat")+" : ").append(map.get("logTime")).append("\n");
				// The message label is followed by a newline so each log message starts on its own
				// line.
				strBuf.append(NmsUtil.GetString("webclient.common.widgets.message")+" : \n").append(map.get("logMessage")).append("\n\n");
			}
			ticketDescription=ticketDescription.replace("${Result}",strBuf.toString());
		}
		headerProps.put("ticketDescription",ticketDescription);
		headerProps.put("title",ticketTitle);

		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
			// For alarm triggers, entity is the trigger instance, with the alert createTime and
			// source sent as separate fields.
			headerProps.put("entity",taskInput.trigger.instance);
			headerProps.put("createTime",taskInput.trigger.alert.getProperties().getProperty("createTime"));
			headerProps.put("source",taskInput.trigger.alert.getProperties().getProperty("source"));
		}
		OpManagerResponse response = null;
		try
		{
			// isSDPConnected is static state on SDPTPIHandler and is set before any request is
			// attempted.
			SDPTPIHandler.isSDPConnected = true;
			// productName picks the request style: SDPMSPRESTAPI uses the MSP API, with the V3
			// model when SDPConstants.isLatestSDPMSP is set; SDPRESTAPI uses the V3 model when
			// getSdpRestAPIVersion is v3 and the older model otherwise; other product names send
			// no request.
			if(SDPTPIHandler.getInstance().getService()!=null && SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equalsIgnoreCase("SDPMSPRESTAPI")){ 
				if(SDPConstants.isLatestSDPMSP)
				{
					SDPV3Request request = new SDPV3Request(0l,headerProps.getProperty("title"),headerProps.getProperty("ticketCategory"),headerProps.getProperty("ticketSubcategory"),headerProps.getProperty("ticketItem"),headerProps.getProperty("ticketTechnician"),headerProps.getProperty("ticketGroup"),headerProps.getProperty("ticketPriority"),headerProps.getProperty("ticketDescription"),SDPTPIHandler.getInstance().getService().getTpiSettings().getUserName(),headerProps.getProperty("entity"),headerProps.getProperty("createTime"),"","","");
					request.setAccountName(SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
					request.setSiteName(SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
					// Open and closed status ids are applied only when both are non-null and
					// non-empty.
					if(SDPTPIHandler.getInstance().closedStatusid != null && !SDPTPIHandler.getInstance().closedStatusid.equals("") && SDPTPIHandler.getInstance().openStatusid != null && !SDPTPIHandler.getInstance().openStatusid.equals("")){
						request.setStatus(SDPTPIHandler.getInstance().openStatusid);
						request.setCloseStatus(SDPTPIHandler.getInstance().closedStatusid);
					}
					response = SDPMSPAPIHandler.addMSPV3Request(request,SDPTPIHandler.getInstance().getService().getHttpClient(),SDPTPIHandler.getInstance().getService().getTpiSettings().getServerURL(),SDPTPIHandler.getInstance().getService().getTpiSettings().getApikey());
				}
				else
				{
					SDPRequest reqModel = new SDPRequest(0l,headerProps.getProperty("title"),headerProps.getProperty("ticketCategory"),headerProps.getProperty("ticketSubcategory"),headerProps.getProperty("ticketItem"),headerProps.getProperty("ticketTechnician"),headerProps.getProperty("ticketGroup"),headerProps.getProperty("ticketPriority"),headerProps.getProperty("ticketDescription"),SDPTPIHandler.getInstance().getService().getTpiSettings().getUserName(),headerProps.getProperty("entity"),headerProps.getProperty("createTime"),headerProps.getProperty("source"),"");
					reqModel.setSiteName(SDPTPIHandler.getInstance().getTpiProp("mspSiteName"));
					reqModel.setAccountName(SDPTPIHandler.getInstance().getTpiProp("mspAccountName"));
					// The older MSP model is always sent with the literal status Open.
					reqModel.setStatus("Open");
					response = SDPMSPAPIHandler.addMSPRequest(reqModel, SDPTPIHandler.getInstance().getService().getHttpClient(),SDPTPIHandler.getInstance().getService().getTpiSettings().getServerURL(),SDPTPIHandler.getInstance().getService().getTpiSettings().getApikey());
				}
			}
			else if(SDPTPIHandler.getInstance().getService()!=null && SDPTPIHandler.getInstance().getService().getTpiSettings().getProductName().equalsIgnoreCase("SDPRESTAPI")){ 
				if (!SDPTPIHandler.getInstance().getSdpRestAPIVersion().isEmpty() && SDPTPIHandler.getInstance().getSdpRestAPIVersion().equalsIgnoreCase("v3")) {
					String source="";
					
					
					// source is turned into an asset ID only when it names a managed object that
					// APIUtil can find; otherwise an empty string is sent.
					if(headerProps.getProperty("source")!=null && !headerProps.getProperty("source").isEmpty() && APIUtil.getInstance().getMO(headerProps.getProperty("source"))!=null)
						source=SDPDao.getAssetIDForDevice(String.valueOf(APIUtil.getInstance().getMO(headerProps.getProperty("source")).getMoID()));

					// The requester name is the SDPUserName parameter when set, otherwise the user
					// name from the saved settings.
					SDPV3Request reqModel = new SDPV3Request(0l,headerProps.getProperty("title"),headerProps.getProperty("ticketCategory"),headerProps.getProperty("ticketSubcategory"),headerProps.getProperty("ticketItem"),headerProps.getProperty("ticketTechnician"),headerProps.getProperty("ticketGroup"),headerProps.getProperty("ticketPriority"),headerProps.getProperty("ticketDescription"),NmsUtil.getParameter("SDPUserName")==null?SDPTPIHandler.getInstance().getService().getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),headerProps.getProperty("entity"),headerProps.getProperty("createTime"),source,"","");
					reqModel.setStatus(SDPTPIHandler.getInstance().openStatusid);
					response = SDPV3APIHandler.addRequest(reqModel, SDPTPIHandler.getInstance().getService().getHttpClient(),SDPTPIHandler.getInstance().getService().getTpiSettings().getServerURL(),SDPTPIHandler.getInstance().getService().getTpiSettings().getApikey());
				}
				else
				{
					SDPRequest reqModel = new SDPRequest(0l,headerProps.getProperty("title"),headerProps.getProperty("ticketCategory"),headerProps.getProperty("ticketSubcategory"),headerProps.getProperty("ticketItem"),headerProps.getProperty("ticketTechnician"),headerProps.getProperty("ticketGroup"),headerProps.getProperty("ticketPriority"),headerProps.getProperty("ticketDescription"),NmsUtil.getParameter("SDPUserName")==null?SDPTPIHandler.getInstance().getService().getTpiSettings().getUserName():NmsUtil.getParameter("SDPUserName"),headerProps.getProperty("entity"),headerProps.getProperty("createTime"),headerProps.getProperty("source"),"");
					response = SDPAPIHandler.addRequest(reqModel, SDPTPIHandler.getInstance().getService().getHttpClient(),SDPTPIHandler.getInstance().getService().getTpiSettings().getServerURL(),SDPTPIHandler.getInstance().getService().getTpiSettings().getApikey());
				}
	 		}
		}
		catch(TPIException ex)
		{
			// Error code 5404 raises a UI alert through SDPTPIHandler; other TPI errors are not
			// logged here, and processing continues with the response check.
			if(ex.getErrorCode()==5404){
				SDPTPIHandler.getInstance().sendSDPUIAlert();
				}
		}
		String outputResponse = response.getContent();
		 
		if(outputResponse != null)
		{
			JSONObject obj = new JSONObject();
			String status = new String();
			String restApiVersion = new String();
			 try{
				 // The reply shape sets the version: response_status means v3, operation.result
				 // means v1; any other shape leaves status empty and reaches the no-server
				 // message.
				 obj = new JSONObject (outputResponse); 
				 if (obj.has("response_status")){
					 status = obj.getJSONObject("response_status").getString("status");
					 restApiVersion = "REST API (v3)";
				 } 
				 else if(obj.has("operation"))
				 {
					 status = (String) obj.getJSONObject("operation").getJSONObject("result").get("status");
					 restApiVersion = "REST API (v1)";
				 }
				 // Only success or failed/failure are recognised, case-insensitively; a failure
				 // appends the message extracted by getV3ErrorMessage to the unable-to-connect
				 // text.
				 if(status.equalsIgnoreCase("success"))
	             	{
	             		SDPTPIHandler.getInstance().getService().getTpilogout().log(Level.INFO,"SDP ::  Workflow Ticket raised using "+restApiVersion);
	             		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.logticketsucc")), 0);
	             	}
	             	else if(status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("failure"))
	             	{
	             		SDPTPIHandler.getInstance().getService().getTpilogerr().log(Level.INFO,"SDP ::  Workflow Ticket failed using "+restApiVersion);	
	             		return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("Weblient.server.sdp.unabletocon")+SDPTPIHandler.getInstance().getV3ErrorMessage(outputResponse)), 2);
	             	}
				 	return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.admin.rss.noserver")), 2);
			 }
		     catch(Exception ex)
		     {
				OpManagerLogger.RBA_ERR.logException(ex,1);
		    	return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.admin.rss.noserver")), 2);
				
		     }
		}
		return result.addLog(rbTask, new TaskLog(ERROR_STATUS, NmsUtil.GetString("webclient.admin.rss.noserver")), 2);
	}
		
	public int logTicketToRemedy(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		// This ticket is sent as mail, so a primary mail server must be configured or the task
		// stops with an error log.
		if(MailServerHandler.getInstance().getPrimaryMailServer()==null)
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.wf.tasks.logticketremedy.servernotconfig")), 1);
		
		String fromMail = rbTask.additionalProp.getProperty("fromMailID");
		String toMail = rbTask.additionalProp.getProperty("toMailID");
		String impact = rbTask.additionalProp.getProperty("impact");
		String urgency = rbTask.additionalProp.getProperty("urgency");
		String summary = rbTask.additionalProp.getProperty("summary"); 
		String description= rbTask.additionalProp.getProperty("remedyDescription");
		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
			summary = taskInput.trigger.opmVar.replaceOpmVariables(summary);
			description = taskInput.trigger.opmVar.replaceOpmVariables(description);
		}
		
		// Body is line-based: with impact 1, urgency 2 and summary S it reads
		// 'Action:Submit\n!Impact!:1\n!Urgency!:2\n!Summary!:S'; a non-empty description adds a
		// !Description! entry.
		StringBuffer buf = new StringBuffer("Action:Submit\n");
		buf.append("!Impact!:").append(impact).append("\n");
		buf.append("!Urgency!:").append(urgency).append("\n");
		buf.append("!Summary!:").append(summary);
		if(description!=null && !(description.equals("")))
		buf.append("!Description!:").append(description);
		
		// Sent as plain text with subject New Ticket to the single toMailID address; success is
		// logged once sendMail returns without throwing.
		OpManagerUtil.getInstance().sendMail(buf.toString(),null,"PLAIN",null,"New Ticket",new String[] {toMail},fromMail,null);
		
		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.tasks.logticketsucc")), 0);
	}

	public int sendEmail(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		String attachementPath =null;
		if(MailServerHandler.getInstance().getPrimaryMailServer()==null)
			return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.wf.tasks.sendmail.servernotconfig")), 1);
			
		String fromMail = rbTask.additionalProp.getProperty("fromMail");
		String toMail = rbTask.additionalProp.getProperty("toMail");
		// An empty or missing subject becomes '(No Subject)'; a missing message becomes empty
		// text.
		String subject = rbTask.additionalProp.getProperty("subject","");
		subject = subject.equals("")?"(No Subject)":subject;
		String message = rbTask.additionalProp.getProperty("message","");
		String mailFormat = rbTask.additionalProp.getProperty("mailFormat");
		String htmlMessage = null;
		// Language and country joined by an underscore, for example en_US, placed into the
		// template's ~content~ slot.
		String sellang=NmsUtil.language + "_" + NmsUtil.country;

		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
			subject  = taskInput.trigger.opmVar.replaceOpmVariables(subject);
			message = taskInput.trigger.opmVar.replaceOpmVariables(message);
		}

		// For HTML or BOTH, loading the template also fills the fragment fields; only the text
		// before <!-- MailContent --> is kept, so a template without that marker makes substring
		// throw and executeTask logs a failure.
		if(mailFormat.equals("HTML") || mailFormat.equals("BOTH"))
		{      
			tempHtmlMessage = formatWorkflowResultToHtml();
			int index = tempHtmlMessage.indexOf("<!-- MailContent -->");
			htmlMessage = tempHtmlMessage.substring(0, index);
			htmlMessage = htmlMessage.replace("~subject~", escapeHtml(subject));
			htmlMessage = htmlMessage.replace("~content~", sellang);
		}

		// ${Result} expansion follows the same persist-then-query sequence as the other handlers
		// and builds plain text rows, HTML rows, or both, by mailFormat.
		if(message.contains("${Result}"))
		{
			result.persistLogs();
			result.toWrite = new WritableDataObject();
			List<Map> loggedDetails = RunBookUtil.getInstance().getLoggedDetails(taskInput.moID,taskInput.rbID,result.executionID);
			StringBuffer strBuf = new StringBuffer();
			// Pattern for parsing logTime after it is normalised below; parse failures fall back
			// to the raw text.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss:SSS");
			String mailMessage = logsTableHeader;
			for (Map<String, String> map : loggedDetails)
			{
				long val = Long.parseLong(map.get("logSeverity"));
				String logSeverity = (val == CLEAR_STATUS)?"Info":(val == WARNING_STATUS)? "Warning" : "Error";
				String logMessage = map.get("logMessage");
				// Each backslash in a log message is doubled, so a\b becomes a\\b in both the
				// plain and HTML output.
				if(logMessage.contains("\\"))
				{
					logMessage = logMessage.replace("\\", "\\\\");
			    }
				
				if(mailFormat.equals("PLAIN") || mailFormat.equals("BOTH"))
				{
					strBuf.append("TaskName : ").append(map.get("taskName")).append("\n");
					strBuf.append("DeviceName : ").append(map.get("deviceName")).append("\n");
					strBuf.append("Severity : ").append(logSeverity).append("\n");
					strBuf.append("Executed At : ").append(map.get("logTime")).append("\n");
					strBuf.append("Message : \n").append(logMessage).append("\n\n");
				}
																							
					// Rows are built only when a template was loaded; each appends the fragment
					// for its severity, then fills the placeholders across the whole accumulated
					// string, which works because earlier rows no longer contain them.
					if ((mailFormat.equals("HTML") || mailFormat.equals("BOTH")) && htmlMessage != null)
					{
						if (logSeverity.equals("Info"))
						{
							mailMessage = mailMessage+strclear;
							 
						} 
						else if (logSeverity.equals("Warning"))
						{
							mailMessage = mailMessage+strwarning;
						} 
						else if (logSeverity.equals("Error"))
						{
							mailMessage = mailMessage+strerror;
						}
						if(!logSeverity.equals(null) && logSeverity.length()>0)
						{
							mailMessage = mailMessage.replace("~stringtaskname~", escapeHtml(map.get("taskName")));
							mailMessage = mailMessage.replace("~stringdevicename~", escapeHtml(map.get("deviceName")));
							mailMessage = mailMessage.replace("~stringseverity~", logSeverity);
							mailMessage =mailMessage.replace("~stringlogmessage~",escapeHtml(logMessage).replaceAll("\n", "<br>"));
								
                              // A value shaped like yyyy-MM-dd hh:mm:ss.SSS becomes yyyy/MM/dd
                              // hh:mm:ss:SSS so dateFormat can parse it and the time is shown in
                              // the localised format; otherwise the escaped raw logTime is used.
                              String temp = map.get("logTime").trim();
                              temp = temp.replace('.',':');
                              temp = temp.replaceAll("-","/");

                                try{
                              	 Date parsedTimeStamp = dateFormat.parse(temp);
								 Timestamp ts = new Timestamp(parsedTimeStamp.getTime());
								 mailMessage = mailMessage.replace("~stringexecutedat~",new PDFUtil().I18nDataAndTime(ReportUtil.getInstance().formatDefaultTime(ts.getTime())));
						 		}
						 		catch(Exception e){
						 			mailMessage = mailMessage.replace("~stringexecutedat~",escapeHtml(map.get("logTime")));
						 		}
						}
					}
														
			}
			
			// The footer closes the rows table after the last row.
			mailMessage = mailMessage + logsTableFooter;

			if(mailFormat.equals("PLAIN") || mailFormat.equals("BOTH"))
			{
				// Plain output receives the text rows directly in place of ${Result}.
				message = message.replace("${Result}",strBuf.toString());
			}
			if( (mailFormat.equals("HTML") || mailFormat.equals("BOTH")))
			{
				// The user message is escaped first and ${Result} is then replaced by the rows, so
				// the rows' own markup stays intact; remaining newlines become <br>.
				mailMessage = escapeHtml(message).replace("${Result}",mailMessage);
				htmlMessage= htmlMessage.replace("~mailmessage~", mailMessage.replaceAll("\n", "<br>"));
			}
		} 
		else if ((mailFormat.equals("HTML") || mailFormat.equals("BOTH")))
		{
			// Without ${Result}, the escaped message alone fills ~mailmessage~, newlines turned
			// into <br>.
			htmlMessage= htmlMessage.replace("~mailmessage~", escapeHtml(message).replaceAll("\n", "<br>"));
		}
		
		   if((mailFormat.equals("HTML") || mailFormat.equals("BOTH"))) 
		    	{
		          // The end fragment is appended before the i18n placeholders are replaced, so
		          // placeholders inside it are filled too.
		          htmlMessage = htmlMessage+endcontent;
		          LinkedHashMap<String,String> keyForHtmlMessage = replaceI18nForHtml();
	              for(String key : keyForHtmlMessage.keySet()){
	            	  // replaceAll treats each key as a regular expression and each value as a
	            	  // replacement string, applied in the map's insertion order.
	            	  htmlMessage =  htmlMessage.replaceAll(key, keyForHtmlMessage.get(key));
	              }
		        }
		    
		// HTML-only mail sends no plain part; PLAIN mail sends no HTML part because htmlMessage
		// stays null.
		String plainTxt = (mailFormat.equals("PLAIN") || mailFormat.equals("BOTH"))?message:null;
		// Recipients are split on commas without trimming, and no attachment is sent since
		// attachementPath stays null.
		OpManagerUtil.getInstance().sendMail(plainTxt,htmlMessage,mailFormat,null,subject,toMail.split(","),fromMail,attachementPath); 
		
		return result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.general.mailsentsucc")), 0);
	}
	
	public int sendSMS(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) throws Exception
	{
		String gateway = OPMSMSManager.getInstance().getDefaultGateway();
       
		// An empty default gateway stops the task with a warning-level entry instead of an error.
		if("".equals(gateway))
		{
		  return result.addLog(rbTask,new TaskLog(WARNING_STATUS,NmsUtil.GetString("webclient.smssettings.misconfigure.message")), 1);
		}
        
		SendSMS sendSMS = new SendSMS();
		
		Properties props = new Properties();
		// The isWorkFlowSMS flag is set on the sender before any message goes out.
		props.setProperty("isWorkFlowSMS", "true");
		sendSMS.setProperties(props);
		
		String messageBody = rbTask.additionalProp.getProperty("messageBody", "");
		if(taskInput.trigger.type == TaskInput.ALARM_TRIGGER)
		{
			messageBody = taskInput.trigger.opmVar.replaceOpmVariables(messageBody);
		}
		// Numbers are split on commas without trimming; a missing phoneNumber property throws and
		// executeTask logs a failure.
		String[] phoneNumber = rbTask.additionalProp.getProperty("phoneNumber").split(",");
		
		int status = 0;
		// Every number is tried even after a failure; each failed number logs its own error and
		// sets status to 1.
		for(String toNum : phoneNumber)
        {
			if(!sendSMS.sendsmsNotify(toNum, messageBody, gateway, null))
			{
				result.addLog(rbTask, new TaskLog(ERROR_STATUS, MessageFormat.format(NmsUtil.GetString("webclient.general.smsfail"),toNum)), 1);
				status = 1;
			}
		}
         
		// The success entry is logged only when all numbers went through; otherwise 1 is returned
		// with no summary entry, so 'a,b' with b failing logs one error for b and returns 1.
		return status == 0 ? result.addLog(rbTask, new TaskLog(CLEAR_STATUS, NmsUtil.GetString("webclient.general.smssucc")), status) : status;
	}
	
	/**
	 * No association data is recorded for these task types.
	 */
	@Override
	public void associateTask(DataObject rbDO, Object assocID, Map assocAttr)
	{}
	
	/**
	 * HTML-escapes & < > " and '; for example, a<b becomes a&lt;b. A null input returns null.
	 */
	private static String escapeHtml(String text)
	{
		if(text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Lines are joined without separators, so the returned HTML has no line breaks; any failure is
	 * printed and null is returned.
	 */
	public String readHtmlFile(String directory)
	{
		String str=null;
		try
		{
			InputStream is = new FileInputStream(directory);
			BufferedReader buf = new BufferedReader(new InputStreamReader(is));

			String line = buf.readLine();
			StringBuilder sb = new StringBuilder();
			while(line != null) 
			{
				sb.append(line);
				line = buf.readLine();
			}
			str= sb.toString();    
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Loads workflowmail.html from the html folder under PureUtils.rootDir and cuts each fragment
	 * from the first to the last occurrence of its marker, so '<!-- clear -->X<!-- clear -->'
	 * gives strclear '<!-- clear -->X'. A missing marker makes substring throw; the exception is
	 * printed and the template is still returned with later fields unset.
	 */
	public String formatWorkflowResultToHtml()
	{
		String htmlMessage = null;
		try
		{
			int index = 0;
			int index1 = 0;
			String directory = PureUtils.rootDir + File.separator + "html" + File.separator + "workflowmail.html";
			htmlMessage = readHtmlFile(directory);
			index = htmlMessage.indexOf("<!-- LogsTableHeader -->");
			index1=htmlMessage.lastIndexOf("<!-- LogsTableHeader -->");
			logsTableHeader = htmlMessage.substring(index, index1);

			index = htmlMessage.indexOf("<!-- clear -->");
			index1 = htmlMessage.lastIndexOf("<!-- clear -->");
			strclear = htmlMessage.substring(index, index1);

			index = htmlMessage.indexOf("<!-- warning -->");
			index1 = htmlMessage.lastIndexOf("<!-- warning -->");
			strwarning = htmlMessage.substring(index, index1);

			index = htmlMessage.indexOf("<!-- Error -->");
			index1 = htmlMessage.lastIndexOf("<!-- Error -->");
			strerror= htmlMessage.substring(index, index1);

			index = htmlMessage.indexOf("<!-- LogsTableFooter -->");
			index1 = htmlMessage.lastIndexOf("<!-- LogsTableFooter -->");
			logsTableFooter = htmlMessage.substring(index, index1);

			index = htmlMessage.indexOf("<!-- EndContent -->");
			// endcontent runs from <!-- EndContent --> to the end of the template, marker
			// included.
			endcontent = htmlMessage.substring(index,htmlMessage.length());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return htmlMessage;
	}
	
	/**
	 * Builds the placeholder-to-text map for the mail template; entries are applied in insertion
	 * order by sendEmail.
	 */
	private LinkedHashMap replaceI18nForHtml(){
		LinkedHashMap<String, String> keyForText = new LinkedHashMap<String, String>();
		Properties rebrand = RebrandingUtil.getInstance().getRebrandProps();
			keyForText.put("~successtext~", NmsUtil.GetString("webclient.workflow.report.successtext"));
			// The product-name placeholder takes its value from the rebrand properties rather than
			// a resource string.
			keyForText.put("~OpManager~", rebrand.getProperty("productName"));
		    keyForText.put("~Generated at~", NmsUtil.GetString("webclient.reports.ataglance.genat"));
		    keyForText.put("~Workflow Logs~", NmsUtil.GetString("Workflow\\ Logs"));
		    keyForText.put("~Task Name~",NmsUtil.GetString("webclient.workflow.taskname"));
		    keyForText.put("~Device Name~", NmsUtil.GetString("webclient.common.widgets.devicename"));
		    keyForText.put("~Message~", NmsUtil.GetString("Alertmail.body2")); 
		    keyForText.put("~Severity~", NmsUtil.GetString("webclient.alarm.severity"));
		    keyForText.put("~Date~", NmsUtil.GetString("webclient.devices.details.date"));
		    keyForText.put("~Time~", NmsUtil.GetString("webclient.general.time"));
		    keyForText.put("~Reported by :~", NmsUtil.GetString("webclient.workflow.report.reportedby"));
		    
		    try {
	    		// The local host name fills ~host~; if the lookup fails, the placeholder becomes
	    		// empty.
	    		keyForText.put("~host~", InetAddress.getLocalHost().getHostName());
	    		} catch (Exception e) {
	    		keyForText.put("~host~", "");
	    	}
		    
		    keyForText.put("~protocol~", NmsUtil.getProtocolName()); 
	        // Protocol and port come from the server settings, together with ~host~ giving the
	        // address parts for the mail footer.
	        keyForText.put("~port~", NmsUtil.getWebServerPort()); 
	        try {
	        	// The current time is formatted by ReportUtil and localised by PDFUtil; if
	        	// localisation fails, the ReportUtil text is used as is.
	        	keyForText.put("~strModTime~", new PDFUtil().I18nDataAndTime(ReportUtil.getInstance().formatDefaultTime(new Date())));
	  		} catch (Exception e) {
	  			keyForText.put("~strModTime~", ReportUtil.getInstance().formatDefaultTime(new Date()));
	  		}
		return keyForText;
	}
}
