/*
 * Polls one URL monitor per call, turns the result into up or down state with a failure threshold,
 * writes changed state back and stores the response time. collectData looks up the UrlObject and
 * skips it when its parent device is unmanaged or dependent unavailable. It fetches data through
 * UrlDataHandler, with one retry when the first result is not clear, then raises events through
 * OpManagerServerUtil and copies status, failure count and state into a checked-out topology copy.
 * The shared currentIDs list marks monitors being polled so an overlapping call for the same
 * monitor returns early; the mark is removed once the write-back step finishes or the fetch fails.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlDataHandler;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Protocol provider for URL monitors. When a PolledData is assigned for polling
 * for this protocol, it will be handed over to this provider for the required operations.
 *
 * <p>This objects is a singleton and only an object will be made available in a jvm at
 * any point of time.
 */
public class OpManagerUrlDataCollector implements ProtocolProvider{

	private final String serviceWentDownMsg	= "Url Down";
	private final String serviceCameUpMsg	= "Url Up";
	private boolean service					= true;	
	/**
	 * Obtained in the constructor and cleared by releaseResources.
	 */
	private TopoAPI tApi					= null;
	private static OpManagerUrlDataCollector urlDataCollector	= null;
	/**
	 * IDs of monitors whose poll is in progress, shared by all calls on the singleton.
	 */
	List currentIDs=new Vector();

	private OpManagerUrlDataCollector(){

		// Blocks the first getInstance caller, retrying every 100 ms until the TopoAPI is
		// available.
		while(tApi==null){
			tApi=(TopoAPI)NmsUtil.getAPI("TopoAPI");
			try{
				Thread.sleep(100);
			}catch(Exception e){
			}
		}
	}

	public static OpManagerUrlDataCollector getInstance(){
		if(urlDataCollector==null){
			urlDataCollector=new OpManagerUrlDataCollector();
		}
		return urlDataCollector;
	}



