package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class VMwareUtil
{

    /**
     * Returns false when the virtual machine has no rows or when the lookup fails.
     */
    private boolean isOrphanedVMMO(Long moid){
        try{
            VMwareDBUtil.getInstance();
            DataObject dObj=VMwareDBUtil.getVirtualMachineMODO(moid);
            if(dObj.isEmpty()){
                return Boolean.FALSE;
            }
            Row r;
            // Only the first VwVMProps row is read; its IS_ORPHANED value is returned as is.
            for (final Iterator iter = dObj.getRows("VwVMProps"); iter.hasNext(); ){

                r = (Row) iter.next();
                return (Boolean)r.get("IS_ORPHANED");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the key that identifies a vCenter entity from its properties. Returns null for a null
     * or empty map and for entity types other than HostSystem, VirtualMachine and Datastore.
     */
    public static String getEntityUniqueKey(String entityType,Map<String , Object> deviceProp) {
        String key = null;
        if(deviceProp != null && !deviceProp.isEmpty()){
            String noKey = "-1";
            if("HostSystem".equals(entityType)) {

                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                }
                else {
                    key = noKey;
                }
            }
            else if("VirtualMachine".equals(entityType)) {
                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                }
                else {
                    key = noKey;
                }
                // A virtual machine key always has two parts joined by ":", UUID and
                // INSTANCE_UUID, with "-1" for either one that is absent, for example "-1:abc"
                // when only the instance UUID exists.
                if(deviceProp.containsKey("INSTANCE_UUID")) {
                    key = key + ":" + (String) deviceProp.get("INSTANCE_UUID");
                }
                else {
                    key = key + ":" + noKey;
                }
            }
            else if("Datastore".equals(entityType)) {
                // A datastore key joins UUID and ENTITY_REFID with ":"; without a UUID the key is
                // just "-1" and ENTITY_REFID is not used.
                if(deviceProp.containsKey("UUID")) {
                    key = (String) deviceProp.get("UUID");
                    key = key + ":" + (String) deviceProp.get("ENTITY_REFID");
                }
                else {
                    key = noKey;
                }
            }
        }
        return key;
    }

    /**
     * Maps each event name mapped to the vCenter to its SEVERITY and USER_BASED flag. Mappings
     * whose EVENT_ID has no matching template row are left out; an empty map is returned when
     * nothing is mapped or the lookup fails.
     */
    public static Map<String , Map> getvCenterDesiredEvents(Long vcId){
        try{
            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if(!vcEventsDO.isEmpty()){
                Map<String , Map> eventDetails = new HashMap<String , Map>(vcEventsDO.size("VwEventMapping"));
                Criteria eveCrit;
                Iterator iter,eventsIterator=vcEventsDO.getRows("VwEventMapping");
                Row r,eR;
                while(eventsIterator.hasNext()){

                    Map detail = new HashMap<String , String>(2);
                    r=(Row)eventsIterator.next();
                    String sev=(String)r.get("SEVERITY");
                    Long eveId=(Long)r.get("EVENT_ID");
                    detail.put("SEVERITY" , sev);
                    eveCrit=new Criteria(new Column("VwEventTemplate", "EVENT_ID"), eveId, QueryConstants.EQUAL);
                    iter=vcEventsDO.getRows("VwEventTemplate" , eveCrit);
                    // Only the first template row for the event id is used; a later mapping with
                    // the same event name replaces the earlier entry.
                    if(iter.hasNext()){
                        eR=(Row)iter.next();
                        String eveName=(String)eR.get("EVENT_NAME");
                        boolean isUserDefined=(Boolean)eR.get("USER_BASED");
                        detail.put("USER_BASED" , isUserDefined);
                        eventDetails.put(eveName , detail);
                    }
                }
                return eventDetails;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Returns null when no vCenter row is found or the lookup fails.
     */
    public static Long getvCenterId(String moName){
        try{
            DataObject vcDO=null;
            Row vcR;
            Iterator vcIter;
            // Looks up by MOID when the device cache knows the name, otherwise by the name itself.
            Long moID = DeviceCacheHandler.getInstance().getDeviceMoID(moName);
            if(moID != null && moID > 0) {
                vcDO =VMwareDBUtil.getInstance().getVCenterIDDO(moID);
            }
            else {
                vcDO =VMwareDBUtil.getInstance().getVCenterIDDO(moName);
            }
            if(vcDO==null || vcDO.isEmpty()){
                return null;
            }
            vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(!vcIter.hasNext()){
                return null;
            }
            vcR=(Row)vcIter.next();
            return (Long)vcR.get("VCENTER_ID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each value is taken from the first row of its table only; keys whose table has no row are
     * absent, and the map is empty when nothing is found or the lookup fails.
     */
    public static Map getvCenterProps(String moName){
        try{
            DataObject vcDO = 
                 VMwareDBUtil.getInstance().getVCenterReqPropsDO(moName);
            if(vcDO==null || vcDO.isEmpty()){
                return Collections.EMPTY_MAP;
            }
            Row nodeR,vcR,moR;
            Map toRet=new HashMap(2);
            Iterator vcIter,moIter,vcDOIter = 
                         vcDO.getRows("Node");
            if(vcDOIter.hasNext()){
                nodeR=(Row)vcDOIter.next();
                toRet.put("DNSNAME" , (String)nodeR.get("DNSNAME"));
            }
            vcIter=vcDO.getRows("VwVCENTERPROPS");
            if(vcIter.hasNext()){
                vcR=(Row)vcIter.next();
                toRet.put("VCENTER_ID" , (Long)vcR.get("VCENTER_ID"));
                toRet.put("SCAN_INTERVAL" , (Long)vcR.get("SCAN_INTERVAL"));
                toRet.put("DISPLAYNAME_AS_ENTITYNAME" , (Boolean)vcR.get("DISPLAYNAME_AS_ENTITYNAME"));
                toRet.put("RAISE_ENTITY_ALERTS" , (Boolean)vcR.get("RAISE_ENTITY_ALERTS"));
            }
            moIter=vcDO.getRows("ManagedObject");
            if(moIter.hasNext()){
                moR=(Row)moIter.next();
                toRet.put("DISPLAYNAME" , (String)moR.get("DISPLAYNAME"));
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Names are updated one entity at a time, so a failure for one entity is printed and the
     * others are still updated.
     */
    public static void updateEntityNames(Map<Long,String> entityNameMap){
        if(entityNameMap.isEmpty()){
            return;
        }
        for(Long entityId:entityNameMap.keySet()){
            try{
                VMwareDBUtil.getInstance().updateEntityName(entityId,entityNameMap.get(entityId));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * SEVERITY holds the value from VMwareEventUtil.getSeverityType rather than the stored string,
     * and DEFAULT_SUPPORTED is copied from USER_BASED.
     */
    public static List<HashMap> getVMwareDefaultEvents(){
        List toRet=new ArrayList(15);
        try{
            DataObject defEventsDO=VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(defEventsDO.isEmpty()){
                return toRet;
            }
            Row defRow;
            Iterator defEventsIter=defEventsDO.getRows("VwEventTemplate");
            while(defEventsIter.hasNext()){

                defRow=(Row)defEventsIter.next();
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID" , (Long)defRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)defRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME" , (String)defRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)defRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Lists all default events and marks each one ALREADY_MAPPED when an event of the same name is
     * mapped to this vCenter. Returns an empty list when the vCenter id cannot be found.
     */
    public static List<HashMap> getDefaultEventsForvCenterMapping(String vcMOName){
        Long vcId=getvCenterId(vcMOName);
        if(vcId==null){
            return Collections.EMPTY_LIST;
        }
        List toRet=new ArrayList(15);
        List<String> mappedEvtList=new ArrayList<String>();
        try{
            DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
            if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                Row r;
                while(iter.hasNext()){
                    r=(Row)iter.next();
                    mappedEvtList.add((String)r.get("EVENT_NAME"));
                }
            }
            DataObject defEventsDO=VMwareDBUtil.getInstance().getDefaultEventsDO();
            if(!defEventsDO.isEmpty()){
                Row defRow;
                Iterator defEventsIter=defEventsDO.getRows("VwEventTemplate");
                while(defEventsIter.hasNext()){

                    defRow=(Row)defEventsIter.next();
                    String evName=(String)defRow.get("EVENT_NAME");
                    Map eventDetail=new HashMap(4);
                    eventDetail.put("EVENT_ID" , (Long)defRow.get("EVENT_ID"));
                    eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)defRow.get("SEVERITY")));
                    eventDetail.put("EVENT_NAME" , evName);
                    eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)defRow.get("USER_BASED"));
                    // Matching is by event name, not by event id.
                    if(mappedEvtList.contains(evName)){
                        eventDetail.put("ALREADY_MAPPED" , Boolean.TRUE);
                    }
                    else{
                        eventDetail.put("ALREADY_MAPPED" , Boolean.FALSE);
                    }
                    toRet.add(eventDetail);
                }
                mappedEvtList.clear();
                mappedEvtList=null;
                return toRet;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }

    /**
     * The severity shown is the one stored in the vCenter's event mapping, not the template
     * default.
     */
    public static List<HashMap> getvCenterAssociatedEvents(String vcMOName){
        List toRet=new ArrayList(15);
        try{
            Long vCenterId=getvCenterId(vcMOName);
            if(vcMOName==null){
                return toRet;
            }
            DataObject vcEventsDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vCenterId);
            if(vcEventsDO==null || vcEventsDO.isEmpty()){
                return toRet;
            }
            Row vmRowEntitymapRow,eveRow;
            Iterator vcEventsIter=vcEventsDO.getRows("VwEventTemplate");
            while(vcEventsIter.hasNext()){

                eveRow=(Row)vcEventsIter.next();
                // Takes the mapping row related to this template row from the same DataObject.
                vmRowEntitymapRow=vcEventsDO.getRow("VwEventMapping" , eveRow);
                Map eventDetail=new HashMap(4);
                eventDetail.put("EVENT_ID" , (Long)eveRow.get("EVENT_ID"));
                eventDetail.put("SEVERITY" , VMwareEventUtil.getSeverityType((String)vmRowEntitymapRow.get("SEVERITY")));
                eventDetail.put("EVENT_NAME" , (String)eveRow.get("EVENT_NAME"));
                eventDetail.put("DEFAULT_SUPPORTED" , (Boolean)eveRow.get("USER_BASED"));
                toRet.add(eventDetail);
            }
            return toRet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * When the caller is a customer, vCenters the caller is not authorised for are skipped.
     * Returns an empty list when no vCenter is monitored or the lookup fails.
     */
    public static List<Map<String , String>> getAllvCenterMODisplayMap(){
        try{
            DataObject vcDO=VMwareDBUtil.getInstance().getAllMonitoredVCentersProps();
            if(!vcDO.isEmpty()){
                // Expects the thread-local properties to be set with an isCustomer value before
                // this is called.
                boolean isCustomer = (Boolean)(((Properties)APIThreadLocal.get()).get("isCustomer"));
                List<Map<String , String>> toRet=new ArrayList<Map<String , String>>(5);
                Iterator vcDOIter=vcDO.getRows("ManagedObject");
                Row moRow;
                while(vcDOIter.hasNext()){
                    moRow=(Row)vcDOIter.next();
                    String vcMoName=(String)moRow.get("NAME");
                    if(isCustomer && !APIDBUtil.getInstance().isAuthorised(vcMoName)){
                        continue;
                    }
                    Map<String , String> vcMap=new HashMap<String , String>(2);
                    vcMap.put("NAME" , vcMoName);
                    vcMap.put("DISPLAYNAME" , (String)moRow.get("DISPLAYNAME"));
                    toRet.add(vcMap);
                }
                return toRet;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Lists the events the vCenter server offers with their severity and ALREADY_MAPPED flag.
     * Failures are reported in the list itself as a Properties entry holding RESPONSE_ERROR.
     */
    public static ArrayList<Properties> getLatestSupportedvCenterEvents(String vcMOName){
        ArrayList toRet=new ArrayList();
        Properties errorProp=new Properties();
        errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter supported Events");
        List<String> mappedEvtList=new ArrayList<String>();
        try{
            // An empty result from the server is treated as a failure to reach the webservice.
            Map<String , String> defEvents=VMwareAPIUtil.getServerAvailableEvents(vcMOName);
            if(!defEvents.isEmpty()){
                Long vcId=VMwareUtil.getvCenterId(vcMOName);
                if(vcId==null){
                    errorProp.put("RESPONSE_ERROR", "Problem in Fetching vCenter Details for "+vcMOName);
                }
                DataObject alreadyMappedDO=VMwareDBUtil.getInstance().getvCenterDesiredEventsDO(vcId);
                if(alreadyMappedDO != null && !alreadyMappedDO.isEmpty()){
                    Iterator iter=alreadyMappedDO.getRows("VwEventTemplate");
                    Row r;
                    while(iter.hasNext()){
                        r=(Row)iter.next();
                        mappedEvtList.add((String)r.get("EVENT_NAME"));
                    }
                }
                for(String eveName:defEvents.keySet()){
                    Properties props=new Properties();
                    props.put("EVENT_NAME", eveName);
                    props.put("SEVERITY", VMwareEventUtil.getSeverityType(defEvents.get(eveName)));
                    if(mappedEvtList.contains(eveName)){
                        props.put("ALREADY_MAPPED", Boolean.TRUE);
                    }
                    else{
                        props.put("ALREADY_MAPPED", Boolean.FALSE);
                    }
                    toRet.add(props);
                }
                // An entry is added for every key of defEvents, so the sizes match unless the loop
                // ends early; the error entry is appended after the event entries rather than
                // replacing them.
                if(defEvents.size() != toRet.size()){
                    toRet.add(errorProp);
                }
            }
            else{
                errorProp.put("RESPONSE_ERROR", "Couldn't fetch information from webservice");
                toRet.add(errorProp);
            }
        }
        catch(Exception e){
            // On failure any partly built list is dropped and the caller gets only the error
            // entry, so a list never holds both partial events and this error.
            toRet=new ArrayList();
            toRet.add(errorProp);
            e.printStackTrace();
        }
        mappedEvtList.clear();
        mappedEvtList=null;
        return toRet;
    }

    /**
     * Builds one display map per host with capacity, power state, status, owning vCenter name and
     * VM count. A failure stops the loop and returns the hosts collected so far.
     */
    public static List<Map> getVwHostList(HttpServletRequest request)
    {
        List<Map> hostList = new ArrayList<Map>();
        try
        {
            DataObject hostDO =
            VMwareDBUtil.getInstance().getVmHostListDO(request);
            if (! hostDO.isEmpty())
            {
                Iterator hostItr = hostDO.getRows("VwHOSTPROPS");
                while(hostItr.hasNext())
                {
                    Map hostMap = new HashMap();
                    Row hostRow = (Row) hostItr.next();
                    long hostID = (Long) hostRow.get("VHOST_ID");
                    hostMap.put("VHOST_ID",hostID);

                    long vCenterID =
                    (Long) hostRow.get("VCENTER_ID");
                    // The host model is the part of CPU_MODEL after the last "@", so "Xeon E5 @
                    // 2.40GHz" with 8 cores becomes "8 x  2.40GHz"; with no "@" lastIndexOf gives
                    // -1 and the whole model string is kept.
                    String cpuModel = hostRow.get("CPU_MODEL").toString();
                    int len = cpuModel.lastIndexOf("@");
                    hostMap.put("CPU_CORES",
                    (Integer) hostRow.get("CPU_CORES") + " x " +
                    cpuModel.substring(len + 1));
                    hostMap.put("MEMORY_CAPACITY",
                    (Long) hostRow.get("MEM_CAPACITY_MB"));

                    String powerState = hostRow.get("POWER_STATE").toString();

                    // Known power states are mapped to short display labels, compared without
                    // regard to case; any other value is passed through unchanged.
                    if (powerState.equalsIgnoreCase("poweredOn"))
                    {
                        powerState = "On";
                    }
                    else if (powerState
                    .equalsIgnoreCase("poweredOff"))
                    {
                        powerState = "Off";
                    }
                    else if (powerState
                    .equalsIgnoreCase("standBy"))
                    {
                        powerState = "StandBy";
                    }
                    else if (powerState
                    .equalsIgnoreCase("unknown"))
                    {
                        powerState = "Unknown";
                    }
                    hostMap.put("POWER_STATE", powerState);

                    Row entityRow =
                    hostDO.getRow("VwENTITYMOMAPPING", hostRow);
                    Row moRow =
                    hostDO.getRow("ManagedObject", entityRow);
                    // Hosts without a ManagedObject row are left out of the result; the values
                    // already put in hostMap are discarded with it.
                    if(moRow==null){
                        continue;
                    }
                    Row topoRow =
                    hostDO.getRow("TopoObject", moRow);
                    hostMap.put("MOID", (Long) moRow.get("MOID"));
                    hostMap.put("deviceName", moRow.get("NAME").toString());
                    hostMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME").toString());
                    hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));

                    int status = (Integer) moRow.get("STATUS");
                    // STATUS carries an HTML image tag built from the numeric severity for direct
                    // display, while statusNum and statusStr give the same severity as plain
                    // values.
                    String statusStr =
                    "<img src='/images/devices/status" + status + ".gif'>&nbsp;" +
                    NmsUtil.GetString(SeverityInfo.getInstance()
                    .getName(status));
                    hostMap.put("STATUS",statusStr);
                    hostMap.put("statusNum", status);
                    hostMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    // The vCenter display name is read through a second lookup by the vCenter's
                    // MOID for each host.
                    Row vcenterRow =hostDO.getRow("VwVCENTERPROPS", hostRow);
                    long vcenterMOID = (Long) vcenterRow.get("MOID");
                    DataObject vcenterDO =VMwareDBUtil.getInstance().
                    getVCenterPropsDO(Long.valueOf(vcenterMOID));
                    Row vmoRow = vcenterDO.getRow("ManagedObject");
                    hostMap.put("VCENTERNAME",vmoRow.get("DISPLAYNAME"));
                    int vmsCount = VMwareDBUtil.getInstance().getVMsCountForHost(hostID);
                    hostMap.put("TotalVms",vmsCount);
                    hostMap.put("TotalNics",hostRow.get("NUM_PNIC"));
                    hostList.add(hostMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hostList;
    }

    /**
     * Builds one display map per datastore with capacity and free space in gigabytes, status and
     * host count. A failure stops the loop and returns the datastores collected so far.
     */
    public static List<Map> getVwDataStoreList(HttpServletRequest request)
    {
        List<Map> dataStoreList = new ArrayList<Map>();
        try
        {
            DataObject dataStoreDO =
            VMwareDBUtil.getInstance().getDataStoreListDO(request);
            if (! dataStoreDO.isEmpty())
            {
                Iterator dataStoreItr =
                dataStoreDO.getRows("VwDATASTOREPROPS");
                while(dataStoreItr.hasNext())
                {
                    Map dataStoreMap = new HashMap();
                    Row dataStoreRow = (Row) dataStoreItr.next();
                    Row entityRow =
                    dataStoreDO.getRow("VwENTITYMOMAPPING", dataStoreRow);
                    Row moRow =
                    dataStoreDO.getRow("ManagedObject", entityRow);
                    long dsID = (Long) dataStoreRow.get("VDATASTORE_ID");
                    dataStoreMap.put("VDATASTORE_ID",dsID);
                    dataStoreMap.put("FILESYSTEM_TYPE", dataStoreRow.get("FILESYSTEM_TYPE").toString());

                    boolean access = (Boolean) dataStoreRow.get("IS_ACCESSIBLE");
                    dataStoreMap.put("isAccessible",access);

                    long capacity = (Long) dataStoreRow.get("CAPACITY_MB");
                    // Converts megabytes to gigabytes rounded to the nearest whole number, so 1536
                    // MB becomes 2 and 500 MB becomes 0; zero or negative values are reported as
                    // 0.
                    capacity = capacity > 0 ? Math.round(capacity/1024.0) : 0;
                    long freeSpace = (Long) dataStoreRow.get("FREESPACE_MB");
                    freeSpace = freeSpace > 0 ? Math.round(freeSpace/1024.0) : 0;

                    dataStoreMap.put("CAPACITY",capacity);
                    dataStoreMap.put("FREESPACE",freeSpace);

                    dataStoreMap.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                    // Datastores without a ManagedObject row are left out of the result even
                    // though capacity and name were already read into the map.
                    if(moRow==null){
                        continue;
                    }
                    int status = (Integer) moRow.get("STATUS");
                    dataStoreMap.put("statusNum", status);
                    dataStoreMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
                    dataStoreMap.put("deviceName", moRow.get("NAME").toString());
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dataStoreMap.put("HostCount",hostCount);
                    dataStoreList.add(dataStoreMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dataStoreList;
    }

    /**
     * Passes -1 for both arguments of the two-argument form.
     */
    public List listVmDataStores(){
        return listVmDataStores(-1,-1);
    }
}
