/*
 * Polls the Windows services of the licensed Exchange, MSSQL and Active Directory add-ons on a
 * device. It compares each service's reported state with its stored Services row, then raises up
 * or down events and opens or closes availability periods when the state changes. A poll starts in
 * test(opmObj, pInfo), which registers the instance in the static deviceMap by device name and
 * hands it to WMIServicesScheduler; run() then queries each add-on, releases the slot and chains
 * to NTServicesPoller for plain NT services. Results pushed by an agent enter through
 * saveServicesPollsUsingAgent and reach the same checkStatusAndAddEvent logic. Other methods
 * rewrite STATE, PREVSTATE and STATUS for all of a device's services when the device's
 * availability changes, and each DataAccess.update here is followed by sending a clone of the
 * DataObject to MonitorNotifier.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.WMIServicesScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.NTServicesPoller;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Each instance carries one device's poll: test stores the device and polling record in fields and
 * schedules the instance, and run reads them later on the scheduler's thread.
 */
public class WMIServicesPoller implements Runnable {

	private static final String SERVICES_CLASS_NAME = "Win32_BaseService";
	private static final String STATE_PROPERTY_NAME = "STATE";
	private static final String NAME 		= "NAME";
	private static final String RUNNING_STATE   = "Running";
	private static final String STOPPED_STATE = "Stopped";
    private static final String APPLICATION_SERVICE_DOWN = "_SERVICE_DOWN";
    private static final String APPLICATION_SERVICE_UP = "_SERVICE_UP";
    
	/**
	 * Resolved once in the static block: clearSeverity is the clear level, serviceDownSeverity the
	 * level one step before clear on the SeverityIterator, and unmanagedSeverity the unknown
	 * level.
	 */
	private static int clearSeverity ;
	private static int serviceDownSeverity ;
	private static int unmanagedSeverity;

	/**
	 * Set in test(opmObj, pInfo) before the instance is scheduled, and read by run and
	 * test(String).
	 */
	OpManagerObject opmObj;
	Vector evtVect;
	boolean needClear;
	boolean needNTDown;
	String acUp;
	
	/**
	 * Polling record for the current run; null when test was called without one, which turns off
	 * sub-poll timing, the NT polling record and the audit.
	 */
	private PollingInfo pInfo = null;
	private static EventAPI eApi = null;
	private static LicenseUtil licenseUtil = null;
	private static AvailabilityHandler availHandler = null;

    private PollingInfo pInfoNT = null;
    /**
     * Looked up lazily on the first agent push and reused by later calls on the same instance.
     */
    private TopoAPI tApi = null;
	
	/**
	 * Maps a device name to the poller registered for it. test refuses to register a second poller
	 * while an entry exists, and the entry is removed by run's finally block or when scheduling
	 * fails.
	 */
	private static Hashtable deviceMap = new Hashtable();

    static {

        // Placing the iterator at clear lets getPrevious(1) give the severity used for
        // service-down events.
        SeverityIterator iter = (SeverityInfo.getInstance()).getIterator();
        iter.moveToClear();
        clearSeverity = iter.getCurrent();
        serviceDownSeverity = iter.getPrevious(1);
        unmanagedSeverity = ((SeverityInfo.getInstance()).getUnknown());
        licenseUtil = LicenseUtil.getInstance();
        availHandler = AvailabilityHandler.getInstance();
        // Class initialisation blocks until the EventAPI lookup returns non-null, retrying every
        // 100 ms, so the first use of this class on any thread waits here.
        while(eApi == null){
            eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
            try{
            	Thread.sleep(100);
            } catch(Exception ex){
            }
        }
    }

