/*
 * Turns batches of vSphere events polled from a vCenter into OpManager alarms, and also decides
 * whether the batch should trigger inventory rediscovery, entity state updates, VM renames or
 * cache refreshes. A per-vCenter monitor task runs on a shared named scheduler. Each batch it
 * collects is passed to convertVIEventsToOpManager, which keeps only the event types configured
 * for that vCenter. It resolves each event's VM or host to a stored managed object, raises an
 * alarm against that object or against the vCenter itself, and applies any follow-up work once
 * after the loop. The two static event-name lists are filled only on the first scheduling call, so
 * scheduling must happen before conversion for rediscovery and property updates to be recognised.
 */
package com.calvodex.opmanager.virtual.vmware.events;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.vmware.vim25.Event;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareEventUtil {

    /**
     * Simple class names of events that make the whole vCenter be rediscovered. It starts as the
     * shared empty list and is replaced on the first scheduling call.
     */
    private static List<String> rediscoverEventsList = Collections.EMPTY_LIST;
    /**
     * Simple class names of events whose effect is recorded as a property change on the affected
     * VM or host entity. Like the rediscover list, it is filled lazily on the first scheduling
     * call.
     */
    private static List<String> propertyUpdateEventsList = Collections.EMPTY_LIST;

    /**
     * Schedules the task to run 100 ms from now, using an absolute epoch-millisecond time.
     */
    static void scheduleVIEventMonitorTask(Runnable task) {

        scheduleVIEventMonitorTask(task, System.currentTimeMillis() + 100);

    }

    /**
     * Gets the named scheduler, or creates and starts it on first use, fills the event-name lists
     * if still empty, then queues the task at the given absolute time in epoch milliseconds.
     */
    static void scheduleVIEventMonitorTask(Runnable task, long timeToSchedule) {

        String schName = "VMWARE_EVENT_SCHEDULER";
        Scheduler sch = Scheduler.getScheduler(schName);

        if (sch == null) {
            int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
            // A return of -1 means no thread count is configured for this scheduler name, so a
            // pool of 5 threads is used.
            if (maxThreadNo == -1) {
                maxThreadNo = 5;
            }
            sch = Scheduler.createScheduler(schName, maxThreadNo);
            sch.start();
            VirtualLogger.printLog(1, "[VMwareEventMonitor] :: Instantiated VMWARE_EVENT_SCHEDULER scheduler with 5 threads");
        }
        
        // The isEmpty guard makes this block run only once, because after it runs the list is
        // non-empty. Later calls reuse the same list.
        if(rediscoverEventsList.isEmpty()){
        	rediscoverEventsList= new ArrayList<String>(5);
        	rediscoverEventsList.add("DrsVmMigratedEvent");
          	rediscoverEventsList.add("VmMigratedEvent");
        	rediscoverEventsList.add("VmRelocatedEvent");
        	rediscoverEventsList.add("HostAddedEvent");
        }
        
        if(propertyUpdateEventsList.isEmpty()){
        	propertyUpdateEventsList = new ArrayList<String>(12);
        	propertyUpdateEventsList.add("DrsVmPoweredOnEvent");
        	propertyUpdateEventsList.add("VmPoweredOffEvent");
        	propertyUpdateEventsList.add("VmPoweredOnEvent");
        	propertyUpdateEventsList.add("VmSuspendedEvent");
        	propertyUpdateEventsList.add("VmOrphanedEvent");
        	propertyUpdateEventsList.add("VmConnectedEvent");
        	propertyUpdateEventsList.add("VmDisconnectedEvent");
        	propertyUpdateEventsList.add("HostConnectedEvent");
        	propertyUpdateEventsList.add("HostDisconnectedEvent");
        	propertyUpdateEventsList.add("HostConnectionLostEvent");
        	propertyUpdateEventsList.add("VmUuidChangedEvent");
        	propertyUpdateEventsList.add("VmInstanceUuidChangedEvent");     	
        }
        
        sch.scheduleTask(task, timeToSchedule);

    }

    /**
     * Prepares the monitor instance for this vCenter name by setting its DNS name and its
     * configured event map, then schedules it to run at once.
     */
    public static void scheduleVIEventMonitorTask(String dnsName, String moName) {

        VMwareEventMonitor eventMonitor = VMwareEventMonitor.getInstance(moName);
        eventMonitor.setDNSName(dnsName);
        
        Long vcId = VMwareUtil.getvCenterId(moName);
        
        // With no vCenter id, the monitor keeps the new DNS name but gets no desired events and is
        // not scheduled.
        if(vcId == null) {
        	return;
        }

        Map<String, Map> eventsDesired = VMwareUtil.getvCenterDesiredEvents(vcId);
        eventMonitor.setDesiredEvents(eventsDesired);

        // Scheduling failures are printed and not propagated to the caller.
        try {
            scheduleVIEventMonitorTask(eventMonitor);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Replaces the configured event map on the existing monitor only. It does not reschedule the
     * monitor or touch the scheduler.
     */
    public static void setDesiredEventsForvCenter(String vcMOName, Map<String, Map> desiredEvents) {

        VMwareEventMonitor eventMonitor = VMwareEventMonitor.getInstance(vcMOName);
        eventMonitor.setDesiredEvents(desiredEvents);

    }

    /**
     * Removes the monitor task only if the scheduler already exists, but always calls
     * deleteVIEventMonitor on the instance.
     */
    public static void deleteEventMonitorTask(String moName) {

        String schName = "VMWARE_EVENT_SCHEDULER";
        Scheduler sch = Scheduler.getScheduler(schName);
        VMwareEventMonitor viMon = VMwareEventMonitor.getInstance(moName);

        if (sch != null) {
            sch.removeTask(viMon);
        }

        viMon.deleteVIEventMonitor();

    }

    /**
     * Processes one batch of events from a vCenter in order, raising an alarm per accepted event.
     * Rediscovery, property publication, renames and cache updates are collected during the loop
     * and applied once at the end.
     */
    public static void convertVIEventsToOpManager(ArrayList<Event> eventList, String vcDNSName, String vcMOName) {

        Map<String, Map> configuredEvents = VMwareEventMonitor.getInstance(vcMOName).getDesiredEvents();
        // Cleared by any user-based configured event or by any rediscover event. Once false it
        // stays false for the rest of the batch, which stops property updates from being
        // published.
        boolean needProcessing = Boolean.TRUE;
        Long vcId = VMwareServerObject.getInstance(vcMOName).getId();
        Map vcProps = Collections.EMPTY_MAP;
        
        // If the server object has no id, the vCenter id is read from the stored vCenter
        // properties. When those are empty, the whole batch is dropped.
        if(vcId == null) {
        	vcProps = VMwareUtil.getvCenterProps(vcMOName);
        	if(vcProps.isEmpty()) {
        		return;
        	}
        	vcId = (Long) vcProps.get("VCENTER_ID");
        }

        Map<Long, Map> propUpdateDetails = Collections.EMPTY_MAP;
        Map<Long, Map<String,Object>> virtualCacheUpdate = Collections.EMPTY_MAP;
        
        // Caches lookups for this call only, keyed by the managed object reference value. Several
        // events about the same VM or host in one batch then need a single database lookup.
        Map<String, DataObject> tempCache = new HashMap<String, DataObject>(2);
        ServerConnection sc = VMwareSessionHandler.getInstance().getServerConnection(vcMOName);
        boolean vcRediscover = Boolean.FALSE;
        boolean renameVM = Boolean.FALSE;
        boolean updateVCache = Boolean.FALSE;
        // These maps start as the immutable empty map and are replaced by a HashMap before the
        // first put.
        Map<Long, String> renameMap = Collections.EMPTY_MAP;
        APIUtil apiUtil =  APIUtil.getInstance(); 
        for (Event event : eventList) {
            String sourceMO = null;
            String displayName = null;
            // The simple class name, for example VmPoweredOffEvent, is the key used in the
            // configured map and in both static lists.
            String eventName = event.getClass().getSimpleName();
            Map configParams = Collections.EMPTY_MAP;
            if (configuredEvents.containsKey(eventName)) {
                configParams = configuredEvents.get(eventName);
            }

            // Unconfigured event types are skipped entirely: they raise no alarm, cause no
            // rediscovery and make no property change.
            if (configParams.isEmpty()) {
                continue;
            }

            String eventSeverity = (String) configParams.get("SEVERITY");
            // For example, a configured SEVERITY of "error" maps to the critical severity code.
            int sevStatus = getSeverityCode(eventSeverity);
            if (event instanceof VmEvent) {
                VmEvent vmEve = (VmEvent) event;
                // Events on VM templates are only logged at level 4 and never raised.
                if (vmEve.isTemplate()) {
                    VirtualLogger.printLog(4, "[VMwareEventMonitor] :: Template Event  has occured with EventMsg: " + eventName + ":" + event.getFullFormattedMessage());
                    VirtualLogger.printLog(4, "[VMwareEventMonitor] :: Template Event   " + eventName + " has been discarded and not raised");
                    continue;
                }
            }

            // USER_BASED must be present as a Boolean, since it is unboxed directly.
            boolean isUserBased = (Boolean) configParams.get("USER_BASED");
            if (isUserBased) {
                needProcessing = Boolean.FALSE;
            }

            if (rediscoverEventsList.contains(eventName)) {
                vcRediscover = Boolean.TRUE;
                needProcessing = Boolean.FALSE;
            }

            Long entityId = null;
            String entName = null;
            String entType = null;
            String eventVMUuid = null;
            String eventVMIUuid = null;
            Long entityMOID = null;
            boolean isDeviceMO = Boolean.FALSE;

            Map<String, Object> cacheUpdateProp = new HashMap<String, Object>();
            
            try {
                DataObject entityPropsDO = null;
                // Resolves the event's host or VM to its stored database record. Events that are
                // neither host nor VM events leave the record null, so they fall back to the
                // vCenter as the source.
                if (event instanceof HostEvent) {
                    ManagedObjectReference hostMOR = ((HostEvent) event).getHost().getHost();
                    String entityMorId = hostMOR.getVal();
                    // The host is fetched live from the session to read its hardware UUID before
                    // the cache is checked, so this remote call happens for every host event.
                    HostSystem hostEntityRef = (HostSystem) MorUtil.createExactManagedObject(sc, hostMOR);
                    String eventHostUuid = hostEntityRef.getSummary().getHardware().getUuid();
                    if (tempCache.containsKey(entityMorId)) {
                        entityPropsDO = tempCache.get(entityMorId);
                    } else {
                        entityPropsDO = VMwareDBUtil.getInstance().getHostSystemMODO(vcId, eventHostUuid);
                        tempCache.put(entityMorId, entityPropsDO);
                    }
                } else if (event instanceof VmEvent) {
                    ManagedObjectReference vmMOR = ((VmEvent) event).getVm().getVm();
                    VirtualMachine vmEntityRef = (VirtualMachine) MorUtil.createExactManagedObject(sc, vmMOR);
                    entName = vmEntityRef.getName();
                    String entityMorId = vmMOR.getVal();
                    eventVMUuid = vmEntityRef.getSummary().getConfig().getUuid();
                    eventVMIUuid = vmEntityRef.getSummary().getConfig().getInstanceUuid();
                    // VMs are matched in the database by both the BIOS UUID and the instance UUID
                    // read live from the VM's summary.
                    if (tempCache.containsKey(entityMorId)) {
                        entityPropsDO = tempCache.get(entityMorId);
                    } else {
                        entityPropsDO = VMwareDBUtil.getInstance().getVirtualMachineMODO(vcId, eventVMUuid, eventVMIUuid);
                        tempCache.put(entityMorId, entityPropsDO);
                    }
                }

                // Only the first ManagedObject row is used. isDeviceMO becomes true only when such
                // a row exists.
                if (entityPropsDO != null && !entityPropsDO.isEmpty()) {
                    Iterator moIter=entityPropsDO.getRows("ManagedObject");
                    if(moIter.hasNext()){
                        Row r = (Row)moIter.next();
                        sourceMO = (String) r.get("NAME");
                        displayName = (String) r.get("DISPLAYNAME");
                        entityMOID = (Long) r.get("MOID");
                        isDeviceMO = Boolean.TRUE;
                    }
                
                    // The entity mapping row supplies the id and type that later key the property
                    // updates and renames.
                    Iterator<Row> entityIter= entityPropsDO.getRows("VwENTITYMOMAPPING");
                    if(entityIter.hasNext()){
                        Row eR = entityIter.next();
                        entityId = (Long) eR.get("ENTITY_ID");
                        entType = (String) eR.get("ENTITY_TYPE");
                    }
                }
            } catch (Exception e) {
                // Lookup failures are printed. The event then continues with no entity, so it is
                // raised against the vCenter.
                e.printStackTrace();
            }

            // Collect state property updates for the VM or host entity
            if (propertyUpdateEventsList.contains(eventName) && entityId != null) {

                // Allocated on the first property-update event that has a known entity.
                if (propertyUpdateEventsList.contains(eventName) && propUpdateDetails.isEmpty()) {
                    propUpdateDetails = new HashMap<Long, Map>(5);
                }
                Map propertyMap = Collections.EMPTY_MAP;
                // The first event for an entity seeds its map with ENTITY_TYPE. Later events in
                // the batch overwrite the same keys, so the last one wins: VmPoweredOnEvent
                // followed by VmPoweredOffEvent leaves VM_POWERSTATE as poweredOff.
                if (!propUpdateDetails.containsKey(entityId)) {
                    propertyMap = new HashMap<String, String>(1);
                    propertyMap.put("ENTITY_TYPE", entType);
                } else {
                    propertyMap = propUpdateDetails.get(entityId);
                }
                
                // The host connection events in the list match no branch here, so for them only
                // ENTITY_TYPE is recorded.
                if (eventName.equals("VmPoweredOffEvent")) {
                    propertyMap.put("VM_POWERSTATE", "poweredOff");
                } else if (eventName.equals("VmPoweredOnEvent") || eventName.equals("DrsVmPoweredOnEvent")) {
                    propertyMap.put("VM_POWERSTATE", "poweredOn");
                } else if (eventName.equals("VmSuspendedEvent")) {
                    propertyMap.put("VM_POWERSTATE", "suspended");
                } else if (eventName.equals("VmConnectedEvent")) {
                    propertyMap.put("VM_CONNECTIONSTATE", "connected");
                } else if (eventName.equals("VmDisconnectedEvent")) {
                    propertyMap.put("VM_CONNECTIONSTATE", "disconnected");
                } else if (eventName.equals("VmOrphanedEvent")) {
                    propertyMap.put("VM_CONNECTIONSTATE", "orphaned");
                } else if(eventName.equals("VmUuidChangedEvent")){
                	// UUID changes are recorded both as entity properties and as device cache
                	// updates.
                	propertyMap.put("UUID",eventVMUuid);
                	cacheUpdateProp.put("UUID", eventVMUuid);
                }
                else if(eventName.equals("VmInstanceUuidChangedEvent")){
                	propertyMap.put("INSTANCE_UUID",eventVMIUuid);
                	cacheUpdateProp.put("INSTANCE_UUID",eventVMIUuid);
                }
               
                
                propUpdateDetails.put(entityId, propertyMap);

            }
            
           // Rename events turn on rename handling even without a known entity. The new name comes
           // from the live VM name, which is set only for VM events.
           if(eventName.equals("VmRenamedEvent") || eventName.equals("VmAutoRenameEvent")){
              renameVM = Boolean.TRUE;
              
                cacheUpdateProp.put("ENTITY_NAME", entName);
              if(entityId != null) {
               
               if(renameMap.isEmpty()) {
            	   renameMap = new HashMap<Long,String>(1);
               }
               
               renameMap.put(entityId, entName);
               	
              }
            	
           }
       
            // A cache update needs a stored ManagedObject row. The row's MOID is added so the
            // cache entry can be found.
            if(isDeviceMO && !cacheUpdateProp.isEmpty()) {
            	if(virtualCacheUpdate.isEmpty()) {
            		virtualCacheUpdate = new HashMap<Long,Map<String,Object>>(5);
            	}
            	
            	cacheUpdateProp.put("MOID", entityMOID);
            	
            	virtualCacheUpdate.put(entityId, cacheUpdateProp);
            	updateVCache = Boolean.TRUE;
            }
            
            // When no stored managed object was resolved, the event is raised against the vCenter
            // under its display name.
            if (sourceMO == null) {
                if(vcProps.isEmpty()) {
                	vcProps = VMwareUtil.getvCenterProps(vcMOName);
                }
                displayName = (String) vcProps.get("DISPLAYNAME");
                sourceMO = vcMOName;
            }
            
            // The message is prefixed with the event name, for example "VmPoweredOffEvent:"
            // followed by vCenter's formatted text.
            String eventMsg = eventName+":"+event.getFullFormattedMessage();
            try{
            	// Messages with HTML or script content are dropped. If the check itself throws,
            	// the failure is logged and the event is still raised.
            	if(apiUtil.isHTMLContentPresent(eventMsg) || apiUtil.isJSEventExist(eventMsg)) {
                	VirtualLogger.printLog(1, "Vulnerable content found in VMware event message ... So not raising this event "+eventMsg);
                	continue;}
            }catch(Exception e){
            	VirtualLogger.printErr(1, "Exception in finding Vulnerable content for VMware event message ... So not raising this event "+eventMsg,e);
            }
            // An alarm is raised only when the vCenter and the source are both managed and the
            // source is not under alarm suppression.
            boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(sourceMO);
            if (VirtualizationUtil.isDeviceInManagedState(vcMOName) && !isAlarmSuppressed &&
                    VirtualizationUtil.isDeviceInManagedState(sourceMO)) {
                String eventType = getEventAbstractType(event);
                // The entity key joins the event name and the source, for example
                // VmPoweredOffEvent_VMware_ followed by the source name, so repeats from one
                // source share a key.
                String eventEntity = eventName + "_VMware_" + sourceMO;
                VirtualLogger.printLog(4, "[VMwareEventMonitor] :: Event " + eventEntity + " has occured with EventMsg: " + eventMsg);
                DeviceCache dev = DeviceCacheHandler.getInstance().getDevice(sourceMO);
                String category = dev.getCategory();

                OpManagerServerUtil.generateEvent(sourceMO, sevStatus, eventEntity, category, eventMsg, "VMware", displayName, eventType);
            }
            // Host removal always raises an extra Info-severity event, whatever the managed or
            // suppression state. If the event also passed the check above, two events are raised.
            if (eventName.equals("HostRemovedEvent")) {
                String eventType = getEventAbstractType(event);
                String eventEntity = eventName + "_VMware_" + sourceMO;
                VirtualLogger.printLog(1, "[VMwareEventMonitor] :: Event " + eventEntity + " has occured with EventMsg: " + eventMsg);
                DeviceCache dev = DeviceCacheHandler.getInstance().getDevice(sourceMO);
                String category = dev.getCategory();

                int infoSeverity = SeverityInfo.getInstance().getValue("Info");
                OpManagerServerUtil.generateEvent(sourceMO, infoSeverity, eventEntity, category, eventMsg, "VMware", displayName,eventType);
            }

        }

        // Rediscovery takes precedence: when it runs, property publication, renames and cache
        // updates from this batch are all skipped.
        if (vcRediscover) {
            try {

                String[] credArray = null;
                // Child credentials stored for this vCenter id are passed to discovery. Otherwise
                // an empty array is passed.
                if(vcId != null && VMwareConstants.childCredentialsMap.containsKey(vcId)) {
                    List childCredList = (List) VMwareConstants.childCredentialsMap.get(vcId);
                    credArray = (String[]) childCredList.toArray(new String[0]);
                }else{
                    credArray = new String[0];
                }

                if (vcProps.isEmpty()) {
                    vcProps = VMwareUtil.getvCenterProps(vcMOName);
                }

                // Discovery settings such as the scan interval, the display-name option and entity
                // alerts are read from the stored vCenter properties, which are loaded here if not
                // already read.
                VMManagerDiscoveryUtil.performVMwareInventoryDiscovery(Boolean.TRUE, credArray, vcDNSName, vcMOName, Boolean.FALSE, null, vcProps.get("SCAN_INTERVAL") + "", (Boolean) vcProps.get("DISPLAYNAME_AS_ENTITYNAME"), ((Boolean) vcProps.get("RAISE_ENTITY_ALERTS")));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (needProcessing && !propUpdateDetails.isEmpty()) {
            VMwareEventObserverMgr.getInstance().publishVIEvent(propUpdateDetails);
        }

        // Applies the collected new names by entity id. The map may be empty when renamed VMs had
        // no stored entity.
        if(!vcRediscover && renameVM) {
        	VMwareUtil.getInstance().updateEntityNames(renameMap);
        }
        
        // Pushes the collected UUID and name changes into the virtual device cache, keyed by
        // entity id.
        if(!vcRediscover && updateVCache){
        	 VirtualDeviceCacheHandler.getInstance().updateVMwareDevPropToCache(virtualCacheUpdate);
        }
        
    }

    /**
     * Picks the alarm type from the event class: VM events are checked first, then host events,
     * and anything else is plain VMware.
     */
    private static String getEventAbstractType(Event event) {
        String toRet = "VMware";
        try {
            if (event instanceof VmEvent) {
                toRet = "VMware-VM";
            } else if (event instanceof HostEvent) {
                toRet = "VMware-Host";
            }
        } catch (Exception e) {
        }
        return toRet;
    }

    /**
     * Matches case-insensitively and defaults to attention, so "info" or any unknown label gives
     * attention. For example, "Trouble" gives the trouble code. severity must be non-null, since a
     * method is called on it.
     */
    public static int getSeverityCode(String severity) {

        int sevStatus = OpManagerUtil.getInstance().getAttentionSeverity();
        if ((severity.equalsIgnoreCase("warning"))||(severity.equalsIgnoreCase("Trouble"))) {
            sevStatus = OpManagerUtil.getInstance().getTroubleSeverity();
        } else if ((severity.equalsIgnoreCase("error"))||(severity.equalsIgnoreCase("Critical"))) {
            sevStatus = OpManagerUtil.getInstance().getCriticalSeverity();
        } else if (severity.equalsIgnoreCase("clear")) {
            sevStatus = OpManagerUtil.getInstance().getClearSeverity();
        } 

        return sevStatus;

    }
    /**
     * Uses the same matching as getSeverityCode but returns labels. Unlike getSeverityCode, "info"
     * maps here to "Clear" rather than the default "Attention".
     */
    public static String getSeverityType(String severity) {

        String sevStatus = "Attention";
        if ((severity.equalsIgnoreCase("warning"))||(severity.equalsIgnoreCase("Trouble"))) {
            sevStatus = "Trouble";
        } else if ((severity.equalsIgnoreCase("error"))||(severity.equalsIgnoreCase("Critical"))) {
            sevStatus = "Critical";
        } else if (severity.equalsIgnoreCase("Clear") || severity.equalsIgnoreCase("info")) {
            sevStatus = "Clear";
        } 

        return sevStatus;

    }
}
