package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.WinServicesDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogRule;
import com.adventnet.me.opmanager.server.wineventlog.EventLogScheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Per-device monitor associations: NT service, process monitor and event log rule endpoints. Each
 * handler reads its own request parameters and writes exactly one response before returning,
 * except where an exception escapes or is only printed.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

	private Map auditOperations = OpManagerServerUtil.auditOperations;
	
	/**
	 * Removes each id in the comma-separated serviceIds from the named device. A single failed
	 * removal turns the whole response into a failure, but removals that already succeeded stay
	 * done. One audit entry covers the whole batch.
	 */
	public void deleteAssociatedNTServiceMonitors(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception {


		Properties auditProps = new Properties();

		ArrayList removedServicesDispName = new ArrayList();

		ArrayList failedServicesDispName = new ArrayList();

		String devName = request.getParameter("name");

		String servIDs = request.getParameter("serviceIds");

		if (devName == null || devName == "") {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		if ((servIDs == null || servIDs == "")) {
			params.resp.prop.put("params", "serviceIds");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		String[] serviceIDs = servIDs.split(",");

		// Resolved once from the device name. It is reused as the audit MOID and as the agent
		// request target.
		String moId = MODBUtil.getInstance().getMoID(devName) + "";
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletentservice") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", moId);

		try {
			Map ntServMap;
			Boolean flag = true;
			Boolean temp;

			for (String serviceID : serviceIDs) {

				temp = false;
				temp = WinServicesDBUtil.getInstance().removeServiceFromDevice(serviceID, devName);
				// The display name is looked up by service ID only, so it serves both the removed
				// and the failed list.
				ntServMap = NTServicesDBUtil.getInstance().getServicesIDVsUniqueDispName(true, "ID", serviceID);
				

				if (!temp) {
					flag = false;
					failedServicesDispName.add(ntServMap.get(serviceID));
				} else {
					removedServicesDispName.add(ntServMap.get(serviceID));
				}

			}

			// Cleared once after the loop, whether or not any removal failed.
			OpmanagerReportCache.getInstance().clearWidgetCache();

			if (!flag) {
				params.resp.sendResponse(response,
						params.resp.generateResponse(NmsUtil.GetString("webclient.credential.snmp.failed")));
				auditProps.put("DESCRIPTION", failedServicesDispName + " - "
						+ NmsUtil.GetString("webclient.audit.deletentservice.failure"));
				auditProps.put("LEVEL", 1);
				OpManagerLogger.printLog(4, "deleteAssociatedNTServiceMonitors - Failed to delete NTService "
						+ failedServicesDispName + " from the device " + devName);
			} else {
				auditProps.put("DESCRIPTION", removedServicesDispName + " - "
						+ NmsUtil.GetString("webclient.audit.deletentservice.success"));
				auditProps.put("LEVEL", 3);
				params.resp.sendResponse(response,
						params.resp.generateResponse(NmsUtil.GetString("webclient.audit.deletentservice.success")));
				OpManagerLogger.printLog(4, "deleteAssociatedNTServiceMonitors - Deleted the NTService "
						+ removedServicesDispName + " from the device " + devName);
				// The agent is notified only when every removal succeeded.
				if (util.isAgentMonitoredDevice(devName)) {				
					AgentUtil.sendRequest(moId);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			auditProps.put("DESCRIPTION",
					failedServicesDispName + " - " + NmsUtil.GetString("webclient.audit.deletentservice.failure"));
			auditProps.put("LEVEL", 1);
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("webclient.credential.snmp.failed")));
		} finally {
			// Runs on success, failure and exception, so every call leaves exactly one audit
			// entry.
			AuditUtil.getInstance().auditEntry(auditProps);
		}
	}
	
	/**
	 * Only a null deviceName is rejected. An empty name is passed on to the lookup.
	 */
	public void getAssociatedProcessMonitors(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {
		String deviceName = request.getParameter("deviceName");
		Map ProcessMonitors = new HashMap();

		if (deviceName == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;			
		}

		try {
			ProcessMonitors = dbUtil.getProcessMonitors(deviceName, request);
			params.resp.sendResponse(response, util.mapToJSON(ProcessMonitors));

		} catch (Exception e) {
			e.printStackTrace();
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("webclient.credential.snmp.failed")));
		}

	}
	
	/**
	 * deviceName must be present, yet only templateId drives the lookup.
	 */
	public void getAssociatedProcessMonitorDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {
		String deviceName = request.getParameter("deviceName");
		String templateId = request.getParameter("templateId");
		Map ProcessMonitorDetails = new HashMap();

		if (deviceName == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;			
		}
		if (templateId == null) {
			params.resp.prop.put("param", "templateId");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;			
		}

		try {
			ProcessMonitorDetails = dbUtil.getProcessMonitorDetails(templateId);			
			params.resp.sendResponse(response, util.mapToJSON(ProcessMonitorDetails));

		} catch (Exception e) {
			e.printStackTrace();
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("webclient.credential.snmp.failed")));
		}

	}
	public void updateAssociatedProcessMonitors(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {
		String deviceName = request.getParameter("deviceName");
		String templateId = request.getParameter("templateId");

		String displayName = request.getParameter("displayName");
		String matchPath = request.getParameter("matchPath");
		String processPath = request.getParameter("executablePath");
		String matchArgs = request.getParameter("matchArgs");
		String processArgs = request.getParameter("arguments");		
		String protocol = request.getParameter("protocol");			
		
		String cpuCondition = request.getParameter("cpuCondition");			
		String cpuThreshold = request.getParameter("cpuThreshold");
		String cpuRearm = request.getParameter("cpuRearm");			
		String cpuFailureThreshold = request.getParameter("cpuFailureThreshold");		
		String memoryThreshold = request.getParameter("memoryThreshold");
		String memoryCondition = request.getParameter("memoryCondition");
		String memoryRearm = request.getParameter("memoryRearm");
		String memoryFailureThreshold = request.getParameter("memoryFailureThreshold");
		String memoryUnit = request.getParameter("memoryUnit");		
		String instanceCondition = request.getParameter("instanceCondition");
		String instanceThreshold = request.getParameter("instanceThreshold");
		String instanceRearm = request.getParameter("instanceRearm");
		String instanceFailureThreshold = request.getParameter("instanceFailureThreshold");	
			
	
		// Only the arguments value is screened here. Every other field goes to the update as
		// received.
		if(XSSUtil.detectXSS(processArgs))
		{
			params.resp.prop.put("param", "arguments");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		// Argument order follows the updateProcessMonitorDetails signature, not the order the
		// parameters are read above; memoryFailureThreshold comes before memoryCondition and
		// memoryThreshold.
		String responseString = dbUtil.updateProcessMonitorDetails(deviceName, templateId, displayName, matchPath,processPath,matchArgs,processArgs,protocol,cpuCondition,cpuThreshold,cpuRearm,cpuFailureThreshold,memoryFailureThreshold,memoryCondition,memoryThreshold,memoryRearm,memoryUnit,instanceCondition,instanceThreshold,instanceRearm,instanceFailureThreshold);

		// "Success" and "AlreadyExist" are the only recognised results. Anything else is reported
		// as an update failure, and only success is audited.
		if (responseString.equals("Success"))
                {
			Properties auditProps = new Properties();

			String desc = displayName + "-";
			Map auditOperations = OpManagerServerUtil.auditOperations;
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.editprocesstemplate") + "");
			auditProps.put("LEVEL", 3);
			auditProps.put("TIME", System.currentTimeMillis() + "");
			auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
			auditProps.put("DESCRIPTION", desc + NmsUtil.GetString("webclient.audit.processmon.edit.success"));
			AuditUtil.getInstance().auditEntry(auditProps);
			params.resp.sendResponse(response,
					params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.map.updatesuccess"), displayName)));
   } else if (responseString.equals("AlreadyExist")) {
			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.monitor.process.with.same.props.exists")));
		
		} else {

			params.resp.sendResponse(response,
					params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.monitor.process.update.failure")));

		}

	}
	/**
	 * Deletes every template in the comma-separated templateIds, writing one audit entry per
	 * template. auditProps is shared across iterations. A template with no ProcessDetails row
	 * keeps the MOID and DESCRIPTION left by the previous template.
	 */
	public void deleteAssociatedProcessMonitors(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {

		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deleteprocesstemplate") + "");
		auditProps.put("LEVEL", 3);
		String templateIds = request.getParameter("templateIds");

		try
                {
			
            String strMoId ="-1";
			Long moId = -1l;
			if (templateIds == null) {
				params.resp.prop.put("param", "templateIds");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;				
			}
			String[] templateIdArr = templateIds.split(",");            

			for (String templateId : templateIdArr) {
				// A non-numeric id throws here. The catch below then audits a failure naming the
				// whole templateIds string, while templates earlier in the list stay deleted.
				Long tempId = Long.valueOf(templateId);
				auditProps.put("TIME", System.currentTimeMillis() + "");
				// Details are read before deleteProcesses removes the template, so its display
				// name and device id are still available for the audit.
				DataObject dobj = ProcessMonitorDBUtil.getInstance().getProcessDetails(tempId);
				String desc = "";
				if (!dobj.isEmpty()) {
					Row PrRow = dobj.getRow("ProcessDetails");
					desc = (String) PrRow.get("DISPLAYNAME") + "-";
					strMoId = PrRow.get("DEVICEID").toString();
					auditProps.put("MOID", strMoId);

					auditProps.put("DESCRIPTION", desc + NmsUtil.GetString("webclient.audit.processmon.delete.success"));
				}

				ProcessMonitorDBUtil.getInstance().deleteProcesses(tempId);
				ProcessMonitorUtil.getInstance().deleteProcAlarms(tempId);
				OpmanagerReportCache.getInstance().clearWidgetCache();
				AuditUtil.getInstance().auditEntry(auditProps);
            }
            // "-1" means no template had a details row. Otherwise strMoId holds the device of the
            // last template that had one, and only that device is checked for an agent request.
            if(!strMoId.equals("-1")) {	
				moId = new Long((strMoId));
                String strAgentType = AgentDetailsUtil.getAgentTypeByMoid(moId);
                // The agent is contacted only for MON-AGENT devices left with no process monitors.
                if (strAgentType != null && strAgentType.equalsIgnoreCase("MON-AGENT") && ProcessMonitorDBUtil.getInstance().getDeviceProcessCount(moId) < 1) {
                       AgentUtil.sendRequest(strMoId);
                }
            }
			params.resp.sendResponse(response,
					params.resp.generateResponse(NmsUtil.GetString("webclient.process.deleted.successfully")));

		} catch (Exception e) {
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.process.delete.failure"), templateIds));
			auditProps.put("LEVEL", 1);
			AuditUtil.getInstance().auditEntry(auditProps);
		}

	}
	
	
	/**
	 * Rule ids come from the ruleNames parameter and are each parsed as an int. A non-numeric id
	 * throws NumberFormatException out of this method. StringTokenizer skips empty tokens, so
	 * "1,,2" yields 1 and 2.
	 */
	public void deleteAssociatedEventLogMonitors(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {

		String deviceName = request.getParameter("deviceName");
		String ruleIds = request.getParameter("ruleNames");
		
		Map ProcessMonitorDetails = new HashMap();
		

			if (deviceName == null) {
				params.resp.prop.put("param", "deviceName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;				
			}			
			if (ruleIds == null) {
				params.resp.prop.put("param", "ruleIds");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;				
			}
			
			 StringTokenizer tokenizer = new StringTokenizer(ruleIds, ",");
			 Boolean responseFlag = true;
			 
			 
			     while(tokenizer.hasMoreTokens()){
			           String ruleId = tokenizer.nextToken();
			           if (!EventLogDBUtil.getInstance().removeRuleFromDevice(deviceName, Integer.parseInt(ruleId)))
			               responseFlag = false;
			      }

			 			
			 if(responseFlag)
				 params.resp.sendResponse(response,
							params.resp.generateResponse(NmsUtil.GetString("webclient.eventlogrule.delete.sucess")));
				else
				 params.resp.sendResponse(response,
							params.resp.generateResponse(NmsUtil.GetString("webclient.audit.eventlog.delete.failure")));   	
		
	}
	
	/**
	 * Queues the device with its next polling time, then wakes the scheduler. A scheduler failure
	 * is only printed, and the device stays queued.
	 */
	private void addIntoRunnable(String deviceName, long nextPollingTime){
		EventLogDBUtil.getInstance().addIntoRunnable(deviceName, nextPollingTime);
	      
		  try{
	           EventLogScheduler.getInstance().setActive(true);
		    } catch(Exception x){x.printStackTrace();}
	}
	
	/**
	 * ruleIds is the complete desired set for the device. Associated rules missing from it are
	 * removed, and new ones are assigned. A null ruleIds counts as an empty set, so every current
	 * rule is removed.
	 */
	public void addRemoveEventLogRuleAssociation(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {
		
		 String deviceName = request.getParameter("deviceName");
		 String ruleIds = request.getParameter("ruleIds"); // comma separated
		 String period = request.getParameter("period"); 
		 String monitorEnabled = request.getParameter("monitorEnabled");
		 
		 List<String> toAssociate;
		 Map ProcessMonitorDetails = new HashMap();


		if (deviceName == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;				
		}	
		
		if (monitorEnabled == null) {
			params.resp.prop.put("param", "monitorEnabled");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;				
		}	
		if (period == null) {
			params.resp.prop.put("param", "period");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;						
			}
		
		// period is in seconds, and the division truncates. For example, 300 becomes 5 minutes and
		// 90 becomes 1.
		long PeriodInMin = Long.parseLong(period) / 60;
		
		boolean isIntervalWithinDay = util.isIntervalWithinDay(PeriodInMin);
		if (isIntervalWithinDay == false)
		{
			params.resp.prop.put("param", "period");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;	
		}		
				boolean isAgentDevice = util.isAgentMonitoredDevice(deviceName);
		// Agent-monitored devices are rejected before any association changes.
		if (isAgentDevice == true) {
			params.resp
					.sendResponse(
							response,
							params.resp
									.getErrorResponse(
											5000,
											NmsUtil.GetString("webclient.agent.monitors.notsupported")));
			return;
		}

		toAssociate = new ArrayList<String>();
	   		 	
		
			 
		 if(ruleIds != null) {
			 
			toAssociate = new ArrayList<String>(Arrays.asList(ruleIds.split(",")));
		 }
	 	    
		 	List<String> toDelete;
		 	Boolean responseFlag = true;
		 	toDelete = new ArrayList<String>();
		 	
		 	List<String> associatedRules = new ArrayList<String>(EventLogDBUtil.getInstance().getRulesForDevice(deviceName));
		 	
			// List.remove drops one matching entry, so shared rules end up in neither list.
			// Example: associated [1, 2] and request "2,3" give assign [3] and delete [1].
			for (String rule : associatedRules) {
			    if (!toAssociate.remove(rule))
			        toDelete.add(rule);
			}

			
			for (String ruleId : toAssociate) {
					if (!EventLogDBUtil.getInstance().assignRuleToDevice(deviceName, Integer.parseInt(ruleId)))
						responseFlag = false;
				}
			
			for (String ruleId : toDelete) {
				if (!EventLogDBUtil.getInstance().removeRuleFromDevice(deviceName, Integer.parseInt(ruleId)))
					responseFlag = false;
			}
			
		 	// Runs whatever the rule outcomes were, so period and active state are saved even on
		 	// partial failure.
		 	addOrUpdateEventLogMonitorDetails(deviceName,period,monitorEnabled);    

		 if(responseFlag)
		 {
			 MessageProvider msgProvider = MessageProvider.getInstance();
			 // The ALARM_ACTION2 message is hidden only when every assign and remove succeeded.
			 msgProvider.hideMessageForAction("ALARM_ACTION2");
			 params.resp.sendResponse(response,
						params.resp.generateResponse(NmsUtil.GetString("webclient.eventlogrule.add.sucess")));
		 } else
			 params.resp.sendResponse(response,
						params.resp.generateResponse(NmsUtil.GetString("webclient.audit.eventlog.add.failure")));   
		 
	}
	/**
	 * A new device record starts with lastPolledTime set to now, and an existing record keeps its
	 * own. Only a case-insensitive "true" counts as active. Any other value removes the device
	 * from the runnable queue.
	 */
	private void addOrUpdateEventLogMonitorDetails(String deviceName, String period,String isActive) {
		
		Properties deviceDetails = EventLogDBUtil.getInstance().getDeviceDetails(deviceName);
		Properties deviceprops = new Properties();
		deviceprops.setProperty("deviceName", deviceName);
		deviceprops.setProperty("period",period);
		deviceprops.setProperty("active", isActive);
		
		if(deviceDetails == null){
		   deviceprops.setProperty("lastPolledTime", System.currentTimeMillis()+"");
		   EventLogDBUtil.getInstance().addDeviceDetails(deviceprops);
		}else
			  EventLogDBUtil.getInstance().updateDeviceDetails(deviceprops);
		
		if(Boolean.valueOf(isActive)){
			// The next run is now + period × 1000 ms; for example, period 300 schedules 300000 ms
			// ahead. The product is int arithmetic, so period must stay at or below 2147483
			// seconds.
			if (EventLogDBUtil.getInstance().canBeScheduled(deviceName)) {
			    EventLogDBUtil.getInstance().updateLastPolledTime(deviceName, System.currentTimeMillis());
			    if(EventLogDBUtil.getInstance().isInRunnable(deviceName)){
			    	EventLogDBUtil.getInstance()
					.updateInRunnable(deviceName, (long) System.currentTimeMillis()+(Integer.parseInt(period)*1000));
			       }else
			    	   addIntoRunnable(deviceName,  System.currentTimeMillis()+(Integer.parseInt(period)*1000));
			    }
			} else EventLogDBUtil.getInstance().deleteFromRunnable(deviceName);
	}	
	
	
	/**
	 * Lists every rule across all log files, each flagged by whether it is associated with the
	 * device. The device must be present in DeviceCache.
	 */
	public void getEventLogRulesForDevices(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) {	
		
		String deviceName = request.getParameter("deviceName");		
		if (deviceName == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;				
		}
		DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
		if (devCache == null) {
			params.resp.prop.put("param", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
	
		List<Properties> rulesList = new ArrayList<Properties>();

		try{

		Hashtable<String, Hashtable> allRules = EventLogDBUtil.getInstance().getAllEventLogRules();

		List<String> deviceRules = EventLogDBUtil.getInstance().getRulesForDevice(deviceName);

		Enumeration logNames = allRules.keys();
		// Maps lowercase log file names to display labels. The lookup is case-sensitive, and
		// unmatched names are shown unchanged.
		Properties prop = new Properties ();

		prop.setProperty("application", NmsUtil.GetString("webclient.eventlog.application"));
		prop.setProperty("security", NmsUtil.GetString("webclient.eventlog.security"));
		prop.setProperty("system", NmsUtil.GetString("webclient.eventlog.system"));
		prop.setProperty("dns server", NmsUtil.GetString("webclient.eventlog.DNSserver"));
		prop.setProperty("file replication service",NmsUtil.GetString("webclient.eventlog.filereplication"));
		prop.setProperty("directory service", NmsUtil.GetString("webclient.eventlog.directoryservice"));
		
		while(logNames.hasMoreElements()) {
		    String logFileName = (String) logNames.nextElement();

		    Hashtable<String, EventLogRule> currRules = allRules.get(logFileName);
		    Enumeration currRuleID = currRules.keys();

		    while(currRuleID.hasMoreElements()) {
			    String currentRuleID = (String)currRuleID.nextElement();

			    EventLogRule currentRule = currRules.get(currentRuleID);

			    Properties currentRuleProps = new Properties();

			    Boolean isAssociated = false;

			    for(String nowId : deviceRules){
			    if(nowId.equals(currentRuleID)) isAssociated = true;
			    }

			    currentRuleProps.setProperty("ruleId",currentRuleID);
			    currentRuleProps.setProperty("logFileName", prop.getProperty(logFileName, logFileName));
			    // The stored rule name is treated as a resource key and resolved through
			    // NmsUtil.GetString.
			    currentRuleProps.setProperty("ruleName", NmsUtil.GetString(currentRule.getName()));
			    currentRuleProps.setProperty("isAssociated", isAssociated.toString());

			    rulesList.add(currentRuleProps);
		     }
		}
		Map finalMap = new HashMap();
		finalMap.put("isWMI","true");
		finalMap.put("rulesList",rulesList);
		Properties deviceprops = EventLogDBUtil.getInstance().getDeviceDetails(deviceName);
		// A device with no event log record reports defaults of period 300 seconds and inactive.
		if(deviceprops == null){
			deviceprops = new Properties();
		    deviceprops.setProperty("deviceName", deviceName);
		    deviceprops.setProperty("period","300");
		    deviceprops.setProperty("active","false");
		}
		finalMap.put("monitorDetails",deviceprops);
		
		params.resp.sendResponse(response,util.mapToJSON(finalMap));
		} catch(Exception ex){ex.printStackTrace();}
}

}
