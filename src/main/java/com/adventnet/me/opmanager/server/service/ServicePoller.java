/*
 * Checks the TCP/application services discovered on each monitored device and keeps their topology
 * status in step with the device. Each regular poll queues a ServicePollingRunnable for the
 * device, and on Windows servers it also runs a WMI service check. The runnable tests every
 * service with up to three attempts and counts failures against each service's threshold. It then
 * updates the checked-out topology objects, raises Service Down or Service Up events, and stores
 * response times as collected data. A shared vector of device names keeps a device from being
 * queued again while its earlier non-immediate run is still pending, and device state changes are
 * passed on to the device's InetService objects.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.application.statuspoll.ApplicationStatusPoller;
import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.WMIProvider;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.StatusMessages;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.statuspoll.DependencyCheck;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIServicesPoller;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Severity levels are read once in the constructor, and every status written afterwards compares
 * against these cached values.
 */
public class ServicePoller extends DefaultCategoryPoller  {

	private TopoAPI tApi;
	private EventAPI eApi;
	private int criticalSeverity;
	private int warningSeverity;
	private int clearSeverity;
	private int unmanagedSeverity;
	private boolean isWinServer;
	private DependencyCheck depChk=null;
	private ApplicationStatusPoller appPoll;
	private DataCollectionAudit audit;
	
	/**
	 * Holds the names of devices that have a non-immediate run queued or running; entries are
	 * added only in checkAndSchedule and removed on every exit path of run.
	 */
	Vector<String> scheduledDevices = new Vector<>();
	
        
	/**
	 * Blocks until both the topology and event APIs can be looked up, retrying every 100 ms, so
	 * the fields used later are never null.
	 */
	public ServicePoller()
	{

		while ( tApi == null )      {	

			tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(Exception e)
                        {
                            
                        }
	
                }
		while(eApi==null){

                        eApi = (EventAPI)NmsUtil.getAPI("EventAPI");
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch(Exception e)
                        {
                            
                        }
		}
		appPoll=new ApplicationStatusPoller();

		depChk = new DependencyCheck();

		// Critical is the highest severity, and clear is the one the iterator's clear position
		// points to.
		SeverityIterator iter = SeverityInfo.getInstance().getIterator();
		iter.moveToHighest();
		criticalSeverity = iter.getCurrent();
		iter.moveToClear();
		clearSeverity = iter.getCurrent();
		// Warning is taken as the severity one step from clear in the iterator's previous
		// direction.
		warningSeverity = iter.getPrevious(1);
		unmanagedSeverity = SeverityInfo.getInstance().getUnknown();

		isWinServer = OpManagerUtil.getInstance().isWinServer();
		audit=DataCollectionAudit.getInstance();
	}

	public void initialize(String category){}

	/**
	 * Always returns null: the service results are stored asynchronously by the scheduled
	 * runnable, not through this poll's return value.
	 */
	public Vector poll(OpManagerObject empObj,PolledData pdata,CollectedInfo info,MultiplePolledData mpd)
	{
		// A run is queued without waiting for it; if one is still pending for this device,
		// checkAndSchedule logs it and returns false.
		new ServicePollingRunnable(empObj.getName(), false).checkAndSchedule();
		// For WMI based service
	    HRDetails hrDet=HostResourceAPI.getInstance().getObject(empObj.getName(), empObj.getType());
	    
	    // WMI checking applies when host-resource details exist for the device or the device is
	    // not SNMP-managed; the lookup result is needed only for this flag.
	    boolean isWMICheckRequired = hrDet!=null|| !empObj.getIsSNMP();
	    PollingInfo pInfo1=null;
	    hrDet=null;
	    // The server OS name must contain "win", case-insensitively, and the device type and
	    // vendor must map to the WMI host-resource type.
	    if(System.getProperty("os.name").toLowerCase().indexOf("win") != -1 
	    		&& HostResourceAPI.getInstance().getHRType(empObj.getType(), empObj.getVendorID()).equals("WMI") && isWMICheckRequired)
	    {
	    	// Polling info is created only for stats-enabled data; otherwise the WMI poller
	    	// receives null.
	    	if(pdata.isStatsEnabled())
	    	{
	    		pInfo1=new PollingInfo (System.currentTimeMillis(), "SERVICE-POLL", pdata.getAgent(), "WIN_SERVICE", pdata.getPeriod());
	    		pInfo1.setMinID((long) -2);
	    	}
	    	new WMIServicesPoller().test(empObj,pInfo1);

	    }
		return null;
	}
		
