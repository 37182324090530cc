package com.adventnet.me.opmanager.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.ProcessOutput;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class NTServicesUtil {
	
	private static NTServicesUtil handle = null;
	
	private static boolean doesOpMSupportWinMgmt = false;
	
	private boolean isFreshStart;
	
	private int criticalSeverity;
	private int warningSeverity;
	private int clearSeverity;
        private int unmanagedSeverity;
        private int infoSeverity;

        public static final int DELETE_WITH_DEV_MOID                  = 1;
        public static final int DELETE_WITH_DEV_MONAME                = 2;
        public static final int DELETE_WITH_DEV_MOID_AND_NTSERVID     = 3;
        public static final int UPDATE_STATUS_STATE_PREVSTATE_WITH_MOID      = 4;
        public static final int UPDATE_STATUS_FAILURECOUNT_WITH_MOID = 5;
        public static final int ADD_INTO_NTSERVICES                   = 6;
	
	static {
		String os = System.getProperty("os.name");
		if(os.toLowerCase().indexOf("win") != -1) {
			doesOpMSupportWinMgmt = true;
		} else {
			doesOpMSupportWinMgmt = false;
		}
	}
	
	/**
	 * Private so that getInstance is the only way to create the shared instance.
	 */
	private NTServicesUtil() {
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToHighest();
		this.criticalSeverity = iter.getCurrent();
		iter.moveToClear();
		this.clearSeverity = iter.getCurrent();
		// Warning is taken as one step before clear, reading back from the clear position the
		// iterator was just moved to.
		this.warningSeverity = iter.getPrevious(1);
                this.unmanagedSeverity = SeverityInfo.getInstance().getUnknown();
                this.infoSeverity = SeverityInfo.getInstance().getInfo();

		// Read once at construction, so later calls to isFreshStart return this cached value.
		this.isFreshStart = NTServicesDBUtil.getInstance().isFreshStart();
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static NTServicesUtil getInstance(){
		if(handle == null){
			handle = new NTServicesUtil();
		}
		
		return handle;
	}
	
	public boolean isFreshStart(){
		return this.isFreshStart;
	}
	
	public int getCriticalSeverity() {
		return this.criticalSeverity;
	}
	
	public int getWarningSeverity() {
		return this.warningSeverity;
	}
	
	public int getClearSeverity() {
		return this.clearSeverity;
	}

        public int getUnmanagedSeverity(){
            return this.unmanagedSeverity;
        }

        public int getInfoSeverity(){
            return this.infoSeverity;
        }

	
	public static boolean doesOpMSupportWinMgmt() {
		return doesOpMSupportWinMgmt;
	}

    /**
     *
     *  Fetches the services from the device using the credentials of its host resource details,
     *  by running list_services.vbs.
     *
     * @param deviceName		- the name of the device whose services are to be discovered
     * @param servicesList		- the list of services found will be put into this map
     * @return the error message, or null on success
     */
    public String discoverServicesFromDevice(String deviceName, TreeMap servicesList){
    	HRDetails hrDet = HostResourceAPI.getInstance().getHRDetails(deviceName);

    	// Without host resource details or an agent name, an error text is returned and the map is
    	// left untouched.
    	if (hrDet == null || hrDet.getAgentName() == null) {
    		return NmsUtil.GetString("webclient.discover.ntservices.logindetails");
    	}

    	String errMsg = discoverServicesFromDevice(deviceName, hrDet.getUserName(), hrDet.getPassWord(), servicesList);
    	hrDet = null;
    	return errMsg;
    }

    /**            
     * Fetches the services from the device with the given userName and password
     * by running list_services.vbs.
     * 
     * @param deviceName		- the name of the device whose services are to be discovered
     * @param username			- The windows host username. 
     * @param password			- The windows host password.
     * @param servicesList		- the list of services found will be put into this map
     * @return the error message, or null on success
     */
    public String discoverServicesFromDevice(String deviceName, String username, String password, TreeMap servicesList){
		WindowsScriptExecuter winMonitor = new WindowsScriptExecuter();
		Hashtable commandHash = new Hashtable();			
		String command = "list_services.vbs";
		commandHash.put("list_services.vbs", new Vector());
		Hashtable outputHash = null;
		
		// The script runs on the poll-using machine if one is set, else on the device itself.
		String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName, true);
		if(collectMachineName==null || collectMachineName.isEmpty()){
			collectMachineName = deviceName;
		}
		// For the local host the script is run with empty credentials instead of the supplied
		// ones.
		if(winMonitor.isResourceLocalHost(collectMachineName)) {
			outputHash = winMonitor.executeCommands("localhost", "", "", commandHash, new Vector());
		} else {
			outputHash = winMonitor.executeCommands(collectMachineName, username, password, commandHash, new Vector());
		}
		
		username = null;
		password = null;			
		
		ProcessOutput outputObj = (ProcessOutput)outputHash.get(command);
		// A top-level ErrorMsg takes precedence over the script output's own error message.
		String errMsg = (String)outputHash.get("ErrorMsg");		
		if(errMsg==null)
			errMsg = outputObj.getErrorMessage();
		
		if(errMsg != null)
			return errMsg;

		Vector outputVec = outputObj.getOutputData();
		int vectSize = outputVec.size();
		//starting from 2 to remove the header elements
		for(int i=2 ;i < vectSize ;i++){
			String serviceEntry = (String)outputVec.elementAt(i);
			serviceEntry = serviceEntry.trim();
			StringTokenizer tok = new StringTokenizer(serviceEntry, "\t");
			Properties serviceProp = new Properties();
			
			if (tok.hasMoreTokens()) {
				String serviceName = tok.nextToken();
				serviceProp.setProperty("serviceName", serviceName);
				
				// Lines with only a service name, or with no status after the display name, are
				// skipped.
				if(tok.countTokens() >= 2) {
					String displayName = tok.nextToken();
					serviceProp.setProperty("displayName", displayName);
					serviceProp.setProperty("status", tok.nextToken());
					servicesList.put(displayName+"::"+serviceName, serviceProp);
				}
			}
		}
		return null;
    }
    
	/** 
	 *  Discover services shared in device from opmon agent 
	 *  	
	 * @param devMOName
	 * @param servicesMap
	 * @param wmiQuery
	 * @param namespace
	 * @param monitorName
	 * @return the error message, or null on success
	 */
	public String discoverServicesFromAgent(String devMOName, TreeMap servicesMap, String wmiQuery, String namespace, String monitorName) {
			// Errors reported by the agent and exceptions both return an empty string, not null,
			// so callers still see failure.
			String errMsg = "";
			try {
				Properties requestDetails = new Properties();
				requestDetails.setProperty("REQUEST_TYPE", "DISCOVER_SERVICES");
				requestDetails.setProperty("NAMESPACE",namespace);
				requestDetails.setProperty("WMIQUERY", wmiQuery);
				requestDetails.setProperty("MONITOR_NAME",monitorName);
				requestDetails.setProperty("actionToCall", "discover");
				Map resMap = (Map)AgentUtil.getDataforRequestViaAgent(requestDetails, devMOName,Boolean.TRUE);			
				// A null or empty agent response is reported with a localized failure message.
				if(resMap == null || resMap.isEmpty()){
					errMsg = NmsUtil.GetString("webclient.agent.ntservices.get.failed");
					return errMsg;
				}else if(resMap.containsKey("ErrMsg")){
					AgentLogger.printLog(1, "Unable to Fetch NT Services Using Agent for device "+devMOName+ " Error Msg : "+ resMap.get("ErrMsg"));
					return errMsg;
				}
				servicesMap.putAll(resMap);
				
			} catch (Exception e) {
				AgentLogger.printLog(1, "Exception while Fetching NT Services details Using Agent for device "+ devMOName);
				e.printStackTrace();
				return errMsg;
			}
		return null;
	}	

	public boolean addNTService(String serviceDisplayName, String serviceName, int actionType, int failureThreshold) {
		return WinServicesDBUtil.getInstance().addService(serviceDisplayName, serviceName, actionType, failureThreshold);
	}
	
	public boolean deleteNTService(String serviceID){
		// Alert entities are looked up before the delete so they can still be removed afterwards.
		List<String> alertEntities = NTServicesDBUtil.getInstance().getAlertEntitiesOfServiceID(serviceID);
		if(NTServicesDBUtil.getInstance().deleteService(serviceID)){
			// Cleanup failures are only printed; once the database delete has succeeded the method
			// still returns true.
			try{
				//Delete ServiceID From CriteriaOptions Table
				DataAccess.delete(new Criteria(new Column("CriteriaOptions","ALARMCODE"),serviceID,QueryConstants.EQUAL)
								.and(new Column("CriteriaOptions","TASK"),"NTSERVICES",QueryConstants.EQUAL));
				//Remove ServiceID From RulesListNTSERVICES
				Properties serviceProps = CriteriaUtil.getInstance().getRulesList("NTSERVICES");
				serviceProps.remove(serviceID);
				//Remove AlertEntity For this ServiceID
				for(String entity:alertEntities){
					OpManagerUtil.getInstance().removeAlert(entity);
				}
				
			}catch(Exception exc){
				exc.printStackTrace();
			}
			return true;
		}else{
			return false;
		}
		
	}
	
}
