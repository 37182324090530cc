/*
 * Runs layer-2 topology discovery for stored maps, both on a recurring schedule and on demand. A
 * lazily created singleton loads the layer-2 properties and the list of device types to ignore,
 * then schedules one recurring Layer2Poll per stored map on a single-threaded scheduler; add, edit
 * and delete keep those futures in Layer2Util in step with the database. Each poll deletes the
 * map's old entries and walks outward from the seed device one level at a time. A level's
 * addresses go to a thread pool of ExecutePoller tasks, tracked by a remaining count and latch
 * held in Layer2Util, and the next level's addresses are then read back from the database. When a
 * level yields no new devices, the mapping is built and, depending on the map's settings, devices
 * are discovered and uplink dependencies set, while static fields carry the run's outcome back to
 * discoverLayer2Map.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.util.WebClientUtilities;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.calvodex.opmanager.server.dependencymapping.UnifiedLayer2MapSchedule;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Singleton whose constructor starts scheduling, so the first getInstance call schedules every
 * stored map.
 */
public class Layer2DiscoveryHandler 
{

    /**
     * Read outside the lock in getInstance; volatile makes a fully constructed handler visible to
     * threads that skip the lock.
     */
    private static volatile Layer2DiscoveryHandler discHandler = null;

    /**
     * A single thread runs every scheduled Layer2Poll, so scheduled walks of different maps never
     * overlap, and a long walk delays the next map's run.
     */
    private ScheduledExecutorService schedExecService = null;
    /**
     * Static and shared by every map's walk. Each ExecutePoller that reaches the SNMP lookup first
     * sets it to empty, then sets it to the address when a level-1 lookup returns no device;
     * discoverLayer2Map reads it after a synchronous run.
     */
    public static String credFail = "";
    /**
     * Static outcome flag: forced true at the start of each level in MiMOMax builds, and otherwise
     * reset to false and then set from Layer2Mapping.mappingExist when a walk ends.
     */
    public static boolean mappingExist = false;
    /**
     * Reloaded from the UNIQUE_SYSNAME system setting at the start of every walk; when true,
     * devices whose SNMP lookup reports "SysnameExist" are recorded as multiple-IP and skipped.
     */
    public static boolean uniqueSysName = true;
    /**
     * Starts true and is set false after a successful addLayer2Map, with no assignment back to
     * true in this class; it is passed to LLDPDiscoveryUtil and decides whether the MiMOMax
     * level-2 step calls lldpUtil.delay().
     */
    public boolean isUpdate = true;
    /**
     * Replaced in the constructor from the LAYER2_PROPERTIES file; LLDPDELAY and
     * layer2DeviceTypesToIgnore are read from it.
     */
    public static Properties layer2Properties = new Properties();
    /**
     * Holds the comma-split entries of layer2DeviceTypesToIgnore, and stays an empty list when
     * that key is absent.
     */
    public static List<String> layer2DeviceTypesToIgnore = new ArrayList();

    /**
     * Double-checked creation: the second null test inside the lock stops two threads that both
     * saw null from each building a handler and scheduling every map twice.
     */
    public static Layer2DiscoveryHandler getInstance()
    {
        if(discHandler == null)
        {
            synchronized(Layer2DiscoveryHandler.class)
            {
                discHandler = discHandler == null ? new Layer2DiscoveryHandler() : discHandler;
            }
        }
        return discHandler;
    }

    /**
     * The order matters: properties must be loaded before getLayer2DevicesToIgnore reads
     * layer2Properties, and scheduling comes last so walks started later see both settings.
     */
    private Layer2DiscoveryHandler()
    {
       schedExecService = Executors.newSingleThreadScheduledExecutor(new Layer2ThreadFactory());
       Layer2Util.getInstance().fFilterList.refreshOIDData();
       layer2Properties = getLayer2Properties();
       layer2DeviceTypesToIgnore = getLayer2DevicesToIgnore();
       scheduleAllLayer2Configurations();
    }
    