	public void handleDeviceFail(OpManagerObject empObj,PolledData pdata,CollectedInfo info,MultiplePolledData mpd){}

	/**
	 * Copies each service type and its response time from the table into the collected info under
	 * the given multiple polled data, one value per instance key.
	 */
	private void storeResponseTimes(PolledData pdata, Hashtable serviceTable, 
			CollectedInfo info, MultiplePolledData mpd) {
		
			Enumeration en = serviceTable.keys();
			String instance = null;
			int responseTime =0;

			while( en.hasMoreElements() ) {
			
				instance = (String)en.nextElement();
				responseTime = (Integer)serviceTable.get(instance);
			
				info.setValue(mpd, responseTime, instance);
			
			}
			
		}

	/**
	 * Splits on spaces, so runs of spaces collapse and empty tokens are dropped, and joins tokens
	 * with tok plus a space; for example, "a  b c" with "," gives "a, b, c". An empty or all-space
	 * string yields an empty buffer.
	 */
	public StringBuffer insertSeparators(String s, String tok) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer stok = new StringTokenizer(s, " ");
	
		while( stok.hasMoreTokens() ) {
			String eachTok = stok.nextToken();
			sb.append(eachTok);
		
			if( stok.hasMoreTokens() )
				sb.append(tok+" ");
		}
		return sb;
	}
	public void handleAlarmClearOrDelete(OpManagerObject empObj,Alert alert,PolledData pdata)
	{

	}

	/**
	 * The superclass and, on Windows servers, the WMI service poller handle their own objects
	 * first; then each managed InetService on this interface is set to warning and state 6.
	 */
	public void startDownState(OpManagerObject opmObj)
	{
		super.startDownState(opmObj);

		if(isWinServer)
		{
		    WMIServicesPoller wsPoller=new WMIServicesPoller();
		    wsPoller.startDownState(opmObj);
		}

		Properties crit = new Properties();
		crit.setProperty("interfaceName",opmObj.getName());
		crit.setProperty("managed","true");
		crit.setProperty("classname","InetService");
		
		try
		{

			ManagedObject inetObj = null;
			Iterator it =  tApi.getObjectNamesWithProps(crit).iterator();

			while(it.hasNext())
			{

				String name = (String)(it.next());
				// Services that cannot be checked out within the topology lock timeout are skipped
				// rather than failing the whole loop.
				if ( (inetObj = tApi.checkOut(name,DBServer.topodb.getLockTimeout())) == null)
                                {
                                    continue;
                                }

				inetObj.setStatus(warningSeverity);
 				inetObj.setState(6);
				tApi.updateObject(inetObj,false,true);

				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}

	}

	/**
	 * Same sweep as startDownState, but services get state 3.
	 */
	public void startDependentUnavailable(OpManagerObject opmObj)
	{

		super.startDependentUnavailable(opmObj);

		if(isWinServer)
		{
		    WMIServicesPoller wsPoller=new WMIServicesPoller();
		    wsPoller.startDependentUnavailable(opmObj);
		}

		Properties crit = new Properties();
		crit.setProperty("interfaceName",opmObj.getName());
		crit.setProperty("managed","true");
		crit.setProperty("classname","InetService");
		
		try
		{
			ManagedObject inetObj = null;
			Iterator it =  tApi.getObjectNamesWithProps(crit).iterator();
			while(it.hasNext())
			{
				String name = (String)(it.next());
				if ( (inetObj = tApi.checkOut(name,DBServer.topodb.getLockTimeout())) == null)
                                {
                                    continue;
                                }
					// Services keep their status when the device's own status is clear; the state
					// is set to 3 in either case.
					if(opmObj.getStatus() != clearSeverity)
					inetObj.setStatus(warningSeverity);
				inetObj.setState(3);
				tApi.updateObject(inetObj,false,true);
			}
		}catch(Exception e)
			{
			e.printStackTrace();
			}

	}
	
	/**
	 * Only services whose state still equals the device's previous state are reactivated, through
	 * the superclass's property-based setActive.
	 */
	protected void setActive(OpManagerObject opmObj, int prevState)
	{
		super.setActive(opmObj, prevState);
		if(isWinServer)
		{
		    WMIServicesPoller wsPoller=new WMIServicesPoller();
		    wsPoller.setActive(opmObj, prevState);
		}
		Properties crit = new Properties();
		crit.setProperty("interfaceName",opmObj.getName());
		crit.setProperty("managed","true");
		crit.setProperty("state", Integer.toString(prevState));
		crit.setProperty("classname","InetService");
		setActive(crit, opmObj.getIsSNMP());
	}
	
	/**
	 * Passes the managed InetService objects on this interface to the superclass's property-based
	 * setUnManaged with the new state.
	 */
	protected void setUnManaged(OpManagerObject opmObj, int state){

		super.setUnManaged(opmObj, state);

		if(isWinServer)
		{
		    WMIServicesPoller wsPoller=new WMIServicesPoller();
		    wsPoller.setUnManaged(opmObj, state);
		}

		Properties crit = new Properties();
		crit.setProperty("interfaceName",opmObj.getName());
                crit.setProperty("managed","true");
		crit.setProperty("classname","InetService");
		setUnManaged(crit, state);
	}
	
	protected void setManaged(OpManagerObject opmObj, int prevState)
	{
		super.setManaged(opmObj, prevState);
		if(isWinServer)
		{
		    WMIServicesPoller wsPoller=new WMIServicesPoller();
		    wsPoller.setManaged(opmObj, prevState);
		}
		Properties crit = new Properties();
		crit.setProperty("interfaceName",opmObj.getName());
		// Matches services that are currently unmanaged and whose state equals the device's
		// previous state, then marks each one managed.
		crit.setProperty("managed","false");
		crit.setProperty("state", Integer.toString(prevState));
		crit.setProperty("classname","InetService");
		
		try
		{
			Iterator it =  tApi.getObjectNamesWithProps(crit).iterator();
			while(it.hasNext())
			{
				tApi.setManaged((String)(it.next()),true);
		    	}
		}catch(Exception e)
			{
			e.printStackTrace();
			}
	}

	/**
	 * One scheduled service check for a single device; immediate runs bypass the scheduledDevices
	 * bookkeeping entirely.
	 */
	public class ServicePollingRunnable implements Runnable{
		String deviceMOName = null;
		/**
		 * Captured at construction and used as the schedule time for stats and in log and thread
		 * names.
		 */
		long scheduledTime = System.currentTimeMillis();
		boolean isImmediate = false;
		public ServicePollingRunnable(String deviceMOName, boolean isImmediate ){
			this.deviceMOName = deviceMOName;
			this.isImmediate = isImmediate;
		}
		/**
		 * Returns true only when the scheduler accepts the task. For non-immediate runs the name
		 * is added before scheduling and removed again if the scheduler refuses or throws, so a
		 * refused device can be queued on the next poll.
		 */
		public boolean checkAndSchedule(){
			try{
				if(isImmediate){
					return ServicesScheduler.getInstance().schedule(this,true);
				}
				// Contains and add are separate calls on the vector, so the pending check and the
				// reservation do not happen as one step.
				if(scheduledDevices.contains(deviceMOName)){
					OpManagerLogger.printLog(1,"ServicePoller:::"+deviceMOName + " ServicePolling is still pending"); // No I18N
					return false;
				}
				scheduledDevices.add(deviceMOName);
				if(ServicesScheduler.getInstance().schedule(this,false)){
					OpManagerLogger.printLog(4,"ServicePoller:::"+deviceMOName + ":::"+ scheduledTime + ":::Scheduled at "+ WMIProvider.getWmiDebugDateFormat().format(scheduledTime));
					return true;
				}
				scheduledDevices.remove(deviceMOName);
				OpManagerLogger.printLog(4,"ServicePoller:::"+deviceMOName + ":::"+ scheduledTime + ":::Seems Service Scheduler is busy "+ WMIProvider.getWmiDebugDateFormat().format(scheduledTime));
			}catch (Exception e) {
				if(!isImmediate){
					scheduledDevices.remove(deviceMOName);
				}
				OpManagerLogger.printErr(1,"ServicePoller:::"+deviceMOName + " Exception while scheduling the ServicePoller ", e); // No I18N
			}
			return false;
		}
		/**
		 * Every early return for a non-immediate run removes the device name, as does the finally
		 * block, so the next poll can queue it again.
		 */
		public void run(){
			long startTime = System.currentTimeMillis();
			
			// The thread name carries the device and both the scheduled and start times, which
			// ties stack dumps to a specific run.
			Thread.currentThread().setName("SERVICEPOLLER :: "+deviceMOName+" :: "+WMIProvider.getWmiDebugDateFormat().format(scheduledTime)+" :: "+ WMIProvider.getWmiDebugDateFormat().format(startTime));

			DeviceCache empObj = DeviceCacheHandler.getInstance().getDevice(deviceMOName);
			if(empObj == null){
				OpManagerLogger.printLog(1,"ServicePoller:::"+deviceMOName + " No DeviceCache object found. Hence, service check is skipped."); // No I18N
				if(!isImmediate){
					scheduledDevices.remove(deviceMOName);
				}
				return;
			}
			// On probe installations the check is skipped entirely while the shared folder
			// connection is reported as disconnected.
			if((NmsUtil.isOPMProbe || NmsUtil.isMSPProbe) && SharedFolderConnectionChecker.isNetworkShareDisconnected()){
				if(!isImmediate){
					scheduledDevices.remove(deviceMOName);
				}
				OpManagerLogger.WMI_SCRIPT.log("ServicesPoller::: - Skipped for  "+deviceMOName+" due to Shared fodler disconnection.", 3);
				return;
			}
			// With no discovered services there is nothing to test or store, so the run ends
			// without writing collected data.
			Vector serviceObjects = OpManagerServerUtil.getDiscoveredServiceObjects(empObj.getName());
			if(serviceObjects.isEmpty()){
				if(!isImmediate){
					scheduledDevices.remove(deviceMOName);
				}
				return;
			}
			PollAPI pApi = (PollAPI)NmsUtil.getAPI("PollAPI");
			PolledData pdata = null;
			try {
				// The key is made of tab-separated fields; when this lookup fails, the run is
				// abandoned because response times cannot be stored without the polled data's id
				// and properties.
				pdata = (PolledData)pApi.getPolledData("stat"+"\t"+deviceMOName+"\t"+"2.2.1.16");
			} catch (Exception e) {
				OpManagerLogger.printErr(1,"ServicePoller:::"+deviceMOName + " Unable to get PolledData. Hence, service check is skipped skipped.", e); // No I18N
				if(!isImmediate){
					scheduledDevices.remove(deviceMOName);
				}
				return;
			}
			try{
			CollectedInfo info = new CollectedInfo();
			info.setAgent(deviceMOName);
			MultiplePolledData mpd = new MultiplePolledData();
			mpd.setId(pdata.getId());
			mpd.setProperties(pdata.getProperties());
			// The multiple polled data copies id, properties and stats flag from the looked-up
			// polled data so the stored values attach to it.
			mpd.enableStats(pdata.isStatsEnabled());
			if (mpd.isStatsEnabled()) {
				mpd.setScheduleTime(scheduledTime);
			}
			// Suppression is read once per run, and it applies to every service on the device.
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName());
			Hashtable table = new Hashtable();
			Properties evtPrp = null;
			String message = "";
			boolean clearFlag = false;
			InetService serviceObject = null;
			Enumeration enu = serviceObjects.elements();
			// Each service has its own try block, so an exception on one service is logged and the
			// loop continues with the next.
			while(enu.hasMoreElements()){
				try {
					serviceObject = (InetService)enu.nextElement();
					if(serviceObject == null){
						continue;
					}
					int i = 0;
					int responseTime = 0;
					int failureThreshold = serviceObject.getFailureThreshold();
					int failureCount = serviceObject.getFailureCount();
					PollingInfo pInfo = null;
					// Per-service polling info is recorded only when stats are enabled, tagged
					// with this thread's id.
					if (pdata.isStatsEnabled()) {
						pInfo= new PollingInfo (scheduledTime, "SERVICE-POLL", pdata.getAgent(), serviceObject.getName(), pdata.getPeriod());
						pInfo.setMinID((long) -2);
						pInfo.setThreadProcessID("SERVICE-POLL_"+Thread.currentThread().getId());
						if (info != null) {
							info.addPollingInfo(pInfo);
						}
					}
					//Retry 3 times, if there is no response, then assume the application is not available and make state as down
					while(i<3){
						// Each test attempt is counted in the data collection audit, including
						// retries.
						audit.incrementServicePollCount();
						responseTime = appPoll.test(serviceObject, tApi, pInfo);
						if(responseTime < 0){
							i=i+1;
							// Retries happen only for services not already in warning. A service
							// already in warning gets one attempt, and a failure leaves it
							// untouched because the clear-status branch below does not match.
							if(i<3 && serviceObject.getStatus() != warningSeverity){
								continue;
							}
							// Only a service that is currently clear advances its failure count,
							// and only after three failed attempts. Services in any other status
							// than clear or warning are retried and then left unchanged.
							if(serviceObject.getStatus()== clearSeverity){
								failureCount++;
								serviceObject.setFailureCount(failureCount);
								serviceObject.setStatus(warningSeverity);
								serviceObject.setState(2);
								try {
									ManagedObject newOpmObj = null;
									if( (newOpmObj = tApi.checkOut(serviceObject.getName(),DBServer.topodb.getLockTimeout())) != null){

										newOpmObj.setFailureCount(serviceObject.getFailureCount());
										// For example, with a threshold of 3, the third
										// consecutive failing run makes the counts equal: the
										// topology object goes to state 2 and warning, and a
										// Service Down event is raised unless the device is
										// suppressed.
										if(failureThreshold == failureCount){
											newOpmObj.setState(2);
											if(!isAlarmSuppressed){
												newOpmObj.setFailureCount(serviceObject.getFailureCount());
												newOpmObj.setStatus(warningSeverity);
												evtPrp = new Properties();
												evtPrp.put("ALARMCODE","SERVICE-DOWN_"+serviceObject.getType());
												evtPrp.put("displayName",empObj.getDisplayName());
												evtPrp.put("EVENTTYPE", "Service Down");
												
												message = serviceObject.getType()+" "+StatusMessages.SERVICEWENTDOWNMSG;
												OpManagerServerUtil.generateEvent(empObj.getName(), warningSeverity, empObj.getName()+"_"+serviceObject.getMoID(), empObj.getCategory(), message, evtPrp);
											}else{
												// While alarms are suppressed, reaching the
												// threshold resets the stored count and keeps the
												// service clear, so no down event is raised.
												newOpmObj.setFailureCount(0);
												newOpmObj.setStatus(clearSeverity);
											}
										}else{
											// A count that runs past the threshold is capped at
											// the threshold, and the object is kept down with
											// warning status.
											if(failureCount > failureThreshold){
												newOpmObj.setFailureCount(failureThreshold);
												newOpmObj.setState(2);
												newOpmObj.setStatus(warningSeverity);
											}
										}
										try{
											tApi.updateObject(newOpmObj,false,true);
										}catch(Exception exc){
											exc.printStackTrace();
										}
									}
								}catch(Exception e){ e.printStackTrace(); }
							}
						}else{
							// On success, a service that was not clear is reset to clear, state 1
							// and zero failures. The up event is skipped when the device itself is
							// in state 2.
							if(serviceObject.getStatus() != clearSeverity){
								serviceObject.setFailureCount(0);
								serviceObject.setStatus(clearSeverity);
								serviceObject.setState(1);
								OpManagerLogger.printLog(4,"ServicePoller:::"+deviceMOName+" Updating object "+ serviceObject.getName() + " with properties "+ serviceObject.getProperties());
								try {
									ManagedObject newOpmObj = null;
									if( (newOpmObj = tApi.checkOut(serviceObject.getName(),DBServer.topodb.getLockTimeout())) != null){

										newOpmObj.setFailureCount(0);
										newOpmObj.setStatus(clearSeverity);
										newOpmObj.setState(1);

										tApi.updateObject(newOpmObj,false,true);

										evtPrp = new Properties();
										evtPrp.put("ALARMCODE","SERVICE-UP_"+serviceObject.getType());
										evtPrp.put("displayName",empObj.getDisplayName());
										evtPrp.put("EVENTTYPE", "Service Up");
										message = serviceObject.getType()+" "+StatusMessages.SERVICECAMEUPMSG;
										if(empObj.getState().intValue() != 2) OpManagerServerUtil.generateEvent(empObj.getName(), clearSeverity, empObj.getName()+"_"+serviceObject.getMoID(), empObj.getCategory(), message, evtPrp);
									}
								} catch (Exception ec) {
									OpManagerLogger.printLog(1,"ServicePoller:::"+deviceMOName+" Error in updating the ServiceObject = "+serviceObject.getName()+" - " + ec.getMessage()); // No I18N
									ec.printStackTrace();
								}
							}else{
								// A clear service still marked state 2 is moved back to state 1
								// and gets an up event.
								if(serviceObject.getState() == 2){
									ManagedObject newOpmObj = null;
									if( (newOpmObj = tApi.checkOut(serviceObject.getName(),DBServer.topodb.getLockTimeout())) != null){
										newOpmObj.setState(1);
										tApi.updateObject(newOpmObj,false,true);
										evtPrp = new Properties();
										evtPrp.put("ALARMCODE","SERVICE-UP_"+serviceObject.getType());
										evtPrp.put("displayName",empObj.getDisplayName());
										evtPrp.put("EVENTTYPE", "Service Up");
										message = serviceObject.getType()+" "+StatusMessages.SERVICECAMEUPMSG;
										OpManagerServerUtil.generateEvent(empObj.getName(), clearSeverity, empObj.getName()+"_"+serviceObject.getMoID(), empObj.getCategory(), message, evtPrp);
									}
								}else{
									// A clear service with leftover failures from runs below the
									// threshold gets its count reset, and an up event is raised.
									if(serviceObject.getFailureCount() != 0){
										ManagedObject newOpmObj = null;
										if( (newOpmObj = tApi.checkOut(serviceObject.getName(),DBServer.topodb.getLockTimeout())) != null){
											newOpmObj.setFailureCount(0);
											tApi.updateObject(newOpmObj,false,true);
											evtPrp = new Properties();
											evtPrp.put("ALARMCODE","SERVICE-UP_"+serviceObject.getType());
											evtPrp.put("displayName",empObj.getDisplayName());
											evtPrp.put("EVENTTYPE", "Service Up");
											message = serviceObject.getType()+" "+StatusMessages.SERVICECAMEUPMSG;
											OpManagerServerUtil.generateEvent(empObj.getName(), clearSeverity, empObj.getName()+"_"+serviceObject.getMoID(), empObj.getCategory(), message, evtPrp);
										}
									}
								}
							}
							// A zero response time is stored as 1, and values are keyed by service
							// type, so two services of the same type share one entry.
							if(responseTime == 0) responseTime = 1;
							table.put(serviceObject.getType(), new Integer(responseTime));
						}
						// Forces the loop to end after a success or after the failure handling has
						// run.
						i=3;			
					}

				} catch (Exception e) {
					OpManagerLogger.printLog(4,"ServicePoller:::"+deviceMOName + " Error during App poll"); // No I18N
					e.printStackTrace();
				}
			}
			// The collected info is stored once per run after all services are processed,
			// including services whose checks threw.
			info.setTime(System.currentTimeMillis());
			storeResponseTimes(pdata,table,info,mpd);
			StoreData storeWMIData = new StoreData();
			storeWMIData.setColinfo(info);
			storeWMIData.storeData();
			}finally{
			// Runs even when storing throws, so a failed run does not leave the device blocked
			// from future scheduling.
			if(!isImmediate) scheduledDevices.remove(deviceMOName);
			}
			long endTime = System.currentTimeMillis();
			OpManagerLogger.printLog(4,"ServicePoller:::"+deviceMOName + ":::"+ scheduledTime + ":::Time taken is "+ (endTime-startTime)+"ms. Ended at " + WMIProvider.getWmiDebugDateFormat().format(endTime) + " Scheduled at "+WMIProvider.getWmiDebugDateFormat().format(scheduledTime));
			return;
		}
	}
}
