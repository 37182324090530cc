/*
 * Associates performance monitors (graph templates) with devices and device templates, maintains
 * their threshold template rows, and picks which monitors to assign automatically to newly added
 * SNMP devices. A lazily created singleton keeps database-loaded caches: an alternative-OID map
 * filled in the constructor, and monitor profile and vendor-to-profile maps filled by a background
 * loader once priority monitors are imported. An association request turns graph IDs into a Graph
 * element through DevicePackageHandler, computes each device's protocol list, and queues one
 * AssociateMonitors task per device. Each task filters the graphs by protocol and virtual type,
 * then adds new polled data or updates existing polled data. For priority monitors,
 * MonitorRunnable probes the device with SNMP gets against candidate OIDs, writes the graphs that
 * respond into the device template, and then associates them.
 */
package com.calvodex.opmanager.server.monitor;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.nms.poll.ExpressionParser;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import test.VPNConstants;

public class MonitorHandler {

    /**
     * Singleton instance; volatile so the unsynchronized first read in getInstance never sees a
     * half-constructed object.
     */
    private static volatile MonitorHandler monHanlder = null;
    /**
     * TopoAPI handle, fetched on the first getMO call and reused afterwards.
     */
    private TopoAPI tApi = null;
    /**
     * Map from audit operation key to its ID, loaded once in the constructor; values are cast to
     * Long wherever an audit is written.
     */
    private HashMap auditOperations = null;
    /**
     * Vendor ID to the IDs of the monitor profiles mapped to that vendor, filled by
     * loadVendorToProfile and read by getMonitorsResponse.
     */
    private static Map<Long, List<Long>> vendorToMonitorProfile = new HashMap<>();
    /**
     * Profile ID to its MonitorProfile (graphs plus optional sub-profile), filled by
     * loadMonitorProfiles.
     */
    private static Map<Long, MonitorProfile> monitorProfiles = new HashMap<>();
    /**
     * Profile name to profile ID; the default server profiles are looked up here by name.
     */
    private static Map<String, Long> profileNameVsID = new HashMap<>();
    /**
     * Three-thread pool that runs MonitorRunnable and the AssociateMonitors tasks queued from
     * central and priority flows; nothing in this class shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    /**
     * Set from outside this class; until it is true, the lazy loader returns without loading, so
     * priority association stays off.
     */
    public boolean isPriorityMonitorsImported = false;
    /**
     * Becomes true after both profile caches are loaded; volatile because
     * associatePriorityMonitors reads it without holding the lock.
     */
    private volatile boolean isPriorityMonitorsLoaded = false;
    /**
     * Graph name to (alternative OID to {INFO, ISDEFAULT, DISPLAYNAME}); only OIDs listed here may
     * replace a graph's current OID on update.
     */
    public static Map<String, Map<String, Map<String, String>>> graphAlternativeOIDs = new HashMap<>();
    
    /**
     * Limit on performance monitor associations; 10 unless an OPMEntityLimits row overrides it.
     */
    public static int maxPerfMonitorAssociationCount = 10;

    /**
     * Double-checked locking: the common path returns the instance without taking the class lock.
     */
    public static MonitorHandler getInstance() {
        if (monHanlder == null) {
            synchronized (MonitorHandler.class) {
                // Checked again under the lock, so two threads that both saw null create only one
                // instance.
                monHanlder = (monHanlder == null) ? new MonitorHandler() : monHanlder;
            }
        }
        return monHanlder;
    }

    /**
     * Runs on the first getInstance call, which therefore pays for three database reads: audit
     * operations, alternative OIDs and the association limit.
     */
    private MonitorHandler() {
        this.auditOperations = OpManagerServerUtil.getAllAuditOperations();
        loadGraphAlternativeOIDs();
        setMaxNumPerfMonitorAssociation();
    }

    /**
     * Reads the RANGE column of the OPMEntityLimits row named PerfMonitorAssociation into the
     * static limit. With no row, or when the read or cast fails, the previous value (10 by
     * default) is kept and the failure is logged.
     */
    public static void setMaxNumPerfMonitorAssociation() {
        try {
        	SelectQuery sq = new SelectQueryImpl(new Table("OPMEntityLimits"));
        	sq.addSelectColumn(new Column("OPMEntityLimits", "*"));
        	Criteria crit = new Criteria(new Column("OPMEntityLimits", "ENTITYNAME"), "PerfMonitorAssociation", QueryConstants.EQUAL);
        	sq.setCriteria(crit);
        	DataObject dObj = DataAccess.get(sq);
        	Row entityRow = dObj.getFirstRow("OPMEntityLimits");
        	if(entityRow != null) {
        		// A null RANGE fails the unboxing cast and lands in the catch, so the limit stays
        		// unchanged.
        		maxPerfMonitorAssociationCount = (Integer) entityRow.get("RANGE");
        		MonitoringLogger.printLog(4, "MonitorHandler :: Max Number of Performance monitors association count => "+maxPerfMonitorAssociationCount);
        	}
        }catch(Exception ex) {
        	MonitoringLogger.printErr(1, "MonitorHandler :: Exception while getting the Max Performance monitors association count => ", ex);
        }
    }
    
    /**
     * Returns the limit as text, for example "10" when no database row overrode it.
     */
    public static String getMaxNumPerfMonitorAssociation(){
    	return String.valueOf(maxPerfMonitorAssociationCount);
    }

