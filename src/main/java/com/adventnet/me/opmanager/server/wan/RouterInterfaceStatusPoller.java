/*
 * Polls the administrative and operational status of one device's interfaces and turns each change
 * into a topology update and an event. Interfaces reach it through SNMP GET requests, through
 * ping, or through cached values passed to processData. A constructor builds an SnmpRequestServer
 * for the device and registers a listener through init. startDataPoll sends the interfaces that
 * need ping to PerformPingOperationsForIntf and puts two status OIDs per remaining interface into
 * one request, and the listener hands the response to getValues. Each result is reduced by
 * getCurrStatus, compared with the stored status by checkPortStatus, gated by the failure count
 * and written by updateInterfaceObjects; the static usePing mode is shared by all instances.
 */
package com.adventnet.me.opmanager.server.wan;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.StatusPollConstants;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.InterfaceCache;
import com.me.opmanager.server.statuspoll.PingPatternHandler;
import com.me.opmanager.server.topo.CoreTopoUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A poller built with the device constructors serves one SNMP request, because
 * removeResultListener clears requestSvr once the response or an error has been handled. The
 * getInstance singleton has no device or request server and is used through processData.
 */
public class RouterInterfaceStatusPoller implements StatusPollConstants{
	// Here interfaceList contains those interface needs to be polled
	ArrayList interfaceList;
	/**
	 * SNMP version text of the device; getValues checks whether it starts with "v2" or "v3" to
	 * decide whether per-varbind error indexes are checked.
	 */
	String version;
	/**
	 * Built in setParamsOnRequestServer and set to null by removeResultListener, which also blocks
	 * any later request from this instance.
	 */
	SnmpRequestServer requestSvr ;
	/**
	 * The listener registered in init; kept so that removeResultListener can detach it again.
	 */
	ResultListener listener;
	OpManagerObject opmObj;
	/**
	 * Lazily created by getInstance; holds only severities, the topology API and the DAO, with no
	 * device or interfaces.
	 */
	private static RouterInterfaceStatusPoller intfStatusPoller = null;
	/**
	 * Prefix of the alarm code for an up event; updateInterfaceObjects appends the ifIndex, so
	 * index 12 gives "IF-UP_12".
	 */
	private static final String UP_AC="IF-UP_";
	/**
	 * Prefix of the alarm code for a down event, completed with the ifIndex in the same way as the
	 * up prefix.
	 */
	private static final String DOWN_AC="IF-DOWN_";
	/**
	 * Severity levels read from OpManagerUtil in each constructor; clearSeverity also marks a
	 * clear update in updateInterfaceObjects.
	 */
	private int clearSeverity;
	private int majorSeverity;
	private int minorSeverity;
	private int criticalSeverity;
	/**
	 * Severities that getValues looks up with the keys 2, 1 and 3 for the down, shutdown and
	 * unknown cases; it is filled only by the device constructor.
	 */
	private Map intfSeverity;
	private TopoAPI tApi;
	/**
	 * Polled data of the device; its stats flag decides whether a PollingInfo record is kept.
	 */
	private PolledData pdata;
	private OpmStatusPollDAO statusPollDAO;
	/**
	 * Audit record of this request; it stays null unless stats are enabled and a schedule time of
	 * zero or more is given.
	 */
	PollingInfo pInfo = null;
	/**
	 * Status poll mode read once from the database and shared by every instance; startDataPoll
	 * pings all interfaces with an address when it equals "Ping".
	 */
	public static String usePing = null;
	/**
	 This Constructor will work as singleton
	*/
	public RouterInterfaceStatusPoller(){
		// Sets only what processData and updateInterfaceObjects need; opmObj, requestSvr and
		// interfaceList stay null in this instance.
		tApi = NmsWrapperUtil.getTopoAPI();
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		statusPollDAO = OpmStatusPollDAO.getInstance();
		majorSeverity = opmUtil.getTroubleSeverity();
		clearSeverity = opmUtil.getClearSeverity();
		minorSeverity = opmUtil.getAttentionSeverity();
		criticalSeverity = opmUtil.getCriticalSeverity();
	}

   /**
    * Synchronized so that concurrent first calls create a single instance.
    */
   public static synchronized RouterInterfaceStatusPoller getInstance(){
		if(intfStatusPoller == null){
			intfStatusPoller = new RouterInterfaceStatusPoller();
		}
		return intfStatusPoller;
	}

