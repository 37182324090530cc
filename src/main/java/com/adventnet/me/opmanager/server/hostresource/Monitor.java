/*
 * Collects host-resource values for a batch of polled data items. It groups the items by category,
 * looks up a command for each category for the host's OS type, and runs those commands through a
 * protocol-specific collector, either on this thread or by scheduling an asynchronous poll. On the
 * synchronous path, getCollectedData builds the category maps and getCollectedDataViaSync runs the
 * commands. processOutput then turns the output lines into numbers inside a ResultProperties,
 * checkDataCollectionFailure audits failures, and saveData builds one CollectedInfo and hands it
 * to StoreData. Static fields, reached through the shared instance, hold the OS configuration
 * helper, a per-agent top-3 result map and the categories tokenized without splitting on spaces.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.poll.OpManagerDataDecoder;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.nms.appln.hostresource.datacollection.common.model.EntityObject;
import com.adventnet.nms.appln.hostresource.datacollection.common.model.SearchObject;
import com.adventnet.nms.applnfw.datacollection.server.AbstractAsyncOperDataStore;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.extranet.utils.server.ExpressionParser;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Monitor
{
	/**
	 * Static, but assigned by every constructor call. It supplies the OS-specific commands,
	 * protocol class, search objects, entity objects, initial command and max sessions used below.
	 */
	private static HostResourceUtil hrUtil = null;
	private static Monitor monitor = null;

	/**
	 * Holds one result string per agent name. A read through getTop3ProcessForAgent removes the
	 * entry, so each stored result is returned at most once. Each constructor call replaces this
	 * with a new empty map.
	 */
	private static Map<String, String> top3Map;

	/**
	 * Output lines for these category ids are split only on tab, newline, carriage return and form
	 * feed, so a column value that contains spaces stays a single token.
	 */
	private static ArrayList<String> toTokenizeWithoutSpace = new ArrayList<String>();

	public Monitor()
	{
		this.hrUtil = HostResourceUtil.getInstance();
		top3Map = new HashMap<String, String>();

		toTokenizeWithoutSpace.add("WMI Mounted Partition of the Device");
		toTokenizeWithoutSpace.add("WMI Free Mounted Partition Space in GB");
		toTokenizeWithoutSpace.add("WMI Used Mounted Partition Space in GB");
	}

	/**
	 * Lazily creates the shared instance under the class lock, so the constructor, and with it the
	 * filling of the static list, runs on the first call only.
	 */
	public static synchronized Monitor getInstance() {
		if(monitor == null){
			monitor = new Monitor();
		}
		return monitor;
	}

	/**
	 * Splits a category id on '#'. For example "abc#x#y" gives [abc, x, y]. It returns null when
	 * there is no '#', and callers take that to mean a plain category rather than a process entry.
	 */
	private Vector getProcessList(String catId) {
		if(catId.indexOf("#")  == -1)
			return null;
		StringTokenizer strtkr = new StringTokenizer(catId, "#");
		Vector processList = new Vector();
		while(strtkr.hasMoreTokens()) {
			processList.add(strtkr.nextToken());
		}
		return processList;
	}

	/**
	 * Builds the command map only for the categories present in catVsPDs. A category with no
	 * configured command is left out, so it produces no output and gets no value later. An OS type
	 * with no configuration yields an empty map.
	 */
	private Properties getCatIdVsCmdForThisHost(String osType, Properties catVsPDs)
	{
		Properties allCatVsCmd = this.hrUtil.getCategoryIdVsCmdForOs(osType);
		Properties hostCatVsCmd = new Properties();
		if(allCatVsCmd == null) {
			System.err.println("Entries not present in HostResource.xml for type -->"+osType);
			return hostCatVsCmd;
		}
		Enumeration en = catVsPDs.keys();
		while(en.hasMoreElements())
		{
			String category = (String)en.nextElement();
			Vector processList = this.getProcessList(category);
			String cmd = null;
			if(processList == null)
            {
				cmd = allCatVsCmd.getProperty(category);
			}
            else
            {
				// A process category such as "abc#x" looks up its command under its first part,
				// "abc", but is stored under the full id.
				String processId = (String)processList.elementAt(0);
				cmd = allCatVsCmd.getProperty(processId);
			}
			if (cmd != null)
            {
                hostCatVsCmd.setProperty(category,cmd);
            }
		}
		return hostCatVsCmd;
	}

	/**
	 * Entry point for one poll batch of a host. It returns null on every path: the results leave
	 * through saveData on the synchronous path, or through the data store passed to schedulePoll
	 * on the asynchronous one.
	 */
	public CollectedInfo getCollectedData(Vector polledList, HRDetails hostDls )
    {
        // The first item decides whether the batch is a test; an empty list counts as not a test.
        // Only non-test batches go through WMIUtil.updatePDList, and its return value is kept to
        // undo that registration if scheduling an asynchronous poll fails.
        boolean isTestMonitor = polledList.size() > 0 ? ((PolledData)polledList.get(0)).testDataInSync() : false;
        ArrayList addedIds = new ArrayList<String>();

       if(!isTestMonitor)
       {
            addedIds = WMIUtil.getInstance().updatePDList(polledList);
       }
       // An empty list stops here, so the code below can read element 0.
       if(polledList.isEmpty())
        {
            return null;
        }

		String osType = hostDls.getType();
		String agent = null;
		String dnsName = null;
		// A single timestamp serves as the schedule time of every stats-enabled item and as the
		// CollectedInfo time, so the whole batch shares one collection time.
		long dcTime = System.currentTimeMillis();
		try
        {
		    // Maps each category (the item's oid) to a Properties of entity name to item. Two
		    // items with the same category and name overwrite each other, and the later one wins.
		    Properties catVsPDs = new Properties();
		    // Stats collection is turned on for the whole batch from the first item's flag only.
		    boolean iscollStats = ((PolledData)polledList.get(0)).isStatsEnabled();

		    for(int i = 0; i < polledList.size(); i++)
            {
		    	PolledData pd = (PolledData)polledList.get(i);

		    	String entityName = pd.getName();
		    	String category = pd.getOid();

		    	Properties entityVsPD = null;

		    	if(pd.isStatsEnabled())
				{
					pd.setScheduleTime(dcTime);
					// Tags the item with protocol and thread id. For example, protocol "X" on
					// thread 42 gives "X-42".
					pd.setThreadProcessID(pd.getProtocol()+"-"+Thread.currentThread().getId()); //No I18N
				}

		    	if (catVsPDs.get(category) != null)
                {
                    entityVsPD =  (Properties)catVsPDs.get(category);
                }
                else
                {
                    entityVsPD = new Properties();
                    catVsPDs.put(category,entityVsPD);
                }

                // An item flagged as multiple-valued that is not already a MultiplePolledData is
                // replaced in the map by a new MultiplePolledData. That copy carries over the id,
                // stats flag, owner, properties, schedule time and thread id, and saveData later
                // works on the copy, not the original.
                if(pd.getIsMultiplePolledData() && !(pd instanceof MultiplePolledData))
                {
		    	   MultiplePolledData mpd = new MultiplePolledData();
		           mpd.setId(pd.getId());
		           mpd.enableStats(pd.isStatsEnabled());
				   mpd.setOwnerName(pd.getOwnerName());
				   mpd.setProperties(pd.getProperties());
				   mpd.setScheduleTime(pd.getScheduleTime());
				   mpd.setThreadProcessID(pd.getThreadProcessID());
                   entityVsPD.put(entityName,mpd);
		        }
		        else
		        {
		    	    entityVsPD.put(entityName,pd);
		        }

		    	// Both values are overwritten on each pass, so the last item's agent and DNS name
		    	// are used for the whole batch.
		    	agent = pd.getAgent();
		    	dnsName = pd.getDnsName();
            }
			Properties catIdVsCmd = this.getCatIdVsCmdForThisHost(osType,catVsPDs);

			Properties hostProps = hostDls.getProperties();
			// Properties rejects a null value, so if the last item has no DNS name this throws and
			// the catch below unregisters the batch.
			hostProps.setProperty("dnsName",dnsName);
			hostProps.setProperty("iscollStats",iscollStats?"true":"false");

			//Flag whether this is a real-time poll.
			PolledData pd = (PolledData)polledList.get(0);
			// Real-time is decided from the first item only, by whether it has a listener
			// attached.
			hostProps.setProperty("isRealTimePoll",(pd.rt_listener!=null)?"true":"false");
			// With no protocol class for the OS type, nothing is collected and the method falls
			// through to return null, with the items still registered.
			PerformDataCollectionIfc pdcifc = hrUtil.getProtocolClass(osType);

			if(pdcifc!=null)
			{
				if(!pdcifc.doesSupportAsync())
				{
					// Runs the commands, audits failures and saves the values on this thread
					// before returning.
					ResultProperties resultProps = this.getCollectedDataViaSync(catIdVsCmd,hostProps,pdcifc,osType);
					/**
					 * Log an entry to datacollection Audit.
					 * If its complete failure then Error string present in result properties is to be taken else proceed with collected status Map.
					 */
					checkDataCollectionFailure(polledList, resultProps);
					this.saveData(agent,dcTime,catVsPDs,resultProps);

					hostProps=null;
					hostDls = null;
					return null;
				}
				else
				{
					// The data store receives everything needed to finish the work later: agent,
					// time, both category maps, host properties and the item list. schedulePoll is
					// then called, and this method returns at once.
					AbstractAsyncOperDataStore aaods = pdcifc.getDataStore();
					aaods.agent = agent;
					aaods.dcTime = dcTime;
					aaods.catVsPDs = catVsPDs;
					aaods.catIdVsCmd = catIdVsCmd;
					aaods.hostProps = hostProps;
					aaods.polledDataList = polledList;
					this.collectDataViaAsync(catIdVsCmd,hostProps,pdcifc,osType,aaods, addedIds);
					hostProps=null;
					CollectedInfo info = null;
					hostDls = null;
					return info;
				}
			}
		}
        catch (Exception ex)
        {
            // Any exception drops the batch: items of a non-test batch are unregistered from
            // WMIUtil, and nothing is saved.
            OpManagerLogger.printErr(1, "Monitor-getCollectedData CLI Polling got interrupted hence removing the poll lists", ex); // No I18N
			if(!isTestMonitor){
				WMIUtil.getInstance().removePDList(polledList);
			}

        }
		hostDls = null;
		return null;
	} 

	/**
	 * Writes audit entries for a synchronous result. On a complete failure that carries an error
	 * message, every item is logged with that message. Otherwise each item whose category and name
	 * are not found in the collected values is logged with the default failure message. Exceptions
	 * are logged and not passed on.
	 */
	private void checkDataCollectionFailure(Vector polledList, ResultProperties resultProps){
		try{
			String errorMsg = null;
			if(FailedPDConstants.isAdditionalLog && !resultProps.getCollectedStatus()){
				FailedPDLogger.printAdditionalLog(4, "Monitor :: checkDataCollectionFailure :: PD size :"+polledList.size()+",CollectedStatus::"+resultProps.getCollectedStatus());
			}
			//if data collection complete failure then use error string to log an entry to DataCollectionAudit
			if(!resultProps.getCollectedStatus() && (errorMsg = resultProps.getErrorMessage()) != null){

				//Log entry to DataCollectionAudit for all PolledDatas
				PolledData pd = null;
				// pd keeps the last item after the loop, and its agent and protocol label the
				// summary log line.
				for (Iterator itr = polledList.iterator(); itr.hasNext();) {
					pd = (PolledData)itr.next();
					DataCollectionAudit.getInstance().logFailure(pd, errorMsg, true);
				}
				if(FailedPDConstants.isAdditionalLog){
					FailedPDLogger.printAdditionalLog(1, "Monitor :: checkDataCollectionFailure :: DataCollection Completely Failed "+(pd == null ? "" : "for-"+pd.getAgent()+"::"+pd.getProtocol())+" due to " +errorMsg);

				}
			}else{
			// if data collection is partial / success then use collected properties map to check and log failure entry if required for url.
				Properties categoryLists = resultProps.getCollectedValuesProps();

				// Reached when collection succeeded, or when it failed without an overall error
				// message.
				Iterator itr = polledList.iterator();
				PolledData pd = null;
				while (itr.hasNext()) {
					pd = (PolledData) itr.next();
					if (!isDataCollectedForEntity(categoryLists,pd.getOid(),pd.getPolicyName(),pd.getName())) {
						if(FailedPDConstants.isAdditionalLog){
							FailedPDLogger.printAdditionalLog(1, "Monitor :: checkDataCollectionFailure :: Stats Not available for Monitor for ::"+pd.getId());
						}
						DataCollectionAudit.getInstance().logFailure(pd, FailedPDConstants.DEFAULT_FAILURE_MSG, true);
          }
        }
      }
    }catch(Exception e){
			FailedPDLogger.printErr(1,"Monitor :: Exception :: checkDataCollectionFailure ::"+e.getMessage(), e);
    }
  }


	/**
	 * Builds one CollectedInfo for all categories of the batch. For each item it unregisters the
	 * item from WMIUtil unless it is a test item, records a category error if there is one, and
	 * otherwise stores the parsed value or values. It then fills in the polling info for each
	 * category that processOutput reported, and hands the result on for storing.
	 */
	void saveData(String agent, long dcTime,Properties catVsPDs,ResultProperties resultProps)
	{
		CollectedInfo cinfo = new CollectedInfo();
		cinfo.setAgent(agent);
		cinfo.setTime(dcTime);

        Map pollInfoMap = resultProps.getpollInfoMap();
        Vector pollV = new Vector();

		Enumeration en = catVsPDs.keys();
		while(en.hasMoreElements())
		{
		    String categoryId = (String)en.nextElement();
		    Properties pds = (Properties)catVsPDs.get(categoryId);


			// These fields are taken from the first item the enumeration returns. Properties
			// enumerates in hash order, not insertion order, so that item need not be the earliest
			// added.
			long minID = 0;			//for pollinginfo
			boolean minMaxFirst = Boolean.TRUE;

			String proto =null;
			String threadID =null ; //for pollinginfo
			int timePeriod = 0; //for pollinginfo

			// Counts the items in this category. The count becomes the PollingInfo max id, so for
			// 3 items minID is the first item's id and maxID is 3.
			int ctr=0;

			Enumeration pdEnum = pds.keys();
			while(pdEnum.hasMoreElements())
			{
					ctr++;
			        String pdName = (String)pdEnum.nextElement();
			        PolledData pd = (PolledData)pds.get(pdName);

					/* For Gettting Details set to Polling Info Object */
					if(minMaxFirst)
					{
						minMaxFirst = Boolean.FALSE;
						minID = pd.getId();
						proto =pd.getProtocol();
						threadID = pd.getThreadProcessID();
					timePeriod = pd.getPeriod();
					}
					
					boolean isTestMonitor = pd.testDataInSync();
					if(!isTestMonitor){
						WMIUtil.getInstance().removePD(new Long(pd.getId()));
					}
					// A category-level error message is recorded against each item of that
					// category, and the continue skips storing any value for it.
					String errMsg = resultProps.getErrorMessage(categoryId);

                    if(errMsg != null)
                    {
						cinfo.setErrorMessage(pd,errMsg);
						continue;
                    }
					if(!pd.getIsMultiplePolledData())
                    {
						// A single-valued item's value is looked up under its own name within the
						// category and stored with the literal instance string "-1".
						long value = resultProps.getCategoryParsingValue(categoryId,pdName);
						//-1 marks a failed collection and is not stored
						if(value != -1)
						{
							cinfo.setValue(pd,value,"-1");
						}
                    }
                    else
                    {
					    // Every entity recorded for the category is stored against this one item,
					    // with the entity name as the instance.
					    Properties p = resultProps.getEntityValues(categoryId);
						Enumeration e = p.keys();
					    while(e.hasMoreElements())
                        {
					        String entity = (String)e.nextElement();
					        long entityValue = resultProps.getCategoryParsingValue(categoryId,entity);
					        //-1 marks a failed collection and is not stored
					        if(entityValue != -1)
					        {
					            cinfo.setValue(pd,entityValue,entity);
					        }
                        }
      }
			}
			  // Only categories for which processOutput put a PollingInfo into the map get one
			  // here. When the collector supplies no polling info, pollInfoMap holds nothing and
			  // no polling info is attached.
			  PollingInfo pinfo =null;
			  //for pollinginfo tables

			  if(pollInfoMap != null && (pinfo = (PollingInfo)pollInfoMap.get(categoryId)) != null)
			  {
				pinfo.setCategory(categoryId);
				pinfo.setMinID(minID);
				pinfo.setMaxID(ctr);
				pinfo.setAgent(cinfo.getAgent());

				pinfo.setThreadProcessID(threadID);
				pinfo.setProtocol(proto);
				pinfo.setPeriod(timePeriod);
				pinfo.setScheduleTime(dcTime);
				// The response creation time is now minus the time the device response arrived.
				pinfo.setRespCrTime(System.currentTimeMillis()-pinfo.getRespFromDevTime(),0);
				pollV.add(pinfo);
			   }
		}
		try
		{
			if(NmsUtil.leeEnabled)
			{
				// Runs before the audit and the store, so the cache holds these values even if
				// storing later fails.
				OpManagerDataDecoder.updateCacheWithLatestCollectedValues(cinfo);
			}
			DataCollectionAudit.getInstance().logFailure(cinfo);
           	if(cinfo!=null)
		    {
				if(pollV.size() > 0){
					cinfo.setPollingInfoList(pollV);
				}
				cinfo.setStoreTime(System.currentTimeMillis());

				// Outside CLI polling, the CollectedInfo is passed to the StoreData constructor
				// and nothing more is done with it here.
				if(!PollMgr.isCLIPoll)
				{
			        StoreData sData = new StoreData(cinfo);
		        }
				else // In the CLI Interface, just storing data without creating a thread
				{
					StoreData storeURLData = new StoreData();
					storeURLData.setColinfo(cinfo);
					storeURLData.storeData();
				}
            }
		}
		catch (Exception e)
		{
           // Storing errors are printed and not passed on, so the caller's return is unaffected.
           e.printStackTrace();
		}
	}

	/**
	 * Public synchronous collection for a caller that already has a command map and host
	 * properties. A vendor name of "microsoft", in any case, makes the code use the Windows type
	 * both for the protocol lookup and for output parsing, whatever the type property says.
	 */
	public ResultProperties getCollectedData(Properties catIdVsCmd, Properties hostProps)
	{
		String osType = hostProps.getProperty("type");
		String vendorName=hostProps.getProperty("VendorName");
		if(vendorName!=null&&vendorName.equalsIgnoreCase("microsoft"))//No I18N
		{

			osType="Windows";
		}
		ResultProperties tempRes= this.getCollectedDataViaSync(catIdVsCmd,hostProps,hrUtil.getProtocolClass(osType),osType);
		hostProps=null;
		return tempRes;
	}

	/**
	 * Runs all commands through the collector in one call. An "ErrorMsg" entry in the outputs
	 * marks a complete failure: the status is set to false and the message is stored without any
	 * parsing. Otherwise processOutput fills resultProps.
	 */
	private ResultProperties getCollectedDataViaSync(Properties catIdVsCmd, Properties hostProps, PerformDataCollectionIfc pdcifc, String osType)
	{
		ResultProperties resultProps = new ResultProperties();
		// The collector receives each command mapped to an empty Vector.
		Hashtable cmdVsOutputVec = this.getCmdVsOutput(catIdVsCmd);
        this.updateHostProps(hostProps,osType);
		Hashtable outputs = pdcifc.doAndGetResult(hostProps,cmdVsOutputVec);
		String errMsg = (String)outputs.get("ErrorMsg");
		if (errMsg != null)
        {
			MonitoringLogger.printLog(4,"Monitor.getCollectedDataViaSync() : errMsg -> "+errMsg+" , device -> "+ hostProps.getProperty("agentName") +" , catIdVsCmd -> "+catIdVsCmd);
			resultProps.setCollectedStatus(false);
			resultProps.setErrorMessage(errMsg);
			return resultProps;
        }
		this.processOutput(outputs,resultProps,catIdVsCmd,osType);
		return resultProps;
    }

	/**
	 * Prepares the commands and host properties as the synchronous path does, then leaves the run
	 * to the scheduler. When schedulePoll returns false, the ids that getCollectedData registered
	 * with WMIUtil are removed again.
	 */
	private void collectDataViaAsync(Properties catIdVsCmd, Properties hostProps, PerformDataCollectionIfc pdcifc,String osType,AbstractAsyncOperDataStore aaods, ArrayList addedIds)
	{
		Hashtable cmdVsOutputVec = this.getCmdVsOutput(catIdVsCmd);
		aaods.cmdVsOutputVec = cmdVsOutputVec;
        this.updateHostProps(hostProps,osType);
		hostProps=null;
		if(!pdcifc.schedulePoll(aaods)){
			WMIUtil.getInstance().removePDList(addedIds);
		}
    }

	/**
	 * Keys are commands, not categories, so categories sharing one command appear as a single key.
	 */
	private Hashtable getCmdVsOutput(Properties catIdVsCmd)
    {
		Hashtable cmdVsOutputVec = new Hashtable();
		if(catIdVsCmd != null)
		{
            Enumeration en = catIdVsCmd.keys();
            while(en.hasMoreElements())
            {
            	String str = (String)en.nextElement();
            	cmdVsOutputVec.put(catIdVsCmd.get(str),new Vector());
            }
        }
		return cmdVsOutputVec;
    }

	/**
	 * Adds the OS type's initial command and max sessions to the caller's properties object,
	 * changing it in place. A value that is not configured leaves that property as it was.
	 */
	private void updateHostProps(Properties hostProps, String osType)
    {
		String initCmd = this.hrUtil.getInitialCommand(osType);
		if(initCmd != null)
        {
            hostProps.setProperty("initialCommand",initCmd);
        }
		String maxSessions = this.hrUtil.getMaxSessions(osType);
		if(maxSessions != null)
		{
			hostProps.setProperty("maxSessions",maxSessions);
        }

		hostProps=null;
	}

	@SuppressWarnings({"deprecation"})	// To suppress the dep warnings
	void processOutput(Hashtable outputs, ResultProperties resultProps, Properties catIdVsCmd, String osType)
	{
		Vector removedCmd = new Vector();
		Enumeration en = catIdVsCmd.keys();
		while(en.hasMoreElements())
		{
			String catId = (String)en.nextElement();
			String processId = null;
			// Plain categories with no '#' are left for the second phase.
			Vector processList = this.getProcessList(catId);
			if(processList == null)
            {
                continue;
            }
			processId = (String)processList.elementAt(0);
			if(this.hrUtil.isProcessId(processId))
			{
				Vector searchObjects = this.hrUtil.getSearchObjects(osType,processId, processList);
				Enumeration sobjs = searchObjects.elements();
				while(sobjs.hasMoreElements())
				{
					SearchObject so = (SearchObject)sobjs.nextElement();
					String cmd = so.getCommand();
					Vector outputForProcess = (Vector)outputs.get(cmd);
					// processId is added once per search object, so the same id can appear several
					// times. The only effect is repeated prefix checks below.
					removedCmd.add(processId);
					// The full category id is passed as getApplnForProcess's processId argument,
					// so values are keyed by category id.
					resultProps = this.getApplnForProcess(catId,so,outputForProcess, resultProps);
                }
			}
		}
		// Removes by prefix: with a handled process id "abc", both "abc#x" and any other category
		// whose id starts with "abc" are dropped from the second phase.
		Enumeration en1 = catIdVsCmd.keys();
		while(en1.hasMoreElements())
		{
			String cats = (String)en1.nextElement();
			Enumeration enPro = removedCmd.elements();
			while(enPro.hasMoreElements())
			{
				String id = (String)enPro.nextElement();
				if(cats.startsWith(id))
				{
					catIdVsCmd.remove(cats);
				}
			}
		}

		// Removing POLLING_INFO keeps it from being read as a command output. Each PollingInfo is
		// also removed by command, so when two categories share a command only the first one
		// enumerated gets it.
		Hashtable pinfoMap = (Hashtable)outputs.remove("POLLING_INFO");
		HashMap pollInfoMap= new HashMap();

		Enumeration en2 = catIdVsCmd.keys();
		while(en2.hasMoreElements())
		{
			String categoryId = (String)en2.nextElement();
			String cmd = (String)catIdVsCmd.get(categoryId);
			ProcessOutput outputObj = (ProcessOutput)outputs.get(cmd);
			PollingInfo pInfo = pinfoMap!=null?(PollingInfo)pinfoMap.remove(cmd):null;
            // isPollErr is set to true on every path here, so every PollingInfo stored below is
            // flagged with true.
            boolean isPollErr =Boolean.TRUE;
		    if(outputObj == null )
			{
                // A missing output object gives the category this error, which saveData records
                // against each of its items, and the overall status becomes false.
                resultProps.setErrorMessage(categoryId,"Error in datacollection");
                resultProps.setCollectedStatus(false);

			}
			else if( outputObj != null &&  outputObj.getCollectedStatus() )
			{
       	 		isPollErr= Boolean.TRUE;
				Vector outputForCmd = outputObj.getOutputData();
				// Every entity object configured for the OS type and category parses the same
				// output lines.
				Vector entityobjectsList = this.hrUtil.getEntitiyObjectsForOsAndCategory(osType,categoryId);
				Enumeration entityList = entityobjectsList.elements();
				while(entityList.hasMoreElements())
				{
					EntityObject entityObj = (EntityObject)entityList.nextElement();
					resultProps = this.processOutputAndGetApplnDataForEntity(categoryId,entityObj,outputForCmd, resultProps);
				}
			}
		    else  //caught exception part
		    {
                // The collector reported a failure for this command, so its own message is
                // recorded against the category.
                resultProps.setErrorMessage(categoryId, outputObj.getErrorMessage());
                resultProps.setCollectedStatus(false);
			}

		    if(pInfo !=null )
			{
				pInfo.setCategory(categoryId);
				pInfo.setIsError(isPollErr);
				pollInfoMap.put(categoryId, pInfo);
			}
		}
		resultProps.setpollInfoMap(pollInfoMap);
	}

	/**
	 * Scans every output line, reads the configured token, trims it and compares it with
	 * matchValue. Criteria 0 is equals, 4 is equals ignoring case, 2 is startsWith, 1 is contains
	 * and 3 is endsWith. Any match stores 1. For example, criteria 2 with "java" and a token
	 * "javaw" gives 1. A line too short for the token is skipped.
	 */
	private ResultProperties getApplnForProcess(String processId, SearchObject so, Vector output,ResultProperties resultProps)
	{
		int matchCriteria = so.getMatchCriteria();
		String matchValue = so.getMatchValue();
		int token = so.getToken();

		for(int i = 0; i < output.size(); i++)
		{
			String value = this.getStringAtToken(token,i,output);
			if(value == null)
			{
				continue;
			}
			value = value.trim();
			if((matchCriteria == 0) && (value.equals(matchValue)))
                {
				    resultProps.setCategoryParsingValue(processId,so.getSearchId(),1);
                }
			else if ( matchCriteria == 4 && value.equalsIgnoreCase(matchValue))
                {
				    resultProps.setCategoryParsingValue(processId,so.getSearchId(),1);
                }
			else if ((matchCriteria == 2) && (value.startsWith(matchValue)))
                {
				    resultProps.setCategoryParsingValue(processId,so.getSearchId(),1);
                }
			else if ((matchCriteria == 1) && (value.indexOf(matchValue) != -1))
                {
				    resultProps.setCategoryParsingValue(processId,so.getSearchId(),1);
                }
			else if ((matchCriteria == 3) && (value.endsWith(matchValue)))
                {
				    resultProps.setCategoryParsingValue(processId,so.getSearchId(),1);
                }
		}
		// A value still at -1 after the scan means no line matched, so absence is stored as 0 and
		// never as a failure.
		if(resultProps.getCategoryParsingValue(processId,so.getSearchId()) == -1){
			resultProps.setCategoryParsingValue(processId,so.getSearchId(),0);
        }
		return resultProps;
	}

	/**
	 * In parse-all mode, each line from linesToSkip on is a row: the entity token names the row,
	 * the other tokens are read by position, and the store expression is evaluated over them and
	 * kept under that entity. Otherwise values are read from fixed line and token positions and
	 * one value is kept under the entity id. Any exception is swallowed and resultProps is
	 * returned as it stands.
	 */
	private ResultProperties processOutputAndGetApplnDataForEntity(String categoryId, EntityObject entityobj, Vector output, ResultProperties resultProps)
	{
		try
        {
		    String entityId = entityobj.getEntityId();
			String tokanizer = null;
			if(categoryId != null && toTokenizeWithoutSpace.contains(categoryId) ){
				tokanizer = "\t\n\r\f";
			}
			if(entityobj.getParseAll())
            {
                // linesToSkip works as a 0-based index here: a value of 2 starts at the third
                // line.
                for(int lineOfOutput = entityobj.getLinesToSkip(); lineOfOutput  < output.size(); lineOfOutput++)
                {
                    // A line with fewer tokens than the entity token gives null and takes the
                    // logging branch. A blank line gives "" and is treated as an entity.
                    String entity = this.getStringAtToken(entityobj.getEntityToken(), lineOfOutput,output, tokanizer);
                    if(entity != null)
                    {
						Hashtable expressionTable = new Hashtable();
						boolean lineCorrupted = false;
						for (int i = 0; i < entityobj.getParseListCount(); i++)
                        {
							String name = entityobj.getName(i);
							int tokenNumber = entityobj.getToken(i);
							// The entity column itself is not a variable in the expression.
							if(name.equals(entityobj.getEntityName())){
								continue;
							}
							String valueObtainedString = this.getStringAtToken(tokenNumber,lineOfOutput,output, tokanizer);
                            
                          // Option 0 cuts the value at a marker and option 1 rewrites it through
                          // an expression. If either step throws, the value keeps what it held
                          // before that step.
                          if(entityobj.doesOptionExist(name)&&valueObtainedString!=null)
                            {
                             try
                             {
                             String igOption =entityobj.getParseOption(name,0);
                             if(igOption!=null)
                             {
			                   	valueObtainedString = this.parseOptionForString(name,valueObtainedString,0,igOption);
                              }
                            String  exOption=entityobj.getParseOption(name,1);
                              if(exOption!=null)
                              {
			                   	valueObtainedString = this.parseOptionForString(name,valueObtainedString,1,exOption);
                               }
                             }catch(Exception e)
                             {
                             }
                           
                         }

							/**
							 * Values are parsed as float and truncated to long.
							 */
                                        if(valueObtainedString != null)
						{
			        	long value = -1;
        				try
        				{
						 // Float parsing followed by a cast truncates, so "12.7" becomes 12 and
						 // "-3.9" becomes -3.
						 float value1 =Float.parseFloat(valueObtainedString);
						 value = (long)value1 ;
					}
					catch(NumberFormatException nfe)
					{
						// One value that is not numeric marks the whole row as corrupted and stops
						// reading its remaining tokens.
						lineCorrupted = true;
						break;
					}
	        				expressionTable.put(name, new Long(value).toString());
						}
                                        else
                            {
								lineCorrupted = true;
								break;
							}
						}

						// This is stored even for a corrupted row, using only the variables read
						// so far. If evaluation throws because a variable is missing, the stored
						// value is -1, which saveData does not keep.
						resultProps.setCategoryParsingValue(categoryId,entity,this.evaluateExpression(entityobj.getStoreValue(), expressionTable));

						if(lineCorrupted)
	            		{
		                	continue;
				}
	                    long result = -1;
						if((entityobj.getApplyThresholdOver() != null) && (entityobj.getApplyThresholdOver() != ""))	//No I18N
            			{
		                    result = this.evaluateExpression(entityobj.getApplyThresholdOver(),expressionTable);
		                }
                    }
                    else
                    {
						// entity not present in current row, do some logging.
						OpManagerLogger.printErr(3, NmsUtil.GetString("No entity(Element) present at token ")+entityobj.getToken(entityobj.getEntityToken())+ 								NmsUtil.GetString(" for ")+entityobj.getCategory()+NmsUtil.GetString(". O/P =")+lineOfOutput ,null);
                    }
                }
            }
            else
            {
		    	Hashtable exprTable = new Hashtable();
			    for(int i = 0; i < entityobj.getParseListCount();i++)
                {
			        String name = entityobj.getName(i);

			        // Line numbers here are 1-based (see getValueForLineToken), unlike the 0-based
			        // row index in parse-all mode.
			        int lineNumber = entityobj.getLine(i);
			        int tokenNumber = entityobj.getToken(i);
			        String valueObtainedString = this.getValueForLineToken(lineNumber,tokenNumber,output);

			        // A missing or non-numeric value becomes 0 in this mode instead of failing the
			        // entity.
			        double value = 0;
                    if(entityobj.doesOptionExist(name)&&valueObtainedString!=null)
                    {
                        try
                        {
                         String igOption =entityobj.getParseOption(name,0);
                         if(igOption!=null)
                         {
                       	    valueObtainedString = this.parseOptionForString(name,valueObtainedString,0,igOption);
                         }
                        String  exOption=entityobj.getParseOption(name,1);
                         if(exOption!=null)
                        {
                    	    valueObtainedString = this.parseOptionForString(name,valueObtainedString,1,exOption);
                        }
                    }catch(Exception e)
                    {
                    }
                  
                }
                    if(valueObtainedString != null)
                    {
                        try	{value = Double.parseDouble(valueObtainedString);}
                        catch(NumberFormatException e){}
					}
					exprTable.put(name,new Double(value).toString());
		        }
			    // Fixed-position entities produce exactly one value each, keyed by the entity id.
			    resultProps.setCategoryParsingValue(categoryId,entityId,this.evaluateExpression(entityobj.getStoreValue(), exprTable));
		        double result = -1;
			    if((entityobj.getApplyThresholdOver() != null)  && (entityobj.getApplyThresholdOver() != ""))	//No I18N
		        {
			        result = this.evaluateExpression(entityobj.getApplyThresholdOver(),exprTable);
		        }
			}
        }
		catch(Exception e)
		{
        }
		return resultProps;
	}

	private String getValueForLineToken(int lineNumber, int tokenNumber, Vector stream)
	{
		String fromOutput = null;
		if(stream.size() < lineNumber)
        {
            return null;
        }
		fromOutput = (String)stream.elementAt(lineNumber -1);
		StringTokenizer outTok = new StringTokenizer(fromOutput);
		if(outTok.countTokens() < tokenNumber)
        {
            return null;
        }
		for(int j = 0; j < tokenNumber - 1; j++)
        {
            outTok.nextToken();
        }
		String value = outTok.nextToken();
		return value;
	}

	/**
	 * Option 0 keeps the text before the first occurrence of optionValue, so "45%" with "%" gives
	 * "45"; a value without the marker is returned unchanged. Option 1 evaluates optionValue with
	 * the value bound to name and returns the rounded result, or null when it is -1. Any other
	 * type gives null.
	 */
	private String parseOptionForString(String name, String valueObtainedString, int optionType, String optionValue)
	{
		String value = null;
		if(valueObtainedString == null)
		{
			return null;
		}

		if(optionType == 0)
		{
			if(valueObtainedString.indexOf(optionValue) != -1)
				value = valueObtainedString.substring(0, valueObtainedString.indexOf(optionValue));
			else
				return valueObtainedString;
		}
		else if(optionType == 1)
		{
			Hashtable exprTable = new Hashtable();
			exprTable.put(name,valueObtainedString);
			long result = this.evaluateExpression(optionValue,exprTable);
			if(result != -1)
				return new Long(result).toString();
			else
				return null;
		}
		else
		{
			return null;
		}
		return value;

	}

	/**
	 * Converts the expression to postfix, binds the variables from exprTable, evaluates it and
	 * rounds to the nearest long, so 2.5 becomes 3. A null expression or any exception gives -1,
	 * so a real result of -1 cannot be told apart from a failure.
	 */
	private long evaluateExpression(String expression,Hashtable exprTable)
	{
		if(expression == null)
		{
			return -1;
		}

		long result = -1;
		try
		{
			ExpressionParser expParser = new ExpressionParser();
			String postfixForm = expParser.convertToPostFix(expression);
			expParser.setVariablesHash(exprTable);
			result = Math.round(expParser.evaluateExpr(postfixForm));
		}
		catch(Exception e)
		{
		}
		return result;
	}

	private String getStringAtToken(int tokenToRetrieve, int lineOfOutput, Vector stream)
	{
		return getStringAtToken(tokenToRetrieve, lineOfOutput, stream, null);
	}

	/**
	 * lineOfOutput is 0-based and tokenToRetrieve is 1-based. A blank line returns "" rather than
	 * null. A null tokenizer means the StringTokenizer default delimiters, which are space, tab,
	 * newline, carriage return and form feed. For example, "  sda1  20 " with token 2 gives "20".
	 */
	private String getStringAtToken(int tokenToRetrieve, int lineOfOutput, Vector stream, String tokenizer)
	{
		String currentLineOfOutput = (String)stream.elementAt(lineOfOutput);
		if(currentLineOfOutput.trim().length() == 0 ){
			return "";
		}
		StringTokenizer outTok = null;
		if(tokenizer != null){
			outTok = new StringTokenizer(currentLineOfOutput,tokenizer);
		}else{
			outTok = new StringTokenizer(currentLineOfOutput);
		}
		if(outTok.countTokens() < tokenToRetrieve)
		{
			return null;
		}
		for(int j = 0; j < tokenToRetrieve - 1; j++)
		{
			outTok.nextToken();
		}
		String valueObtainedString = outTok.nextToken();
		return valueObtainedString;
	}

	/**
	 * Reading removes the entry, so a second call for the same agent returns null until a new
	 * result is set.
	 */
	public String getTop3ProcessForAgent(String agentName)
	{
		return top3Map.remove(agentName);
	}

	/**
	 * Replaces any earlier result for the agent with this one.
	 */
	public void setTop3ProcessInMemory(String agentName, String result)
	{
		top3Map.remove(agentName);
		top3Map.put(agentName,result);
	}

    /**
     * Returns true when the collected values hold a Properties for the oid and either the policy
     * name equals the item name or that Properties has the name as a key. A null map, a missing
     * oid or any exception, such as a null policy name, gives false.
     */
    public boolean isDataCollectedForEntity(Properties categoryLists,String oid, String policyName, String name)
    {

         try
         {
             if (categoryLists == null)
             {
                 return false;
             }

             Properties multiNodeEntities = null;
             if ((multiNodeEntities = (Properties) categoryLists.get(oid)) == null)
             {
                 return false;
             }

             if (policyName.equals(name) || multiNodeEntities.containsKey(name))
             {
                 return true;
             }


         }
         catch (Exception e)
         {
			 FailedPDLogger.printErr(1,"Monitor :: Exception :: isDataCollectedForEntity ::"+e.getMessage(), e);
             return false;

         }
         return false;
     }
}