    public void run() {
        try {

            // On probe installs with a disconnected network share the whole poll is skipped. The
            // return still passes through finally, so the deviceMap slot is released, but the NT
            // services poll and audit below do not run.
            if ( ( NmsUtil.isOPMProbe || NmsUtil.isMSPProbe ) && SharedFolderConnectionChecker.isNetworkShareDisconnected() ) {
                OpManagerLogger.WMI_SCRIPT.log("WMIServicesPoller::: - Skipped for device"+opmObj.getName()+" due to Shared fodler disconnection.",3);
                return;
            }
            if(licenseUtil.isAddonEnabled("MSExchangeMonitoring")){
                test("Exchange");
            }
            if(licenseUtil.isAddonEnabled("MSSQLMonitoring")){
                test("MSSQL");
            }
            // AD services are polled only on devices whose category is DomainController, on top of
            // the license check.
            if (opmObj.getCategory().equals("DomainController")) {
                if(licenseUtil.isAddonEnabled("ActiveDirectoryMonitoring")){
                    test("AD");
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Releasing the slot here lets the next scheduled poll for this device register, even
            // if an add-on poll threw.
            deviceMap.remove(opmObj.getName());
        }
        PollingInfo pInfoNT = null;
        if (pInfo != null) {
          // Builds a separate polling record for the NT services pass from the agent and period of
          // the caller's record; with no caller record, NTServicesPoller gets null.
          pInfoNT = new PollingInfo(System.currentTimeMillis(),"SERVICE-POLL", pInfo.getAgent(), "NT-SERVICES", pInfo.getPeriod());
          pInfoNT.setMinID(-2L);
        }
        new NTServicesPoller().test(opmObj, pInfoNT);
        if (pInfo!=null) {
           if(pInfo.getSubPollList()!=null){
            try {
                PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
            }catch (Exception exTest) {
                exTest.printStackTrace();
            }
           }
        }
        
    }

    /**
     * Entry point with no polling information.
     */
    public void test(OpManagerObject opmObj) {
        test(opmObj, null);
	}

    public void test(OpManagerObject opmObj, PollingInfo pInfo) {
        try{
        	String name = opmObj.getName();
        	// If a poller for the same device name is still registered, this call is dropped
        	// rather than queued.
        	synchronized(deviceMap){
        		WMIServicesPoller wsp = (WMIServicesPoller)deviceMap.get(name);
        		if(wsp != null){
        			OpManagerLogger.WMI_SCRIPT.log("WMIServicesPoller polling still pending for :: "+opmObj.getMoID(), 3);
        			return;
        		}
        		//store this so that there could be only one WSP for the device at any time point
        		deviceMap.put(name,this);
        	}
        	this.opmObj=opmObj;
        	this.evtVect=evtVect;
        	this.needClear=needClear;
        	this.needNTDown=needNTDown;
        	this.acUp=acUp;
        	this.pInfo = pInfo;
        	try{
				// If scheduleNow returns false or throws BadInitializeException, run will never
				// execute, so the entry is removed here; otherwise it would block every later poll
				// for this device.
				if(!WMIServicesScheduler.getInstance().scheduleNow(this)){
					if(WMIProvider.isWMIDebug()) {
						OpManagerLogger.WMI_SCRIPT.log("Unable to schedule WMIServicesPoller for "+name, 3);
					}
					deviceMap.remove(name);
				}
        	}catch(BadInitializeException bie){
				deviceMap.remove(name);
        		bie.printStackTrace();
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
 
	/**
	 * Polls one add-on's services with a single WMI query and passes the rows to
	 * checkStatusAndAddEvent. Example: stored services A and B give the filter NAME='A' OR
	 * NAME='B' against Win32_BaseService, which fetches NAME and STATE.
	 */
	private void test(String applicationName) {
        Row esRow = null;
        Row snRow = null;
        try {
        	DataObject applicationServicesDO = getApplicationServicesForDevice(opmObj.getName(), applicationName);
            if (!applicationServicesDO.containsTable("Services")) {
                return;
            }
            // Timing for this add-on goes into a sub-entry of the caller's PollingInfo; without
            // one, no timing is kept.
            PollingInfo appPollInfo = (pInfo != null) ? pInfo.getSubPollingInfo(System.currentTimeMillis(), applicationName) : null;
            HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(opmObj.getName());
            String  collectMachineName = APIUtil.getInstance().getPollUsing(opmObj.getName(), true);
            ArrayList variableColumns = new ArrayList();
        	variableColumns.add(NAME);
        	variableColumns.add(STATE_PROPERTY_NAME);
        	String criteria = "";
        	HashMap prevServiceStatusMap = new HashMap();
        	String condition = "";
        	Iterator esdIte = applicationServicesDO.getRows("Services");
        	while (esdIte.hasNext()) {
        		esRow = (Row) esdIte.next();
        		snRow = applicationServicesDO.getFirstRow("ServicesDefinition", esRow);
        		String serviceName = (String) snRow.get("SERVICENAME");
        		Integer serviceStatus = (Integer) esRow.get("STATUS");
        		// Stored STATUS is keyed by the upper-cased service name, so matching against WMI
        		// names ignores case.
        		prevServiceStatusMap.put(serviceName.toUpperCase(), serviceStatus);
            	// condition is empty for the first name and " OR " after it, so the filter never
            	// starts with a separator.
            	criteria = criteria + condition + NAME + "='" + serviceName + "'";
				condition = " OR ";
        	}
        	// With no service rows the criteria stays empty and no WMI request is sent.
        	if (criteria.trim().length() > 0) { 
        		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, null, SERVICES_CLASS_NAME, variableColumns, criteria, true);
        		WMIDataFetcherInterface wmiDFInterface = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        		Long reqToDevTime = System.currentTimeMillis();
				DefaultTableModel wmiOpTableModel = wmiDFInterface.getWMIDataAsTableModel(dataFetchProps);
        		Long respFromDevTime = System.currentTimeMillis();
        		if(appPollInfo != null){
					appPollInfo.setReqToDevTime(reqToDevTime);
					appPollInfo.setRespFromDevTime(respFromDevTime);
					appPollInfo.setStoreTime(appPollInfo.getRespFromDevTime());
					appPollInfo.incrementReqSent();
				}
        		// An empty WMI result changes nothing. In a non-empty result, any stored service
        		// that is missing counts as down in checkStatusAndAddEvent.
        		if(!wmiOpTableModel.getDataVector().isEmpty()){
        			checkStatusAndAddEvent(opmObj, wmiOpTableModel, prevServiceStatusMap, applicationServicesDO, applicationName,null);
				}
				dataFetchProps = null;
        	}  
        	if (appPollInfo != null) {
				appPollInfo.setCollectionTime(System.currentTimeMillis());
			}
			hrd = null;
        } catch (WMIDataException wmiEx) {
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Applies service states pushed by an agent instead of fetched over WMI. processData must hold
     * deviceName, applicationName and applicationServices, a list of maps with String values under
     * Name and State; DATACOLLECTTIME, if present, is in seconds. deviceName is removed from the
     * caller's map.
     */
    public void saveServicesPollsUsingAgent(Map processData) {
		try {
			String deviceName = (String) processData.remove("deviceName");
			if(tApi == null) {
                tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            } 
			OpManagerObject opmObject = null;
            try {
                // A failed device lookup ends the call with nothing changed.
                opmObject = (OpManagerObject) tApi.getByName(deviceName);
            } catch (Exception ex) {
                ex.printStackTrace();
				return;
            }
			Row esRow = null;
			Row snRow = null;
			String applicationName = (String) processData.get("applicationName");
			DataObject applicationServicesDO = getApplicationServicesForDevice(deviceName, applicationName);
            if (!applicationServicesDO.containsTable("Services")) {
                return;
            }
			HashMap prevServiceStatusMap = new HashMap();
        	Iterator esdIte = applicationServicesDO.getRows("Services");
			while (esdIte.hasNext()) {
        		esRow = (Row) esdIte.next();
        		snRow = applicationServicesDO.getFirstRow("ServicesDefinition", esRow);
        		String serviceName = (String) snRow.get("SERVICENAME");
        		Integer serviceStatus = (Integer) esRow.get("STATUS");
        		prevServiceStatusMap.put(serviceName.toUpperCase(), serviceStatus);
        	}
			List resList = (List)processData.get("applicationServices");
			// Without an applicationServices list, nothing is compared.
			if (resList == null) {
				return;
			}
			Long collectionTime_Agent = null;
			String dataCollectionTime = (String) processData.get("DATACOLLECTTIME");
			if (dataCollectionTime != null) {
				// Converts seconds to milliseconds, e.g. "120" becomes 120000. This time, instead
				// of the current clock, then marks where down periods start or end.
				collectionTime_Agent = Long.parseLong(dataCollectionTime) * 1000;
			}
			ArrayList<String> tableColumns = new ArrayList<String>();
			tableColumns.add("Name");
			tableColumns.add("State");
			// Column order matters: checkStatusAndAddEvent reads the name from index 0 and the
			// state from index 1, matching the NAME, STATE order of the WMI table.
			DefaultTableModel wmiOpTableModel = new DefaultTableModel(tableColumns.toArray(),0);
			Iterator itr = resList.iterator();
			while(itr.hasNext()) {
				Vector values = new Vector();
				Map dataMap = (Map)itr.next();
				for (String col : tableColumns) {
					// A value that is not a String throws ClassCastException, which the outer
					// catch logs, and the whole batch is abandoned.
					values.add((String)dataMap.get(col));
				}
				wmiOpTableModel.addRow(values);
			}
			checkStatusAndAddEvent(opmObject, wmiOpTableModel, prevServiceStatusMap, applicationServicesDO, applicationName, collectionTime_Agent);
		} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Compares current states with stored rows for one add-on and records transitions, using
     * dataCollectionTime as the transition time when it is given. Nothing is written unless at
     * least one row changed; then the whole DataObject is saved once.
     */
    private void checkStatusAndAddEvent(OpManagerObject opmObj, DefaultTableModel wmiOpTableModel, HashMap prevServiceStatusMap, DataObject applicationServicesDO, String applicationName, Long dataCollectionTime) {
		try {
			Vector applicationServiceData = wmiOpTableModel.getDataVector();
			String serviceName = "";
			String currStatusStr = "";
			String serviceDisplayName = "";
			boolean updateDO = false;
			Iterator serviceRowsIte = null;
			Row serviceRow = null;
			HashMap currServiceStatusMap = new HashMap();
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(opmObj.getName());
			// Unmanaged devices are skipped entirely, so their stored states stay frozen.
			boolean isManaged = NTServicesPoller.isDeviceManaged(opmObj.getMoID());
			if(!isManaged){
				if(WMIProvider.isWMIDebug()) {
					OpManagerLogger.WMI_SCRIPT.log("WMIServicesPoller - Skipping the AD/Exchnage/MSSQL ServicePoll of "+opmObj.getName(),3);
				}
				return;
			} 
			Properties ac = null;
			for(Enumeration esEnu = applicationServiceData.elements(); esEnu.hasMoreElements();)	{
				Vector serviceStat = (Vector)esEnu.nextElement();
				// Concatenating with an empty string turns a null cell into the text "null", which
				// then counts as not running.
				serviceName = serviceStat.elementAt(0)+"";
				currStatusStr = serviceStat.elementAt(1)+"";
				currServiceStatusMap.put(serviceName.toUpperCase(), currStatusStr);
                
			}
			serviceRowsIte = applicationServicesDO.getRows("ServicesDefinition");
    		while (serviceRowsIte.hasNext()) {
    			String message = "";
				String servicesWentDownAC = "";
				String servicesCameUpAC = "";
    			serviceRow = (Row) serviceRowsIte.next();
        		String currServiceName = ((String)serviceRow.getOriginalValue("SERVICENAME")).toUpperCase();
				serviceDisplayName = ((String)serviceRow.getOriginalValue("DISPLAYNAME"));
				// A service missing from the current result has no entry, so currStatusStr is null
				// and the service counts as down. Only a trimmed, case-insensitive "Running"
				// counts as up; "Stopped" and every other state map to serviceDownSeverity.
				currStatusStr = (String) currServiceStatusMap.get(currServiceName);
				int currStatus = (currStatusStr !=null && currStatusStr.trim().equalsIgnoreCase(RUNNING_STATE))?clearSeverity:serviceDownSeverity;
				int prevStatus = ((Integer)prevServiceStatusMap.get(currServiceName)).intValue();
				Integer serviceDefinitionID = (Integer) serviceRow.getOriginalValue("SERVICEDEFINITIONID");
				// MOID and STATE come from the Services row of this definition row; the MOID also
				// forms the event entity deviceName_moid, which up and down events share.
				long moid = ((Long)applicationServicesDO.getRow("Services",serviceRow).get("MOID")).longValue();
				int prevState = ((Integer)applicationServicesDO.getRow("Services",serviceRow).get("STATE")).intValue();
				// A service already recorded as down (STATE not 1 and STATUS not clear) only
				// produces output when it comes back, so staying down raises no repeat event.
				// Trace: STATE 2, STATUS down, WMI says Running; the row gets STATUS clear and
				// STATE 1, the down period closes, and an up event with code
				// <app>_SERVICE_UP_<definition id> is raised.
				if (prevState != 1 && prevStatus != clearSeverity) {
					if (currStatus == clearSeverity) {
						servicesCameUpAC = applicationName+APPLICATION_SERVICE_UP+"_"+serviceDefinitionID;
						updateServiceStatus(applicationServicesDO, serviceDefinitionID, clearSeverity , 1);
						updateDO = true;
						if (dataCollectionTime != null) {
							availHandler.endDownState(moid,dataCollectionTime);
						} else {
							availHandler.endDownState(moid,System.currentTimeMillis());
						}
						message = serviceDisplayName + " " + StatusMessages.SERVICECAMEUPMSG;
                        ac = new Properties();
			            ac.put("ALARMCODE",servicesCameUpAC);
                        ac.put("displayName", opmObj.getDisplayName());
						ac.put("EVENTTYPE", "Windows Services Up");
						OpManagerServerUtil.generateEvent(opmObj.getName(),clearSeverity,opmObj.getName()+"_"+moid,opmObj.getCategory(),message, ac);
					}
				} else {
					// A service that is still running needs no write, unless it was left at STATE 2
					// under suppression; then STATE returns to 1 and its down period ends. A service that is now down
					// gets STATE 2, its down period started, and a down event, unless alarms for
					// the device are suppressed. Under suppression, STATUS is written as clear but
					// STATE is still set to 2.
					if (currStatus == clearSeverity) {
						// still running; only a STATE left at 2 under suppression needs an update
						if (prevState == 2) {
							updateServiceStatus(applicationServicesDO, serviceDefinitionID, clearSeverity, 1);
							updateDO = true;
							if (dataCollectionTime != null) {
								availHandler.endDownState(moid,dataCollectionTime);
							} else {
								availHandler.endDownState(moid,System.currentTimeMillis());
							}
						}
					} else {
						// Trace without suppression: STATE 1, STATUS clear, WMI says Stopped; the
						// row gets STATUS down and STATE 2, a down event with code
						// <app>_SERVICE_DOWN_<definition id> is raised, and a down period starts.
						if(!isAlarmSuppressed){
							servicesWentDownAC = applicationName+APPLICATION_SERVICE_DOWN+"_"+serviceDefinitionID;
							updateServiceStatus(applicationServicesDO, serviceDefinitionID, serviceDownSeverity, 2);
							message = serviceDisplayName + " " + StatusMessages.SERVICEWENTDOWNMSG;
                            ac = new Properties();
					        ac.put("ALARMCODE",servicesWentDownAC);
                            ac.put("displayName", opmObj.getDisplayName());
							ac.put("EVENTTYPE", "Windows Services Down");
							OpManagerServerUtil.generateEvent(opmObj.getName(),serviceDownSeverity,opmObj.getName()+"_"+moid,opmObj.getCategory(),message, ac);
						}else{
							updateServiceStatus(applicationServicesDO, serviceDefinitionID, clearSeverity, 2);
						}
						updateDO = true;
						if (dataCollectionTime != null) {
							availHandler.startDownState(moid,dataCollectionTime);	
						} else {
							availHandler.startDownState(moid,System.currentTimeMillis());
						}
					}
				}
        	}
			if(updateDO) {
				// The copy sent to MonitorNotifier is taken before DataAccess.update, so it holds
				// the rows as changed in this pass.
				DataObject cloneDO = (DataObject) applicationServicesDO.clone();
				DataAccess.update(applicationServicesDO);
				sendUpdateDO(cloneDO);
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory DataObject, which the caller persists. When no Services row has
     * the given SERVICEDEFINITIONID, nothing happens.
     */
    private void updateServiceStatus(DataObject applicationServicesDO,
            Integer serviceDefinitionID, int status, int state)  throws Exception {
        Row esRow = null;
        Iterator esRows  = applicationServicesDO.getRows("Services", new Criteria(new Column("Services","SERVICEDEFINITIONID"), serviceDefinitionID, QueryConstants.EQUAL));
        if (esRows.hasNext()) {
            esRow = (Row) esRows.next();
            esRow.set("STATUS", new Integer(status));
            esRow.set("STATE", new Integer(state));
            applicationServicesDO.updateRow(esRow);
        }
    }
    
    /**
     * Loads a device's Services and ServicesDefinition rows together with the add-on's definition
     * table: XCHGSERVICES for Exchange, otherwise the application name plus ServicesDefinition,
     * e.g. MSSQLServicesDefinition. Returns null if the fetch throws.
     */
    public DataObject getApplicationServicesForDevice(String deviceName, String applicationName) {
        try {
        	DataObject applicationServicesDO = null;
			ArrayList tables = new ArrayList();
			if (applicationName.equals("Exchange")) {
				tables.add("XCHGSERVICES");
			} else {
				tables.add(applicationName+"ServicesDefinition");
			}
			tables.add("Services");
			tables.add("ServicesDefinition");
			applicationServicesDO = DataAccess.get(tables, new Criteria(new Column("Services","PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
			return applicationServicesDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
    }
    
    /**
     * Drops the EventAPI reference and swaps in an empty deviceMap, so any registered device slots
     * are forgotten.
     */
    public static void releaseResources() {
		eApi = null;
		deviceMap = new Hashtable();
	}

	
	/**
	 * The state passed here goes to NTServicesDBUtil and is written to the STATE column of every
	 * add-on Services row on the device.
	 */
	public void startDownState(OpManagerObject opmObj) {
		updateAvailState(opmObj,6,serviceDownSeverity);
	}
	public void startDependentUnavailable(OpManagerObject opmObj) {
                updateAvailState(opmObj,3,serviceDownSeverity);
	}
	public void setActive(OpManagerObject opmObj, int prevState) {
		updateAvailState(opmObj,1, clearSeverity);
	}
	/**
	 * Keeps the caller's state but pairs it with the unknown severity.
	 */
	public void setUnManaged(OpManagerObject opmObj, int state) {
                updateAvailState(opmObj,state, unmanagedSeverity);
	}
        public void setManaged(OpManagerObject opmObj, int prevState) {
                updateAvailState(opmObj,1, clearSeverity);
        }

	public void  updateAvailState (OpManagerObject opmObj, int state, int status) {
		NTServicesDBUtil.getInstance().updateNTServicesAvailState(opmObj.getName(), state, status);
		updateADMSSQLExchangeAvailState(opmObj, state, status);
	}
	
    /**
     * Moves every Services row of the device to a new availability state, closing the old period
     * and opening the new one at one shared timestamp. The left joins add each licensed add-on's
     * definition table, and AD only on DomainController devices.
     */
    public void updateADMSSQLExchangeAvailState(OpManagerObject opmObj, int state, int status) {
    	try {
    		long currTime = System.currentTimeMillis();
    		SelectQuery sqi = new SelectQueryImpl(new Table("Services"));
    		sqi.addSelectColumn(new Column("Services", "*"));
    		if (opmObj.getCategory().equals("DomainController")) {
				if(licenseUtil.isAddonEnabled("ActiveDirectoryMonitoring")){
					sqi.addSelectColumn(new Column("ADServicesDefinition","SERVICEDEFINITIONID"));
					sqi.addJoin(new Join("Services","ADServicesDefinition", new String[] {"SERVICEDEFINITIONID"}, new String[] {"SERVICEDEFINITIONID"}, Join.LEFT_JOIN));
				}
    		}
			if(licenseUtil.isAddonEnabled("MSSQLMonitoring")){
				sqi.addSelectColumn(new Column("MSSQLServicesDefinition","SERVICEDEFINITIONID"));
				sqi.addJoin(new Join("Services","MSSQLServicesDefinition", new String[] {"SERVICEDEFINITIONID"}, new String[] {"SERVICEDEFINITIONID"}, Join.LEFT_JOIN));
			}
			if(licenseUtil.isAddonEnabled("MSExchangeMonitoring")){
				sqi.addSelectColumn(new Column("XCHGSERVICES","*"));
				sqi.addJoin(new Join("Services","XCHGSERVICES", new String[] {"SERVICEDEFINITIONID"}, new String[] {"SERVICEDEFINITIONID"}, Join.LEFT_JOIN));
			}
    		sqi.setCriteria(new Criteria(new Column("Services", "PARENTDEVICENAME"), opmObj.getName(), QueryConstants.EQUAL));
    		DataObject availDO = DataAccess.get(sqi);
    		Iterator itr = availDO.getRows("Services");
    		long moid;
    		int prevState;
    		Integer currPrevStateVal; 
    		Integer prevStateColmnVal;
    		while(itr.hasNext()) {
    			Row serviceRow = (Row)itr.next();
    			prevState =((Integer)serviceRow.get("STATE")).intValue();
    			prevStateColmnVal = (Integer)serviceRow.get("PREVSTATE");
    			currPrevStateVal = prevStateColmnVal;
    			moid =((Long)serviceRow.get("MOID")).longValue();
    			// Leaving a non-active state closes its period; when the state left is down (2),
    			// this is remembered in PREVSTATE so it can be restored.
    			if(prevState != 1) {
    				availHandler.endPreviousAvailState(prevState, moid, currTime);
    				if(prevState == 2) {
    					currPrevStateVal = new Integer(2);
    				}
    			}
    			serviceRow.set("STATE", new Integer(state));
    			serviceRow.set("PREVSTATE", currPrevStateVal);
    			
    			serviceRow.set("STATUS", new Integer(status));
    			// Any non-active target state opens a period for that state.
    			if(state != 1) {
    				availHandler.startCurrentAvailState(state, moid, currTime);
    			} else if(state == 1) {
    				if(prevStateColmnVal.intValue() == 2) {
    					serviceRow.set("STATUS", new Integer(serviceDownSeverity));
    					availHandler.startDownState(moid, currTime);
    				}
    				serviceRow.set("STATE", prevStateColmnVal);
    				serviceRow.set("PREVSTATE",new Integer(1));
    			}
				availDO.updateRow(serviceRow);
    		}
			// The update and notification run even when the device has no Services rows.
			DataObject cloneDo = (DataObject) availDO.clone();
			DataAccess.update(availDO);
			sendUpdateDO(cloneDo);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Notification failures are logged and not rethrown, so the database change already made stays
     * in place.
     */
    private static void sendUpdateDO(DataObject updateDO) {
        try {
            MonitorNotifier.sendData(updateDO, 336, 1);
        } catch(Exception exc) {
            exc.printStackTrace();
        }
    }
	
	/**
	 * Resets STATUS of the first Services row for the entity's MOID to clear, leaving STATE and
	 * availability periods as they are. A service still at STATE 2 then takes the second branch of
	 * checkStatusAndAddEvent on its next poll: if still down, a fresh down event is raised; if
	 * running, STATE returns to 1.
	 */
	public static void manualClear( String entity) {
		long moid = ServicesUtil.getInstance().getMOID(entity);
		try {
			DataObject dObj = getDO(moid);
			Row row = dObj.getFirstRow("Services");
			row.set("STATUS", Integer.valueOf(clearSeverity));
			dObj.updateRow(row);
			DataObject cloneDO = (DataObject) dObj.clone();
			DataAccess.update(dObj);
			sendUpdateDO(cloneDO);
		} catch (DataAccessException x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Fetches the Services rows whose MOID matches.
	 */
	private static DataObject getDO(long moid)throws DataAccessException {
		return DataAccess.get("Services", new Criteria(new Column("Services", "MOID"), Long.valueOf(moid),QueryConstants.EQUAL));
	}
	
	
	
}