    /**
     * Starts a new thread on every call. The thread loads the profile and vendor caches only if
     * priority monitors have been imported and the caches are not yet loaded. The flag checks and
     * the lock on this instance make concurrent calls load at most once.
     */
    public void loadPriorityMonitorsInLazyThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                MonitoringLogger.printLog(1, "MonitorHandler loadPriorityMonitorsInLazyThread invoked ::::");
                // Checked outside the lock: while this is false nothing loads,
                // isPriorityMonitorsLoaded stays false, and each later associatePriorityMonitors
                // call starts another thread.
                if (!isPriorityMonitorsImported) {
                    return;
                }
                synchronized (MonitorHandler.this) {
                    // Second check under the lock: threads started for several devices at once
                    // find the flag already set and leave without reloading.
                    if (isPriorityMonitorsLoaded) {
                        return;
                    }
                    // Profiles are loaded before the vendor map, and the flag is set only after
                    // both, so readers that see the flag see both caches.
                    loadMonitorProfiles();
                    loadVendorToProfile();
                    isPriorityMonitorsLoaded = true;
                }
                // Logged outside the lock; reports false only when the import check above returned
                // early, which happens before this line, so here it reports true.
                MonitoringLogger.printLog(1, "MonitorHandler loadPriorityMonitorsInLazyThread isPriorityMonitorsLoaded ::::" + isPriorityMonitorsLoaded);
            }
        };
        thread.start();
    }

    /**
     * Replace-or-merge association with no monitor profile context and no preset performance
     * monitor map.
     */
    public boolean associateMonitors(Long[] graphIds, String[] deviceList,boolean toReplace) {
        return associateMonitors(graphIds, deviceList, toReplace, false, null);
    }

    /*This method will associate the monitors from the Library to the Devices*/
    public boolean associateMonitors(Long[] graphIds, String[] deviceList,boolean toReplace, boolean isFromMonitorProfile, Map performanceMonitorsMap) {
        // Builds one Graph element for all requested IDs, works out who the audit entries are
        // credited to, and queues one AssociateMonitors task per device on a single-thread
        // executor, so devices are processed one after another in array order. The return value
        // only says the tasks were queued; each task's own failures are printed, not returned.
        ExecutorService executor = null;
        try {
            executor = Executors.newFixedThreadPool(1);
            // IN criteria on GRAPHDETAILS.GRAPHID; the profile flag and map are passed through so
            // DevicePackageHandler can shape the element for profile-based requests.
            Criteria crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphIds, QueryConstants.IN);
            Element graphElem = DevicePackageHandler.getInstance().getGraphDetails(crit, isFromMonitorProfile, performanceMonitorsMap);

            MonitoringLogger.printLog(4, "MonitorHandler invoked to associate monitors ::::");
            // No graph details means nothing to associate: false is returned and no task is
            // queued.
            if(graphElem == null) {
            	MonitoringLogger.printLog(4, "MonitorHandler graphElem is null ::::");
            	return false;
            }
            MonitoringLogger.printLog(4, "MonitorHandler graphElm String ::::" + DevicePackageHandler.getInstance().getDevicePackageContentString(graphElem));
            // The caller's thread-local audit properties are copied into a new Properties object
            // because the tasks run on another thread, where this thread-local is not set.
            Properties auditMap = (Properties) APIThreadLocal.get();
            Properties userNameAndClientAddr =  new Properties();
            // When the caller's properties hold USERNAME or clientAddress, both are copied;
            // otherwise the audit is credited to "System" at the local host's canonical name.
            if(auditMap!=null && (auditMap==null || (auditMap.containsKey("USERNAME") || auditMap.containsKey("clientAddress")))){
            	userNameAndClientAddr.setProperty("USERNAME", auditMap.getProperty("USERNAME"));
            	userNameAndClientAddr.setProperty("clientAddress", auditMap.getProperty("clientAddress"));
            }
            else {
            	userNameAndClientAddr.setProperty("USERNAME", "System");                                
            	userNameAndClientAddr.setProperty("clientAddress", InetAddress.getLocalHost().getCanonicalHostName()); 
            }
            for (String deviceName : deviceList) {
                MonitoringLogger.printLog(4, "MonitorHandler deviceName to associate ::::" + deviceName);
                // The protocol list is computed here on the calling thread, before the task runs,
                // and handed to the task.
                executor.execute(new AssociateMonitors(deviceName, graphElem ,toReplace, userNameAndClientAddr, getProtocolList(deviceName)));
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }finally{
            // shutdown lets the queued tasks run to completion but accepts no more, so the pool
            // thread ends after the last device.
            if(executor!=null && !executor.isShutdown()){
                executor.shutdown();
            }
        }
    }

    /* Method to frame protocol list to associate*/
    public List getProtocolList(String deviceName) {
        // Builds the protocols a device can be polled with from its cache entry. SNMP comes from
        // the SNMP flag. One virtualization protocol comes from the virtual type prefix, or UCS
        // when there is no virtual type and the category contains UCS. WMI or CLI comes from the
        // HRDetails type, the vendor or the agent type. Example: an SNMP-enabled "HyperV-Host"
        // whose HRDetails type contains "Windows" yields [SNMP, VIWMI, WMI].
        List<String> protocolList = new ArrayList<String>();

        DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
        // Without a cache entry the list stays empty, so applyMonitorsToDevice can then associate
        // only RESTAPI graphs for which the device has credentials.
        if (devCache != null) {

                String virtualType = devCache.getVirtualType();
                String deviceCategory = devCache.getCategory();
                String agentType = devCache.getAgentType();
                Long vendorID = devCache.getVendorID();

                if (devCache.getIsSNMP()) {
                    protocolList.add("SNMP");
                }

                // The UCS category check runs only when the virtual type is empty; a virtual
                // device in a UCS category gets no UCS protocol.
                if (!"".equals(virtualType)) {
                    if (virtualType.startsWith("VMware-")) {
                        protocolList.add("VIWEBSERVICE");
                    } else if (virtualType.startsWith("HyperV-")) {
                        protocolList.add("VIWMI");
                    } else if(virtualType.startsWith("Nutanix-")){
                        protocolList.add("PRISMAPI");
                    } else if (virtualType.startsWith("Xen-")) {
                        protocolList.add("XENSERVICE");
                    }
                } else if (!"".equals(deviceCategory) && deviceCategory.toUpperCase().indexOf("UCS") != -1) {
                    protocolList.add("UCS");
                }

                // An empty HRDetails type sends the decision to the agent type check instead.
                String deviceType = getTypeFromHRDetails(deviceName);
                if (!"".equals(deviceType)) {
                    // A device whose vendor name is Microsoft also gets WMI even when its
                    // HRDetails type does not mention windows; the match is case-insensitive.
                    if (deviceType.toLowerCase().indexOf("windows") != -1 || "Microsoft".equalsIgnoreCase(OpManagerUtil.getInstance().getVendorName(vendorID))) {
                        protocolList.add("WMI");
                    } else if (deviceType.toLowerCase().indexOf("linux") != -1 || deviceType.toLowerCase().indexOf("solaris") != -1 || deviceType.toLowerCase().indexOf("ibm aix") != -1 || deviceType.toLowerCase().indexOf("hp-ux") != -1) {
                        protocolList.add("CLI");
                    }
                }else if("MON-AGENT".equalsIgnoreCase(agentType)){
                    // Devices monitored by an agent but with no HRDetails type still get WMI.
                    protocolList.add("WMI");
                }
                MonitoringLogger.printLog(4,"MonitorHandler :: getProtocolList : Available protocols for device - "+deviceName+" to associate : "+protocolList.toString());
        }else{
            MonitoringLogger.printLog(4,"MonitorHandler :: getProtocolList : Device cache was NULL for the device - "+deviceName);
        }
        return protocolList;
    }

    //Method to get device type from HRDetails table
    public String getTypeFromHRDetails(String deviceName){
        // Returns the TYPE column of the first HRDetails row whose AGENTNAME equals the device
        // name; an empty string when no row matches or the query fails.
        String deviceType = "";
        try {
            SelectQuery sq= new SelectQueryImpl(new Table("HRDetails"));
            sq.addSelectColumn(new Column("HRDetails", "AGENT_ID"));
            sq.addSelectColumn(new Column("HRDetails", "TYPE"));
            sq.setCriteria(new Criteria(new Column("HRDetails", "AGENTNAME"), deviceName, QueryConstants.EQUAL));
            DataObject obj = DataAccess.get(sq);
            Row row = obj.getFirstRow("HRDetails");
            if (row != null) {
                deviceType = (String) row.get("TYPE");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return deviceType;
    }


    /**
     * Task that applies one prepared Graph element to one device; it is run by the single-thread
     * executor in associateMonitors or by the shared scheduler.
     */
    class AssociateMonitors implements Runnable {

        String deviceName;
        Element graphElem;
        /**
         * When true, existing associations are rewritten from the element (OID, thresholds,
         * numeric type); when false, they are merged.
         */
        boolean toReplace;
        /**
         * Audit identity for this task; it may be null on the priority path, in which case the
         * thread-local is set to null.
         */
        Properties userNameAndClientAddr;
        /**
         * Protocols from getProtocolList; applyMonitorsToDevice adds RESTAPI to this list after
         * the first RESTAPI graph it accepts.
         */
        List<String> protocolListNew;

        AssociateMonitors(String deviceName, Element graphElem, boolean toReplace, Properties userNameAndClientAddr, List<String> protocolListNew) {
            this.deviceName = deviceName;
            this.graphElem = graphElem;
            this.toReplace = toReplace;
            this.userNameAndClientAddr = userNameAndClientAddr;
            this.protocolListNew = protocolListNew;
        }

        /**
         * Resolves the topology object, sets the audit identity on this worker thread, applies the
         * graphs, and for agent-monitored devices then sends a request to the agent. Any exception
         * is printed and the task ends.
         */
        public void run() {
            try {
                OpManagerObject opmObj = getMO(deviceName);
                // A device not found in topology is skipped with only a log entry; no audit is
                // written.
                if (opmObj == null) {
                    MonitoringLogger.printLog(4, "MonitorHandler OpManagerObject is null for ::::" + deviceName);
                    return;
                }
                // Set before applying, so audits written while applying the graphs are credited to
                // the requesting user rather than to whatever this pool thread last held.
                APIThreadLocal.set(userNameAndClientAddr);
                applyMonitorsToDevice(opmObj, deviceName, graphElem, toReplace, protocolListNew);
                // The agent is contacted only after the new associations are written.
                if(opmObj.getAgentType().equals("MON-AGENT")){
                    AgentUtil.sendRequestbyMoName(deviceName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks up a managed object by name through TopoAPI, fetching the API on first use; returns
     * null when the name is unknown or the lookup throws.
     */
    public OpManagerObject getMO(String objName) {
        OpManagerObject obj = null;
        try {
            if (tApi == null) {
                tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            obj = (OpManagerObject) tApi.getByName(objName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Applies each Graph in the element to one device. Two protocol lists are in play:
     * protocolListNew, from the device cache, decides which graphs are tried at all, and
     * protocolList, from the database for Windows, Linux and Solaris types, is passed on to
     * addUpdateGraphToDevice for the final check. Graph names are sorted into associated and
     * unassociated lists, which feed the audits at the end.
     */
    private void applyMonitorsToDevice(OpManagerObject opmObj, String deviceName, Element graphElem, boolean toReplace, List<String> protocolListNew) throws Exception {
        long moID = MODBUtil.getInstance().getMoID(deviceName);
        String deviceType = ((ManagedObject) opmObj).getType();
        // Policy names of graphs already polled on this device; addUpdateGraphToDevice uses them
        // to choose between adding and updating.
        List<String> associatedMonitors = getAssociatedMonitors(deviceName);
        MonitoringLogger.printLog(4, "MonitorHandler :: Apply monitor moID - "+moID+"| DeviceName - "+deviceName+" | DeviceType - "+deviceType+" | AssociatedMonitors - "+associatedMonitors+" | ProtocolList - "+protocolListNew);
        String dType = deviceType.toLowerCase();
        List protocolList = new ArrayList();

        // Only Windows, Linux and Solaris device types get a protocol list here; every other type
        // keeps an empty list.
        if (dType.indexOf("windows") != -1 || dType.indexOf("linux") != -1 || dType.indexOf("solaris") != -1) {
            // Agent-monitored servers get WMI without a database lookup.
            if(opmObj.getAgentType().equals("MON-AGENT")){
                protocolList.add("WMI");
            }else{
                    protocolList = OpManagerDBUtil.getInstance().getProtocolListForADeviceType(deviceName, moID, deviceType);
            }
            String vType = opmObj.getVirtualType();
            // A server with no usable protocol is left alone, with no association and no audit,
            // unless it is a VMware, HyperV, Xen or Nutanix host, VM or cluster, whose graphs use
            // virtualization APIs instead.
            if (((protocolList == null) || protocolList.isEmpty()) && (vType == null || vType.equals("") || (!vType.equalsIgnoreCase("VMware-Host") && !vType.equalsIgnoreCase("VMware-VM") && !vType.equalsIgnoreCase("HyperV-Host") && !vType.equalsIgnoreCase("HyperV-VM") && !vType.equalsIgnoreCase("Xen-Host") && !vType.equalsIgnoreCase("Xen-VM") && !vType.equalsIgnoreCase(NutanixConstants.nutanix_VM) && !vType.equalsIgnoreCase(NutanixConstants.nutanix_HOST) && !vType.equalsIgnoreCase(NutanixConstants.nutanix_CLUSTER)))) {
                return;
            }
        }
        MonitoringLogger.printLog(4, "MonitorHandler apply monitor protocolList::::" + protocolList);
        // Carries the device name and moID into addUpdateGraphToDevice.
        Map<String,Object> props = new HashMap<String,Object>();
        props.put("deviceName", deviceName);
        props.put("moID", moID);
        List<String> graphNameList = new ArrayList<String>(); //Associated graphs list
        List<String> unAssociatedGraphList = new ArrayList<String>();//UnAssociated to that specific agent graphs list

        // Deleted multiple-node instance names per graph ID, used as an exclusion list when
        // multiple-node graphs are merged; null when the query failed.
        Map<Long, List<String>> graphsToBeExcluded = getDeletedGraphsForThisDevice(moID);
        MonitoringLogger.printLog(4, "MonitorHandler apply monitor DeviceProps :::: " +props+" graphsToBeExcluded ::::"+graphsToBeExcluded);
        NodeList graphList = graphElem.getElementsByTagName("Graph");
        int length = graphList.getLength();
        boolean isDataFromCentral = Boolean.FALSE;
        MonitoringLogger.printLog(4, "MonitorHandler graphList length :::: " + length);
        for (int i = 0; i < length; i++) {
            try {
                Element graphElm = (Element) graphList.item(i);
                String graphName = graphElm.getAttribute("graphName").trim();
                String protocolName = graphElm.getAttribute("protocol").trim().toUpperCase();
                // Becomes true as soon as any graph is marked dataFromCentral and then stays true;
                // it only changes the wording of the audits below.
                isDataFromCentral = isDataFromCentral ? isDataFromCentral : "true".equalsIgnoreCase(graphElm.getAttribute("dataFromCentral"));
                // A graph whose protocol is in the device's list is applied directly; protocolName
                // is uppercased above, so "snmp" in the element matches "SNMP".
                if (protocolName != null && protocolListNew!=null && protocolListNew.contains(protocolName)) {
                    MonitoringLogger.printLog(4,"MonitorHandler :: "+protocolName+" Protocol checked for the graph : "+graphName+" & Device name : "+deviceName);
                    graphNameList.add(graphName);
                    addUpdateGraphToDevice(opmObj, props, graphElm, toReplace, associatedMonitors, protocolList, graphsToBeExcluded);
                } else if ("RESTAPI".equalsIgnoreCase(protocolName)) {
                    Map<String, Object> credentialDetails = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(deviceName, null);
                    if (!credentialDetails.isEmpty()) {
                        String model = (String) credentialDetails.get("model");
                        if (!"IPMI".equalsIgnoreCase(model)) {
                            MonitoringLogger.printLog(4, "MonitorHandler :: " + protocolName + " is added to ProtocolList for the graph : " + graphName + " & Device name : " + deviceName);
                            graphNameList.add(graphName);
                            addUpdateGraphToDevice(opmObj, props, graphElm, toReplace, associatedMonitors, protocolList, graphsToBeExcluded);
                            protocolListNew.add("RESTAPI");
                        } else {
                            MonitoringLogger.printLog(4, "MonitorHandler :: RESTAPI Monitor : " + graphName + " should not associated to IPMI Device : " + deviceName);
                            // Skipped graphs are recorded as "name(PROTOCOL)" for the audit.
                            unAssociatedGraphList.add(graphName + "(" + protocolName + ")");
                        }
                    } else {
                        MonitoringLogger.printLog(4, "MonitorHandler :: RESTAPI Protocol not available for the graph : " + graphName + " & Device name : " + deviceName);
                        unAssociatedGraphList.add(graphName + "(" + protocolName + ")");
                    }
                } else {
                    MonitoringLogger.printLog(4, "MonitorHandler :: " + protocolName + " Protocol not available for the graph : " + graphName + " & Device name : " + deviceName);
                    unAssociatedGraphList.add(graphName+"("+protocolName+")");
                }
            } catch (Exception ex) {
                // A failure on one graph is printed and the loop moves on to the next graph; a
                // graph that failed inside addUpdateGraphToDevice is still in graphNameList.
                ex.printStackTrace();
            }
        }
        // One audit entry lists every skipped graph, prefixed with the central wording when any
        // graph came from central.
        if(unAssociatedGraphList.size()>0){
            try{
                MonitoringLogger.printLog(4,"MonitorHandler :: From Central - "+isDataFromCentral+" : Unassociated Monitors list for Device name : "+deviceName+" => "+unAssociatedGraphList);
                AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.api.perfmonitors.association.status")).longValue()), (isDataFromCentral ? NmsUtil.GetString("webclient.api.monitor.association.central") + " - " : "") + NmsUtil.GetString("webclient.opm.settings.monitoring.perf.unassociate.desc") + " - " + unAssociatedGraphList.toString(), 1, moID + "");
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Successful associations are audited here only for graphs from central.
        if(graphNameList.size()>0){
            try{
                MonitoringLogger.printLog(4,"MonitorHandler :: From Central - "+isDataFromCentral+" : Associated Monitors list for Device name : "+deviceName+" => "+graphNameList);
                if(isDataFromCentral) {
                    //Audit for Associated monitors
                    AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.api.perfmonitors.association.status")).longValue()), NmsUtil.GetString("webclient.api.monitor.association.central") + " - " + NmsUtil.GetString("webclient.monitor.associate.success") + " - " + graphNameList.toString(), 3, moID + "");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the server that reports data for virtual, agent-monitored and access-point devices and
     * stores it on the element. It then converts the element to properties and creates the graph
     * template on this server if a central graph is missing. Finally it adds the graph when the
     * device does not poll it yet, subject to the type and protocol rules, or updates the existing
     * polled data.
     */
    private void addUpdateGraphToDevice(OpManagerObject opmObj, Map<String, Object> deviceProps, Element graphElm, boolean toReplace, List<String> associatedMonitors, List<String> protocolList, Map<Long, List<String>> graphsToBeExcluded) throws Exception {
        String deviceName = (String) deviceProps.get("deviceName");
        Long moID = (Long) deviceProps.get("moID");
        String graphName = graphElm.getAttribute("graphName").trim();
        boolean isDataFromCentral = "true".equalsIgnoreCase(graphElm.getAttribute("dataFromCentral"));
        String key = deviceName + " - " + graphName;
        String deviceType = ((ManagedObject) opmObj).getType();
        String virtualType = opmObj.getVirtualType();
        String reportServer = null;
        boolean isVirtualDevice = false;
        // IPMI and OPM-DEVICE virtual types are treated as physical: no report server and not
        // virtual.
        if (virtualType != null && !virtualType.equals("") && !virtualType.equals("OPM-DEVICE") && virtualType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE) == -1) {
            if (virtualType.equals("VMware-Host") || virtualType.equals("VMware-VM")) {
                // VMware hosts and VMs report through their vCenter managed object.
                reportServer = VMwareUtil.getvCenterMONameForEntity(moID);
                isVirtualDevice = true;
            } else if (virtualType.equals("HyperV-Host")) {
                isVirtualDevice = true;
                // A HyperV host reports for itself; a HyperV VM reports through its host.
                reportServer = opmObj.getName();
            } else if (virtualType.equals("HyperV-VM")) {
                isVirtualDevice = true;
                reportServer = HyperVUtil.getInstance().getHyperVVMHostMOName(opmObj.getName());
            } else if (virtualType.equals("Xen-Host") || virtualType.equals("Xen-VM")) {
                reportServer = XenUtil.getXenEntityMasterMO(opmObj.getName());
                isVirtualDevice = true;
            } else if (virtualType.equals(NutanixConstants.nutanix_VM) || virtualType.equals(NutanixConstants.nutanix_HOST) || virtualType.equals(NutanixConstants.nutanix_CLUSTER)) {
                // Nutanix entities report through the parent found from name, virtual type and
                // moID.
                reportServer = NutanixUtil.getParentMOName(opmObj.getName(), virtualType, opmObj.getMoID());
                isVirtualDevice = true;
            }
        }
        // Agent-monitored devices report for themselves, overriding any virtual report server
        // chosen above.
        if(opmObj.getAgentType().equals("MON-AGENT")){
            reportServer = opmObj.getName();
        }
        String dType = deviceType.toLowerCase();

        WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(opmObj);
        // The access-point check runs last, so an access point's report server wins over every
        // earlier choice.
        if(apDetails != null){
            reportServer = apDetails.getReportServer();
        }

        if (reportServer != null) {
            // Written onto the element before conversion, so getElementAsProps copies it into
            // graphProp; the element stays modified after this call.
            graphElm.setAttribute("reportServer", reportServer);
        }
        Properties graphProp = this.getElementAsProps(graphElm);
        // A graph pushed from central that this server does not know yet is first stored as a
        // template.
        if(isDataFromCentral && !GraphInfoDBUtil.getInstance().doesGraphExist(graphName)){
            // An empty vendorID attribute becomes -1; for example "" gives -1 and "12" gives 12.
            Long vendorID = Long.parseLong("".equals(graphProp.getProperty("vendorID", "")) ? "-1" : graphProp.getProperty("vendorID"));//vendorID=-1 is for performance monitors with no vendorID
            Long graphID = GraphInfoDBUtil.getInstance().addSingleGraphInfoTemplate(graphProp, null,vendorID, Boolean.FALSE);
            MonitoringLogger.printLog(1,"MonitorHandler :: addUpdateGraphToDevice : New Graph Added to this Probe - "+graphName+" with graphID - "+graphID);
        }
        MonitoringLogger.printLog(4, "MonitorHandler " + key + "graphProp :::: " + graphProp);
        String protocol = graphProp.getProperty("Protocol");
        boolean wmiFlag = false;
        boolean snmpFlag = false;
        boolean cliFlag = false;
        // A graph name not in the device's polled policies is a new association; otherwise the
        // existing one is updated.
        if (!associatedMonitors.contains(graphName)) {
            MonitoringLogger.printLog(4, "MonitorHandler " + key + " new graph to be added :::: " + graphName);
            // Windows devices add a graph only when it is WMI and WMI is available, or SNMP and
            // SNMP is available. On a virtual Windows device, graphs using VIWMI, VIWebService,
            // XenService or the Nutanix protocol skip this branch and are handled by the next one.
            if (dType.indexOf("windows") != -1 && (!isVirtualDevice || (!protocol.equalsIgnoreCase("VIWMI") && !protocol.equalsIgnoreCase("VIWebService") && !protocol.equalsIgnoreCase("XenService") && !protocol.equalsIgnoreCase(NutanixConstants.nutanix_PROTOCOL)))) {
                if (protocolList.contains("WMI") && protocol.equalsIgnoreCase("WMI")) {
                    wmiFlag = true;
                } else if (protocolList.contains("SNMP") && protocol.equalsIgnoreCase("SNMP")) {
                    snmpFlag = true;
                }
            } else if ((dType.indexOf("linux") == -1 && dType.indexOf("solaris") == -1) || (isVirtualDevice && (protocol.equalsIgnoreCase("VIWMI") || protocol.equalsIgnoreCase("VIWebService") || protocol.equalsIgnoreCase("XenService") || protocol.equalsIgnoreCase(NutanixConstants.nutanix_PROTOCOL)))) {
               // Devices that are neither Linux nor Solaris, and virtual devices with a
               // virtualization protocol graph, are added directly without checking protocolList.
               addGraphForDevice(deviceName, graphProp, true,moID,opmObj);
            } else if (protocolList.contains("CLI") && (protocol.equalsIgnoreCase("CLI") || protocol.equalsIgnoreCase("SSH") || protocol.equalsIgnoreCase("TELNET"))) {
                // On Linux or Solaris, CLI, SSH and TELNET graphs all need CLI in the protocol
                // list.
                cliFlag = true;
            } else if (protocolList.contains("SNMP") && protocol.equalsIgnoreCase("SNMP")) {
                snmpFlag = true;
            }

            // The Windows and Linux/Solaris branches only set a flag, so a single add call serves
            // both.
            if (wmiFlag || cliFlag || snmpFlag) {
                addGraphForDevice(deviceName, graphProp, true, moID, opmObj);
            }
        } else {
            MonitoringLogger.printLog(4, "MonitorHandler " + key + " existing graph to be updated :::: " + graphName);
            // Existing multiple-node graphs are either re-added and then updated (replace), or
            // only topped up with missing instances while skipping deleted ones (merge);
            // single-node graphs are just updated.
            String type = graphProp.getProperty(GraphConstants.GRAPHTYPENAME);
            if (type.equals("multiplenode")) {
                if (toReplace) {
                    // With replace, addGraphForDevice first clears the device's deletion records
                    // for this graph, so deleted instances come back.
                    addGraphForDevice(deviceName, graphProp, true,moID,opmObj);
                    updateGraphForDevice(deviceName, graphElm, toReplace);
                } else {
                    updateMultipleNodeGraphsForADevice(opmObj, graphElm, graphsToBeExcluded);
                }
            } else {
                updateGraphForDevice(deviceName, graphElm, toReplace);
            }
        }
    }

    public Long addGraph(JSONObject obj, String vendor){
        // Adds a non-storage custom monitor.
        return addGraph(obj, vendor, false);
    }

    /**
     * Creates a custom graph from its JSON definition and returns the new graph ID, or null when
     * the name is already taken or any step fails. Storage monitors get a "Custom_" name prefix
     * and no vendor mapping. Server role 0 writes the graph, vendor map and custom-graph mark
     * directly; any other role goes through the template call. Thresholds from the JSON are saved
     * in both cases.
     */
    public Long addGraph(JSONObject obj, String vendor, boolean isStorageMonitor) {
        try {
            String graphName = obj.getString("graphName");
            if(isStorageMonitor) {
            	graphName = "Custom_"+graphName;
            }
            String expOID = obj.getString("oid");
            // trim removes only leading and trailing whitespace; spaces or newlines inside the OID
            // expression stay.
            if(expOID.contains("\n") || expOID.contains(" ")){
                MonitoringLogger.printLog(4,"MonitorHandler :: addGraph OIDs contains newline or wordspace - "+expOID+" | Trimmed - "+expOID.trim());
                obj.put("oid", expOID.trim());
            }
            // For storage monitors the check uses the prefixed name, so "Disk" is rejected only if
            // "Custom_Disk" exists.
            boolean status = GraphInfoDBUtil.getInstance().doesGraphExist(graphName);
            Long graphID = null;
            if (status) {
                MonitoringLogger.printLog(4, "MonitorHandler graphName already exists:::: " + graphName);
                return null;
            }
            // The new ID is the next free GRAPHID, taken before any row is written.
            Long maxGraphID = GraphInfoDBUtil.getInstance().getNewMaxID("GRAPHDETAILS", "GRAPHID");
            graphID = maxGraphID;
            Properties props = APIUtil.getInstance().customGraphToProperties(obj);
            MonitoringLogger.printLog(4, "MonitorHandler addgraph props:::: " + props);
            Long vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendor);
            // An unknown vendor name is created as a new vendor, but only for non-storage
            // monitors; a storage monitor may keep a null vendor ID.
            if (!isStorageMonitor && vendorID == null) {
                vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendor);
            }
            if(isStorageMonitor) {
            	// The properties were built from the unprefixed JSON name, so the prefixed name is
            	// written over it.
            	props.setProperty("name", graphName);
            }
            if(NmsUtil.getServerRole() == 0) {
                GraphInfoDBUtil.getInstance().addSingleGraphInfo(props,maxGraphID, isStorageMonitor);
                if(!isStorageMonitor) {
                	GraphInfoDBUtil.getInstance().addVendorGraphMap(vendorID, maxGraphID);
                }
                GraphInfoDBUtil.getInstance().addtoCustomGraph(maxGraphID);
                // saveThreshold with no DataObject starts from an empty one, so no existing
                // threshold rows are deleted for a brand-new graph.
                saveThreshold(obj, graphID);
                return maxGraphID;
            }else {
                graphID = GraphInfoDBUtil.getInstance().addSingleGraphInfoTemplate(props,maxGraphID, vendorID, false, 3, isStorageMonitor);
                  saveThreshold(obj, graphID);
                return graphID;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Updates every graph in the "dataArray" entries, matched by name, through the detailed
     * updateGraph. An exception on any entry stops the loop and returns false; entries already
     * processed stay updated.
     */
    public boolean updateGraph(JSONObject graphObj) {
        try {
            graphObj.toString();
            JSONArray monArr = graphObj.getJSONArray("dataArray");
            int len = monArr.length();

            for (int i = 0; i < len; i++) {
                JSONObject gObj = (JSONObject) monArr.get(i);
                String graphName = gObj.getString("graphName");
                Long graphID = DevicePackageHandler.getInstance().getGraphID(graphName);
                MonitoringLogger.printLog(4, "MonitorHandler updategraph grapID:::: " + graphID);
                Long[] graphArr = new Long[]{graphID};

                List<Properties> monProps = DevicePackageHandler.getInstance().getMonitorProps(graphArr);
                MonitoringLogger.printLog(4, "MonitorHandler updategraph props:::: " + monProps);
                this.updateGraph(gObj, monProps, graphID);

            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * For the monitor props whose GRAPHID matches, the request's OID choice, interval, units,
     * sSave and numeric type are applied. The GRAPHDETAILS and poll template rows are rewritten,
     * and the template's threshold rows are rebuilt before an audit entry is written. Exceptions
     * go back to the caller.
     */
    public void updateGraph(JSONObject obj, List<Properties> monProps, Long graphID) throws Exception {
        MonitoringLogger.printLog(4, "MonitorHandler graphID:::: " + graphID);
        String protocol = "";
        String monDisplayName = "";
        for (Properties props : monProps) {
        	String graphName = props.getProperty(GraphConstants.GRAPHNAME);
            // Protocol and display name are read on every pass, including passes for other graph
            // IDs, so the audit text uses the matching entry's values when it has them and values
            // from earlier entries otherwise.
            if(props.containsKey("Protocol")) {
                protocol = props.getProperty("Protocol").toString();
            }
            if(props.containsKey("DISPLAYNAME")) {
                monDisplayName = props.getProperty("DISPLAYNAME").toString();
            }
            String gID = props.get("GRAPHID").toString();

            if (gID.equals(graphID.toString())) {
                String oidFromReq = (String) obj.get(GraphConstants.OID);
                String currOid = props.getProperty(GraphConstants.OID);
                // An OID change is considered only for single-node graphs that have alternatives,
                // and only when the request's OID differs from the current one. An OID not in the
                // alternatives is logged and ignored, and the current OID stays.
                if(!"multiplenode".equals(props.get(GraphConstants.GRAPHTYPENAME)) && graphAlternativeOIDs.get(graphName) != null
                        && !graphAlternativeOIDs.get(graphName).isEmpty() && oidFromReq != null && currOid != null && !currOid.equals(oidFromReq)) {
                    if (!graphAlternativeOIDs.get(graphName).keySet().contains(oidFromReq)) {
                        MonitoringLogger.printLog(1,"Invalid value provided for OID for the Graph::: "+graphName);
                    }else {
                    	props.setProperty(GraphConstants.OID,oidFromReq);
                    }
                }  
                Set<Properties> thrSet = (Set<Properties>) props.get("thresholdSet");
                MonitoringLogger.printLog(4, "MonitorHandler thrSet:::: " + thrSet);
                // The interval must be a JSON integer in minutes; it is stored in seconds, so 5
                // becomes "300". Any other JSON type fails the cast and the exception goes to the
                // caller.
                int interval = (Integer) obj.get(GraphConstants.TIMEINTERVAL);
                props.put(GraphConstants.TIMEINTERVAL, String.valueOf(interval * 60));
                String YAXISTEXT = "";
                // "units" wins over "YAXISTEXT"; when both are missing or empty, the axis text is
                // cleared to an empty string.
                if (obj.has("units") && obj.getString("units").length() > 0) {
                    YAXISTEXT = ((String) obj.get("units")).trim();
                } else if (obj.has("YAXISTEXT") && obj.getString("YAXISTEXT").length() > 0) {
                    YAXISTEXT = ((String) obj.get("YAXISTEXT")).trim();
                }
                props.setProperty(GraphConstants.YAXISTEXT, YAXISTEXT);
                // sSave defaults to "true" when the request omits it.
                if (obj.has("sSave")) {
                    String sSave = ((String) obj.get("sSave")).trim();
                    props.setProperty("sSave", sSave);
                } else {
                    props.setProperty("sSave", "true");
                }
                // numericType changes only for numeric graphs: "3" is kept and any other non-empty
                // value becomes "1".
                if(props.getProperty(GraphConstants.ISNUMERIC)!=null && props.getProperty(GraphConstants.ISNUMERIC).equals("true") && obj.has("numericType") && obj.getString("numericType").length() > 0){
                    String tempType = ((String) obj.get("numericType")).trim();
                    if (tempType != null && tempType.equals("3")) {
                        props.setProperty("numericType", "3");
                    } else {
                        props.setProperty("numericType", "1");
                    }
                }
                GraphInfoDBUtil.getInstance().updateGraphDetailsRow(props, graphID);
                // -1 is passed as the second ID to the poll template update.
                GraphInfoDBUtil.getInstance().updatePollTemplateRow(props, graphID, new Long(-1));

                SelectQueryImpl sq = new SelectQueryImpl(new Table("THRESHOLDTEMPLATE"));
                sq.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
                Criteria crit = new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL);
                sq.setCriteria(crit);

                // The graph's current threshold rows are loaded so that saveThreshold can delete
                // them and add replacements in a single update.
                DataObject dObj = DataAccess.get(sq);
                // Adaptive thresholds are switched on for the template before the threshold rows
                // are rebuilt.
                if(obj.has("isAtEnabled") && obj.getBoolean("isAtEnabled")){
                    AdaptiveThresholdUtil.getInstance().checkAndEnableAdaptiveThresholdsForGraphTemplate(graphID,dObj);
                }
                boolean saveThreshold = true;
                // VPN tunnel status graphs always get the fixed tunnel threshold; any thresholds
                // in the request are ignored for them.
                if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(graphName)) {
                	populateVPNThresholdInMonitorTemplate(graphID, getThresholdForTunnelStatus(graphName,props));
                	saveThreshold = false;
                	MonitoringLogger.printLog(1,"Populated default threshold for the Monitor - "+graphName);
                }
                if(saveThreshold) {
                	saveThreshold(obj,graphID, dObj);
                }
                String desc = monDisplayName + " ( " + protocol + " ) - " + NmsUtil.GetString("UpdatedSuccessFully");
                // The audit entry is written with severity value 3 and entity "-1".
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.api.performancemonitors.add.success"), desc, 3, "-1");
            }
        }
        
    }
    
    /**
     * Replaces every threshold template row of the graph with one row for the given threshold; the
     * failure threshold defaults to 1. Errors are printed and leave the rows unchanged.
     */
    public void populateVPNThresholdInMonitorTemplate(long graphID,Properties thresholdProps) {
    	try {
    		String thresholdName = thresholdProps.getProperty("name");
    		int failureThreshold = Integer.valueOf(thresholdProps.getProperty("failureThreshold", "1"));
    		DataObject dObj = DataAccess.get("THRESHOLDTEMPLATE",new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL));
	    	if(dObj == null) {
	    		dObj = new WritableDataObject();
	    	}
	    	else {
                // A null criteria deletes every loaded row, which, because of the query above, are
                // all rows of this graph.
                dObj.deleteRows("THRESHOLDTEMPLATE",(Criteria) null);
	    	}
	    	// The threshold object is registered under its name before its template row is added.
	    	ThresholdSupport.getInstance().addThresholdObject(thresholdName, thresholdProps);
            dObj = addThreshold(graphID, thresholdName, dObj, failureThreshold);
            DataAccess.update(dObj);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public void saveThreshold(JSONObject obj, Long graphId) {
        // With no DataObject, saveThreshold only adds rows and deletes none.
        saveThreshold(obj,graphId, null);
    }

    /**
     * Rebuilds a graph's threshold template rows from a JSON request. With adaptive thresholds,
     * one row is added per global adaptive threshold name. Otherwise one threshold object and row
     * are added per non-REARM severity that the request defines. Every row gets the same failure
     * threshold, and a single update writes both deletions and additions.
     */
    public void saveThreshold(JSONObject obj, Long graphId, DataObject dObj) {
        try {
        	if(dObj == null) {
        		dObj = new WritableDataObject();
        	}
        	else {
                dObj.getRows("THRESHOLDTEMPLATE");
                // When a DataObject is given, its loaded THRESHOLDTEMPLATE rows are marked
                // deleted, so the update below replaces rather than adds to them.
                dObj.deleteRows("THRESHOLDTEMPLATE",(Criteria) null);
            }
            String failureThreshold = "1";

            // An empty or missing failureThreshold gives 1; a non-numeric value throws, and
            // nothing is saved.
            if (obj.has("failureThreshold") && obj.get("failureThreshold").toString().length() > 0) {
                failureThreshold = obj.get("failureThreshold").toString();
            }
            Integer fThreshold = Integer.parseInt(failureThreshold);

            if(obj.has("isAtEnabled") && obj.getBoolean("isAtEnabled")){
                Vector<String> threshNames = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdNameForGraph(graphId);
                for(String thresholdName : threshNames){
                    dObj = addThreshold(graphId, thresholdName, dObj, fThreshold);  // failure threshold is saved for each at thresholds
                }
            }else {
                // Severities the request gives no threshold for come back empty and are skipped.
                for (OpmCommonUtil.Severity severity : OpmCommonUtil.Severity.values()) {
                    if (severity != OpmCommonUtil.Severity.REARM) {
                        Properties threshProp = APIUtil.getInstance().getThresholdPropertyFor(severity, obj);
                        MonitoringLogger.printLog(4, "MonitorHandler Threshold Props:::: " + threshProp);
                        if (threshProp != null && !threshProp.isEmpty()) {
                            String name = threshProp.getProperty("THRESHOLDNAME");
                            // Default alert and clear messages are derived from the graph
                            // definition and used only where the request gives no message of its
                            // own.
                            String[] messages = GraphInfoDBUtil.getInstance().getDefaultAlarmMessages(APIUtil.getInstance().customGraphToProperties(obj));
                            if(messages!=null) {
                                if(threshProp.getProperty("message") == null) {
                                    //Adaptive threshold message when AT is enabled
                                    if(obj.has("isAtEnabled") && obj.getBoolean("isAtEnabled")){
                                        threshProp.put("message", NmsUtil.GetString("webclient.alarmmessage.atthreshold.utilalarmmsg"));
                                    }else{
                                        threshProp.put("message", messages[0]);
                                    }
                                }
                                if(threshProp.getProperty("clrMessage") == null) {
                                    threshProp.put("clrMessage", messages[1]);
                                }
                            }
                            ThresholdSupport.getInstance().addThresholdObject(name, threshProp);
                            dObj = addThreshold(graphId, name, dObj, fThreshold);
                        }
                    }
                }
            }
            MonitoringLogger.printLog(4, "MonitorHandler DataObject Save Threshold:::: " + dObj);
            // On any exception above, nothing is written: the rows are only staged in dObj until
            // this call.
            DataAccess.update(dObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a graph's threshold template rows from the Threshold children of a central Graph
     * element. It returns true only when at least one threshold was saved. It returns false for a
     * null graph ID, when adaptive thresholds protect the graph, when there are no Threshold
     * children, and on any exception.
     */
    public boolean saveThresholdFromCentral(Element graphElm, Long graphID){
        boolean isThresholdSaved = Boolean.FALSE;
        String graphName = graphElm.getAttribute("graphName");
        if(graphID == null){
            MonitoringLogger.printLog(4, "MonitorHandler :: saveThresholdFromCentral : GraphID is NULL - "+graphID);
            return isThresholdSaved;
        }
        try {
            DataObject dObj = new WritableDataObject();
            String failureThreshold = "1";
            if (graphElm.hasAttribute("failureThreshold")) {
                failureThreshold = graphElm.getAttribute("failureThreshold");
            }
            Integer fThreshold = Integer.parseInt(failureThreshold);

            // Thresholds are left untouched only when global adaptive thresholds are on, the name
            // contains cpuutilization or memoryutilization, and the database reports adaptive
            // thresholds for this graph.
            boolean isAtEnabled = (Boolean)AdaptiveThresholdUtil.globalDeviation.get("is_at_enabled") && (graphName.toLowerCase().indexOf("cpuutilization") != -1 || graphName.toLowerCase().indexOf("memoryutilization") != -1) && AdaptiveThresholdDBUtil.getInstance().isAtEnabledForGraph(graphID);
            if(!isAtEnabled) { //AT Enabled thresholds won't be deleted
                NodeList thNodeList = graphElm.getElementsByTagName("Threshold");

                int tLen = thNodeList.getLength();
                if (tLen > 0) {
                    for (int i = 0; i < tLen; i++) {
                        Properties threshProp = new Properties();
                        Element thrElm = (Element) thNodeList.item(i);
                        // Every attribute of the Threshold element becomes a threshold property of
                        // the same name.
                        NamedNodeMap map = thrElm.getAttributes();
                        for (int j = 0; j < map.getLength(); j++) {
                            Node node = map.item(j);
                            threshProp.setProperty(node.getNodeName(), node.getNodeValue());
                        }
                        threshProp.setProperty("THRESHOLDNAME", threshProp.getProperty("name"));
                        String kind = threshProp.getProperty("kind");
                        // A kind starting with "multiple" marks the threshold as a multiple
                        // threshold.
                        threshProp.setProperty("isMultipleThreshold", kind.startsWith("multiple") ? "true" : "false");
                        threshProp.setProperty("numericType", graphElm.getAttribute("numericType"));
                        MonitoringLogger.printLog(4, "MonitorHandler :: saveThresholdFromCentral : Props:::: " + threshProp);
                        String name = threshProp.getProperty("THRESHOLDNAME");
                        ThresholdSupport.getInstance().addThresholdObject(name, threshProp);
                        dObj = addThreshold(graphID, name, dObj, fThreshold);
                        // The graph's stored rows are deleted straight away, on every pass, while
                        // the new rows only sit in dObj; the update after the loop then inserts
                        // the full new set.
                        DataAccess.delete("THRESHOLDTEMPLATE", new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), graphID, QueryConstants.EQUAL));
                        isThresholdSaved = Boolean.TRUE;
                    }
                    MonitoringLogger.printLog(4, "MonitorHandler :: saveThresholdFromCentral : DataObject Save Threshold:::: " + dObj);
                    DataAccess.update(dObj);
                } else {
                    MonitoringLogger.printLog(4, "MonitorHandler :: saveThresholdFromCentral : No Threshold present to save - " + graphID);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isThresholdSaved = Boolean.FALSE;
        }
        return isThresholdSaved;
    }

    /**
     * Stages one enabled THRESHOLDTEMPLATE row in dObj and returns the same object so callers can
     * chain additions.
     */
    private DataObject addThreshold(Long graphId, String thresholdName, DataObject dObj, Integer fThreshold) throws Exception {
	    Row sdRow = new Row("THRESHOLDTEMPLATE");
	    sdRow.set("GRAPHID", graphId);
	    sdRow.set("THRESHOLDNAME", thresholdName);
	    sdRow.set("THRESHOLDENABLED", Boolean.valueOf(true));
	    sdRow.set("FAILURETHRESHOLD", fThreshold);

	    dObj.addRow(sdRow);
        return dObj;
    }

    /**
     * Returns one property set per Graph element for the given names, with default alert and rearm
     * messages and, when the graph has alternative OIDs, a resolved copy of them. An exception
     * stops the loop and returns the sets built so far.
     */
    public List<Properties> getGraphDetails(String[] graphName) {
        List<Properties> graphProps = new ArrayList<Properties>();
        try {
            Element elem = DevicePackageHandler.getInstance().getGraphDetails(graphName);
            NodeList graphList = elem.getElementsByTagName("Graph");
            int length = graphList.getLength();
            MonitoringLogger.printLog(4, "MonitorHandler graphList length :::: " + length);
            for (int i = 0; i < length; i++) {
                Element graphElm = (Element) graphList.item(i);
                String graphNameFromDB = graphElm.getAttribute("graphName");
                Properties prop = getElementAsProps(graphElm);
                String[] messages = GraphInfoDBUtil.getInstance().getDefaultAlarmMessages(prop);
                prop.put("defaultAlertMessage", messages[0]);
                prop.put("defaultRearmMessage", messages[1]);
                Map<String,Map<String,String>> alternativeOIDsMapFromCache = graphAlternativeOIDs.get(graphNameFromDB);
                if(alternativeOIDsMapFromCache != null){
                    // A fresh copy is built each time, so the cached map is never changed and its
                    // resource keys are turned into display text for this call only.
                    Map<String,Map<String,String>> clone = new HashMap<>();
                    for(String altOid : alternativeOIDsMapFromCache.keySet()){
                    	Map<String,String> oidProps = new HashMap<>();
                    	oidProps.put("INFO", NmsUtil.GetString(alternativeOIDsMapFromCache.get(altOid).get("INFO")));
                    	oidProps.put("ISDEFAULT", alternativeOIDsMapFromCache.get(altOid).get("ISDEFAULT"));
                    	oidProps.put("DISPLAYNAME", NmsUtil.GetString(alternativeOIDsMapFromCache.get(altOid).get("DISPLAYNAME")));
                    	clone.put(altOid, oidProps);
                    }
                    prop.put("alternativeOIDs", clone);
                }
                graphProps.add(prop);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphProps;
    }

    private List<String> getAssociatedMonitors(String deviceName) {
        // Lists the policy names polled for this device, excluding AD, Exchange and MSSQL graphs,
        // script graphs and a fixed set of storage and RAM helper names, sorted by NAME. Single
        // quotes in the name are doubled, so O'Neil becomes 'O''Neil'; a null name becomes the
        // text null inside the quotes.
        final String sqlFormQuery = "select NAME,POLICYNAME from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID where ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and PolledData.AGENT= '" + (deviceName == null ? null : deviceName.replace("'", "''")) + "' order by NAME";
        List<String> graphNames = new ArrayList<String>();
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query(sqlFormQuery);
            while (rs.next()) {
                // NAME is read but only POLICYNAME is kept.
                rs.getString(1);
                String policyName = rs.getString(2);
                graphNames.add(policyName);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return graphNames;
    }

    /**
     * Creates polled data for one graph on one device. Virtual devices accept only WMI, SNMP and
     * CLI graphs, or graphs whose name prefix matches their virtual type. Multiple-node graphs go
     * to OIDDataUtil with the interval in seconds; other graphs get SNMP port, community and
     * version from the device and go to DataCollectionForDevice. VPN tunnel graphs also get their
     * fixed threshold.
     */
    private void addGraphForDevice(String deviceName, Properties graphProp, boolean removeDeletedGraph,long moID,OpManagerObject opmObj) throws Exception {
        long graphID = Long.valueOf(graphProp.getProperty("GRAPHID"));
        String type = graphProp.getProperty(GraphConstants.GRAPHTYPENAME);
        String virtualType = opmObj.getVirtualType();
        opmObj.getType();
        String graphName = graphProp.getProperty(GraphConstants.GRAPHNAME);
        String key = deviceName + " - " + graphName;
        String protocol = graphProp.getProperty("Protocol");

        if (virtualType != null && !virtualType.equals("") && !virtualType.equals("OPM-DEVICE") && virtualType.indexOf(IPMIConstants.ipmi_VIRTUAL_TYPE) == -1) {
            MonitoringLogger.printLog(4, "MonitorHandler " + key + "addGraphForDevice type :::: " + virtualType);
            // The empty branch means the graph is accepted; only the else branch skips it.
            if (protocol.equalsIgnoreCase("WMI") || protocol.equalsIgnoreCase("SNMP") || protocol.equalsIgnoreCase("CLI") || checkGraphVirtualType(graphName, virtualType)) {

            } else {
                MonitoringLogger.printLog(4, "MonitorHandler " + key + "addGraphForDevice skipped for :::: " + graphName);
                return;
            }
        }
        boolean addThreshold = false;
        Properties thresholdProps = new Properties();
        // getThresholdForTunnelStatus also writes THRESHOLDNAME, THRESHOLDENABLED and a
        // thresholdSet into graphProp, replacing the thresholds copied from the element.
        if(VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(graphName)) {
        	thresholdProps = getThresholdForTunnelStatus(graphName,graphProp);
        	addThreshold = true;
        }
        MonitoringLogger.printLog(4, "MonitorHandler " + key + "addGraphForDevice called for :::: " + graphName);
        if (type.equals("multiplenode")) {
            // getElementAsProps stores the interval in minutes, so a period of 300 seconds becomes
            // 5 there and 300 again here.
            int interval = Integer.parseInt(graphProp.getProperty(GraphConstants.TIMEINTERVAL));
            interval = interval * 60;
            graphProp.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
            // Every caller in this class passes true, so re-adding a multiple-node graph brings
            // back instances previously deleted on this device.
            if (removeDeletedGraph) {
                removeDeletedGraphsForThisDevice(moID, graphID);
                MonitoringLogger.printLog(4, "MonitorHandler " + key + "deleted graphs removed :::: " + graphName);
            }
            OIDDataUtil.getInstance().addMultipleNodeGraph(graphProp, opmObj, null, false);
            MonitoringLogger.printLog(4, "MonitorHandler " + key + "addGraphForDevice completed  for multiplenode:::: ");
        } else {
            graphProp.setProperty("port", String.valueOf(opmObj.getSnmpport()));
            String community = graphProp.getProperty("community");
            // A community from the graph's UserProp wins; only a missing or empty one falls back
            // to the device's community.
            if(community == null || community.equals("")){
                community = opmObj.getCommunity();
            }
            graphProp.setProperty("community", community);
            graphProp.setProperty("snmpVersion", opmObj.getVersion());
            DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, graphProp);
            MonitoringLogger.printLog(4, "MonitorHandler " + key + "addGraphForDevice completed :::: ");
        }
        if(addThreshold) {
            ThresholdSupport.getInstance().addThresholdObject(thresholdProps.getProperty("name"), thresholdProps);
        }
    }

    /**
     * Finds the device's existing polled data for this graph by agent and encoded policy name,
     * rebuilds each one's properties from the element, and passes them all to
     * editAssociationsForDevice. With no matches an empty vector is passed. Errors are printed and
     * not rethrown.
     */
    private void updateGraphForDevice(String deviceName, Element graphElm, boolean toReplace) throws Exception {
        Vector vec = new Vector();
        try {
            String graphName = graphElm.getAttribute("graphName");
            String key = deviceName + " - " + graphName;
            MonitoringLogger.printLog(4, "MonitorHandler " + key + "updateGraphForDevice called :::: ");
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties matchProps = new Properties();
            matchProps.setProperty("agent", deviceName);
            // The name is encoded the same way policy names are stored, so names with special
            // characters still match.
            matchProps.setProperty("policyName", OpManagerUtil.getInstance().encodeString(graphElm.getAttribute("graphName")));
            Vector vecPDs = pollAPI.getObjects("PolledData", matchProps);
            if (vecPDs != null && vecPDs.size() != 0) {
                Enumeration eee = vecPDs.elements();
                while (eee.hasMoreElements()) {
                    PolledData pd = (PolledData) eee.nextElement();
                    Properties graphProp = getPolledDataUpdatedProps(graphElm, pd.getProperties(), toReplace);
                    vec.addElement(graphProp);
                }
            }
            DataCollectionForDevice.getInstance().editAssociationsForDevice(deviceName, vec, toReplace);
            MonitoringLogger.printLog(4, "MonitorHandler " + key + "updateGraphForDevice completed :::: ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies interval, failure threshold, sSave, dataFromCentral and user props from the element
     * onto existing polled data properties. With replace, it also changes the OID when an allowed
     * alternative is chosen, and replaces numeric type and thresholds. Without replace, thresholds
     * and OID are kept.
     */
    private Properties getPolledDataUpdatedProps(Element graphElm, Properties pdataProp, boolean toReplace) throws Exception {
        String value = graphElm.getAttribute("period");
        String interval = "5";
        if (value != null && !value.equals("")) {
            // The period is in seconds and the result in minutes, using integer division: 300
            // gives "5" and 90 gives "1"; an empty period gives "5".
            int inter = Integer.parseInt(value) / 60;
            interval = String.valueOf(inter);
        }
        pdataProp.setProperty(GraphConstants.TIMEINTERVAL, interval);
        pdataProp.setProperty("FAILURETHRESHOLD", graphElm.getAttribute("failureThreshold"));
        pdataProp.setProperty("sSave", graphElm.getAttribute("sSave"));
        pdataProp.setProperty("dataFromCentral",graphElm.getAttribute("dataFromCentral"));
        pdataProp = getUserPropsForAGraph(graphElm, pdataProp);
        if (toReplace) {
            String graphName = graphElm.getAttribute("graphName");
            String oid = graphElm.getAttribute("oid");
            String oidFromPD = pdataProp.getProperty("oid");
            String type = graphElm.getAttribute("graphType");
            Map<String,Map<String,String>> alternativeOIDs = graphAlternativeOIDs.get(graphName);
            // The new OID is set as "newoid" only for single-node graphs, only when it differs
            // from the polled OID and only when it is a listed alternative.
            if(!"multiplenode".equals(type) && !oid.equals(oidFromPD) && alternativeOIDs != null && !alternativeOIDs.isEmpty()
                    && alternativeOIDs.keySet().contains(oid)){
                pdataProp.setProperty("newoid", oid);
            }
            // DOM getAttribute returns an empty string for a missing attribute, so with replace
            // numericType is always overwritten, possibly with "".
            if (graphElm.getAttribute("numericType") != null) {
                pdataProp.setProperty("numericType", graphElm.getAttribute("numericType"));
            }
            NodeList thNodeList = graphElm.getElementsByTagName("Threshold");
            int tLen = thNodeList.getLength();
            // With replace and no Threshold children, thresholds are switched off on the existing
            // polled data.
            if (tLen <= 0) {
                pdataProp.setProperty("THRESHOLDENABLED", "false");
            } else {
                pdataProp.setProperty("THRESHOLDENABLED", "true");
                Set<Properties> thSet = new HashSet<Properties>();
                for (int i = 0; i < tLen; i++) {
                    Properties thrprops = new Properties();
                    Element thrElm = (Element) thNodeList.item(i);
                    NamedNodeMap map = thrElm.getAttributes();
                    for (int j = 0; j < map.getLength(); j++) {
                        Node node = map.item(j);
                        thrprops.setProperty(node.getNodeName(), node.getNodeValue());
                    }
                    thrprops.setProperty("THRESHOLDNAME", thrprops.getProperty("name"));
                    thSet.add(thrprops);
                }
                pdataProp.put("thresholdSet", thSet);
            }
        }
        String graphName = graphElm.getAttribute("graphName");
        // Tunnel status graphs being replaced get the fixed tunnel threshold written into
        // pdataProp, replacing thresholds copied from the element.
        if(graphName!=null && VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(graphName) && toReplace) {
        	getThresholdForTunnelStatus(graphName, pdataProp);
        }
        return pdataProp;
    }

    /**
     * Removes the deletion markers for one graph on one device, so the next multiple-node add
     * recreates every instance; errors are only printed.
     */
    private void removeDeletedGraphsForThisDevice(Long moID, Long graphID) {
        try {
            DataAccess.delete("DeletedMultipleNodeGraphs", new Criteria(new Column("DeletedMultipleNodeGraphs", "MOID"), moID, QueryConstants.EQUAL).and(new Criteria(new Column("DeletedMultipleNodeGraphs", "GRAPHID"), graphID, QueryConstants.EQUAL)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds multiple-node instances missing on the device, skipping the names listed per graph ID
     * in excludeList; the interval is left as getElementAsProps produced it.
     */
    private void updateMultipleNodeGraphsForADevice(OpManagerObject opmObj, Element graphProp, Map excludeList) {
        try {
            OIDDataUtil.getInstance().addMultipleNodeGraph(getElementAsProps(graphProp), opmObj, excludeList, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches graph name prefix to virtual type, both case-sensitive: "VMware-vmCPU" matches a
     * VMware-VM but not a VMware-Host, and "vmware-vmCPU" matches neither.
     */
    private boolean checkGraphVirtualType(String graphName, String virtualType) {
        if (graphName.startsWith("VMware-host") && virtualType.equals("VMware-Host")) {
            return true;
        } else if (graphName.startsWith("VMware-vm") && virtualType.equals("VMware-VM")) {
            return true;
        } else if (graphName.startsWith("HyperV-host") && virtualType.equals("HyperV-Host")) {
            return true;
        } else if (graphName.startsWith("HyperV-vm") && virtualType.equals("HyperV-VM")) {
            return true;
        } else if (graphName.startsWith("Xen-host") && virtualType.equals("Xen-Host")) {
            return true;
        } else if (graphName.startsWith("Xen-vm") && virtualType.equals("Xen-VM")) {
            return true;
        }else if (graphName.startsWith("Nutanix-cluster") && virtualType.equals(NutanixConstants.nutanix_CLUSTER)) {
            return true;
        } else if (graphName.startsWith("Nutanix-host") && virtualType.equals(NutanixConstants.nutanix_HOST)) {
            return true;
        } else if (graphName.startsWith("Nutanix-vm") && virtualType.equals(NutanixConstants.nutanix_VM)) {
            return true;
        }
        return false;
    }

    /**
     * True when the name contains VMware-, HyperV-, Xen- or Nutanix- anywhere, not only at the
     * start; false for null.
     */
    private boolean isVirtualGraph(String graphName) {
        if (graphName == null) {
            return Boolean.FALSE;
        }
        if (graphName.indexOf("VMware-") == -1 && graphName.indexOf("HyperV-") == -1 && graphName.indexOf("Xen-") == -1 && graphName.indexOf("Nutanix-") == -1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Converts a Graph element into the property set used to create polled data. Attributes are
     * copied under GraphConstants keys, user props are merged in, and the period is changed to
     * minutes. Threshold children become a thresholdSet with an adaptive threshold flag, and
     * OTHEROID attributes are merged into one map.
     */
    public Properties getElementAsProps(Element graphElm) throws Exception {
        Properties graphProp = new Properties();
        graphProp.setProperty(GraphConstants.GRAPHID, graphElm.getAttribute("graphID"));
        String graphName = graphElm.getAttribute("graphName");
        graphProp.setProperty(GraphConstants.GRAPHNAME, graphName);
        graphProp.setProperty(GraphConstants.OID, graphElm.getAttribute("oid"));
        graphProp.setProperty(GraphConstants.DISPLAYNAME, graphElm.getAttribute("displayName"));
        graphProp.setProperty(GraphConstants.DESCRIPTION, graphElm.getAttribute("description"));
        graphProp.setProperty(GraphConstants.YAXISTEXT, graphElm.getAttribute("YAXISTEXT"));
        graphProp.setProperty(GraphConstants.PROTOCOLNAME, graphElm.getAttribute("protocol"));
        graphProp.setProperty(GraphConstants.ISNUMERIC, graphElm.getAttribute("isNumeric"));
        graphProp.setProperty(GraphConstants.TIMEAVG, graphElm.getAttribute("timeAvg"));
        graphProp.setProperty(GraphConstants.SAVEABSOLUTES, graphElm.getAttribute("SaveAbsolutes"));
        graphProp.setProperty(GraphConstants.FAILURETHRESHOLD, graphElm.getAttribute("failureThreshold"));
        graphProp.setProperty(GraphConstants.sSAVE, graphElm.getAttribute("sSave"));
        graphProp.setProperty("numericType", graphElm.getAttribute("numericType"));
        graphProp.setProperty("vendorID", graphElm.getAttribute("vendorID"));
        // Read once here because the threshold loop below forces adaptive thresholds on for
        // central graphs.
        boolean isDataFromCentral = "true".equalsIgnoreCase(graphElm.getAttribute("dataFromCentral"));
        graphProp.setProperty("dataFromCentral",graphElm.getAttribute("dataFromCentral"));
        graphProp = getUserPropsForAGraph(graphElm, graphProp);
        String parentObj = graphElm.getAttribute("parentObj");
        // parentObj and reportServer are copied only when non-empty; addUpdateGraphToDevice sets
        // reportServer on the element before this runs.
        if (parentObj != null && !parentObj.equals("")) {
            graphProp.setProperty("parentObj", parentObj);
        }
        String reportServer = graphElm.getAttribute("reportServer");
        if (reportServer != null && !reportServer.equals("")) {
            graphProp.setProperty("reportServer", reportServer);
        }
        String indexCol = graphElm.getAttribute(GraphConstants.INDEXCOLUMN);
        String disCol = graphElm.getAttribute(GraphConstants.DISPLAYCOLUMN);
        // DOM getAttribute never returns null, so both columns are always set, possibly to empty
        // strings.
        if (indexCol != null && disCol != null) {
            graphProp.setProperty(GraphConstants.INDEXCOLUMN, indexCol);
            graphProp.setProperty(GraphConstants.DISPLAYCOLUMN, disCol);
        }
        // Seconds to whole minutes: a period of 600 gives "10"; a missing period gives "5".
        String value = graphElm.getAttribute("period");
        String interval = "5";
        if (value != null && !value.equals("")) {
            int inter = Integer.parseInt(value) / 60;
            interval = String.valueOf(inter);
        }
        graphProp.setProperty(GraphConstants.TIMEINTERVAL, interval);
        graphProp.setProperty(GraphConstants.GRAPHTYPENAME, graphElm.getAttribute("graphType"));

        graphProp.setProperty("FAILURETHRESHOLD", graphElm.getAttribute("failureThreshold"));
        NodeList thNodeList = graphElm.getElementsByTagName("Threshold");
        int tLen = thNodeList.getLength();
        // Without Threshold children, thresholds are off. For CPU or memory utilization graphs
        // that are not custom and have adaptive thresholds enabled globally and for that monitor,
        // isAtEnabled is also set to false.
        if (tLen <= 0) {
            graphProp.setProperty("THRESHOLDENABLED", "false");
            //check if global AT enabled and verify if its cpu or memory utilization as custom AT should not be associated globally
            Boolean globalAT = (Boolean)AdaptiveThresholdUtil.globalDeviation.get("is_at_enabled");
            if(globalAT != null && globalAT
                    && (graphName.toLowerCase().indexOf("cpuutilization") != -1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization") || graphName.toLowerCase().indexOf("memoryutilization") != -1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization"))
                    && !AdaptiveThresholdDBUtil.getInstance().isCustomGraph(graphName)){ //at is enabled and no thresholds defined in central/stand-alone then we need to handle from here
                // Stored with put as a Boolean, so getProperty returns null for it; readers must
                // use get.
                graphProp.put("isAtEnabled", Boolean.FALSE);
            }
        } else {
            graphProp.setProperty("THRESHOLDENABLED", "true");
            Set<Properties> thSet = new HashSet<Properties>();
            // Whether the graph is custom does not depend on the thresholds, so it is looked up
            // once before the loop.
            boolean isCustomGraph = AdaptiveThresholdDBUtil.getInstance().isCustomGraph(graphName); //will not vary based on the thresholds, so get value outside the for loop
            for (int i = 0; i < tLen; i++) {
                Properties thrprops = new Properties();
                Element thrElm = (Element) thNodeList.item(i);
                NamedNodeMap map = thrElm.getAttributes();
                for (int j = 0; j < map.getLength(); j++) {
                    Node node = map.item(j);
                    thrprops.setProperty(node.getNodeName(), node.getNodeValue());
                }
                thrprops.setProperty("THRESHOLDNAME", thrprops.getProperty("name"));
                Boolean globalAT = (Boolean)AdaptiveThresholdUtil.globalDeviation.get("is_at_enabled");
                // A threshold carrying is_AT_enabled, on a non-custom CPU or memory utilization
                // graph with adaptive thresholds on globally and for that monitor, passes that
                // value to the graph as isAtEnabled. The attribute is removed from the threshold,
                // and a later such threshold overwrites the value.
                if(!graphProp.containsKey("is_AT_enabled") && thrprops.containsKey("is_AT_enabled")
                        && globalAT != null && globalAT
                        && (graphName.toLowerCase().indexOf("cpuutilization") != -1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization") || graphName.toLowerCase().indexOf("memoryutilization") != -1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization"))
                        && !isCustomGraph){
                    // Boolean.valueOf gives TRUE only for "true" in any case; any other text gives
                    // FALSE.
                    graphProp.put("isAtEnabled",Boolean.valueOf((String)thrprops.remove("is_AT_enabled")));
                    // For central graphs adaptive thresholds are forced on whatever the threshold
                    // said.
                    if(isDataFromCentral){
                        graphProp.put("isAtEnabled",Boolean.TRUE);
                    }
                }
                thSet.add(thrprops);
            }
            graphProp.put("thresholdSet", thSet);
        }
        HashMap ooMap = new HashMap();
        // Only the first OTHEROIDS element is read. The attributes of all its OTHEROID children go
        // into one flat map, so a repeated attribute name keeps the last value. The map is stored
        // even when empty.
        NodeList ooidList = graphElm.getElementsByTagName("OTHEROIDS");
        if (ooidList.getLength() > 0) {
            NodeList ooList = ((Element) ooidList.item(0)).getElementsByTagName("OTHEROID");

            int length = ooList.getLength();

            for (int i = 0; i < length; i++) {
                Node n = ooList.item(i);
                // Node type 1 is the DOM element node; other child nodes are ignored.
                if (n.getNodeType() == 1) {
                    Element e = (Element) n;
                    NamedNodeMap nnm = e.getAttributes();
                    for (int j = 0; j < nnm.getLength(); j++) {
                        Node node = nnm.item(j);
                        ooMap.put(node.getNodeName(), node.getNodeValue());
                    }
                }
            }
        }
        graphProp.put("OTHEROIDS", ooMap);
        return graphProp;
    }

    /**
     * Each UserProp element contributes only the first non-empty attribute among COMMUNITY,
     * GROUPNAME and POLICYNAME, stored as community, GROUPNAME and PolicyName. A later element
     * with the same attribute overwrites an earlier one.
     */
    private Properties getUserPropsForAGraph(Element graphElm, Properties props) throws Exception {
        NodeList userPropsList = graphElm.getElementsByTagName("UserProp");
        for (int j = 0; j < userPropsList.getLength(); j++) {
            Element userPtopElem = (Element) userPropsList.item(j);
            if (userPtopElem.getAttribute("COMMUNITY") != null && !userPtopElem.getAttribute("COMMUNITY").equals("")) {
                props.setProperty("community", userPtopElem.getAttribute("COMMUNITY"));
            } else if (userPtopElem.getAttribute("GROUPNAME") != null && !userPtopElem.getAttribute("GROUPNAME").equals("")) {
                props.setProperty("GROUPNAME", userPtopElem.getAttribute("GROUPNAME"));
            } else if (userPtopElem.getAttribute("POLICYNAME") != null && !userPtopElem.getAttribute("POLICYNAME").equals("")) {
                props.setProperty("PolicyName", userPtopElem.getAttribute("POLICYNAME"));
            }
        }
        return props;
    }

    /**
     * Groups the names of deleted multiple-node instances on a device by graph ID; an empty map
     * when there are none, and null when the query fails.
     */
    public Map<Long, List<String>> getDeletedGraphsForThisDevice(Long moID) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DeletedMultipleNodeGraphs"));
            sq.addSelectColumn(new Column("DeletedMultipleNodeGraphs", "*"));
            sq.setCriteria(new Criteria(new Column("DeletedMultipleNodeGraphs", "MOID"), moID, QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(sq);
            Map<Long, List<String>> deletedGraphs = new HashMap();
            List<String> graphList = null;
            Iterator<Row> ite = dataObj.getRows("DeletedMultipleNodeGraphs");
            while (ite.hasNext()) {
                Row moRow = ite.next();
                // An existing list is appended to in place; putting it again stores the same list.
                if (deletedGraphs.get(moRow.get("GRAPHID")) != null) {
                    graphList = deletedGraphs.get(moRow.get("GRAPHID"));
                    graphList.add((String) moRow.get("NAME"));
                } else {
                    graphList = new ArrayList<String>();
                    graphList.add((String) moRow.get("NAME"));
                }
                deletedGraphs.put((Long) moRow.get("GRAPHID"), graphList);
            }
            return deletedGraphs;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Gives every device template that has no graph mapping one SysUpTime mapping with interval
     * 900. Each template is written with its own add, so a failure part way through leaves the
     * earlier templates written. The graph ID is looked up once before the loop.
     */
    public void associateDefaultMonitorsToTemplate() {
        try {
            final String[] graphNames = {"SysUpTime"};
            Map graphNameIDMap = new HashMap();

            for (String gName : graphNames) {
                Long gID = DevicePackageHandler.getInstance().getGraphID(gName);
                graphNameIDMap.put(gName, gID);
            }

            List<Long> tempList = getDTwithNoMonitors();

            for (Long deviceTypeId : tempList) {
                DataObject monDo = new WritableDataObject();
                for (String graphName : graphNames) {
                    Row monRow = new Row("DevicePackageToGraph");
                    monRow.set("DEVICETYPEID", deviceTypeId);
                    Long graphId = (Long) graphNameIDMap.get(graphName);
                    monRow.set("GRAPHID", graphId);
                    monRow.set("DTINTERVAL", new Long("900"));//Default Interval
                    monDo.addRow(monRow);
                }
                DataAccess.add(monDo);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //to get the DeviceTypeIDs of the DeviceTypes that have at least one monitor associated.
    public List<Long> getGraphAssociatedDTs() {
        DataSet ds = null;
        Connection conn = null;
        try {
            List<Long> deviceTemplateIDs = new ArrayList<Long>();
            //SELECT distinct DEVICETYPEID from DevicePackageToGraph
            SelectQueryImpl sq = new SelectQueryImpl(new Table("DevicePackageToGraph"));
            Column col = Column.getColumn("DevicePackageToGraph", "DEVICETYPEID").distinct();
            col.setColumnAlias("DEVICETYPEID");
            sq.addSelectColumn(col);
            //Sending Query
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq,conn);

            //Adding ID to the List
            while(ds.next())
            {
                deviceTemplateIDs.add(Long.parseLong(ds.getValue("DEVICETYPEID").toString()));
            }
            return deviceTemplateIDs;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }finally{
            try{
                if(ds!=null){
                    ds.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    //to get the DeviceTypeIDs from DevicePackage table which no monitors are associated to.
    private List<Long> getDTwithNoMonitors() throws Exception {
        // A null result from getGraphAssociatedDTs fails here and the exception goes to the
        // caller, so default monitors are then not added to any template.
        List<Long> list = getGraphAssociatedDTs();
        Long[] array = list.toArray(new Long[0]);

        SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
        sq.addSelectColumn(new Column("DevicePackage", "*"));
        sq.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), array, QueryConstants.NOT_IN));
        DataObject dataObj = DataAccess.get(sq);
        Iterator<Row> dpItr = dataObj.getRows("DevicePackage");

        List<Long> tList = new ArrayList<Long>();
        while (dpItr.hasNext()) {
            Row row = dpItr.next();
            tList.add((Long) row.get("DEVICETYPEID"));
        }

        return tList;
    }

    /**
     * Loads every monitor profile with its graph associations and sub-profile links; the left
     * joins keep profiles that have neither.
     */
    public DataObject getMonitorProfileDO() throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("MonitorProfile"));
        sq.addSelectColumn(new Column("MonitorProfile", "*"));
        sq.addSelectColumn(new Column("MonitorProfileAssociation", "*"));
        sq.addSelectColumn(new Column("MonitorProfileToSubProfile", "*"));
        sq.addJoin(new Join("MonitorProfile", "MonitorProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MonitorProfile", "MonitorProfileToSubProfile", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }
    
    /**
     * Returns profile name to ID, profile to sub-profiles, profile to graph IDs, and vendor to
     * profiles. All four are computed before any is stored, so a failure returns an empty map.
     */
    public Map<String, Object> getMonitorProfilesDetails() {
    	Map<String, Object> profileDetails = new HashMap<>();
    	try {
    		DataObject dObj = getMonitorProfileDO();
    		Map<String, Long> profileMap = getMonitorProfiles(dObj);
    		Map<Long, Set<Long>> subProfileMap = getMonitorProfilesToSubProfileMap(dObj);
    		Map<Long, Set<Long>> monitorAssociationMap = getMonitorProfilesAssociation(dObj);
    		Map<Long, Set<Long>> vendorProfileMap = getVendorProfilesMap();
    		profileDetails.put("profile", profileMap);
    		profileDetails.put("subProfile", subProfileMap);
    		profileDetails.put("monitors", monitorAssociationMap);
    		profileDetails.put("vendors", vendorProfileMap);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	return profileDetails;
    }

	/**
	 * Maps profile name to profile ID from the loaded rows; when two profiles share a name, the
	 * last row read wins.
	 */
	private Map<String, Long> getMonitorProfiles(DataObject dObj) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("MonitorProfile"));
        sq.addSelectColumn(new Column("MonitorProfile", "*"));
        Iterator itr = dObj.getRows("MonitorProfile");
        Map<String, Long> profileMap = new HashMap();
        while (itr.hasNext()) {
            Row profileRow = (Row) itr.next();
            Long profileId = (Long) profileRow.get("PROFILEID");
            String profileName = (String) profileRow.get("PROFILENAME");
            profileMap.put(profileName, profileId);
        }
		return profileMap;
	}
    
    /**
     * Groups sub-profile IDs by parent profile; a profile with no sub-profile rows has no key.
     */
    private Map<Long, Set<Long>> getMonitorProfilesToSubProfileMap(DataObject dObj) throws Exception {
    	Iterator itr = dObj.getRows("MonitorProfileToSubProfile");
    	Map<Long, Set<Long>> profileMap = new HashMap();
    	 while (itr.hasNext()) {
             Row profileRow = (Row) itr.next();
             Long profileId = (Long) profileRow.get("PROFILEID");
             Long subProfileId = (Long) profileRow.get("SUBPROFILEID");
             Set<Long> profileList = profileMap.get(profileId);
             profileList = profileList == null ? new HashSet<Long>() : profileList;
             profileList.add(subProfileId);
             profileMap.put(profileId, profileList);
         }
    	return profileMap;
    }
    
    /**
     * Uses its own inner-joined query, so only profiles mapped to at least one vendor appear; the
     * result is keyed by vendor ID.
     */
    private Map<Long, Set<Long>> getVendorProfilesMap() throws Exception  {
    	SelectQuery sq = new SelectQueryImpl(new Table("MonitorProfile"));
        sq.addSelectColumn(new Column("MonitorProfile", "*"));
        sq.addSelectColumn(new Column("VendorToMonitorProfile", "*"));
        sq.addJoin(new Join("MonitorProfile", "VendorToMonitorProfile", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.INNER_JOIN));
        DataObject dObj = DataAccess.get(sq);

        Iterator itr = dObj.getRows("VendorToMonitorProfile");
        Map<Long, Set<Long>> profileVendorMap = new HashMap();
        while (itr.hasNext()) {
            Row profileRow = (Row) itr.next();
            Long profileId = (Long) profileRow.get("PROFILEID");
            Long vendorId = (Long) profileRow.get("VENDORID");
            Set<Long> profileList = profileVendorMap.get(vendorId);
            profileList = profileList == null ? new HashSet<Long>() : profileList;
            profileList.add(profileId);
            profileVendorMap.put(vendorId, profileList);
        }
        return profileVendorMap;
    }
    
    /**
     * Groups the GRAPHID values of each profile's associations into a set, so a graph listed twice
     * in one profile appears once.
     */
    private Map<Long, Set<Long>> getMonitorProfilesAssociation(DataObject dObj) throws Exception {
    	Iterator itr = dObj.getRows("MonitorProfileAssociation");
    	Map<Long, Set<Long>> profileMap = new HashMap();
    	 while (itr.hasNext()) {
             Row profileRow = (Row) itr.next();
             Long profileId = (Long) profileRow.get("PROFILEID");
             Long subProfileId = (Long) profileRow.get("GRAPHID");
             Set<Long> profileList = profileMap.get(profileId);
             profileList = profileList == null ? new HashSet<Long>() : profileList;
             profileList.add(subProfileId);
             profileMap.put(profileId, profileList);
         }
    	return profileMap;
    }
    
    /**
     * Graphs used by any profile, with their details and poll templates; the inner joins drop
     * graphs missing either row.
     */
    public DataObject getAssociatedGraphsDO() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("MonitorProfileAssociation"));
        sq.addSelectColumn(new Column("MonitorProfileAssociation", "*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
        sq.addJoin(new Join("MonitorProfileAssociation", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        return DataAccess.get(sq);
    }

    /**
     * True when the template for this device type maps any graph other than SysUpTime; for
     * example, a template with only SysUpTime gives false.
     */
    public boolean containsMonitors(String deviceType) throws Exception  {
    	SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
    	sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
		sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
		sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
		sq.addJoin(new Join("DevicePackage", "DevicePackageToGraph", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
		Criteria crit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), new String[] {"SysUpTime"}, QueryConstants.NOT_IN);
		crit = crit.and(new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		DataObject dObj = DataAccess.get(sq);
		return !dObj.isEmpty();
    }
    
    
    /**
     * Entry point for a newly added device. Before the profile caches are loaded it only starts
     * the loader and returns, so that device gets no priority monitors. It also returns when the
     * ASSOCIATE_PRIORITY_MONITORS setting is not true, the type is null or unknown, or the device
     * is not SNMP. Otherwise the probe and association run later on the scheduler.
     */
    public void associatePriorityMonitors(ManagedObject moProp) {
        try {
            if(!isPriorityMonitorsLoaded) {
                loadPriorityMonitorsInLazyThread();
                return;
            }
            String associatePriorityMonitors = (String) OpManagerServerUtil.systemSettingsProps.get("ASSOCIATE_PRIORITY_MONITORS");
            // A missing setting gives Boolean.valueOf(null), which is false, so priority
            // association is off by default.
            if (!Boolean.valueOf(associatePriorityMonitors)) {
                return;
            }
            MonitoringLogger.printLog(4, "MonitorHandler associatePriorityMonitors moProps ::::" + moProp);
            String deviceType = moProp.getType();
            if (deviceType == null || deviceType.equalsIgnoreCase("unknown")) {
                return;
            }
            OpManagerObject newOpmObj = (OpManagerObject) moProp;
            if (!newOpmObj.getIsSNMP()) {
                return;
            }

            MonitorRunnable runnable = new MonitorRunnable(moProp);
            scheduler.execute(runnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the profile graphs that answered the SNMP probe, adds them to the device type's
     * template unless the type is the vendor's generic "<vendor> Device" type, and then associates
     * them with the device.
     */
    private void priorityMonitorsRun(ManagedObject moProp) {
        List<GraphObject> result = getMonitorsResponse(moProp);
        MonitoringLogger.printLog(4, "MonitorHandler MonitorRunnable graphs going to be associated ::::" + result);
        if(result == null || result.isEmpty()){
            return;
        }
        Long graphIds[] = new Long[result.size()];
        int i = 0;
        for (GraphObject graph : result) {
            graphIds[i] = graph.graphId;
            i++;
        }
        Long vendorID = ((OpManagerObject) moProp).getVendorID();
        String vendorName = DevicePackageHandler.getInstance().getVendorName(vendorID);
        // With vendor name X, a device of type "X Device" only gets the associations, without its
        // template being changed; a null vendor name also leaves the template alone.
        if(vendorName != null && !moProp.getType().equalsIgnoreCase(vendorName+" Device")) {
            MonitoringLogger.printLog(1, "MonitorHandler going to associate monitors for deviceType ::::" + moProp.getType());
            associateMonitorsToTemplate(moProp.getType(), graphIds);
        }
        associateMonitors(graphIds, moProp);
    }

    /**
     * Associates at most five vendor graphs that answered the SNMP probe, both to the device
     * type's template and to the device, and only when the vendor name is known.
     */
    private void vendorMonitorsRun(ManagedObject moProp) {
        List<GraphObject> result = getVendorMonitorsResponse(moProp);
        MonitoringLogger.printLog(4, "MonitorHandler VendorMonitorsRunnable graphs can be associated are ::::" + result);
        if(result == null || result.isEmpty()){
            return;
        }
        Long graphIds[] = null;
        int i = 0;
        // At most five vendor monitors are associated. With more than five, the first CPU and
        // memory utilization monitors are held back from the loop and then placed in any free
        // slot, else over the last filled slots.
        if(result.size() <= 5) {
            graphIds = new Long[result.size()];
            for (GraphObject graph : result) {
                graphIds[i++] = graph.graphId;
            }
        }else {
            // With seven answers in order A, cpu, B, mem, C, D, E, the loop fills A, B, C, D, E.
            // The CPU graph then overwrites slot 4 and the memory graph slot 3, giving [A, B, C,
            // mem, cpu]. A later second CPU or memory graph is treated as an ordinary one.
            long cpuGraphID = 0L,memGraphID = 0L;
            i = 0;
            graphIds = new Long[5];
            for (GraphObject graph : result) {
                String vGraphName = graph.graphName.toLowerCase();
                if (cpuGraphID == 0 && vGraphName.contains("cpuutilization")) {
                    cpuGraphID = graph.graphId;
                    continue;
                } else if (memGraphID == 0 && vGraphName.contains("memoryutilization")) {
                    memGraphID = graph.graphId;
                    continue;
                }
                if(i < 5) {
                	graphIds[i++] = graph.graphId;
                }
            }
            if(cpuGraphID != 0) {
                graphIds[i < 5 ? i++ : 4] = cpuGraphID;
            }
            if(memGraphID != 0) {
            	graphIds[i < 5 ? i++ : 3] = memGraphID;
            }
        }
        Long vendorID = ((OpManagerObject) moProp).getVendorID();
        String vendorName = DevicePackageHandler.getInstance().getVendorName(vendorID);
        // Unlike the priority path, a null vendor name here skips the device association too.
        if(vendorName != null) {
            String deviceType = moProp.getType();
            MonitoringLogger.printLog(1, "MonitorHandler going to associate monitors for deviceType ::::" + deviceType);
            associateMonitorsToTemplate(deviceType, graphIds);
            associateMonitors(graphIds, moProp);
        }
    }

    /**
     * Only when the server role is 2, sends the template content of the device type to central as
     * an "add" message.
     */
    private void pushCustomTemplateToCentral(Long devTypeId){
        if(NmsUtil.getServerRole()==2){
            Element elem = DevicePackageHandler.getInstance().getNewDevicePackageContent(devTypeId,true);
            com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
            dObj.setElementData(elem);
            GetModuleListener.getInstance().sendData("add",dObj,319,null,1);
            MonitoringLogger.printLog(4, "MonitorHandler VendorBased Custom DeviceTemplate pushed to Central dObj ::::" + dObj);
        }
    }

    /**
     * Scheduler task for one new device: priority monitors first, then vendor monitors, then the
     * device type's template is pushed to central.
     */
    public class MonitorRunnable implements Runnable {

        ManagedObject moProp;

        public MonitorRunnable(ManagedObject moProp) {
            this.moProp = moProp;
        }

        public void run() {
            priorityMonitorsRun(moProp);
            vendorMonitorsRun(moProp);
            try{
                String deviceType = moProp.getType();
                FoundFilterList foundFilterList = new FoundFilterList();
                // A device type with no template ID skips the push.
                Long devId = foundFilterList.getDeviceTypeId(deviceType);
                if(devId!=null){
                    pushCustomTemplateToCentral(devId);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queues one association of a central Graph element on the scheduler; true means only that it
     * was queued, false that the element was null or queuing failed.
     */
    public boolean associateMonitorsFromCentral(Element graphElem, String deviceName, boolean toReplace, Properties userNameAndClientAddr){
        try{
            MonitoringLogger.printLog(4,"MonitorHandler :: associateMonitorsFromCentral : Invoked to associate monitors from Central for device - "+deviceName+" | IsOverwrite given - "+toReplace);
            if(graphElem == null) {
                MonitoringLogger.printLog(4, "MonitorHandler :: associateMonitorsFromCentral : graphElem is null.");
                return false;
            }
            scheduler.execute(new AssociateMonitors(deviceName, graphElem, toReplace, userNameAndClientAddr, getProtocolList(deviceName)));
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Association for the automatic flows: always merge mode, and a null audit identity, so the
     * task sets the thread-local to null.
     */
    private boolean associateMonitors(Long graphIds[], ManagedObject moProp) {
        try {
            String deviceName = moProp.getName();
            Element graphElem = DevicePackageHandler.getInstance().getGraphDetails(graphIds);
            MonitoringLogger.printLog(4, "MonitorHandler invoked to associate prioritymonitors ::::");
            if(graphElem == null) {
                MonitoringLogger.printLog(4, "MonitorHandler graphElem is null ::::");
                return false;
            }
            MonitoringLogger.printLog(4, "MonitorHandler graphElm String ::::" + DevicePackageHandler.getInstance().getDevicePackageContentString(graphElem));
            scheduler.execute(new AssociateMonitors(deviceName, graphElem, false, null, getProtocolList(deviceName)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * One candidate monitor for SNMP probing. Cached instances are cloned (shallow copy) before
     * result is set, so a device's response is not stored on the shared cached object.
     */
    class GraphObject implements Cloneable {

        String graphName;
        String oid;
        Long graphId;
        /**
         * Category a profile association limits the graph to; null means any category.
         */
        Long catID = null;
        /**
         * Text of the first variable binding returned by the probe.
         */
        String result;

        public GraphObject(Long graphId, String graphName, String oid) {
            this.graphId = graphId;
            this.graphName = graphName;
            this.oid = oid;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            return "{" + "GraphID : " + graphId + "," + "GraphName : " + graphName + "}";
        }
    }

    /**
     * A cached profile: its graphs and at most one sub-profile, which replaces this profile's
     * graph list once the profile's first graph answers.
     */
    class MonitorProfile {

        Long profileID;
        List<GraphObject> graphObjList;
        Long subProfileID;

        public MonitorProfile(Long profileID, List<GraphObject> graphObjList) {
            this.profileID = profileID;
            this.graphObjList = graphObjList;
        }

        @Override
        public String toString() {
            String graphs = "";
            for (GraphObject graph : graphObjList) {
                graphs = graphs + " , " + graph.toString();
            }
            return "{" + "profileID : " + profileID + "}" + graphs;
        }
    }

    /**
     * Adds each VendorToMonitorProfile row's profile ID to its vendor's list; each call appends to
     * lists already in the static map rather than replacing them.
     */
    public void loadVendorToProfile() {
        try{            
            SelectQuery sq = new SelectQueryImpl(new Table("VendorToMonitorProfile"));
            sq.addSelectColumn(new Column("VendorToMonitorProfile", "*"));
            DataObject dObj = DataAccess.get(sq);
            Iterator itr = dObj.getRows("VendorToMonitorProfile");
            while (itr.hasNext()) {
                Row monRow = (Row) itr.next();
                Long vendorID = (Long) monRow.get("VENDORID");
                Long profileID = (Long) monRow.get("PROFILEID");
                List<Long> profileList = vendorToMonitorProfile.get(vendorID);
                profileList = profileList == null ? new ArrayList<Long>() : profileList;
                profileList.add(profileID);
                vendorToMonitorProfile.put(vendorID, profileList);
            }
            MonitoringLogger.printLog(4, "MonitorHandler vendorToMonitorProfile ::::" + vendorToMonitorProfile);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds one GraphObject per profile graph with its poll template OID, then one MonitorProfile
     * per profile row, and fills the profile and name maps. Puts replace existing entries by key,
     * so a second run overwrites rather than duplicates.
     */
    public void loadMonitorProfiles() {
        try{
        	Map<Long, GraphObject> graphMap = new HashMap<Long, GraphObject>();
            DataObject graphDO = getAssociatedGraphsDO();
            Iterator itr = graphDO.getRows("GRAPHDETAILS");
            while (itr.hasNext()) {
                Row graphRow = (Row) itr.next();
                // The inner join in getAssociatedGraphsDO guarantees at least one poll template
                // row per graph; the first is used.
                Row pollRow = (Row) graphDO.getRows("POLLDATATEMPLATE", graphRow).next();
                String oid = (String) pollRow.get("OID");
                Long graphID = (Long) graphRow.get("GRAPHID");
                String graphName = (String) graphRow.get("GRAPHNAME");
                GraphObject graphObject = new GraphObject(graphID, graphName, oid);
                graphMap.put(graphID, graphObject);
            }
            MonitoringLogger.printLog(4, "MonitorHandler graphMap ::::" + graphMap);
            
            DataObject dObj = getMonitorProfileDO();
        	Iterator itr1 = dObj.getRows("MonitorProfile");
            while (itr1.hasNext()) {
                Row row = (Row) itr1.next();
                MonitorProfile monProfile = getMonitorProfile(row, dObj, graphMap);
                Long profileID = (Long) row.get("PROFILEID");
                String profileName = (String) row.get("PROFILENAME");
                profileNameVsID.put(profileName, profileID);
                monitorProfiles.put(profileID, monProfile);
            }
            MonitoringLogger.printLog(4, "MonitorHandler monitorProfiles ::::" + monitorProfiles);
            MonitoringLogger.printLog(4, "MonitorHandler profileNameVsID ::::" + profileNameVsID);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Collects the profile's graphs in association order, setting each association's category on
     * the shared GraphObject, and takes the first sub-profile row, if any.
     */
    private MonitorProfile getMonitorProfile(Row profileRow, DataObject dObj, Map<Long, GraphObject> graphMap) throws Exception {
        Iterator itr = dObj.getRows("MonitorProfileAssociation", profileRow);
        List<GraphObject> graphObjects = new ArrayList<MonitorHandler.GraphObject>();
        while(itr.hasNext()) {
        	Row row = (Row) itr.next();
        	Long graphID = (Long) row.get("GRAPHID");
        	Long catID = (Long) row.get("CATEGORYID");
    		GraphObject graphObject = graphMap.get(graphID);
    		graphObject.catID = catID;
    		graphObjects.add(graphObject);
        }
        Long profileID = (Long) profileRow.get("PROFILEID");
        Iterator itr1 = dObj.getRows("MonitorProfileToSubProfile", profileRow);
        Long subProfileID = null;
        if(itr1.hasNext()) {
        	Row row = (Row) itr1.next();
        	subProfileID = (Long) row.get("SUBPROFILEID");
        }
        MonitorProfile monProfile = new MonitorProfile(profileID, graphObjects);
        monProfile.subProfileID = subProfileID;
        return monProfile;
    }
    
    /**
     * Graphs mapped to one vendor, each with the OID of its poll template; graphs without a poll
     * template are dropped by the inner join.
     */
    public List<GraphObject> getVendorGraphs(Long vendorID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("VENDORGRAPHDETAILS"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
        sq.addJoin(new Join("VENDORGRAPHDETAILS","GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"), vendorID, QueryConstants.EQUAL);
		sq.setCriteria(crit);
        DataObject graphDO = DataAccess.get(sq);

        Iterator itr = graphDO.getRows("GRAPHDETAILS");
        List<GraphObject> graphsList = new ArrayList<>();
        while (itr.hasNext()) {
            Row graphRow = (Row) itr.next();
            Row pollRow = (Row) graphDO.getRows("POLLDATATEMPLATE", graphRow).next();
            String oid = (String) pollRow.get("OID");
            Long graphID = (Long) graphRow.get("GRAPHID");
            String graphName = (String) graphRow.get("GRAPHNAME");
            GraphObject graphObject = new GraphObject(graphID, graphName, oid);
            graphsList.add(graphObject);
        }
        return graphsList;
    }

    /**
     * Probes the vendor's profiles in order. A profile with a sub-profile is a gate: its first
     * graph is probed, and on no answer the profile is skipped. On an answer the sub-profile's
     * graphs are probed instead and no later profile is tried. Graphs restricted to another
     * category are skipped, and answering graphs are returned as clones carrying the response.
     * When nothing answers, the server category defaults are tried.
     */
    private List<GraphObject> getMonitorsResponse(ManagedObject moProp) {
        List<GraphObject> resultObj = new ArrayList<GraphObject>();
        SnmpTarget snmpTarget = null;
        ExpressionParser eparser = null;
        Long vendorID = null;
        Long catID = null;
        String category = null;
        try {
            vendorID = ((OpManagerObject) moProp).getVendorID();
            category = ((OpManagerObject) moProp).getCategory();
            catID = CategoryHandler.getInstance().getCategoryID(category);
            List<Long> monProfileIDs = vendorToMonitorProfile.get(vendorID);
            snmpTarget = OPMSNMPUtils.getSnmpTarget(moProp);
            eparser = new ExpressionParser();
            // A vendor with no profiles goes straight to the category defaults.
            if (monProfileIDs == null || monProfileIDs.isEmpty()) {
                MonitoringLogger.printLog(1, "MonitorHandler no monitor profile found for the vendorID ::::" + vendorID);
                resultObj = checkAndAssociateCategoryBasedDefaultMonitors(moProp, resultObj, snmpTarget, eparser, vendorID, catID, category);
                return resultObj;
            }
            boolean skip = false;
            Iterator iterator = monProfileIDs.iterator();
            while (iterator.hasNext()) {
                Long monProfileID = (Long) iterator.next();
                MonitorProfile monProfile = monitorProfiles.get(monProfileID);
                List<GraphObject> graphsList = monProfile.graphObjList;
                Long subProfileID = monProfile.subProfileID;
                if(subProfileID != null) {
                	String result = executeOID(snmpTarget, graphsList.get(0), eparser);
                	if(result == null || result.equalsIgnoreCase("NULL")) {
                		continue;
                	}
                	MonitoringLogger.printLog(4, "MonitorHandler obtained result for ::::" + monProfile);
                	skip = true;
                	MonitorProfile monProfile1 = monitorProfiles.get(subProfileID);
                	MonitoringLogger.printLog(4, "MonitorHandler going to check and associate ::::" + monProfile1);
                	graphsList = monProfile1.graphObjList;
                	MonitoringLogger.printLog(4, "MonitorHandler going to check and graphsList ::::" + graphsList);
                }
                
                for (GraphObject graphObject : graphsList) {
                	// A null category on the graph lets it apply to devices of every category.
                	if(graphObject.catID == null || graphObject.catID.equals(catID)) {
                		String result = executeOID(snmpTarget, graphObject, eparser);
                        MonitoringLogger.printLog(4, "MonitorHandler going to check and graphObject ::::" + graphObject);
                		if(result!=null && !result.equalsIgnoreCase("NULL")) {
                        	GraphObject graph = (GraphObject) graphObject.clone();
                        	graph.result = result;
                            resultObj.add(graph);
                        }
                	}
                }
                if(skip) {
                	break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Also reached after an exception, as long as the SNMP target was created.
        if (((resultObj == null) || resultObj.isEmpty()) && (snmpTarget != null)) {
            resultObj = checkAndAssociateCategoryBasedDefaultMonitors(moProp, resultObj, snmpTarget, eparser, vendorID, catID, category);
        }
        MonitoringLogger.printLog(4, "MonitorHandler resultObj ::::" + resultObj);
        return resultObj;
    }
    
    /**
     * Only the "Server" category has defaults: the NetSNMP and host resource default profiles are
     * both probed in full. Overlapping CPU and memory monitors are then removed from the answers.
     * Any other category returns resultObj unchanged, and so does a null category, since switching
     * on null throws into the catch.
     */
    public List<GraphObject> checkAndAssociateCategoryBasedDefaultMonitors(ManagedObject moProp, List<GraphObject> resultObj, SnmpTarget snmpTarget, ExpressionParser eparser, Long vendorID, Long catID, String category){
        List<Long> defaultProfileIDs = new ArrayList<Long>();
        try {
            switch (category) {
                case "Server":
                    MonitoringLogger.printLog(4, "MonitorHandler going to check Default Server Priority Monitors ::::" + moProp.getName());
                    defaultProfileIDs.add(profileNameVsID.get("Server_Default_NetSNMP_MonitorProfile"));
                    defaultProfileIDs.add(profileNameVsID.get("Server_Default_HostResource_MonitorProfile"));
                    resultObj = checkDefaultPriorityMonitors(defaultProfileIDs, snmpTarget, eparser, vendorID, catID, true, false);
                    MonitoringLogger.printLog(4, "MonitorHandler Responded Priority Monitors ::::" + moProp.getName() + " :: " + resultObj);
                    if (resultObj != null && !resultObj.isEmpty()) {
                        List<String> respondedMonitors = new ArrayList<>();
                        List<String> monitorsToIgnore = new ArrayList<>();
                        for (GraphObject graph : resultObj) {
                            respondedMonitors.add(graph.graphName);
                        }
                        // CPU: if NetSNMPCPUUtilization answers, the Raw and Windows CPU graphs
                        // go; otherwise Raw wins over Windows. For example, answers Raw and
                        // Win-CPUUtilization keep only Raw.
                        if (respondedMonitors.contains("NetSNMPCPUUtilization")) {
                            monitorsToIgnore.add("NetSNMPCPUUtilizationRaw");
                            monitorsToIgnore.add("Win-CPUUtilization");
                        }
                        if (respondedMonitors.contains("NetSNMPCPUUtilizationRaw")) {
                            if (respondedMonitors.contains("Win-CPUUtilization")) {
                                monitorsToIgnore.add("Win-CPUUtilization");
                            }
                        }
                        // Memory: NetSNMPMemoryUtilization drops the Arista and Windows memory
                        // graphs; otherwise Win-MemoryUtilization drops AristaMemoryUsage.
                        if (respondedMonitors.contains("NetSNMPMemoryUtilization")) {
                            monitorsToIgnore.add("AristaMemoryUsage");
                            monitorsToIgnore.add("Win-MemoryUtilization");
                        }
                        if (respondedMonitors.contains("Win-MemoryUtilization")) {
                            if (respondedMonitors.contains("AristaMemoryUsage")) {
                                monitorsToIgnore.add("AristaMemoryUsage");
                            }
                        }
                        if (!monitorsToIgnore.isEmpty()) {
                            Iterator<GraphObject> itr = resultObj.iterator();
                            while (itr.hasNext()) {
                                GraphObject graphObj = itr.next();
                                if (monitorsToIgnore.contains(graphObj.graphName)) {
                                    itr.remove();
                                }
                            }
                        }
                    }
                    MonitoringLogger.printLog(4, "MonitorHandler Responded Unique Priority Monitors ::::" + moProp.getName() + " :: " + resultObj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            MonitoringLogger.printErr(1, "MonitorHandler Problem while adding Category based default Priority monitor ::::" + moProp.getName(), e);
        }
        return resultObj;
    }
    
    
    /*
     * To check default monitor profiles for every OIDs
     */
    private List<GraphObject> checkDefaultPriorityMonitors(List<Long> defaultProfileIDs, SnmpTarget snmpTarget, ExpressionParser eparser, Long vendorID, Long catID, boolean checkAllProfiles, boolean skipProfWhenOneFails) {
        // Probes each profile's graphs that fit the category and collects clones of those that
        // answer. With checkAllProfiles false, it returns after the first profile with any answer.
        // With skipProfWhenOneFails, a profile is abandoned at its first silent graph, but only
        // while nothing has answered yet; matchFound is never reset between profiles. A failing
        // probe of one graph is logged and the next graph is tried.
        List<GraphObject> resultObj = new ArrayList<GraphObject>();
        try {
            boolean matchFound = false;
            for (Long monProfileID : defaultProfileIDs) {
                MonitorProfile monProfile = monitorProfiles.get(monProfileID);
                List<GraphObject> graphsList = monProfile.graphObjList;

                for (GraphObject graphObject : graphsList) {

                    if ((graphObject.catID == null) || (graphObject.catID.equals(catID))) {
                        try {
                            String result = executeOID(snmpTarget, graphObject, eparser);
                            MonitoringLogger.printLog(4, "MonitorHandler going to check and default graphObject for ::::" + snmpTarget.getTargetHost() + "::" + graphObject);

                            if (result != null && !result.equalsIgnoreCase("NULL")) {
                                GraphObject graph = (GraphObject) graphObject.clone();
                                graph.result = result;
                                resultObj.add(graph);

                                matchFound = true;
                            } else if (!matchFound && skipProfWhenOneFails) {
                                MonitoringLogger.printLog(4, "MonitorHandler going to skip MonitorProfile since One Monitor failed ::::" + snmpTarget.getTargetHost() + "::" + graphObject);
                                break;
                            }
                        } catch (Exception e) {
                            MonitoringLogger.printErr(4, "MonitorHandler Problem while checking default graphobjects ::::" + snmpTarget.getTargetHost() + "::" + graphObject, e);
                        }
                    }
                }
                if (matchFound && !checkAllProfiles) {
                    MonitoringLogger.printLog(4, "MonitorHandler going to skip other MonitorProfiles, since a profile responded ::::" + snmpTarget.getTargetHost() + "::" + monProfile.profileID);
                    return resultObj;
                }
            }
        } catch (Exception e) {
            MonitoringLogger.printErr(4, "MonitorHandler Problem while checking default graphobjects outter ::::" + snmpTarget.getTargetHost(), e);
        }
        return resultObj;
    }


    //To check monitors available for the vendor for every OIDs
    private List<GraphObject> getVendorMonitorsResponse(ManagedObject moProp){
        // Probes every vendor graph and returns those that answer, setting the response on the
        // freshly loaded objects. The answering graph IDs are stored in
        // RespondedDeviceToVendorGraphs with one add at the end; if that add fails, the answers
        // gathered are still returned.
        List<GraphObject> resultObj = new ArrayList<GraphObject>();
        try{
            Long vendorID = ((OpManagerObject) moProp).getVendorID();
            Long moid = moProp.getMoID();
            SnmpTarget snmpTarget = OPMSNMPUtils.getSnmpTarget(moProp);
            ExpressionParser eparser = new ExpressionParser();
            MonitoringLogger.printLog(1, "MonitorHandler Going to find Associable vendor monitors for the vendorID ::::" + vendorID);
            DataObject devDo = new WritableDataObject();
            List<GraphObject> graphsList = getVendorGraphs(vendorID);
            for (GraphObject graphObject : graphsList) {
                String result = executeOID(snmpTarget, graphObject, eparser);
                if(result!=null && !result.equalsIgnoreCase("NULL")) {
                    graphObject.result = result;
                    resultObj.add(graphObject);

                    //storing responded vendor monitors to DB
                    Long graphID = graphObject.graphId;
                    try{
                        Row devGraphRow = new Row("RespondedDeviceToVendorGraphs");
                        devGraphRow.set("MOID",moid);
                        devGraphRow.set("GRAPHID",graphID);
                        devDo.addRow(devGraphRow);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            DataAccess.add(devDo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MonitoringLogger.printLog(4, "MonitorHandler getVendorMonitorsResponse resultObj ::::" + resultObj);
        return resultObj;
    }

    //to get the responded vendor monitors for a particular device from DB
    public Map getRespondedDeviceToVendorGraphs(long moid){
        // Returns {"monitors": list of {GraphId, DisplayName}, "total": count} for the vendor
        // graphs this device answered; on failure, whatever was gathered before the error.
        Map associableMonitors = new HashMap();
        List monitors = new ArrayList();
        int count = 0;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("RespondedDeviceToVendorGraphs"));
            sq.addSelectColumn(new Column("RespondedDeviceToVendorGraphs", "*"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
            sq.addJoin(new Join("RespondedDeviceToVendorGraphs", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(new Column("RespondedDeviceToVendorGraphs", "MOID"), moid, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);

            if(!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("GRAPHDETAILS");
                while (iter.hasNext()) {
                    Properties prop = new Properties();
                    Row row = (Row) iter.next();
                    prop.setProperty("GraphId",String.valueOf((Object) row.get("GRAPHID")));
                    prop.setProperty("DisplayName", String.valueOf((Object) row.get("DISPLAYNAME")));

                    monitors.add(prop);
                    count++;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        associableMonitors.put("monitors",monitors);
        associableMonitors.put("total",count);

        return associableMonitors;
    }

    /*
    To execute an oid and return the result
     */
    private String executeOID(SnmpTarget snmpTarget, GraphObject graphObject, ExpressionParser eparser) throws Exception {
        // Only the first OID of the expression is probed. A trailing ".0" is stripped before the
        // get, so ".1.2.3.0" becomes ".1.2.3". The text of the first returned binding is the
        // result, and null means no answer.
        String[] oids = eparser.getOIDsFromExpression(graphObject.oid);
        if (oids[0].endsWith(".0")) {
            oids[0] = oids[0].substring(0, oids[0].length() - 2);
        }
        snmpTarget.setObjectID(oids[0]);

        SnmpVarBind[][] result = snmpTarget.snmpGetAllVariableBindings();
        if (result != null && result[0][0] != null) {
            MonitoringLogger.printLog(4, "MonitorHandler executeOID obtained result ::::" + result[0][0]);
            return result[0][0].toString();
        }
        return null;
    }

    //To associate monitors to the template of the given deviceType
    private void associateMonitorsToTemplate(String deviceType, Long graphIds[]) {
        // Adds each given graph not yet mapped to the device type's template, using the graph's
        // poll template interval, and also marks it as a priority graph. It does nothing when the
        // device type or all poll templates are missing. All rows are written with one add, so a
        // failure writes none.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            sq.addJoin(new Join("DevicePackage", "DevicePackageToGraph", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dObj = DataAccess.get(sq);
            if(dObj.isEmpty()){
                MonitoringLogger.printLog(1, "MonitorHandler associateMonitorsToTemplate no deviceType ::::" + deviceType);
                return;
            }
            SelectQuery graphSql = new SelectQueryImpl(new Table("POLLDATATEMPLATE"));
            graphSql.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
            Criteria crit1 = new Criteria(new Column("POLLDATATEMPLATE", "GRAPHID"), graphIds, QueryConstants.IN);
            graphSql.setCriteria(crit1);
            DataObject gdObj = DataAccess.get(graphSql);
            if (gdObj.isEmpty()){
            	MonitoringLogger.printLog(1, "MonitorHandler associateMonitorsToTemplate no graphs ::::" + deviceType);
                return;
            }

            // The first DevicePackage row gives the template ID; the left join returns that row
            // even when the template has no graphs.
            Row dRow = dObj.getRow("DevicePackage");
            Long deviceTypeID = (Long) dRow.get("DEVICETYPEID");
            MonitoringLogger.printLog(1, "MonitorHandler associateMonitorsToTemplate associate monitors to template ::::" + deviceType);

            DataObject graphDO = new WritableDataObject();
            for (Long graphId : graphIds) {
                Iterator itr = dObj.getRows("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), graphId, QueryConstants.EQUAL));
                if (!itr.hasNext()) {
                    Row graphRow = gdObj.getRow("POLLDATATEMPLATE", new Criteria(new Column("POLLDATATEMPLATE", "GRAPHID"), graphId, QueryConstants.EQUAL));
                    Long interval = (Long) graphRow.get("TIMEINTERVAL");
                    Row row = new Row("DevicePackageToGraph");
                    row.set("DEVICETYPEID", deviceTypeID);
                    row.set("GRAPHID", graphId);
                    row.set("DTINTERVAL", interval);
                    graphDO.addRow(row);

                    Row dpToGrow = new Row("DevicePackageToPriorityGraphs");
                    dpToGrow.set("DEVICETYPEID", deviceTypeID);
                    dpToGrow.set("GRAPHID", graphId);
                    graphDO.addRow(dpToGrow);
                }
            }
            DataAccess.add(graphDO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the static alternative-OID map from graphs joined to GraphAlternativeOID, merging into
     * entries already present. A null INFO is stored as an empty string and ISDEFAULT as its text.
     * A failure is logged and leaves the map partly filled.
     */
    private static void loadGraphAlternativeOIDs(){
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
            sq.addSelectColumn(new Column("GraphAlternativeOID","*"));
            sq.addJoin(new Join("GRAPHDETAILS","GraphAlternativeOID",new String[]{"GRAPHID"},new String[]{"GRAPHID"}, Join.INNER_JOIN));
            DataObject dObj = DataAccess.get(sq);
            Iterator graphRowIter = dObj.getRows("GRAPHDETAILS");
            while(graphRowIter.hasNext()){
                Row graphRow = (Row) graphRowIter.next();
                String policyName = (String) graphRow.get("GRAPHNAME");
                Map<String,Map<String,String>> oidsMap = graphAlternativeOIDs.get(policyName);
                if(oidsMap == null){
                    graphAlternativeOIDs.put(policyName,oidsMap= new HashMap<String,Map<String,String>>());
                }
                Iterator alternativeOIDsRowIter = dObj.getRows("GraphAlternativeOID",graphRow);
                while(alternativeOIDsRowIter.hasNext()){
                    Row alternativeOIDsRow = (Row) alternativeOIDsRowIter.next();
                    String oid = (String) alternativeOIDsRow.get("OID");
                    Map<String,String> oidProps = oidsMap.get(oid);
                    if(oidProps == null){
                        oidsMap.put(oid, oidProps = new HashMap<String,String>());
                    }
                    String info = (String) alternativeOIDsRow.get("INFO");
                    oidProps.put("INFO", info == null ? "" : info);
                    oidProps.put("ISDEFAULT", alternativeOIDsRow.get("ISDEFAULT").toString());
                    oidProps.put("DISPLAYNAME", (String)alternativeOIDsRow.get("DISPLAYNAME"));
                }
            }
        }
        catch(Exception ex){
        	MonitoringLogger.printErr(1, "Exception occurred while loading GraphAlternativeOIDs", ex);
        }
    }

    /**
     * Loads every REST API graph definition with its parameters and graph mappings; the left joins
     * keep definitions that have neither.
     */
    public DataObject getRestAPIDO() throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("RESTAPIGRAPHDETAILS"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHPARAMS", "*"));
        sq.addSelectColumn(new Column("RESTAPIGRAPHMAP", "*"));
        sq.addJoin(new Join("RESTAPIGRAPHDETAILS", "RESTAPIGRAPHPARAMS", new String[]{"APIGRAPHID"}, new String[]{"APIGRAPHID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("RESTAPIGRAPHDETAILS", "RESTAPIGRAPHMAP", new String[]{"APIGRAPHID"}, new String[]{"APIGRAPHID"}, Join.LEFT_JOIN));
        DataObject dObj = DataAccess.get(sq);
        return dObj;
    }

    /**
     * Returns API name to ID, API ID to parameter names, and graph ID to API IDs; a failure
     * returns an empty map, since all three are computed before any is stored.
     */
    public Map<String, Object> getRestAPIDetails() {
        Map<String, Object> restAPIDetails = new HashMap<>();
        try {
            DataObject dObj = getRestAPIDO();
            Map<String, Long> restAPIMap = getRestAPIs(dObj);
            Map<Long, Set<String>> restAPIParamsMap = getRestAPIParamsMap(dObj);
            Map<Long, Set<Long>> restAPIGraphsMap = getRestAPIGraphsAssociation(dObj);
            restAPIDetails.put("restAPI", restAPIMap);
            restAPIDetails.put("restAPIParams", restAPIParamsMap);
            restAPIDetails.put("restAPIGraphs", restAPIGraphsMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return restAPIDetails;
    }

    /**
     * When two APIs share a name, the last row read wins.
     */
    private Map<String, Long> getRestAPIs(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("RESTAPIGRAPHDETAILS");
        Map<String, Long> restAPIMap = new HashMap();
        while (itr.hasNext()) {
            Row restAPIRow = (Row) itr.next();
            Long apiId = (Long) restAPIRow.get("APIGRAPHID");
            String apiName = (String) restAPIRow.get("APINAME");
            restAPIMap.put(apiName, apiId);
        }
        return restAPIMap;
    }

    private Map<Long, Set<String>> getRestAPIParamsMap(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("RESTAPIGRAPHPARAMS");
        Map<Long, Set<String>> restAPIParamsMap = new HashMap<>();
        while (itr.hasNext()) {
            Row restAPIParamRow = (Row) itr.next();
            Long apiId = (Long) restAPIParamRow.get("APIGRAPHID");
            String paramName = (String) restAPIParamRow.get("PARAMNAME");
            // The set for each API is created on first use, so repeated parameter names are kept
            // once.
            restAPIParamsMap.computeIfAbsent(apiId, k -> new HashSet<String>()).add(paramName);
        }
        return restAPIParamsMap;
    }

    /**
     * Keyed by graph ID, the reverse of the other maps, so one graph can list several APIs.
     */
    private Map<Long, Set<Long>> getRestAPIGraphsAssociation(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("RESTAPIGRAPHMAP");
        Map<Long, Set<Long>> restAPIGraphsMap = new HashMap<>();
        while (itr.hasNext()) {
            Row restAPIGraphRow = (Row) itr.next();
            Long graphId = (Long) restAPIGraphRow.get("GRAPHID");
            Long apiId = (Long) restAPIGraphRow.get("APIGRAPHID");
            restAPIGraphsMap.computeIfAbsent(graphId, k -> new HashSet<Long>()).add(apiId);
        }
        return restAPIGraphsMap;
    }

    /**
     * Associates the vendor's graphs from the "VPN Monitors" subcategory with the device through
     * the automatic flow; a vendor with none is skipped.
     */
    public void associateVPNMonitors(ManagedObject obj) throws Exception{
    	long vendorID  = ((OpManagerObject) obj).getVendorID();
    	List<Long> graphIDList = getVPNMonitorsForVendor(vendorID);
    	if(graphIDList.size() <= 0) {
    		return;
    	}
    	Long[] graphIDs = new Long[graphIDList.size()];
    	graphIDs = graphIDList.toArray(graphIDs);
    	associateMonitors(graphIDs, obj);
    }
    
    
    /**
     * Graph IDs in the "VPN Monitors" subcategory that are also mapped to the vendor; empty on
     * failure, and the dataset and connection are always closed.
     */
    private List<Long> getVPNMonitorsForVendor(long vendorID){
    	Connection conn = null;
    	DataSet ds = null;
    	List<Long> graphIDs = new ArrayList<Long>();
    	try {
    		RelationalAPI relAPI = RelationalAPI.getInstance();
    		SelectQuery sq = new SelectQueryImpl(new Table("VENDORSUBCATEGORYDETAILS"));
    		Column graphID = new Column("VENDORSUBCATEGORYDETAILS", "GRAPHID");
    		sq.addSelectColumn(graphID);
    		sq.addJoin(new Join("VENDORSUBCATEGORYDETAILS", "VENDORGRAPHDETAILS", new String[] {"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
    		sq.setCriteria(new Criteria(new Column("VENDORSUBCATEGORYDETAILS", "SUBCATEGORYNAME"), "VPN Monitors", QueryConstants.EQUAL)
    				.and(new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"), vendorID, QueryConstants.EQUAL)));
    		conn = relAPI.getConnection();
    		ds = relAPI.executeQuery(sq, conn);
    		while(ds.next()) {
    			graphIDs.add(ds.getAsLong("GRAPHID"));
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		try {
                if(ds != null) {
                	ds.close();
                }
                if(conn != null) {
                	conn.close();
                }
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return graphIDs;
    }
    
    /**
     * Builds the fixed tunnel status threshold: severity "1", type notEqual, with threshold and
     * rearm both set to the graph's up value from VPNConstants. It also marks graphProps as
     * threshold-enabled with a thresholdSet holding just this threshold. The threshold name comes
     * from ThresholdSupport. On failure the partly filled threshold props are returned.
     */
    public Properties getThresholdForTunnelStatus(String graphName,Properties graphProps) {
    	Properties thresProps = new Properties();
    	try {
    		String thresholdName = ThresholdSupport.getInstance().getThresholdName(1);
    		// graphProps is changed in place, which is what addGraphForDevice and
    		// getPolledDataUpdatedProps rely on.
    		graphProps.put("THRESHOLDNAME", thresholdName);
    		graphProps.put("THRESHOLDENABLED", "true");
			thresProps = new Properties();
			thresProps.put("clrMessage", "$MONITOR for $INSTANCE is now back to normal");
			thresProps.put("severity", "1");
			thresProps.put("thresholdType", "notEqual");
			thresProps.put("kind", "long");
			thresProps.put("sendClear", "true");
			thresProps.put("message", "$MONITOR for $INSTANCE is down");
			thresProps.put("name", thresholdName);
			thresProps.put("THRESHOLDNAME", thresholdName);
			thresProps.put("thresholdValue", VPNConstants.TUNNEL_STATUS_UP_VALUE.get(graphName));
			thresProps.put("rearmValue", VPNConstants.TUNNEL_STATUS_UP_VALUE.get(graphName));
			thresProps.put("category", "VPNStatus_Threshold");
			Set<Properties> thresholdSet = new HashSet<Properties>();
			thresholdSet.add(thresProps);
	    	graphProps.put("thresholdSet", thresholdSet);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return thresProps;
    }

    /**
     * Sends graph details to probes as an "update" message. With a probe name, one message carries
     * the selected devices and replace flag, and optionally the devices to dissociate. Without
     * one, the same element goes to each comma-separated probe name with no extra properties. An
     * audit entry is written either way, and true is returned unless an exception occurred.
     */
    public boolean associatePerformanceMonitorsToProbe(Long graphIDs[],String deviceOrProbeNames,String toBeDissociatedDevices, String probeName,boolean toReplace){
        com.me.opmanager.extranet.remote.communication.fw.DataObject dObj = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
        boolean isAssociateDone = Boolean.FALSE;
        try{
            Element graphElem = DevicePackageHandler.getInstance().getGraphDetails(graphIDs);
            dObj.setElementData(graphElem);
            MonitoringLogger.printLog(1,"MonitorHandler :: associatePerformanceMonitorsToProbe : GraphIDs - "+Arrays.asList(graphIDs)+" and its Element properties - "+DevicePackageHandler.getInstance().getDevicePackageContentString(graphElem));

            if(probeName != null){
                Properties prop = new Properties();
                prop.setProperty("applyToDevices","true");
                if(deviceOrProbeNames != null && !"".equals(deviceOrProbeNames)){
                    prop.setProperty("selectedDevicesInProbe",deviceOrProbeNames);
                    prop.setProperty("toReplace",toReplace+"");
                    MonitoringLogger.printLog(1,"MonitorHandler :: associatePerformanceMonitorsToProbe : Following GraphIDs - "+Arrays.asList(graphIDs)+" are associated to the following devices - "+deviceOrProbeNames+" in the Probe - "+probeName);
                }
                if(toBeDissociatedDevices != null && !"".equals(toBeDissociatedDevices)){
                    prop.setProperty("toBeDissociatedDevices",toBeDissociatedDevices);
                    // Dissociation names only the first graph ID's graph, so dissociation works on
                    // one graph per call.
                    prop.setProperty("dissociatedGraphName",GraphInfoDBUtil.getInstance().getGraphName(graphIDs[0]));
                    MonitoringLogger.printLog(1,"MonitorHandler :: associatePerformanceMonitorsToProbe : Following GraphID - "+graphIDs[0]+" is dissociated from the following devices - "+toBeDissociatedDevices+" in the Probe - "+probeName);
                }

                dObj.setUserProperties(prop);
                GetModuleListener.getInstance().sendData("update",dObj, 409,probeName);
            }else if(deviceOrProbeNames != null && !"".equals(deviceOrProbeNames)){
                String probeNames[] = deviceOrProbeNames.split(",");
                for(String probe: probeNames){
                    GetModuleListener.getInstance().sendData("update",dObj, 409,probe);
                }
                MonitoringLogger.printLog(1,"MonitorHandler :: associatePerformanceMonitorsToProbe : Following GraphIDs - "+Arrays.asList(graphIDs)+" are associated to the following probes - "+String.join(",",deviceOrProbeNames));
            }
            AuditUtil.getInstance().doAudit(Long.valueOf(((Long) auditOperations.get("webclient.api.perfmonitors.association.status")).longValue()), NmsUtil.GetString("webclient.api.monitor.association.central") + " - "+ String.join(",",deviceOrProbeNames), 1, null);
            isAssociateDone = Boolean.TRUE;
        }catch(Exception ex){
            ex.printStackTrace();
            isAssociateDone = Boolean.FALSE;
        }
        return isAssociateDone;
    }

    /**
     * Builds a flat property set from a central Graph element, unlike getElementAsProps. The
     * period is kept as given, not turned into minutes, and user props are nested as their own
     * Properties. The display column defaults to the index column. Thresholds are flattened into
     * critical, trouble or warning keys plus rearm keys taken from the last Threshold element.
     */
    public Properties getMonitorPropsFromCentralElement(Element graphElm){
        Properties prop = new Properties();
        String functionOID = null;
        try{
            prop.setProperty(GraphConstants.GRAPHID, graphElm.getAttribute("graphID"));
            prop.setProperty(GraphConstants.GRAPHNAME, graphElm.getAttribute("graphName"));
            prop.setProperty(GraphConstants.OID, graphElm.getAttribute("oid"));
            prop.setProperty(GraphConstants.DISPLAYNAME, graphElm.getAttribute("displayName"));
            prop.setProperty(GraphConstants.DESCRIPTION, graphElm.getAttribute("description"));
            prop.setProperty("Description",graphElm.getAttribute("description"));
            prop.setProperty(GraphConstants.YAXISTEXT,graphElm.getAttribute("YAXISTEXT"));
            prop.setProperty(GraphConstants.PROTOCOLNAME, graphElm.getAttribute("protocol"));
            prop.setProperty(GraphConstants.ISNUMERIC, graphElm.getAttribute("isNumeric"));
            prop.setProperty(GraphConstants.TIMEAVG, graphElm.getAttribute("timeAvg"));
            prop.setProperty(GraphConstants.SAVEABSOLUTES, graphElm.getAttribute("SaveAbsolutes"));
            prop.setProperty(GraphConstants.FAILURETHRESHOLD, graphElm.getAttribute("failureThreshold"));
            prop.setProperty(GraphConstants.sSAVE, graphElm.getAttribute("sSave"));
            prop.setProperty("numericType", graphElm.getAttribute("numericType"));
            String vendorID = graphElm.getAttribute("vendorID");
            // vendorID is set only when the attribute is non-empty.
            if(!"".equals(vendorID)){
                prop.setProperty("vendorID",vendorID);
            }
            prop.setProperty("dataFromCentral",graphElm.getAttribute("dataFromCentral"));
            Properties userProps = new Properties();
            prop.put("userProps",getUserPropsForAGraph(graphElm,userProps));
            if(graphElm.hasAttribute("wmiclassid")){
                prop.put("wmiclassid",graphElm.getAttribute("wmiclassid"));
            }
            prop.put(GraphConstants.GRAPHTYPENAME,graphElm.getAttribute("graphType"));
            if(graphElm.hasAttribute(GraphConstants.INDEXCOLUMN)){
                prop.put(GraphConstants.INDEXCOLUMN,graphElm.getAttribute(GraphConstants.INDEXCOLUMN));
                if(graphElm.hasAttribute(GraphConstants.DISPLAYCOLUMN)){
                    prop.put(GraphConstants.DISPLAYCOLUMN,graphElm.getAttribute(GraphConstants.DISPLAYCOLUMN));
                }else{
                    prop.put(GraphConstants.DISPLAYCOLUMN,graphElm.getAttribute(GraphConstants.INDEXCOLUMN));
                }
            }
            prop.put(GraphConstants.TIMEINTERVAL,graphElm.getAttribute("period"));
            prop.setProperty("FAILURETHRESHOLD", graphElm.getAttribute("failureThreshold"));
            NodeList thNodeList = graphElm.getElementsByTagName("Threshold");
            if (thNodeList.getLength() <= 0) {
                prop.setProperty("THRESHOLDENABLED", "false");
            } else {
                prop.setProperty("THRESHOLDENABLED", "true");
                for (int i = 0; i < thNodeList.getLength(); i++) {
                    new Properties();
                    Element thrElm = (Element) thNodeList.item(i);
                    String severity = thrElm.getAttribute("severity");
                    // Severity "1" gives critical, "2" trouble, and any other value warning; for
                    // example "3" writes warningType, warningVal and warningMessage.
                    String sevType = !"1".equals(severity) ? !"2".equals(severity) ? "warning" : "trouble" : "critical";

                    prop.setProperty(sevType+"Type",thrElm.getAttribute("thresholdType"));
                    prop.setProperty(sevType+"Val",thrElm.getAttribute("thresholdValue"));
                    prop.setProperty(sevType+"Message",thrElm.getAttribute("message"));

                    // Rearm keys are overwritten on every pass, so the last Threshold element
                    // supplies the rearm type, value and message.
                    prop.setProperty("rearmType",thrElm.getAttribute("thresholdType"));
                    prop.setProperty("rearmVal",thrElm.getAttribute("thresholdValue"));
                    prop.setProperty("rearmMessage",thrElm.getAttribute("clrMessage"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return prop;
    }

}