	/**
	 * @param opmobject contains the OpmObject details i,e, IpAddress,Mode,LoginCredentials...
	 * @param interfaces contains the interfaces whose status to be polled
	 * @param pdataIs contains information about whether stats enabled or not, agent refS, fullName and Id of that device..
	 */
	public RouterInterfaceStatusPoller(OpManagerObject opmobject,ArrayList interfaces,PolledData pdataIs){
		// A schedule time of -1 keeps the constructor from creating a PollingInfo record.
		this(opmobject,interfaces,pdataIs,-1,0);
	}
	public RouterInterfaceStatusPoller(OpManagerObject opmObject,ArrayList interfaces,PolledData pdataIs, long schTime, int reqst){
		// Reads the mode only when no instance has set it yet; later instances reuse the stored
		// value.
		if(usePing == null) {
			usePing = getStatusPollMode();
		}
		opmObj = opmObject;
		interfaceList = interfaces;
		this.version = opmObj.getVersion();
		// Must run after opmObj is assigned, because setParamsOnRequestServer reads host, port,
		// community and version from that field.
		setParamsOnRequestServer(opmObject);
		this.pdata = pdataIs;
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		majorSeverity = opmUtil.getTroubleSeverity();
		clearSeverity = opmUtil.getClearSeverity();
		minorSeverity = opmUtil.getAttentionSeverity();
		criticalSeverity = opmUtil.getCriticalSeverity();
		this.intfSeverity = opmUtil.getInterfaceStatus();
		tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");  
		statusPollDAO = OpmStatusPollDAO.getInstance();
		// Blocks the constructor, retrying every 100 ms, until the topology API is available.
		while(tApi == null){
    			tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    			try{
    				Thread.sleep(100);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}  
        

		// The audit record is kept only for scheduled polls with stats enabled.
		if(pdata.isStatsEnabled() && schTime>-1){

			// Builds a comma-separated list of the text after the last '-' in each element's
			// string form; "d-IF-12" and "d-IF-15" give "12,15", so the label becomes
			// "IFS-<category>-<reqst>[12,15]".
			String ifIds = "";
            Object objStr;
            String itrString;
            for (Iterator itr = interfaces.iterator(); itr.hasNext();) {
            	objStr = itr.next();
                itrString = objStr.toString();
                if(!"".equalsIgnoreCase(ifIds)){
                    ifIds = ifIds+",";
                }
                ifIds = ifIds+itrString.substring(itrString.lastIndexOf("-")+1);
            }
			pInfo = new PollingInfo(schTime, "INTFStat-POLL", pdata.getAgent(), "IFS-"+ opmObject.getCategory() + "-"+reqst + "["+ifIds+"]", pdata.getPeriod());
			pInfo.setMinID(-3);
			if(interfaces!=null){
			pInfo.setMaxID(interfaces.size());
			}
		}

		// Needs requestSvr from setParamsOnRequestServer, since the listener is added to it.
		init();
	}


	/**
	 * Registers the listener that handles the status poll response of the SnmpRequestServer.
	 */
	private void init() {
		// Handles the single response of this poller; every error path logs and detaches the
		// listener so the instance is not left registered.
		final ResultListener listener = new ResultListener(){
			/**
			 * On getting the response,setResult will be called by SnmpRequestServer
			 */
			public void setResult(ResultEvent evt){
				final SnmpPDU pdu = (SnmpPDU)evt.getResponse();

				if(!evt.isSuccess()){
					setError("Error in Switch status poll "+requestSvr.getErrorString());
					removeResultListener();
					return;
				}
				if(pdu == null) {
					setError("Error in InterfaceStatus poll pdu.. pdu is null");
					removeResultListener();
					return;
				}
				if(pdu.getErrstat() !=0) {
					setError("Error in InterfaceStatus poll pdu "+ErrorMessages.getErrorString(pdu.getErrstat()));
					removeResultListener();
					return;
				}
				Vector varbind = pdu.getVariableBindings();
				if(varbind == null){
					removeResultListener();
					setError("Error in Interface status poll .. Varbind is null");
					return;
				}
				try {
					// getValues also detaches the listener in its own finally block; calling
					// removeResultListener twice is harmless because the second call finds
					// requestSvr null.
					getValues(varbind);
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					removeResultListener();	
				}
			}
			// Left empty because only the PDU result from setResult is handled here.
			public void setNumericResult(long result)
			{
			}
			public void setStringResult(String result)
			{
			}
		};

		this.requestSvr.addResultListener(listener);
		this.listener = listener;
	}

	public void startDataPoll() {
		Iterator itr;
		// IF-MIB columns ifAdminStatus and ifOperStatus; each interface's ifIndex is appended to
		// form the instance OID.
		String adminStatusOid = ".1.3.6.1.2.1.2.2.1.7.";
		String operStatusOid = ".1.3.6.1.2.1.2.2.1.8.";
		SnmpInterface ifc;
		try {
			// getInstance never returns null, so only the mode decides, though the call creates
			// the singleton if needed. Interfaces with a usable address are removed and pinged;
			// removal changes the list passed to the constructor, since the field holds that same
			// reference.
			if(getInstance()!= null && usePing != null && usePing.equals("Ping")){
				for(Iterator iter = interfaceList.iterator();iter.hasNext();){
					ifc = (SnmpInterface) iter.next();
					String intfIPAddress = ifc.getIpAddress();
					if(intfIPAddress !=null && !intfIPAddress.trim().equals("") && !intfIPAddress.trim().equals("0.0.0.0")){
						iter.remove();
						new PerformPingOperationsForIntf(ifc).performPing();	
					}
				}
			}
			// Moves more interfaces to ping according to the global and per-interface ICMP
			// settings, before the SNMP request is built.
			doIntfSpecificStatusPoll(interfaceList);
			
			// Returns without sending when every interface was handled by ping.
			if (interfaceList.isEmpty()) {
				return;
			}
			for(itr=interfaceList.iterator();itr.hasNext();){
				ifc = (SnmpInterface)itr.next();
				// Admin status first, then oper status for each interface, in list order;
				// getValues depends on this pairing and order to match varbinds to interfaces.
				requestSvr.addObjectID(adminStatusOid+ifc.getIfIndex());
				requestSvr.addObjectID(operStatusOid+ifc.getIfIndex());
			}
		}catch (Exception exc){
			this.removeResultListener();
			exc.printStackTrace();
			return;
		}
		if(pInfo!=null){
			pInfo.setReqToDevTime(System.currentTimeMillis());
			pInfo.incrementReqSent();
		}  
		
		String host = this.requestSvr.getTargetHost();
		// The request goes out asynchronously; -1 means it could not be sent, otherwise the
		// listener receives the response later.
		int id = this.requestSvr.sendGetRequestList();
		if (id == -1){
			String errorString = "";
			if(this.requestSvr!=null){
				errorString = this.requestSvr.getErrorString();
			}
			setError("Problem in Interface status poll : Could not send request to "+host+" "+errorString);
			this.removeResultListener();
		}
	}
	/**This method performs ICMP status poll for the interfaces that should be polled by ICMP
	 * and removes them from the list polled by SNMP.
	 */
	private void doIntfSpecificStatusPoll(ArrayList interfaces){
		Iterator iter;
		SnmpInterface ifc;
		if(PingPatternHandler.useICMPForIntf()){
			for(iter = interfaceList.iterator();iter.hasNext();){
				ifc = (SnmpInterface) iter.next();
				String intfIPAddress = ifc.getIpAddress();
				if(intfIPAddress !=null && !intfIPAddress.trim().equals("") && !intfIPAddress.trim().equals("0.0.0.0")){
					iter.remove();
					new PerformPingOperationsForIntf(ifc).performPing();
					OpManagerLogger.printLog(4, "Status polled using ICMP for "+ifc.getName());
					DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Status polled using ICMP for "+ifc.getName());
				}
			}
		}else if(statusPollDAO.isICMPPollAssocAvail(opmObj.getName())){
			for(iter = interfaceList.iterator();iter.hasNext();){
				ifc = (SnmpInterface) iter.next();
				String intfIPAddress = ifc.getIpAddress();
				if(statusPollDAO.useICMP(ifc) && intfIPAddress !=null && !intfIPAddress.trim().equals("") && !intfIPAddress.trim().equals("0.0.0.0")){
					iter.remove();
					new PerformPingOperationsForIntf(ifc).performPing();
					OpManagerLogger.printLog(4, "Status polled using ICMP for "+ifc.getName());
					DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Status polled using ICMP for "+ifc.getName());
				}
			}
		}else{
			for(iter = interfaceList.iterator();iter.hasNext();){
				ifc = (SnmpInterface) iter.next();
				String intfIPAddress = ifc.getIpAddress();
				if(statusPollDAO.useICMP(ifc) && intfIPAddress !=null && !intfIPAddress.trim().equals("") && !intfIPAddress.trim().equals("0.0.0.0")){
					iter.remove();
					new PerformPingOperationsForIntf(ifc).performPing();
					OpManagerLogger.printLog(4, "Status polled using ICMP for "+ifc.getName());
					DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Status polled using ICMP for "+ifc.getName());
				}
			}
		}
	}
	

	/**
	 * Reads the varbinds two at a time in the order startDataPoll added them, so interfaceList
	 * must be the list used to build the request. It writes the audit record after the loop and
	 * always detaches the listener.
	 */
	private void getValues(Vector varbind){
		int i=0; //i is the index of the interface whose pair of varbinds (admin and oper status) is read
		if(pInfo!=null){
			pInfo.setRespFromDevTime(System.currentTimeMillis());
		}
		try{
			for(Enumeration e =varbind.elements();e.hasMoreElements();){
				// Takes the interface before reading the pair so that the snapshot below holds the
				// properties as they were before this poll.
				SnmpInterface pObj = (SnmpInterface)interfaceList.get(i);
				// The copy keeps the old properties for CoreTopoUtil.updateFailureCount, which
				// receives old and new objects.
				SnmpInterface oldIntfObj = new SnmpInterface();
				oldIntfObj.setName(pObj.getName());
				oldIntfObj.setProperties(pObj.getProperties());
				SnmpVarBind adminBind = (SnmpVarBind)e.nextElement();
				SnmpVarBind operBind = (SnmpVarBind)e.nextElement();
				// The index is advanced before any skip, so a bad pair never shifts later
				// interfaces onto the wrong varbinds.
				i++;
				// For SNMP v2 and v3 a per-varbind error on the oper status skips only that
				// interface.
				if((version.startsWith("v2") || version.startsWith("v3")) && (operBind.getErrindex() !=0) ){
					System.err.println("Error in Interface status poll.Could not get proper response from "+requestSvr.getTargetHost()+" "+ErrorMessages.getErrorString(operBind.getErrindex()));
					continue;
				}
				SnmpVar adminVar = adminBind.getVariable();
				SnmpVar operVar = operBind.getVariable();
				if(adminVar == null || operVar == null){
					System.err.println("Error in Interface status poll. Null variable in response"+requestSvr.getTargetHost());
					continue;
				}
				// Non-integer values are skipped, because the casts to Integer below need SnmpInt
				// values.
				if(!(adminVar instanceof SnmpInt) || !(operVar instanceof SnmpInt)){
					continue;
				}

				// Gives 8 when the derived status equals the stored one, otherwise the new status
				// 1, 2, 4 or 10.
				int currState= manipulateSnmpVar(adminVar,operVar,pObj);
				int adminStatus = (Integer)adminVar.toValue();
				int operStatus  = (Integer)operVar.toValue();
			
				String ifState = NmsUtil.GetString("webclient.alarm.intf.up");
				int severity = clearSeverity;
				int failureCount = pObj.getFailureCount();
				int failureThreshold = pObj.getFailureThreshold();
				// With a threshold above 1 and a changed status, Up always generates, while Down,
				// shutdown and unknown add one to the count: at threshold 3 the first two polls
				// store 1 and 2 and the third reaches 3, generates and resets the count to 0.
				// Otherwise a count above 0 blocks this update and is reset to 0.
				boolean generate = true, fcupdate = failureCount>0;
				if((failureThreshold > 1)&&(currState != 8)) {
				    generate = (currState == 1) /*Clean status*/
					? true
					: (currState == 2 || currState == 10 || currState == 4) ?
					(++failureCount >= failureThreshold)
					: true;
				    pObj.setFailureCount(generate?0:failureCount);
				} else if (fcupdate) {
				    generate = false;
				    failureCount = 0;
				}
				SnmpInterface interfaceObject =null;
				if(generate){
					switch(currState){
						case 1:
								severity = InterfaceHandlingDBUtil.getInstance().getThreshlodStatus(pObj,clearSeverity);
								pObj.setState(1);
								break;
						case 2:
								pObj.setState(2);
								severity = (Integer)intfSeverity.get(2);
								ifState = NmsUtil.GetString("webclient.alarm.intf.down");
								break;
						case 10:
								pObj.setState(2);
								severity = (Integer)intfSeverity.get(1);
								ifState = NmsUtil.GetString("webclient.alarm.intf.shutdown");
								break;
						case 4:
								pObj.setState(2);
								severity = (Integer)intfSeverity.get(3);
								if(operStatus == 4){
									ifState = NmsUtil.GetString("webclient.alarm.intf.unknown");
								}else if(operStatus == 3){
									ifState = NmsUtil.GetString("webclient.alarm.intf.testing");
								}else{
									ifState = NmsUtil.GetString("webclient.alarm.intf.notpresent");
								}
								break;
						case 8:
								// A stored state of 6 is handled as parent down: the parent down
								// period is ended and the state is set from the current SNMP
								// values.
								if(pObj.getState() == 6){
									DefaultLogger.INTF_DEBUG.printLog(Level.INFO,"Handling Parent Down for the interface " +pObj.getName());
									interfaceObject = (SnmpInterface)tApi.checkOut(
										pObj.getName(),DBServer.topodb.getLockTimeout());
									long currTime = System.currentTimeMillis();
									AvailabilityHandler.getInstance().endParentDown(interfaceObject.getMoID(),currTime);
									int currStatus = getCurrStatus(adminStatus, operStatus);
									if(currStatus == 1){
										interfaceObject.setState(1);
									}else{
										interfaceObject.setState(2);
									}
									tApi.updateObject(interfaceObject, false, true);
								} 
								// Unchanged status still lets template severity rules run;
								// continue skips the update and event for this interface.
								IntfTemplatesDBUtil.getInstance().checkAndUpdateSeverity(tApi,pObj,adminStatus,operStatus);
								continue;
					}
					try{
						updateInterfaceObjects(pObj,severity,ifState,adminStatus, operStatus);
					}catch (Exception exp) {
					        DefaultLogger.INTF_DEBUG.printLog(Level.INFO,"Problem while updating the interface Status Poll for the Interface " +pObj.getName()+" with IP "+pObj.getIpAddress()+" Exception : " +exp);
					        exp.printStackTrace();
				        }
				} else if (fcupdate || failureCount> 0) {
				    // Stores the new or reset count without a status update, either through
				    // CoreTopoUtil with old and new snapshots or by checking out the topology
				    // object and updating it.
				    try {
					if(CoreTopoUtil.isScalabilityEnabled){
					    SnmpInterface newIntfObj = new SnmpInterface();
					    newIntfObj.setProperties(oldIntfObj.getProperties());
					    newIntfObj.setFailureCount(failureCount);
						CoreTopoUtil.getInstance().updateFailureCount(oldIntfObj,newIntfObj);
					} else {
					    interfaceObject = (SnmpInterface)tApi.checkOut(pObj.getName(),DBServer.topodb.getLockTimeout());
					    interfaceObject.setFailureCount(failureCount);
					    tApi.updateObject(interfaceObject, false, true);
					}
				    } catch (Exception x) {
					x.printStackTrace();
				    }
				}
				
			}// Loop ends here

			// Written once for the whole response, using the same time as both start and end.
			if(pInfo!=null){
				try{
					long currTime = System.currentTimeMillis();
					PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, currTime, currTime, Boolean.TRUE.booleanValue());
				} catch(Exception exTest) {
					exTest.printStackTrace();
				}
			}
		}catch (Exception exc){
			exc.printStackTrace();
		}finally{
			this.removeResultListener();
		}
	}
	
	
	/**
	 * Processes the polled admin and oper status of a cached interface.
	 */
	public void processData(int adminStatus,int operStatus,InterfaceCache intf){
		try{
			int currState = manipulateIntfStatus(adminStatus,operStatus,intf);
			String ifState = NmsUtil.GetString("webclient.alarm.intf.up");
			int severity = clearSeverity;
			int failureCount = intf.getFailureCount();
			int failureThreshold = intf.getFailureThreshold();
			// Starts from whether the raw values differ from the cached ones, so a change of raw
			// value inside the same derived status can still reach the update.
			boolean generate = (adminStatus != intf.getIfAdminStatus()) || (operStatus != intf.getIfOperStatus());
			boolean fcupdate = failureCount>0;
			// Example with threshold 3 and a cached count of 1: a Down poll raises it to 2 and is
			// held, the next raises it to 3 and generates, and the count drops to 0.
			if(failureThreshold > 1 && currState != 8) {
			    generate = (currState == 1) /*Clean status*/
				? true
				: (currState == 2 || currState == 10 || currState == 4) ?
				(++failureCount>= failureThreshold)
				: true;
			    failureCount = generate ? 0 : failureCount;
			} else if (fcupdate) {
			    generate = false;
			    failureCount = 0;
			}
            // Status updates work on the topology object, while the cache only supplies the
            // previous values and failure count.
            SnmpInterface pObj = (SnmpInterface)tApi.getByName(intf.getName());
            SnmpInterface oldIntfObj = new SnmpInterface();
			oldIntfObj.setName(pObj.getName());
			oldIntfObj.setProperties(pObj.getProperties());
			if(generate){
			    // Keeps the topology object and the cache in step before the update.
			    pObj.setFailureCount(failureCount);
			    intf.setFailureCount(failureCount);
				switch(currState){
				// Here an unchanged state (8) that still reaches generate, because the raw status
				// values changed, is treated like Up when it is Up, and updates nothing otherwise.
				case 8: if(getCurrStatus(adminStatus,operStatus) != 1){
						return;
					}
					severity = InterfaceHandlingDBUtil.getInstance().getThreshlodStatus(pObj,clearSeverity);
					pObj.setState(1);
					break;
				case 1:
					severity = InterfaceHandlingDBUtil.getInstance().getThreshlodStatus(pObj,clearSeverity);
					pObj.setState(1);
					break;
				case 2:
					pObj.setState(2);
					severity = majorSeverity;
					ifState = NmsUtil.GetString("webclient.alarm.intf.down");
					break;
				case 10:
					pObj.setState(2);
					severity = criticalSeverity;
					ifState = NmsUtil.GetString("webclient.alarm.intf.shutdown");
					break;
				case 4:
					pObj.setState(2);
					severity = minorSeverity;
					if(operStatus == 4){
						ifState = NmsUtil.GetString("webclient.alarm.intf.unknown");
					}else if(operStatus == 3){
						ifState = NmsUtil.GetString("webclient.alarm.intf.testing");
					}else{
						ifState = NmsUtil.GetString("webclient.alarm.intf.notpresent");
					}
					break;
				}
				try{
				    updateInterfaceObjects(pObj,severity,ifState,adminStatus, operStatus);
				}catch (Exception exp) {
				    DefaultLogger.INTF_DEBUG.printLog(Level.INFO,"Problem while updating the interface Status Poll for the Interface " +pObj.getName()+" with IP "+pObj.getIpAddress()+" Exception : " +exp);
				    exp.printStackTrace();
				}
			} else if (fcupdate || failureCount> 0) {
			    // Here the cache gets the new count only when scalability mode is off.
			    try {
				if(CoreTopoUtil.isScalabilityEnabled){
				    SnmpInterface newIntfObj = new SnmpInterface();
				    newIntfObj.setProperties(oldIntfObj.getProperties());
				    newIntfObj.setFailureCount(failureCount);
					CoreTopoUtil.getInstance().updateFailureCount(oldIntfObj,newIntfObj);
				} else {
				    SnmpInterface interfaceObject = (SnmpInterface)tApi.checkOut(intf.getName(),DBServer.topodb.getLockTimeout());
				    interfaceObject.setFailureCount(failureCount);
				    tApi.updateObject(interfaceObject, false, true);
				    intf.setFailureCount(failureCount);
				}
			    } catch (Exception x) {
				x.printStackTrace();
			    }
			}
		}catch (Exception exc){
			exc.printStackTrace();
		}
	}


