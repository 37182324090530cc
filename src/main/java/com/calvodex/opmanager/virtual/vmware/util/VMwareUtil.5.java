package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.events.VMwareEventUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;

public class VMwareUtil {

    private static Map<String, String> entityPropsTables = new HashMap<String, String>(12);
    private static Map<String, String> entityPropsPKMap= new HashMap<String, String>(12);
    private static Map<String, Map<String, String>> parentChildLinksMap= new HashMap<String, Map<String, String>>(15);
    static Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Each vCenter is tried independently, so one failure records an error and the loop still
     * moves on to the rest. Empty input lists give only the error entry.
     */
    public static Map addEventsForMonitoring(List<String> eventsList, List<String> vCenterMOList) {
        Map toReturn = new HashMap();
        if(!eventsList.isEmpty() && !vCenterMOList.isEmpty()) {
            for(String vcMO :vCenterMOList) {
                try {
                    boolean added = addEventsForvCenter(eventsList, vcMO);
                    if(!added)
                        toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                }catch(Exception e) {
                    toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
                    e.printStackTrace();
                }
            }
            if(!toReturn.containsKey("message"))
                toReturn.put("message",NmsUtil.GetString("webclient.vmware.events.associate.success"));
            return toReturn;
        }
        toReturn.put("error",NmsUtil.GetString("webclient.vmware.events.associate.failed"));
        return toReturn;
    }
    

