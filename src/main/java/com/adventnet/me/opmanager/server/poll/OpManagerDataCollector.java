/*
 * Polls a device's status, turns the result into severity events and response-time and packet-loss
 * samples, and hands follow-up work to two thread pools. collectDataAndGetUpdatedObject loads the
 * device named by the polled data and checks its state and dependencies. It then takes status
 * properties from DevicePoller, an agent or a simulated ping, or it starts an asynchronous SNMP
 * get through the inner SNMPSpollDataCollector and returns at once. Both paths map the severity to
 * an alarm code, raise or suppress the event, run the category pollers on categoryPollerThread and
 * store the collected values on spollSaveThread. The singleton holds the severity levels, the
 * shared pollConfigMap (whose per-device entry is removed when a poll finishes) and a static flag
 * for the server-wide IP driver failure alarm, while alarm clear/delete callbacks reset debounce
 * state and update HA pair states.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.statuspoll.DebounceCheck;
import com.adventnet.me.opmanager.server.statuspoll.DevicePoller;
import com.adventnet.me.opmanager.server.statuspoll.DevicePollingConfigurations;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.statuspoll.DependencyCheck;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.AbstractOpmSnmpRespHandler;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.OpmSnmpRequestServer;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.SNMPSPollSaveDataScheduler;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;
import com.me.opmanager.server.topo.UpdateTopoTable;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Protocol provider for status polling; the poll engine calls collectData with the polled data,
 * and the work for one device then runs through collectDataAndGetUpdatedObject or, for SNMP
 * devices, through an SNMPSpollDataCollector instance that completes on a scheduler thread.
 */
public class OpManagerDataCollector implements ProtocolProvider {

    private Logger logger = Logger.getLogger ( this.getClass ().getName ());
    /**
     * Localised alarm texts are looked up once per instance; only deviceUpMsg and
     * devDownMsgTTLExpired are used by the shown poll paths.
     */
    private final String serviceWentDownMsg = NmsUtil.GetString("webclient.fault.alarms.servicedownmsg");
    private final String serviceCameUpMsg = NmsUtil.GetString("webclient.fault.alarms.serviceupmsg");
    private final String devDownMsgTTLExpired = NmsUtil.GetString("webclient.fault.alarms.onepollmsisedttlexpired");
    private final String deviceUpMsg = NmsUtil.GetString("webclient.fault.alarms.deviceupmsg");
    
    /**
     * Static because the singleton constructor assigns it and
     * SNMPSpollDataCollector.processResponse uses it to hand each SNMP response to a worker
     * thread.
     */
    private static SNMPSPollSaveDataScheduler scheduler = null;
    private DevicePoller devPoll = null;
    private DependencyCheck depChk = null;
    private boolean service = true;
    /**
     * Server-wide flag that is true while an IP driver failure alarm is open; it is seeded from
     * the Alert table in the constructor, set when a poll reports the failure, and cleared after
     * the matching clear event is sent, so at most one clear event follows each failure.
     */
    private static boolean isIPDrivFailAlarm = false;
    private TopoAPI tApi = null;
    private EventAPI eApi = null;
    /**
     * Severity levels taken from SeverityInfo in the constructor; the poll code compares against
     * clearSeverity and criticalSeverity, and it also tests the literal values 1, 2, 3 and 5 in
     * the switch statements.
     */
    private int criticalSeverity;
    private int majorSeverity;
    private int minorSeverity;
    private int warningSeverity;
    private int clearSeverity;
    private int unknownSeverity;
    /**
     * Lazily created singleton, cleared by releaseResources so that the next getInstance call
     * builds a fresh collector.
     */
    private static OpManagerDataCollector edc = null;
    CategoryHandler cateHandler = null;
    private DataCollectionAudit audit = null;
    private List notMonitoredDevicesList = null;
    OpmSnmpRequestServer reqSvr = null;
    private static final String SNMP="SNMP";
    /**
     * Single OID requested for ordinary SNMP status polls; because upValues stays null for such
     * devices, any non-empty answer to it counts as up in parseSNMPStatus.
     */
    private static final SnmpOID[] OIDS_LIST = new SnmpOID[] {
														new SnmpOID(".1.3.6.1.2.1.1.2.0")
													};
	private DebounceCheck dchk = null;
	private OpmStatusPollDAO statusPollDAO = null;
    /**
     * Per-device polling configurations keyed by device name; a poll reads its entry, and the
     * entry is removed in the finally of collectDataAndGetUpdatedObject for non-SNMP devices or at
     * the end of processData for SNMP devices.
     */
    public Map<String,DevicePollingConfigurations> pollConfigMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * spollSaveThread stores collected data and categoryPollerThread runs category pollers, so the
	 * polling thread does not wait for either.
	 */
	ExecutorService spollSaveThread;
	ExecutorService categoryPollerThread;
	public static int spollThreadCount;
    public OpManagerDataCollector()
    {
        
	// Blocks construction, retrying every 100 ms, until the topology and event APIs are
	// registered; every later step uses tApi, so the loop never gives up.
	while(tApi==null)
	{
	    tApi=(TopoAPI)NmsUtil.getAPI("TopoAPI") ;
	    try
	    {
		Thread.sleep(100);
	    }
	    catch(Exception ef){}
	}
	while(eApi==null)
	{
	    eApi=(EventAPI)NmsUtil.getAPI("EventAPI") ;
	    try
	    {
		Thread.sleep(100);
	    }
	    catch(Exception ef){}
	}

	depChk = new DependencyCheck();
	devPoll = new DevicePoller();

	// Derives the named levels from the severity ordering: critical is the highest, clear is the
	// clear level, and warning, minor and major are one, two and three steps before clear. The
	// iterator is moved back to clear before each getPrevious so every offset is counted from
	// clear, whatever position the previous call left.
	SeverityIterator iter = SeverityInfo.getInstance().getIterator();
	iter.moveToHighest();

	criticalSeverity = iter.getCurrent();
	iter.moveToClear();
	clearSeverity = iter.getCurrent();
	warningSeverity = iter.getPrevious(1);
	iter.moveToClear();
	minorSeverity = iter.getPrevious(2);
	iter.moveToClear();
	majorSeverity = iter.getPrevious(3);
	unknownSeverity = SeverityInfo.getInstance().getUnknown();

	cateHandler = CategoryHandler.getInstance();
	audit = DataCollectionAudit.getInstance();
	scheduler = SNMPSPollSaveDataScheduler.getInstance();
	reqSvr = OpmSnmpRequestServer.getInstance();
	dchk = new DebounceCheck();
	statusPollDAO = OpmStatusPollDAO.getInstance();

	// Counts open IP driver failure alarms at severity 1 so that a restart still knows a clear
	// event is owed.
	String query = "SELECT COUNT(id) FROM Alert WHERE alarmcode = 'IPDriver_Failure' AND severity = '1'";
	int ipDrivFailCount = TopoDBUtil.getInstance().getDataAsInt(query, null, null);

	if(ipDrivFailCount > 0)
	    isIPDrivFailAlarm = true;

	    // Must run before the pool is created because the pool size is spollThreadCount.
	    initializeSpollSaveThreadCount();

	    spollSaveThread = Executors.newFixedThreadPool(spollThreadCount);
	    // Category pollers get a fixed pool of four threads, independent of the configured save
	    // thread count.
	    categoryPollerThread = Executors.newFixedThreadPool(4);
    }
    
    /**
     * Synchronized so that concurrent first callers cannot build two collectors, each with its own
     * thread pools.
     */
    public static synchronized OpManagerDataCollector getInstance()
    {
	if(edc==null)
	{
	    edc=new OpManagerDataCollector();
	}
	return edc;
    }
    