	private int manipulateSnmpVar(SnmpVar adminVar,SnmpVar operVar,SnmpInterface pObj){
		// Returns 8, treated as unchanged, only when neither variable has type 2; otherwise the
		// derived current and stored statuses are compared.
		if(adminVar.getType() != 2 && operVar.getType() != 2){
				return 8;
		}
		int currStatus = getCurrStatus((Integer)adminVar.toValue(),(Integer)operVar.toValue());
		int adminStat = pObj.getIfAdminStatus();
		int operStat = pObj.getIfOperStatus();
		int prevStatus = getCurrStatus(adminStat, operStat);
		return checkPortStatus(prevStatus,currStatus);
	}

	/**
	 * Same comparison as manipulateSnmpVar, with the previous values taken from the cache.
	 */
	private int manipulateIntfStatus(int adminStatus,int operStatus,InterfaceCache intf){
		int currStatus = getCurrStatus(adminStatus,operStatus);
		int adminStat = intf.getIfAdminStatus();
		int operStat = intf.getIfOperStatus();
		int prevStatus = getCurrStatus(adminStat,operStat);
		return checkPortStatus(prevStatus,currStatus);
	}
	
	/**
	 * Same comparison with the previous values taken from a topology interface.
	 */
	private int manipulateIntfStatus(int adminStatus,int operStatus,SnmpInterface intf){
		int currStatus = getCurrStatus(adminStatus,operStatus);
		int adminStat = intf.getIfAdminStatus();
		int operStat = intf.getIfOperStatus();
		int prevStatus = getCurrStatus(adminStat,operStat);
		return checkPortStatus(prevStatus,currStatus);
	}


