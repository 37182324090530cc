/*
 * Polls Windows hosts over WMI for a batch of PolledData entries and turns each returned table
 * into stored values. collectData sorts the batch: most WMI-group entries are fetched one at a
 * time through collectDataForWMIImproved, while entries whose policy is in the multi-node graph
 * list are grouped by agent and collector and fetched once per group through
 * collectAndStoreDataForDiskGraphs. Both paths convert the cached expression to postfix, fetch the
 * variables it names, let handleCounter resolve $DELTA, $DELTA_TIME and $POLL_PERIOD and evaluate
 * it, and hand a CollectedInfo to StoreData. Counter deltas rely on lastValuesTable, a static map
 * shared by every provider and scheduler thread, and ids registered with WMIUtil.updatePDList are
 * removed again by storeData and by the failure handlers.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollingStatsUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.ExpressionEvaluator;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class WMIProvider implements ProtocolProvider {	
	/**
	 * Last raw counter values, keyed by PolledData key, each mapping instance name plus variable
	 * to a BigInteger; read and written only through handleAndUpdateLastVal.
	 */
	static Hashtable lastValuesTable = new Hashtable();
	/**
	 * One evaluator shared by all providers, used both to build postfix vectors and to evaluate
	 * them.
	 */
	public static ExpressionEvaluator ee = new ExpressionEvaluator();		
	/**
	 * Runs the WMI query and returns the rows as a table model; set in the constructor.
	 */
	private WMIDataFetcherInterface df;		
	private PollAPI pollAPI;
	/**
	 * Policy names whose entries are polled in groups per agent and collector rather than one by
	 * one; static, so filled once and shared by every provider.
	 */
	static List defaultWMIMultipleNodeGraphs = null;
	private DataCollectionAudit audit = null;
	/**
	 * Monitor names for which a zero delta on a _Base token makes handleCounter store 0 and stop;
	 * each construction adds its two names.
	 */
	static  List deltaWithBaseMonitors = new ArrayList();
	/**
	 * When true, simulated entries are polled with the credentials of wmiSimHost and the custom
	 * fetch properties.
	 */
	boolean isWMISimEnabled =false;
	String wmiSimHost = null;
	/**
	 * Gates the timing and trace logs throughout; changed through setWMIDebug.
	 */
	static boolean isWMIDebug = false;
	public static SimpleDateFormat wmiDebugDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");

	/**
	 * Any exception here is swallowed, leaving later fields null; modifyPollData fetches pollAPI
	 * again if it is missing.
	 */
	public WMIProvider(){
		try{
			audit = DataCollectionAudit.getInstance();			
			df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
			pollAPI=(PollAPI)NmsUtil.getAPI("PollAPI");
			wmiSimHost = PollingStatsUtil.getInstance().getProperty("WMI_PDSIM_HOST");
			// Simulation counts as on only when the property is exactly the text true.
			isWMISimEnabled = (PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION") != null && "true".equals(PollingStatsUtil.getInstance().getProperty("WMI_PD_SIMULATION"))) ? true : false;
			// Read with the first provider, not with the class: the class is loaded by the tools too
			// (isWMIDebug), whose JVM never starts the modules this query waits for.
			if(defaultWMIMultipleNodeGraphs == null){
				defaultWMIMultipleNodeGraphs = OpManagerServerUtil.getDefaultWMIBasedMultipleNodeGraphs();
			}
			deltaWithBaseMonitors.add("WMIAvgDiskReadLatency");
			deltaWithBaseMonitors.add("WMIAvgDiskWriteLatency");
			// The three mounted-partition policies are added together, with the free-space one as
			// the marker that they are present, so repeated construction does not add them again.
			if(!defaultWMIMultipleNodeGraphs.contains("WMI-FreeMountedPartitionSpaceInGB")){
				defaultWMIMultipleNodeGraphs.add("WMI-UsedMountedPartitionSpaceInGB");
				defaultWMIMultipleNodeGraphs.add("WMI-FreeMountedPartitionSpaceInGB");
				defaultWMIMultipleNodeGraphs.add("WMI-MountedPartition");
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Sorts the batch and starts polling; the batch is taken to share one agent, because
	 * credentials and the stats flag come from the last entry after the loop.
	 */
	public void collectData(Vector pdatas) {
		try{
			// Without the native WMI library nothing can be fetched, so the whole batch is dropped
			// without an audit entry.
			if(!WMIUtil.getInstance().isWMIDatadllLoaded()){
				if(isWMIDebug){
					OpManagerLogger.WMI_JNI.log("Returning as WMIData.dll is not loaded",1);
				}
				return;
			}
			Vector wmiVect = new Vector();
			Vector hrSWRunPDVect = new Vector();
			Vector wmiIVect = new Vector();
			PolledData pd = null;
			Map<String, Map<String, List<Object>>> multipleGraphsMap = new HashMap<String, Map<String, List<Object>>>();
			Map<String, List<Object>> pdObjMap = null;
			List<Object> pdObjects = null;
			long collDataStTime = System.currentTimeMillis();
			DeviceCache device = null;
			Enumeration pdEnu = pdatas.elements();
			while(pdEnu.hasMoreElements()){
				pd = (PolledData)pdEnu.nextElement();
				String oid = pd.getOid();
				// In the standard edition, MSSQL, AD. and Exchange monitors are not polled; they
				// are deactivated through PollAPI and skipped.
				if(NmsUtil.isOPMStandardEdition && (oid.startsWith("MSSQL") || oid.startsWith("AD.") || oid.startsWith("Exchange"))){
					try {
			    		modifyPollData(pd);
					} catch (Exception ex) {
						OpManagerLogger.WMI_JNI.log("WMIProvider::: Problem while modifying the PolledData::: "+oid, 3);
					}
					continue;
			    }
				// AD. monitors on a device whose parent category is no longer DomainController are
				// audited as failures and skipped; the device lookup runs only for AD. ids.
				if(oid.startsWith("AD.") && ((device = DeviceCacheHandler.getInstance().getDevice(pd.getAgent())) !=null && !"DomainController".equals(CategoryHandler.getInstance().getParentCategory(device.getCategory())))){
                    		        	audit.logFailure(pd, "Parent category has been changed from DomainController",true,34);
					continue;
				}
				String groupName = pd.getGroupName();
                // Entries in the WMI group take the single-entry path unless their policy is a
                // multi-node graph; entries of any other group fall through to the grouped map.
                if((groupName.equalsIgnoreCase("WMI")) && !defaultWMIMultipleNodeGraphs.contains(pd.getPolicyName())){  // No i18n
                    wmiIVect.addElement(pd);// All WMI collectors except the multiple graph collectors
                    continue;
                }  
				

				//storing the DiskGraphs in a map
				/*
				 * key = agent name 
				 * value = another map[key= collectorName, value= [Polled Data objects]]
				 */
				if((pdObjMap = multipleGraphsMap.get(pd.getAgent())) == null){
					multipleGraphsMap.put(pd.getAgent(), (pdObjMap = new HashMap<String, List<Object>>()));
				}
				if((pdObjects = pdObjMap.get(pd.getOid())) == null){
					pdObjMap.put(pd.getOid(), (pdObjects = new ArrayList<Object>()));
				}
				pdObjects.add(pd);
			}
			
			// pd is the last entry from the loop; its stats flag and agent stand for the whole
			// batch.
			final boolean isstasEnabled = pd.isStatsEnabled();
			// Simulated entries take credentials from the configured simulation host only when
			// simulation is switched on.
			final HRDetails hrd = (pd.isSimulatedPD() && isWMISimEnabled)?HostResourceAPI.getInstance().getHRDetails(wmiSimHost):HostResourceAPI.getInstance().getHRDetails(pd.getAgent());
			if(hrd == null){
				// Without credentials every entry in the batch, grouped or single, is audited and
				// nothing is polled.
				audit.logFailure(pdatas, "No WMI Credentials associated to the device", true);				
				return;
			}
			ArrayList addedIds = new ArrayList();
			// The test flag is read from the first single entry; test monitors are not registered,
			// matching the skipped removePD calls later.
			boolean isTestMonitor = wmiIVect.size()>0 ? ((PolledData)wmiIVect.get(0)).testDataInSync() :false;
			if(!isTestMonitor){
				addedIds = WMIUtil.getInstance().updatePDList(wmiIVect);
			}
				
			
			Enumeration pdEnu1 = wmiIVect.elements();
			while(pdEnu1.hasMoreElements()){
			    final  PolledData polld = (PolledData)pdEnu1.nextElement();
				final long collDataInitTime = collDataStTime;
				// Whether the batch's last entry is in sync decides: synchronous test polls run on
				// the calling thread with no schedule time, others run on the WMI scheduler and
				// record their start time as schedule time when stats are on.
				if(pd.testDataInSync()){
			        	collectDataForWMIImproved(polld, hrd,collDataInitTime,-1);		
				}else{
					WMIScheduler.getInstance().scheduleNow(new Runnable() {
						public void run() {
							long currTime = isstasEnabled ? System.currentTimeMillis() : -1;
					 		collectDataForWMIImproved(polld, hrd,collDataInitTime,currTime);
						}
					});
				}
				
			
			}
			
			
			// Each agent and collector pair becomes one WMI query whose rows are shared out among
			// the entries of that list.
			if(multipleGraphsMap != null){
				Map.Entry mainMap;
				Map.Entry subMap;
				String agentName;
				Map<String, List> pdMap;
				String wmiCollectorName;
				Iterator ite = multipleGraphsMap.entrySet().iterator();
				while(ite.hasNext()){
					mainMap = (Map.Entry) ite.next();
					agentName = (String) mainMap.getKey();
					pdMap = (HashMap)mainMap.getValue();
					Iterator sub = pdMap.entrySet().iterator();					
					while(sub.hasNext()){
						subMap = (Map.Entry) sub.next();
						wmiCollectorName = (String) subMap.getKey();
						final WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(wmiCollectorName);
				        final List wmiPds =  (ArrayList) subMap.getValue();
						final long collDataInitTime = collDataStTime;	
						PolledData pd0 = (PolledData)wmiPds.get(0);
						// Same inline-or-scheduled rule as above, judged by the first entry of
						// each group.
						if(pd0.testDataInSync()){
			        	collectAndStoreDataForDiskGraphs((ArrayList)wmiPds, hrd, wmiCache,collDataInitTime,-1);
				}else{
					WMIScheduler.getInstance().scheduleNow(new Runnable() {
						public void run() {
							long currTime = isstasEnabled ?  System.currentTimeMillis() : -1;
					 		collectAndStoreDataForDiskGraphs((ArrayList)wmiPds, hrd, wmiCache,collDataInitTime,currTime);
						}
					});
				}
				
					}
				}
				
			}
			
		}
		catch(Exception e){
			// Failures while sorting or scheduling are only printed; polls already handed to the
			// scheduler still run.
			e.printStackTrace();
		}
	}

	// Collect the data for multi graph like disks.
	private void collectAndStoreDataForDiskGraphs(ArrayList wmiPds, HRDetails hrd, WMIClassCache wmiCache){
		// Polls the group with no timing stats, since both times are -1.
		collectAndStoreDataForDiskGraphs(wmiPds, hrd, wmiCache,-1,-1);
	}
	/**
	 * Runs one WMI query for entries that share agent and collector, then finds each entry's row
	 * by its name and stores it. Timing stats are written only when stats are on and a schedule
	 * time was given. pollingPDIDs holds the ids still pending, so a failure audits and
	 * unregisters only entries not yet processed.
	 */
	private void collectAndStoreDataForDiskGraphs(ArrayList wmiPds, HRDetails hrd, WMIClassCache wmiCache,long initTime,long pdschTime){
		String collectMachineName;
		String nameSpace = null;
		String expression;
		String className;
		String criteria;
		HashMap<String,Vector> valueHashMap = null;
		DefaultTableModel wmiOpTableModel;
		PolledData pd = (PolledData)wmiPds.get(0);
		Vector expressionPostFix = null;
		ArrayList variableColumns = null;
		Properties dataFetchProps;
		CollectedInfo info;
		PolledData multipleGraphPd = null;
		long pdReqDLLTime=0l,pdRespFromDLLTime=0l;
		String thrDet = null;
		boolean setStats = pd.isStatsEnabled() && pdschTime!=-1;
		ArrayList pollingPDIDs = new ArrayList();
		boolean isTestMonitor = pd.testDataInSync();
		if(!isTestMonitor){
			pollingPDIDs = WMIUtil.getInstance().updatePDList(new Vector(wmiPds));
		}
		try{
			collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent(),true);

			// A namespace failure is printed and the query goes on with a null namespace.
			try{
			nameSpace = wmiCache.getNameSpace();
			}catch(Exception exp){
				exp.printStackTrace();
			}
			expression = wmiCache.getExpression();
			className = wmiCache.getClassName();
			criteria = wmiCache.getCriteria();
			wmiCache.getInstance();
			
			// converting expression to postfix..
			expressionPostFix = ee.convert_toPostFix(expression);
			// Variables are the postfix tokens that are neither numbers, operators, sum nor $
			// tokens; they become the WMI properties requested.
			variableColumns = getVariables(expressionPostFix);
			dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, true);			
			
			
			
			
			Thread.currentThread().setName("WMI ::  "+ new Date()+" "+pd.getKey());
			// thrDet is stored as each entry's thread process id when stats are on.
			thrDet= "WMI"+"::"+Thread.currentThread().getId();

			// Request and response times bracket only the fetch, giving the creation and process
			// offsets set later.
			pdReqDLLTime=System.currentTimeMillis();
			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " :: Request Sent Time       : "+getWmiDebugDateFormat().format(System.currentTimeMillis())+ " :: For DiskGraphs", 3);
			}
			
			// Collect data from device..	
			audit.incrementRealTimeWMIPollCount();
			wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			dataFetchProps=null;
			// Props and credentials are cleared once the fetch returns; hrd is only this method's
			// reference.
			hrd=null;

                       pdRespFromDLLTime=System.currentTimeMillis();
			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " :: Response Received Time  : "+getWmiDebugDateFormat().format(System.currentTimeMillis())+ ":: For DiskGraphs", 3);
			}
			
			// Getting data inside hashmap for each case of variable
			if(wmiOpTableModel != null){
				// With row -1 each variable maps to a Vector of all rows' values as text, e.g.
				// Name gives [C:, D:] and FreeSpace gives [100, 200], so one lookup serves every
				// entry of the group.
				valueHashMap = getVariableValueHashMap(-1, variableColumns, wmiOpTableModel);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// On fetch failure all pending ids are unregistered and audited, and valueHashMap
			// stays null so nothing is stored below.
			if(!isTestMonitor){
				WMIUtil.getInstance().removePDList(pollingPDIDs);
			}
			audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true,31);
		}
		
		// handling the counter type and store data
		
		if(valueHashMap != null){
			try{
				if(expressionPostFix != null && !expressionPostFix.isEmpty()){
					expressionPostFix.removeElementAt(0);// Removing "$" at 0th Elements index
				}
			
			
				Set<String> hashKeys= valueHashMap.keySet();
				int size = hashKeys.size();
				Object pdObj;
				Iterator pdIte = wmiPds.iterator();
				while(pdIte.hasNext()){
					pdObj = pdIte.next();
					multipleGraphPd = (PolledData)pdObj;
					if(!isTestMonitor){
						WMIUtil.getInstance().removePD(new Long(multipleGraphPd.getId()));
					}
					// Removing the id as each entry starts means the catch below audits and
					// unregisters only entries not yet reached.
					pollingPDIDs.remove(new Long(multipleGraphPd.getId()));
					// If there is one to one mapping b/w expression and instance. 
					String pdName = multipleGraphPd.getName();
					int i = -1;
					Map<String, Vector> storeDataMap = new HashMap<String, Vector>();
					info = new CollectedInfo();
					info.setAgent(multipleGraphPd.getAgent());
					info.setTime(System.currentTimeMillis());
					Vector storeDataVect=null;
					
					// Finds the row whose value equals the entry's name in the first variable
					// column that holds it; with Name [C:, D:] and an entry named D:, i is 1.
					for(String hashKeySetVal:hashKeys){
						Vector nameVect = valueHashMap.get(hashKeySetVal);
						if(nameVect.contains(pdName)){
							i=nameVect.indexOf(pdName);
							break;
						}
					}
					
					// Each variable keeps just that row as a one-element Vector, so FreeSpace
					// [100, 200] becomes [200]; with no match the map stays empty.
					if( i >-1 ){					
						for(String hashKeySetVal:hashKeys){
							Vector nameVect = valueHashMap.get(hashKeySetVal);
							storeDataVect = new Vector();
							storeDataVect.add(nameVect.get(i));
							storeDataMap.put(hashKeySetVal, storeDataVect);
						}
					}
					if(setStats){
						multipleGraphPd.setThreadProcessID(thrDet);
						multipleGraphPd.setScheduleTime(pdschTime);
						// Offsets are cast to int milliseconds: creation runs from schedule time
						// to request, process covers the fetch itself.
						multipleGraphPd.setRequestCreationTimeOffset((int)(pdReqDLLTime-pdschTime));
						multipleGraphPd.setRequestProcessTimeOffset((int)(pdRespFromDLLTime-pdReqDLLTime));
					}
					// Every entry of the group is stored under instance -1 with the shared
					// postfix, which no longer starts with $.
					handleCounter(expressionPostFix, (HashMap)storeDataMap, "-1", multipleGraphPd, info);
					audit.logFailure(info);// No I18N
					info.setStoreTime(System.currentTimeMillis());
					// Outside the dedicated WMI poll mode the StoreData constructor takes the
					// info; in that mode the info is set and storeData is called directly.
					if(!PollMgr.isWMIPoll){
						new StoreData(info);//to invoke store manager to store the data
					}
					else{
						StoreData storeWMIData = new StoreData();
						storeWMIData.setColinfo(info);
						storeWMIData.storeData();
					}
				}	
			}	
			catch(Exception e){
				e.printStackTrace();
				// A real-time request gets the error stored on a new CollectedInfo for the entry
				// being processed; scheduled polls audit the ids still pending instead.
				if(multipleGraphPd.rt_listener != null){
					info = new CollectedInfo();
					info.setAgent(multipleGraphPd.getAgent());
					info.setTime(System.currentTimeMillis());
					info.setErrorMessage(multipleGraphPd, e.getMessage());
					info.setStoreTime(System.currentTimeMillis());
					if(!PollMgr.isWMIPoll){
						new StoreData(info);
					}
					else{
						StoreData storeWMIData = new StoreData();
						storeWMIData.setColinfo(info);
						storeWMIData.storeData();
					}
				}
				else {
					audit.logFailureUsingPollIDs(pollingPDIDs, e.getMessage(), true,31);
				}
				if(!isTestMonitor){
					WMIUtil.getInstance().removePDList(pollingPDIDs);
				}
			}
		}
	}
	
	/**
	 * Polls one entry with no timing stats.
	 */
	public void collectDataForWMIImproved(PolledData polld,HRDetails hrd){
		collectDataForWMIImproved(polld, hrd,-1,-1);
	}
	
	/**
	 * Polls one entry: resolves its cached collector, rewrites the criteria, fetches the needed
	 * columns and hands the table to storeData. A WMIDataException or other exception goes to a
	 * real-time error store or an audit failure, and the entry is unregistered unless it is a test
	 * monitor.
	 */
	public void collectDataForWMIImproved(PolledData polld,HRDetails hrd,long initTime, long pdschTime){	

		PolledData pd = polld;		
		String collectMachineName;
		String wmiColletorName;
		String nameSpace=null;
		String criteria;
		String expression;		
		String className;
		String agent; 
		String instance;
		String thrDet = null;
		long reqprOffset=0l,pdReqDLLTime=0l,pdRespFromDLLTime=0l;
		int reqSent=1;
		DefaultTableModel wmiOpTableModel;
		Vector tableVector1 = null;
		Vector tableVector2 = null;
		boolean containsCPU = false;
		// Simulated handling needs both the global switch and the entry's own flag.
		boolean isSimulatedPD = isWMISimEnabled && pd.isSimulatedPD();
		boolean isTestMonitor = pd.testDataInSync();
		try{
			Thread.currentThread().setName("WMI ::  "+ new Date()+" "+pd.getKey());
			thrDet = "WMI-"+Thread.currentThread().getId();
			wmiColletorName = pd.getOid();			
			agent = pd.getAgent();
			collectMachineName = APIUtil.getInstance().getPollUsing(pd.getAgent(),true);				
			WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(wmiColletorName);			
			
			try{
				nameSpace = wmiCache.getNameSpace();
			}catch(Exception exp){
				OpManagerLogger.WMI_JNI.log("Error in getting namesapce."+ " WMIClassCache is "+wmiCache.toString() + " and Exception "+ exp, 3);
			} 
			className = wmiCache.getClassName();
			criteria = wmiCache.getCriteria();  
			// The AD file-size criteria is replaced first, then any SelectQuery placeholder is
			// expanded.
			criteria = processCriteriaForAD(wmiColletorName, criteria, agent);
			criteria = processCriteriaForSQ(criteria, agent, wmiColletorName);	
			expression = wmiCache.getExpression();	
			instance = wmiCache.getInstance();			

			Vector expressionPostFix = ee.convert_toPostFix(expression);
			ArrayList variableColumns = getVariables(expressionPostFix);
			ArrayList instanceExpr = null;
			// Instance expressions such as $Name+_+$Index add their $ variables to the fetched
			// columns so each row can be named.
			if(instance!= null){
				instanceExpr = getStringExpressionAsArrayList(instance);
				mergeVariablesAlone(variableColumns, instanceExpr);				
			}
			// For thresholded CPU polls that are neither real-time nor simulated, a process CPU
			// snapshot is taken before the main fetch so a second one afterwards can rank the top
			// three processes.
			if(pd.getPolicyName().equalsIgnoreCase("WMI-CPUUtilization") && pd.getThreshold() && pd.rt_listener == null && !isSimulatedPD){
				containsCPU = true;
				tableVector1 = ProcessUtil.getInstance().getWMICPUData4Process(hrd, collectMachineName);
			}
			// Simulated entries build their fetch properties from the policy name instead of the
			// standard set.
			Properties dataFetchProps = !isSimulatedPD ? WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, true)
					: WMIDataFetcherUtil.getDataFetcherPropsCust(collectMachineName, hrd, nameSpace, className, variableColumns, criteria, pd.getPolicyName());					
			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " :: Request Sent Time       : "+wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
			}
			pdReqDLLTime=System.currentTimeMillis();
			// Real-time requests and scheduled polls feed separate audit counters.
			if(pd.rt_listener!= null){
				audit.incrementRealTimeWMIPollCount();				
			}else{
				audit.incrementWmiPerfMonPollCount();
			}
			wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);			
			dataFetchProps = null;
			pdRespFromDLLTime=System.currentTimeMillis();	
			if(isWMIDebug){
				OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " :: Response Received Time  : "+wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
			}			
			// The process offset starts as the fetch time; CPU snapshot work is added to it and
			// each extra request bumps reqSent, so a CPU poll reports 3.
			reqprOffset = pdRespFromDLLTime-pdReqDLLTime;
			reqSent = 1;
			if(wmiOpTableModel != null){
				try{
					if(containsCPU){
						long t1 = System.currentTimeMillis();
				    		int cpuCount = ProcessMonitorUtil.getInstance().getProcessorCount(collectMachineName, null,hrd, true);
				    		tableVector2 = ProcessUtil.getInstance().getWMICPUData4Process(hrd, collectMachineName);
				    		reqprOffset += System.currentTimeMillis()-t1;
				    		reqSent++;
				    		t1 = System.currentTimeMillis();
			    			// The processor count and the two snapshots yield the top 3 processes,
			    			// kept in memory per agent.
			    			Monitor.getInstance().setTop3ProcessInMemory(pd.getAgent(), ProcessUtil.getInstance().getStringFromMap(ProcessUtil.getInstance().getCounterTypeMap(tableVector1, tableVector2, 3, cpuCount)));
					reqSent++;
			    		reqprOffset += System.currentTimeMillis()-t1;
				    	
					}
					if(pd.isStatsEnabled() && pdschTime!=-1){
						pd.setThreadProcessID(thrDet);
						pd.setScheduleTime(pdschTime);
						pd.setRequestCreationTimeOffset((int)(pdReqDLLTime-pdschTime));
						pd.setRequestProcessTimeOffset((int)reqprOffset);
						pd.setReqSent(reqSent);
					}
					// storeData unregisters the entry itself; an exception from it or from the CPU
					// work is only printed, with no audit or real-time error.
					storeData(wmiOpTableModel, pd, expressionPostFix, variableColumns, instanceExpr, null);
				}catch(Exception exp){
					exp.printStackTrace();
				}
			}
			else{
				// A null table is only printed to stderr; nothing is stored or audited for it.
				System.err.println("Problem collecting data for "+collectMachineName+", "+className+", "+variableColumns);		// No i18n
			}	
		}
		catch(WMIDataException e){
			// WMI errors for real-time requests are stored as an error on a new CollectedInfo;
			// scheduled polls are audited instead.
			if(pd.rt_listener != null){
				CollectedInfo info = new CollectedInfo();
				info.setAgent(pd.getAgent());
				info.setTime(System.currentTimeMillis());
				info.setErrorMessage(polld, e.getMessage());
				info.setStoreTime(System.currentTimeMillis());
				if(!PollMgr.isWMIPoll){
					new StoreData(info);
				}
				else{
					StoreData storeWMIData = new StoreData();
					storeWMIData.setColinfo(info);
					storeWMIData.storeData();
				}
			}
			else{
				audit.logFailure(pd, e.getMessage(), true);
			}
			if(!isTestMonitor){
				WMIUtil.getInstance().removePD(new Long(pd.getId()));
			}
			return;
		}
		catch(Exception e){
			if(pd.rt_listener != null){
				CollectedInfo info = new CollectedInfo();
				info.setAgent(pd.getAgent());
				info.setTime(System.currentTimeMillis());
				info.setErrorMessage(polld, e.getMessage());
				info.setStoreTime(System.currentTimeMillis());
				if(!PollMgr.isWMIPoll){
					new StoreData(info);
				}
				else{
					StoreData storeWMIData = new StoreData();
					storeWMIData.setColinfo(info);
					storeWMIData.storeData();
				}
			}
			else{
				audit.logFailure(pd, e.getMessage(), true);
			}
			e.printStackTrace();
			if(!isTestMonitor){
				WMIUtil.getInstance().removePD(new Long(pd.getId()));
			}
			return;
		}
		finally {
			// Only drops this method's reference; the caller's HRDetails is unaffected.
			hrd = null;
		}
	}
	
	// Returns the fourth dot-separated token of the name, or DEFAULT if there is none
	private String getInstanceName(String collectDataName){
		
		// For A.B.C.D.E the result is D; for A.B.C it is DEFAULT.
		String instanceName = "DEFAULT";
		StringTokenizer stTo = new StringTokenizer(collectDataName, ".");
		if(stTo.hasMoreTokens()){
			stTo.nextToken();
			if(stTo.hasMoreTokens()){
				stTo.nextToken();
				if(stTo.hasMoreTokens()){
					stTo.nextToken();
					if(stTo.hasMoreTokens()){
						instanceName = stTo.nextToken();
					}
				}
			}
		}
		
		return instanceName;
	}

	/**
	 * Only the AD.DB.FileSize collector is touched: its criteria is replaced whole by Name='path',
	 * the path being the device's AD store file path after appendSlash. Other collectors and null
	 * criteria pass through unchanged.
	 */
	private String processCriteriaForAD(String wmiColletorName, String criteria, String collectMachineName){
			if(criteria != null && wmiColletorName.equals("AD.DB.FileSize")){
				// replace the file path from the Resource. 
				String fp = DataCollectionForDevice.getInstance().getADStoreFilePath(collectMachineName);
				fp = DataCollectionForDevice.getInstance().appendSlash(fp);
				criteria = "Name='"+fp+"'";
			}
			return criteria;
	}
	
	/**
	 * Resolves a criteria placeholder of the form ${SelectQuery.<QUERYNAME>.<COLUMN>}
	 * 
	 * The named select query is run and the criteria is repeated, OR-ed, once for each
	 * value of the column.
	 * 
	 * @param criteria
	 * @param deviceName
	 * @return
	 */
	private String processCriteriaForSQ(String criteria, String deviceName, String collectDataName){
		if(criteria != null){
			int sqIndex = criteria.indexOf("${SelectQuery");	
			if(sqIndex != -1){
				try{
					// The offset 14 is the length of ${SelectQuery. and the text ends at the first
					// closing brace, so that brace must belong to the placeholder; the query name
					// runs to the first dot and the column is the rest.
					String selectQueryAndSelectColumnName = criteria.substring(sqIndex+14, criteria.indexOf("}"));
					String selectQueryName = selectQueryAndSelectColumnName.substring(0, selectQueryAndSelectColumnName.indexOf("."));
					String selectColumnName = selectQueryAndSelectColumnName.substring(selectQueryAndSelectColumnName.indexOf(".")+1, selectQueryAndSelectColumnName.length());
					HashMap criteriaReplaceProps = new HashMap();
					criteriaReplaceProps.put("DEVICENAME", deviceName);
					// Template values for the query criteria: the device, and the collector's
					// fourth dotted token with each $ preceded by a backslash.
					criteriaReplaceProps.put("INSTANCENAME", getInstanceName(collectDataName).replace("$","\\$"));
					SelectQuery criSQ = getSelectQuery(selectQueryName, criteriaReplaceProps);
					// If the query cannot be loaded the placeholder is left in place.
					if(criSQ == null){
						return criteria;
					}
					DataObject criDO = DataAccess.get(criSQ);					
					List selColList = criSQ.getSelectColumns();
					Iterator selColListIte = selColList.iterator();
					Column selCol = null;
					String colName = null;
					String tableAlias = null;
					String tableName = null;
					while(selColListIte.hasNext()){
						selCol = (Column)selColListIte.next();
						colName = selCol.getColumnName();
						if(colName.equals(selectColumnName)){
							tableAlias = selCol.getTableAlias();
							// The column's table alias is mapped back to a table name for the
							// DataObject lookup, falling back to the alias itself.
							tableName = getTableName(criSQ, tableAlias);
							if(tableName == null){
								tableName = tableAlias;
							}
							String beforeStr = criteria.substring(0, sqIndex);
							String afterStr = criteria.substring(criteria.indexOf("}")+1, criteria.length());
							// The first term is the criteria with the placeholder cut out, then
							// one OR term per value: Name='${SelectQuery.Q.C}' with values a and b
							// gives Name='' OR Name='a' OR Name='b'.
							String variableReplaceCriteria = beforeStr+afterStr;
							Iterator selectedValuesIte = criDO.get(tableName, colName);
							String selValue;
							while(selectedValuesIte.hasNext()){
								selValue = selectedValuesIte.next().toString();
								variableReplaceCriteria += " OR "+beforeStr+selValue+afterStr;
							}
							// Returns at the first select column whose name matches; if none
							// matches, the original criteria is returned below.
							return variableReplaceCriteria;
						}
					}
					
				}
				catch(Exception e){
					// Any failure in parsing or querying keeps the unexpanded criteria.
					e.printStackTrace();
					return criteria;
				}
			}
		}
		return criteria;
	}	

	/**
	 * Looks up the query id stored under the name in SelectQueryProps, loads that query and fills
	 * its criteria template from the given values; a missing row or any other error gives null.
	 */
	private SelectQuery getSelectQuery(String selectQueryName, HashMap criteriaReplaceProps){
		try{
			DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps","QUERYNAME"), selectQueryName, QueryConstants.EQUAL));
			Long selQueryID = (Long)selectQueryPropsDO.getFirstValue("SelectQueryProps","QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(selQueryID);
			Criteria cri = sq.getCriteria();
			cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);
			sq.setCriteria(cri);
			return sq;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Linear scan of the query's tables; null when no table has that alias.
	 */
	private String getTableName(SelectQuery sq, String tableAlias){
		Iterator tableListIte = sq.getTableList().iterator();
		Table selTable = null;
		while(tableListIte.hasNext()){
			selTable = (Table)tableListIte.next();
			if(selTable.getTableAlias().equals(tableAlias)){
				return selTable.getTableName();
			}
		}
		return null;
	}
	
	/**
	 * Turns one entry's table into values on a CollectedInfo and stores it. The entry is
	 * unregistered first, so it stays unregistered even if evaluation throws.
	 */
	private void storeData(DefaultTableModel wmiOpTableModel, PolledData pd, 
			Vector expressionPostFix, ArrayList variableColumns, ArrayList instanceExpr, 
			Properties wmiCollProp) throws Exception{
		HashMap valueHashMap;
		CollectedInfo info;
		boolean isTestMonitor = pd.testDataInSync();
		if(!isTestMonitor){
			WMIUtil.getInstance().removePD(new Long(pd.getId()));
		}
		info = new CollectedInfo();
		info.setAgent(pd.getAgent());
		info.setTime(System.currentTimeMillis());
		
		if(instanceExpr == null){// If there is only one instance 
			
			// Single instance: each variable carries all rows as a Vector, and handleCounter takes
			// the first element when computing a delta.
			valueHashMap = getVariableValueHashMap(-1, variableColumns, wmiOpTableModel);
			String instance = "-1"; // No i18n
			// Memory and disk utilization policies store under a fixed instance name; all others
			// use -1.
			if(pd.getPolicyName().equalsIgnoreCase("WMI-MemoryUtilization")){
				instance = "PhysicalMemUtilization";
			}
			// If policy is disk, then take the instance as DiskUtilization
			else if(pd.getPolicyName().equalsIgnoreCase("WMI-DiskUtilization")){
				instance = "DiskUtilization";
			}
			handleCounter(expressionPostFix, valueHashMap, instance, pd,info);// Here to calculate the value using Derivation formula
		}
		else{// If there are multiple instances like disk, ownership, multiple process, file system.
			MultiplePolledData mpd = null;
			// Multi-row values need a MultiplePolledData; a plain entry is wrapped with its id,
			// properties and statistics copied over.
			if(pd instanceof MultiplePolledData){
				mpd = (MultiplePolledData) pd;
			}else{
				mpd = new MultiplePolledData();
				mpd.setId(pd.getId());
				mpd.setProperties(pd.getProperties());
			 	mpd.setMonitorStatistics(pd);
			}
			int totRows = wmiOpTableModel.getRowCount();	
			// An empty table is audited, the loop does nothing, and the empty info is still stored
			// below.
			if(totRows == 0){ 
				audit.logFailure(pd, "Empty response received from device", true); // Have added the audit as response is not coming for the device.
			}
			for(int i=0; i<totRows; i++){			
				HashMap stringValueTable = getVariableValueHashMap(i, variableColumns, wmiOpTableModel);
				// Each row's instance is built from the expression: $Name+_+$Index on a row with
				// Name C: and Index 2 gives C:_2; a missing variable becomes the text null.
				String instance = getVariableReplacedString(instanceExpr, stringValueTable);
				handleCounter(expressionPostFix, stringValueTable, instance, mpd,info);
			}
		}
		// The audit sees the finished info, including any error messages handleCounter set.
		audit.logFailure(info);// No I18N
		info.setStoreTime(System.currentTimeMillis());
		if(isWMIDebug){
			OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " :: Response Processed Time : "+wmiDebugDateFormat.format(System.currentTimeMillis()), 3);
		}
		if(!PollMgr.isWMIPoll){
			new StoreData(info);//to invoke store manager to store the data
		}
		else{
			StoreData storeWMIData = new StoreData();
			storeWMIData.setColinfo(info);
			storeWMIData.storeData();
		}
	}
	
	// Resolves the special tokens of the postfix expression, evaluates it and sets the value on the collected info
	private void handleCounter(Vector expressionPostFix, HashMap valueHashMap, String instance, 
			PolledData pd, CollectedInfo collinfo) throws Exception{
		
		
		String key = pd.getKey();		
		Object obj = null;
		BigInteger lastVal;
		Object valObj;
		String token;
		BigInteger currentVal;
		long prevTime;
		long currentTime;
		long deltaTime;
		int pollPeriod;
		boolean checkForLastValue = false;
		boolean checkDiffValue = false;
		
		// Walks the postfix once, filling valueHashMap for the special tokens before evaluation; a
		// $DELTA token marks the next variable token to be replaced by its change since the last
		// poll.
		Enumeration enu = expressionPostFix.elements();
		while(enu.hasMoreElements()){
			token = (String)enu.nextElement();
			if(isNumber(token)){
				continue;
			}
			else if(oper(token)){
				continue;
			}
			else if(token.equals("$DELTA_TIME")){	    		
				// Replacing $DELTA_TIME with Timein seconds between two pollings, for first time, zero is returned
				prevTime = pd.getLastTimeValue(); // Time taken in milli seconds
				currentTime = System.currentTimeMillis();
				// Whole seconds; a gap of 59,999 ms gives 59.
				deltaTime = (currentTime-prevTime)/1000;
				valueHashMap.put("$DELTA_TIME", String.valueOf(deltaTime));
			}
			else if(token.equals("$POLL_PERIOD")){
				// Replacing $POLL_PERIOD with the frequency in which data are being collected.
				pollPeriod = pd.getPeriod();
				valueHashMap.put("$POLL_PERIOD", String.valueOf(pollPeriod));
			}    	
			else if(token.equals("$DELTA")){
                // If token is $DELTA, then take it to checkDiffValue
				checkDiffValue = true;
				continue;
			}
			else{    		
				// Variable tokens not preceded by $DELTA are left for the evaluator to look up as
				// they are.
				if(checkDiffValue){/*If checkDiffValue is set as true then we will treat this token as variable and process $DELTA*/    				
					long diffVal = -1;
					String val = null;
					obj = valueHashMap.get(token);
					if(obj != null){
						if(obj instanceof Vector){
							/*If same variable appear within several columns then the same will appear in valueHash table as Vector. So it need to taken first vlaue of the vector*/
							valObj = ((Vector)obj).elementAt(0);
							if(valObj != null){
								val = valObj.toString();
							}
						}else{
							val = obj.toString();	
						}
					}
					if(val != null){
						// Raw counters are parsed as BigInteger so large 64-bit values keep full
						// precision; a non-integer text throws out of this method.
						currentVal = new BigInteger(val);
						// The last value is kept per instance and variable, so each disk or
						// process has its own history; for last 1500 and current 1800 the token
						// becomes 300.
						lastVal = handleAndUpdateLastVal(key, currentVal, instance+token); // getting last value for the derived expression
						// First poll or a counter that went backwards: the delta is set to 0 and
						// the entry ends with an error instead of a value.
						if(lastVal == null){
							checkForLastValue = true;
							diffVal = 0; // Delta would be always zero since last value does not exist or counter has been reset
							if(pd.rt_listener != null){
								collinfo.setErrorMessage(pd, "Resetting the counter");
							}
						}else{
							// longValue keeps only the low 64 bits of the difference.
							diffVal = currentVal.subtract(lastVal).longValue();
							// For the read and write latency monitors, an unchanged _Base counter
							// stores 0 at once and skips evaluation, so the zero base is never
							// divided by.
							if(diffVal == 0 && deltaWithBaseMonitors.contains(pd.getName())){
								if(token.endsWith("_Base")){
									if(isWMIDebug){
										OpManagerLogger.WMI_JNI.log("INFO :: " + pd.getId()+":"+pd.getKey()+ " -DiffVal of _Base token $DELTA("+token+") is 0, Hence returing as 0", 3);
									}
									collinfo.setValue(pd, 0L, instance);
									return;
								}
							}
						}
						valueHashMap.put(token, String.valueOf(diffVal));
					}
					checkDiffValue = false;    				
				}
			}    		
		}
		// Average disk latency is computed here rather than by the expression, and only when every
		// delta had a previous value.
		if("WMIAvgDiskLatency".equals(pd.getName()) && !checkForLastValue){	//update the colinfo value
			try{
				if(isWMIDebug){
					OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " - valueHashMap "+valueHashMap, 3);
				}
				
				Double frequency_PerfTime = getValueFromVariablesHash(valueHashMap.get("Frequency_PerfTime"));
				Double avgDisksecPerRead = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead"));
				Double avgDisksecPerWrite = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite"));
				Double avgDisksecPerTrans = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer"));
				Double avgDisksecPerRead_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerRead_Base"));
				Double avgDisksecPerWrite_Base =  getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerWrite_Base"));
				Double avgDisksecPerTrans_Base = getValueFromVariablesHash(valueHashMap.get("AvgDisksecPerTransfer_Base"));
				
				// Any missing counter abandons the poll with neither a value nor an error set.
				if( avgDisksecPerRead == null || avgDisksecPerWrite == null || avgDisksecPerTrans == null ||
						frequency_PerfTime == null || avgDisksecPerRead_Base == null || avgDisksecPerWrite_Base == null || avgDisksecPerTrans_Base == null){
					if(isWMIDebug){
						OpManagerLogger.WMI_JNI.log("Error :: " + pd.getId()+":"+pd.getKey()+ " - WMIAvgDiskLatency poll failed due to few metrics are available - "+valueHashMap, 3);
					}
					return;
				}
				
				// Each latency is counter delta times 1000 over frequency over base delta, or 0
				// when the base delta is 0; for 200000, 10000000 and 4 this gives 5. The three
				// latencies are summed.
				double readLatency = (avgDisksecPerRead_Base.doubleValue() == 0) ? 0 :(avgDisksecPerRead * 1000 / frequency_PerfTime / avgDisksecPerRead_Base);
				double writeLatency = (avgDisksecPerWrite_Base.doubleValue() == 0) ? 0 :(avgDisksecPerWrite * 1000 / frequency_PerfTime / avgDisksecPerWrite_Base);
				double transferLatency = (avgDisksecPerTrans_Base.doubleValue() == 0) ? 0 :(avgDisksecPerTrans * 1000 / frequency_PerfTime / avgDisksecPerTrans_Base);
				
				double overallLatency = readLatency + writeLatency + transferLatency;
				// Numeric type 3 keeps the fraction; other types truncate toward zero.
				if(pd.getNumericType() == 3){
					collinfo.setValue(pd, overallLatency, instance);
				}else{
					collinfo.setValue(pd, (long)overallLatency, instance);
				}
				if(isWMIDebug){
					OpManagerLogger.WMI_JNI.log("POLLID :: " + pd.getId()+":"+pd.getKey()+ " - overall Latency - value "+overallLatency, 3);
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
				if(isWMIDebug){
					OpManagerLogger.printErr(1, "Error :: WMIAvgDiskLatency poll failed for -"+pd.getKey()+". With exception :", ex);
				}
			}
			return;
		}
		
		// A null result is recorded as an error for the entry instead of a value.
		Double evalVal = ee.evaluateExpr(expressionPostFix, valueHashMap);
		if(evalVal == null){
			collinfo.setErrorMessage(pd,"Problem in collecting/processing data from the device");
			return;
		}
		if(checkForLastValue)// If there is no previous value available or the counter has been reset
		{
			// Last values were already updated in the loop above, so the next poll has a base to
			// compare against.
			collinfo.setErrorMessage(pd,"Counter has been reset or Last polled value does not exist for this counter");
			return;
		}	
		// Whole-number types round half up, so 12.5 stores as 13; numeric type 3 stores the double
		// unrounded.
		long currentValue = Math.round(evalVal.doubleValue());	
		if(pd.getPolicyName().equals("WMI-CPUUtilization") && pd.getOid().equals("CPU Utilization ProcessorInformation")){ // To circumvent the problem of diffring instance in In-Memory Data.
			instance="CPU0";
		}
		if(pd.getNumericType() == 3){
			collinfo.setValue(pd, evalVal.doubleValue(), instance);
		}
		else{
			collinfo.setValue(pd, currentValue, instance);
		}	
	}
	
	// Classify binary operators
	private boolean bi_oper(String token){
		// Matches by substring of this text, so each single listed character counts as an
		// operator.
		String validOprTokens="+-*/^%<>|:,";
		if(validOprTokens.indexOf(token) > -1){
			return true;
		}
		return false;
	}
	
	// Classify unary operators
	private boolean unary_oper(String token){
		// The operands sum will be treated to aggregate the data
		if(token.equals("sum"))
			return true;
		return false;
	}
	
	/**
	 * max and min count as operators for handleCounter; sum is handled apart and only kept out of
	 * the variable list.
	 */
	private boolean spl_oper(String token){
		if(token.equals("max"))
			return true;
		if(token.equals("min"))
			return true;
		return false;
	}
	
	/**
	 * Used by handleCounter to skip operator tokens; sum is not included here.
	 */
	public boolean oper(String token){
		if(bi_oper(token))
			return true;
		if(spl_oper(token))
			return true;
		return false;
	}
	
	/**
	 * Stores val as the latest value for key and instance and returns the one it replaces, or null
	 * when there was none. When the stored value is greater than val the counter is taken as
	 * reset: val replaces it and null is returned, so 900 after 1500 yields no delta.
	 */
	private BigInteger handleAndUpdateLastVal(String key, BigInteger val, String instance){
		Hashtable lastValue = null;
		lastValue = (Hashtable)lastValuesTable.get(key);
		if(lastValue == null){
			// A new table is put into lastValuesTable only at the end; the reset branch returns
			// earlier but is only reachable when a table already exists.
			lastValue = new Hashtable();
		}
		BigInteger lastVal =(BigInteger) lastValue.get(instance);
		try{
			if(lastVal!= null && lastVal.compareTo(val) > 0){
				lastValue.put(instance, val);
				System.out.println("Resetting the counter");
				return null;
			}
		}
		catch(NumberFormatException e){
			return null;
		}
		lastValue.put(instance, val);
		lastValuesTable.put(key, lastValue);	
		return lastVal;
	}
	
	/**
	 * Builds variable to value for one row, or for all rows when rowNo is -1. Columns are matched
	 * ignoring case and variables with no column are left out. Row mode expects String cells and
	 * skips nulls; all-rows mode turns each cell into text.
	 */
	private HashMap getVariableValueHashMap(int rowNo, ArrayList variableColumns, DefaultTableModel wmiOpTableModel){
		HashMap variableValueMap = new HashMap();
		Iterator ite = variableColumns.iterator();
		while(ite.hasNext()){
			String variable = ite.next()+"";
			int variableColumnPosition = getColumnPositionForVariable(wmiOpTableModel, variable);
			if(variableColumnPosition != -1){
				if(rowNo == -1){
					int rowCnt = wmiOpTableModel.getRowCount();
					Vector wmiValues = new Vector();
					for(int i=0;i<rowCnt;i++){
						wmiValues.addElement(wmiOpTableModel.getValueAt(i, variableColumnPosition).toString());
					}
					variableValueMap.put(variable, wmiValues);
				}
				else{
					String wmiValue = (String)wmiOpTableModel.getValueAt(rowNo, variableColumnPosition);
					if(wmiValue != null){
						variableValueMap.put(variable, wmiValue);
					}
				}
			}
		}
		return variableValueMap;
	}
	
	/**
	 * Returns the first column whose name equals the variable ignoring case, or -1.
	 */
	private int getColumnPositionForVariable(DefaultTableModel wmiOpTableModel, String variable){
		int totCols = wmiOpTableModel.getColumnCount();
		for(int i=0; i<totCols; i++){
			String columnName = wmiOpTableModel.getColumnName(i);
			if(columnName.equalsIgnoreCase(variable)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Concatenates the tokens, replacing each $ token by that row's value.
	 */
	private String getVariableReplacedString(ArrayList instanceExpr, HashMap stringValueTable){
		String variableReplacedString = "";
		Iterator ite = instanceExpr.iterator();
		while(ite.hasNext()){
			String varTok = ite.next()+"";
			if(varTok.charAt(0) == '$'){
				String exactVariable = varTok.substring(1, varTok.length());
				varTok = stringValueTable.get(exactVariable)+"";
			}
			variableReplacedString += varTok;
		}
		return variableReplacedString;
	}
	
	/**
	 * Collects the names to request from WMI: tokens that are not numbers, operators, sum or $
	 * tokens; for A B - 100 * this gives A and B.
	 */
	private ArrayList getVariables(Vector postFixVect){
		ArrayList variAl = new ArrayList();
		Enumeration enu = postFixVect.elements();
		while(enu.hasMoreElements()){
			String ele = (String)enu.nextElement();
			if(isNumber(ele) == false && ee.oper(ele) == false && unary_oper(ele) == false && !ele.startsWith("$")){
				variAl.add(ele);
			}
		}
		return variAl;
	}
	
	/**
	 * Splits on + without trimming, so spaces stay in the literal parts of the instance name.
	 */
	private ArrayList getStringExpressionAsArrayList(String strExpr){
		ArrayList variAl = new ArrayList();		
		StringTokenizer varToks = new StringTokenizer(strExpr, "+");
		while(varToks.hasMoreTokens()){
			String varTok = varToks.nextToken();
			variAl.add(varTok);
		}
		return variAl;
	}
		
	/**
	 * Adds each trimmed $ token, without its $, to src; names already in src are added again.
	 */
	private void mergeVariablesAlone(ArrayList src, ArrayList toBeMerged){
		String varTok;
		Iterator ite = toBeMerged.iterator();
		while(ite.hasNext()){
			varTok = (ite.next()+"").trim();
			if(varTok.charAt(0) == '$'){
				src.add(varTok.substring(1, varTok.length()));
			}
		}
	}
	
	/**
	 * Anything Double.parseDouble accepts counts as a number, including 1e3.
	 */
	private boolean isNumber(String ele){
		try{
			Double.parseDouble(ele);
			return true;
		}
		catch(NumberFormatException nfe){
			return false;
		}
	}
	
	/**
	 * Deactivates the entry and saves the change through PollAPI; always returns false.
	 */
	private boolean modifyPollData(PolledData pd) throws Exception{
	    	pd.setActive(false);
                if(pollAPI==null)
                	pollAPI=(PollAPI)NmsUtil.getAPI("PollAPI");
		pollAPI.modifyPoll(pd,false);
		return false;
	}

	/**
	 * Reads a value from the map: a Vector gives its first element parsed as a Double, a String
	 * gives a Double only when the evaluator accepts it as numeric, otherwise null. A non-numeric
	 * first element in a Vector throws NumberFormatException.
	 */
	private Double getValueFromVariablesHash(Object val){
		if(val != null){
			Double value = null;
			if(val instanceof Vector){
				//If same variable appear within several columns then the same will appear in valueHash table 
				//as Vector. So it need to taken first vlaue of the vector
				value = new Double(((Vector)val).elementAt(0)+"");
			}
			else if(ee.isValidNumericVal((String)val)){
				value = new Double(val+"");
			}
			return value;
		}
		return null;
	}

	public static boolean isWMIDebug() {
		return isWMIDebug;
	}

	/**
	 * Static, so it switches debug logging for every provider at once.
	 */
	public static void setWMIDebug(boolean isWMIDebug) {
		WMIProvider.isWMIDebug = isWMIDebug;
	}

	/**
	 * One formatter shared by all debug timestamps.
	 */
	public static SimpleDateFormat getWmiDebugDateFormat() {
		return wmiDebugDateFormat;
	}

}
