/*
 * Turns poll threshold results into events for the event subsystem. genInputEvent(sev, msg,
 * category, pd) fetches static EventAPI and TopoAPI handles only when they are null; getHandle
 * blocks, retrying every second. It then resolves the agent, display name and category from the
 * topology object, may append top-process details to the message, and builds an InputEvent whose
 * entity is the poll id plus its instance. ALARMCODE and EVENTTYPE properties are attached, chosen
 * from the original category and from whether the severity is clear, and the event is added. Both
 * handles are static state shared by all instances; releaseResources nulls them so the next call
 * looks them up again.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.hostresource.Monitor;
import com.adventnet.me.opmanager.server.sm.SMConfiguration;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.server.util.SupportAnalysisUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.PollToFaultIfc;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class GenerateEvent implements PollToFaultIfc {

    /**
     * Static and null until first needed, so every instance shares one handle. Both handles are
     * reset by releaseResources.
     */
    private static EventAPI eventapi = null;
    private static TopoAPI topoAPI = null;

    /**
     * Blocks until the EventAPI lookup succeeds, sleeping one second between tries and swallowing
     * interruptions. Through printTheMessage, a warning is logged on every sixteenth failed
     * attempt.
     */
    private void getHandle() {
        eventapi = (EventAPI) NmsUtil.getAPI("EventAPI");
        int count = 0;
        while(eventapi == null) {
            try {
                Thread.currentThread().sleep(1000);
                eventapi = (EventAPI) NmsUtil.getAPI("EventAPI");
            }
            catch(InterruptedException exc) {}
            count = printTheMessage(count, "Problem in getting the handle of eventapi");
        }
    }

    /**
     * Looks up the TopoAPI handle.
     */
    public void getTopoAPIHandle() {
        // There is no retry here. If the lookup returns null, the later getByName call throws
        // inside the try block in genInputEvent, which logs the error and continues with the
        // category and display name it already has.
        topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
    }

    /**
     * Does nothing.
     */
    public void genInputEvent(int sev, String msg, String agent, String oid,
            String category, String instance) {
        return;
    }


	@SuppressWarnings("deprecation")
	public void genInputEvent(int sev, String msg, String category, PolledData pd) {
        // The poll's agent is replaced by the parent object for URL and VIWebService polls, and
        // for VIWMI polls whose agent differs from the parent.
        String agent = pd.getAgent();

        if((pd.getProtocol().equals("VIWMI") && !pd.getAgent().equalsIgnoreCase(pd.getParentObj())) || pd.getProtocol().equals("URL") || pd.getProtocol().equals("VIWebService")) {
            agent = pd.getParentObj();
        }
        long id = pd.getId();
        String instance = pd.getInstance();
        String severity = "";
        String displayName = null;
        // The original category is kept because the topology lookup below overwrites category,
        // while alarm-code selection and FOS message handling must test the caller's value.
        String incomingCategory=category;
        System.out.println("incoming category:"+incomingCategory);
        if(eventapi == null) {
            getHandle();
        }
        // Severities unknown to SeverityInfo produce no event at all. A known severity with no
        // name is labelled "All".
        if(SeverityInfo.getInstance().contains(sev)){
            severity = SeverityInfo.getInstance().getName(sev);
            if(severity == null) {
                severity = "All";
            }

            if(topoAPI == null) {
                getTopoAPIHandle();
            }

            try{
            	
            	// Self-monitoring polls have no topology object to look up, so their display name
            	// is fixed to "System".
            	if(pd.getPolicyName().equals("SelfMonitoring") || "FOSSelfMonitor".equals(pd.getPolicyName())) {
                	displayName = "System";
                }
            	else
            	{
            		//resolve display name, category and agent from the agent's object
                    ManagedObject obj = topoAPI.getByName(agent);
                    displayName = obj.getDisplayName();

                    if(!(obj instanceof UrlObject)) {
                            category = ((OpManagerObject)obj).getCategory();
                    } 
                    else {
                           // A URL object with no parent key is a standalone URL monitor, so the
                           // event is raised under category "URL" against the URL object itself.
                           if(obj.getParentKey() == null) {
                                category = "URL";
                                agent = obj.getName();
                            }
                            else {
                                OpManagerObject obj1 = null;
                                try {
                                    //if it is not null, it means it is device+url monitor
                                    obj1 = (OpManagerObject)topoAPI.getByName(obj.getParentKey());
                                    // Returning here drops non-clear events for a device that is
                                    // in a suppression state. Clear events still go through.
                                    if(SuppressAlarmDBUtil.isDeviceInSuppressionState(obj1.getName()) && sev != SeverityInfo.getInstance().getClear()) {
                                       return; 
                                    }
                                    category = obj1.getCategory();
                                    agent = obj1.getName();
                                    // The URL object's status is pushed to topology only when sev
                                    // is numerically lower than its current status or is the clear
                                    // severity.
                                    if(sev < obj.getStatus() || sev == SeverityInfo.getInstance().getClear()) {
                                        boolean status = topoAPI.updateStatus(obj.getName(), sev);
                                        if(!status) {
                                            System.err.println("Unable to update the status for the objecy " + obj.getName());
                                        }
                                    }
                                }
                                catch(Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        }
            	}
            }
            catch(Exception exp){
                // Any lookup failure is logged, and the event is still sent with whatever
                // category, agent and display name were resolved before the failure.
                OpManagerServerUtil.printLog("PERFORMANCE",1,"Error while getting the topoAPI handle");
            }
            // For example, poll id 1234 with instance "2" gives entity "1234_2". An instance that
            // is null, empty or "-1" leaves just "1234".
            String entity = id + "";
            if(instance != null && !instance.equals("-1") && !instance.equals("")) {
                entity = entity + "_" + instance;
            }
            String diagnosticName;
            // Top-process details are added only to non-SNMP, non-clear events whose poll has a
            // diagnostic name; a failure while fetching them leaves the message unchanged.
            if(!pd.getProtocol().equals("SNMP") && sev != SeverityInfo.getInstance().getClear()){     
                if((diagnosticName = CustomGraphInfoParser.getInstance().getDiagnosticName(pd.getName(), pd.getProtocol())) != null) {
                    try {
						NmsLogMgr.MONITORS.log("Diagnostic Name when generating Alarm Msg: " + diagnosticName,4);
						String procMsg = "";
						long reqTime = System.currentTimeMillis();
                        // CPU polls over WMI use Monitor's per-agent top-3 list. Every other
                        // diagnostic poll asks ProcessUtil, using the diagnostic name.
                        if(pd.getName().equalsIgnoreCase("WMI-CPUUtilization")){
                            procMsg = Monitor.getInstance().getTop3ProcessForAgent(agent);                            
                        }else{
                            procMsg = ProcessUtil.getInstance().getTopThreeProcesses(agent, diagnosticName);
                        }
                        NmsLogMgr.MONITORS.log("Process Message in Alarm: " + procMsg,4);
                        PollDataCollAudit.getInstance().debugLog(pd.getProtocol()," Time to Fetch Data(millis) for Poll ID "+pd.getId()+" = "+(System.currentTimeMillis()-reqTime));
						if(procMsg != null && !procMsg.equals("")){
                                                    msg = msg + ": Top 3 Processes:-" + procMsg;
						}
                    }catch(Exception en){
                        en.printStackTrace();
                    }
                    
                }

            }
            // For FOS self-monitor categories, ITOMFosUtil rebuilds the message text, with
            // separate clear and alert forms.
            if(incomingCategory.indexOf("FOSSelfMonitor")!=-1){
                ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
                msg = sev == SeverityInfo.getInstance().getClear() ?
                        itomFosUtil.getFOSSMClearMessage(pd.getName(),msg):
                            itomFosUtil.getFOSSMAlertMessage(pd.getName(),msg);
            }
            if("SelfMonitoring".equals(pd.getPolicyName()) && "SystemCpuUtilization".equals(pd.getName())) {
                    msg  += ". Top 3 Processes:-" + SMConfiguration.getTopProcessesForAlert("CPU", 3);
                    OpManagerLogger.DAIO_ERR.log("GenerateEvent ::  SelfMonitoring : " + msg, 3);
            }
             // The resolved agent is passed twice to the InputEvent constructor. The severity name
             // and entity come from the steps above.
             InputEvent inp = new InputEvent(category, msg, severity, entity, agent, agent);
            // The category tests run in order and the first match wins; for example, a category
            // containing both "Exchange" and "MSSQL" gets the Exchange code. With no match, a poll
            // named "CPU" gets "THRESHOLD-UP_CPU", while a "stat" poll uses its instance instead
            // of its name.
            if(sev == SeverityInfo.getInstance().getClear()) {
                Properties alarmCodeProp = new Properties();
                String eventType = "Threshold Up";
                if(incomingCategory.indexOf("AD_Threshold") !=-1){
                    alarmCodeProp.put("ALARMCODE","AD_THRESHOLD_UP_"+pd.getName());
                }else if(incomingCategory.indexOf("Exchange") !=-1){
                    alarmCodeProp.put("ALARMCODE","EXCHANGE_THRESHOLD_UP_"+pd.getName());
                }else if(incomingCategory.indexOf("MSSQL") !=-1){
                    alarmCodeProp.put("ALARMCODE","MSSQL_THRESHOLD_UP_"+pd.getName());
                }
                else if(incomingCategory.indexOf("ML_") !=-1){
                    if(pd.getName().equals("stat"))
                        alarmCodeProp.put("ALARMCODE","ML_THRESHOLD-UP_"+instance);
                    else
                        alarmCodeProp.put("ALARMCODE","ML_THRESHOLD-UP_"+pd.getName());
                } else if(incomingCategory.indexOf("DataCollection") !=-1){
                    alarmCodeProp.put("ALARMCODE","DATACOLL_UP_"+pd.getId());
                    eventType = "DataCollection Up";
                } else if(incomingCategory.indexOf("SCRIPT_THRESHOLD") !=-1){
                    alarmCodeProp.put("ALARMCODE","SCRIPT_THRESHOLD_UP_"+pd.getId());
                    eventType = "Script Up";
                }
                else if(incomingCategory.indexOf("SelfMonitoring") !=-1){//For Self Monitoring
                    alarmCodeProp.put("ALARMCODE","SM_THRESHOLD_CLEAR_"+pd.getName());
                    // This overrides the entity with the poll id plus the instance, or plus the
                    // poll name when the instance is empty.
                    alarmCodeProp.put("entity",pd.getId()+"_"+(!pd.getInstance().equals("")?pd.getInstance():pd.getName()));
                    eventType = "SelfMonitoring Alarm";
                }
                else if(incomingCategory.indexOf("FOSSelfMonitor") !=-1){//For FOS Self Monitoring
                    alarmCodeProp.put("ALARMCODE","FOS_SM_THRESHOLD_CLEAR_"+pd.getName());
                    alarmCodeProp.put("entity",pd.getId()+"_"+(!pd.getInstance().equals("")?pd.getInstance():pd.getName()));
                    eventType = "FOS SelfMonitor Alarm";
                }
                else if(pd.getName().equals("stat")) {
                    alarmCodeProp.put("ALARMCODE","THRESHOLD-UP_"+instance);
                } else {
                    alarmCodeProp.put("ALARMCODE","THRESHOLD-UP_"+pd.getName());
                }
                if(displayName != null)
                    alarmCodeProp.put("displayName", displayName);
                alarmCodeProp.put("EVENTTYPE",eventType);
                if(instance !=null)
                    alarmCodeProp.put("instance",instance);
                alarmCodeProp.put("pollid", java.lang.Long.toString(pd.getId()));
                inp.setProperties(alarmCodeProp);
            } else {
                Properties alarmCodeProp = new Properties();
                String eventType = "Threshold Down";
                if(incomingCategory.indexOf("AD_Threshold") !=-1){
                    alarmCodeProp.put("ALARMCODE","AD_THRESHOLD_DOWN_"+pd.getName());
                }else if(incomingCategory.indexOf("Exchange") !=-1){
                    alarmCodeProp.put("ALARMCODE","EXCHANGE_THRESHOLD_DOWN_"+pd.getName());
                }else if(incomingCategory.indexOf("MSSQL") !=-1){
                    alarmCodeProp.put("ALARMCODE","MSSQL_THRESHOLD_DOWN_"+pd.getName());
                }
                else if(incomingCategory.indexOf("ML_") !=-1){
                    if(pd.getName().equals("stat"))
                        alarmCodeProp.put("ALARMCODE","ML_THRESHOLD-DOWN_"+instance);
                    else
                        alarmCodeProp.put("ALARMCODE","ML_THRESHOLD-DOWN_"+pd.getName());
                } else if(incomingCategory.indexOf("DataCollection") !=-1){
                    alarmCodeProp.put("ALARMCODE","DATACOLL_DOWN_"+pd.getId());
                    eventType = "DataCollection Down";
                } else if(incomingCategory.indexOf("SCRIPT_THRESHOLD") !=-1){
                    alarmCodeProp.put("ALARMCODE","SCRIPT_THRESHOLD_DOWN_"+pd.getId());
                    eventType = "Script Down";
                }
                 else if(incomingCategory.indexOf("SelfMonitoring") !=-1){//For Self Monitoring
                    alarmCodeProp.put("ALARMCODE","SM_THRESHOLD_DOWN_"+pd.getName());
                    alarmCodeProp.put("entity",pd.getId()+"_"+(!pd.getInstance().equals("")?pd.getInstance():pd.getName()));
                    eventType = "SelfMonitoring Alarm";
                    try{                    
						// Resource-consumption data is collected for each self-monitoring down
						// event. A failure is only logged and does not stop the event.
						SupportAnalysisUtil.getInstance().collectResourceConsumption();
                    }catch(Exception e){
                    	e.printStackTrace();
                    	OpManagerLogger.DAIO_ERR.log("GenerateEvent :: Exception Occurred While Collecting the Resource Consumption Data",3);
                    }
                                    
                }
                else if(incomingCategory.indexOf("FOSSelfMonitor") !=-1){//For FOS Self Monitoring
                    alarmCodeProp.put("ALARMCODE","FOS_SM_THRESHOLD_DOWN_"+pd.getName());
                    // The FOS down entity always uses the poll id and name, whatever the instance
                    // is.
                    alarmCodeProp.put("entity",pd.getId()+"_"+pd.getName());
                    eventType = "FOS SelfMonitor Alarm";
                }
                
                else if (pd.getName().equals("stat")) {
                    alarmCodeProp.put("ALARMCODE","THRESHOLD-DOWN_"+instance);
                } else {
                    alarmCodeProp.put("ALARMCODE","THRESHOLD-DOWN_"+pd.getName());
                }
                if(displayName != null)
                    alarmCodeProp.put("displayName", displayName);
                alarmCodeProp.put("EVENTTYPE",eventType);
                alarmCodeProp.put("pollid", java.lang.Long.toString(pd.getId()));
                if(instance !=null)
                    alarmCodeProp.put("instance",instance);
                inp.setProperties(alarmCodeProp);
            }
            try {
                 // Add failures are logged against the final category and are not rethrown to the
                 // poller.
                 eventapi.addEvent(inp);
            }
            catch(Exception e) {
                e.printStackTrace();
                NmsLogMgr.POLLUSER.log("Unable to add a event in the category " + category, 3);
            }
        }

    }

    /**
     * The count rises by one on each call and wraps to 0 after passing 15, so the message is
     * logged on every sixteenth call.
     */
    private int printTheMessage(int count, String message) {
        count++;
        if(count > 15) {
            count = 0;
            NmsLogMgr.POLLUSER.log(message, 2);
        }
        return count;
    }
    /**
     * Nulls both shared handles, so the next genInputEvent call fetches them again.
     */
    public static void releaseResources(){
    
      topoAPI = null;
      eventapi = null;
     
    }

}