    /**
     * Reads the conf file and uses its "statuspoll" entry, cast to Integer, as the save-pool size;
     * when the file or key is absent the count is 12, and when reading throws, the exception is
     * printed and the static count is left unchanged.
     */
    public void initializeSpollSaveThreadCount()
	{
		try 
		{
			Properties threads = OpmCommonUtil.getInstance().readTheConfFile();
			if(threads != null && threads.containsKey("statuspoll")){
				spollThreadCount = (Integer) threads.get("statuspoll"); 
			}
			else{
				spollThreadCount = 12;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

    /**
     * Entry point for the poll engine; the updated device object is discarded here.
     */
    public void collectData (Vector pdatas)
    {   
    	collectDataAndGetUpdatedObject(pdatas);
    } 
    
    public OpManagerObject collectDataAndGetUpdatedObject(Vector pdatas)
    {
	// Only the first polled data in the vector is used; the rest are ignored.
	PolledData pdata = (PolledData) pdatas.elementAt(0);
	CollectedInfo info = new CollectedInfo();
	info.setAgent(pdata.getAgent());
	info.setTime(System.currentTimeMillis());
	MultiplePolledData mpd = new MultiplePolledData();

	mpd.setId(pdata.getId());

	mpd.setProperties(pdata.getProperties());
	mpd.enableStats(pdata.isStatsEnabled());
	mpd.setThreadProcessID(pdata.getThreadProcessID());
	// The schedule time doubles as the poll timestamp when statistics are enabled, feeding
	// PollingInfo below.
	if(mpd.isStatsEnabled())
	{
	    mpd.setScheduleTime(info.getTime());
	}
	PollingInfo pInfo = null;
	OpManagerObject empObj = null;
	// Snapshot of the device's properties before this poll; the scalability update helpers compare
	// it with the modified object to decide what to write.
	OpManagerObject oldObj = new OpManagerObject();
	boolean isDataSaved = false; 
	String errMsg = null;    
	try {   
		    try {
				// Device lookup goes through the relational layer when NmsUtil.leeEnabled is set
				// and through the topology API otherwise; any lookup exception ends the poll with
				// null.
				if(NmsUtil.leeEnabled){
					empObj = (OpManagerObject)(DBServer.comapi.comtorel.getOpManagerObject(pdata.getParentObj())) ; 
				}
				else{
					empObj = (OpManagerObject)tApi.getByName(pdata.getParentObj());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			if((empObj != null) && empObj instanceof TopoObject){	// Skip devices left with the 0.0.0.0 address
				String ipAddress = ((TopoObject)empObj).getIpAddress();
				String zeroIPstr = "0.0.0.0";
				if(zeroIPstr.equals(ipAddress)){
					return null;
				}
			}
			
			if(empObj == null){
				return null;
			}
			oldObj.setName(empObj.getName());
			oldObj.setProperties(empObj.getProperties());
			String ipAddress = empObj.getDisplayName();
			int prevSeverity = empObj.getStatus();
			int prevState = empObj.getState();
			int prevDebCount = empObj.getDebounceCount();
			int currentSeverity = 0;
			int responseTime = 1;
			boolean isAgentDevice=Boolean.FALSE;
			// States 4 and 5 skip polling and return null through the else branch at the end of
			// this method.
			if(prevState != 4 && prevState != 5){

				DevicePollingConfigurations devicePoll = DevicePollingConfigurations.getDevicePollingConfigurations(empObj.getName());
				devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());
				// Returns null without polling while attentionPollCount, troublePollCount and
				// criticalPollCount are all -1.
				if(DevicePollingConfigurations.attentionPollCount == -1 && DevicePollingConfigurations.troublePollCount == -1 && DevicePollingConfigurations.criticalPollCount == -1)
				{
					DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device polling configuration map pollConfigMap is Empty for the device - "+empObj.getName());
					return null;
				}
				
				// Devices with agent type "MON-AGENT", in any letter case, take their status from
				// the agent instead of a network test.
				if((empObj.getAgentType()!=null) && (empObj.getAgentType().equalsIgnoreCase("MON-AGENT")))
				{
					isAgentDevice=Boolean.TRUE;
				}
				// DependencyCheck
				boolean dependCheck = false;
				// When scalability mode is on, the dependency check also gets the pre-poll
				// snapshot; a false result skips polling and lands in the else branch that returns
				// the device unchanged.
				if ( CoreTopoUtil.isScalabilityEnabled ) {
					dependCheck = depChk.checkDependency(empObj,tApi,oldObj);
				}else{
					dependCheck =depChk.checkDependency(empObj,tApi);
				}
				if (dependCheck) {
					boolean isNotReachable = false;
					// Only the exact value "no" marks the device as unreachable; a missing
					// property is treated as reachable.
					isNotReachable = "no".equals(empObj.getUserProperty("DeviceReachable"));
					
					Properties p = null;
					// The audit counter is incremented before the protocol is chosen, so
					// SNMP-delegated and agent polls are counted too.
					audit.incrementSPollCount();
					if( isAgentDevice) // This is Applicable Status poll from Agent
					{
						DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Status poll using Agent for "+empObj.getName());
						if( !AgentStatusHandler.isAgentDevStatusAllowed )
						{
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Status poll Skipped., Since disabled for Agent devices.");
							return null;
						}
						p = devPoll.getAgentAvailProps(empObj,tApi);
					}
					else
					{
						// With PollMgr.simulatePing set, the device is reported up with fixed
						// values from setPingProps and no network test is made.
						if(PollMgr.simulatePing)
						{
							p = setPingProps(empObj.getIpAddress());
						}
						else
						{
							//poll snmp
							boolean useSNMP = statusPollDAO.useSNMP(empObj);
							if(useSNMP){
								pdata.setThreadProcessID(pdata.getProtocol()+"_SNMP_"+Thread.currentThread().getId()); 
								SNMPSpollDataCollector snmpPoll = new SNMPSpollDataCollector(empObj,tApi,pdata,oldObj);
								DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Status polled using SNMP for "+empObj.getName());
								OpManagerLogger.printLog(4,"Status polled using SNMP for "+empObj.getName());
								return null;
							}
							// DevicePoller produces the status properties read below, such as
							// severity, responseTime, packetLoss and ttlExpired, plus timing keys
							// when statistics are enabled.
							p = devPoll.getTestProps(empObj,tApi,oldObj);
						}
					}
					if( !isAgentDevice )
					{
						// An IP driver failure reported by the local test raises one critical
						// server-level event keyed to this host and aborts the poll with null, so
						// no device event is produced from an unreliable test.
						if(new String("yes").equals(p.getProperty("isIPDriverFailure"))){
							try{
								String source =  InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
								String entity = source+"_OpManager";
								String category = "OpManager";
								String errorMsg = NmsUtil.GetString("webclient.alarmmessage.ping.failed");
								String alarmCode = "IPDriver_Failure";
								String eventType = "OPMServer_Severity";
								int severity = criticalSeverity;
								DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated with errormsg -> "+errorMsg+" ,alarmcode -> "+alarmCode+" ,entity -> "+entity+" ,status -> "+severity+" for the OpManager -> "+source);
								OpManagerServerUtil.generateEvent ( source, severity, entity, category, errorMsg, alarmCode, source,eventType );
								isIPDrivFailAlarm = true;
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							return null;
						}
						else{
							// First normal poll after a failure sends the matching clear event for
							// the same host entity and resets the flag; if sending throws, the
							// flag stays set and the clear is retried on the next poll.
							if(isIPDrivFailAlarm){
								try{
									String source =  InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
									String entity = source+"_OpManager";
									String category = "OpManager";
									String errorMsg = NmsUtil.GetString("webclient.alarmmessage.ping.failed");
									String alarmCode = "IPDriver_Failure";
									String eventType = "OPMServer_Severity";
									int severity = clearSeverity;
									DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated with errormsg -> "+errorMsg+" ,alarmcode -> "+alarmCode+" ,entity -> "+entity+" ,status -> "+severity+" for the OpManager -> "+source);
									OpManagerServerUtil.generateEvent ( source, severity, entity, category, errorMsg, alarmCode, source,eventType );
									isIPDrivFailAlarm = false;
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
							}
						}
						// Tags the collected data with protocol and worker thread id, which is
						// also copied into PollingInfo for statistics.
						mpd.setThreadProcessID(pdata.getProtocol()+"_"+Thread.currentThread().getId()); 
						if(mpd.isStatsEnabled())
						{
							// Timing keys are read only when present; a missing key gives a null
							// unboxing or cast exception that is printed, while the PollingInfo is
							// still added to the collected info.
							pInfo = new PollingInfo(mpd.getScheduleTime(), mpd.getProtocol(),mpd.getAgent(),mpd.getPolicyName(),mpd.getPeriod());
							try{
								pInfo.setMinID(mpd.getId());
								if(p!=null && !p.isEmpty())
								{
									pInfo.setReqToDevTime((Long)p.get("reqSentTime"));
									pInfo.setReqProcessOffset((Long)p.get("totalOffset"),
											(Integer)p.get("reqSent"));
									pInfo.setRespFromDevTime((Long)p.get("respRecTime"));
								}
								pInfo.setThreadProcessID(mpd.getThreadProcessID());
							}
							catch(Exception ex1){
								ex1.printStackTrace();
							}
							info.addPollingInfo(pInfo);
						}
					}
					
					// A device previously marked unreachable stays so while the response time is
					// -1; the first response clears the mark and writes the device back.
					if(isNotReachable)
					{
						DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device not reachable for the device -> "+empObj.getName());
						if(p.getProperty("responseTime")!=null)
						{
							responseTime = Integer.parseInt(p.getProperty("responseTime"));
						}
						// Still unreachable: the poll is recorded as an error in the audit and the
						// device is returned without raising events or storing data.
						if((responseTime == -1))
						{
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device is still not reachable - so continue with the current status for the device -> "+empObj.getName());
							errMsg = "Device is still not reachable";
							if(pInfo!=null){
								pInfo.setIsError(true);
								try
								{
									PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo,
											System.currentTimeMillis(),System.currentTimeMillis(), Boolean.TRUE.booleanValue());
								}
								catch(Exception exTest)
								{
									exTest.printStackTrace();
								}
							}
							return empObj;
						}	    	
						// check and set the property regarding reachability of the device
						empObj.setUserProperty("DeviceReachable", "yes");
						
						// A reachable device of unknown type and category is written back; if it
						// has port 0 and the write succeeds, rediscovery starts on a separate
						// thread so its real type can be found.
						if(empObj.getType().equalsIgnoreCase("unknown") && empObj.getCategory().equalsIgnoreCase("unknown") && !isAgentDevice){
							if(empObj.getPortNumber() == 0){
								// Discovering the non pingable device again
								boolean checkFirst = true;
								try{
									if ( CoreTopoUtil.isScalabilityEnabled ) {
										CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
										checkFirst = coreTopoUtil.updateTopoUserProperty(oldObj, empObj , "DeviceReachable" );
									}else{
										checkFirst = tApi.updateObject(empObj);
									}
									if(checkFirst){
										DiscoveringNonPingableDevice discPingable = new DiscoveringNonPingableDevice(empObj);
										discPingable.start();
									}
								}catch(Exception ex){
									errMsg = "Exception while updating empObj for non pingable device before rediscovery."+ex.getMessage();
									OpManagerLogger.printLog(1,"Case 0:Exception while updating empObj for non pingable device before rediscovery."+ ex.getMessage());
									DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Case 0:Exception while updating empObj for non pingable device before rediscovery -> "+empObj.getName(), ex);
								}
							}
							else{
								try{
									if ( CoreTopoUtil.isScalabilityEnabled ) {
										CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
										coreTopoUtil.updateTopoUserProperty(oldObj, empObj , "DeviceReachable" );
									}else{
										tApi.updateObject(empObj);	
									}
								}catch(Exception ex){
									errMsg = "Exception while updating empObj for non pingable device."+ex.getMessage();
									OpManagerLogger.printLog(1,"Case 1:Exception while updating empObj for non pingable device."+ ex.getMessage());
									DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Case 1:Exception while updating empObj for non pingable device -> "+empObj.getName(), ex);
								}
							}
						}
						else
						{
							try{
								if ( CoreTopoUtil.isScalabilityEnabled ) {
									CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
									coreTopoUtil.updateTopoUserProperty(oldObj, empObj , "DeviceReachable" );
								}else{
									tApi.updateObject(empObj);
								}
							}catch(Exception ex){
								errMsg = "Updating due to change in type or category"+".Exception while updating empObj for non pingable device."+ex.getMessage();
								OpManagerLogger.printLog(1,"Case2:Updating due to change in type or category"+".Exception while updating empObj for non pingable device."+ ex.getMessage());
								DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Case2:Updating due to change in type or category"+".Exception while updating empObj for non pingable device -> "+empObj.getName(), ex);
							}
						}
						// end :: check and set the property regarding reachability of the device
					}
					
					// The severity property is required; a missing or non-numeric value throws and
					// skips everything after this point except the finally block.
					currentSeverity = Integer.parseInt(p.getProperty("severity"));
					if(p.getProperty("responseTime")!=null)
					{
						responseTime = Integer.parseInt(p.getProperty("responseTime"));
					}

					logger.log(Level.FINE,"DevicePoller Props "+p);

					// Ends a down period without an event: for example, with criticalPollCount 3,
					// a device whose debounce count is 3, whose stored status is not 1 and whose
					// state is not 2 gets debounce 0 and state 1 when this poll yields severity 0
					// or below, and its availability down time is closed now.
					if( currentSeverity <= 0 && (prevDebCount == DevicePollingConfigurations.criticalPollCount) && prevSeverity != 1 && prevState != 2)
					{
						try{
							long moId = empObj.getMoID();
							// In scalability mode the change is written with targeted state and
							// debounce queries built from the snapshot; otherwise the whole object
							// is updated through the topology API.
							if ( CoreTopoUtil.isScalabilityEnabled ) {
								OpManagerObject newObj = new OpManagerObject();
								if( oldObj != null ){
									newObj.setName(empObj.getName());
									newObj.setProperties(oldObj.getProperties());
								}
								newObj.setDebounceCount(0);
								newObj.setState(1);

								CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
								coreTopoUtil.updateStateByQuery(oldObj, newObj);
								coreTopoUtil.updateDebounceByQuery(oldObj, newObj);
								
							}else{
								empObj.setDebounceCount(0);
								empObj.setState(1);
								tApi.updateObject(empObj,true,false);
							}
							AvailabilityHandler.getInstance().endDownState(moId, System.currentTimeMillis());
						}catch(Exception exp){   
							exp.printStackTrace();
						}
					}

					// A non-negative severity means the poll reached a reportable level; -1 from
					// the debounce logic means no event this time.
					if(currentSeverity >= 0)
					{
						String source = empObj.getName();
						String entity = source + "_Poll";
						String category = empObj.getCategory();
						String errorMsg = null;
						String alarmCode = "";
						String depends = "";
						String eventType = "";
						depends = empObj.getDependent().trim();

						logger.log(Level.FINE,empObj.getName()+" is depends on "+depends);
						// For a non-up severity on a device with a dependent, the dependent is
						// polled first; if the dependency then fails, the device is returned
						// without an event, which stops a child from raising its own down alarm
						// while its dependent is down.
						if(currentSeverity < 5 && (depends != null && depends.length() > 0))
						{
							try{
								PolledData dependsObjPD = getPolledDataForDevice(depends);
								logger.log(Level.FINE,"Dependent device polleddata is "+dependsObjPD);
								if(dependsObjPD != null)
								{
									Vector dependsObjPDVec = new Vector<>();
									dependsObjPDVec.addElement(dependsObjPD);
									OpManagerObject dependsObj = collectDataAndGetUpdatedObject(dependsObjPDVec);
									boolean depCheck = false;
									if ( CoreTopoUtil.isScalabilityEnabled ) {
										Map dependentDeviceMap = DeviceTopoUtil.getInstance().getDeviceSPollProps( depends );
										depCheck = depChk.checkDependency(empObj,dependentDeviceMap,tApi,oldObj);
									}else{
										depCheck = depChk.checkDependency(empObj,dependsObj,tApi);
									}
									if(!depCheck)
									{
										if(isAgentDevice){
											AgentUtil.sendRequestToAgentDevice(empObj.getName());
										}
										if(pInfo!=null){
											pInfo.setIsError(true);
											try
											{
												PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo,
														System.currentTimeMillis(),System.currentTimeMillis(), Boolean.TRUE.booleanValue());
											}
											catch(Exception exTest)
											{
												exTest.printStackTrace();
											}
										}
										return empObj;
									}
								}
							}
							catch(Exception e)
							{
								DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Unable to Get Dependent Object for the device :: "+ empObj.getName(), e);
								System.err.println("Unable to Get Dependent Object");
								e.printStackTrace();
							}
						}

						// When the test reports an expired TTL, the down texts in cases 1 to 3 are
						// replaced by the TTL message.
						boolean ttlExpired = false;
						if( p.containsKey("ttlExpired") ) {
							ttlExpired = Boolean.valueOf ( p.getProperty("ttlExpired") );
						}
						// Severity 1 maps to DEVICE DOWN, 2 to THREE POLL, 3 to ONE POLL and 5 to
						// a clear whose code depends on the open alarm; any other value keeps
						// empty codes and a null message but still generates the event below.
						switch(currentSeverity)
						{
						case 1: 
							errorMsg = DevicePollingConfigurations.criticalMsg;
							if(ttlExpired) {
								errorMsg =  devDownMsgTTLExpired;
							}
							alarmCode = "DEVICE DOWN";
							eventType = "Device Down";
							// A device already in state 2 is not added to the down list again for
							// critical or trouble; ONE POLL adds it in every case.
							if ( prevState != 2 ) {
								DownDevices.getInstance().addDown(source);
							}
							break;

						case 2: 
							errorMsg = DevicePollingConfigurations.troubleMsg;
							if(ttlExpired) {
								errorMsg =  devDownMsgTTLExpired;
							}
							alarmCode = "THREE POLL";
							eventType = "THREE POLL";

							if ( prevState != 2 ) {
								DownDevices.getInstance().addDown(source);
							}
							break;

						case 3: 
							errorMsg = DevicePollingConfigurations.attentionMsg;
							if(ttlExpired) {
								errorMsg =  devDownMsgTTLExpired;
							}
							alarmCode = "ONE POLL";
							eventType = "ONE POLL";
							DownDevices.getInstance().addDown(source);
							break;

						// The clear alarm code is taken from the open "_Poll" alert. If that alert
						// has no ALARMCODE, no clear alarm code is set and the event is still
						// generated.
						case 5: 
							errorMsg = deviceUpMsg;
							DownDevices.getInstance().removeDown(source);
							Properties alertProps = new Properties();
							try
							{
								alertProps = EventMgr.getFaultMgr().getPropertiesOfAlert(empObj.getName()+"_Poll");
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							if(alertProps!=null)
							{
								if ("ONE POLL".equals(alertProps.getProperty("ALARMCODE"))) {
									alarmCode = "ONE-POLL-CLEAR";
									eventType = "ONE-POLL-CLEAR";
								}
								else if("THREE POLL".equals(alertProps.getProperty("ALARMCODE"))) {
									alarmCode = "THREE-POLL-CLEAR";
									eventType = "THREE-POLL-CLEAR";
								}
								else if ("DEVICE DOWN".equals(alertProps.getProperty("ALARMCODE"))) {
									alarmCode = "DEVICE-DOWN-CLEAR";
									eventType = "Device Up";
								}
							}
							break;

						}
						
						// For a wireless controller in an HA pair with mode 1, a change from up to
						// not clear or from down to clear moves the HA role; failures here are
						// printed and do not stop event generation.
						try {
						    boolean isWLCObject = WLCTopoUtil.getInstance().isWLCObj(empObj);
							if(isWLCObject){

								DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(empObj.getName());

								if(deviceCache != null && deviceCache.getIsHAPair() && deviceCache.getHAMode() == 1){
									if(prevState == 1 && currentSeverity != clearSeverity){
										 // WLC PRIMARY DOWN
										AvailabilityUtil.getInstance().handleHAStateChangeForWLC(deviceCache, 2);
									}
									else if(prevState == 2 && currentSeverity == clearSeverity){
										// WLC PRIMARY UP
										AvailabilityUtil.getInstance().handleHAStateChangeForWLC(deviceCache, 1);
									}
								}
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}

						// A non-clear event for a device in suppression is dropped; clear events
						// are always generated so that open alarms can close.
						if(currentSeverity != clearSeverity && SuppressAlarmDBUtil.isDeviceInSuppressionState(source) )
						{//Suppression handling		
			 	 		}
						else	//Suppression handling
						{
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated with errormsg -> "+errorMsg+" ,alarmcode -> "+alarmCode+" ,entity -> "+entity+" for the device -> "+empObj.getName());
							OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, ipAddress, eventType);
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated successfully for the device for the device -> "+empObj.getName());
						}
						
						// When the watchdog is enabled and a device listed in the failed-poll
						// cache comes back clear, a background action with type 11 is queued to
						// resume its polls.
						if(FailedPDUtil.isWatchDogEnabled()) {
   							try {
								if(currentSeverity == clearSeverity && FailedPDCacheHandler.isFailedMOsCacheContains(source)) {
									FailedPDUtil.getInstance().reactForBackgroundAction((new FailedPDBackgroundActions(source,11,FailedPDUtil.getResumePollPreference(),"_DeviceIsUp")));
									if(FailedPDConstants.isAdditionalLog) {
										FailedPDLogger.printAdditionalLog(1,"SPOLL :: Device UP BackgroundAction Initiated for :"+source);
									}
								}
							}catch(Exception e) {
								FailedPDLogger.printErr(1,"SPOLL :: Exception :: BackgroundAction for Polls ::"+e.getMessage(), e);
							}
						 }

					}
					else
					{
						// A negative severity keeps the previous status while the device is
						// mid-debounce (count above 0) and becomes clear otherwise; the resulting
						// value decides below whether category pollers run.
						if( prevDebCount > 0 )
						{
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Debounce count changed. But severity is not changed for the device :: "+ empObj.getName());
							currentSeverity = prevSeverity;
						}
						else
						{
							currentSeverity = clearSeverity;
						}
					}

					// Response time is stored only for non-agent polls that produced a reply; -1
					// means no reply and is not recorded as a sample.
					if((responseTime != -1) && !isAgentDevice)
					{	    	
						info.setValue(mpd, responseTime, "Device");
					}
					// Packet loss is optional; a non-numeric value is logged and the sample
					// skipped.
					String packetLoss = p.getProperty("packetLoss");
					if(packetLoss != null){
						try {
							info.setValue(mpd, Integer.parseInt(packetLoss), "Packet_Loss");
						} catch (NumberFormatException nfe) {
			    		  	DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception while calculating Packet Loss for the device :: "+ empObj.getName(), nfe);
			    			System.err.println("Exception while calculating Packet Loss for "+empObj.getName()+"  "+nfe.getMessage());
						}
					}

					/*
						 ***** Calling Category Pollers ****
					 */

					CategoryPollerRunnable cpoll = new CategoryPollerRunnable(empObj,mpd,pdata,currentSeverity,isAgentDevice,info);
					categoryPollerThread.execute(cpoll);

					// The save task gets errMsg by value; a failure logged there is separate from
					// the audit in this method's finally.
					SPollSaveData saveData = new SPollSaveData(info,pInfo,errMsg,isDataSaved,pdata);
					spollSaveThread.execute(saveData);
					DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"prevState -> "+prevState+",PrevStatus -> "+prevSeverity+",prevDebounceCount -> "+prevDebCount+",empObj -> "+empObj.getState()+", "+empObj.getDependent()+", "+empObj.getDebounceCount()+" is returned at the end of the block for the device :: "+empObj.getName());
					return empObj;
				}
				else
				{
					// Agent devices are asked to report again unless the state is 3; the poll is
					// audited as an error and the device returned unchanged.
					DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Dependency not allowing to poll for the device :: "+ empObj.getName());
					errMsg = "Dependency not allowing to poll";
					if( prevState != 3 && isAgentDevice){
						AgentUtil.sendRequestToAgentDevice(empObj.getName());
					}
					if(pInfo!=null){
						pInfo.setIsError(true);
						try
						{
							PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo,
									System.currentTimeMillis(),System.currentTimeMillis(), Boolean.TRUE.booleanValue());
						}
						catch(Exception exTest)
						{
							exTest.printStackTrace();
						}
					}
					return empObj;
				}
			}
			else{
				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device is in unmanaged state. Stopping polling for the device - "+empObj.getName()+", state - "+prevState);
				return null;
			}
		}
		finally{
			// Removes the device's configuration entry for non-SNMP polls only, because the SNMP
			// path still needs it in processData; the failure audit runs for every exit that set
			// an error message.
			boolean useSNMP = empObj == null || statusPollDAO.useSNMP(empObj);
			if(!useSNMP){
				pollConfigMap.remove(empObj.getName());
			}
			if(!isDataSaved && errMsg != null)
			{
				audit.logFailure(pdata ,errMsg);
			}
		}
    }
        
    /**
     * Looks up the alert, resolves its source device and, for the three poll alarm codes, moves
     * state 2 back to 1 and resets the debounce count so the next poll starts counting again.
     * Every category poller for the device's category is then told about the clear or delete; any
     * exception is printed and ends the call.
     */
    public void handleAlarmClearDelete(String entity)
    {
        try
        {
			Alert alert = EventMgr.getFaultMgr().getAlert(entity);
			String source=alert.getSource();
			Object opmObject= tApi.getByName(source);
			// Sources that are not OpManagerObject devices, including unknown names, are ignored.
			if(!( opmObject instanceof OpManagerObject ) ) {
				return;
			}	
			OpManagerObject opmObj = (OpManagerObject)tApi.getByName(alert.getSource());
			PolledData pdata = getPolledDataForDevice(alert.getSource());
			if(opmObj == null) {
				return;
			}

			Properties alertProps = alert.getProperties();
			String alarmCode = alertProps.getProperty("ALARMCODE");
			if(alarmCode ==  null){
			    alarmCode = "";
			}
			// A missing ALARMCODE is treated as empty so the comparisons cannot fail on null.
			if (alarmCode.equals("ONE POLL") || alarmCode.equals("THREE POLL") || alarmCode.equals("DEVICE DOWN") )
			 {	
			    int state = opmObj.getState();
					if( state == 2 )
					{
					opmObj.setState(1);
					}
				opmObj.setDebounceCount(0);
				tApi.updateObject(opmObj, false, false);
			}

			List pollers = cateHandler.getPollers(opmObj.getCategory());
			Iterator it = pollers.iterator();
			while(it.hasNext())
			{
			    CategoryPoller poller = (CategoryPoller)it.next();
			    poller.handleAlarmClearOrDelete(opmObj, alert, pdata);
			}
	    }
	    catch( Exception e )
	    {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes an HA pair member's up/down state after one of its alerts changes severity; unchanged
     * severity returns early. Severity 5 or -1 gives state 1, anything else 2, so for example a
     * change from 5 to 1 on an entity containing "_PrimaryServer" stores PRIMARYSTATE 2 for the
     * row whose PRIMARYMOID is the source's MO id.
     */
    public void handleAlarmClearDeleteForHADevices(Alert alertTemp) {
 
        try {

            Properties alertProps = alertTemp.getProperties();
            int severity = Integer.parseInt(alertProps.getProperty("severity"));
            
            int prevSeverity = Integer.parseInt(alertProps.getProperty("previousSeverity"));
            if(prevSeverity == severity){
                return;
            }

            int state = 1;
            if (severity != 5 && severity != -1) {
                state = 2;				
            }
          
            String source = alertTemp.getSource();
            // Sources without an MO id, or without a HAMonitoringDetails row, are left untouched.
            Long moid = MODBUtil.getInstance().getMoID(source);
            if(moid != null){
                
                SelectQuery sq = new SelectQueryImpl(new Table("HAMonitoringDetails") );
                sq.addSelectColumn( new Column("HAMonitoringDetails", "*") );
                sq.setCriteria( new Criteria( new Column("HAMonitoringDetails","PRIMARYMOID") , moid, QueryConstants.EQUAL));
                DataObject dataObj = DataAccess.get(sq);
                if (!dataObj.isEmpty()) {
                    Row row = dataObj.getRow("HAMonitoringDetails");
                    // Checking priamry or secondary.
                    if (alertProps.getProperty("entity").contains("_PrimaryServer")) {
                        row.set("PRIMARYSTATE", state);
                    } else {
                        row.set("SECONDARYSTATE", state);
                    }
                    // updating HAMonitoringDetails table
                    dataObj.updateRow(row);
                    // The database is updated before the device cache so the cache is refreshed
                    // from the row just stored.
                    DataAccess.update(dataObj);
                    
                    //updating devicecache
                    DeviceCacheHandler.getInstance().updateHADeviceDetails(source, dataObj);
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the tab-separated key of the device's status poll and fetches it from PollAPI;
     * returns null when the lookup throws.
     */
    private PolledData getPolledDataForDevice(String agent) {
	try {
	    String pdKey = "stat\t" + agent + "\t2.2.1.16";

	    PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
	    return pollAPI.getPolledData(pdKey);
	} catch (Exception e) {
	    	e.printStackTrace();
	}
	return null;
    }
    
    public List getPollers(String category)
    {
	return cateHandler.getPollers(category);
    }
    /**
     * Clearing edc makes getInstance build a new collector next time; the thread pools are not
     * touched here.
     */
    public void releaseResources() {
    try {
        edc = null;
        tApi = null;
        eApi = null;
        if(cateHandler != null) {
            cateHandler.releaseResources();
        }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Runs the category pollers for one poll as a pooled task; extending Thread only supplies run,
   * as it is submitted to an executor, not started.
   */
  class CategoryPollerRunnable extends Thread {
	  
	  OpManagerObject empObj;
	  boolean isAgentDevice=Boolean.FALSE;
	  int currentSeverity;
	  MultiplePolledData mpd;
	  PolledData pdata;
	  CollectedInfo info;
	  private CategoryPollerRunnable( OpManagerObject empObj , MultiplePolledData mpd , PolledData pdata , int currentSeverity, boolean isAgentDevice , CollectedInfo info ) {
		  this.empObj = empObj;
		  this.pdata = pdata;
		  this.mpd = mpd;
		  this.info = info;
		  this.isAgentDevice = isAgentDevice;
		  this.currentSeverity = currentSeverity;
	  }
	  public void run() 
	  {
		  try {
			  // Renames the pool thread it runs on, so the name persists for later tasks on that
			  // thread.
			  Thread.currentThread().setName("CATEGOTY_POLLER");
			  long t2 = 0;
			  // Pollers are chosen by the parent of the device's category, and none run in the
			  // lite edition or for agent devices.
			  List pollers = cateHandler.getPollers(
		                        cateHandler.getParentCategory(empObj.getCategory()));
			  if (!NmsUtil.isOPMLiteEdition && !isAgentDevice){ 
				  Iterator it = pollers.iterator();
				  while(it.hasNext()) 
				  {
					   CategoryPoller poller = (CategoryPoller) it.next();
					   // Each poller runs only when the device's severity is clear and it is
					   // managed, so down devices get no performance data.
					   if(currentSeverity == clearSeverity && empObj.getManaged())
					   {
						   Vector evtVect=poller.poll(empObj, pdata, info,mpd);
						   logger.log(Level.FINE,"evtVect "+evtVect);
					   }
				   }
				  t2 = System.currentTimeMillis();
			  }
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
	  }
  }
  
  /**
   * Stores one poll's CollectedInfo on the save pool and audits the failure message when nothing
   * was stored.
   */
  class SPollSaveData extends Thread
  {
	  PolledData pdata;
	  CollectedInfo info;
	  PollingInfo pInfo;
	  String errMsg;
	  boolean isDataSaved;
	  private SPollSaveData(CollectedInfo info, PollingInfo pinfo, String errMsg , boolean isDataSaved , PolledData pdata)
	  {
		  this.info=info;
		  this.pInfo=pinfo;
		  this.errMsg=errMsg;
		  this.isDataSaved=isDataSaved;
		  this.pdata = pdata;
	  }

	  public void run()
	  {
		  try
		  {
			  Thread.currentThread().setName("SPOLL_SAVE_DATA");
			  // Nothing is stored when no values were collected.
			  if(info.getKeys() != null)
			  {
				  info.setStoreTime(System.currentTimeMillis());
				  // Two store styles are used depending on PollMgr.isSPOLL: the constructor form,
				  // or an explicit setColinfo followed by storeData.
				  if(!PollMgr.isSPOLL)
				  {
					  StoreData storeSPOLLData = new StoreData(info);
				  }
				  else
				  {
					  StoreData storeSPOLLData = new StoreData();
					  storeSPOLLData.setColinfo(info);
					  storeSPOLLData.storeData();
				  }
				  isDataSaved = true;
			  }
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  finally
		  {
			  // Runs even after a storing exception, so an error recorded for the poll is audited
			  // whenever the data was not stored.
			  if(!isDataSaved && errMsg != null)
			  {
				  audit.logFailure(pdata ,errMsg);
			  }
		  }
	  }
  }
   
   
   /**
    * Rediscovers a device that became reachable on a separate thread, using every stored
    * credential, then reinstates its category, inventory and status poll.
    */
   class DiscoveringNonPingableDevice extends Thread {
    	
    	OpManagerObject obj = null;
    	private TopoAPI topoAPI = null;
    	public DiscoveringNonPingableDevice( OpManagerObject empObj ) {
    		obj = empObj;
    		if(topoAPI == null){
        		topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        	}
    	}
    	
    	public void run() {
    		
    		try{
    			topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    		}catch(Exception ex){
        		OpManagerLogger.printLog(1,"Error while deleting non pingable device."+ ex.getMessage());
    		}
    		try {
    			FillCredentialDetails fillCredDetails = new FillCredentialDetails();
    			String[] allCredentials = fillCredDetails.getAllCredentials();
    			// refreshObject needs the TopoDB implementation; a true result triggers the
    			// post-refresh steps with the groups read after the refresh.
    			boolean reDiscoverResult = ((TopoDB)topoAPI).refreshObject(obj, allCredentials);
                if(reDiscoverResult ){
                    String [] groups = obj.getGroupNames(); 
                    doPostRefresh ( obj , topoAPI  , obj.getName() , groups );
                }
			} catch (Exception ex) {
				// On failure the reachability mark is removed and saved, so the device is no
				// longer treated as unreachable on the next poll.
				OpManagerLogger.printLog(1,"Exception while rediscovering the non pingable device."+ ex.getMessage());
				obj.removeUserProperty("DeviceReachable");
				try	{
					topoAPI.updateObject(obj);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
    	}
    	/**
    	 * Waits for the refreshed object to become visible by name, polling every 100 ms for up to
    	 * 2000 ms, and gives up quietly if it does not appear. It then adds the device's symbols
    	 * to business views for its new category and, when the properties captured before lookup
    	 * equal the refreshed ones, runs inventory collection.
    	 */
    	private void doPostRefresh ( OpManagerObject obj , TopoAPI api , String nameOfTheMO , String [] groups) {
    		Properties p1 = obj.getProperties();
    		long startTime = System.currentTimeMillis();
    		String objName = obj.getName();
    		OpManagerObject opmObj = null;
    		try {
    			opmObj = (OpManagerObject)api.getByName(objName);
    			while(opmObj == null && (System.currentTimeMillis()-startTime < 2000)) {
    				try {
    					Thread.sleep(100);
    				}catch(Exception et){
    					et.printStackTrace();
    				}
    				opmObj = (OpManagerObject)api.getByName(objName);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    			return;
    		}
    		if(opmObj == null)
    			return;
    		String newCategory = opmObj.getCategory();
            BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(nameOfTheMO, groups, newCategory);
    		Properties p2 = opmObj.getProperties();
    		if(p1.equals(p2)){
    			InventoryCollection.getInstance().performInventoryCollection(opmObj);
    		}
    		PollAPI pApi = (PollAPI)NmsUtil.getAPI("PollAPI");
    		if(pApi == null)
    			return;
    		try {
    			Vector pds = pApi.getPollsForAgent(objName);
    			// When the device has exactly one poll and it is its status poll, that poll is
    			// removed and the full set of polls for the device is added again from the
    			// refreshed object.
    			if(pds.size() == 1) {
    				String pdName = (String)pds.elementAt(0);
    				if(pdName.startsWith("stat")&&(pdName.endsWith("2.2.1.16")))
    				{
    					pApi.removePoll(pApi.getPolledData(pdName), false);
    					pApi.addPolledDataForMO(opmObj );
    				}		     
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}			
    	}
    }
    
	/**
	 * Builds fixed ping results with the given address for simulation mode: up (severity 5), 1 ms
	 * response time, 0 packet loss and a textual ping transcript.
	 */
	public Properties setPingProps(String ipAddress) 
	{
      
		Properties pingProps = new Properties ();
		try{
			  String pingCmd= "Pinging "+ipAddress+" with 32 bytes of data:\n";

			  String pingreply = "Reply from "+ipAddress+": bytes=32 time=1ms TTL=128\n";

			  StringBuilder sb= new StringBuilder();
			  sb.append(pingCmd);
			  sb.append(pingreply);
			  sb.append(pingreply);
			  sb.append(pingreply);
			  sb.append("\n");
			  sb.append("Ping statistics for "+ipAddress+":\n");
			  sb.append("Packets: Sent = 4, Received = 4, Lost = 0 (0% loss),\n");
			  sb.append("Approximate round trip times in milli-seconds:\n");
			  sb.append("Minimum = 0ms, Maximum = 1ms, Average = 0ms");
			  
		
			  pingProps.put("output", sb.toString());
			  pingProps.put("packetLoss","0");
			  pingProps.put("severity","5");
			  pingProps.put("responseTime","1");
		
		}
		catch(Exception excep){
			excep.printStackTrace();
		}
		return pingProps;
	}
	
	/**
	 * Asynchronous SNMP status poll for one device. The constructor sends the request; the
	 * response handler stores the result and schedules this object on the save scheduler, whose
	 * run turns the response into properties, optionally polls an HA secondary, and calls
	 * processData to raise events and store data as the ping path does.
	 */
	private class SNMPSpollDataCollector extends AbstractOpmSnmpRespHandler implements Runnable
	{		    	
		final OpManagerObject opmObject;
		final OpManagerObject oldObj;
		final TopoAPI topoApi;
		final PolledData pd;
		long requestStartTime = 0;
		long responseTime =0;
	    long startReqTime=0;
		ResultEvent evt = null;
		PollingInfo pInfo = null;
		boolean isDataSaved_SNMP =false;
	    String errMsg_SNMP=null;
		String upValues;
		boolean isWLCAP = false;
		    	
		private SNMPSpollDataCollector(OpManagerObject opmObject, TopoAPI topoApi,PolledData pd,OpManagerObject oldObj)
		{
			this.opmObject = opmObject;   
			this.oldObj = oldObj;
			this.topoApi = topoApi;
			this.pd = pd;
			// Statistics tracking is set up only when the polled data has it enabled, and the
			// policy name gets a "-SNMP" suffix.
			if(pInfo == null && pd.isStatsEnabled())
			{
				pInfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(),
								pd.getAgent(), pd.getPolicyName()+"-SNMP", pd.getPeriod());
				pInfo.setThreadProcessID(pd.getThreadProcessID());
				pInfo.setMinID(pd.getId());  
			}

		// Wireless access points are polled with their template's status OID and instance suffix,
		// and the template's up values are kept so parseSNMPStatus can judge the reply.
		WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(opmObject);
		if(apDetails != null){
		    isWLCAP = true;
		    String templateName = opmObject.getUserProperty("APTEMPLATE");
		    String macIndecimal = apDetails.getMacInDecimal();
		    WLCOIDProps statusPollOId = (WLCOIDProps) WLCOIDCacheUtils.getInstance().getStatusPollOID(templateName).getOidProps().get(0);
		    upValues = statusPollOId.getUpValues();
		    
		    // The OID is the template's base with the AP's MAC in decimal appended as the
		    // instance.
		    String oid = statusPollOId.getOID()+macIndecimal;
		    SnmpOID[] oidsList = new SnmpOID[] {
						    new SnmpOID(oid)
						};
		    send(oidsList);
		    OpManagerLogger.printLog(4,"WLC Access Point Status polled using SNMP for "+opmObject.getName());
		    return;
		}
		send(OIDS_LIST);
	    }
		    		
	    	/**
	    	 * Borrows a request server from the shared pool, configures it and sends the get. A
	    	 * successful send registers this object under the request id so the response reaches
	    	 * processResponse; the server goes back to the pool in every case.
	    	 */
	    	private void send(SnmpOID[] oidsList) {
			SnmpRequestServer requestSvr = null;
			int reqID = -1;
			try
			{
			    requestSvr = reqSvr.get();
			    requestSvr.setSnmpOIDList(oidsList);
			    if ( CoreTopoUtil.isScalabilityEnabled ) {
                    fillDetails(requestSvr,true);
                }else{
                    fillDetails(requestSvr);
                }
			    requestStartTime = System.currentTimeMillis();
			    reqID = requestSvr.sendGetRequestList();
			    // Processes the poll immediately as a failed response, with result false, on the
			    // calling thread.
			    if (reqID==-1 ) {  /** Request cannot be sent ***/
			    	Properties respProp = new Properties();
				    respProp.put("result", false);
				    processData(respProp);
				    OpManagerLogger.printLog(3, "SNMPSpollDataCollector:send:: reqID is -1  for the device :: "+opmObject.getDisplayName());
			    }
			    else
			    {
			        reqSvr.put(reqID,SNMPSpollDataCollector.this);
			    }
			} catch(Exception x) {
			    	x.printStackTrace();   		
		
			}finally{
			    if(requestSvr!=null){
			    	reqSvr.returnRequestServer(requestSvr);
			    }
			}
	    	}
	    	
		/**
		 * Configures SNMPv3 from the node: user as principal, empty context name when none, and
		 * the context engine ID only when it is non-empty.
		 */
		public void setVersionThree ( SnmpRequestServer requestSvr,SnmpNode snmpNode) {
			try {
			    requestSvr.setSnmpVersion(3);
			    requestSvr.setPrincipal(snmpNode.getUserName());
			    String contextName = snmpNode.getContextName();
			    requestSvr.setContextName((contextName==null)?"":contextName);
			    String contextEngineID = snmpNode.getUserProperty("contextEngineID");
			    if((contextEngineID!=null)&&(!(contextEngineID.equals(""))))
				requestSvr.setContextID(contextEngineID);	
			    
			} catch (Exception e) {
			    e.printStackTrace();
			}
	    	}
	    	
		/**
		 * Same v3 setup as the node variant, reading UserName, ContextName and contextEngineID
		 * from a property map.
		 */
		public void setVersionThree ( SnmpRequestServer requestSvr , Map snmpProps ) {
			try {
			    requestSvr.setSnmpVersion(3);
			    requestSvr.setPrincipal((String)snmpProps.get("UserName"));
			    String contextName = (String)snmpProps.get("ContextName");
			    requestSvr.setContextName((contextName==null)?"":contextName);
			    String contextEngineID = (String)snmpProps.get("contextEngineID");
			    if((contextEngineID!=null)&&(!(contextEngineID.equals(""))))
				requestSvr.setContextID(contextEngineID);	
			    
			} catch (Exception e) {
			    e.printStackTrace();
			}
	    	}
	    	
	    	
	    	/**
	    	 * Targets the reporting server when one is set, using its SNMP settings and its poll
	    	 * address (the AP variant for access points); otherwise targets the agent with the
	    	 * device's own settings. If resolving the reporting server throws, the device's
	    	 * settings are used and the target host is left unset.
	    	 */
	    	private void fillDetails(SnmpRequestServer requestSvr) {
			SnmpNode snmpNode = opmObject;
			String reportServer = pd.getReportingServer();

			if(reportServer != null && !reportServer.trim().isEmpty()) {
					try {
					    TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
					    OpManagerObject opmobj = (OpManagerObject) topoapi.getByName(reportServer);
					    snmpNode = opmobj;
						if(isWLCAP)
						    requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(reportServer, true));
						else
						    requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(reportServer));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
				{
					requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(pd.getAgent()));
				}
				requestSvr.setTimeout(snmpNode.getSnmpTimeout());
				requestSvr.setRetries(snmpNode.getSnmpRetries());
				requestSvr.setTargetPort(snmpNode.getSnmpport());
				requestSvr.setCommunity(snmpNode.getCommunity());
				requestSvr.setSendTimeoutEvents(true);
				// Version strings map to the library's version codes: "v3" uses the v3 setup, "v2"
				// sets 1, and any other value sets 0.
				if ( snmpNode.getVersion().equalsIgnoreCase("v3")) 
				{
	                setVersionThree(requestSvr,snmpNode);
					
	            } else if ( snmpNode.getVersion().equalsIgnoreCase("v2")) 
				{
					requestSvr.setSnmpVersion(1);
				} 
				else 
				{
					requestSvr.setSnmpVersion(0);
				}
	    	}
	    	
	    	/**
	    	 * Scalability-mode variant that reads timeout, retries, port, community and version
	    	 * from the cached topology properties of the agent instead of the device object; any
	    	 * exception is printed and the server is left partly configured.
	    	 */
	    	private void fillDetails(SnmpRequestServer requestSvr , boolean getUsingCache) {
				try {
				    SnmpNode snmpNode = opmObject;
				    String reportServer = pd.getReportingServer();
				    Map topoProps =  DeviceTopoUtil.getInstance().getTopoProps( pd.getAgent() );
					if(reportServer != null && !reportServer.trim().isEmpty()) {
						try {
						    if(isWLCAP)
							requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(reportServer, true));
						    else
							requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(reportServer));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
					{
						requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(pd.getAgent()));
					}
					requestSvr.setTimeout((Integer)topoProps.get("SnmpTimeOut"));
					requestSvr.setRetries((Integer)topoProps.get("SmmpRetries"));
					requestSvr.setTargetPort((Integer)topoProps.get("SnmpPort"));
					requestSvr.setCommunity((String)topoProps.get("Community"));
					requestSvr.setSendTimeoutEvents(true);
					String version =  (String)topoProps.get("Version");
					if ( version.equalsIgnoreCase("v3")) 
					{
		                // The v3 credentials still come from the device object, not the cached
		                // map.
		                setVersionThree(requestSvr,snmpNode);
						
		            } else if ( version.equalsIgnoreCase("v2")) 
					{
						requestSvr.setSnmpVersion(1);
					} 
					else 
					{
						requestSvr.setSnmpVersion(0);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
	    	}
	   
	   	public void pdVectorCleanUp() {
	   	}
		   	
	   	/**
	   	 * Runs on the response thread: it records the event and elapsed time, then hands the work
	   	 * to the scheduler so the response thread is not held by database and event work.
	   	 */
	   	public void processResponse(ResultEvent evt) {
	   		this.evt = evt;
	   		responseTime = System.currentTimeMillis() - requestStartTime;
	   		if(pInfo!=null){   			   			
   				pInfo.setReqProcessOffset(requestStartTime, System.currentTimeMillis(),Boolean.TRUE.booleanValue());
   		    }
	   			scheduler.scheduleNow(SNMPSpollDataCollector.this);
	   	}
	   	  		    	
	   	/**
	   	 * Converts the SNMP result into severity and responseTime properties while updating the
	   	 * device's debounce count and state. Severity stays -1, meaning no event, unless a down
	   	 * threshold is newly reached or a down device comes back; changed values are persisted.
	   	 */
	   	private Properties updateDeviceStatus(Properties prop){
	   		try{
	   			Properties retProps = new Properties();
	   			int severity = -1;
	   			int t = -1 ; 
	   			OpManagerObject empObj = null;
	   			empObj = opmObject;
	   			OpManagerObject oldObj = new OpManagerObject();
	   			oldObj.setName(opmObject.getName());
	   			oldObj.setProperties(opmObject.getProperties());
	   			String objName = empObj.getName();
	   			int port = empObj.getPortNumber();
	   			int prevStatus = empObj.getStatus();
	   			int prevState = empObj.getState();
	   			int prevDebCount = empObj.getDebounceCount();
	   			int debounceCount = -1;
	   			boolean connected = Boolean.parseBoolean(prop.getProperty("result"));
	   			DevicePollingConfigurations devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());
	   			// No reply: a count of -1 is first reset through DevicePoller, then the debounce
	   			// check advances the count and gives a candidate severity; the response time is
	   			// reported as -1.
	   			if ( !connected ) {
	   				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"SNMP device Not Reachable -> "+empObj.getName());
	   				int debCountBeforeUpdate = prevDebCount;
	   				if( prevDebCount == -1){
	   					devPoll.updateDeviceStatus(empObj,devicePoll);
	   					debCountBeforeUpdate = empObj.getDebounceCount();
	   				}
	   				severity = dchk.checkDebounce(empObj,false,devicePoll); 
	   				retProps.setProperty("severity", String.valueOf(severity) );
	   				debounceCount = empObj.getDebounceCount();
	   				// Example with thresholds 1, 2 and 3: a count moving from 1 to 2 keeps the
	   				// trouble severity, while a move from 3 to 4 or from 4 to 5 gives -1, because
	   				// 4 and 5 match no threshold and a previous count of 3 or more is already at
	   				// critical.
	   				if((debounceCount != DevicePollingConfigurations.attentionPollCount &&
	   						debounceCount != DevicePollingConfigurations.troublePollCount && 
	   						debounceCount != DevicePollingConfigurations.criticalPollCount ) ||
	    				(prevDebCount == -1 && debCountBeforeUpdate >= DevicePollingConfigurations.criticalPollCount ) || 
	    				( prevDebCount >= DevicePollingConfigurations.criticalPollCount ))
	   				{
	    				severity = -1;/** Dont generate alarm unless a poll threshold is newly reached ***/
	    			}
	   				// State 2 is set when an alarm will be raised or when the count had been reset
	   				// from -1.
	   				if(severity != -1 || prevDebCount == -1  ){
	   					empObj.setState(2);
	   				}
	   				retProps.setProperty("responseTime", String.valueOf(t));
	   			}
	   			else { // SNMP response received
	    			retProps.setProperty("responseTime", prop.getProperty("responseTime"));
	    			if ((empObj.getState()!= 1 && empObj.getDebounceCount() > 0)) {
	    				OpManagerLogger.printLog(4,">>>> Not in clear severity "+empObj.getName());
	    				severity = clearSeverity;
	    				if( empObj.getStatus() == criticalSeverity){
	    					devPoll.updateIpAddress(empObj);
	    				}
	    			}
	    			// A count of -1 is reset through DevicePoller and the device is removed from
	    			// the dependents-unavailable list; a clear event follows only if the stored
	    			// status was not already clear.
	    			if (empObj.getDebounceCount()==-1) {
	    				devPoll.updateDeviceStatus(empObj,devicePoll);
	    				DownDevices.getInstance().removeDependentUnavailable(empObj.getName());
	    				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"clearing status since parent is up for the SNMP device -> "+empObj.getName());
	    				if(empObj.getStatus() != clearSeverity){
	    					severity = clearSeverity;
	    				}
	    			}
	    			// After any reply the count is 0 and the state 1.
	    			empObj.setDebounceCount(0);
	    			retProps.setProperty("severity", String.valueOf(clearSeverity));
	    			empObj.setState(1);
	    		}
	    		// Nothing is written when status, debounce count and state are all unchanged.
	    		if( empObj.getStatus() != prevStatus || empObj.getDebounceCount() != prevDebCount || empObj.getState () != prevState ){
	    			OpManagerObject newOpmObj = new OpManagerObject();
	    			try {
	    				if ( CoreTopoUtil.isScalabilityEnabled ) {
	    					if( oldObj != null ){
	    						Properties props = oldObj.getProperties();
			    				newOpmObj.setName(empObj.getName());
			    				newOpmObj.setProperties(props);
		    				}
	    				}else{
	    					// Outside scalability mode the device is checked out from the topology
	    					// store; the unmanaged branch unlocks it explicitly.
	    					newOpmObj = (OpManagerObject)DeviceTopoUtil.getInstance().checkOutDeviceObject(empObj.getName());
	    				}
	    			}
	    			catch( Exception e )
	    			{
	    				e.printStackTrace();
	    			}
	    			try {
	    				if (newOpmObj == null ) {
	    					severity = -1;
	    				}
	    				else {
	    					UpdateTopoTable updateObj = new UpdateTopoTable();
	    					if ( CoreTopoUtil.isScalabilityEnabled ) {
	    						
	    						Properties props = DeviceTopoUtil.getInstance().getMOProps( empObj.getName() );
	    						// The debounce count is persisted when the device is clear or not
	    						// in suppression, while the state is always persisted; unmanaged
	    						// devices are not updated.
	    						if( props != null && (Boolean) props.get("Managed") ) {
				    				if ( empObj.getStatus() == clearSeverity ) {
			    						newOpmObj.setDebounceCount(empObj.getDebounceCount());
			    						updateObj.setProperty("OpManagerObject.DEBOUNCECOUNT#@DT@#int", empObj.getDebounceCount() );
				    				}
				    				else if (!SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName()))
				    				{
				    					newOpmObj.setDebounceCount(empObj.getDebounceCount());
				    					updateObj.setProperty("OpManagerObject.DEBOUNCECOUNT#@DT@#int", empObj.getDebounceCount() );
				    				}
	    							newOpmObj.setState(empObj.getState());
				    				updateObj.setProperty("ManagedObject.STATE#@DT@#int", empObj.getState() );
				    				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"newOpmObj for the SNMP device -> "+newOpmObj.getName()+" with status -> "+newOpmObj.getStatus()+", state -> "+newOpmObj.getState()+", debouncecount -> "+newOpmObj.getDebounceCount());
				    				CoreTopoUtil.getInstance().updateObject(newOpmObj, updateObj, oldObj);
				    			}
	    					}else{
	    						if( newOpmObj.getManaged() ){
				    				if ( empObj.getStatus() == clearSeverity ) {
			    						newOpmObj.setDebounceCount(empObj.getDebounceCount());
			    						updateObj.setProperty("OpManagerObject.DEBOUNCECOUNT#@DT@#int", empObj.getDebounceCount() );
				    				}
				    				else if (!SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName()))
				    				{
				    					newOpmObj.setDebounceCount(empObj.getDebounceCount());
				    					updateObj.setProperty("OpManagerObject.DEBOUNCECOUNT#@DT@#int", empObj.getDebounceCount() );
				    				}
	    							newOpmObj.setState(empObj.getState());
				    				updateObj.setProperty("ManagedObject.STATE#@DT@#int", empObj.getState() );
				    				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"newOpmObj for the SNMP device -> "+newOpmObj.getName()+" with status -> "+newOpmObj.getStatus()+", state -> "+newOpmObj.getState()+", debouncecount -> "+newOpmObj.getDebounceCount());
				    				CoreTopoUtil.getInstance().updateObject(newOpmObj, updateObj, oldObj);
				    			}
	    						else{
					    			DBServer.topodb.unlock(newOpmObj) ; 
					    			severity = -1;
					    		}
		    					// The checked-out properties, minus the name, are copied back into
		    					// the device so this collector's later reads see the stored
		    					// values.
		    					Properties currentProps = newOpmObj.getProperties();
								currentProps.remove("name");
								empObj.setProperties(currentProps);
	    					}
		    			}
	    			}
	    			catch( Exception ex )
	    			{
	    				ex.printStackTrace();
	    			}
	    		}
	    		// The severity computed above replaces the clear value set for replies, so an
	    		// already-up device that answers yields -1 and no event.
	    		retProps.setProperty("severity", String.valueOf(severity));
	    		return retProps;
	   		}
	   		catch(Exception x)
	   		{
	   			x.printStackTrace();
	   			return prop;
	    	}
	  	}
	    	  		    	
	   	/**
	   	 * A non-empty value that is not the text "NULL" is ACTIVE unless upValues is set and lacks
	   	 * it wrapped in commas: with upValues ",1,2,", the reply "2" matches ",2," and is ACTIVE,
	   	 * while "3" is DOWN. An empty value is DOWN only for v2 or v3 with a non-zero error index.
	   	 */
	   	public Properties parseSNMPStatus(SnmpVarBind bind,String snmpVersion) {

			SnmpVar var = bind.getVariable();
			String snmpResponse = var.toString();
			Properties returnProps = new Properties();
			if(snmpResponse != null && !snmpResponse.equals("NULL") && !snmpResponse.equals("")){
				if(upValues != null && !(upValues.contains(","+snmpResponse+","))){
				    returnProps.setProperty("STATUS", "DOWN");
				    returnProps.setProperty("ERROR", "SNMP Response : "+snmpResponse);
				    OpManagerLogger.printLog(1 ,"SNMPSpollDataCollector :: Status Poll parsed using upValues ["+upValues+"] for agent : "+pd.getAgent()+", Returned : "+returnProps);
				}
				else
				    returnProps.setProperty("STATUS", "ACTIVE");
			} else{ 
				if((snmpVersion.startsWith("v2") || snmpVersion.startsWith("v3"))){
					if((bind.getErrindex() != 0) || (bind.getErrindex() == 129)){
						returnProps.setProperty("STATUS", "DOWN");
						returnProps.setProperty("ERROR", "Error Index : "+bind.getErrindex());
						OpManagerLogger.printLog(4 ,"SNMPSpollDataCollector :: Status Poll parsed for agent : "+pd.getAgent()+", Error Index : "+bind.getErrindex()+", Error String : "+evt.getErrorString());
					}
				}
			}
			return returnProps;
	    	}		  
	    	  		    	
	   	/**
	   	 * Returns null when no response event was stored; otherwise properties with result true
	   	 * plus a response time, or result false when any error message was collected.
	   	 */
	   	public Properties getProps(ResultEvent evt,PolledData pd, long responseTime) {
	   		Properties respProp = new Properties();
			String errorMsg = null; 
			try
			{
				if(evt == null)
				   	return null;

				// A failed event, such as a timeout, is reported as unreachable with the library's
				// error text.
				if (!evt.isSuccess())
				{
					errorMsg = evt.getErrorString(); 
					OpManagerLogger.printLog(4, "SNMPSpollDataCollector ::" +
					" ResultEvent failure: Could not get proper response from "+pd.getAgent()+" "+
					evt.getErrorString());
					respProp = setProps(errorMsg,responseTime);
					return respProp;
				}

				SnmpPDU pdu = (SnmpPDU) evt.getResponse();
				if ((pdu != null) )
				{
					if(pdu.getErrstat()==0)
					{
						Vector varbinds = pdu.getVariableBindings();
						if (varbinds != null){					
							try
							{
								String type = pd.getSnmpVersion();
								Enumeration e = varbinds.elements();
								
								// Each binding overwrites errorMsg, so the last non-null binding
								// decides; an ACTIVE binding sets it to null.
								while (e.hasMoreElements())
								{
									SnmpVarBind bind = (SnmpVarBind)e.nextElement();
									SnmpVar var = bind.getVariable();
									if(var == null)
										continue;
									Properties snmpStatusProps = parseSNMPStatus(bind,type);
									errorMsg = snmpStatusProps.getProperty("ERROR");

								}				

							}//end of try block
							catch(Exception ex)
							{
								errorMsg = ex.getMessage();
								ex.printStackTrace();
								OpManagerLogger.printLog(3, "SNMPSpollDataCollector " +
								"Exception while obtaining doing SNMP status poll for the agent "+pd.getAgent()+""+ex.getMessage());
							}
						}//end of if
						else
						{
							errorMsg = pdu.getError();
							OpManagerLogger.printLog(4, "SNMPSpollDataCollector:" +
								"Varbinds null while getting response from "+pd.getAgent()+"" +
								" for SNMP status poll "+errorMsg);
						}
					}
					else{
					Vector varbinds = pdu.getVariableBindings();
					// Error statuses 2 and 5 with more than one binding return at once; other
					// error statuses fall through with the PDU's error text.
					if((pdu.getErrstat()==2 ||pdu.getErrstat()==5) && varbinds.size() > 1){

						errorMsg = pdu.getError(); 
						OpManagerLogger.printLog(4, "SNMPSpollDataCollector " +
							"ResultEvent failure: Error in response for "+pd.getAgent()+". Error -  "+pdu.getError()
							+", Errstat - "+pdu.getErrstat());
						respProp = setProps(errorMsg,responseTime);
						return respProp;
					}

					errorMsg = pdu.getError();
					OpManagerLogger.printLog(4,"SNMPSpollDataCollector :"+
									"Error occured while getting  response from "+
									pd.getAgent()+" "+pdu.getError()+" and snmp version is :"+pd.getSnmpVersion());
					}

				}//end of if
				else
				{

					errorMsg = pdu.getError();
					OpManagerLogger.printLog(4,"SNMPSpollDataCollector:Could not get " +
							"proper response from "+pd.getAgent()+" "+pdu.getError());
				}
			}//end of try block
			catch(Exception x)
			{
				x.printStackTrace();
				errorMsg = x.toString();


			}//end of catch
		    finally{

			// Builds the returned properties for every path that does not return early, from
			// whatever error message was collected.
			respProp = setProps(errorMsg,responseTime);
		    }

			return respProp;
	    	}

	   	/**
	   	 * Result false when an error message is present; otherwise result "true" with the response
	   	 * time, where 0 ms is reported as 1 so a reply is never read as zero.
	   	 */
	   	private Properties setProps(String errorMsg,long responseTime){

		    Properties respProp=new Properties();
		    if(errorMsg != null)
			{
			    respProp.put("result",false);
			    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"SNMPSpollDataCollector:Could not get " +"proper response from "+pd.getAgent()+" "+errorMsg);
			    OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Could not get " +"proper response from "+pd.getAgent()+" "+errorMsg);
			}
			else
		    {
				respProp.setProperty("result","true");
				responseTime = (responseTime == 0)?1:responseTime;
				respProp.setProperty("responseTime",responseTime+"");
				OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Response got " +
												"from "+pd.getAgent()+". Response time : "+responseTime);

			}
			return respProp;

	    	}//end of setProps(	    	
	    	

	   
	   	/**
	   	 * Runs on the scheduler thread after processResponse; HA pairs in mode 2 also poll the
	   	 * secondary before processing, and the failure audit runs afterwards for an error message
	   	 * already set on this object.
	   	 */
	   	public void run() {
			try {
				Properties respProp = getProps(evt,pd,responseTime);
				if (respProp == null) {
			    	DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"respProp is null for the snmp device -> "+opmObject.getName());
	    			return;
				}
			    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(opmObject.getName());
			    if(deviceCache == null)
			    {
			    	DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"DeviceCache is empty for the snmp device -> "+opmObject.getName());
			    }
			    // A device missing from the cache is still processed normally.
			    if(deviceCache != null && deviceCache.getIsHAPair() && deviceCache.getHAMode() == 2){
			    	snmpPollforHADevices(deviceCache, pd, respProp);
			    } else{ 
			    	processData(respProp);
			    }
			} catch (Exception ex) {
				ex.printStackTrace();
			}	finally{
				if(!isDataSaved_SNMP && errMsg_SNMP != null)
				{
				    audit.logFailure(pd ,errMsg_SNMP);
				}
			}
	   	}		

     	// Poll secondary device in case of HA device Load Balance mode & merge the values.
	   private void snmpPollforHADevices(DeviceCache deviceCache,PolledData polledData, Properties respProp){
		   
		   // Sends the same status get to the secondary address with the primary's SNMP settings,
		   // using a dedicated request server whose listener merges both results. If the send
		   // fails or throws, the server is released and the primary result is processed alone.
		   SnmpRequestServer requestSvr = null;
		   boolean sent = false;
		   PolledData pd = null;
		   SnmpNode snmpObj = null;
		   try
		   {
			   snmpObj = opmObject;

			   requestSvr = new SnmpRequestServer();

			   ResultListener listener = new GetNextResultListener ( requestSvr  , polledData , respProp, deviceCache);	

			   requestSvr.addResultListener(listener);

			   requestSvr.setSnmpOIDList(OIDS_LIST);
			   
			   requestSvr.setTargetHost(deviceCache.getSecondaryIP());

			   requestSvr.setTimeout(snmpObj.getSnmpTimeout());
			   requestSvr.setRetries(snmpObj.getSnmpRetries());
			   requestSvr.setTargetPort(snmpObj.getSnmpport());
			   requestSvr.setCommunity(snmpObj.getCommunity());
			   requestSvr.setSendTimeoutEvents(true);

			   if ( snmpObj.getVersion().equalsIgnoreCase("v3")) {
				   setVersionThree(requestSvr,snmpObj);
			   }
			   else if ( snmpObj.getVersion().equalsIgnoreCase("v2")) {
				   requestSvr.setSnmpVersion(1);
			   }
			   else {
				   requestSvr.setSnmpVersion(0);
			   }
			   startReqTime = System.currentTimeMillis();
			   sent = requestSvr.sendGetRequestList() != -1;

		   }
		   catch(Exception ex)
		   {
			   ex.printStackTrace();
		   }
		   finally
		   {
			   if(!sent)
			   {
				   if(requestSvr != null)
				   {
					   requestSvr.releaseResources();
				   }
				   processData(respProp);
			   }
		   }
	   }//end of  snmpPollforHADevices()

	   /**
	    * Receives the secondary's reply, updates both members' HA states and then processes the
	    * merged result.
	    */
	   class GetNextResultListener implements ResultListener
	   {
			SnmpRequestServer requestSvr;
			PolledData polledData = null;
			Properties respProp = new Properties();
			DeviceCache deviceCache;
			long respTime = 0;

			public GetNextResultListener ( SnmpRequestServer requestSvr, PolledData polledData ,Properties respProp, DeviceCache deviceCache)
			{
				this.requestSvr = requestSvr;
				this.polledData = polledData;
				this.respProp = respProp;
				this.deviceCache = deviceCache;
			}

			public void setResult ( ResultEvent evt)
			{
				// The secondary's response time is measured from startReqTime, set just before the
				// send.
				respTime = System.currentTimeMillis()-startReqTime;

				boolean isDBQEnabled = false;
				int primaryState = 1;
				int secondaryState = 1;

				// When no event was received, the primary result is processed without HA updates.
				Properties secProp = getProps(evt,polledData,respTime);

				if(secProp != null) // if the response is properly got
				{
					boolean isPrimaryUp = Boolean.parseBoolean(respProp.getProperty("result"));// primary device response
					if(!isPrimaryUp)	
						primaryState = 2;
					boolean isSecUp = Boolean.parseBoolean(secProp.getProperty("result")); // secondary device response
					if(!isSecUp)
						secondaryState = 2;

					// Alert checks run for primary and secondary; HA monitoring details are
					// written only when either check returns a non-zero severity.
					int primarySeverity = devPoll.alertCheckforHADevices(opmObject, deviceCache, isPrimaryUp,true);// Primary Device
					int secondarySeverity = devPoll.alertCheckforHADevices(opmObject, deviceCache, isSecUp, false);	// Secondary Device

					if(primarySeverity != 0 || secondarySeverity != 0 )
						AvailabilityUtil.getInstance().updateHAMonitoringDetails(opmObject.getMoID(), opmObject.getName(), deviceCache.getHASecondaryMoID(), deviceCache.getSecondaryIP(), primaryState, secondaryState, deviceCache.getHAMode(), isDBQEnabled,false,true);
					// With the primary down and the secondary up, the secondary's result is used,
					// so the pair is reported as up.
					if(!isPrimaryUp && isSecUp)
					{
						respProp = secProp;	// use the secondary device response
					}
				}
				processData(respProp);
				removeResultListener(this, requestSvr);
			}

		
			public void setStringResult(String result)
			{			
			}

			public void setNumericResult(long result)
			{			
			}

			/**
			 * Detaches the listener and releases the dedicated request server after the single
			 * response.
			 */
			private void removeResultListener(ResultListener rslListener , SnmpRequestServer reqSvr )
			{
				if(reqSvr != null)
				{
					reqSvr.removeResultListener(rslListener);
					rslListener = null;
					reqSvr.releaseResources();
				}
			}
		} // end of class GetNextResultListener
	   
	   /**
	    * Mirrors the main poll path for SNMP results: dependency and reachability checks, event
	    * generation with suppression and WLC HA handling, then category pollers and data saving on
	    * the pools. Early returns leave an error in errMsg_SNMP for run's audit, and the finally
	    * always removes the device's configuration entry.
	    */
	   private void processData(Properties respProp)
	   {
		   try
		   {
			   
			   // updateDeviceStatus must run first because it sets the debounce count, state and
			   // severity read below.
			   Properties p=updateDeviceStatus(respProp);
			  
			   CollectedInfo info = new CollectedInfo();
			   info.setAgent(pd.getAgent());
			   long curTime = System.currentTimeMillis();
			   info.setTime(curTime);
			   
			   MultiplePolledData mpd = new MultiplePolledData();
				
			   mpd.setId(pd.getId());
			   mpd.setProperties(pd.getProperties());

			   if(pInfo != null)
			   {
			    	info.addPollingInfo(pInfo);
			   }

			   OpManagerObject empObj = opmObject;

			   String ipAddress = empObj.getDisplayName();
			   int prevSeverity = empObj.getStatus();
			   int prevDebCount = empObj.getDebounceCount();
			   int prevState = empObj.getState();
			   int currentSeverity = 0;
			   int responseTime = 1;
			   
			    DevicePollingConfigurations devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());

			   boolean dependCheck = false;
			   if ( CoreTopoUtil.isScalabilityEnabled ) {
				   	dependCheck = depChk.checkDependency(empObj, tApi, oldObj);
				}else{
					dependCheck =depChk.checkDependency(empObj,tApi);
				}
			  
			   // A failed dependency check saves nothing and records the error message instead.
			   if (dependCheck) { // Dependency check
				   String isReachable = (String)empObj.getUserProperty("DeviceReachable");
				   
				      if( isReachable!=null &&  isReachable.equalsIgnoreCase("no"))
				      {
					  if(p.getProperty("responseTime")!=null)
					  {
						  responseTime = Integer.parseInt(p.getProperty("responseTime"));
					  }
					  // A device marked unreachable that still gets no reply stops here without
					  // events or stored data.
					  if((responseTime == -1))
					  {
						  errMsg_SNMP =" SNMPSpollDataCollector Case3: Device is still not reachable";
						  return;
					  }    	
					  // check and set the property regarding reachability of the device
					  empObj.setUserProperty("DeviceReachable", "yes");

					  if(empObj.getType().equalsIgnoreCase("unknown") && empObj.getCategory().equalsIgnoreCase("unknown")){
						  if(empObj.getPortNumber() == 0){
							  // Discovering the non pingable device again
							  boolean checkFirst = true;
							  try{
								  if ( CoreTopoUtil.isScalabilityEnabled ) {
									  checkFirst = CoreTopoUtil.getInstance().updateTopoUserProperty( oldObj , empObj , "DeviceReachable" );
								  }else{
									  checkFirst = tApi.updateObject(empObj);
								  }
								  if(checkFirst){
									  DiscoveringNonPingableDevice discPingable = new DiscoveringNonPingableDevice(empObj);
									  discPingable.start();
								  }
							  }catch(Exception ex){
								  errMsg_SNMP = "SNMPSpollDataCollector Case 0:Exception while updating empObj for non pingable device before rediscovery."+ex.getMessage();
								  OpManagerLogger.printLog(1,"SNMPSpollDataCollector Case 0:Exception while updating empObj for non pingable device before rediscovery."+ ex.getMessage());
							  }
						  }
						  else{
							  try{
								  if ( CoreTopoUtil.isScalabilityEnabled ) {
									  CoreTopoUtil.getInstance().updateTopoUserProperty( oldObj , empObj , "DeviceReachable" );
								  }else{
									  tApi.updateObject(empObj);	
								  }
								  
							  }catch(Exception ex){
								  errMsg_SNMP = " SNMPSpollDataCollector Case 1:Exception while updating empObj for non pingable device."+ ex.getMessage();
								  OpManagerLogger.printLog(1," SNMPSpollDataCollector Case 1:Exception while updating empObj for non pingable device."+ ex.getMessage());
							  }
						  }
					  }
					  else{
						  try{
							  if ( CoreTopoUtil.isScalabilityEnabled ) {
								  CoreTopoUtil.getInstance().updateTopoUserProperty( oldObj , empObj , "DeviceReachable" );
							  }else{
								  tApi.updateObject(empObj);
							  }
						  }catch(Exception ex){
							  errMsg_SNMP = " SNMPSpollDataCollector Case2:Updating due to change in type or category.Exception while updating empObj for non pingable device."+ ex.getMessage();
							  OpManagerLogger.printLog(1,"Case2:Updating due to change in type or category.Exception while updating empObj for non pingable device."+ ex.getMessage());
						  }
					  }
					  // end :: check and set the property regarding reachability of the device
					}
				  
				  currentSeverity = Integer.parseInt(p.getProperty("severity"));
				  if(p.getProperty("responseTime")!=null)
				  {
				    responseTime = Integer.parseInt(p.getProperty("responseTime"));
				  }

				  logger.log(Level.FINE,"DevicePoller Props "+p);

				   // Event generation follows the same rules as collectDataAndGetUpdatedObject,
				   // except that the TTL message is not used.
				   if(currentSeverity >= 0)
				   {
				    String source = empObj.getName();
				    String entity = source + "_Poll";
				    String category = empObj.getCategory();
				    String errorMsg = null;
				    String alarmCode = "";
				    String dependent = "";
				    String eventType = "";
				    dependent = empObj.getDependent().trim();

				    logger.log(Level.FINE,empObj.getName()+" is depends on "+dependent);
				    // A non-up device with a dependent polls the dependent through the main path;
				    // a failed dependency returns before the event.
				    if(currentSeverity < 5 && (dependent != null && dependent.length() > 0)){
				        try{
				           PolledData dependsObjPD = getPolledDataForDevice(dependent);
				          logger.log(Level.FINE,"Dependent device polleddata is "+dependsObjPD);
				          if(dependsObjPD != null){
				    	    Vector dependsObjPDVec = new Vector();
				    	    dependsObjPDVec.addElement(dependsObjPD);
				    	    OpManagerObject dependsObj = collectDataAndGetUpdatedObject(dependsObjPDVec);
				    	    boolean depCheck  = false;
				    	    if ( CoreTopoUtil.isScalabilityEnabled ) {
								Map dependentDeviceMap = DeviceTopoUtil.getInstance().getDeviceSPollProps( dependent );
								depCheck = depChk.checkDependency(empObj,dependentDeviceMap,tApi,oldObj);
							}else{
								depCheck = depChk.checkDependency(empObj,dependsObj,tApi);
							}
				    	    if(!depCheck){
				    		return ;
				    	    }
				    	  }
				    	}
				    	catch(Exception e)
				    	{
				    	    e.printStackTrace();
				    	}
				      }
				      switch(currentSeverity){

				      case 1: 
					    errorMsg = DevicePollingConfigurations.criticalMsg;
					    alarmCode = "DEVICE DOWN";
					    eventType = "Device Down";
					    if ( prevState != 2 ) {
						DownDevices.getInstance().addDown(source);
					    }
					    break;
				      case 2: 
					    errorMsg = DevicePollingConfigurations.troubleMsg;
					    alarmCode = "THREE POLL";
					    eventType = "THREE POLL";
					    if ( prevState != 2 ) {
						DownDevices.getInstance().addDown(source);
					    }
					    break;
				      case 3: 
					    errorMsg = DevicePollingConfigurations.attentionMsg;
					    alarmCode = "ONE POLL";
					    eventType = "ONE POLL";
					    DownDevices.getInstance().addDown(source);
					    break;
				      case 5: 
					    errorMsg = deviceUpMsg;
					    DownDevices.getInstance().removeDown(source);
					    Properties alertProps = new Properties();
					    try
					    {
					    	alertProps = EventMgr.getFaultMgr().getPropertiesOfAlert(empObj.getName()+"_Poll");
					    }
					    catch(Exception ex)
					    {
					    	ex.printStackTrace();
					    }
					    if(alertProps!=null)
					    {
							// The clear alarm code is read from the open poll alert, which has to
							// carry an ALARMCODE here.
							if (alertProps.getProperty("ALARMCODE").equals("ONE POLL")) {
							    alarmCode = "ONE-POLL-CLEAR";
							    eventType = "ONE-POLL-CLEAR";
							}
							else if(alertProps.getProperty("ALARMCODE").equals("THREE POLL")) {
							    alarmCode = "THREE-POLL-CLEAR";
							    eventType = "THREE-POLL-CLEAR";
							}
							else if (alertProps.getProperty("ALARMCODE").equals("DEVICE DOWN")) {
							    alarmCode = "DEVICE-DOWN-CLEAR";
							    eventType = "Device Up";
							}
					    }
					    break;
				      }
				      try{  // Handling HA state change for Active/Standby WLC.
				    	  boolean isWLCObject = WLCTopoUtil.getInstance().isWLCObj(empObj);
				    	  if(isWLCObject){
				    		  DeviceCache deviceCache2 = DeviceCacheHandler.getInstance().getDevice(empObj.getName());
				    		  if(deviceCache2 != null && deviceCache2.getIsHAPair() && deviceCache2.getHAMode() == 1){
				    			  if(prevState == 1 && currentSeverity != clearSeverity){
									// WLC PRIMARY DOWN
									 AvailabilityUtil.getInstance().handleHAStateChangeForWLC(deviceCache2, 2);
								}
								else if(prevState == 2 && currentSeverity == clearSeverity){
									// WLC PRIMARY UP
									 AvailabilityUtil.getInstance().handleHAStateChangeForWLC(deviceCache2, 1);
								}
							}
				    	  }
				      }
				      catch(Exception e){
				    	  e.printStackTrace();
				      }
				      if(currentSeverity != clearSeverity && SuppressAlarmDBUtil.isDeviceInSuppressionState(source) )
				      {//Suppression handling
				      }
				      else		
				      {//Suppression handling
				    	  DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated with errormsg -> "+errorMsg+" ,alarmcode -> "+alarmCode+" ,entity -> "+entity+" for the SNMP device -> "+empObj.getName());
				    	  OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, ipAddress, eventType);
				    	  DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Event is generated successfully for the SNMP device-> "+empObj.getName());				    	   
				      }
				  }else
				  {
				      // Mid-debounce polls keep the previous status; otherwise the device is
				      // treated as clear, which lets category pollers run.
				      if((prevDebCount > 0)){
						currentSeverity = prevSeverity;
				      }
				      else
				      {
						currentSeverity = clearSeverity;
				      }
				  }

				  if(responseTime != -1)
				  {	    	
				      info.setValue(mpd, responseTime, "Device");
				  }
				  String packetLoss = p.getProperty("packetLoss");
				  if(packetLoss != null){
				    try {
				      info.setValue(mpd, Integer.parseInt(packetLoss), "Packet_Loss");
				    } catch (NumberFormatException nfe) {
				    }
				  }

				  // SNMP polls are never agent polls, so the agent flag is false.
				  CategoryPollerRunnable cpoll = new CategoryPollerRunnable( empObj,mpd,pd,currentSeverity, false, info);
				  categoryPollerThread.execute(cpoll);

				  SPollSaveData saveData = new SPollSaveData(info, pInfo, errMsg_SNMP, isDataSaved_SNMP, pd);
				  spollSaveThread.execute(saveData);
			   }
			   else{
				   DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Dependency not allowing to poll for the SNMP device -> "+empObj.getName());
				   errMsg_SNMP = " SNMPSpollDataCollector Case4 : Dependency not allowing to poll";
			   }
		   }
		   finally
		   {
			   // Removing the entry here, in a finally, pairs with the SNMP branch of
			   // collectDataAndGetUpdatedObject, which leaves it in place.
			   OpManagerDataCollector.this.pollConfigMap.remove(opmObject.getName());
		   }
	   }//end of processData(Properties respProp)
	   
	}//end of class SNMPSpollDataCollector
}
