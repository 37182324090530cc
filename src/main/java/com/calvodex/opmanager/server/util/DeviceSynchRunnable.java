/*
 * Runs as the single background consumer of a static queue of device maps, adding devices from
 * add-on modules as managed objects or updating existing ones. run waits on the queue's monitor,
 * takes one map at a time and dispatches on its propertyType. DeviceAddition refreshes the
 * ignored-device list and calls addDeviceToOpm, updateDeviceDetails calls
 * updateDeviceDetailsInOpm, and any other value is dropped. Both handlers check
 * DeviceSynchHandler's per-module ID lists: an add is refused when the ID is already mapped, and
 * an update is refused when it is not. After creating the object, or finding one by IP, the add
 * path writes the module mapping and appends the ID to the matching list.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.ExternalObject;
import com.adventnet.me.opmanager.server.discovery.OPMDiscoveryNotifier;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netutils.fw.util.WebClientUtilities;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class DeviceSynchRunnable implements Runnable{
    /**
     * Shared with DeviceSynchHandler. LinkedList has no locking of its own, and in these files
     * every add, poll and read of it happens inside synchronized (deviceQueue). The same monitor
     * carries both the producers' notify and the consumer's wait.
     */
    static LinkedList<Map<String, Object>> deviceQueue = new LinkedList<>();
    /**
     * Replaced with a fresh copy before each addition and read only by addDeviceToOpm.
     */
    List ignoreDeviceList = new ArrayList();

    public void run() {
        // The catch sits inside the loop, so a failing item is logged and the worker moves on to
        // the next one. Examples of failures are a bad id cast or a missing propertyType.
        while(true){
            try{
                Map<String, Object> deviceMap;
                synchronized (deviceQueue) {
                    // The while loop guards against spurious wakeups. poll() runs while the
                    // monitor is still held.
                    while (deviceQueue.isEmpty()) {
                        deviceQueue.wait();
                    }
                    deviceMap = deviceQueue.poll();
                    // Logged after the poll, so this shows only the items still waiting.
                    OpManagerLogger.printLog(1,"########### deviceQueue "+deviceQueue);
                }
                String propertyType = deviceMap.get("propertyType").toString();
                OpManagerLogger.printLog(1,"########### deviceMap "+deviceMap);
                if(propertyType.equals("DeviceAddition")){
                    // Refreshed on every addition so that devices ignored since the previous item
                    // are also skipped.
                    ignoreDeviceList = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                    addDeviceToOpm(deviceMap);
                } else{
                    if(propertyType.equals("updateDeviceDetails")){
                        updateDeviceDetailsInOpm(deviceMap);
                    }
                }
            } catch(Exception ex){
                ex.printStackTrace();
                OpManagerLogger.printErr(1, "Exception occured while add mo  from other module ",ex);
            }
        }
    }

    private void updateDeviceDetailsInOpm(Map<String,Object> deviceMap) throws Exception{
        String module = (String) deviceMap.get("module");
        Object deviceID = deviceMap.get("id");
        if(deviceID == null){
            OpManagerLogger.printLog(1,"Update device details failed. DeviceID is null - "+module);
            return;
        }
        // NFA IDs are parsed from toString, so an id of "42" or an Integer 42 both become 42L. The
        // other modules cast, so their id must already be a Long or the item fails with
        // ClassCastException. For a module value outside these four, no clause matches, the check
        // passes and getDeviceName builds no query.
        if(("NFA".equals(module) && !DeviceSynchHandler.nfaDevices.contains(Long.parseLong(deviceID.toString()))) ||
                ("FWA".equals(module) && !DeviceSynchHandler.fwaDevices.contains((Long)deviceID)) ||
                ("NCM".equals(module) && !DeviceSynchHandler.ncmDevices.contains((Long)deviceID)) ||
                ("SPM".equals(module) && !DeviceSynchHandler.spmDevices.contains((Long)deviceID))) {
            OpManagerLogger.printLog(1,"Device details from "+module+" with deviceId "+deviceID+" is not updated in Opmanager. Reason - Device mapping not available.");
            return;

        }
        // The name comes through a join on the module's mapping table, so it is the managed object
        // linked to this module ID, not a lookup by IP.
        String deviceName = getDeviceName(module,deviceID);
        if(deviceName == null){
            OpManagerLogger.printLog(1,"Update device details failed for "+module+". Reason - unable to get device details for deviceID - "+deviceID);
            return;
        }
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject mo = null;
        try {
            // The finally block unlocks mo whenever getByName returned one, including when a
            // setter or updateObject throws.
            mo = (OpManagerObject) topoAPI.getByName(deviceName);
            String displayName = (String) deviceMap.get("displayName");
            if(displayName != null){
                mo.setDisplayName(displayName);
            }
            String vendor = (String) deviceMap.get("vendor");
            if(vendor != null){
                // An unknown vendor name gives a null ID and leaves the object's vendor unchanged.
                Long vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendor);
                if(vendorID != null){
                    mo.setVendorID(vendorID);
                }
            }
            topoAPI.updateObject(mo, true, false);
        }
        finally {
            try {
                if (mo != null) {
                    topoAPI.unlock(mo);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the NAME from the first joined row. It returns null when no row matches, when the
     * query throws, or when moduleName matches none of the four branches. deviceID is joined
     * directly into the SQL text, and the ResultSet is closed in finally in every case.
     */
    private String getDeviceName(String moduleName,Object deviceID){
        ResultSet rs = null;
        try{
            String qry = null;
            if(moduleName.equals("NFA")){
                qry = "Select NAME from ManagedObject mo inner join OPMToNFAMapping nfa on mo.MOID=nfa.MOID where nfa.ROUTERID="+deviceID;
            } else if(moduleName.equals("FWA")){
                qry = "Select NAME from ManagedObject mo inner join OPMToFWAMapping fwa on mo.MOID=fwa.MOID where fwa.RESOURCEID="+deviceID;
            } else if(moduleName.equals("NCM")){
                qry = "Select NAME from ManagedObject mo inner join OPMToNCMMapping ncm on mo.MOID=ncm.MOID where ncm.RESOURCEID="+deviceID;
            } else if(moduleName.equals("SPM")){
                qry = "Select NAME from ManagedObject mo inner join OPMToSPMMapping spm on mo.MOID=spm.MOID where spm.CONFIGID="+deviceID;
            }
            rs = NmsUtil.relapi.query(qry);
            if(rs.next()){
                return rs.getString(1);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return null;
    }

    private void addDeviceToOpm(Map<String, Object> deviceMap) throws Exception{
        String module = (String) deviceMap.get("module");
        Object deviceID = deviceMap.get("id");
        // This is the inverse of the update check: here an ID already present in its module's list
        // stops the addition, with the same Long-versus-parse rules for the id.
        if(("NFA".equals(module) && DeviceSynchHandler.nfaDevices.contains(Long.parseLong(deviceID.toString()))) ||
                ("FWA".equals(module) && DeviceSynchHandler.fwaDevices.contains((Long)deviceID)) ||
                ("NCM".equals(module) && DeviceSynchHandler.ncmDevices.contains((Long)deviceID)) ||
                ("SPM".equals(module) && DeviceSynchHandler.spmDevices.contains((Long)deviceID))) {
            OpManagerLogger.printLog(1,"Device from "+module+" with deviceId "+deviceID+" is not added to Opmanager. Reason - Device mapping already exists.");
            return;

        }
        // The setting is re-read on every addition and then forced off for the listed product
        // flags, so only other editions can create ExternalObject entries.
        DiscoveryUtil.discoverExternalNode = ("true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("DISCOVER_EXTERNAL_NODE"))) ? true : false;
        if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE || NmsUtil.isNCM || NmsUtil.isNCMEE || NmsUtil.isFWA || NmsUtil.isFWADistributed || NmsUtil.isOpUtils) {
            DiscoveryUtil.discoverExternalNode = false;
        }
        String ipAddress = (String)deviceMap.get("ipAddress");
        // When an object with this IP already exists, creation is skipped but the mapping below is
        // still written, which links the module ID to the existing object.
        Long moID =  OpManagerDBUtil.getInstance().getMOIDForIP(ipAddress);
        if(moID == null){
            ManagedObject mo = null;
            if (DiscoveryUtil.discoverExternalNode) {
                mo = new ExternalObject();
            }
            else {
                mo = new OpManagerObject();
            }
            // A missing name falls back to the IP. dnsName keeps this value before any probe
            // suffix is added.
            String name = (deviceMap.get("name") == null)?ipAddress:(String)deviceMap.get("name");
            String dnsName = name;

            // These early returns end the request before any mapping is written. The ID therefore
            // stays out of the list, and a later request for the same device is processed again.
            if(ignoreDeviceList.contains(name) || ignoreDeviceList.contains(ipAddress)){
                return;
            }
            if(DiscoveryUtil.discoverExternalNode) {
                if(DiscoveryUtil.isExternalNode(ipAddress) || DiscoveryUtil.isExternalNode(dnsName)){
                    return;
                }
            }

            String moName = DiscoveryUtil.getInstance().generateMOName(name,new Properties());

            // server role 2 is a probe; names carry the probe ID
            if (NmsUtil.getServerRole() == 2) {
                // Example: probe key "7" turns name "router1" into "router1.7", and the same
                // suffix goes on moName. dnsName was captured earlier, so it keeps "router1".
                long probeID = Long.parseLong(NmsUtil.getProbeKey());
                name = name + "." + String.valueOf(probeID);
                moName = moName + "." + String.valueOf(probeID);
                mo.setProbeID(probeID);
                mo.setSiteID(DBServer.topodb.getSiteID());
            }
            mo.setName(moName);
            if (DiscoveryUtil.discoverExternalNode) {
                ((ExternalObject)mo).setName(moName);
                ((ExternalObject)mo).setIPAddress(ipAddress);
                ((ExternalObject)mo).setDNSName(dnsName);
            }
            else {
                ((OpManagerObject)mo).setCategory("Unknown");
                ((OpManagerObject)mo).setDnsName(dnsName);
                ((OpManagerObject)mo).setPollUsingIPAddress(OpManagerServerUtil.systemSettingsProps.get("POLL_USING_IPADDRESS").toString());
                ((OpManagerObject)mo).setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
                ((TopoObject)mo).setIsSNMP(false);
            }
            // The device is added unmanaged, with status polling off and no owner.
            mo.setOwnerName(null);
            mo.setStatusPollEnabled(false);
            mo.setManaged(false);
            String type = (String) deviceMap.get("type");
            if(type != null){
                mo.setType(type);
            } else{
                mo.setType("Unknown");
            }
            Properties moProps = new Properties();
            moProps.setProperty("displayName", dnsName);
            moProps.setProperty("tester", "usertest");
            moProps.setProperty("ipAddress", ipAddress);
            moProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            String vendor = (String) deviceMap.get("vendor");
            if(vendor != null){
                Long vendorId = GraphInfoDBUtil.getInstance().getVendorID(vendor);
                    if(vendorId != null){
                        moProps.setProperty("vendorID",vendorId+"");
                    }
                }
            mo.setProperties(moProps);
            TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            topoApi.addObject(mo);
            Properties threadLocalProps = (Properties)APIThreadLocal.get();
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddevice") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", mo.getMoID());
            auditProps.put("DESCRIPTION", "Device Name: " + mo.getName() + " is added to OPManager from "+module+" module");
            auditProps.put("LEVEL", 3);
            // The logged-in user and the local host name are filled in only when the thread-local
            // properties are absent or carry neither USERNAME nor CLIENTADDRESS.
            if ( threadLocalProps == null || ( (threadLocalProps != null) && !(threadLocalProps.containsKey("USERNAME")) && !(threadLocalProps.containsKey("CLIENTADDRESS"))) ) {
                auditProps.put("USERNAME", WebClientUtilities.getLoggedInUserName());
                auditProps.setProperty("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            
            DiscoveryAPI.println("Device added to OpManager from '"+module+"' module: Device Name: " + mo.getName() + ", Display Name: " + mo.getDisplayName());

            if ("NFA".equalsIgnoreCase(module)){
                // NFA additions also record flow and interface audit entries for the router ID.
                addAuditDetails(mo.getMoID(), Long.parseLong(deviceID.toString()));
            }
            if (!DiscoveryUtil.discoverExternalNode) {
                // Only non-external objects get a default interface, on the device IP with mask
                // 255.255.255.0.
                DiscoveryUtil.getInstance().addDefaultInterface(mo.getName(), ipAddress, "255.255.255.0");
            }
            // moID was null on this branch. It now takes the ID assigned by addObject, so the
            // mapping step below has an object to link.
            moID = mo.getMoID();
            mo.setMoID(moID);
            if (DiscoveryUtil.discoverExternalNode) {
                // External devices are registered under both the object name and the DNS name, so
                // lookups by either form find the same MOID.
                DiscoveryUtil.deviceMoidMap.put(mo.getName(), moID);
                DiscoveryUtil.deviceMoidMap.put(dnsName, moID);
                DiscoveryUtil.externalDNSNameMoidMap.put(dnsName, moID);
                DiscoveryUtil.externalDevices.put(mo.getName(), ipAddress);
            }
            OpManagerLogger.printLog(1, "Added MO for " + ipAddress + "  from module "+module);
        } else{
            OpManagerLogger.printLog(1,"*********** device ("+ipAddress+") already exists in OPM");
        }
        // A null module throws NullPointerException here, after any object creation above; run
        // logs it and takes the next item. A module outside these cases writes no mapping and
        // updates no list.
        switch (module) {
            case "NFA":
                new OPMDiscoveryNotifier().addOPMToNFAMapping(moID, Long.parseLong(deviceID.toString()));
                DeviceSynchHandler.nfaDevices.add(Long.parseLong(deviceID.toString()));
                NetFlowUtil.getInstance().defaultSNMP(ipAddress);
                break;
            case "FWA":
                new OPMDiscoveryNotifier().addOPMToFWAMapping(moID, (Long)deviceID);
                DeviceSynchHandler.fwaDevices.add((Long) deviceMap.get("id"));
                break;
            case "NCM":
                // When the list is empty it is loaded from the table first, and the new ID is then
                // appended to the loaded rows.
                if(DeviceSynchHandler.ncmDevices.isEmpty()){
                    DeviceSynchHandler.getInstance().loadNCMDevices();
                }
                new OPMDiscoveryNotifier().addOPMToNCMMapping(moID,(Long)deviceID);
                DeviceSynchHandler.ncmDevices.add((Long) deviceMap.get("id"));
                break;
            case "SPM":
                if(DeviceSynchHandler.spmDevices.isEmpty()){
                    DeviceSynchHandler.getInstance().loadSPMDevices();
                }
                // Both casts unbox, so moID must be non-null and deviceID must be a Long.
                new OPMDiscoveryNotifier().addOPMToSPMMapping((long)moID,(long)deviceID);
                DeviceSynchHandler.spmDevices.add((Long) deviceMap.get("id"));
                break;
        }
        OpManagerLogger.printLog(4, " credential ID "+deviceMap.get("credentialID"));
        // The SNMP credential is registered for the object only when the request supplied one.
        if(deviceMap.get("credentialID") != null){
            DiscoveryUtil.getInstance().addToSNMPCredentialMap(moID, (Long) deviceMap.get("credentialID"));
        }
    }

    /**
     * Writes an add-device audit for the object, then a manage-interface audit for each interface
     * description recorded for rID in NFAAudit's new-interface map. The message is
     * "AccesspointAdded" when isWlcrID is true for rID. The map is read while holding
     * NFAAudit.newInterfaceList's monitor, and any failure is printed and swallowed.
     */
    private void addAuditDetails(Long moID,Long rID){
        try{
            NFAAudit.getInstance().putAudit("webclient.audit.nfa.addDevice", moID,"FlowReceived", 3L, "SYSTEM", "localhost", "");
            HashMap<Integer,List<Integer>> interfaceList = NFAAudit.getNewInterfaceList();
            synchronized(NFAAudit.newInterfaceList){
                if(interfaceList.containsKey(rID)){
                    ArrayList<String> intf = (ArrayList) interfaceList.get(rID);
                    String message = NetFlowUtil.isWlcrID(rID) ? "AccesspointAdded" : "webclient.license.newintf";
                    for(int count = 0 ; count<intf.size() ; count++){
                        String snmp_descr = intf.get(count);
                        NFAAudit.getInstance().putAudit("webclient.audit.nfa.manageInterface", moID,message, 3L, "SYSTEM", "localhost", snmp_descr);
                    }
                }
            }
   
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
