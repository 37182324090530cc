package com.calvodex.opmanager.virtual.vmware.events;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.ArrayOfEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.PropertyCollector;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements <code>Runnable</code> and acts as a event collector of vCenter
 */
public class VMwareEventMonitor implements Runnable {

    /**
     * Instances of the current class, one per MO name
     */
    private static HashMap<String,VMwareEventMonitor> eventMonitorHandleMap = new HashMap<String,VMwareEventMonitor>();

    private static HashMap<String,String> eventCheckoutVersionMap=new HashMap<String,String>();

    /**
     * Instance of the PropertyCollector
     */
    private PropertyCollector eventPropertyCollector;
    /**
     * Instance of the PropertyFilter
     */
    private PropertyFilter eventPropertyFilter;
    /**
     * Updated version
     */
    private String eventCheckoutVersion;

    /**
     * VC Display Name
     */
    private String vcDNSName;

    /**
     * MO Name
     */
    private String vcMOName;

    /**
     * Hold desired event Hashmap
     */
    private Map<String,Map> desiredEvents = Collections.EMPTY_MAP;

    private List<String> eventsFilterList = Collections.EMPTY_LIST;

    private int proceed = 0;

    private boolean justInitialized=false;

    /**
     * Private constructor which will not allow anyone to create Object other than this class.
     */
    private VMwareEventMonitor(String moName) {
        this.vcMOName = moName;
        this.eventCheckoutVersion = new String();
    }

    /**
     * Used to get an instance of this class.Will create one if it is not created yet.
     * @return the monitor for the given MO name
     */
    public static VMwareEventMonitor getInstance(String moName) {
    	VMwareEventMonitor eventMonitorHandle = null;
    	if(eventMonitorHandleMap.containsKey(moName)){
    		eventMonitorHandle = eventMonitorHandleMap.get(moName);
    	} else {
    		eventMonitorHandle = new VMwareEventMonitor(moName);
    		eventMonitorHandleMap.put(moName, eventMonitorHandle);
    		// Every MO name gets an empty checkout version on creation, so the first wait returns
    		// the full current state.
    		eventCheckoutVersionMap.put(moName,"");
    	}
    	
        return eventMonitorHandle;
    }

    /**
     * set vCenter DNS/Display Name
     * @param dnsName
     */
    public void setDNSName(String dnsName) {
        this.vcDNSName = dnsName;
    }

    /**
     * get desired Events from class variable
     * @return Map
     */
    public Map getDesiredEvents() {
        return this.desiredEvents;
    }

    /* VC Events Related */
    /**
     * Setter for desiredEvents map.</br>
     * This map holds the list of events interested by user.
     * @param events
     */
    public void setDesiredEvents(Map<String,Map> events) {
        this.desiredEvents = events;
    }

    /**
     * Delete the vCenter Event monitor.
     */
    public void deleteVIEventMonitor(){
        this.destroyEventCollector();
        eventMonitorHandleMap.remove(this.vcMOName);
        eventCheckoutVersionMap.remove(this.vcMOName);
        // Set to 3 so the finally block of a run in progress does not reschedule this monitor
        // after it is deleted.
        proceed =3;
    }

    /**
     * Recreate the event history collector if needed.
     * @throws Exception
     */
    public void reCreateEventCollector() throws RemoteException, Exception{
        this.destroyEventCollector();
        this.createEventCollector();
    }

