/*
 * Polls IPMI hardware sensors on a managed device and saves the readings as sensor rows,
 * statistics and alarms. The SNMP path starts in collectIPMISensorData: a static in-queue list
 * skips a device whose earlier poll is still running, then pollandStoreData fetches each
 * category's OIDs through SnmpTarget into oidDataMap and storeData turns that map into
 * HardwareSensor and statistics rows. The REST path starts in collectIPMISensorDataUsingRESTAPI,
 * which looks up the device's type and virtual type and hands per-category API objects to a poller
 * class chosen by the poll's group name. Both paths finish by passing PollingInfo timings to
 * PollDataCollAudit when stats are enabled. The instance fields hostName and oidDataMap carry
 * state from one step of a poll to the next.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmDataUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.LeafSyntax;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;
import com.calvodex.opmanager.server.restapi.RESTAPIPoll;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//IPMI - starting point of polling all IPMI data.
public class IPMIPoll {
    
	/**
	 * Shared helper for reading the hardware sensor DataObject, deleting stale sensors, raising
	 * alarms and mapping severities to health text.
	 */
	public HardwareSensorUtil sensorutil = null;
	/**
	 * MIB lookup used by convertToEnumeratedString to turn numeric status values into enumerated
	 * labels; when it is null, the raw values are kept.
	 */
	MibOperations mibops = null;
    /**
     * Static but reassigned by every constructor call, so all instances end up sharing the most
     * recently fetched audit instance.
     */
    private static DataCollectionAudit audit = null;
    private String hostName;
    private List<List> oidList;
    /**
     * Collected values keyed by the requested column OID; each IPMISensorObject maps an instance
     * suffix to its value string, and storeData reads it after every category has been fetched.
     */
    private Map<String, IPMISensorObject> oidDataMap;
    private static String dell_Manufacturer = "Dell Inc.";
    private static String ibm_Manufacturer = "IBM";
    
    /**
     * Poll ids whose collection is in progress, shared by all instances and touched only through
     * the two static synchronized methods below.
     */
    private static List<Long> inQueueList = new ArrayList<Long>();
    
    static OpmDataUtil graphUtil = OpmDataUtil.getInstance();
    
    public IPMIPoll()
    {
        // The MIB operations come from the server's shared SnmpTarget, while each request builds
        // its own target in getSnmpTarget.
        mibops = PureServerUtils.getSnmpTarget().getMibOperations();
        oidDataMap = new ConcurrentHashMap<String, IPMISensorObject>();
        sensorutil = new HardwareSensorUtil();
        audit = DataCollectionAudit.getInstance();
    }
    
    /**
     * Runs one SNMP collection for obj unless it is already queued; moid -1 marks an object with
     * no database id and is skipped entirely.
     */
    public void collectIPMISensorData(ManagedObject obj, PolledData pd, List devicesInQueue)
    {
        long moid = obj.getMoID();
        String type = pd.getName();
        type = obj.getType().toLowerCase();
        String virtualType = "";
        long pollId = pd.getId();
        // The address to poll is resolved from the object name and kept in the field so that later
        // steps and their log messages can use it.
        hostName = APIUtil.getInstance().getPollUsing(obj.getName(), true);
        if (obj instanceof OpManagerObject) {
            OpManagerObject opmObj = (OpManagerObject) obj;
            virtualType = opmObj.getVirtualType();
        }
        PollingInfo pinfo = null;
        // PollingInfo is only built when stats are enabled; every later timing call checks it for
        // null.
        if (pd.isStatsEnabled()) {
            pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
            pinfo.setMinID(pd.getId());
        }
        if (moid != -1) {
            // A device already in the queue is logged as pending and not polled again, but the
            // threshold and audit check below still runs for it.
            if(isAlreadyInQueue(devicesInQueue)){
                audit.logFailure(pd, "IPMI Data Collection is still pending.");
            }
            else{
               pollandStoreData(hostName, moid, pinfo, pd, virtualType, type);
            }
            if (pinfo != null) {
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
                } catch (Exception ex) {
                    HardwareLogger.error("[IPMIPoll] :: collectIPMISensorData : Exception while collecting IPMI sensor data for the device : " + hostName + " - " + ex.getMessage(), ex);
                }
            }
        }
    }
    
    /**
     * Fetches every category's OIDs, then either logs a failure when nothing came back or stores
     * the data; on both of those outcomes and on an exception the poll id leaves the in-queue
     * list.
     */
    private void pollandStoreData(String hostName, long moid, PollingInfo pinfo, PolledData pd, String virtualType, String type)
    {
        try
        {
            oidList = getOidsToPoll(virtualType);
            // With no OIDs configured, the schedule time is set to -1 on the PollingInfo and
            // nothing is sent.
            if (oidList.isEmpty()) {
                if (pinfo != null) {
                    pinfo.setScheduleTime(-1);
                }
                return;
            }
            int length = oidList.size();
            for (int i = 0; i < length; i++) {
                List categoryOIDList = oidList.get(i);
                // Each category is sent as a separate request, so one category that times out
                // leaves the other categories' data in oidDataMap.
                String[] oids = (String[]) categoryOIDList.toArray(new String[categoryOIDList.size()]);
                sendRequestToDevice(oids, pd, hostName, pinfo);
            }
            // An empty map after all requests means no category answered, which counts as a failed
            // collection.
            if (oidDataMap.isEmpty()) {
                audit.logFailure(pd, "Unable to collect data from the device", true);
                HardwareLogger.debug("[IPMIPoll] :: pollandStoreData : Unable to collect and store data for the device : " + hostName);
                //enable watchdog
                if (FailedPDUtil.isWatchDogEnabled()) {
                    // When the watchdog is enabled, the failure is also recorded by poll id so
                    // that FailedPDUtil can track it; the success branch below resumes the same
                    // poll data.
                    DataCollectionAudit.getInstance().logFailureUsingPollID(pd.getId(), "SNMP response not received", true, 31);
                }
                removeDevicesInQueue(pd.getId());
            } else {
                if (pinfo != null) {
                    pinfo.setStoreTime(System.currentTimeMillis());
                }
                if (FailedPDUtil.isWatchDogEnabled()) {
                    FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(pd.getId()));
                }
                storeData(moid, oidDataMap, virtualType, type);
                removeDevicesInQueue(pd.getId());
            }
        }
        catch (Exception ex)
        {
            HardwareLogger.error("[IPMIPoll] :: pollandStoreData : Exception during IPMI data colletion for the device : " + hostName + " - " + ex.getMessage(), ex);
            removeDevicesInQueue(pd.getId());
        }
    }

    
    /*
     * Get all the oids for the particular virtualType from the HashMap
     * Return : List of categoryOids 
     */
    private List<List> getOidsToPoll(String virtualType)
    {
        List oidList = new ArrayList();
        Map<String,HashMap> deviceTypeMap = OpManagerServerUtil.ipmiHWSensorOIDs.get(virtualType);	
        for (Map categMap : deviceTypeMap.values()) {
            List categoryOIDList = (List) categMap.get("oidList");
            oidList.add(categoryOIDList);
        }
        return oidList;
    }
    
    /**
     * Sends one multi-OID SNMP get for a single category and files every returned binding into
     * oidDataMap through manipulateVarBind.
     */
    private void sendRequestToDevice(String[] oids, PolledData pd, String hostName, PollingInfo pinfo)
    {
        SnmpTarget target = null;
        String errorMsg = null;
        int reqID = -1;
    
        try
        {
            target = getSnmpTarget(pd, hostName);
            long t1 = System.currentTimeMillis();
            target.setObjectIDList(oids);
            // Counted before the request, so the counter includes attempts that fail.
            audit.incrementIPMIPollCount();
            SnmpVarBind[][] result = target.snmpGetAllVariableBindings();
            if (pinfo != null) {
                // The request-to-response interval is measured from t1, taken just before the
                // target is configured.
                pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), Boolean.TRUE);
                pinfo.setReqToDevTime(t1);
            }
            if (result != null) {
                // result[i][j] is read as the reply to oids[j] in row i, so each row is taken to
                // hold one binding per requested OID, in request order.
                for (int i = 0; i < result.length; i++) {
                    for (int j = 0; j < oids.length; j++) {
                        manipulateVarBind(result[i][j], oids[j]);
                    }
                }
            }
            else {
                audit.logFailure(pd, "No response received for the IPMI OIDs", true);
            }
        } catch (Exception ex) {
            errorMsg = target.getErrorString();
            HardwareLogger.error("[IPMIPoll] :: sendRequestToDevice : Exception while sending requests and getting values from an IPMI device : " + pd.getAgent() + ". Error : " + errorMsg, ex);
            removeDevicesInQueue(pd.getId());
        } finally {
            // Resources are released in finally so that a failed request does not keep the
            // target's session open.
            if (target != null) {
                target.releaseResources();
            }
        }
    }
    
    /**
     * Normalises a binding to strings; the text "null" in any letter case is turned into an empty
     * value before storage.
     */
    private void manipulateVarBind(SnmpVarBind result, String oid)
    {
        String resoid = result.getObjectID().toString();
        String val = result.getVariable().toString();
        if ((val == null) || (val.equalsIgnoreCase("null"))) {
            val = "";
        }
        addDataToStore(oid, resoid, val);
    }
    
    private void addDataToStore(String oid, String resoid, String value){
        try{
        String instance = resoid.substring(oid.length()).substring(1);
        //map : oid : IPMISensorObject{key : instance,  value : value}
        IPMISensorObject dataToSave = oidDataMap.get(oid);
        // The first value for a column OID creates its holder; later instances of the same column
        // are added to that holder.
        if (dataToSave == null) {
            dataToSave = new IPMISensorObject(oid);
            oidDataMap.put(oid, dataToSave);
        }
        dataToSave.put(instance, value);
        }
        catch(Exception ex){
            HardwareLogger.error("[IPMIPoll] :: addDataToStore : Exception while adding IPMI collected data to map for : " + hostName + " - " + ex.getMessage(), ex);
        }
    }


    /**
     * Builds a fresh target from the poll's port, community, timeout and retries; "v2" maps to 1,
     * "v3" to 3 with the user and context set, and any other text to 0, matching SNMP's version
     * numbering of v1 as 0 and v2c as 1.
     */
    private SnmpTarget getSnmpTarget(PolledData pd, String hostName)
    {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(hostName);
        target.setTargetPort(pd.getPort());
        target.setCommunity(pd.getCommunity());
        target.setTimeout(pd.getSnmpTimeout());
        target.setRetries(pd.getSnmpRetries());
        String version = pd.getSnmpVersion();
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        }
        else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(pd.getUserName());
            target.setContextName(pd.getContextName());
        }
        else {
            target.setSnmpVersion(0);
        }
        return target;
    }
    
    /**
     * Turns oidDataMap into sensor rows per category, removes sensors that were not reported,
     * raises the queued alarms, and saves the sensor DO only when something changed; the
     * statistics DO is saved on every call.
     */
    private void storeData(long moid, Map<String, IPMISensorObject> oidDataMap, String vType, String type)
    {
        boolean isAlarmSuppressed = false;
        boolean isHWMonitored = true;
        boolean isAnyUpdate = false;
        boolean isSensorAdded = false;
        int deleteSensorInterval = 0;

        long componentID = -1L;
        long sensorValue = -1;
        String sensorName = "";
        // Left as the initial status until a status value is read from the device.
        String status = "5"; // unknown status.
        String enumeratedStatus = "";
        String componentTableName = "HardwareComponent";
        List<HashMap> alarmEventList = new ArrayList<HashMap>();
        List<String> availableSensorList = new ArrayList<String>();
        // One timestamp is shared by every row written in this call, so statistics of one poll all
        // carry the same COLLECTIONTIME.
        final Timestamp st = new Timestamp(System.currentTimeMillis());

        try
        {
        	DataObject ipmiHWSensorDataObject = sensorutil.getHardwareSensorDataObject(moid);
            DataObject sensorStatsDO = DataAccess.constructDataObject();
            
            // A missing SENSOR_FAILED_ALERT property counts as enabled.
            Object alertStatus = sensorutil.getGlobalHardwareProps().get("SENSOR_FAILED_ALERT");      
            //if alertStatus is null then set alertSensorStatusProp as true.
            String isAlertStatusEnabled =  alertStatus != null ? (String)alertStatus : "true" ;
            
            //Get componentID and the suppress alarm status.
            final Criteria componentCriteria = new Criteria(new Column(componentTableName, "MOID"), moid, QueryConstants.EQUAL);
            // If several component rows match the MOID, the last one read wins; with none,
            // componentID stays -1 and monitoring stays on.
            Iterator<Row> iterator = ipmiHWSensorDataObject.getRows(componentTableName, componentCriteria);
            while (iterator.hasNext()) {
                Row componentRow = iterator.next();
                componentID = (Long) componentRow.get("COMPONENTID");
                isAlarmSuppressed = Boolean.parseBoolean((String) componentRow.get("ISALARMSUPPRESSED"));
                isHWMonitored = Boolean.parseBoolean((String) componentRow.get("ISMONITORED"));
                deleteSensorInterval = (Integer) componentRow.get("DELETE_SENSOR_INTERVAL");
            }
            // A component marked as not monitored skips every write, including the statistics
            // update.
            if(isHWMonitored)
            {
	            //Get each category details, and their oids, curresponding name, status and values list from the map.
	            //sensorDetailsMap : { category : { "SensorName", "SensorStatus", "SensorValue" oids, "categoryId", "paramId", "Units" } }
	            Map<String,HashMap> sensorDetailsMap = OpManagerServerUtil.ipmiHWSensorOIDs.get(vType);
	            // Severity definitions are looked up by device type, whereas the sensor OIDs are
	            // looked up by virtual type.
	            Map<String, HashMap> sevDTMap = OpManagerServerUtil.ipmiSeverityMap.get(type);	
	            // Each configured category builds its own IPMICollectedInfo, which carries names,
	            // statuses and values to addOrUpdateSensorandStatsDetails.
	            for(String category : sensorDetailsMap.keySet())
	            {
	            	IPMICollectedInfo colInfo = new IPMICollectedInfo(moid);
		            // An empty severity map leaves no severity mapping on colInfo; a category
		            // missing from a non-empty map uses the "others" entry.
		            if(!sevDTMap.isEmpty())
		            {
		            	if(sevDTMap.containsKey(category))
	            			colInfo.setSeverityStatusMap((sevDTMap.get(category)));
		            	else
		            		colInfo.setSeverityStatusMap((sevDTMap.get("others"))); //for remaining categories other than defined ones.
		            }
		            
		            colInfo.setTimeStamp(st);
		            colInfo.setCategory(category);
		            colInfo.setComponentID(componentID);
		            colInfo.setIsAlarmSuppressed(isAlarmSuppressed);
		            
		            Map categoryMap = sensorDetailsMap.get(category);
		            String sensorNameOID = (String) categoryMap.get("SensorName");
		            String sensorStatusOID = (String) categoryMap.get("SensorStatus");
		            String sensorValueOID = (String) categoryMap.get("SensorValue");
		            
		            colInfo.setCategoryID(((Long) categoryMap.get("categoryId")));
		            colInfo.setParamId(((Long) categoryMap.get("paramId")));
		            colInfo.setSensorDetails("Units",(String) categoryMap.get("Units"));
	                colInfo.setSensorDetails("isAlertStatusEnabled",isAlertStatusEnabled); //alert status enabled or disabled, true or false
	                colInfo.setSensorDetails("hostName",hostName);
	                
		            //Get sensor name 
		            IPMISensorObject sensorNameMap = oidDataMap.get(sensorNameOID);
		            // A category whose name column returned nothing is skipped, and its sensors
		            // are then absent from availableSensorList.
		            if (sensorNameMap == null) {
		                continue;
		            }
		            
		            List<String> sensorNameList = new ArrayList<String>();
		            // Names get the instance appended so that they stay unique: a name "CPU" on
		            // instance "2" gives "CPU.2", and a blank name in category "fan" gives
		            // "fan.2".
		            for (String instance : sensorNameMap.keySet())
		            {
	            		sensorName = sensorNameMap.get(instance);// temperature name
		                StringBuilder name = new StringBuilder();
		                if (isNullOrBlank(sensorName)) {
		                    name.append(category).append(".").append(instance);
		                    sensorName = name.toString();
		                } else {
		                    name.append(sensorName).append(".").append(instance);
		                    sensorName = name.toString();
		                }
		                sensorNameList.add(sensorName);
		            	// Every name seen in this poll is collected across categories so that
		            	// deleteSensorName can tell which stored sensors disappeared.
		            	availableSensorList.add(sensorName);               
		            }
		            colInfo.put("sensorNameList", sensorNameList);
		            
		            //Get sensor status list
	                IPMISensorObject sensorStatusMap = oidDataMap.get(sensorStatusOID);	 	                
		            List<String> sensorStatusList = new ArrayList<String>();
		            // The status and value lists are built in the iteration order of their own
		            // maps and are later paired with names by position, so the three maps are
		            // expected to list instances in the same order.
		            for (String instance : sensorStatusMap.keySet())
		            {
		            	status = sensorStatusMap.get(instance);// temperature status
		                sensorStatusList.add(status);
		            }
		            colInfo.put("sensorStatusList", sensorStatusList);
		            colInfo.setStatusOid(sensorStatusOID);
		            
	                //Get sensor value list - -1 if the value cannot be used
	                IPMISensorObject sensorValueMap = oidDataMap.get(sensorValueOID);		                
	                List<Long> sensorValueList = new ArrayList<Long>();
		            for (String instance : sensorValueMap.keySet())
		            {
		                String value = sensorValueMap.get(instance);// temperature value or fan/cooling value or power value
		                // Values that cannot be used become -1, which
		                // addOrUpdateSensorandStatsDetails treats as "no statistic".
		                sensorValue = getCustomizedValues(value, instance, category, vType);
		                sensorValueList.add(sensorValue);
		            }
		            colInfo.put("sensorValueList", sensorValueList);
		            
		            //construct row and add in dataobject.
		            isSensorAdded = addOrUpdateSensorandStatsDetails(ipmiHWSensorDataObject, sensorStatsDO, colInfo,  alarmEventList) || isSensorAdded;
	            }
	            
	            //Delete unavailable sensors.
	            if(sensorutil.deleteSensorName(availableSensorList, ipmiHWSensorDataObject, moid, deleteSensorInterval))
	            {
	            	isAnyUpdate = Boolean.TRUE;
	            }
	                      
	            if(alarmEventList.size() > 0)
	            {
	            	// The alarm step gets a clone rather than the DO that is persisted below.
	            	DataObject eventCloneDO = (DataObject) ipmiHWSensorDataObject.clone();
	         	    sensorutil.generateAlarm(eventCloneDO, alarmEventList, moid);
	            }
	                     
	            if(isSensorAdded || isAnyUpdate)
	            {
		            // Generated values are filled in before cloning, so both the saved DO and the
		            // copy passed to MonitorNotifier carry them.
		            ipmiHWSensorDataObject = DataAccess.fillGeneratedValues(ipmiHWSensorDataObject);
		            final DataObject centralCloneDO = (DataObject) ipmiHWSensorDataObject.clone();
		            DataAccess.update(ipmiHWSensorDataObject);
		            MonitorNotifier.sendData(centralCloneDO, 366, 1, 2);
	            }
	            DataAccess.update(sensorStatsDO);
            } 
        }
        catch(Exception ex)
        {
            HardwareLogger.error("[IPMIPoll] :: storeData : Exception while saving IPMI Sensor details for the device : " + hostName + " - " + ex.getMessage(), ex);
        }
    }

    
    /*
     * Purpose	:	To generate hardwaresensor table row and updating it.
     * 				Also adding alarm event and stats details.
     * Parameter:	ipmiHWSensorDataObject : hardware sensor dataobject
     * 				sensorStatsDO 	:	statistics dataobject
     * 				colInfo			:	IPMICollectedInfo object(object having all required information in it)
     * 				alarmEventList	:	List containing alarm contents.
     * Return	:	returns true if any sensor or stats row is added or updated.
     */
    private boolean addOrUpdateSensorandStatsDetails(DataObject ipmiHWSensorDataObject,  DataObject sensorStatsDO, IPMICollectedInfo colInfo,  List alarmEventList)
    {
        // Each sensor name in colInfo is matched to an existing HardwareSensor row by component,
        // category and name, or a new row is created; statistics and threshold results are then
        // added for that sensor.
        String hwSensorTableName = "HardwareSensor";
        String sensorStatus = "5"; // unknown status.
        String enumeratedStatus = "";
        long sevStatus = -1;
        long componentID = colInfo.getComponentID();
        long categoryID = colInfo.getCategoryID();
        boolean isSensorMonitored = true;
        boolean sensorAlarmSuppressed = false;
        boolean isAlertSensorStatus = true;
        boolean isAnyUpdate = false;
        // Component-level suppression; it is combined with each sensor row's own
        // SUPPRESS_SENSOR_ALARM flag.
        boolean isAlarmSuppressed = (boolean) colInfo.getIsAlarmSuppressed();
        
        List sensorNameList = (List) colInfo.get("sensorNameList");

        Row hardwareSensorRow = null;
        Timestamp st = (Timestamp) colInfo.getTimeStamp();
        int failureCount = 0;
        
        try {
        	// With no names there is nothing to pair statuses and values with, so the method
        	// reports no change.
        	if(sensorNameList.isEmpty())
        		return false;
        	
            for (int i = 0; i < sensorNameList.size(); i++) {
                sensorStatus = (String) colInfo.get("sensorStatusList").get(i);
                // The raw status is mapped to a severity through the category's severity map, and
                // the MIB enumeration gives its text label.
                sevStatus = colInfo.getSeverityStatus(sensorStatus);// severity status
                // For a new sensor the "old" status equals the new one, so nothing compares as
                // changed.
                long sensorOldStatus = sevStatus;
                enumeratedStatus = convertToEnumeratedString((String) colInfo.getStatusOid(), sensorStatus);
                String enumeratedOldStatus = enumeratedStatus;
                String sensorName = (String) sensorNameList.get(i);
                colInfo.setSensorDetails("SensorName",sensorName);
                Criteria hardwareSensorCriteria = new Criteria(new Column(hwSensorTableName, "COMPONENTID"), componentID, QueryConstants.EQUAL)
                        .and(new Column(hwSensorTableName, "CATEGORYID"), categoryID, QueryConstants.EQUAL)
                        .and(new Column(hwSensorTableName, "SENSORNAME"), sensorName, QueryConstants.EQUAL);
                final Iterator<Row> iter = ipmiHWSensorDataObject.getRows(hwSensorTableName, hardwareSensorCriteria);
                if (iter.hasNext()) {
                    hardwareSensorRow = iter.next();
                    isSensorMonitored = (boolean) hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                    sensorOldStatus = (long) hardwareSensorRow.get("SENSORSTATUS");
                    enumeratedOldStatus = (String) hardwareSensorRow.get("STATUSSTR");
                    sensorAlarmSuppressed = (boolean) hardwareSensorRow.get("SUPPRESS_SENSOR_ALARM");
                    isAlertSensorStatus = (boolean) hardwareSensorRow.get("ALERT_SENSOR_FAILURE");
                    // Status changes are only written and alarmed when the sensor is active and
                    // neither the component nor the sensor is suppressed.
                    if (isSensorMonitored && !isAlarmSuppressed && !sensorAlarmSuppressed) {
                        // if old status is different from the new status then
                        // generate alarms.
                        if (sevStatus != sensorOldStatus || !enumeratedOldStatus.equalsIgnoreCase(enumeratedStatus)) {
                            // update the new status
                            hardwareSensorRow.set("SENSORSTATUS", sevStatus);
                            hardwareSensorRow.set("STATUSSTR", enumeratedStatus);
                            // Sensors with ALERT_SENSOR_FAILURE off still get the new status
                            // stored, but no alarm entry is queued for them.
                            if (isAlertSensorStatus) {
                                StringBuilder builder = new StringBuilder().append(NmsUtil.GetString("webclient.report.status.hardwaresensor")).append(" ").append(NmsUtil.GetString("webclient.report.status.message.name")).append(" ").append(sensorName).append(". ")
                                        .append(NmsUtil.GetString("webclient.report.status.message.cateory")).append(" ").append(colInfo.getCategory()).append(". ").append(NmsUtil.GetString("webclient.report.status.message.currentstate")).append(" ").append(enumeratedStatus).append(" - ");
                                // The message ends with the health text for the severity, looked
                                // up in sensorutil's map.
                                String alarmMessage = builder.append(sensorutil.sensorHealthStateMap.get(sevStatus)).toString();
                                HashMap<String, Object> alarmMap = new HashMap<>();
                                alarmMap.put("sensorName", sensorName);
                                alarmMap.put("alarmMessage", alarmMessage);
                                alarmMap.put("severity", (int) sevStatus);
                                alarmEventList.add(alarmMap);
                            }
                        }
                    }
                } else {
                    // A new sensor always starts at severity 5 whatever the device reported, and
                    // raises no alarm on its first poll.
                    sevStatus = 5L;
                    // Add a new hardwareSensor object
                    hardwareSensorRow = new Row(hwSensorTableName);
                    hardwareSensorRow.set("COMPONENTID", componentID);
                    hardwareSensorRow.set("CATEGORYID", categoryID);
                    hardwareSensorRow.set("SENSORSTATUS", sevStatus);
                    hardwareSensorRow.set("SENSORNAME", sensorName);
                    hardwareSensorRow.set("STATUSSTR", enumeratedStatus);
                    hardwareSensorRow.set("FAILURECOUNT", 0);
                    hardwareSensorRow.set("ALERT_SENSOR_FAILURE", Boolean.valueOf(colInfo.getSensorDetails("isAlertStatusEnabled")));
                    hardwareSensorRow.set("LASTUPDATEDTIME", st);
                    hardwareSensorRow.set("THRESHOLDSTATE", new Long(5L));
                    ipmiHWSensorDataObject.addRow(hardwareSensorRow);
                    isAnyUpdate = true;
                }
               
                final long paramID = colInfo.getParamId();
                final long value = (long) colInfo.get("sensorValueList").get(i);
                
                // updating statsTable
                if (paramID != -1 && value != -1) {
                    // The current statistics table is resolved by name through the archiver, so
                    // rows go to whichever table is active right now.
                    final String statsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
                    final Criteria statsCriteria = new Criteria(new Column(statsTable, "SENSORID"), hardwareSensorRow.get("SENSORID"), QueryConstants.EQUAL)
                            .and(new Column(statsTable, "PARAMETERID"), paramID, QueryConstants.EQUAL).and(new Column(statsTable, "COLLECTIONTIME"), st, QueryConstants.EQUAL);
                    final Iterator statsItr = sensorStatsDO.getRows(statsTable, statsCriteria);
                    // A row for the same sensor, parameter and collection time already queued in
                    // this DO is not added twice.
                    if (statsItr.hasNext()) {
                        HardwareLogger.debug("[IPMIPoll] :: addOrUpdateSensorandStatsDetails : Duplicated Entry trying to insert in Stats table. So, skipping it...");
                    } else if (isSensorMonitored) {
                        final Row statRow = new Row(statsTable);
                        statRow.set("SENSORID", hardwareSensorRow.get("SENSORID"));
                        statRow.set("PARAMETERID", paramID);
                        statRow.set("COLLECTIONTIME", st);
                        statRow.set("VALUE", value);
                        sensorStatsDO.addRow(statRow);
                        isAnyUpdate = true;
                        if (!isAlarmSuppressed && !sensorAlarmSuppressed) {
                        	// Threshold Profile
                           Map thresholdMap = IPMIUtil.getInstance().generateThresholdEvent(ipmiHWSensorDataObject, hardwareSensorRow, colInfo, value,alarmEventList);
                           if (!thresholdMap.isEmpty()) {
                        	   // Failure count and threshold severity are copied to the sensor row
                        	   // only when the returned map says "isExist" is "true".
                        	   if("true".equalsIgnoreCase((String) thresholdMap.get("isExist")))
                        	   {
                        		   try {
                        			   	   failureCount = (int) thresholdMap.get("failureCount");
                        			   	   Object threshSeverity = thresholdMap.get("threshSeverity");
                        			   	   if(threshSeverity != null)
                        			   		   hardwareSensorRow.set("THRESHOLDSTATE", (int)threshSeverity);
                        			   	   hardwareSensorRow.set("FAILURECOUNT", failureCount);
                        		   		} catch (Exception ex) {
                        		   			HardwareLogger.error("[IPMIPoll] :: addOrUpdateSensorandStatsDetails : Exception while setting Threshold details for the device : " + hostName + " [" + sensorName + "] - " + ex.getMessage(), ex);
                        		   		}
                        	   }
                           }
                        }
                    }
                }
            	// hardwareSensorRow is set in both branches above, so every sensor gets its update
            	// time refreshed, and the method returns true whenever the name list is non-empty
            	// and no exception occurs.
            	if (hardwareSensorRow != null) {
            		hardwareSensorRow.set("LASTUPDATEDTIME", st);
            		ipmiHWSensorDataObject.updateRow(hardwareSensorRow);
            		isAnyUpdate = true;
            	}
            }      	
            if(isAnyUpdate)
            	return true;
            return false;
        } catch (Exception ex) {
            HardwareLogger.error("[IPMIPoll] :: addOrUpdateSensorandStatsDetails : Unable to add or update sensor row for " + hostName + " - " + ex.getMessage(), ex);
            return false;
        }
    }

    /*
     *To Enumerate status values
     */
    private String convertToEnumeratedString(String oid, String value) {
        // Returns the MIB enumeration label for a status value, or the value unchanged when there
        // is no MIB, node or enumerated syntax, or when parsing fails.
        String result = null;
        try {
            final SnmpOID oidObj = new SnmpOID(oid);
            if (mibops == null) {
                return value;
            }
            MibNode node = mibops.getMibNode(oidObj);
            if (node == null) {
                return value;
            }
            LeafSyntax syntax = node.getSyntax();
            if (syntax == null || !syntax.isEnumerated()) {
                return value;
            }
            // The value must be an integer string; for example "3" gives the label defined for 3,
            // while non-numeric text throws and falls back to the raw value.
            result = syntax.getLabel(Integer.parseInt(value));
            return result;
        } catch (Exception ex) {
            HardwareLogger.error("[IPMIPoll] :: convertToEnumeratedString : Exception while getting eumerated String of the oid : " + oid + " - " + ex.getMessage(), ex);
            return value;
        }
    }
    
    /**
     * Parses a sensor value and scales it for the virtual type and category; -1 means the value is
     * not stored.
     */
    private static long getCustomizedValues(String value, String instance, String category, String vType) {
        long val = -1;
        try {
            // For one vType, fan readings may carry a percent sign: "45 %" is cut to "45" and
            // parsed as 45.
            if (IPMIConstants.ibm_IMM_VTYPE.equals(vType) && "fan".equalsIgnoreCase(category)) {
                int isPercent = value.indexOf('%');
                if (value != null && isPercent != -1)
                    value = value.substring(0, isPercent).trim();
            }
            //string format
            if(!(isNullOrBlank(value)) && !"offline".equalsIgnoreCase(value))
            	val = Long.parseLong(value);//convert string to long
            else {
                return -1;
            }
            // The scaling uses integer division, so for this vType a temperature of "255" becomes
            // 25, a memory value of "4096" becomes 4, and voltage is dropped as -1.
            if (IPMIConstants.dell_LOWER_VERSION_VTYPE.equals(vType)) {
                if ("temperature".equalsIgnoreCase(category) || "power".equalsIgnoreCase(category)) {
                    val = val / 10;//Reduce the value by 10 times
                } else if ("memory".equalsIgnoreCase(category)) {
                	val = val / 1024;
                } else if ("voltage".equalsIgnoreCase(category)) {
                    //voltage values are not collected
                    val = -1;
                }
            } else if (IPMIConstants.ibm_IMM_VTYPE.equals(vType)) {
                // For the other vType, disk array and power values are dropped, and a voltage of
                // "12000" becomes 12.
                if ("disk array data".equalsIgnoreCase(category) || "power".equalsIgnoreCase(category)) {
                    val = -1;//disk array data and power values are not collected
                } else if ("voltage".equalsIgnoreCase(category)) {
                    val = val / 1000;//mV to V conversion 
                }
            }
        } catch (NumberFormatException nex) {
            HardwareLogger.debug("IPMIPoll :: getCustomizedValues : NumberFormatException while customizing value for " + vType + " [" + category + "] - " + value);
            return -1;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIPoll :: getCustomizedValues : Error while manipulating value for " + vType + " " + category + " - " + value + " : " + ex.getMessage(), ex);
        }
        return val;
    }
    

    private static boolean isNullOrBlank(String validateString) {
        return validateString == null || validateString.trim().equals("");
    }

    /*
     * a. If a poll id is already in inQueueList, remove it from devicesInQueue and return true
     * b. else add it to inQueueList
     */
    private static synchronized boolean isAlreadyInQueue(List devicesInQueue) {
        Iterator itr = devicesInQueue.iterator();
        while (itr.hasNext()) {
            long pollId = (Long) itr.next();
            if (inQueueList.contains(pollId)) {
                itr.remove();
                return true;
            } 
            inQueueList.add(pollId);
        }
        return false;
    }
    
    private static synchronized void removeDevicesInQueue(long pollId){
        // Removed by value through Long.valueOf, because remove(int) would treat the id as a list
        // index.
        inQueueList.remove(Long.valueOf(pollId));
    }
    //RestAPI poll
    public void collectIPMISensorDataUsingRESTAPI(PolledData pd){

        PollingInfo pinfo = null;

			if (pd.isStatsEnabled()) {
				pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(),
						pd.getAgent(), pd.getName(), pd.getPeriod());
				pinfo.setMinID(pd.getId());
			}
	    	// An agent with no database row yields an empty map, so type and vType are null here.
	    	Map<String,String> devDetailsMap = getDeviceDetailsUsingMoName(pd.getAgent());
	    	String type = devDetailsMap.get("Type");
	    	String vType = devDetailsMap.get("vType");
	    	Map<Long,RESTAPIObject> apiMap = getAPIMap(vType);
	    	poll(pd,apiMap,type,vType);
	    	//for threshold and audit
	        if (pinfo != null) {
	        	try{
	        		PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
	        	}catch(Exception ex){
	        		HardwareLogger.error("[IPMIPoll] :: collectIPMISensorDataUsingRESTAPI : Exception while collecting IPMI sensor data using RestAPI for the device : " + hostName + " - " + ex.getMessage(), ex);
	        	}
	        }
    }
    
    /**
     * Runs a parameterised join of ManagedObject and OpManagerObject on the name; only the first
     * matching row is used, and errors leave the map empty.
     */
    public Map<String,String> getDeviceDetailsUsingMoName(String moName) {
    	Map<String,String> devDetailsMap = new HashMap<String,String>();
    	String sql = "SELECT mo.TYPE, oo.VIRTUALTYPE from ManagedObject mo INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME where mo.NAME = ?";
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	 try {
    		 stmt = ConnectionPool.getInstance().getPreparedStatement(sql);
    		 stmt.setString(1, moName);
    		 rs = stmt.executeQuery();
    		 if (rs.next()) {
    			 String type = rs.getString(1);
    			 String vType = rs.getString(2);
    			 devDetailsMap.put("Type", type);
    			 devDetailsMap.put("vType", vType);
    		 }
    	 }
    	 catch (Exception e) {
             HardwareLogger.error("[IPMIPoll] :: getDeviceDetailsUsingMoName : Exception while collecting device details using device mo name : " + hostName + " - " + e.getMessage(), e);
     	  } finally {
     	  	try
     			{
     				if(rs!=null)
     				{
     					IPMIDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, stmt);
     				}
     			}
     			catch(Exception ex)
     			{

     			}
     	        }
		return devDetailsMap;
    }
    
	   /**
	    * Builds one GET request per configured category, using the category's "SensorName" entry
	    * as the URL; the map is keyed by categoryId, so two categories sharing an id keep only the
	    * last one.
	    */
	   private Map<Long,RESTAPIObject> getAPIMap(String vType) {
		   Map apiMap = new HashMap();
	    	Map<String,HashMap> categoryMap = OpManagerServerUtil.ipmiHWSensorOIDs.get(vType);
	    		for (Map.Entry entry : categoryMap.entrySet()) {
	    			String apiName = (String) entry.getKey();
	    			HashMap valueMap = (HashMap) entry.getValue();
	    			String apiUrl = (String)valueMap.get("SensorName");
	    			Long categoryId = (Long)valueMap.get("categoryId");
	    			Long paramID = (Long)valueMap.get("paramId");
	    			String units = (String)valueMap.get("Units");
	    			String method = "GET";
	    			RESTAPIObject restAPIObj = new RESTAPIObject(apiName,apiUrl,method,paramID,categoryId,units);
	    			apiMap.put(categoryId,restAPIObj);
	    		}
			return apiMap;
		}
		
	   /**
	    * The poller class name comes from the poll's group, and it is created through its
	    * PolledData constructor, made accessible so that a non-public constructor also works.
	    */
	   private void poll(PolledData pd,Map<Long,RESTAPIObject> apiMap,String type,String vType) {
		   RESTAPIPoll poller = null;
		   String loginMessage = null;
		   try {
		    	   String groupName = pd.getGroupName();
		    	   String className = RESTAPIConstants.getPoller(groupName);
		    	   Class<?> pollerClass = Class.forName(className);
		    	   Constructor<RESTAPIPoll> declaredConstructor =
		    	   (Constructor<RESTAPIPoll>)pollerClass.getDeclaredConstructor(PolledData.class);
		    	   declaredConstructor.setAccessible(true);
		    	   poller = declaredConstructor.newInstance(pd);		  
		    	   // Steps run in this order: init, set type, build instances, log in, and then
		    	   // send requests only when the login reply is "success" in any letter case.
		    	   poller.init(apiMap);
		    	   poller.setType(type,vType);
		    	   poller.setInstanceBuilder();
		    	   loginMessage = poller.login();
		    	   if((loginMessage != null) && loginMessage.equalsIgnoreCase("success")) {
		    		   poller.processRequest();
		    	   }
		    	}
		    	catch(Exception ex) {
		    		HardwareLogger.error("[IPMIPoll] :: poll : Exception while IPMI polling  : " + pd.getAgent() + " - " + ex.getMessage(), ex);
		    	} finally {
				try{
			    		 // Logout happens only after a successful login, and its errors are logged
			    		 // separately so that they do not mask the polling outcome.
			    		 if((loginMessage != null) && loginMessage.equalsIgnoreCase("success"))
			    			 poller.logout();
			    	   }
				      catch(Exception ex){
				    	HardwareLogger.error("[IPMIPoll] :: poll : Exception while logging out RestAPIPoller : " + pd.getAgent() + " - " + ex.getMessage(), ex);
				      }
		    	}
		    }



}