    /**
     * This returns false when the vCenter id is unknown or there are no default event templates.
     * Event names with no template row are skipped without any error.
     */
    public static boolean addEventsForvCenter(List<String> eventsList, String vcMOName) throws Exception {
        Long vcId = getvCenterId(vcMOName);
        if (vcId == null) {
            return Boolean.FALSE;
        }
        DataObject eventsDO = VMwareDBUtil.getInstance().getEventsvCenterMappings(vcId);
        DataObject defEventsDO = VMwareDBUtil.getInstance().getDefaultEventsDO();
        if(defEventsDO != null && !defEventsDO.isEmpty()) {
            // A vCenter with no existing mappings starts from an empty writable object, and new
            // rows are collected into it.
            if(eventsDO == null || eventsDO.isEmpty()) {
                eventsDO = new WritableDataObject();
            }
            Long opId = (Long) auditOperations.get("webclient.audit.associatevmevent");
            String desc="";
            int level = 3;
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            List<String> toAudit=new ArrayList<String>();
            boolean isChanged = Boolean.FALSE;
            for(String eventName : eventsList) {
                boolean newOrUpdated =false;
                Criteria eveCrit = new Criteria(new Column("VwEventTemplate", "EVENT_NAME"), (Object)eventName, 0);
                Iterator<Row> eventsIterator = defEventsDO.getRows("VwEventTemplate",eveCrit);
                // Only the first template row matching the event name is used.
                if(eventsIterator.hasNext()) {
                    Row eveTRow = eventsIterator.next();
                    Long eveId = (Long) eveTRow.get("EVENT_ID");
                    String severity = (String) eveTRow.get("SEVERITY");
                    Criteria cri = new Criteria(new Column("VwEventMapping", "EVENT_ID"), (Object)eveId, 0);
                    Iterator<Row> associatedIter = eventsDO.getRows("VwEventMapping",cri);
                    // An event already mapped to this vCenter is updated, not added again, so
                    // repeats in eventsList create no duplicate mappings.
                    if(associatedIter.hasNext()) {
                        Row updtRow = associatedIter.next();
                        String sev = (String) updtRow.get("SEVERITY");
                        if(!sev.equals(severity)) {
                            updtRow.set("SEVERITY",VMwareEventUtil.getSeverityType(sev));
                            eventsDO.updateRow(updtRow);
                            isChanged = Boolean.TRUE;
                            newOrUpdated=true;
                        }
                    }else {
                        Row addRow = new Row("VwEventMapping");
                        addRow.set("EVENT_ID", eveId);
                        addRow.set("VCENTER_ID", vcId);
                        addRow.set("SEVERITY",VMwareEventUtil.getSeverityType(severity));
                        eventsDO.addRow(addRow);
                        isChanged = Boolean.TRUE;
                        newOrUpdated=true;
                    }
                }
                if(newOrUpdated)
                    toAudit.add(eventName);
            }
            // The database is written only when something was added or updated. Unchanged requests
            // still return true.
            if(isChanged) {
                DataAccess.update(eventsDO);
                // Audit failures are printed and swallowed, so the committed update and the
                // desired-events refresh still happen.
                try { 
                    for(String eventName : toAudit) {
                        desc=eventName+"-"+NmsUtil.GetString("webclient.audit.event.associate.success");
                        AuditUtil.getInstance().doAudit(opId, desc, level, moID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The desired-events set for the vCenter is rebuilt from the database after the
                // commit, so it reflects the saved mappings.
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vcId));
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static boolean updateEventSeverity(String eveName, String severity) {
        try {
            // Any exception from the lookup or the update is reported as false, not rethrown.
            VMwareDBUtil.getInstance().updateEventSeverity(eveName, VMwareEventUtil.getSeverityType(severity));
            return Boolean.TRUE;
        }catch(Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;

        }
    }

    public static boolean deleteVMwareEvents(List<String> eventslist) {
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.deletevmeventtemplate");
            String desc="-"+NmsUtil.GetString("webclient.audit.eventtemplate.delete.success");
            int level = 3;
            String moID = "-1";
            // Audit entries are written only after the templates were deleted. moID "-1" is used
            // because template deletion is not tied to a single device.
            if(VMwareDBUtil.getInstance().deleteTemplateEvents(eventslist)) {
                for(String eveName : eventslist) {
                    AuditUtil.getInstance().doAudit(opId, eveName+desc, level, moID);
                }
                return Boolean.TRUE;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    public static boolean dissociateEventsFromDevice(List<String> eventslist, String vcMOName) {
        try {
            Long opId = (Long) auditOperations.get("webclient.audit.dissociatevmevent");
            String desc="-"+NmsUtil.GetString("webclient.audit.event.dissociate.success");
            int level = 3;
            String moID = Long.toString(MODBUtil.getInstance().getMoID(vcMOName));
            Long vCenterId=getvCenterId(vcMOName);
            // An unknown vCenter returns false before any database change or audit.
            if(vCenterId == null) {
                return Boolean.FALSE;
            }
            // Audit and the desired-events refresh run only when the dissociation reports success.
            if(VMwareDBUtil.getInstance().dissociateEventsFromDevice(eventslist, vCenterId)) {
                try {
                    for(String eveName : eventslist) {
                        AuditUtil.getInstance().doAudit(opId, eveName+desc, level, moID);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // This refresh runs even if auditing failed above.
                VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vCenterId));
                return Boolean.TRUE;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    public static boolean updateDeviceEventSeverity(String vcMOName, String eveName, String severity) {
        try {
            Long vCenterId=getvCenterId(vcMOName);
            if(vCenterId == null) {
                return Boolean.FALSE;
            }
            VMwareDBUtil.getInstance().updateDeviceEventSeverity(vCenterId,eveName, VMwareEventUtil.getSeverityType(severity));
            // The desired events are rebuilt only after the severity update succeeds. Any
            // exception returns false.
            VMwareEventUtil.setDesiredEventsForvCenter(vcMOName, getvCenterDesiredEvents(vCenterId));
            return Boolean.TRUE;
        } catch(Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }







    /**
     * Method to get vCenter Entities and their relationships.
     * @param vcMOName the vCenter's managed object name
     * @param linksType the link types to include; all mappings are returned when empty
     * @return Map with values as vCenter entites including vCenter and their relationship mappings
     */
    public static Map getvCenterRelationshipMappings(String vcMOName, List<String> linksType) {
        // An empty link-type list means every entity type and relationship is returned.
        if(linksType.isEmpty()){
            return getvCenterRelationshipMappings(vcMOName);
        }
        List<String> entList = new ArrayList<String>();
        List<String> hostMaps = new ArrayList<String>();
        List<String> vmMaps = new ArrayList<String>();
        entList.add("HostSystem");
        entList.add("VirtualMachine");
        for(String type : linksType) {
            if(type.equals("HostToVM")){
                hostMaps.add("VirtualMachine");
            }else if(type.equals("HostToDatastore")){
                entList.add("Datastore");
                hostMaps.add("Datastore");
            }else if(type.equals("HostToNetwork")){
                entList.add("Network");
                hostMaps.add("Network");
            }else if(type.equals("VMToNetwork")){
                entList.add("Network");
                vmMaps.add("Network");
            }else if(type.equals("VMToDatastore")){
                entList.add("Datastore");
                vmMaps.add("Datastore");
            }
        }
        // Hosts are dropped from the entity list when no host relationship was asked for.
        if(hostMaps.isEmpty()){
            entList.remove("HostSystem");
        }
        // VMs stay in the list when any VM relationship or HostToVM was requested, because
        // HostToVM links end at VMs.
        if(vmMaps.isEmpty() && !hostMaps.contains("VirtualMachine")){
            entList.remove("VirtualMachine");
        }
        return getvCenterRelationshipMappings(vcMOName, entList, hostMaps, vmMaps);
    }
    public static Map getvCenterRelationshipMappings(String vcMOName){
        List<String> entList = new ArrayList<String>(Arrays.asList("HostSystem","VirtualMachine", "Network","Datastore","DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList<String>(Arrays.asList("VirtualMachine","Network","Datastore","DistributedVirtualPortgroup"));
        List<String> vmMaps = new ArrayList<String>(Arrays.asList("Network","Datastore","DistributedVirtualPortgroup"));
        return getvCenterRelationshipMappings(vcMOName, entList, hostMaps, vmMaps);
    }
    public static Map getvCenterRelationshipMappings(String vcMOName,List<String> entityLists, List<String> hostMapsList, List<String> vmMapsList) {
        /*
         * Collects the vCenter's entities of the given types together with the host and VM
         * relationships listed in hostMapsList and vmMapsList.
         */
        Map toRet = new HashMap();
        Long vCenterId=getvCenterId(vcMOName);
        try {
            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            DataObject hostMapsDO = VMwareDBUtil.getInstance().getvCenterHostRelationsDO(vCenterId);
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getvCenterVMRelationsDO(vCenterId);
            // When the vCenter has no mapped entities, an empty map is returned, without
            // ENTITY_DETAILS or LINKS keys.
            if(entitiesDO.isEmpty()){
                return toRet;
            }
            //----set the vCenter details. 
            Long vcDummyId = new Long(0);
            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            // The vCenter node is added only when its props row exists. DISPLAY_NAME is set only
            // if the matching ManagedObject row is found too.
            if(vcDO != null && !vcDO.isEmpty()){
                Iterator vcRow = vcDO.getRows("VwVCENTERPROPS");
                if(vcRow.hasNext()){
                    Row vcR = (Row)vcRow.next();
                    Properties detail = new Properties();
                    detail.put("VCENTER_ID", vCenterId);
                    detail.setProperty("isvCenter", "true");//NO I18N
                    detail.put("ENTITY_ID",vcDummyId);
                    detail.setProperty("ENTITY_TYPE", "vCenter");//NO I18N
                    Long vcMOID=(Long)vcR.get("MOID");
                    Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS","MOID"),vcMOID,0);
                    Iterator vcMORow=vcDO.getRows("ManagedObject",vcMOCrit);
                    if(vcMORow.hasNext()){
                        detail.setProperty("DISPLAY_NAME", ((String)((Row)vcMORow.next()).get("DISPLAYNAME")));
                    }
                    entityDetails.put(vcDummyId, detail);
                }
            }
            Map tempMap=new HashMap();
            Map temp=new HashMap();
            Iterator entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
            Map<String, List<Map<String,Long>>> parentToChildLinks = new HashMap<String, List<Map<String,Long>>>();
            List<Map<String,Long>> vcTypeLinks = new ArrayList<Map<String,Long>>();
            String chkVCLinkType=null;
            // The vCenter is linked to hosts when hosts are requested, otherwise to VMs. If
            // neither type is requested, no vCenter links are drawn.
            if(entityLists.contains("HostSystem")){
                chkVCLinkType="HostSystem";
            }else if(entityLists.contains("VirtualMachine")){
                chkVCLinkType="VirtualMachine";
            }
            while(entityRows.hasNext()){
                Row entRow = (Row)entityRows.next();
                Long entId = (Long)entRow.get("ENTITY_ID");
                String entType = (String)entRow.get("ENTITY_TYPE");
                Long moId = (Long)entRow.get("MOID");
                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String)entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String)entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);//NO I18N
                Criteria moCrit = new Criteria(new Column("ManagedObject","MOID"),moId,0);
                Iterator moRows = entitiesDO.getRows("ManagedObject",moCrit);
                if(moRows.hasNext()){
                    Row mR = (Row)moRows.next();
                    detail.setProperty("NAME", (String)mR.get("NAME"));
                    // The managed object's display name replaces ENTITY_NAME when a ManagedObject
                    // row exists.
                    detail.setProperty("DISPLAY_NAME", (String)mR.get("DISPLAYNAME"));
                    detail.setProperty("STATUS", mR.get("STATUS")+"");//NO1I18N
                }else{
                    // "9" is the status used when the entity has no ManagedObject row.
                    detail.setProperty("STATUS", "9");//NO1I18N
                }
                if(chkVCLinkType!=null && chkVCLinkType.equals(entType)){
                    Map link = new HashMap(2);
                    link.put("START_ID", vcDummyId);//NO I18N
                    link.put("END_ID", entId);//NO I18N
                    vcTypeLinks.add(link);//NO I18N
                }
                entityDetails.put(entId, detail);
            }
            //----Now its time to parse the hostMapsDO and vmMapsDO
            parentToChildLinks.put("vCenterLinks", vcTypeLinks);
            if(hostMapsDO != null && !hostMapsDO.isEmpty()){
                for(String rType : hostMapsList) {
                    String linkType = getLinkTypeForEntity("HostSystem", rType);//NO I18N
                    // If no link type is configured for this pair, the links fall back to the
                    // generic "HostLinks" key.
                    if(linkType == null) {
                        linkType = "HostLinks";
                    }
                    String tbl=entityPropsTables.get(rType);
                    String mapTbl=null;
                    // A mapping table is chosen only when the related entity type is also among
                    // the requested entities. Otherwise this link type is skipped, so links never
                    // point at entities missing from ENTITY_DETAILS.
                    if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")){
                        mapTbl="VwHostNetworkMap";
                    }else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")){
                        mapTbl="VwHostDatastoreMap";
                    }else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")){
                        mapTbl="VwHostDVPortGroupMap";
                    }else if(tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")){
                        mapTbl="VwVMProps";
                    }
                    if(mapTbl==null){
                        continue;
                    }
                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String,Long>> hostTypeLinks = new ArrayList<Map<String,Long>>();
                    Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
                    while(rTypeMaps.hasNext()){
                        Row rRow = rTypeMaps.next();
                        Long hId=(Long)rRow.get("VHOST_ID");
                        List<Long> hChilds=Collections.EMPTY_LIST;
                        Map<String, Long> link = new HashMap<String, Long>(2);
                        Long entId=(Long)rRow.get(rCol);
                        link.put("START_ID", hId);//NO I18N
                        link.put("END_ID", entId); //NO I18N
                        hostTypeLinks.add(link);
                        // Host-to-VM rows are also grouped per host id in temp. The caller
                        // receives this grouping as VMLINKS.
                        if(mapTbl.equals("VwVMProps")){
                            List childs=Collections.EMPTY_LIST;
                            if(temp.containsKey(hId)){
                                childs=(List)temp.get(hId);
                            }else{
                                childs= new ArrayList();
                            }
                            childs.add(entId);
                            temp.put(hId,childs);
                        }
                    }
                    parentToChildLinks.put(linkType, hostTypeLinks);
                }
            }
            if(vmMapsDO != null && !vmMapsDO.isEmpty()){
                for(String rType : vmMapsList) {
                    String linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    // If no link type is configured for this pair, the links fall back to the
                    // generic "VMLinks" key.
                    if(linkType == null) {
                        linkType = "VMLinks";
                    }
                    String tbl=entityPropsTables.get(rType);
                    String mapTbl=null;
                    if(tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")){
                        mapTbl="VwVMNetworkMap";
                    }else if(tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")){
                        mapTbl="VwVMDatastoreMap";
                    }else if(tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")){
                        mapTbl="VwVMDVPortGroupMap";
                    }
                    if(mapTbl==null){
                        continue;
                    }
                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String,Long>> vmTypeLinks = new ArrayList<Map<String,Long>>();
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while(rTypeMaps.hasNext()){
                        Row rRow = rTypeMaps.next();
                        Long vId=(Long)rRow.get("VM_ID");
                        Map<String, Long> link = new HashMap<String, Long>(2);
                        link.put("START_ID", vId);//NO I18N
                        link.put("END_ID", (Long)rRow.get(rCol));//NO I18N
                        vmTypeLinks.add(link);//NO I18N
                    }
                    parentToChildLinks.put(linkType, vmTypeLinks);
                }
            }
            List<Map<String,Long>> linksCO=new ArrayList<Map<String,Long>>();
            // The layout needs every edge at once, so all link groups are flattened here,
            // including the vCenter links that are dropped from the result afterwards.
            for(String linkType: parentToChildLinks.keySet()){
                List<Map<String,Long>> linksMap=parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            getResponseWithCoordinates(entityDetails,linksCO);
            //---- remove the dummy now.
            entityDetails.remove(vcDummyId);
            parentToChildLinks.remove("vCenterLinks");
            toRet.put("ENTITY_DETAILS", entityDetails);//NO I18N
            toRet.put("LINKS", parentToChildLinks);//NO I18N
            toRet.put("VMLINKS",temp);//NO I18N
        } catch(Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * This returns null when either type has no entry in parentChildLinksMap. The lookup exception
     * is caught and printed.
     */
    private static String getLinkTypeForEntity(String startType, String endType){
        try {
            return parentChildLinksMap.get(startType).get(endType);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * This builds an undirected GraphML document with one node per entity and one edge per link.
     * The node and edge data are then passed on to compute coordinates.
     */
    public static List<Properties> getResponseWithCoordinates(Map<Long, Properties> entityDetails, List<Map<String,Long>> linksForCoordinates) {
        StringBuilder layoutXML = new StringBuilder();
        layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");//NO I18N
        layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");//NO I18N
        layoutXML.append("<graph edgedefault=\"undirected\"> \n\r");//NO I18N
        layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");//NO I18N
        layoutXML.append(" <key id=\"entityid\" for=\"node\" attr.name=\"entityid\" attr.type=\"long\"/> \n\r");//NO I18N
        // GraphML node ids are sequence positions starting at 1, not entity ids. With three
        // entities the nodes get ids 1, 2 and 3, and each edge is written through
        // entityIdToMapSrcMaps using those positions.
        int i = 1;
        Map entityIdToMapSrcMaps = new HashMap(entityDetails.size());
        for(Long entId : entityDetails.keySet()) {
            Properties eDetail = (Properties)entityDetails.get(entId);
            StringEscapeUtils oStringEscapeUtils = new StringEscapeUtils();
            // Display names are escaped because they are written as XML text inside the GraphML.
            String entName = StringEscapeUtils.escapeHtml4(eDetail.getProperty("DISPLAY_NAME"));//NO I18N
            layoutXML.append("<node id=\"").append(i).append("\"> \n\r");//NO I18N
            layoutXML.append("<data key=\"name\">").append(entName).append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"type\">").append(eDetail.getProperty("ENTITY_TYPE")).append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"size\">").append("100").append("</data>\n\r");//NO I18N
            layoutXML.append("<data key=\"entityid\">").append(entId).append("</data>\n\r");//NO I18N
            layoutXML.append("</node>\n\r");//NO I18N
            entityIdToMapSrcMaps.put(entId, i);//NO I18N
            i = i+1;
        }
        for(Map<String,Long> startEndMap : linksForCoordinates) {
            Long pId = (Long)startEndMap.get("START_ID");//NO I18N
            Long cId = (Long)startEndMap.get("END_ID");//NO I18N
            layoutXML.append("<edge source=\"").append(entityIdToMapSrcMaps.get(pId)).append("\" target=\"").append(entityIdToMapSrcMaps.get(cId)).append("\"> </edge>\n\r"); //NO I18N
        }
        layoutXML.append("</graph> \n\r </graphml>\n\r");//NO I18N
        return getCoordinates(layoutXML.toString(),entityDetails);
    }

}