    /**
     * Method to run the thread.
     * @see java.lang.Runnable#run()
     */
    public synchronized void run(){
        if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return;
        }
    	DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(vcMOName);
    	// States 4 and 5 are treated as unmanaged, and no event collection happens for them.
    	if(moCache != null && (moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5)){
    	    VirtualLogger.printLog(4,this.vcMOName+" is unmanaged... so VMware events not running");
    	    return;
        }
    	VirtualLogger.printLog(4,Thread.currentThread().getName() +" is executing for "+this.vcMOName);
        try {
            if((NmsUtil.isOPMProbe || NmsUtil.isMSPProbe) && SharedFolderConnectionChecker.isNetworkShareDisconnected()){
                VirtualLogger.printLog(1,"VMWare Event Processing skipped due to Shared folder disconnection in Probe.. will check the connection after 10 Sec delay");
                // The task returns without rescheduling itself here; the finally block still runs
                // and reschedules it after the 10 second sleep.
                try { Thread.sleep(10 * 1000); } catch (Exception e){  } return;
            }
            /** Settings for waitForUpdates **/
            WaitOptions wo = new WaitOptions();
            // Each wait blocks for at most 17 seconds and returns at most 40 object updates, which
            // bounds how long the synchronized run holds the monitor.
            wo.setMaxWaitSeconds(17);
            wo.setMaxObjectUpdates(40);
            justInitialized=false;
            ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection(this.vcMOName);
            // If the event list changed
                if (sc != null && isEventsListChanged()) {
                    this.reCreateEventCollector();
                    // after recreating, take up the pending updates so they are not processed as new events.
                    UpdateSet tempUpSet = this.eventPropertyCollector.waitForUpdatesEx(this.eventCheckoutVersion, wo);
                    this.eventCheckoutVersion = tempUpSet.getVersion();
                    this.eventCheckoutVersionMap.put(this.vcMOName, this.eventCheckoutVersion);
                    justInitialized = true;
                }

                // justInitialized is true only when the collector was just recreated in this run,
                // which skips the normal wait for this cycle.
                if (sc != null && this.eventPropertyCollector != null && justInitialized == false) {
                    justInitialized = true;
                    // The version is taken from the static map, not the field, so it is the value
                    // saved by the last completed wait for this MO name; an empty string starts
                    // from the collector's current state.
                    this.eventCheckoutVersion = this.eventCheckoutVersionMap.get(this.vcMOName);
                    UpdateSet updateSet = this.eventPropertyCollector.waitForUpdatesEx(this.eventCheckoutVersion, wo);
                    if (updateSet != null && updateSet.getFilterSet() != null) {
                        this.eventCheckoutVersion = updateSet.getVersion();
                        this.eventCheckoutVersionMap.put(this.vcMOName, this.eventCheckoutVersion);
                        VirtualLogger.printLog(4, "[VMwareEventMonitor] :: Event Collected for vCenter " + vcMOName);
                        this.processEventUpdates(updateSet);
                        // Reset only after a non-empty update set is processed; on an empty result
                        // the flag stays true until the next run clears it near the start.
                        justInitialized = false; // set flag false next one.
                    }
                }
            // A completed run clears earlier failures, unless the monitor was deleted meanwhile.
            if (proceed < 3) {
                proceed = 0;
            }
        }catch(Exception ex){
          // retry 3 times before fail.
          proceed++;
          // proceed counts failed runs; from the third failure the task is no longer rescheduled
          // in the finally block.
          if(proceed >=3){
            VirtualLogger.printErr(4,"[VMwareEventMonitor] :: Event Collector stopped for vCenter"+vcMOName,ex);
          }
          if(ex instanceof RequestCanceled) {
                // raised when destroyEventCollector() cancels a pending wait
          }
            return;
        }finally{
        	//Re-schedule if its not canceled or removed
        	Long vCenterID = VMwareUtil.getvCenterId(this.vcMOName);
        	if(vCenterID != null){
        		// Reschedule only while the vCenter is still known and fewer than three failures
        		// have accumulated. deleteVIEventMonitor sets proceed to 3, which also stops
        		// rescheduling.
        		if( proceed < 3){
        		    VMwareEventUtil.scheduleVIEventMonitorTask(this);
        		}	
	        }
            // The counter goes back to zero once rescheduling has stopped, so the monitor can
            // start fresh if it is scheduled again.
            if (vCenterID != null && proceed >= 3) {
                proceed=0;
            }
        }
    }

    /**
     * Create an event history collector, which collects the events as and when created.
     * @throws Exception
     */
    private void createEventCollector() throws RemoteException, Exception{
        ServiceInstance servInst = VMwareSessionHandler.getInstance().getServerConnection(this.vcMOName).getServiceInstance();
        if(servInst==null){
            return;
        }
        // The filter may be null if no event types were built; that value is passed on as it is.
        EventHistoryCollector efc = servInst.getEventManager().createCollectorForEvents(constructEventFilter(servInst));
        //create property spec for event collector
        PropertySpec propSpec = new PropertySpec();
        // Only the latestPage property is watched, so each update carries the newest page of
        // collected events.
        propSpec.setAll(Boolean.FALSE);
        propSpec.setPathSet(new String[]{
            "latestPage"
        });
        propSpec.setType(efc.getMOR().getType());

        //create object spec for event collector
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(efc.getMOR());
        objSpec.setSkip(Boolean.FALSE);
        objSpec.setSelectSet(new SelectionSpec[0]);

        //create property filter spec
        PropertySpec propSpecAry[] ={
            propSpec
        };
        ObjectSpec objSpecAry[] ={
            objSpec
        };
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(propSpecAry);
        spec.setObjectSet(objSpecAry);
        this.eventPropertyCollector = servInst.getPropertyCollector();
        this.eventPropertyFilter = this.eventPropertyCollector.createFilter(spec, true);

        //Clear the eventCheckoutVersion before registering new Event history collector with waitForUpdates()
        this.eventCheckoutVersion = "";
    }

    /**
     * Method to register interested vCenter events to event filter
     * @param sInst : context for event filter
     * @return : eventFilter
     */
    private EventFilterSpec constructEventFilter(ServiceInstance sInst){
        EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
        entitySpec.setEntity(sInst.getRootFolder().getMOR());
        entitySpec.setRecursion(EventFilterSpecRecursionOption.children);
        EventFilterSpec eventFilter = new EventFilterSpec();
        eventFilter.setEntity(entitySpec);
        // An empty map loads the configured events for this vCenter; the loaded map replaces the
        // field.
        if(this.desiredEvents.isEmpty()){
            Long vcId = VMwareUtil.getvCenterId(this.vcMOName);
            this.desiredEvents = VMwareUtil.getvCenterDesiredEvents(vcId);
        }
        if(!this.desiredEvents.isEmpty()){
            eventsFilterList = new ArrayList<String>(this.desiredEvents.size());
            Iterator eventsIter = this.desiredEvents.keySet().iterator();
            while(eventsIter.hasNext()){
                this.eventsFilterList.add((String)eventsIter.next());
            }
            // The three migration events are always added, so the migration status keeps being
            // updated even if the user did not select them.
            if(!eventsFilterList.contains("VmRelocatedEvent")){
                this.eventsFilterList.add("VmRelocatedEvent");
            }
            if(!eventsFilterList.contains("DrsVmMigratedEvent")){
                this.eventsFilterList.add("DrsVmMigratedEvent");
            }
            if(!eventsFilterList.contains("VmMigratedEvent")){
                this.eventsFilterList.add("VmMigratedEvent");
            }
        }else{// if user deleted all the defaults, at least we need the following events just to update the migration status
        	eventsFilterList = new ArrayList<String>(3);
        	eventsFilterList.add("VmRelocatedEvent");
        	eventsFilterList.add("DrsVmMigratedEvent");
        	eventsFilterList.add("VmMigratedEvent");
        }
        if(!this.eventsFilterList.isEmpty()){
            String fieldsArr[] = eventsFilterList.toArray(new String[eventsFilterList.size()]);
            eventFilter.setType(fieldsArr);
            return eventFilter;
        }
        return null;
    }

    /**
     * Destroy the earlier event history collector.
     */
    private void destroyEventCollector(){
        if(this.eventPropertyFilter!= null){
            try{
                if(this.eventPropertyCollector != null){
                    // Cancel any pending wait before destroying the filter. That blocked call then
                    // ends with RequestCanceled.
                    this.eventPropertyCollector.cancelWaitForUpdates();
                }                
                this.eventPropertyFilter.destroyPropertyFilter();
                // Only the collector reference is cleared; the filter field keeps the destroyed
                // filter.
                this.eventPropertyCollector = null;
            }catch(RemoteException re){
            }catch(Exception e){
            }
        }
    }

    /**
     * To check whether any change in events list.
     * @return true if the desired events differ from the filtered events
     */
    private boolean isEventsListChanged(){
    	List<String> currentList = new ArrayList<String>(this.desiredEvents.size());
    	List<String> oldList = eventsFilterList;
        for(String eName : this.desiredEvents.keySet()){
        	currentList.add(eName);
        }
        for(String eName : oldList){
            // Each matched name is removed, so anything left in currentList afterward is newly
            // desired.
            if(currentList.contains(eName)){
            	currentList.remove(eName);
            }else{
                // A name found only in the old list counts as a change, unless it is one of the
                // three migration events that are always added.
                if(!(eName.equals("VmMigratedEvent") || eName.equals("DrsVmMigratedEvent") || eName.equals("VmRelocatedEvent"))){
                    return Boolean.TRUE;
                }
            }
        }
        if(currentList.size() > 0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Processes the event and forwards to <code>VMwareEventUtil</code>
     */
    private void processEventUpdates(UpdateSet updateSet) {
        if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            return;
        }
    	PropertyFilterUpdate filterUpdates[] = updateSet.getFilterSet();
        ArrayList<Event> eventList = new ArrayList<Event>();
        for(PropertyFilterUpdate proFil : filterUpdates){
        	ObjectUpdate objUpdates[] = proFil.getObjectSet();
        	for(ObjectUpdate objUpdate : objUpdates){
        		//verify whether update point to EventHistoryCollector
        		if(!objUpdate.getObj().getType().equals("EventHistoryCollector")){
        			return;
        		}
        		//get object update kind of EventHistoryCollector object
        		ObjectUpdateKind objUpdKind = objUpdate.getKind();
        		//verify state of EventHistoryCollector kind, whether changed or not
        		if(objUpdKind == ObjectUpdateKind.enter || objUpdKind == ObjectUpdateKind.leave || objUpdKind == ObjectUpdateKind.modify){
                    PropertyChange propertyChanges[] = objUpdate.getChangeSet();
        			for(PropertyChange proChange : propertyChanges){
        				Object value = proChange.getVal();
        				PropertyChangeOp op = proChange.getOp();
        				//consider events only added changes
        				if(value == null || ( op != PropertyChangeOp.add && op != PropertyChangeOp.assign)){
        					continue;
        				}
        				com.vmware.vim25.Event[] eventArray = null;
        				// latestPage normally arrives as an ArrayOfEvent, but a single Event value
        				// is also accepted.
        				if(value instanceof ArrayOfEvent){
        					ArrayOfEvent aoe = (ArrayOfEvent)value;
		                    eventArray = aoe.getEvent();
		                    //if eventArray is null then no event is generated
		        			if(eventArray != null){
		        				for( com.vmware.vim25.Event event : eventArray){
                                    eventList.add(event);
		        				}
		        			}
        				}else if(value instanceof Event){
		        			Event raisedEvent = (Event)value;
                            eventList.add((Event) value);
                        }
        			}
        		}
        	}
        }
        // Events are forwarded as one batch per update set, and only when at least one event was
        // found.
        if(eventList.size()>0) {
            VirtualLogger.printLog(4,"[VMwareEventMonitor] :: Going to generate VmwareEvents for vCenter " + vcMOName);
            VMwareEventUtil.convertVIEventsToOpManager(eventList, this.vcDNSName, this.vcMOName);
        }
    }
}
