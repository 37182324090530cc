/*
 * Rediscovers the interfaces of one node by walking its interface table over SNMP and comparing
 * each entry with the interfaces stored in the topology database and with the node's list of
 * deleted interfaces. rediscoveryForInterfacesOrPorts loads the stored interfaces, builds an
 * SnmpTarget from the node's SNMP settings, and hands the walked table to rediscoverInterfaces.
 * That method calls setInterfacestatus for each entry and sub-interface, then
 * processDeletedInterfaces for whatever stayed unmatched. The result is a map from ifIndex to a
 * Properties record carrying an ifStatusFlag, with the same records appended to the caller's list
 * with sequential ids. addThisToDB and updateThisInterface take such records: the first creates a
 * new topology object, the second rewrites an existing one and raises an event when its status
 * changes.
 */
package com.adventnet.me.opmanager.server.wan;

import com.adventnet.me.opmanager.server.InterfaceConstants;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.SnmpPing;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.discovery.intf.RediscoverInterfaceProcess;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Held as a process-wide singleton through getInstance, so every rediscovery made through it
 * shares the one SnmpPing below.
 */
public class RediscoverInterfaces implements InterfaceConstants{
    private static RediscoverInterfaces handle = null;
    /**
     * Prefixes of the alarm key built in updateThisInterface; the ifIndex is appended, giving keys
     * such as IF-UP_12 or IF-DOWN_12.
     */
    private static final String UP_AC="IF-UP_";
    private static final String DOWN_AC="IF-DOWN_";
    /**
     * getAllInterfaces on this object returns the walked interface table as a map of per-interface
     * Hashtables and reports node-level results, such as partialIfx, through the Properties it is
     * given.
     */
    public SnmpPing sping = new SnmpPing();
    
    /**
     * Lazily creates the single instance; synchronized so concurrent first callers cannot each
     * create their own.
     */
    public static synchronized RediscoverInterfaces getInstance ()  {
        if (handle==null) {
            handle=new RediscoverInterfaces();
        }
        return handle;
    }
    
    /**
     * Overload for callers that only need the returned map; the list of records it fills is
     * discarded.
     */
    public TreeMap rediscoveryForInterfacesOrPorts(String nodeName, TopoAPI tApi){
        return rediscoveryForInterfacesOrPorts(nodeName, tApi, new ArrayList());
    }
    
    /**
     * Returns null when the node cannot be found, and a map holding only key -2 with the text No
     * Interfaces when the SNMP walk yields no table. Otherwise it returns the ifIndex-keyed map
     * built by rediscoverInterfaces, while intfList receives the same records in the order they
     * were produced, each with an id starting at 1.
     */
    public TreeMap rediscoveryForInterfacesOrPorts(String nodeName, TopoAPI tApi, List intfList){
        OpManagerObject topoObject=null;
        try{
            // A lookup failure, including a name that resolves to an object which fails the cast,
            // is printed and leaves topoObject null, so the method returns null below.
            topoObject = (OpManagerObject)tApi.getByName(nodeName);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if (topoObject == null) {
            NmsLogMgr.CONFIG.log("Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the topoObject is NULL", 4);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the topoObject is NULL");
            return null;
        }
        
        Vector interfaces = getPortsOrInterfacesFromDB(nodeName, tApi);
        NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the interfaces from DB are:"+interfaces, 4);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the interfaces from DB are:"+interfaces);
        TreeMap toReturn = new TreeMap();
        // Starts as an empty list so that a failed lookup below still lets rediscovery run, with
        // no interface treated as previously deleted.
        List deletedInterfaces=new Vector();
        try {
            deletedInterfaces=InterfaceHandlingDBUtil.getInstance().deletedInterfacesOfThisDevice(nodeName);
            NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the deletedInterfaces are:"+deletedInterfaces, 4);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "Inside RediscoverInterfaces-rediscoveryForInterfacesOrPorts the deletedInterfaces are:"+deletedInterfaces);
        }
        catch (Exception ex) {
            NmsLogMgr.MISCERR.log(NmsUtil.GetString("Error while getting deletedInterfaces in RediscoverInterfaces-rediscoveryForInterfacesOrPorts for host-")+nodeName, 2);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, NmsUtil.GetString("Error while getting deletedInterfaces in RediscoverInterfaces-rediscoveryForInterfacesOrPorts for host-")+nodeName);
            ex.printStackTrace();
        }
        
        String primaryIntAddr = topoObject.getIpAddress();
        // interfacesInDB holds the same stored interfaces in the same order as interfaces.
        // setInterfacestatus removes matched entries from both at the same position, so whatever
        // remains in interfacesInDB at the end is no longer on the device.
        List interfacesInDB = new Vector();
        interfacesInDB = processInterfacesInDB(interfaces, interfacesInDB);
        
        SnmpTarget target = new SnmpTarget();
        String pollStr=topoObject.getPollUsingIPAddress();
        // Host selection: pollUsingIPAddress true targets the IP address and false the DNS name;
        // any other value, including null, leaves the host unset here.
        if (pollStr != null && "true".equalsIgnoreCase(pollStr)) {
            target.setTargetHost(topoObject.getIpAddress());
        }
        else if (pollStr != null && "false".equalsIgnoreCase(pollStr)) {
            target.setTargetHost(topoObject.getDnsName());
        }
        
        // Applies port, community, timeout, retries, row limit and SNMP version from the node to
        // the target.
        target = prepareTargetToQuery(target, topoObject, tApi, nodeName);
        Properties nodeProp = new Properties();
        
        //Perform further process when the getAllInterfaces returns a valid Ip Table
        TreeMap intfMap = sping.getAllInterfaces(target, nodeProp);
        if(intfMap == null) {
            toReturn.put(new Long(-2), "No Interfaces");
            return toReturn;
        }
        // getAllInterfaces reports partialIfx through nodeProp; when the property is absent,
        // Boolean of null gives false.
        boolean partialIfx = new Boolean(nodeProp.getProperty("partialIfx")).booleanValue();
        topoObject.setPartialIfx(partialIfx);
        
        rediscoverInterfaces(intfMap, interfacesInDB, deletedInterfaces, topoObject, primaryIntAddr, toReturn, interfaces, intfList);
        