	void removeResultListener() {
		// Clearing requestSvr makes repeated calls do nothing after the first.
		if(this.requestSvr != null) {
			this.requestSvr.removeResultListener(this.listener);
			this.listener = null;
			this.requestSvr = null;
		}
	}

	private void setError(String errorMessage){
		// Uses opmObj, so it is meant for instances built with a device.
		DefaultLogger.INTF_DEBUG.printLog(Level.INFO,errorMessage + " | DEVICE NAME : " + this.opmObj.getName());
	}

	/**
	 * This method updates the status to the topo object
	 */
	private void updateInterfaceObjects(SnmpInterface intfObject,int severity,String ifState,int adminStatus,int operStatus) {
		// Checks out the interface, which locks it; the finally block below unlocks it whether or
		// not anything was written.
		SnmpInterface interfaceObject = null;
		String text = "";
		String intfName = "";
	    try{
	    	interfaceObject = (SnmpInterface)tApi.checkOut(
					intfObject.getName(),DBServer.topodb.getLockTimeout());
		}catch(Exception exe){
			exe.printStackTrace();
		}
	    // If the checkout fails, the method returns without an update or an event.
	    if(interfaceObject == null){
               return;
        }

	    OpManagerObject opmObject = null;
	    // With this flag on, the owning device is looked up through the interface's parent node
	    // instead of this poller's device.
	    if(NmsUtil.leeEnabled){
	    	try{
				opmObject = (OpManagerObject)tApi.getByName(
				interfaceObject.getParentNode());
			}catch(Exception x){
				x.printStackTrace();
			}
	    }else{
	    	opmObject = opmObj;
	    }

		String ifDispName = interfaceObject.getDisplayName();
		boolean isAlarmSuppressed = false;

		if(opmObject == null){
			isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(interfaceObject.getParentNode());
		}else{
			isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(opmObject.getName());
		}
		boolean tempbool = true;
		// A clear result resets the failure count; any other result keeps the count held on the
		// passed interface.
		int failureCount = (severity == clearSeverity) ? 0 : intfObject.getFailureCount();
		// A suppressed device gets non-clear results written as clear; tempbool records that this
		// change was made.
		if (isAlarmSuppressed && severity != clearSeverity) {
			severity = clearSeverity;
			tempbool = false;
		}
		boolean updateInterface = false;
		// The topology object is written only when status, state, admin status or oper status
		// differ from what it already holds.
		if( interfaceObject.getStatus() != severity
		    || interfaceObject.getState() != intfObject.getState() 
		    || interfaceObject.getIfAdminStatus() != adminStatus
		    || interfaceObject.getIfOperStatus() != operStatus){

			interfaceObject.setStatus(severity);
			interfaceObject.setState(intfObject.getState());
			interfaceObject.setIfAdminStatus(adminStatus);
			interfaceObject.setIfOperStatus(operStatus);
			interfaceObject.setFailureCount(failureCount);
			updateInterface=true;
		}
		long ifIndex = interfaceObject.getIfIndex();
		interfaceObject.getIfDescr();
		String circuitID = interfaceObject.getIfCircuitID();
		// The display name and circuit ID are quoted before being put into the message template;
		// the circuit ID template takes three values, the other two.
		ifDispName="'"+ifDispName+"'";
		if((circuitID != null) && (!circuitID.equals(""))){
			circuitID="'"+circuitID+"'";
			text  = MessageFormat.format(NmsUtil.GetString("webclient.alarm.intfdetail.text"),new String[] { ifDispName,circuitID, ifState});
		}else{
			 text  = MessageFormat.format(NmsUtil.GetString("webclient.alarm.ifdispname.text"),new String[] { ifDispName,ifState });
		}
		try{
			if( updateInterface)
			tApi.updateObject(interfaceObject, false, true);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(interfaceObject != null)
					tApi.unlock(interfaceObject);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// State 1 gives an up event with clear severity, state 2 a down event; every caller sets
		// the state to 1 or 2 first.
		StringBuffer ifcsAC=null;
		String eventType="";
		if(intfObject.getState()==1){
			severity=clearSeverity;
			ifcsAC = new StringBuffer(UP_AC);
			eventType = "Interface Up";
		}else if(intfObject.getState()==2){
			ifcsAC = new StringBuffer(DOWN_AC);
			eventType = "Interface Down";
		}
		ifcsAC.append(ifIndex);
		
		// While the device is suppressed, an event is raised only when the severity was clear
		// before suppression was applied.
		if(isAlarmSuppressed && (severity != clearSeverity || !tempbool))return ;
		// The singleton has no device of its own, so the device is looked up through the
		// interface's parent node here.
		if(!NmsUtil.leeEnabled && opmObject == null){
			try{
				opmObject = (OpManagerObject)tApi.getByName(
				interfaceObject.getParentNode());
			}catch(Exception x){
				x.printStackTrace();
			}
		}
		DefaultLogger.INTF_DEBUG.printLog(Level.INFO,"RouterInterfaceStatusPoller :: "+ interfaceObject.getName() + "_Poll :: "+ text + " : "+eventType+" | adminStatus : "+adminStatus+" | operStatus : "+operStatus);
		// The event source is the interface name with "_Poll" appended, and the alarm code ends in
		// the ifIndex.
		OpManagerServerUtil.generateEvent( opmObject.getName(),severity, interfaceObject.getName()+"_Poll",opmObject.getCategory(),
		text,ifcsAC.toString(),opmObject.getDisplayName(),eventType);
	}


	/**
	 * Returns 8 when the status is unchanged since the previous poll, otherwise the current status.
	 */
	private int checkPortStatus(int prevStatus, int currStatus) {
		// Example: previous 1 and current 1 give 8; previous 1 and current 2 give 2.
		return (prevStatus == currStatus) ? 8 : currStatus;
	}

	/**
	 * Status flag values are :
	 * 1. Up
	 * 2. Down
	 * 4. Unknown
	 * 8. Unchanged (see checkPortStatus)
		10. Disabled...
	 */
	private int getCurrStatus(int adminStatus,int operStatus) {
		// Admin status down (2) gives 10 whatever the oper status is.
		if(adminStatus==2){
			return 10;
		}else if(operStatus == 1 || operStatus == 5){
			return 1;
		}else if ( operStatus== 4 ||operStatus == 6 || operStatus == 3){
			return 4;
		}
		else {
			// Down (2), lowerLayerDown (7) and any other value give 2; for example admin 1 with
			// oper 7 gives 2.
			return 2;
		}
	}
	
	/**
	 * Host, port, community and version come from the opmObj field, and timeout and retries from
	 * the parameter; the constructor passes the same object for both.
	 */
	private void setParamsOnRequestServer(OpManagerObject opmObject){
		requestSvr = new SnmpRequestServer();
		this.requestSvr.setTargetHost(opmObj.getIpAddress());
		this.requestSvr.setTargetPort(opmObj.getSnmpport());
		this.requestSvr.setCommunity(opmObj.getCommunity()); 
		this.requestSvr.setSendTimeoutEvents(true);
		this.requestSvr.setTimeout(opmObject.getSnmpTimeout());
		this.requestSvr.setRetries(opmObject.getSnmpRetries()); 

		String snmpVersion = opmObj.getVersion();
		// "v3" also sets the user and context name, "v2" maps to version code 1, and any other
		// text to 0; a null version leaves the library setting unchanged.
		if (snmpVersion != null) {
			if (snmpVersion.equals("v3")) 
			{
				this.requestSvr.setSnmpVersion(3);
				this.requestSvr.setPrincipal(opmObj.getUserName());
				this.requestSvr.setContextName(opmObj.getContextName());
			} 
			else if (snmpVersion.equals("v2")) 
			{
				this.requestSvr.setSnmpVersion(1);
			}
			else 
			{
				this.requestSvr.setSnmpVersion(0);
			}
		}
	}
	private String getStatusPollMode() {
		ResultSet rs = null;
		Statement stmt = null;
		// LIKE without a wildcard matches only the exact text, and only the first row is used.
		String query = "Select VALUE from IntfConfigurations where INTFPROP like 'StatusPoll'"; //No I18N
		// Stays "SNMP" when no row is found or the query fails.
		String mode  = "SNMP"; //No I18N
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				mode = rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
		}
		return mode;
	}	
	
