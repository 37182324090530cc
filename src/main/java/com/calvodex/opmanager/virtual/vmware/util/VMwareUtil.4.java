package com.calvodex.opmanager.virtual.vmware.util;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class VMwareUtil {

    static Map auditOperations = OpManagerServerUtil.auditOperations;
    /**
     * Returns one map per VM of the given vCenter. Any exception is printed and the partial list
     * built so far is returned, so an empty list means either no VMs or an early failure.
     */
    public static List<Map> getVMDetailsForVcenter(long vcenterID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            //Iterating through the Virtual Machine row
            DataObject vmDO = VMwareDBUtil.getInstance().getVCenterVMPropsDO(vcenterID);
            if (!vmDO.isEmpty()) {
                Iterator vmItr = vmDO.getRows("VwVMProps");
                // With isAllVM every VM is listed, including those without a managed object, which
                // fall back to the entity name. Otherwise only VMs that have a managed object are
                // returned.
                if (isAllVM){

                    while (vmItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row vmRow = (Row)vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID",entityRow.get("MOID"));
                        // The stored power state is mapped to short labels; any value other than
                        // the three known ones passes through unchanged. A null column would throw
                        // here and end the whole listing, and the catch then returns only the VMs
                        // already gathered.
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                            powerState = "On";
                        }
                        else if(powerState.equalsIgnoreCase("poweredOff")){
                            powerState = "Off";
                        }
                        else if(powerState.equalsIgnoreCase("suspended")){
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        //Fetching details from Managed Object
                        if (moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            // STATUS is stored as a String here, while the host variant stores an
                            // Integer under the same key, so consumers of both lists must not
                            // assume one type.
                            vmMap.put("STATUS", status+"");
                            vmMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            // A managed object is expected to have a TopoObject row. If it is
                            // missing, this throws and ends the loop.
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        }
                        else{
                            //No managed object, so the entity name is shown
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID",vmRow.get("VM_ID"));
                        // IS_ORPHANED is unboxed directly, so a null column throws. The map
                        // receives the text "true" or "false", not a Boolean.
                        boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph){
                            vmMap.put("IS_ORPHANED","true");
                        }else{
                            vmMap.put("IS_ORPHANED","false");
                        }
                        vmList.add(vmMap);
                    }

                }else{
                    // Only VMs with a managed object are added. The others are skipped silently
                    // and carry no entry at all.
                    while (vmItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row vmRow = (Row)vmItr.next();
                        Row entityRow = vmDO.getRow("VwENTITYMOMAPPING", vmRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        if (moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID",entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")){
                                powerState = "On";
                            }
                            else if(powerState.equalsIgnoreCase("poweredOff")){
                                powerState = "Off";
                            }
                            else if(powerState.equalsIgnoreCase("suspended")){
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            //Fetching details from Managed Object
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            // In this branch STATUS holds an HTML fragment, a status image
                            // followed by the colour name, not the numeric status. Callers reading
                            // STATUS must expect markup here and a number-like value in the all-VM
                            // branch.
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS", statusStr);
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph){
                                vmMap.put("IS_ORPHANED","true");
                            }else{
                                vmMap.put("IS_ORPHANED","false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }
    /**
     * Returns one map per VM on the given host, built by walking entity mappings rather than VM
     * rows. Failures are printed, and whatever was gathered before the failure is returned.
     */
    public static List<Map> getVMDetailsForHost(long hostID, boolean isAllVM) {
        List<Map> vmList = new ArrayList<Map>();
        try {
            //Iterating through the Virtual Machine row
            DataObject vmDO =  VMwareDBUtil.getVHostMappedVirtualMachineDO(hostID);
            if (!vmDO.isEmpty()) {
                Iterator entityItr = vmDO.getRows("VwENTITYMOMAPPING");
                if (isAllVM){
                    while (entityItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row entityRow = (Row)entityItr.next();
                        // The VM props row is looked up from the entity row, and it is
                        // dereferenced without a null check, so an entity without VM props aborts
                        // the listing.
                        Row vmRow = vmDO.getRow("VwVMProps", entityRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                        vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                        vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                        vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                        vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                        vmMap.put("VIRTUAL_TYPE", "VMware-VM");
                        vmMap.put("MOID",entityRow.get("MOID"));
                        String powerState = vmRow.get("VM_POWERSTATE").toString();
                        if(powerState.equalsIgnoreCase("poweredOn")){
                            powerState = "On";
                        }
                        else if(powerState.equalsIgnoreCase("poweredOff")){
                            powerState = "Off";
                        }
                        else if(powerState.equalsIgnoreCase("suspended")){
                            powerState = "Suspended";
                        }
                        vmMap.put("VM_POWERSTATE", powerState);
                        vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                        vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                        vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                        vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                        vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                        //Fetching details from Managed Object
                        if (moRow != null) {
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            // STATUS is stored as an Integer here, unlike the vCenter variant,
                            // which stores its string form.
                            vmMap.put("STATUS", status);
                            vmMap.put("STATUS_STR", VirtualizationUtil.getStatusString(status));
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                        }
                        else{
                            //No managed object, so the entity name is shown
                            vmMap.put("DISPLAYNAME", entityRow.get("ENTITY_NAME"));
                        }
                        vmMap.put("VM_ID",vmRow.get("VM_ID"));
                        boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                        if(isOrph){
                            vmMap.put("IS_ORPHANED","true");
                        }else{
                            vmMap.put("IS_ORPHANED","false");
                        }
                        vmList.add(vmMap);
                    }

                }else{
                    while (entityItr.hasNext()) {
                        //Creating hashmap for holding the Virtual machine properties
                        Map vmMap = new HashMap();
                        Row entityRow = (Row)entityItr.next();
                        Row vmRow = vmDO.getRow("VwVMProps", entityRow);
                        //Fetching the Managed Object row
                        Row moRow = vmDO.getRow("ManagedObject", entityRow);
                        //Setting the vmwaree entity attributes.
                        if (moRow != null) {
                            vmMap.put("VM_ID", vmRow.get("VM_ID"));
                            vmMap.put("OS_NAME", vmRow.get("OS_NAME"));
                            vmMap.put("VHOST_ID", vmRow.get("VHOST_ID"));
                            vmMap.put("NUM_VCPU", vmRow.get("NUM_VCPU"));
                            vmMap.put("NUM_VDISK", vmRow.get("NUM_VDISK"));
                            vmMap.put("NUM_ETHERNET", vmRow.get("NUM_ETHERNET"));
                            vmMap.put("MOID",entityRow.get("MOID"));
                            String powerState = vmRow.get("VM_POWERSTATE").toString();
                            if(powerState.equalsIgnoreCase("poweredOn")){
                                powerState = "On";
                            }
                            else if(powerState.equalsIgnoreCase("poweredOff")){
                                powerState = "Off";
                            }
                            else if(powerState.equalsIgnoreCase("suspended")){
                                powerState = "Suspended";
                            }
                            vmMap.put("VM_POWERSTATE", powerState);
                            vmMap.put("VM_CONNECTIONSTATE", vmRow.get("VM_CONNECTIONSTATE"));
                            vmMap.put("MAX_CPU_MHZ", vmRow.get("MAX_CPU_MHZ"));
                            vmMap.put("MAX_MEMORY_MB", vmRow.get("MAX_MEMORY_MB"));
                            vmMap.put("MEM_OVERHEAD_MB", vmRow.get("MEM_OVERHEAD_MB"));
                            vmMap.put("MEMORY_MB", vmRow.get("MEMORY_MB"));
                            //Fetching details from Managed Object
                            vmMap.put("NAME", moRow.get("NAME"));
                            vmMap.put("DISPLAYNAME", moRow.get("DISPLAYNAME"));
                            int status = (Integer)moRow.get("STATUS");
                            // STATUS here is an HTML image tag plus colour text built from the
                            // numeric status, unlike the all-VM branch, which stores the number
                            // itself.
                            String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+OpManagerObject.getStatusColor(status);
                            vmMap.put("STATUS", statusStr);
                            //Fetching details from Topological Object
                            Row topoRow = vmDO.getRow("TopoObject", moRow);
                            vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
                            boolean isOrph = (Boolean) vmRow.get("IS_ORPHANED");
                            if(isOrph){
                                vmMap.put("IS_ORPHANED","true");
                            }else{
                                vmMap.put("IS_ORPHANED","false");
                            }
                            vmList.add(vmMap);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmList;
    }
    /**
     * Returns one map per datastore seen by the host, with sizes in whole GB and a count of hosts
     * sharing the datastore. Failures are printed and the partial list is returned.
     */
    public static List<Map> getDataStoreDetailsForHost(long hostID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForHost(hostID);
            if (!dsDO.isEmpty()) {
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while (dsItr.hasNext()) {
                    //Creating hashmap for holding the Data Store properties
                    Map dsMap = new HashMap();
                    Row dsRow = (Row)dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING", dsRow);
                    long dsID = (Long) dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        // Accessibility is reported as a status code string rather than a boolean,
                        // "5" when accessible and "1" when not, so callers compare against these
                        // strings.
                        isAccessible = "5";
                    }
                    else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    // Capacity is stored in MB and reported in whole GB by integer division, so
                    // 2047 MB becomes 1 and anything under 1024 MB becomes 0. Zero or negative
                    // stored values are reported as 0.
                    capacity = capacity > 0 ? (capacity/1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    // Free space is converted like capacity, MB to whole GB with the remainder
                    // dropped, so 5120 MB becomes 5 and 1500 MB becomes 1.
                    freeSpace = freeSpace > 0 ? (freeSpace/1024) : 0;
                    dsMap.put("FREESPACE_MB",freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    dsMap.put("MOID",entityRow.get("MOID"));
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        // deviceName is set only when a managed object exists, so consumers must
                        // handle the key being absent.
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    // This issues one extra count lookup per datastore, so the cost grows with the
                    // number of datastores.
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dsMap.put("HostCount", hostCount);
                    dsList.add(dsMap);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Returns the entity ID for the host's MO name, or null when nothing matches or the lookup
     * fails. Only the first mapping row is used.
     */
    public static Long getHostID(String moName) {
        Long hostID = null;
        try {
            DataObject hostDO = VMwareDBUtil.getHostSystemMODO(moName);
            if (!hostDO.isEmpty()) {
                Row entityRow = hostDO.getRow("VwENTITYMOMAPPING");
                hostID = (Long) entityRow.get("ENTITY_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hostID;
    }

    /**
     * Same shape as the host datastore listing, but for the datastores used by one VM.
     */
    public static List<Map> getDataStoreDetailsForVM(long vmID) {
        List<Map> dsList = new ArrayList<Map>();
        try {
            DataObject dsDO = VMwareDBUtil.getInstance().getDataStoreDOForVM(vmID);
            if (!dsDO.isEmpty()) {
                Iterator dsItr = dsDO.getRows("VwDATASTOREPROPS");
                while (dsItr.hasNext()) {
                    //Creating hashmap for holding the Data Store properties
                    Map dsMap = new HashMap();
                    Row dsRow = (Row)dsItr.next();
                    Row entityRow = dsDO.getRow("VwENTITYMOMAPPING", dsRow);
                    long dsID = (Long) dsRow.get("VDATASTORE_ID");
                    dsMap.put("Datastore_ID", dsID);
                    dsMap.put("FILESYSTEM_TYPE", dsRow.get("FILESYSTEM_TYPE"));
                    dsMap.put("DATASTORE_URL", dsRow.get("DATASTORE_URL"));
                    boolean access = (Boolean) dsRow.get("IS_ACCESSIBLE");
                    String isAccessible = "";
                    if(access){
                        // Same status code mapping as for host datastores, "5" for accessible and
                        // "1" for not.
                        isAccessible = "5";
                    }
                    else{
                        isAccessible = "1";
                    }
                    dsMap.put("IS_ACCESSIBLE",isAccessible);
                    long capacity = (Long) dsRow.get("CAPACITY_MB");
                    // Same MB to whole GB conversion as for hosts, for example 10240 MB becomes
                    // 10, with non-positive values clamped to 0.
                    capacity = capacity > 0 ? (capacity/1024) : 0;
                    dsMap.put("CAPACITY_MB", capacity);
                    long freeSpace = (Long) dsRow.get("FREESPACE_MB");
                    // Free space in whole GB, truncated, for example 3000 MB becomes 2.
                    freeSpace = freeSpace > 0 ? (freeSpace/1024) : 0;
                    dsMap.put("FREESPACE_MB",freeSpace);
                    dsMap.put("DATASTORENAME", entityRow.get("ENTITY_NAME"));
                    dsMap.put("MOID",entityRow.get("MOID"));
                    int hostCount = VMwareDBUtil.getInstance().getHostCountForDatastore(dsID);
                    dsMap.put("HostCount", hostCount);
                    Row moRow = dsDO.getRow("ManagedObject",entityRow);
                    if(moRow != null){
                        dsMap.put("deviceName",moRow.get("NAME").toString());
                    }
                    dsList.add(dsMap);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dsList;
    }

    /**
     * Returns the VM entity ID for the MO name, or null when there is no match or an error occurs.
     */
    public static Long getVMID(String moName) {
        Long vmID = null;
        try {
            DataObject vmDO = VMwareDBUtil.getVirtualMachineMODO(moName);
            if (!vmDO.isEmpty()) {
                Row entityRow = vmDO.getRow("VwENTITYMOMAPPING");
                vmID = (Long) entityRow.get("ENTITY_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmID;
    }
    /**
     * Adds each event in the JSON map of event name to severity to the default template, skipping
     * names already present. It returns a map with either "message" or "error". A null input
     * yields an error entry instead of an exception.
     */
    public static Map updateEventsToTemplate(JSONObject eventObjects) throws Exception{
        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error","Failed adding the events to Template");
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<String>();
        if(! defEventsDO.isEmpty()){
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while(tempIter.hasNext()){
                Row r = tempIter.next();
                existList.add((String)r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        // Duplicate detection is by exact, case-sensitive event name against the existing
        // template. JSON keys are already unique, so one call cannot add the same name twice.
        Iterator jsonIter = eventObjects.keys();
        while(jsonIter.hasNext()){
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String)eventObjects.get(eventNameObj.toString());
            if(existList.contains(eventNameObj.toString())){
                add = Boolean.FALSE;
            }
            if(add){
                // The writable object is created only once there is something to add; a null value
                // later means every event already existed.
                if(addDO == null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME",eventNameObj.toString());
                aR.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if(addDO != null){
            // Rows are added in one call before auditing, so the audit runs only for events that
            // were actually stored.
            DataAccess.add(addDO);
            toRet.put("message",NmsUtil.GetString("webclient.vmware.events.template.added"));
            // Audit failures are caught and printed, so a failed audit never undoes or hides the
            // successful add.
            try{
                Long opId = (Long)auditOperations.get("webclient.audit.addvmeventtemplate");
                String desc = "-" + NmsUtil.GetString("webclient.audit.eventtemplate.add.success");
                int level = 3;
                String moID = "-1";
                Iterator<Row> iter = addDO.getRows("VwEventTemplate");
                while (iter.hasNext()){
                    Row row = iter.next();
                    String tempdesc = row.get("EVENT_NAME") + desc;
                    // Writes one audit entry per added event, with "-1" as the MO ID and level 3,
                    // and the event name prefixed to the description.
                    AuditUtil.getInstance().doAudit(opId,tempdesc, level, moID);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return toRet;
        }else{
            // Reached only when every submitted event already existed in the template.
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.template.exists"));
            return toRet;
        }
    }
    /**
     * Adds new names to the default template like the method above, then associates all submitted
     * events with the vCenter, including ones already in the template. Success is judged only by
     * that association.
     */
    public static Map updateEventsToVcenter(JSONObject eventObjects,String vCenterMO) throws Exception{
        Map toRet = new HashMap();
        if(eventObjects == null){
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.template.failed"));
            return toRet;
        }
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        List<String> existList = new ArrayList<String>();
        if(! defEventsDO.isEmpty()){
            Iterator<Row> tempIter = defEventsDO.getRows("VwEventTemplate");
            while(tempIter.hasNext()){
                Row r = tempIter.next();
                existList.add((String)r.get("EVENT_NAME"));
            }
        }
        DataObject addDO = null;
        List<String> eventsList = new ArrayList<String>();
        Iterator jsonIter = eventObjects.keys();
        while(jsonIter.hasNext()){
            boolean add = Boolean.TRUE;
            Object eventNameObj = jsonIter.next();
            String sev = (String)eventObjects.get(eventNameObj.toString());
            if(existList.contains(eventNameObj.toString())){
                add = Boolean.FALSE;
            }
            // Every submitted name is collected, whether or not it is new to the template, because
            // the association step needs the full set.
            eventsList.add(eventNameObj.toString());
            if(add){
                if(addDO == null){
                    addDO = new WritableDataObject();
                }
                Row aR = new Row("VwEventTemplate");
                aR.set("EVENT_NAME",eventNameObj.toString());
                aR.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                addDO.addRow(aR);
            }
        }
        if(addDO != null){
            DataAccess.add(addDO);
        }
        // Runs even when nothing new was added to the template, so resubmitting existing events
        // still associates them.
        boolean added = VMwareUtil.addEventsForvCenter(eventsList,vCenterMO);
        if(added){
            toRet.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
        }else{
            toRet.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        }
        return toRet;
    }
}