    /**
     * Any failure to read the file is printed and an empty Properties is returned, so LLDPDELAY
     * falls back to "0" and no device types are ignored.
     */
    private Properties getLayer2Properties() {
		String confFilePath = FileConstants.LAYER2_PROPERTIES;
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(new File(confFilePath)));
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		return prop;
	}
    
    /**
     * Nothing is scheduled in the online demo or when the database returns no list. The whole loop
     * is inside one try, so an exception for one map stops scheduling of the maps after it.
     */
    private void scheduleAllLayer2Configurations()
    {
        try
        {
            if(OnLineDemoXMLParser.getInstance().isOnLineDemo())
            {
                return ;
            }

            List<Map> l2MapsList = Layer2DBHandler.getInstance().getAllLayer2Configuration();
            if(l2MapsList == null)
            {
                return ;
            }

            long currTime = System.currentTimeMillis();
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: All Layer2 Map List "+l2MapsList);

            Iterator ite = l2MapsList.iterator();
            while(ite.hasNext())
            {
                Map l2Map = (Map)ite.next();
                // Intervals are stored in days and converted to milliseconds here; 1 day gives 1 ×
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long scheduleInterval = (((long)(Long)l2Map.get("scheduleInterval"))*24*60*60*1000); 
                long lastUpdated = (Long)l2Map.get("lastUpdated");
                long mapId = (Long)l2Map.get("mapId");

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map scheduleInterval "+scheduleInterval+" lastUpdated : "+lastUpdated+" mapId : "+mapId);

                ScheduledFuture scheduleFuture = null;
                // An overdue map first runs after 30 minutes, otherwise when its interval expires.
                // Example: interval 7 days, last updated 2 days ago, gives a first run in 5 days
                // and every 7 days after that; last updated 9 days ago gives a first run in 30
                // minutes.
                if((lastUpdated+scheduleInterval) < currTime)
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapId+" going to schedule after 1800000 millieseconds");
                    // scheduleAtFixedRate rejects a period of zero or less with
                    // IllegalArgumentException, so a stored interval of 0 days ends in the outer
                    // catch.
                    scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId),30*60*1000,scheduleInterval,TimeUnit.MILLISECONDS);
                }
                else
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapId+" going to schedule after "+((lastUpdated+scheduleInterval)-currTime)+" millieseconds");
                    scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId),(lastUpdated+scheduleInterval)-currTime,scheduleInterval,TimeUnit.MILLISECONDS);
                }
                // Stored per mapId in Layer2Util so edit and delete can find and remove this map's
                // schedule.
                Layer2Util.getInstance().setScheduledFuture(mapId,scheduleFuture);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    // 1 - Success :: -1 - Failed
    public int addLayer2Map(String mapName, String seedDevice, int scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, boolean autoDependency, boolean autoDiscovery)
    {
        // The configuration row is stored first to obtain mapId; visual props, subnet, credential
        // and protocol rows are then collected into one DataObject and written only if all three
        // add calls report success. Every failure path deletes the map by id and drops its cache
        // entry, and returns -1.
        try
        {
            long mapId = -1;
            Layer2DBHandler l2DBHandler = Layer2DBHandler.getInstance();
            
            mapId = Layer2DBHandler.getInstance().addLayer2Configuration(mapName,seedDevice,scheduleInterval,autoDependency,autoDiscovery);
            try
            {
                DataObject dObj = new WritableDataObject();
				l2DBHandler.addDefaultVisualProps(mapId,dObj);
				boolean subnetAdded = l2DBHandler.addSubnetConfiguration(mapId,startAddr,endAddr,subnetMask,dObj);
            	boolean credenAdded = l2DBHandler.addCredentialMap(mapId,credSet,dObj);
            	boolean protocolAdded = l2DBHandler.addDiscoveryProtocolMapping(mapId,discoveryProtocols,dObj);

				// The cache entry is added before the success check, which is why the failure
				// branch below must remove it again.
				if(!Layer2Util.getInstance().isL2MapExist(mapId)){
					Layer2Util.getInstance().setL2MapCache(mapId,mapName);	
				}
				
				if(!(subnetAdded && credenAdded && protocolAdded) )
				{
					l2DBHandler.deleteLayer2Map(mapId);
					Layer2Util.getInstance().deleteL2MapCache(mapId);
					return -1;
				}

				// One add call writes all the collected rows together, after validation has
				// passed.
				DataAccess.add(dObj);

                // Days become minutes, and the first run comes one full interval after adding, not
                // at once. Example: 7 days gives 7 × 24 × 60 = 10,080 minutes. An interval of 0
                // makes scheduleAtFixedRate throw, which the inner catch turns into a rollback and
                // -1.
                long scheduleIntervelMin = (scheduleInterval*24*60);
                
                ScheduledFuture scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId),scheduleIntervelMin,scheduleIntervelMin,TimeUnit.MINUTES);
                Layer2Util.getInstance().setScheduledFuture(mapId,scheduleFuture);
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapName+" added successfully");
            }
            catch(Exception ex)
            {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer2 Map:::: "+mapName,ex);
                l2DBHandler.deleteLayer2Map(mapId);
                Layer2Util.getInstance().deleteL2MapCache(mapId);
                return -1;
            }
        }
		catch(Exception ex)
        {

        	// Reached when creating the configuration itself fails, before any mapId exists, so
        	// there is nothing to roll back.
        	OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer2 Layer2Configuration:::: "+mapName,ex);
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer 2 Map:::: "+mapName,ex);
            return -1;
        }
        
        // This is reached only on success, since the inner catch rolls the map back and returns
        // -1.
        isUpdate = false;
        return 1;
    }

    // 1 - Success :: -1 - Failed
    public int editLayer2Map(String mapName, String seedDevice, String scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, Boolean autoDependency, Boolean autoDiscovery)
    {

        // The stored row is read first for mapId and the current interval; a null scheduleInterval
        // argument keeps the stored value. Rescheduling happens only after the database edit
        // returns 1, so a failed edit leaves the old schedule running. Any exception gives -1.
        try
        {
          	DataObject dObj = Layer2DBHandler.getInstance().getLayer2Configuration(mapName);
			Row confRow = dObj.getRow("LAYER2CONFIGURATION");
			long mapId = (Long) confRow.get("MAPID");
			int scheduleIntervalMin = Integer.parseInt(confRow.get("SCHEDULEINTERVAL") + "");
            int resp = Layer2DBHandler.getInstance().editLayer2Map(mapName,seedDevice,scheduleInterval,startAddr,endAddr,subnetMask,discoveryProtocols,credSet,autoDependency,autoDiscovery);
            if(resp!=1)
            {
                return -1;
            }
            // Example: "3" becomes 3 × 24 × 60 = 4,320 minutes. Parsing happens after the database
            // edit has already returned.
            scheduleIntervalMin = (scheduleInterval != null ? Integer.parseInt(scheduleInterval) : scheduleIntervalMin);
            scheduleIntervalMin = scheduleIntervalMin * 24 * 60;
			
			// The old future is removed before the new one is registered; the new schedule
			// restarts the interval from now, whatever lastUpdated holds.
			Layer2Util.getInstance().removeScheduledFuture(mapId);
	                
			ScheduledFuture scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId),scheduleIntervalMin,scheduleIntervalMin,TimeUnit.MINUTES);
            Layer2Util.getInstance().setScheduledFuture(mapId,scheduleFuture);
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapName+" edited successfully");
			return 1;
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while editing Layer2 Map:::: "+mapName,ex);      
		}
        return -1;
    }

    // 1 - Done :: 5242 - Credential failure of seed device :: 5187 - No device mapping
    public int discoverLayer2Map(String mapName)
    {
        // Runs a whole walk synchronously on the caller's thread rather than through the
        // scheduler, so credFail and mappingExist can be read as soon as it returns. An unknown
        // map name (mapId -1) and any exception both return 1.
        try
        {
            long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
            if(mapId == -1)
            {
                return 1;
            }
            
            Layer2Poll l2Poller = new Layer2Poll(mapId);
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Discovery starting for the Map "+mapName+" and MapId "+mapId);
            l2Poller.run();

            // A seed credential failure takes priority over a missing mapping. Both results come
            // from static fields that any other map's walk running at the same time can also
            // write.
            if(credFail != null && !credFail.trim().isEmpty()) 
            {
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Discovery Completed for the Map - "+mapName+" and MapId - "+mapId+" : Credential failed for Seed device.");
                return 5242;
            }
            else
			{
                if(!mappingExist)  
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Discovery Completed for the Map - "+mapName+" and MapId - "+mapId+" : Device mapping not exists.");
                    return 5187;
                }
                else
                {
                    return 1;
                }
			}
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Discover Layer2 Map:::: "+mapName,ex);      
        }
        return 1;
    }

    /**
     * All ids are deleted from the database first; then, for each id other than -1, the schedule
     * is removed and unified mapping is run with true. An exception after some ids were handled
     * still returns false, and a null element fails on unboxing in the loop.
     */
    public boolean deleteLayer2Map(Long[] mapIdArr)
    {
        try
        {
            Layer2DBHandler.getInstance().deleteLayer2Map(mapIdArr);
            for(long mapId : mapIdArr){
                if(mapId != -1)
                {
                    Layer2Util.getInstance().removeScheduledFuture(mapId);
					UnifiedLayer2MapSchedule.getInstance().startUnifiedLayer2Mapping(mapId, true);
                }
            }
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapIdArr.toString()+" deleted successfully");
            return true;

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Fills Layer2Util with everything this map's pollers read (configuration props, credentials,
     * subnet list, protocol list, poller counts, an empty completed set and a fresh cache) before
     * starting level 1 with only the seed device.
     */
    public void invokeLayer2Pollers(long mapId)
    {
        try
        {
            Layer2Util.getInstance().clearCache(mapId);
            String seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Disccovery seedDevice "+seedDevice);

            DataObject credDO = Layer2DBHandler.getInstance().getCredentialDO(mapId);
            
            List<Properties> props = Layer2DBHandler.getInstance().getSubnetIpRange(mapId);
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Disccovery subnet props "+props);
            // Boolean.valueOf returns false for null, so a missing UNIQUE_SYSNAME setting turns
            // the sysname check off.
            uniqueSysName = Boolean.valueOf((String)OpManagerServerUtil.systemSettingsProps.get("UNIQUE_SYSNAME"));
            OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Discovery - Unique System DisplayName : "+uniqueSysName);
            int level = 1;
            Layer2Util.getInstance().setMapConfigProps(mapId,Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId));
            Layer2Util.getInstance().setCredentialDO(mapId,credDO);        
            Layer2Util.getInstance().setSubnetDeviceList(mapId,props);

            List<Integer> discProtocolList = Layer2DBHandler.getInstance().getLayer2DiscoveryProtocols(mapId);
            Layer2Util.getInstance().setMapIdVsPollerPerDevice(mapId, discProtocolList);
			// Poller count is the number of selected protocols, plus one when protocol 4 is not
			// selected. Example: [1, 2] gives 3, and [1, 4] gives 2. This is each device's share
			// of the remaining count.
			int pollerCount = discProtocolList.size();
			if (!(discProtocolList.contains(4))) 
			{
				pollerCount++;
			}
            Layer2Util.getInstance().setMapIdVsPollerCount(mapId, pollerCount);
            
            Set deviceList = new HashSet();
            // Registers a new empty set as this map's completed list, so addresses polled in an
            // earlier run are not treated as done.
            Layer2Util.getInstance().addCompletedList(mapId,deviceList);
            Layer2Util.getInstance().initializeCache(mapId);
            
            Set seedDeviceSet = new HashSet();
            seedDeviceSet.add(seedDevice);

            invokeNextLevelPoller(mapId,level,seedDeviceSet);
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while invokeLayer2Pollers for MapId:::: "+mapId,ex);
        }

    }
	
	/* Finds the tier 2 devices of the given map and updates their LLDP
	 * mappings to the BRUP devices in the subnet.
	*/
	public void checkAndAddTier2Devices(int lldpDelay, boolean isUpdate, long mapId) 
	{
		// This instance is used to filter the level-1 next devices; a new one is created for each
		// RRU-T device further down.
		LLDPDiscoveryUtil lldpUtil = new LLDPDiscoveryUtil(lldpDelay, isUpdate, mapId);;
		OpManagerLogger.printLog(1, "LLDPDiscoveryUtil.java :: checkAndAddTier2Devices");
		try
		{
			// The level-1 mapping is run before the level-1 next devices are read, and
			// removeNonAddedDevices then filters them.
			Layer2Mapping l2Mapping = new Layer2Mapping(mapId,1);
			l2Mapping.startLayer2Mapping(mapId);
			Set rrutDeviceList = Layer2DBHandler.getInstance().getNextLevelDevices(mapId, 1);
			rrutDeviceList = lldpUtil.removeNonAddedDevices(rrutDeviceList);
			OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices :: rrutDeviceList : "+rrutDeviceList);
		
			// If inserting the rows fails, the error is printed and the LLDP mapping loop below
			// still runs.
			try{
				/* Store all the RRU-T devices as layer2 device props in one go
				 * before they are mapped.
				*/
				DataObject dObj = new WritableDataObject();
				for(Object next : rrutDeviceList) {
					String rrutDevice = next.toString();
					Row row = new Row("LAYER2DEVICEPROPS");
					row.set("MAPID", mapId);
					row.set("DEVICEADDRESS", rrutDevice);
					row.set("CREDENTIALID", -1);
					row.set("SYSOID", ".1.3.6.1.4.1.31730.7");
					row.set("SYSNAME", rrutDevice);
					row.set("SYSDESCR", "");
					row.set("DEVICETYPE", "MIMOMAX-RRU-T");
					row.set("CATEGORY", "Wireless");
					dObj.addRow(row);
				}
				OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : dObj : "+dObj);
				dObj = DataAccess.add(dObj);
			} catch (Exception e){
				e.printStackTrace();
			}
		
			for (Object next: rrutDeviceList) 
			{
				// A fresh utility for each device, so instance state from one RRU-T device's
				// lookup does not carry over to the next.
				lldpUtil = new LLDPDiscoveryUtil(lldpDelay, isUpdate, mapId);
				String rrutDevice = next.toString();
				OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : rrutDevice : "+rrutDevice);
					
				Map<ManagedObject, Set<String>> moMap = lldpUtil.getBRUPMO(rrutDevice);
				OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : moMap : "+moMap);
				
				for (Map.Entry<ManagedObject, Set<String>> entry : moMap.entrySet()) 
				{
					ManagedObject mo = entry.getKey();
					Set<String> addressList = entry.getValue();
					String brupDevice = ((TopoObject)mo).getIpAddress();
					OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : mo : "+mo);
					OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : brupDevice : "+brupDevice);
					OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: checkAndAddTier2Devices : addressList : "+addressList);
					
					Layer2Util l2Instance = Layer2Util.getInstance();
					// Only BRUP devices whose address is in this map's subnet have their LLDP
					// mapping updated.
					if(mo != null && l2Instance.isDeviceAvailableInSubnet(mapId, brupDevice))
					{
						lldpUtil.updateLLDPMap(mo, rrutDevice, brupDevice, addressList);
					}
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * In MiMOMax builds, level 1 keeps only added devices and stops if none remain, while level 2
     * replaces SNMP polling with the tier-2 step, discovery and dependency, and a cache clear, and
     * then ends the walk. Other levels, and every level in other builds, go through the thread
     * pool. A non-numeric LLDPDELAY throws NumberFormatException out of the walk.
     */
    private void invokeNextLevelPoller(long mapId, int nextLevel, Set nextLevelSet) throws Exception
    {
		Layer2Util l2Instance = Layer2Util.getInstance();
		String delay = layer2Properties.getProperty("LLDPDELAY", "0");
		int lldpDelay = Integer.parseInt(delay);
		if("true".equals(NmsUtil.getParameter("isMiMOMaxBuild"))){
			mappingExist = true;
			LLDPDiscoveryUtil lldpUtil = new LLDPDiscoveryUtil(lldpDelay, isUpdate, mapId);
			OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: nextLevel : "+nextLevel);
			OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: nextLevelSet : "+nextLevelSet);
			if(nextLevel == 1)
			{	
				nextLevelSet = lldpUtil.removeNonAddedDevices(nextLevelSet);
				OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: After removing non-added devices nextLevelSet : "+nextLevelSet);
				if(nextLevelSet.isEmpty())
					return;
			}
			else if(nextLevel == 2)
			{
				OpManagerLogger.printLog(1, "Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: checkAndAddTier2Devices : ");
				checkAndAddTier2Devices(lldpDelay, isUpdate, mapId);
				startDiscoveryAndDependency(mapId);
				Layer2Util.getInstance().clearCache(mapId);
				if(isUpdate)
					lldpUtil.delay();
				return;
			}
		}
		// The latch counts devices, but the remaining count is devices × pollers per device; with
		// 3 devices and 3 pollers each, remaining starts at 9. Both are handed to Layer2Util
		// together.
		ExecutorService pollExecService = getPollExecutorService(nextLevelSet.size());
        Integer pollerPerDevice = l2Instance.getMapIdVsPollerCount(mapId);
        CountDownLatch cDownLatch = new CountDownLatch(nextLevelSet.size());
		// With no pollers per device, nothing is submitted and the walk stops at this level
		// without building a mapping.
		if(pollerPerDevice<=0)
		{
			return;
		}
        l2Instance.setRemainingCount(mapId, nextLevelSet.size()*pollerPerDevice, cDownLatch);

        for(Object next : nextLevelSet)
        {
            String nextAddress = next.toString();
            Layer2DiscoveryPoller l2Poller = new Layer2DiscoveryPoller(pollerPerDevice, lldpDelay);
            pollExecService.execute(new ExecutePoller(mapId,nextAddress,nextLevel,l2Poller));
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevelPoller scheduled to execute - MapId "+mapId+":::: nextLevel:::: "+nextLevel+" nextAddress::::"+nextAddress);
        }

		// Wait up to 10 minutes for the pollers of this level
		cDownLatch.await(10, TimeUnit.MINUTES);
		
		// After at most 10 minutes of waiting, shutdownNow interrupts any poller still running;
		// invokeNextLevel then does its own wait on the remaining count.
		if(pollExecService != null)
			pollExecService.shutdownNow();
		
        // invokeNextLevel calls back into this method with level + 1, so every level adds stack
        // frames; the recursion ends when a level yields no new devices, or at MiMOMax level 2.
        invokeNextLevel(mapId,nextLevel);
    }

    /**
     * Checks the remaining count once per second and stops waiting when it reaches zero or stops
     * changing. Trace: if the first reading is 4 and it never changes, the counter rises to 6 by
     * the seventh reading and the eighth check breaks out, about 8 seconds in total.
     */
    public void invokeNextLevel(long mapId, int level) throws Exception
    {
        int counterVal = 0;
        int appearedVal = 0;
        // Wait until all pollers are done or the remaining count stops changing
        while(true)
        {
            Thread.sleep(1000);
            int remainingCount = Layer2Util.getInstance().getRemainingCount(mapId);
            if(remainingCount > 0 && counterVal <= 5)
            {
                if(appearedVal == remainingCount)
                {
                    counterVal++;
                }
                else
                {
                    counterVal = 0;
                }
                appearedVal = remainingCount;
            }
            else
            {
                break;
            }
        }
        OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed - MapId "+mapId+":::: level:::: "+level);

        // A null or empty next level ends the walk: mappingExist is reset, the mapping for this
        // level is built, and only if it found mappings are discovery, dependency and unified
        // mapping run. The cache is cleared either way.
        Set nextLevelSet = Layer2DBHandler.getInstance().getNextLevelDevices(mapId,level);
		Set routerIntfList = Layer2DBHandler.getInstance().getRouterInterface(mapId);
        if(nextLevelSet == null || nextLevelSet.isEmpty())
        {
			OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed with empty device set - MapId "+mapId+":::: nextLevel:::: "+level);
			mappingExist = false;
			Layer2Mapping l2Mapping = new Layer2Mapping(mapId,level);
			l2Mapping.startLayer2Mapping(mapId);
			if(l2Mapping.mappingExist)
			{
				mappingExist = true;
				startDiscoveryAndDependency(mapId);
				startUnifiedLayer2Mapping(mapId);
			}
			Layer2Util.getInstance().clearCache(mapId);
            return ;
        }

        // The next-level set is passed through removeElems with the router interfaces; a null or
        // empty result ends the walk the same way as an empty next level.
        Set deviceList = Layer2Util.getInstance().removeElems(mapId,nextLevelSet,routerIntfList);
        OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel - MapId "+mapId+":::: level:::: "+level+" ::::"+deviceList);
        if(deviceList == null || deviceList.isEmpty())
        {
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed with empty device set - MapId "+mapId+":::: nextLevel:::: "+level);
			mappingExist = false;
			Layer2Mapping l2Mapping = new Layer2Mapping(mapId,level);
			l2Mapping.startLayer2Mapping(mapId);
			if(l2Mapping.mappingExist)
			{
				mappingExist = true;
				startDiscoveryAndDependency(mapId);
				startUnifiedLayer2Mapping(mapId);
			}
			Layer2Util.getInstance().clearCache(mapId);
            return ;
        }

        // Incremented before recursing, so the next call polls level + 1 with the filtered set.
        level++;
        invokeNextLevelPoller(mapId,level,deviceList);
    }

	/**
	 * One thread per five devices, capped at 10, and 5 when that gives 0. Examples: 3 devices
	 * gives 0, so 5 threads; 23 gives 4; 80 gives 16, capped to 10.
	 */
	private ExecutorService getPollExecutorService(int numOfDevices) throws Exception
	{
		int threadCount = (numOfDevices/5);
        threadCount = (threadCount > 10 ? 10 : threadCount);
        threadCount = (threadCount > numOfDevices ? numOfDevices : threadCount);

		return Executors.newFixedThreadPool(threadCount > 0 ? threadCount : 5, new Layer2PollThreadFactory());
	}
	
	/**
	 * Splits on commas without trimming, so entries are kept exactly as written. It assigns the
	 * static field as well as returning it, and the list from Arrays.asList is fixed-size.
	 */
	private List<String> getLayer2DevicesToIgnore() {
		try {
			String devicesToIgnore = layer2Properties.getProperty("layer2DeviceTypesToIgnore", null);
			String[] layer2DeviceTypeArray = devicesToIgnore != null ? devicesToIgnore.split(",") : null;
			if(layer2DeviceTypeArray != null && layer2DeviceTypeArray.length>0) {
				layer2DeviceTypesToIgnore = Arrays.asList(layer2DeviceTypeArray);
				OpManagerLogger.printLog(2, "Layer2DiscoveryHandler: The deviceTypeIgnoreList contains :: "+layer2DeviceTypesToIgnore);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return layer2DeviceTypesToIgnore;
	}


    /**
     * Names each scheduler thread "Layer2_" plus the current date string.
     */
    class Layer2ThreadFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            return new Thread(r,"Layer2_"+new Date());
        }
    }

    /**
     * Each call to getPollExecutorService builds its own factory, so thread numbers start at 1 in
     * every level's pool.
     */
    class Layer2PollThreadFactory implements ThreadFactory
    {
        private int count = 0;
        public Thread newThread(Runnable r)
        {
            return new Thread(r,"Layer2Poll_"+(++count)+"_"+new Date());
        }
    }

    /**
     * One walk for one map, started by the scheduler or run directly by discoverLayer2Map. It
     * blocks its thread for the whole walk, including up to 10 minutes of latch wait per level.
     */
    class Layer2Poll implements Runnable
    {
        long mapId;
        public Layer2Poll(long mapId)
        {
            this.mapId = mapId;
        }

        public void run()
		{
			try
            {
                // In the lite edition the run returns before touching stored entries.
                if(NmsUtil.isOPMLiteEdition)
                {
                    return ;
                }
                // The old entries are deleted first so this walk's results replace the previous
                // run's rather than mixing with them.
                Layer2DBHandler.getInstance().deleteLayer2Entries(mapId);

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Existing entried deleted for the MapId "+mapId);

                invokeLayer2Pollers(mapId);
            }
            catch(Exception ex)
            {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Layer2Poll for MapId:::: "+mapId,ex);
            }
        }
    }

    /**
     * One task per address per level. Every branch that runs no SNMP poller subtracts the device's
     * whole poller share from the remaining count, so invokeNextLevel's wait can reach zero.
     */
    class ExecutePoller implements Runnable
    {
        private long mapId;
        private String nextAddress;
        private int nextLevel;
        private Layer2DiscoveryPoller l2Poller;

        public ExecutePoller(long mapId, String nextAddress, int nextLevel, Layer2DiscoveryPoller l2Poller)
        {
            this.mapId = mapId;
            this.nextAddress = nextAddress;
            this.nextLevel = nextLevel;
            this.l2Poller = l2Poller;
        }

        public void run()
        {
            try
            {
                scheduleLayer2Poll();
            }
            catch(Exception ex)
            {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while ExecutePoller for MapId:::: "+mapId+" with nextAddress::::"+nextAddress,ex);
            }
        }

		public void scheduleLayer2Poll() throws Exception
		{
			Layer2Util l2Instance = Layer2Util.getInstance();
			Integer pollerPerDevice = l2Instance.getMapIdVsPollerCount(mapId);
			// The done check comes first, so an address found at several levels is polled once per
			// run.
			if(l2Instance.isAlreadyDone(mapId, nextAddress))
            {
                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: nextAddress:::: "+nextAddress+" already done");
                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
            }
            else if(nextLevel != 1 && !l2Instance.isInTheSubnetRange(mapId, nextAddress)) //level 1 devices skip the subnet range check
            {
                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: nextAddress:::: "+nextAddress+" not in the subnet range");
                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
            }
            else
            {
                DataObject credDO = l2Instance.getCredentialDO(mapId);
                Layer2SnmpDevice l2SnmpDevice = null;
				// The address is marked done before the SNMP lookup, so a failed lookup is not
				// retried at a later level in this run.
				l2Instance.addToCompletedSet(mapId, nextAddress);
                l2SnmpDevice = l2Instance.getLayer2SnmpDevice(mapId,nextAddress,credDO);
                credFail = "";
                if(l2SnmpDevice == null)
                {
                	// Only the seed level records a credential failure for discoverLayer2Map;
                	// failures at deeper levels are just logged.
                	if (nextLevel == 1) 
                	{
						credFail = nextAddress;
					}
					// Only ARP-sourced devices are pinged; any other device with a failed lookup
					// is treated as reachable.
					boolean pingTest = (l2Instance.isArpDevices(mapId, nextAddress))? OpManagerPing.ping(nextAddress): true;
					if(!pingTest)
					{
						l2Instance.setDeviceNotReachable(mapId, nextAddress);
						OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Credential Failed and Device not Reachable - MapId "+mapId+":::: nextAddress:::: "+nextAddress);
                	}
					else
					{
						OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Credential Failed - MapId "+mapId+":::: nextAddress:::: "+nextAddress);
					}
                    l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                    return ;
                }
				else if(uniqueSysName && "SysnameExist".equals(l2SnmpDevice.getError()))
				{
					l2Instance.setMultipleIPAddress(mapId, nextAddress);
					OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Device with same SysName already exist - MapId "+mapId+":::: nextAddress:::: "+nextAddress);
                    l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
					return;
				}

                SnmpTarget target = l2Instance.getSnmpTarget(l2SnmpDevice);
                List<Integer> pollerPerDeviceList = l2Instance.getMapIdVsPollerPerDevice(l2SnmpDevice.getMapId());
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller selected poller for the device ::::"+nextAddress+" is ::::"+pollerPerDeviceList);
                // Router and switch probing is skipped when the protocol list is exactly [1], any
                // two-element list containing 2, or a three-element list containing 1 and 2.
                // Examples: [1] and [2, 4] give true, [1, 4] gives false, and [1, 2, 4] gives
                // true.
                boolean skipValidate = (((pollerPerDeviceList.contains(1) && pollerPerDeviceList.size() == 1)) || (pollerPerDeviceList.contains(2) && pollerPerDeviceList.size() == 2) || (pollerPerDeviceList.contains(1) && pollerPerDeviceList.contains(2) && pollerPerDeviceList.size() == 3));;

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller skipValidate for the device ::::"+nextAddress+" is ::::"+skipValidate);

                // The seed level is always polled with type 17, without router or switch checks.
                if(nextLevel == 1)
                {
                    l2SnmpDevice.setType(17);
                    l2Poller.executeSnmpPoller(nextLevel,l2SnmpDevice);
                }
                else if(skipValidate || l2Instance.isRouterDevice(target,nextAddress, false))
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+" Is a Router ");

                    l2SnmpDevice.setType(17);
                    l2Poller.executeSnmpPoller(nextLevel,l2SnmpDevice);
                }
                else if(skipValidate || l2Instance.isSwitchDevice(target))
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+" Is a Switch ");
                    l2SnmpDevice.setType(18);
                    l2Poller.executeSnmpPoller(nextLevel,l2SnmpDevice);
                }
                else
                {
                    // A device that is neither router nor switch is not polled, so its share of
                    // the remaining count is subtracted here.
                    l2SnmpDevice.setType(19);
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+" Not a Router/Switch ");
                    l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                }

                // Device props are saved for every device that reaches this point, including type
                // 19, and the SNMP target's resources are released afterwards.
                l2Instance.updateDeviceProps(l2SnmpDevice);
                if(target != null)
                    target.releaseResources();
            }
		}
	}

    //START - Discover L2 Devices
    public void discoverL2Devices(final List<String> deviceList, final String mapName) throws Exception
    {
        // Returns at once; the discovery runs on a new unnamed thread, and its failures are logged
        // inside startDiscoverL2Devices.
        new Thread()
        {
            public void run()
            {
                startDiscoverL2Devices(deviceList, mapName);
            }
        }.start();
    }

    public void startDiscoverL2Devices(List<String> deviceList, String mapName)
    {
        try
        {
            Map configMap = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapName);
            if(configMap.isEmpty())
            {
                return ;
            }
            long mapId = (Long)configMap.get("mapId");
            List credList = Layer2DBHandler.getInstance().getCredentialArray(mapId);        
            String credArray[] = new String[credList.size()];
            credArray = (String[])credList.toArray(credArray);
            
            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList,credArray,"255.255.255.0");

            if((Boolean)configMap.get("autoDependency"))
            {
                Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId, deviceList);
                // Parent addresses and device addresses are merged so a single query resolves
                // names for both ends of each dependency.
                Set<String> deviceNames = new HashSet(parentMap.values());
                deviceNames.addAll(deviceList);
                Map nameMap = getMoNamesForIpaddress(new ArrayList(deviceNames));

                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: discoverL2Devices parentMap - MapId "+mapId+":::: parentMap "+parentMap);
                Iterator<String> ite = deviceList.iterator();
                while(ite.hasNext())
                {
                    String deviceAddr = ite.next();
                    String deviceAddrVal = (String)parentMap.get(deviceAddr);
                    // A device or parent with no managed-object name gives null, and setDependency
                    // then does nothing.
                    setDependency((String)nameMap.get(deviceAddr),(String)nameMap.get(deviceAddrVal));
                }
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while discoverL2Devices for Map::::"+mapName,ex);
        }
    }

    /**
     * autoDiscovery takes precedence; when it is on, dependencies are handled inside
     * autoDiscoverL2Devices if autoDependency is also set. With dependency only, names come from
     * existing managed objects, since no discovery is run.
     */
    public void startDiscoveryAndDependency(long mapId)
    {
        try
        {
			Map configMap = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId);

            if(configMap == null || configMap.isEmpty())
            {
                return ;
            }

            boolean autoDiscovery = (Boolean)configMap.get("autoDiscovery");
            boolean autoDependency = (Boolean)configMap.get("autoDependency");
			String mapName = (String)configMap.get("mapName");

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: startDiscoveryAndDependency - MapId "+mapId+":::: autoDiscovery "+autoDiscovery+" ::::autoDependency "+autoDependency);

            List<String> deviceList = Layer2DBHandler.getInstance().getDevicesToDiscover(mapId);
            OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: startDiscoveryAndDependency Devices to discover - MapId "+mapId+":::: deviceList "+deviceList);
            if(autoDiscovery)
            {
                autoDiscoverL2Devices(deviceList, mapName, configMap);
                return ;
            }
            else if(!autoDiscovery && autoDependency)
            {
                Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId);
                Set deviAddrSet = parentMap.keySet();

                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: startDiscoveryAndDependency Parent Map - MapId "+mapId+":::: parentMap "+parentMap);
                if(deviceList != null)
                {    
                    Map nameMap = getMoNamesForIpaddress(deviceList);
                    Iterator<String> ite = deviceList.iterator();
                    while(ite.hasNext())
                    {
                        String deviceAddr = ite.next();
                        String deviceAddrVal = (String)parentMap.get(deviceAddr);
                        setDependency((String)nameMap.get(deviceAddr),(String)nameMap.get(deviceAddrVal));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while startDiscoveryAndDependency for MapId::::"+mapId,ex);
        }
    }

    /**
     * Same flow as startDiscoverL2Devices, except that the parent map covers the whole map and
     * names are looked up for the given device list only.
     */
    public void autoDiscoverL2Devices(List<String> deviceList, String mapName, Map configMap)
    {
        try
        {
            long mapId = (Long)configMap.get("mapId");
            List credList = Layer2DBHandler.getInstance().getCredentialArray(mapId);
            String credArray[] = new String[credList.size()];
            credArray = (String[])credList.toArray(credArray);

            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList,credArray,"255.255.255.0");

            if((Boolean)configMap.get("autoDependency"))
            {
                Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId);
                Set deviAddrSet = parentMap.keySet();
                Map nameMap = getMoNamesForIpaddress(deviceList);

                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: autoDiscoverL2Devices parentMap - MapId "+mapId+":::: parentMap "+parentMap);

                Iterator<String> ite = deviceList.iterator();
                while(ite.hasNext())
                {
                    String deviceAddr = ite.next();
                    String deviceAddrVal = (String)parentMap.get(deviceAddr);
                    setDependency((String)nameMap.get(deviceAddr),(String)nameMap.get(deviceAddrVal));
                }
            }
        }
        catch(Exception ex)
        {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while autoDiscoverL2Devices for Map::::"+mapName,ex);
        }
    }

    /**
     * Builds one IN clause with a placeholder per address and binds each one; the result maps IP
     * address to managed-object name. Example: three addresses give "IN(?,?,?)". An empty list
     * returns early, since trimming the placeholder string would otherwise fail, and query errors
     * are printed and return whatever was collected.
     */
    public Map getMoNamesForIpaddress(List<String> deviceNames)
    {
        Map deviceNamekeyMap = new HashMap();
        if(deviceNames.isEmpty())
        {
            return deviceNamekeyMap;
        }
        String query = "select OpManagerObject.name,TopoObject.IPADDRESS from TopoObject INNER JOIN OpManagerObject on OpManagerObject.name=TopoObject.name where IPADDRESS IN(";
        String names = "";
        for(String deviceName : deviceNames)
        {
            names += "?,";
        }
        names = names.substring(0, names.length()-1);
        query += names +")";
        PreparedStatement preparedStmt = null;
        ResultSet rs = null;
        try
        {
            int index = 1;
            NmsUtil.relapi.getConnectionPool();
            preparedStmt = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            for(String deviceName : deviceNames)
            {
                preparedStmt.setString(index++, deviceName);
            }
            rs = preparedStmt.executeQuery();
            if(rs != null)
            {
                while(rs.next())
                {
                    // Keyed by IP address, so duplicate addresses in the input give a single
                    // entry.
                    deviceNamekeyMap.put(rs.getString(2), rs.getString(1));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
                if(preparedStmt != null)
                {
                    preparedStmt.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return deviceNamekeyMap;
    }

    /**
     * Does nothing when either name is null or the device is not found. It updates only when the
     * stored dependent differs, which avoids repeated updates and audit entries on every walk.
     */
    public void setDependency(String deviceName, String parentName) throws Exception
    {
        if(parentName == null || deviceName == null)
        {
            return ;
        }
        OpManagerObject obj = null;
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        obj = (OpManagerObject)topoAPI.getByName(deviceName);
        if (obj != null)
        {
            if (obj.getDependent() == null || !obj.getDependent().equals(parentName))
            {
                obj.setDependent(parentName);
                obj.setUpDependency(true);
                topoAPI.updateObject(obj, true, false);
                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: setDependency Parent Updated :::: deviceName "+deviceName+" ParentName "+parentName);
                // The audit entry is best-effort: any failure while building or writing it is
                // logged and does not undo the dependency update.
                try
                {
                    ManagedObject depMO = topoAPI.getByName(parentName);
                    Properties auditProps = new Properties();
                    Map auditOperations = OpManagerServerUtil.auditOperations;
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.device.uplinkdependency.update")+"");
                    auditProps.put("TIME", System.currentTimeMillis()+"");
                    auditProps.put("MOID", String.valueOf(obj.getMoID()));
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.device.update.uplinkdependency"), new Object[]{depMO.getDisplayName(), obj.getDisplayName()}));
                    auditProps.put("LEVEL", 1);
                    auditProps.put("USERNAME", WebClientUtilities.getLoggedInUserName());
                    auditProps.put("CLIENTADDRESS", ((Properties)APIThreadLocal.get()).getProperty("clientAddress"));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
                catch(Exception e)
                {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Problem while adding audit entry for the device: "+ obj.getDisplayName());
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Runs unified mapping with false (delete uses true); exceptions are printed, so the calling
     * walk still goes on to clear its cache.
     */
    public void startUnifiedLayer2Mapping(long mapId){
    	try{
    		UnifiedLayer2MapSchedule.getInstance().startUnifiedLayer2Mapping(mapId, false);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    //END - Discover L2 Devices
}