	/**
	 * The operations that does the business rules of the service 
	 * is performed here.   
	 * @param pdatas Vector containing a single PolledData.
	 */
	public void collectData(Vector pdatas){


		PolledData pdata =(PolledData) pdatas.elementAt(0);
		CollectedInfo info = new CollectedInfo();
		info.setAgent(pdata.getAgent());
		info.setTime(System.currentTimeMillis());
		MultiplePolledData mpd = new MultiplePolledData();
		mpd.setId(pdata.getId());
		mpd.setProperties(pdata.getProperties());
		PollingInfo pinfo =null;
		// Timing details are gathered only when stats are enabled for this PolledData; otherwise
		// pinfo stays null and every timing step below is skipped.
		if(pdata.isStatsEnabled()){
		pinfo = new PollingInfo(System.currentTimeMillis(), pdata.getProtocol(), pdata.getAgent(), pdata.getPolicyName(), pdata.getPeriod());
		pinfo.setThreadProcessID(pdata.getThreadProcessID());
		pinfo.setMinID(pdata.getId());
		}

		UrlObject empObj=null;
		OpManagerObject urlParentObj=null;
		boolean storeData =false;
		Long moID = null;
		try{
			// The parent name of the PolledData names the UrlObject; a failed lookup or cast ends
			// the call before anything is marked in progress.
			empObj=(UrlObject)tApi.getByName(pdata.getParentObj());
			moID =new Long(empObj.getMoID());
			empObj.setPollID(pdata.getId());
			// A monitor already in currentIDs is still being polled by another call, so this call
			// returns without collecting.
			if(currentIDs.contains(moID)){
				OpManagerLogger.printLog(4, "url monitors is still pending for  "+empObj.getName());
				return;
			}
		}catch(Exception e){
			System.err.println("Unable to get the Object for -"+pdata.getParentObj());
			e.printStackTrace();
			return;
		}

		// Status and state are captured before polling so later changes can be detected;
		// prevSeverity 4 is the down state that an up event must follow.
		int prevSeverity 	= empObj.getStatus();
		int state			= empObj.getState();
		int currentSeverity	= 0;
		int failureThreshold= empObj.getFailureThreshold();
		int failureCount	= empObj.getFailureCount();

		long operationTime	= System.currentTimeMillis();
		Properties p		= new Properties();
		String displayName	= empObj.getDisplayName();
		String source		= empObj.getName();//No I18N
		String entity		= source+"_Poll";//No I18N
		String errorMsg		= null;
		String eventType	= null;
		String alarmCode	= "";
		boolean flag		= false;
		String category		= "URL";
		int responseTime	= -1;
		
		// With a parent device, events carry its category and display name, and flag makes the
		// parent the event source.
		if(empObj.getParentKey()!=null){
			try{
				urlParentObj = (OpManagerObject)tApi.getByName(empObj.getParentKey());
				category=urlParentObj.getCategory();
				displayName=urlParentObj.getDisplayName();
				flag=true;
			}
			catch(Exception e){
				System.err.println("Unable to get the obj for the url - "+empObj.getParentKey());
				e.printStackTrace();
			}
		}
		
		// 3: dependent unavailable
		if(empObj.getParentKey()!=null && urlParentObj!=null && (!urlParentObj.getManaged() || 	urlParentObj.getState() ==3 )){
			
			OpManagerLogger.printLog(4,"URL Monitor data collection  for device : "+urlParentObj.getDisplayName()+" skipped since Device state is Dependent Unavailable Or Device is Unmanaged..");//NO I18N
			return;
		}
		
		try{
			// Marks the monitor in progress before the fetch; the catch below removes the mark if
			// fetching fails.
			currentIDs.add(new Long(empObj.getMoID()));

			UrlDataHandler urlDataHandler=UrlDataHandler.getInstance();
			p=urlDataHandler.getUrlData(empObj);
			String reqToDev		= p.getProperty("reqToDev");//No I18N
			String respFromDev	= p.getProperty("respFromDev");//No I18N
			if(pinfo!=null && reqToDev!=null && respFromDev!=null){
				pinfo.setReqToDevTime(Long.valueOf(reqToDev));
				pinfo.setReqProcessOffset(Long.valueOf(reqToDev), Long.valueOf(respFromDev), Boolean.TRUE);
			}

			// Any result other than clear is fetched once more and the second result replaces the
			// first, so a failure that recovers on retry is treated as recovered; a request time
			// already set by the first attempt is kept.
			if( Integer.parseInt(p.getProperty("severity")) != SeverityInfo.getInstance().getClear()){//No I18N
				p=urlDataHandler.getUrlData(empObj);
				reqToDev		= p.getProperty("reqToDev");//No I18N
				respFromDev		= p.getProperty("respFromDev");//No I18N
				if(pinfo!=null && reqToDev!=null && respFromDev!=null){
					if(pinfo.getReqToDevTime()==0){
					pinfo.setReqToDevTime(Long.valueOf(reqToDev));
					}
					pinfo.setReqProcessOffset(Long.valueOf(reqToDev), Long.valueOf(respFromDev), Boolean.TRUE);
				}
				
			}
		}catch(Exception ex){
			currentIDs.remove(new Long(empObj.getMoID()));
			System.err.println("Unable to get data for the URL - "+empObj.getName());
			ex.printStackTrace();
			return;
		}

		currentSeverity = Integer.parseInt(p.getProperty("severity"));//No I18N
		if(p.getProperty("responseTime")!=null)
		{
		  responseTime = Integer.parseInt(p.getProperty("responseTime"));
		}
		// Only severities 4 and 5 set event details; any other value leaves alarmCode empty and
		// eventType null.
		switch(currentSeverity){
		// Down details are filled only on the change into 4, while the failure audit counter rises
		// on every down poll, repeated or not.
		case 4:// DOWN State
			if(currentSeverity != empObj.getStatus()){
				errorMsg = p.getProperty("errormsg");//No I18N
				alarmCode="URL-DOWN"+"_"+empObj.getName();
				eventType = "URL DOWN";
				empObj.setState(2);
				if(flag){
					source = empObj.getParentKey();
				}
			
			}
			DataCollectionAudit.getInstance().incrementUrlFailureCount();
			break;
		case 5:
			if (flag) {
				source = empObj.getParentKey();
			}
			alarmCode="URL-UP"+"_"+empObj.getName();
			empObj.setState(1);
			errorMsg = "The URL "+empObj.getUrl()+" is Up";//No I18N
			eventType = "URL UP";//No I18N
			// An up result resumes this PolledData in the watchdog failed cache.
			if(FailedPDUtil.isWatchDogEnabled()){
				FailedPDUtil.getInstance().resumeFailedPD(pdata.getId());
			}
			break;
		}

		boolean updateFlag=false;
		try{
			// Events fire only when status changes. A clear result raises the up event only if the
			// prior status was 4; a non-clear result does nothing while the source is under alarm
			// suppression, and otherwise counts toward the threshold.
			if(currentSeverity != empObj.getStatus()){
				if(currentSeverity == SeverityInfo.getInstance().getClear()){

					if (prevSeverity == 4) {

						updateFlag=true;
						empObj.setFailureCount(0);
						Properties evtProp =new Properties();
						evtProp.setProperty("ALARMCODE",alarmCode);
						evtProp.setProperty("displayName", displayName);
						evtProp.setProperty("URLAddress"+"",empObj.getUrl()); //No I18N
						evtProp.setProperty("EVENTTYPE"+"",eventType); //No I18N
						OpManagerServerUtil.generateEvent(source,currentSeverity,entity,category,errorMsg,evtProp);
						empObj.setStatus(currentSeverity);
					} 

				}
				else{
					if(!SuppressAlarmDBUtil.isDeviceInSuppressionState(source)){
						updateFlag=true;
						failureCount++;
						empObj.setFailureCount(failureCount);
						// Down is raised once the failure count reaches or passes the
						// threshold, after which the count restarts at 0. For example, with a
						// threshold of 3 the third successive failure raises the event. A
						// threshold of 0 or less is never matched.
						if (failureThreshold > 0 && failureCount >= failureThreshold){
							empObj.setFailureCount(0);
							Properties evtProp =new Properties();
							evtProp.setProperty("ALARMCODE",alarmCode);
							evtProp.setProperty("displayName", displayName);
							evtProp.setProperty("URLAddress"+"",empObj.getUrl()); //No I18N
							evtProp.setProperty("EVENTTYPE"+"",eventType); //No I18N
							OpManagerServerUtil.generateEvent(source,currentSeverity,entity,category,errorMsg,evtProp);
							empObj.setStatus(currentSeverity);
						}
					}
				}
			}
			else if( failureCount>0 && currentSeverity!=4){//Error Condition
				// Same status as before with failures counted and not down: for example, a clear
				// monitor that failed once below the threshold and is clear again has its count
				// reset from 1 to 0.
				empObj.setFailureCount(0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		int currentState = empObj.getState();
		// The topology copy is written only when state or counters changed; otherwise only the
		// in-progress mark is cleared.
		if(state != currentState || updateFlag ){
			try{
				UrlObject newUrlObj =null;
				try{
					// Checks out a locked copy from the topology database; a failure leaves
					// newUrlObj null, which is handled just below.
					newUrlObj=(UrlObject)DBServer.topodb.checkOut(empObj.getName(),DBServer.topodb.getLockTimeout());
				}catch(Exception e){
					System.err.println("Unable to check out for url data collection for the url - "+empObj.getName());
					e.printStackTrace();
				}
				if(newUrlObj==null){
					System.err.println("OpManagerUrlDataCollector -- unable to check out URL Object "+empObj.getName());
					currentIDs.remove(new Long(empObj.getMoID()));
				}
				else{
					currentIDs.remove(new Long(empObj.getMoID()));
					// An unmanaged monitor gets no update, but its lock is released with unlock.
					if(newUrlObj.getManaged()){
						newUrlObj.setStatus(empObj.getStatus());
						newUrlObj.setFailureCount(empObj.getFailureCount());
						newUrlObj.setState(empObj.getState());
						tApi.updateObject(newUrlObj,false,true);
					}else{
						DBServer.topodb.unlock(newUrlObj);
					}
				}
			}catch(Exception e){
				System.err.println("Unable to update the object for the url - "+empObj.getName());
				e.printStackTrace();
			}finally{
				// Removal in finally also covers exceptions from updateObject; removing an ID that
				// is already gone has no effect.
				currentIDs.remove(new Long(empObj.getMoID()));
			}
		}
		else {
			currentIDs.remove(new Long(empObj.getMoID()));
		}
		// Calculating Response Time
		if(responseTime !=-1)
		{
		  // A response time of -1 means the result had no responseTime property, so no value is
		  // stored under the "Url" instance.
		  updateResponseTime(responseTime,pdata,info,mpd); // Put the response time to the info object
		}
		// used to store data 
		if(info.getKeys()!=null){
			if(pinfo!=null){
			 pinfo.setAgent(pinfo.getAgent()+"-"+displayName);//No I18N
			 info.addPollingInfo(pinfo);
			 info.setStoreTime(System.currentTimeMillis());
			}		
			// PollMgr.isURLPoll chooses between the StoreData constructor and an explicit
			// setColinfo followed by storeData.
			if(!PollMgr.isURLPoll){
			 new StoreData(info);
			}else{
			 StoreData storeURLData = new StoreData();
			 storeURLData.setColinfo(info);
			 storeURLData.storeData();
			}
		}
	}	  
			private void updateResponseTime(int responseTime,PolledData pdata,CollectedInfo info,MultiplePolledData mpd) {
		    String instance="Url";//No I18N
			info.setValue(mpd,responseTime,instance);
			
	}
	/**
	 * Clears the TopoAPI handle and the singleton, so the next getInstance rebuilds it and waits
	 * for the TopoAPI again.
	 */
	public void releaseResources(){
		tApi=null;
		urlDataCollector=null;
	}

}