	/**
	 * Pings one interface and applies the result through the outer poller's status and update
	 * methods, so up and down events follow the same rules as SNMP.
	 */
	class PerformPingOperationsForIntf{
		SnmpInterface snmpIntf;
		
		public PerformPingOperationsForIntf(SnmpInterface intf) {
			this.snmpIntf = intf;
		}
		
		/**This method will ping and add the status to snmpInterface
		 */
		public void performPing(){
			// The previous status comes from the stored admin and oper values; a stored admin down
			// gives 10, which never equals 1 or 2, so any ping result then counts as a change.
			int previousStatus = getCurrStatus(snmpIntf.getIfAdminStatus(),snmpIntf.getIfOperStatus());
			// Any "result" value other than "true" is treated as a ping failure.
			String pingTest = OpManagerPing.getExecPingProps(snmpIntf.getIpAddress()).getProperty("result");
			int state = 8;
			if(pingTest.equalsIgnoreCase("true")){
				state = checkPortStatus(previousStatus,1);
			}else{
				state = checkPortStatus(previousStatus,2);
			}
			checkAndUpdatePresentStatusToInterface(snmpIntf,state);
		}
		
		private void checkAndUpdatePresentStatusToInterface(SnmpInterface snmpIntf,int currentState) {
			// Ping cannot read admin status, so 1 is written for admin status, and oper status is
			// 1 unless the ping failed.
			int adminStatus = 1;
			int operStatus = 1;
		    String ifState = NmsUtil.GetString("webclient.alarm.intf.up");
		    int severity = clearSeverity;
		    SnmpInterface oldIntfObj = new SnmpInterface();
			oldIntfObj.setName(snmpIntf.getName());
			oldIntfObj.setProperties(snmpIntf.getProperties());
			int failureCount = snmpIntf.getFailureCount();
		    int failureThreshold = snmpIntf.getFailureThreshold();
		    boolean generate = true, fcupdate = snmpIntf.getFailureCount()>0;
		    // Only a ping failure counts toward the threshold. A success resets the count through
		    // the Up case, or here when the status is unchanged.
		    if(currentState == 2) {
			// Example with threshold 3 and a stored count of 2: a failed ping raises it to 3,
			// generates a down event and the written count comes from the interface.
			if (failureThreshold > 1) {
			    failureCount = snmpIntf.getFailureCount();
			    generate = (++failureCount >= failureThreshold);
			}
		    } else if (currentState == 8 && fcupdate) {
			generate = false;
			failureCount = 0;
		    }
			if(generate){
			    switch(currentState){
			    case 1:
				severity = InterfaceHandlingDBUtil.getInstance().getThreshlodStatus(snmpIntf,clearSeverity);
				operStatus = 1;
				snmpIntf.setState(1);
				snmpIntf.setFailureCount(0);
				break;
			    case 2:
				snmpIntf.setState(2);
				operStatus = 2;
				severity = majorSeverity;
				ifState = NmsUtil.GetString("webclient.alarm.intf.down");
				break;
			    // An unchanged result without a pending failure count updates nothing.
			    case 8:
						return;
			    }
			    try{
				updateInterfaceObjects(snmpIntf,severity,ifState,adminStatus,operStatus);
			    }catch (Exception exp) {
				DefaultLogger.INTF_DEBUG.printLog(Level.INFO,"Problem while updating the interface Status Poll for the Interface " +snmpIntf.getName()+" with IP "+snmpIntf.getIpAddress()+" Exception : " +exp);
				System.err.println("Problem while updating the interface Status Poll for the Interface with IP "+snmpIntf.getIpAddress());
				exp.printStackTrace();
			    }
			} else if (fcupdate || failureCount> 0) {
			    // Stores the raised or reset count through CoreTopoUtil in scalability mode,
			    // otherwise by checking out and updating the topology object.
			    try {
				if(CoreTopoUtil.isScalabilityEnabled){
				    SnmpInterface newIntfObj = new SnmpInterface();
				    newIntfObj.setProperties(oldIntfObj.getProperties());
				    newIntfObj.setFailureCount(failureCount);
					CoreTopoUtil.getInstance().updateFailureCount(oldIntfObj,newIntfObj);
				} else {
				    SnmpInterface interfaceObject = (SnmpInterface)tApi.checkOut(snmpIntf.getName(),DBServer.topodb.getLockTimeout());
				    interfaceObject.setFailureCount(failureCount);
				    tApi.updateObject(interfaceObject, false, true);
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			}
		}
		
	}


	
	
}