        return toReturn;
    }
    
    /**
     * Pairs each walked entry with a stored interface and then reports the stored ones left
     * unpaired. Matching is by ifIndex unless the IFNAME_INTF_REDISCOVERY setting is TRUE, in
     * which case it is by ifName. Example: stored indexes 1, 2, 3 and walked 1, 2, 4 give records
     * for 1 and 2 with flag 1 or 5, and a record for 4 with flag 4, or 3 when it is in the deleted
     * list as RemovedByUser. Stored index 3 is left unpaired and gets a record with flag 2.
     */
    private void rediscoverInterfaces(TreeMap intfMap, List interfacesInDB, List deletedInterfaces, OpManagerObject node, String primaryIntAddr, TreeMap toReturn, Vector interfaces, List intfList){
        // Shared counter for the id property; incrementAndGet hands out 1, 2, 3 and so on across
        // walked, deleted and leftover records in one run.
        AtomicInteger intfId = new AtomicInteger();
        String nodeName=node.getName();

        int index=0;
        // indexList and ifNameList are built from interfacesInDB in its order, so a position in
        // either list is also the matching position in interfacesInDB and interfaces.
        List<Long> indexList = getIndexList(interfacesInDB);
        HashMap<String, String> interfacesettings;
        interfacesettings = InterfaceHandlingDBUtil.interfaceSettingsProps;
        boolean isIfNameDiscovery = interfacesettings!= null && "TRUE".equalsIgnoreCase(interfacesettings.get("IFNAME_INTF_REDISCOVERY"));
        List<String> ifNameList = null;
        if(isIfNameDiscovery){
            ifNameList = getIfNameList(interfacesInDB);
        }
        
        Iterator e = intfMap.keySet().iterator();
        while ( e.hasNext( ) ){
            Hashtable intHt = (Hashtable)intfMap.get(e.next());
            // The parent entry is handled before its sub-interfaces, so it pairs with the first
            // stored interface of its index. Each sub-interface then pairs with the next remaining
            // stored entry of that index, or becomes a new record.
            setInterfacestatus(intfList, intfId, intHt, toReturn, indexList, node, null, interfacesInDB, deletedInterfaces, interfaces, false, ifNameList, isIfNameDiscovery);
            if(intHt != null) {
                List subInterfaces = (List) intHt.get("SubInterfaces");
                if(subInterfaces!=null && !subInterfaces.isEmpty()) {
                    Iterator it =  subInterfaces.iterator();
                    while (it.hasNext()) {
                        ++index;
                        String ip = (String) it.next();
                        // Each sub-interface reuses the parent's Hashtable and Index, and only
                        // IPAddr is overwritten, so the Hashtable ends up holding the last
                        // sub-interface address. Because toReturn is keyed by ifIndex, each
                        // sub-interface record replaces the previous record for that index in the
                        // map, while intfList keeps every record.
                        String subIntfName = "IF-"+node.getDnsName()+"-"+ip+  "-" +intHt.get("Index");
                        intHt.put("IPAddr", ip);
                        setInterfacestatus(intfList, intfId, intHt, toReturn, indexList, node, subIntfName, interfacesInDB, deletedInterfaces, interfaces, true, ifNameList, isIfNameDiscovery);
                    } 
                }
            }
            ++index;
        }
         
        // The deleted list goes first. Entries matched by a walked interface were already removed
        // from it in setInterfacestatus, so only those still absent from the device get flag 2
        // here.
        if (deletedInterfaces != null) {
            processDeletedInterfaces(deletedInterfaces, toReturn, nodeName, intfList, intfId);
         }
        // processDeletedInterfaces skips any index already present in toReturn, so an interface
        // found in both lists is reported only once.
        if(interfacesInDB != null) {
            // interfaces still left here were not found on the device, so they are reported as deleted
            processDeletedInterfaces(interfacesInDB, toReturn, nodeName, intfList, intfId);
        }
        NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-rediscoverInterfaces the interfaces before return are:"+toReturn.toString(), 4);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "Inside RediscoverInterfaces-rediscoverInterfaces the interfaces before return are:"+toReturn.toString());
    }
    
    /**
     * Collects the ifIndex of each stored interface as a Long, so indexOf in setInterfacestatus
     * compares boxed values by value.
     */
    private List<Long> getIndexList(List interfacesInDB){
        List<Long> indexList = new ArrayList<Long>();
        Iterator<SnmpInterface> itr  = interfacesInDB.iterator();
        while(itr.hasNext()){
           indexList.add(itr.next().getIfIndex());            
        }
        return indexList;
    }
    
    /**
     * Parallel list of stored ifName values in the order of interfacesInDB; null names are kept so
     * that positions stay aligned.
     */
    public List<String> getIfNameList(List interfacesInDB){
        List<String>  ifNameList = new ArrayList<String>();
        Iterator<SnmpInterface> itr  = interfacesInDB.iterator();
        while(itr.hasNext()){
            SnmpInterface si  = itr.next();
           ifNameList.add(si.getIfName());            
        }
        return ifNameList;
    }
    
    /**
     * Builds one Properties record for a walked entry and adds it to intfList and toReturn. An
     * entry with no stored match, or one equal to an entry in the deleted list, becomes a
     * new-interface record. Otherwise the matching stored interface is removed from
     * interfacesInDB, interfaces, indexList and, in ifName mode, ifNameList at the same position,
     * and the record compares walked and stored values. An entry with an empty AdminStatus or
     * OperStatus returns before anything is added.
     */
    private void setInterfacestatus(List intfList, AtomicInteger intfId, Hashtable intHt,TreeMap toReturn, List<Long> indexList,  OpManagerObject node, String interfaceName, List interfacesInDB, List deletedInterfaces, Vector interfaces, boolean isSubInterface, List<String> ifNameList, boolean isIfNameDiscovery){
        SnmpInterface intf = null;
        // Index must be a numeric string, or the Long constructor throws and the exception leaves
        // the whole rediscovery call.
        Long indxval = new Long((String) intHt.get("Index"));
        String name = interfaceName;
        if(name == null){
            // Example: DNS name router1 and index 5 give IF-router1-5, which is then passed with
            // the node's domain to getRealName.
            name = "IF-"+node.getDnsName()+"-"+indxval;
        }
        interfaceName = NetWatchUtil.getRealName(name, node.getDomainName());
        String address =  (String) intHt.get("IPAddr");
        if (address == null) {
            address = "";
        }
        String ifDescr =  (String) intHt.get("Descr");
        if (ifDescr == null) {
            ifDescr = "";
        }
        String physAddr = (String) intHt.get("PhysAddr");
        String physMedia = (String) intHt.get("Type");
        String ifSpeed = (String) intHt.get("Speed");
        String ifSpeedIn = "";
        String ifSpeedOut = "";
        String adminStatus = (String) intHt.get("AdminStatus");
        String operStatus = (String) intHt.get("OperStatus");
        String intfName = (String) intHt.get("ifName");
        if (intfName == null) {
            intfName = "";
        }
        String ifAlias = (String) intHt.get("ifAlias");
        // Probe object used for the lookups in deletedInterfaces by contains and indexOf, which
        // rely on SnmpInterface equality.
        SnmpInterface si =new SnmpInterface();
        si.setName(interfaceName);
        si.setParentNode(node.getName());
        si.setIfDescr(ifDescr);
        si.setIfName(intfName);
        si.setIpAddress(address);
        si.setIsSubInterface(isSubInterface);
        si.setIfIndex(indxval);
        // indexOf returns the position of the first stored interface with this ifIndex, or -1 when
        // there is none.
        int index = indexList.indexOf(indxval);
        int ifNameIndex = 0;
        if (isIfNameDiscovery) {
            // With duplicate ifNames the first remaining stored entry wins. Because matched
            // entries are removed, a second walked entry with the same name pairs with the next
            // stored one. An empty walked name matches a stored entry whose ifName is also empty.
            ifNameIndex = ifNameList.indexOf(intfName);
        }
        //If the interface is not available in the available interfaces found in list add this to newly added interfaces list
        if ((isIfNameDiscovery && ifNameIndex == -1) || (!isIfNameDiscovery && index == -1) || (deletedInterfaces != null && deletedInterfaces.contains(si))){
            Properties interfaceProps = new Properties();
            interfaceProps.put("IFINDEX", indxval);
            interfaceProps.setProperty("INTERFACENAME", interfaceName);
            interfaceProps.setProperty("PARENTDEVICE", node.getName());
            if(ifDescr !=null){
                interfaceProps.setProperty("IFDESCRIPTION", ifDescr);
            }
            // A walked speed is applied to IFSPEED, IFSPEEDIN and IFSPEEDOUT alike. It must parse
            // as a long for speedToShow, or NumberFormatException escapes.
            if(ifSpeed != null && !ifSpeed.equals("")){
                interfaceProps.setProperty("IFSPEED",ifSpeed);
                interfaceProps.setProperty("IFSPEEDIN", ifSpeed);
                interfaceProps.setProperty("IFSPEEDOUT", ifSpeed);
                interfaceProps.setProperty("speedToShow",OpManagerUtil.getInstance().getFormattedIfSpeed(Long.parseLong(ifSpeed)));
            }
            
            interfaceProps.setProperty("PARENTDEVICE", node.getName());

            if(ifAlias != null && !ifAlias.equals("")){
                interfaceProps.setProperty("ifAlias", ifAlias);
            }
            if(intfName != null && !intfName.equals("")){
                interfaceProps.setProperty("ifName", intfName);
            }

            if(physAddr != null && !physAddr.equals("")){
                interfaceProps.setProperty("PhysAddr", physAddr);
            }
            if(physMedia != null && !physMedia.equals("")){
                interfaceProps.setProperty("physMedia", physMedia);
            }

            interfaceProps.setProperty("IpAddress", address);
            
            // Entries without both statuses are dropped: no record is added and no id is used up.
            if(adminStatus == null || adminStatus.equals("")){
                return;
            }
            interfaceProps.setProperty("AdminStatus", adminStatus);
            if(operStatus == null || operStatus.equals("")){
                return;
            }
            interfaceProps.setProperty("OperStatus", operStatus);

            // A deleted-list match is removed from that list so processDeletedInterfaces will not
            // report it again. Its flag is 3 when its DeletedState user property is RemovedByUser
            // and 4 otherwise, the same 4 used for an interface never seen before.
            int pos = deletedInterfaces != null ? deletedInterfaces.indexOf(si) : -1;
            if(pos != -1){
                SnmpInterface delSi = (SnmpInterface) deletedInterfaces.get(pos);
                if(delSi.getUserProperty("DeletedState").equals("RemovedByUser")){
                    interfaceProps.setProperty("ifStatusFlag", String.valueOf(3));
                }
                else{
                    interfaceProps.setProperty("ifStatusFlag", String.valueOf(4));
                }
                deletedInterfaces.remove(pos);
            }
            else{
                interfaceProps.setProperty("ifStatusFlag", String.valueOf(4));
            }
            // The display name comes from description, alias and name via getIntfDisplayName. When
            // that is empty, the generated name is used before getRealName, for example
            // IF-router1-5.
            String dispName= InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(ifDescr, ifAlias, intfName);
            if (dispName.equals("")) dispName=name;
            interfaceProps.setProperty("DISPLAYNAME", dispName);

            // A missing hcTraffic key becomes the string false, so addThisToDB always has a value
            // to parse.
            if (intHt.get("hcTraffic") != null) {
                interfaceProps.setProperty("hcTraffic",(String)intHt.get("hcTraffic"));
            }
            else {
                interfaceProps.setProperty("hcTraffic","false");
            }
            interfaceProps.setProperty("isSubInterface", Boolean.valueOf(isSubInterface).toString());
            interfaceProps.setProperty("id", intfId.incrementAndGet()+"");
            intfList.add(interfaceProps);
            toReturn.put(indxval, interfaceProps);
        }
        //If the interface is already present add to the common interface list.
        else{
            // In ifName mode the position found by name replaces the ifIndex position and the name
            // is removed from ifNameList; in ifIndex mode ifNameList is null and left untouched.
            if(isIfNameDiscovery && ifNameIndex != -1){
                index = ifNameIndex;
                ifNameList.remove(ifNameIndex);
            }
            Properties interfaceProps = new Properties();
            // interfaces and interfacesInDB hold the same objects at the same positions, so the
            // stored object is read from interfaces and the same slot is removed from every
            // parallel list. Removing from only some of them would misalign every later lookup.
            intf = (SnmpInterface) interfaces.get(index);
            interfacesInDB.remove(index);
            interfaces.remove(index);
            indexList.remove(index);
            // INTERFACENAME keeps the stored object's name, not the generated one, so
            // updateThisInterface can look the object up by it.
            String ifName=intf.getName();
            interfaceProps.put("IFINDEX", indxval);
            interfaceProps.setProperty("INTERFACENAME", ifName);

            if(ifDescr !=null){
                interfaceProps.setProperty("IFDESCRIPTION", ifDescr);
            }
            if(ifAlias != null && !ifAlias.equals("")){
                interfaceProps.setProperty("ifAlias", ifAlias);
            }
            if(intfName != null && !intfName.equals("")){
                interfaceProps.setProperty("ifName", intfName);
            }
            // oldDispName is what the stored description, alias and name would produce;
            // updateThisInterface falls back to it when the name-field updates are not all
            // enabled.
            String oldDispName=InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(intf.getIfDescr(), intf.getIfAlias(), intf.getIfName());
            interfaceProps.setProperty("oldDispname", oldDispName);

            String dispName=intf.getDisplayName();
            //Update Interface display name based on the DB prop ( UPDATEINTFDISPLAYNAME )
            String dispNameCheck=DiscoveryUtil.getInstance().getDiscoveryProperties().getProperty("UPDATEINTFDISPLAYNAME");
            // With UPDATEINTFDISPLAYNAME false, a stored display name that differs both from
            // oldDispName and from the object name is kept. Otherwise, and whenever the setting is
            // absent or not false, the name is recomputed from the walked values, falling back to
            // the object name.
            if(dispNameCheck != null && dispNameCheck.equalsIgnoreCase("false")){
                if((!oldDispName.equals(dispName) && !dispName.equals(intf.getName()))){
                    interfaceProps.setProperty("DISPLAYNAME", intf.getDisplayName());
                }
                else{
                    dispName= InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(ifDescr, ifAlias, intfName);
                    if (dispName.equals("")) dispName=intf.getName();
                    interfaceProps.setProperty("DISPLAYNAME", dispName);
                }
            }
            else{
                // Update the DISPLAYNAME
                dispName= InterfaceHandlingDBUtil.getInstance().getIntfDisplayName(ifDescr, ifAlias, intfName);
                if (dispName.equals("")) dispName=intf.getName();
                interfaceProps.setProperty("DISPLAYNAME", dispName);
            }

            if(ifSpeed != null && !ifSpeed.equals("")){
                interfaceProps.setProperty("IFSPEED", ifSpeed);
                interfaceProps.setProperty("speedToShow",OpManagerUtil.getInstance().getFormattedIfSpeed(Long.parseLong(ifSpeed)));
            }
            // Example: walked speed 100000000 with stored speed 10000000 and stored speedIn
            // 10000000 gives IFSPEEDIN 100000000. A stored speedIn of 5000000, which differs from
            // the stored speed, is kept instead. An unchanged speed also keeps the stored speedIn.
            // ifSpeedIn records the new value for the comparison below.
            if(ifSpeed != null && !ifSpeed.equals("")  && !ifSpeed.equals(intf.getIfSpeed()+"")  &&  intf.getIfSpeed()==intf.getIfSpeedIn()){
                ifSpeedIn=ifSpeed;
                interfaceProps.setProperty("IFSPEEDIN", ifSpeed);
            }
            else{
                interfaceProps.setProperty("IFSPEEDIN", intf.getIfSpeedIn()+"");
            }
            // Same rule for the outbound speed, checked against the stored speedOut.
            if(ifSpeed != null && !ifSpeed.equals("")  && !ifSpeed.equals(intf.getIfSpeed()+"")  &&  intf.getIfSpeed()==intf.getIfSpeedOut()){
                ifSpeedOut = ifSpeed;
                interfaceProps.setProperty("IFSPEEDOUT", ifSpeed);
            }
            else{
                interfaceProps.setProperty("IFSPEEDOUT", intf.getIfSpeedOut()+"");
            }
            interfaceProps.setProperty("PARENTDEVICE", node.getName());

            interfaceProps.setProperty("IpAddress", address);
            
            if(physAddr != null && !physAddr.equals("")){
                interfaceProps.setProperty("PhysAddr", physAddr);
            }
            if(physMedia != null && !physMedia.equals("")){
                interfaceProps.setProperty("physMedia", physMedia);
            }

            if(adminStatus == null || adminStatus.equals("")){
                return;
            }
            interfaceProps.setProperty("AdminStatus", adminStatus);
            if(operStatus == null || operStatus.equals("")){
                return;
            }
            interfaceProps.setProperty("OperStatus", operStatus);

            String hcTraffic=null;
            if (intHt.get("hcTraffic") != null) {
                hcTraffic=(String)intHt.get("hcTraffic");
                interfaceProps.setProperty("hcTraffic",hcTraffic);
            }
            else {
                interfaceProps.setProperty("hcTraffic","false");
            }
            interfaceProps.setProperty("isSubInterface",  Boolean.valueOf(intf.getIsSubInterface()).toString());

            try{
                if ( !(indxval.intValue() == intf.getIfIndex() && (ifDescr == null || ifDescr.equals(intf.getIfDescr())) &&
                (intfName == null || intfName.equals("") || intfName.equals(intf.getIfName())) && (physMedia==null || physMedia.equals(intf.getPhysMedia())) &&
                (physAddr == null || physAddr.equals(intf.getPhysAddr())) && (ifSpeed == null || ifSpeed.equals(intf.getIfSpeed()+"")) &&
                adminStatus.equals(intf.getIfAdminStatus()+"") && operStatus.equals(intf.getIfOperStatus()+"") &&
                (ifAlias == null || ifAlias.equals("") || ifAlias.equals(intf.getIfAlias())) && (dispName==null || dispName.equals("") || dispName.equals(intf.getDisplayName())) &&
                (ifSpeedIn==null || ifSpeedIn.equals("") || ifSpeedIn.equals(intf.getIfSpeedIn()+"")) &&
                (ifSpeedOut == null || ifSpeedOut.equals("") || ifSpeedOut.equals(intf.getIfSpeedOut()+"")) &&
                (address.equals("0.0.0.0") || address.equals("127.0.0.1") || address.equals(intf.getIpAddress())) &&
                (hcTraffic==null || String.valueOf(intf.getHcTraffic()).equals(hcTraffic)))) {
                        // Before and after values are written to the rediscovery log only for
                        // interfaces with a changed value.
                        interfaceProps.setProperty("ifStatusFlag",String.valueOf(5));
                        DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.INFO, " Before the changes of interfaces  "+intf.getProperties().toString()+"\n");
                        DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.INFO, " After the changes of interfaces  "+interfaceProps.toString()+"\n");
                }
                else{
                    interfaceProps.setProperty("ifStatusFlag", String.valueOf(1));
                }
            }catch(Exception exc){
                exc.printStackTrace();
            }

            // managed is copied from the stored object; new-interface records carry no managed
            // key.
            interfaceProps.setProperty("managed",intf.getManaged()+"");
            interfaceProps.setProperty("id", intfId.incrementAndGet()+"");
            intfList.add(interfaceProps);
            toReturn.put(indxval, interfaceProps);
            
        }
    }
    
    /**
     * Turns each given stored interface into a flag 2 record built only from stored values, with
     * speedIn and speedOut both taking the plain speed. A record whose ifIndex already has an
     * entry in toReturn is only logged, so a walked interface or an earlier list takes precedence.
     */
    private void processDeletedInterfaces(List deletedInterfaces, TreeMap toReturn, String nodeName, List intfList, AtomicInteger intfId){
         for(int i=0; i<deletedInterfaces.size(); i++){
             SnmpInterface si = (SnmpInterface) deletedInterfaces.get(i);
             Long indxval = new Long(si.getIfIndex());

             Properties interfaceProps = new Properties();
             interfaceProps.put("IFINDEX", indxval);
             String interfaceName = si.getName();
             interfaceProps.setProperty("INTERFACENAME", interfaceName);
             interfaceProps.setProperty("IFDESCRIPTION", si.getIfDescr());
             interfaceProps.setProperty("IFSPEED", new Long(si.getIfSpeed()).toString());
             interfaceProps.setProperty("IFSPEEDIN", new Long(si.getIfSpeed()).toString());
             interfaceProps.setProperty("IFSPEEDOUT", new Long(si.getIfSpeed()).toString());
             interfaceProps.setProperty("speedToShow",OpManagerUtil.getInstance().getFormattedIfSpeed(si.getIfSpeed()));
             interfaceProps.setProperty("DISPLAYNAME", si.getDisplayName());

             interfaceProps.setProperty("PARENTDEVICE", nodeName);

             interfaceProps.setProperty("IpAddress", si.getIpAddress());
             interfaceProps.setProperty("isSubInterface", Boolean.valueOf(si.getIsSubInterface()).toString());

             interfaceProps.setProperty("ifStatusFlag", String.valueOf(2));
             
             if(!toReturn.containsKey(indxval)){
                 interfaceProps.setProperty("id",intfId.incrementAndGet()+"");
                 intfList.add(interfaceProps);
                 toReturn.put(indxval, interfaceProps);
             }
             else{
                 NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-processDeletedInterfaces interface prop already exist in the tree map :"+interfaceProps, 4);
             }
         }
         NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-processDeletedInterfaces the props before return are:"+toReturn, 4);
    }
    
    
    /**
     * Adds a record from setInterfacestatus as a new interface. Returns true when the global
     * interface count is already exceeded and nothing is added. Returns false both after a
     * successful add and when the device's own cap stops it. IFINDEX, AdminStatus, OperStatus and
     * isSubInterface must be present and valid, as they are in records setInterfacestatus adds;
     * otherwise parsing throws.
     */
    public boolean addThisToDB(Properties ifProps,TopoAPI tApi, OpManagerObject opmObj) throws Exception {
        boolean isExceeded=false;
        if (InterfaceHandlingDBUtil.checkIfCountExceeds()) {
            DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "INTERFACE COUNT EXCEEDED. UNMANAGE / DELETE SOME INTERFACES TO ADD THIS INTERFACE");
            return true;
        }
        String parentNode=ifProps.getProperty("PARENTDEVICE");
        if (InterfaceHandlingDBUtil.isDevIntfExceedsMax(parentNode)) {
            DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "Interfaces count per device exceeded the MAX_INTFCOUNT_PER_DEVICE for the device : "+parentNode+" >>> Unmanage / Delete some interfaces to add this interface.");
            return false;
        }
        SnmpInterface intf = new SnmpInterface();
        // IFINDEX may be stored as a Long or as a string; toString followed by valueOf handles
        // both.
        Long ifIndex = Long.valueOf((ifProps.get("IFINDEX").toString())).longValue();
        intf.setIfIndex(ifIndex);
        intf.setIpAddress(ifProps.getProperty("IpAddress"));
        // When IT360Util.isSPEdition is set, the parent node's site ID, if any, is copied to both
        // the site and probe IDs.
        if(IT360Util.isSPEdition) {
            ManagedObject obj = tApi.getByName(parentNode);
            Long siteID = obj.getSiteID();
            if (siteID != null ) {
                intf.setSiteID(siteID);
                intf.setProbeID(siteID);
            }
        }
        intf.setParentNode(parentNode);
        // The MO row is created first because its moID forms the interface name: node router1 and
        // moID 1042 give IF-router1-1042, which is then passed with the domain to getRealName.
        long moID = MODBUtil.getInstance().addMODetails(intf);
        String interfaceName="IF-"+opmObj.getName()+"-"+moID;
        intf.setName(NetWatchUtil.getRealName(interfaceName, opmObj.getDomainName()));
        intf.setMoID(moID);
        intf.setDisplayName(ifProps.getProperty("DISPLAYNAME"));
        intf.setIfDescr(ifProps.getProperty("IFDESCRIPTION"));
        // Missing speeds default to 0.
        intf.setIfSpeed(Long.parseLong(ifProps.getProperty("IFSPEED", "0")));
        intf.setIfSpeedIn(Long.parseLong(ifProps.getProperty("IFSPEEDIN", "0")));
        intf.setIfSpeedOut(Long.parseLong(ifProps.getProperty("IFSPEEDOUT", "0")));

        intf.setParentDNS(opmObj.getDnsName());
        intf.setParentIp(opmObj.getIpAddress());

        String hcTraffic=ifProps.getProperty("hcTraffic");
        intf.setHcTraffic(Boolean.valueOf(hcTraffic).booleanValue());
        String isSubInterface = ifProps.getProperty("isSubInterface");
        intf.setIsSubInterface(Boolean.valueOf(isSubInterface).booleanValue());
        intf.setSnmpport(opmObj.getSnmpport());
        intf.setSnmpTimeout(opmObj.getSnmpTimeout());
        intf.setSnmpRetries(opmObj.getSnmpRetries());

        intf.setVersion(opmObj.getVersion());
        intf.setCommunity(opmObj.getCommunity());
        intf.setWriteCommunity(opmObj.getWriteCommunity());
        intf.setUserName(opmObj.getUserName());
        intf.setContextName(opmObj.getContextName());

        intf.setPhysAddr(ifProps.getProperty("PhysAddr"));
        intf.setPhysMedia(ifProps.getProperty("physMedia"));

        // The failure threshold is looked up by physMedia type in FoundFilterList; a type with no
        // entry gets 1.
        int failureThreshold = 1;
        if(FoundFilterList.intfFailureThresholds.get(ifProps.getProperty("physMedia")) != null) {
            failureThreshold = ((Integer)FoundFilterList.intfFailureThresholds.get(ifProps.getProperty("physMedia"))).intValue();
        }
        intf.setFailureThreshold(failureThreshold);
        intf.setIfName(ifProps.getProperty("ifName"));
        intf.setIfAlias(ifProps.getProperty("ifAlias"));

        int operStat=Integer.parseInt((String) ifProps.get("OperStatus"));
        intf.setIfOperStatus(operStat);
        int adminStat=Integer.parseInt((String) ifProps.get("AdminStatus"));
        intf.setIfAdminStatus(adminStat);
        int status=OpManagerUtil.getInstance().getIntfStatus(adminStat, operStat);
        // Sub-interfaces are added unmanaged and get no status or state. Others take the status
        // computed from admin and oper status, with state 2 unless that status is 5.
        if(isSubInterface.equals("true")) {
            intf.setManaged(false);
        } else {
            intf.setStatus(status);
            if(status!=5) {
                intf.setState(2);
            }
        }
        List deletedInterfaces;
        try{
            tApi.addObject(intf);
            // not to increment Interface Count for subInterfaces
            if(isSubInterface.equals("false")){
                InterfaceHandlingDBUtil.incrementIntfCount();
                InterfaceHandlingDBUtil.incrementDevIntfCount(parentNode);
            }
            // the interface takes its type's poll interval and monitoring (a type without a template
            // that of type 1, as discovery's thresholds do), then its traffic poll
            Long type = Long.valueOf(ifProps.getProperty("physMedia", "1"));
            IntfDataPollHandler.getInstance().handleInterfaceOrPortAddition(intf, IntfTemplatesDBUtil.getInstance().getInterfaceTemplatesDOForInterfaceAddition(type).isEmpty() ? Long.valueOf(1L) : type);
            IntfTemplatesDBUtil.getInstance().addPollForInterface(intf, opmObj);
            NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-addThisInterfaceToDB the interface added is:"+intf, 4);
        }
        catch(Exception e){
            e.printStackTrace();
            Object[] args = {intf};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while adding an INTERFACE in RediscoverInterfaces-addThisInterfaceToDB"), args), e);//No I18N
            // Failures while adding are logged and rethrown, so the deleted-table cleanup below
            // does not run.
            throw e;
        }
        try{
            // After a successful add, any entry in this device's deleted list that equals the new
            // object is removed from that table by its name. Failures here are only logged and do
            // not undo the add.
            deletedInterfaces=InterfaceHandlingDBUtil.getInstance().deletedInterfacesOfThisDevice(parentNode);
            if(deletedInterfaces != null && !deletedInterfaces.isEmpty()){
                int delIndex = deletedInterfaces.indexOf(intf);
                if(delIndex != -1){
                    SnmpInterface delSnmpIntf = (SnmpInterface) deletedInterfaces.get(delIndex);
                    String intfName = delSnmpIntf.getName();
                    InterfaceHandlingDBUtil.getInstance().deleteThisInterface(intfName);
                }
            }
        }
        catch(Exception ex){
            NmsLogMgr.MISCERR.log(NmsUtil.GetString("Error while deleting interface from DeletedInterfaces table in RediscoverInterfaces-addThisToDB")+interfaceName, 2);
            ex.printStackTrace();
        }
        return isExceeded;

    }
    /**
     * True only when RediscoverInterfaceProcess.interfacesettings holds TRUE, in any case, for the
     * key; a missing key counts as disabled. The map passed to updateThisInterface is not
     * consulted here.
     */
    public boolean isUpdateEnabled(String name){
        if(RediscoverInterfaceProcess.interfacesettings.get(name)!=null && ((String)RediscoverInterfaceProcess.interfacesettings.get(name)).equalsIgnoreCase("TRUE")) return true;
        return false;
    }
    /**
     * Writes a record from setInterfacestatus onto the stored object named by INTERFACENAME and
     * raises an up or down event when its computed status changes. The object's moID is written
     * back into ifProps as moid. Every exception, including one from a missing object, is printed
     * and logged, and none reaches the caller.
     */
    public void updateThisInterface(Properties ifProps,TopoAPI tApi, OpManagerObject opmObj, HashMap<String, String> interfacesettings) {
        try{
            int operStat=Integer.parseInt((String) ifProps.get("OperStatus"));
            int adminStat=Integer.parseInt((String) ifProps.get("AdminStatus"));
            String ifDispName = ifProps.getProperty("DISPLAYNAME");
            StringBuffer ifcsAC=null;
            String ifDesc = ifProps.getProperty("IFDESCRIPTION");
            String hcTraffic = ifProps.getProperty("hcTraffic");
            boolean hctrafficvalue = Boolean.valueOf(hcTraffic).booleanValue();
            String ifName = ifProps.getProperty("ifName");
            String ipaddress = ifProps.getProperty("IpAddress");
            String parentdevice = ifProps.getProperty("PARENTDEVICE");
            String interfacename = ifProps.getProperty("INTERFACENAME");
            String ifalias =ifProps.getProperty("ifAlias");
            long ifspeed = Long.parseLong(ifProps.getProperty("IFSPEED", "0"));
            long ifspeedin = Long.parseLong(ifProps.getProperty("IFSPEEDIN", "0"));
            long ifspeedout = Long.parseLong(ifProps.getProperty("IFSPEEDOUT", "0"));
            String physicaladdress = ifProps.getProperty("PhysAddr");
            String phymedia = ifProps.getProperty("physMedia");
           
            ManagedObject intfObj = tApi.getByName(ifProps.getProperty("INTERFACENAME"));
            ifProps.setProperty("moid", String.valueOf(intfObj.getMoID()));
            SnmpInterface intf = (SnmpInterface)intfObj;
            // Taken before any field changes so the event check below can tell whether the status
            // moved.
            int prevStatus = OpManagerUtil.getInstance().getIntfStatus(intf.getIfAdminStatus(),intf.getIfOperStatus());
            Long ifIndex = ifProps.get("IFINDEX") instanceof Integer? ((Integer)ifProps.get("IFINDEX")).longValue():Long.parseLong(String.valueOf(ifProps.get("IFINDEX")));
            intf.setName(interfacename);
            // With a settings map, only enabled fields change. The four name fields change
            // together only when IFALIAS, IFDESCRIPTION, IFNAME and DISPLAYNAME are all enabled;
            // otherwise the display name is reset to oldDispname and the other three stay. Without
            // a map, every field is overwritten, including ifIndex and parent node.
            if(interfacesettings!=null){
                if(isUpdateEnabled("IPADDRESS"))intf.setIpAddress(ipaddress);
                if(isUpdateEnabled("IFALIAS")&&isUpdateEnabled("IFDESCRIPTION")&&isUpdateEnabled("IFNAME")&& isUpdateEnabled("DISPLAYNAME")){
                    intf.setIfAlias(ifalias);
                    intf.setIfDescr(ifDesc);
                    intf.setIfName(ifName);
                    intf.setDisplayName(ifDispName);
                }else{
                    intf.setDisplayName(ifProps.getProperty("oldDispname"));
                }
                if(isUpdateEnabled("IFSPEED")){
                    intf.setIfSpeed(ifspeed);
                }
                if(isUpdateEnabled("IFSPEEDIN")){
                    intf.setIfSpeedIn(ifspeedin);
                }
                if(isUpdateEnabled("IFSPEEDOUT")){
                    intf.setIfSpeedOut(ifspeedout);
                }
                if(isUpdateEnabled("PHYSADDRESS")){
                    intf.setPhysAddr(physicaladdress);
                }
                if(isUpdateEnabled("HCTRAFFIC")){
                    intf.setHcTraffic(hctrafficvalue);
                }
                if(isUpdateEnabled("PHYSMEDIA")){
                    intf.setPhysMedia(phymedia);
                }
                if(isUpdateEnabled("OPERATINGSTATUS"))intf.setIfOperStatus(operStat);
                if(isUpdateEnabled("ADMINSTATUS"))  intf.setIfAdminStatus(adminStat);
            }else{
                intf.setIfIndex(ifIndex);
                intf.setIpAddress(ipaddress);
                intf.setParentNode(parentdevice);
                intf.setDisplayName(ifDispName);
                intf.setIfDescr(ifDesc);
                intf.setIfAlias(ifalias);
                intf.setIfSpeed(ifspeed);
                intf.setIfSpeedIn(ifspeedin);
                intf.setIfSpeedOut(ifspeedout);
                intf.setPhysAddr(physicaladdress);
                intf.setHcTraffic(hctrafficvalue);
                intf.setPhysMedia(phymedia);
                intf.setIfName(ifName);
                intf.setIfOperStatus(operStat);
                intf.setIfAdminStatus(adminStat);
            }

            // Status 5 from getIntfStatus is refined by getThreshlodStatus and gives state 1; any
            // other status gives state 2. Status and state are written only to managed objects,
            // but the other fields are updated either way.
            int status=OpManagerUtil.getInstance().getIntfStatus(adminStat, operStat);
            int state=2;
            if(status==5){
                status=InterfaceHandlingDBUtil.getInstance().getThreshlodStatus(intfObj, status);
                state=1;
            }
            
            if(intfObj.getManaged()) {
                intf.setStatus(status);
                intf.setState(state);
            }
            
            tApi.updateObject(intf);
            NmsLogMgr.OPMMISC.log("Inside RediscoverInterfaces-updateThisInterface the interface updated is:"+intf, 4);
            // When the Interface is in SUPPRESS state, Don't generate the Alarm when it's state changes from UP to DOWN or DOWN to UP.
            if(intfObj.getManaged() && intfObj.getStatusPollEnabled() && (status != prevStatus) ){ //No I18N // No need to update the alarm if the status is not changed or interface is in suppress state.
                // Suppression is checked for the parent device by name, not for the interface
                // itself.
                if(!SuppressAlarmDBUtil.isDeviceInSuppressionState(opmObj.getName())){
                    String circuitID=intf.getIfCircuitID();
                    // Example: display name Gi0/1 with circuit ID C-17 are quoted as 'Gi0/1' and
                    // 'C-17' and merged through the ifname.detail message.
                    ifDispName = "'"+ifDispName+"'";
                    if(circuitID!=null && !circuitID.equals("")){
                        circuitID = "'"+circuitID+"'";
                        ifDispName = MessageFormat.format(NmsUtil.GetString("webclient.alarm.ifname.detail"), ifDispName,circuitID);//No I18N
                    }
                    String ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.up"),ifDispName);//No I18N
                    // State 1 sends the UP_ key with the clear severity in place of the status;
                    // state 2 sends the DOWN_ key with the computed status as severity.
                    if(state ==1){
                        ifcsAC=new StringBuffer(UP_AC);
                        status = OpManagerUtil.getInstance().getClearSeverity();
                    }
                    else if(state ==2){
                        ifcsAC=new StringBuffer(DOWN_AC);
                        // Admin status 2 takes the shutdown message over any oper status. Oper
                        // status 2, 3, 4 and 6 pick their own messages, and any other value keeps
                        // the up message prepared above.
                        if(adminStat == 2){
                            ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.shutdown"),ifDispName);//No I18N
                        }
                        else{
                            switch(operStat){
                                case 2 : ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.down"),ifDispName);//No I18N
                                         break;
                                case 3 : ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.testingmode"),ifDispName);//No I18N
                                         break;                                                         
                                case 4 :  ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.unknown"),ifDispName);//No I18N
                                          break;
                                case 6 : ifState = MessageFormat.format(NmsUtil.GetString("webclient.alarm.redisc.interface.notpresent"),ifDispName);//No I18N
                                         break;
                            }
                        }
                    }


                    // The key ends in the ifIndex, for example IF-DOWN_12, so events for different
                    // interfaces of one device carry keys that differ by index.
                    ifcsAC.append(ifIndex);

                    // The event source is the interface name plus _Poll, raised against the parent
                    // device with its category and display name.
                    OpManagerServerUtil.generateEvent(opmObj.getName(),status,ifProps.getProperty("INTERFACENAME")+"_Poll",opmObj.getCategory(),ifState,ifcsAC.toString(),opmObj.getDisplayName());
                }
            }
        }
          catch (Exception e) {
            e.printStackTrace();
            Object[] args = {ifProps.getProperty("INTERFACENAME")};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while updating an INTERFACE  in RediscoverInterfaces-updateThisInterface"), args), e);//No I18N
        }    
    }
    /**
     * Overload that passes no settings map, so every field of the stored object is overwritten.
     */
    public void updateThisInterface(Properties ifProps,TopoAPI tApi, OpManagerObject opmObj) {
        updateThisInterface(ifProps, tApi, opmObj, null);
    }
    /**
     * Fetches every SnmpInterface whose PARENTNODE is the node; on failure the error is logged and
     * an empty Vector is returned.
     */
    public Vector getPortsOrInterfacesFromDB(String nodeName, TopoAPI tApi) {
        Properties criteria = new Properties();
        Vector interfaces = new Vector();
        try {
            criteria.setProperty("PARENTNODE", nodeName);
            interfaces = tApi.getObjects("SnmpInterface", criteria);
        }
        catch (Exception e) {
            Object[] args = {nodeName};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while fetching interfaces/ports in RediscoverInterfaces-getPortsOrInterfacesFromDB for the device::"), args), e);//No I18N
            e.printStackTrace();
        }
        return interfaces;
    }
   
    /**
     * Appends each element of interfaces to interfacesInDB and returns that same list, so the two
     * lists hold the same objects in the same order.
     */
    public List processInterfacesInDB(Vector interfaces, List interfacesInDB){
        for(int i=0; i< interfaces.size(); i++){
            SnmpInterface si = (SnmpInterface) interfaces.get(i);
            interfacesInDB.add(si);
        }
        return interfacesInDB;
    }
    
    /**
     * Fills the target with the node's SNMP settings and returns that same target. SNMPV3LOG and
     * SNMPLOG must both be present in systemSettingsProps, since equals is called on each, and
     * either one being true turns on SNMP debug. Partial results are allowed and walks are capped
     * at 5000 rows. A failure while setting timeout, retries or the row cap is logged, and the
     * remaining settings are still applied.
     */
    public SnmpTarget prepareTargetToQuery(SnmpTarget target, TopoObject topoObject, TopoAPI tApi, String nodeName) {
        target.setTargetPort(topoObject.getSnmpport());
        target.setCommunity(topoObject.getCommunity());
        String v3Debug = (String)OpManagerServerUtil.systemSettingsProps.get("SNMPV3LOG");
        String debug = (String)OpManagerServerUtil.systemSettingsProps.get("SNMPLOG");
        if(v3Debug.equals("true") || debug.equals("true"))
            target.setDebug(true);
        target.setAttemptPartial(true);
        try {
            target.setTimeout(topoObject.getSnmpTimeout());
            target.setRetries(topoObject.getSnmpRetries());
            target.setMaxNumRows(5000);
        }
        catch (Exception e) {
            Object[] args = {nodeName};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while fetching discovery params for node {0} in RediscoverInterfaces-prepareTargetToQuery"), args), e);//No I18N
        }
        // Any version string other than v3 or v2 falls through to v1, and only v3 carries the user
        // name and context.
        String version=topoObject.getVersion();
        // SNMP version codes: 3 = v3, 1 = v2c, 0 = v1
        if(version.equals("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(topoObject.getUserName());
            target.setContextName(topoObject.getContextName());
        }else if (version.equals("v2")) {
            target.setSnmpVersion(1);
        }else {
            target.setSnmpVersion(0);
        }
        return target;
    }
    /**
     * Returns, as a string, the ifIndex of the object named IF- plus the node name. Returns 1 when
     * that object is missing, is not an SnmpInterface, has ifIndex 0, or when the lookup throws.
     */
    public String getPrimaryIfIndex(OpManagerObject opmObj){
        try{
            ManagedObject intfObj = NmsWrapperUtil.getTopoAPI().getByName("IF-"+opmObj.getName());

            if(intfObj == null || !(intfObj instanceof SnmpInterface)){
                return "1";
             }
             long ifIndex = ((SnmpInterface) intfObj).getIfIndex();
             if(ifIndex == 0){
                return "1";
            }
            return String.valueOf(ifIndex);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "1";
    }
}
