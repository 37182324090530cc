/*
 * Runs a shallow SNMP interface discovery over a list of devices, then lets the caller pick, add,
 * search or discard the interfaces it found. startIntfDiscovery records the device count and calls
 * discoverInterfaces. That method scans each device through ScanInterfaces on a small thread pool
 * and reports progress through one DiscoveryNotificationRunnable. Outside probe mode it also
 * gathers the interfaces in the static finalMap, keyed by name. addInterfaces adds chosen names
 * from finalMap to the topology, while the SHALLOWINTERFACEDETAILS table backs validation, search
 * and removal; stopShallowInterface resets the counters, map, table and the shared
 * isIntfDiscRunning flag.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.DiscoveryNotificationRunnable;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ShallowInterfaceDiscovery {

    /**
     * Counts every device the loop visits, including names with no topology node.
     */
    int count = 0;
    /**
     * Sizes the thread pool; only startIntfDiscovery sets it, so calling discoverInterfaces
     * directly with the default 1 gives a single worker thread.
     */
    int totalDeviceCount = 1;
    /**
     * Compared against 1000 and 0 in discoverInterfaces to stop early or push a no-interfaces
     * message.
     */
    int totalIntfCount = 0;
    /**
     * Gates the messages pushed to the notifier; searchInterfaces turns it off for any non-empty
     * search term, and stopShallowInterface turns it back on.
     */
    public boolean doPushInterfaces = true;
    /**
     * Static, so every instance shares it: discovery fills it and addInterfaces looks names up in
     * it.
     */
    static Map finalMap;
    /**
     * Handed to each ScanInterfaces task, which shares it across the run.
     */
    AtomicInteger counter = new AtomicInteger(0);
    TopoAPI topo;
    DiscoveryNotificationRunnable intfDiscoveryNotifier ;
    private String intfSessionId = null;
    public ShallowInterfaceDiscovery()
    {
        topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
    }
    public void setSessionID(String sessionID)
    {
        this.intfSessionId=sessionID;
    }
    public String getSessionID()
    {
        return this.intfSessionId;
    }
    
    /**
     * Synchronized, so two runs on the same instance cannot overlap; it fixes totalDeviceCount
     * before discovery sizes its pool.
     */
    public synchronized Map startIntfDiscovery(List devicesList, ShallowIntfFilterObject filter, ShallowInterfaceDiscovery intfDiscovery) {
        totalDeviceCount = devicesList.size();
        return discoverInterfaces(devicesList,filter,intfDiscovery); 
    }


    /**
     * intfDiscovery supplies the session id and the doPushInterfaces flag, and may be a different
     * instance from this one.
     */
    public Map discoverInterfaces(List devicesList, ShallowIntfFilterObject filter, ShallowInterfaceDiscovery intfDiscovery) {

        Properties intfResponseMap = new Properties();
        ExecutorService service = null;
        try {
            int conf_intf_threads = new InterfaceDiscovery().getTheWorkersCount();
            // The pool size is the smallest of the device count, the configured worker count and
            // 10. For example, 25 devices with 16 workers gives 10 threads, and 3 devices gives 3.
            int temp_ThreadCount = totalDeviceCount < conf_intf_threads ? totalDeviceCount : conf_intf_threads;
            int thread_Count = temp_ThreadCount < 10 ? temp_ThreadCount : 10;
            service = Executors.newFixedThreadPool(thread_Count);
            // Replaced at the start of each run, so names from an earlier run are dropped.
            finalMap = new HashMap();
            Iterator itr = devicesList.iterator();
            // one notifier pushes the run's progress to the session; it completes when the run ends
            intfDiscoveryNotifier = new DiscoveryNotificationRunnable(true,intfDiscovery.getSessionID());
            intfDiscoveryNotifier.start();
            // stopInterfaceDiscovery clears isIntfDiscRunning, which ends the run here
            while(itr.hasNext() && InterfaceDiscoveryUtil.isIntfDiscRunning) {
                count++;
                String deviceName = (String) itr.next();
                SnmpNode node = (SnmpNode) topo.getNode(deviceName);

                if(node == null) {
                    continue;
                }
                // Each device gets fresh scan state: its own counter, bulk file handler and
                // rediscovery properties.
                AtomicLong moid_counter = new AtomicLong(0l);

                IntfBulkFileHandler bfh = new IntfBulkFileHandler();

                Properties rediscoveryProps = new Properties();
                // Both maps are built from the whole device list on every pass, not just from the
                // current device.
                Map deviceIntf = new InterfaceDiscovery().getDeviceVsIntf(devicesList);
                Map deviceVsSubIntf = new InterfaceDiscovery().getDeviceVsSubIntf(devicesList);
                InterfaceDiscovery.IntfParams params = new InterfaceDiscovery.IntfParams(topo,bfh,moid_counter,deviceIntf,deviceVsSubIntf,false, filter, rediscoveryProps);

                List<SnmpInterface> snmpInterfaces = new ArrayList<SnmpInterface>();
                Future<Object> adScanfuture = service.submit(new ScanInterfaces(node,params,intfResponseMap,counter,snmpInterfaces,intfDiscoveryNotifier, intfDiscovery));
                // The loop waits on each task before submitting the next, so devices are scanned
                // one at a time even with several pool threads.
                snmpInterfaces = (List) adScanfuture.get();
                if(NmsUtil.isMSPProbe){
                    // In probe mode, interfaces go straight to the topology while the count is
                    // under 1000, and finalMap stays empty.
                    if(totalIntfCount<1000){
                       List interfacesList = (List) intfResponseMap.get("interfacesList");
                       addInterfacestoProbe(snmpInterfaces,interfacesList);
                    }
                }else{
                    // Past 1000 interfaces the run stops early: it returns finalMap rather than
                    // the response map.
                    if(totalIntfCount>1000)
                    {
                        Properties messageMap = new Properties();
                        messageMap.put("message", NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand"));
                        if(intfDiscovery.doPushInterfaces){
                            intfDiscoveryNotifier.logQueue.add(InterfaceDiscoveryUtil.getInstance().getDataToPush(100,messageMap));
                        }
                        return finalMap;
                    }

                   for(SnmpInterface snmpInterface : snmpInterfaces)
                   {
                       // When two devices report the same interface name, the first one wins.
                       if(!finalMap.containsKey(snmpInterface.getName()))
                      {
                          finalMap.put(snmpInterface.getName(), snmpInterface);
                      }
                   }
              }
           }
           // Cleared here on the normal path; the finally block clears it on every other path.
           InterfaceDiscoveryUtil.isIntfDiscRunning = false;
           // The no-interfaces message is sent only outside probe mode.
           if(totalIntfCount == 0 && !NmsUtil.isMSPProbe)
           {
              Properties messageMap = new Properties();
              messageMap.put("message", NmsUtil.GetString("webclient.discovery.interface.nointerfaces"));
              if(intfDiscovery.doPushInterfaces){
                intfDiscoveryNotifier.logQueue.add(InterfaceDiscoveryUtil.getInstance().getDataToPush(100,messageMap));
              }
           }
            return intfResponseMap;
        } catch (Exception e) {
            // On any exception the method falls through to the final return, after the finally
            // block has cleared the flag, shut the pool and completed the notifier.
            e.printStackTrace();
        } finally {
            InterfaceDiscoveryUtil.isIntfDiscRunning = false;
            if (service != null) {
                service.shutdown();
            }
            if (intfDiscoveryNotifier != null) {
                intfDiscoveryNotifier.doComplete();
            }
        }
        return intfResponseMap;

    }

    /**
     * Each interface's data is written to SHALLOWINTERFACEDETAILS in one add. A null ifName or
     * ifDescr is stored as given, without truncation.
     */
    public void addShallowInterfaces(List<SnmpInterface> snmpInterfaces)
    {
        try
        {
            DataObject addShallowIntfDO = new WritableDataObject();
            for(SnmpInterface snmpInterface : snmpInterfaces)
            {
                Row addShallowIntfRow = new Row("SHALLOWINTERFACEDETAILS");
                addShallowIntfRow.set("NAME", snmpInterface.getName());
                String ifName = snmpInterface.getIfName();
                // Only values longer than 100 characters are cut, and they keep 99 characters. A
                // 150-character ifDescr is stored as 99 characters, while one of exactly 100 is
                // kept whole.
                if(ifName != null && ifName.length() > 100)//MAX_LENGTH provided
                {
                    ifName = ifName.substring(0, 99);
                }
                addShallowIntfRow.set("IFNAME", ifName);
                addShallowIntfRow.set("IFINDEX", Long.valueOf(snmpInterface.getIfIndex()));
                String ifDescr = snmpInterface.getIfDescr();
                if(ifDescr != null && ifDescr.length() > 100)//MAX_LENGTH provided
                {
                    ifDescr = ifDescr.substring(0, 99);
                }
                addShallowIntfRow.set("IFDESCR", ifDescr);
                addShallowIntfRow.set("IPADDRESS", snmpInterface.getIpAddress());
                addShallowIntfRow.set("IFSPEED", Long.valueOf(snmpInterface.getIfSpeed()));
                addShallowIntfRow.set("PARENTNODE", snmpInterface.getParentDNS());
                addShallowIntfDO.addRow(addShallowIntfRow);
            }
            // All rows go to the database in a single add after the loop; a failure is only
            // printed.
            DataAccess.add(addShallowIntfDO);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

  /**
   * Returns the object to its freshly constructed state and deletes every row of
   * SHALLOWINTERFACEDETAILS (the null criteria matches all rows).
   */
  public void stopShallowInterface(){
        try{
        if(finalMap!=null){
            finalMap.clear();
        }
        counter = new AtomicInteger(0);
        count =0;
        totalDeviceCount =1;
        // The running notifier's reference is replaced by a new one that is completed at once;
        // with the flag cleared, searchInterfaces then reports 100 percent.
        intfDiscoveryNotifier = new DiscoveryNotificationRunnable(true,null);
        intfDiscoveryNotifier.doComplete();
        intfDiscoveryNotifier.discoveryPercentage = 0;
        totalIntfCount = 0;
        doPushInterfaces = true;
            InterfaceDiscoveryUtil.isIntfDiscRunning = false;
        DataAccess.delete("SHALLOWINTERFACEDETAILS", (Criteria) null);
        // The central session is removed only if setSessionID was called.
        if(intfSessionId != null){
        EEWSNotifier.getInstance().removeCentralSessionID("networkDiscovery", intfSessionId);
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Takes comma-separated names chosen from the last discovery. It returns true for a null or
     * empty argument without doing anything, and false when the interface limit is reached or any
     * step throws.
     */
    public boolean addInterfaces(String intfname) {

        try {
            if(intfname!=null && !intfname.equals(""))
            {
                SnmpInterface snmpInterface;
                String[] intfArr = intfname.split(",");
                for(String name: intfArr)
                {
                    snmpInterface=(SnmpInterface)finalMap.get(name);
                    // The limit is checked before each name, so names processed before the limit
                    // was hit stay added.
                    if(InterfaceHandlingDBUtil.checkIfCountExceeds())
                    {
                        return false;
                    }
                    if(snmpInterface!=null)
                    {
                        topo.addObject(snmpInterface);
                        // its type's poll settings and thresholds (a type without a template
                        // those of type 1), and its traffic poll, as an interface added through
                        // updateInterfaces gets them
                        Long type = Long.valueOf(snmpInterface.getPhysMedia());
                        // The template lookup uses the interface's physical media type.
                        IntfDataPollHandler.getInstance().handleInterfaceOrPortAddition(snmpInterface, IntfTemplatesDBUtil.getInstance().getInterfaceTemplatesDOForInterfaceAddition(type).isEmpty() ? Long.valueOf(1L) : type);
                        IntfTemplatesDBUtil.getInstance().addPollForInterface(snmpInterface);
                    }
                    // The count goes up for every name, even one not found in finalMap.
                    InterfaceHandlingDBUtil.incrementIntfCount();
                }
            }
        } catch (Exception e) {
             e.printStackTrace();
             return false;
        }
        return true;
    }
    /**
     * Adds only those scanned interfaces that also appear in interfacesList. Like addInterfaces,
     * it checks the limit before each one and increments the count for every entry.
     */
    public boolean addInterfacestoProbe(List snmpInterfacesList, List interfacesList) {
        try {
            Iterator itr = snmpInterfacesList.iterator();
            while(itr.hasNext()){
                SnmpInterface snmpInterface = (SnmpInterface) itr.next();
                if(InterfaceHandlingDBUtil.checkIfCountExceeds())
                    {
                        return false;
                    }
                if(snmpInterface!=null && interfacesList!=null && interfacesList.contains(snmpInterface))
                    {
                        topo.addObject(snmpInterface);
                    }
                    InterfaceHandlingDBUtil.incrementIntfCount();
               }
            }catch (Exception e) {
                 e.printStackTrace();
                 return false;
            }
            return true;
        }

    public void removeFromShalloInterfaces(String intfName)
    {
        // The split runs before the try, so a null argument throws to the caller instead of being
        // printed.
        String[] intfArr = intfName.split(",");
        try
        {
             // 8: IN comparator
             Criteria crit = new Criteria(new Column("SHALLOWINTERFACEDETAILS","NAME"),(Object)intfArr, QueryConstants.IN);
             DataAccess.delete(crit);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }
    /**
     * Returns false when any of the names is not in the table; if the query fails, it returns true.
     */
    public boolean checkValidInterfaces(String intfNames)
    {
        boolean valid=true;
        try
        {
           String[] intfArr = intfNames.split(",");
           // The names are copied into a LinkedList because the fixed-size list from Arrays.asList
           // does not support remove.
           List <String> intfList= new LinkedList<String>(Arrays.asList(intfArr));
           SelectQuery searchIntfSQ = new SelectQueryImpl(new Table("SHALLOWINTERFACEDETAILS"));
           searchIntfSQ.addSelectColumn(new Column("SHALLOWINTERFACEDETAILS", "*"));
           Criteria crit = new Criteria(new Column("SHALLOWINTERFACEDETAILS","NAME"),(Object)intfArr, QueryConstants.IN);
           searchIntfSQ.setCriteria(crit);
           DataObject getSearchDO = DataAccess.get(searchIntfSQ);
           if(getSearchDO!=null && !getSearchDO.isEmpty())
            {
               Iterator deviceItr = getSearchDO.getRows("SHALLOWINTERFACEDETAILS");
                while(deviceItr.hasNext()) {
                    Row r = (Row)deviceItr.next();
                    String intfName = (String)r.get("NAME");
                    if(intfList.contains(intfName)){
                       // Each row removes one occurrence, so a name repeated in the input leaves a
                       // copy behind and makes the result false unless the table has a matching
                       // row for each copy.
                       intfList.remove(intfName);
                    }
                }
           }
           // For example, "a,b" with only "a" in the table leaves "b" in the list, so the method
           // returns false.
           if(!intfList.isEmpty()){
             valid=false;
           }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
       return valid;
    }

    /**
     * Returns the display names of managed objects whose NAME is among the comma-separated names.
     * A query failure, or a null argument, gives an empty list.
     */
    public List checkIfInterfaceExist(String intfNames)
    {
        ArrayList existIntf=new ArrayList();
        try
        {   
           
           String[] intfArr = intfNames.split(",");
           List intfList= Arrays.asList(intfArr);
           SelectQuery searchIntfSQ = new SelectQueryImpl(new Table("ManagedObject"));
           searchIntfSQ.addSelectColumn(new Column("ManagedObject", "*"));
           Criteria crit = new Criteria(new Column("ManagedObject","NAME"),(Object)intfArr, QueryConstants.IN);
           searchIntfSQ.setCriteria(crit);
           DataObject getSearchDO = DataAccess.get(searchIntfSQ);
           if(getSearchDO!=null && !getSearchDO.isEmpty())
            {
                Iterator deviceItr = getSearchDO.getRows("ManagedObject");
                while(deviceItr.hasNext()) {
                    Row r = (Row)deviceItr.next();
                    String intfName = (String)r.get("NAME");
                    if(intfList.contains(intfName)){
                       existIntf.add((String)r.get("DISPLAYNAME"));
                    }
                }
           }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
       return existIntf;
    }

    /**
     * Groups matching shallow interfaces under their parent device. Each entry holds the device
     * name, display name and moid, a "data" list of interface properties and, where known, the
     * discovery percentage.
     */
    public List searchInterfaces(String searchTerm, boolean numeric)
    {
        List searchList = new ArrayList();
        if(!searchTerm.isEmpty()){
            doPushInterfaces = false;
        }
        try
        {
          
             // A text term is wrapped as *term* for IFNAME, IFDESCR and PARENTNODE. A numeric term
             // is matched against those columns unwrapped, and only IPADDRESS gets the wildcards.
             if(!numeric)
             {
                searchTerm="*"+searchTerm+"*";    
             }
             SelectQuery searchIntfSQ = new SelectQueryImpl(new Table("SHALLOWINTERFACEDETAILS"));
             searchIntfSQ.addSelectColumn(new Column("SHALLOWINTERFACEDETAILS", "*"));
             searchIntfSQ.addSelectColumn(new Column("ManagedObject", "*"));
             // 2: LIKE comparator, 0: EQUAL comparator
             Criteria crit = new Criteria(new Column("SHALLOWINTERFACEDETAILS","IFNAME"),(Object)searchTerm, QueryConstants.LIKE,false).or(new Criteria(new Column("SHALLOWINTERFACEDETAILS","IFDESCR"),(Object)searchTerm, QueryConstants.LIKE,false)).or(new Criteria(new Column("SHALLOWINTERFACEDETAILS","PARENTNODE"),(Object)searchTerm, QueryConstants.LIKE,false));
             // The inner join leaves out interfaces whose parent node has no ManagedObject row.
             searchIntfSQ.addJoin(new Join("SHALLOWINTERFACEDETAILS", "ManagedObject", new String[]{"PARENTNODE"}, new String[]{"NAME"}, Join.INNER_JOIN));
             if(numeric){
                 String ipsearchTerm="*"+searchTerm+"*";   
                 crit=crit.or(new Criteria(new Column("SHALLOWINTERFACEDETAILS","IPADDRESS"),(Object)ipsearchTerm, QueryConstants.LIKE,false));
             }
             // For a numeric term without a dot, IFINDEX and IFSPEED must equal it. "10" matches
             // ifIndex 10 or speed 10, while "10.1" adds only the IP match. A numeric term that
             // Long.parseLong rejects ends in the catch and yields an empty list.
             if(numeric && !searchTerm.contains(".")){
                 crit= crit.or(new Criteria(new Column("SHALLOWINTERFACEDETAILS","IFINDEX"),(Object)Long.valueOf(Long.parseLong(searchTerm)), QueryConstants.EQUAL)).or(new Criteria(new Column("SHALLOWINTERFACEDETAILS","IFSPEED"),(Object)Long.valueOf(Long.parseLong(searchTerm)), QueryConstants.EQUAL));
             }
             searchIntfSQ.setCriteria(crit);
             DataObject getSearchDO = DataAccess.get(searchIntfSQ);
             if(getSearchDO!=null && !getSearchDO.isEmpty())
             {
                 Iterator deviceItr = getSearchDO.getRows("ManagedObject");
                 while(deviceItr.hasNext()) {
                    Row r = (Row)deviceItr.next();
                    String parentNode = (String)r.get("NAME");
                    Map searchMap = new HashMap();
                    List moNamesList = new ArrayList();
                    searchMap.put("deviceName", parentNode);
                    searchMap.put("deviceDisplayName", r.get("DISPLAYNAME"));
                    searchMap.put("deviceMoid", r.get("MOID"));
                    // Picks this device's interfaces out of the already-fetched result instead of
                    // running another query.
                    Iterator searchRow= getSearchDO.getRows("SHALLOWINTERFACEDETAILS", new Criteria(new Column("SHALLOWINTERFACEDETAILS","PARENTNODE"),(Object)parentNode, QueryConstants.EQUAL));
                    while(searchRow.hasNext())
                    {
                        Row r1 = (Row) searchRow.next();
                        Properties prop = new Properties();
                        prop.put("name", r1.get("NAME"));
                        // Null columns are left out because Properties cannot hold null values.
                        if(r1.get("IFNAME") != null){
                            prop.put("ifName", r1.get("IFNAME"));
                        }
                        prop.put("ifIndex", r1.get("IFINDEX"));
                        if(r1.get("IFDESCR") != null){
                            prop.put("ifDescr", r1.get("IFDESCR"));
                        }
                        if(r1.get("IPADDRESS") != null){
                            prop.put("ipAddress", r1.get("IPADDRESS"));
                        }
                        prop.put("ifSpeed", r1.get("IFSPEED"));
                        moNamesList.add(prop);
                    }
                    searchMap.put("data", moNamesList);
                    // While a run is active, the notifier's percentage is reported; if the run is
                    // active but the notifier is still null, the key is omitted.
                    if(InterfaceDiscoveryUtil.isIntfDiscRunning && intfDiscoveryNotifier != null){
                       searchMap.put("percentage", intfDiscoveryNotifier.discoveryPercentage);
                    }else if(!InterfaceDiscoveryUtil.isIntfDiscRunning){
                       searchMap.put("percentage", 100);
                    }   
                    searchList.add(searchMap);
                 }

             }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
       return searchList;
    }
}
