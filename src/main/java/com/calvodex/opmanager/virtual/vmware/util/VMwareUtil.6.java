package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.visual.VisualItem;

/**
 * Builds topology data for VMware relationship views: entity detail Properties, the
 * parent-to-child links between them, and layout coordinates.
 */
public class VMwareUtil {

    private static Map<String, String> entityPropsTables = new HashMap<String, String>(12);
    private static Map<String, String> entityPropsPKMap = new HashMap<String, String>(12);

    /**
     * Lays out the GraphML graph radially and writes "xVal"/"yVal" into the Properties mapped to
     * each node's "entityid". It returns every value of entIdToPropsMap, including entries with no
     * node in the graph. It returns null if any step throws.
     */
    public static List<Properties> getCoordinates(String xmlString, Map<Long, Properties> entIdToPropsMap) {
        try {
            Graph g = new GraphMLReader().readGraph(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

            Visualization vis = new Visualization();
            vis.add("graph", g);
            vis.setInteractive("graph.edges", null, false);

            ActionList draw = new ActionList();
            DataSizeAction dsa = new DataSizeAction("graph.nodes", "size");
            draw.add(dsa);
            vis.putAction("draw", draw);

            // The layout runs once over 15 ms and repaints after placing nodes; 200 is the radius
            // increment between tree levels.
            ActionList layout = new ActionList(15L);
            RadialTreeLayout radialLayOut = new RadialTreeLayout("graph", 200);
            layout.add(radialLayOut);
            layout.add(new RepaintAction());

            // The Display is attached to the visualization before the layout action is registered
            // and run.
            new Display(vis);
            vis.putAction("layout", layout);

            // now run our action list
            vis.run("draw");
            // prefuse runs actions on its own activity thread, so positions may still be unset
            // when run() returns; the wait below covers that.
            vis.run("layout");

            waitTillFindCellPosition(vis);
            Iterator it = vis.getGroup("graph.nodes").tuples();
            double addX = 0;
            double addY = 0;

            // find the most negative offsets so all coordinates can be shifted to positive values
            while (it.hasNext()) {
                VisualItem item = (VisualItem) it.next();
                double x, y;
                x = item.getX();
                y = item.getY();

                if (x < addX) {
                    addX = x;
                }
                if (y < addY) {
                    addY = y;
                }
            }
            // Second pass over a fresh iterator, because the first one is exhausted.
            it = vis.getGroup("graph.nodes").tuples();
            while (it.hasNext()) {
                VisualItem item = (VisualItem) it.next();
                Long entID = item.getLong("entityid");
                String name = item.getString("name");
                // Every node needs an "entityid" present in entIdToPropsMap; a node without one
                // throws, and the method returns null.
                Properties prop = (Properties) entIdToPropsMap.get(item.getLong("entityid"));
                // Shift by the minimum plus a 25-unit margin. With a minimum x of -180, a node at
                // -180 gets 25 and a node at 40 gets 245.
                prop.setProperty("xVal", (item.getX() - addX + 25) + "");
                prop.setProperty("yVal", (item.getY() - addY + 25) + "");
            }
            List respList = new ArrayList();
            respList.addAll(entIdToPropsMap.values());
            return respList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Polls for up to 60 seconds until the layout has placed the first nodes.
    public static void waitTillFindCellPosition(Visualization vis) {
        try {
            for (int i = 0; i < 60; i++) {
                Iterator it = vis.getGroup("graph.nodes").tuples();
                if (!it.hasNext()) {
                    return;
                }
                VisualItem item = (VisualItem) it.next();
                double x = item.getX();
                double y = item.getY();
                if (((x != 0) && (y != 0))) {
                    return;
                }
                if (it.hasNext()) {
                    VisualItem secItem = (VisualItem) it.next();
                    double x1 = secItem.getX();
                    double y1 = secItem.getY();
                    if ((x1 != 0) && (y1 != 0)) {
                        return;
                    }
                }
                Thread.sleep(1000); // wait for 1sec
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the host, its VMs, networks, datastores and DV port groups, and the vCenter when
     * one applies. Returns a map with "ENTITY_DETAILS" (id to Properties) and "LINKS" (link type
     * to list of START_ID/END_ID maps). The map is empty when no relations or entities are found,
     * or when an exception occurs before it is filled.
     */
    public static Map getHostRelationshipMappings(Long vHostId) {

        List<String> entityLists = new ArrayList(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> hostMaps = new ArrayList(Arrays.asList("VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        Map toRet = new HashMap();
        try {
            DataObject hostMapsDO = VMwareDBUtil.getInstance().getHostRelationsDO(vHostId);

            if (hostMapsDO == null || hostMapsDO.isEmpty()) {
                return toRet;
            }

            Long vCenterId = null;

            Iterator<Row> hR = hostMapsDO.getRows("VwHOSTPROPS");
            if (hR.hasNext()) {
                // Only the first host row supplies the vCenter id; if there is no row, vCenterId
                // stays null.
                vCenterId = (Long) hR.next().get("VCENTER_ID");
            }

            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }

            // Id 0 stands for the vCenter node in both the details map and the links.
            Long vcDummyId = new Long(0);

            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            boolean isESXMonitoring=Boolean.FALSE;
            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    // Anything other than a "vpx" product with a "VirtualCenter" API is treated as
                    // direct ESX monitoring. In that case no vCenter node or vCenter link is
                    // created.
                    if(!vcProdType.equals("vpx") ||  !vcApiType.equals("VirtualCenter")){
                        isESXMonitoring=Boolean.TRUE;
                    }
                    
                    if(!isESXMonitoring){
                        Properties detail = new Properties();
                        
                        detail.put("VCENTER_ID", vCenterId);
                    
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);

                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        Long vcMOID = (Long) vcR.get("MOID");

                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }

                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }

            List<Map<String, Long>> vctypeVsLinks = new ArrayList();
            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");

            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();

                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");

                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                // This is the fallback name; it is overwritten below when a ManagedObject row
                // matches the MOID.
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);

                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }

                // Only the requested host gets a link from the vCenter node.
                if (entType.equals("HostSystem") && entId.equals(vHostId) && !isESXMonitoring) {
                    Map link = new HashMap(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }

                entityDetails.put(entId, detail);
            }

            Map<String, List<Map<String, Long>>> parentToChildLinks = new HashMap<String, List<Map<String, Long>>>();
            if(!isESXMonitoring){
                parentToChildLinks.put("vCenterToHost", vctypeVsLinks);
            }

            // Ids reached by a link; only these entities are kept in the result. Id 0 is always
            // included, so the vCenter node survives whenever it was created.
            List<Long> neededDetails = new ArrayList();
            neededDetails.add(vcDummyId);
            if (hostMapsDO != null && !hostMapsDO.isEmpty()) {

                for (String rType : hostMaps) {
                    // Link type falls back to "HostLinks" when no specific type is found.
                    String linkType = getLinkTypeForEntity("HostSystem", rType);
                    if (linkType == null) {
                        linkType = "HostLinks";
                    }
                    String tbl = entityPropsTables.get(rType);
                    String mapTbl = null;

                    // Each related type is read from its own mapping table; VMs are read straight
                    // from the VM props rows. Types with no matching table are skipped.
                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwHostNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwHostDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwHostDVPortGroupMap";
                    } else if (tbl.equals("VwVMProps") && entityLists.contains("VirtualMachine")) {
                        mapTbl = "VwVMProps";
                    } else {
                        continue;
                    }

                    String rCol = entityPropsPKMap.get(rType);
                    List<Map<String, Long>> hostTypeLinks = new ArrayList();

                    Iterator<Row> rTypeMaps = hostMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = rTypeMaps.next();
                        Long hId = (Long)rRow.get("VHOST_ID");
                        if (!neededDetails.contains(hId)) {
                            neededDetails.add(hId);                                
                        }
                        // Ids may be added more than once; the list is used only for contains()
                        // checks.
                        neededDetails.add((Long) rRow.get(rCol));
                        
                        
                        Map link = new HashMap(2);
                        link.put("START_ID", hId);
                        link.put("END_ID", (Long) rRow.get(rCol));
                        
                        hostTypeLinks.add(link);
                    }
                    // A later type with the same link type replaces the earlier list under that
                    // key.
                    parentToChildLinks.put(linkType, hostTypeLinks);
                }
            }

            Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
            for (Long id : entityDetails.keySet()) {
                if (neededDetails.contains(id)) {
                    entDetails.put(id, entityDetails.get(id));
                }
            }

            // Flattened links across all types, used only for the coordinate step; "LINKS" keeps
            // them grouped by type.
            List<Map<String, Long>> linksCO = new ArrayList();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }

            // Receives entDetails and the flattened links before entDetails is stored in the
            // result.
            getResponseWithCoordinates(entDetails, linksCO);
            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return toRet;
    }

    /**
     * Same result shape as the host version, centred on one VM. Host links point host to VM, while
     * every other link points VM to the related entity.
     */
    public static Map getVMRelationshipMappings(Long vmId) {
        List<String> entityLists = new ArrayList(Arrays.asList("HostSystem", "VirtualMachine", "Network", "Datastore", "DistributedVirtualPortgroup"));
        List<String> vmMapsList = new ArrayList(Arrays.asList("HostSystem", "Network", "Datastore", "DistributedVirtualPortgroup"));

        Map toRet = new HashMap();
        try {
            DataObject vmMapsDO = VMwareDBUtil.getInstance().getVMRelationsDO(vmId);
            
            if (vmMapsDO == null || vmMapsDO.isEmpty()) {
                return toRet;
            }

            Long vCenterId = null;
            Long vHostId = null;

            Iterator<Row> vR = vmMapsDO.getRows("VwVMProps");
            if (vR.hasNext()) {
                Row r = vR.next();
                vCenterId = (Long) r.get("VCENTER_ID");
                // The VM's host id is used below to choose which host receives the vCenter link.
                vHostId = (Long) r.get("VHOST_ID");
            }

            DataObject entitiesDO = VMwareDBUtil.getInstance().getvCenterMappedEntities(vCenterId, entityLists);
            if (entitiesDO == null || entitiesDO.isEmpty()) {
                return toRet;
            }

            Long vcDummyId = new Long(0);

            Map<Long, Properties> entityDetails = new HashMap<Long, Properties>();
            Map<String, List> parentToChildLinks = new HashMap<String, List>();

            DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMOPropsDO(vCenterId);
            boolean isESXMonitoring=Boolean.FALSE;
            if (vcDO != null && !vcDO.isEmpty()) {
                Iterator<Row> vcRow = vcDO.getRows("VwVCENTERPROPS");
                if (vcRow.hasNext()) {
                    Row vcR = vcRow.next();
                    String vcProdType = (String) vcR.get("PRODUCT_TYPE");
                    String vcApiType = (String) vcR.get("VCENTER_APITYPE");
                    if(!vcProdType.equals("vpx") ||  !vcApiType.equals("VirtualCenter")){
                        isESXMonitoring=Boolean.TRUE;
                    }
                    
                    if(!isESXMonitoring){
                        Properties detail = new Properties();
                        
                        detail.put("VCENTER_ID", vCenterId);
                    
                        detail.setProperty("isvCenter", "true");

                        detail.put("ENTITY_ID", vcDummyId);

                        detail.setProperty("ENTITY_TYPE", "vCenter");

                        Long vcMOID = (Long) vcR.get("MOID");

                        Criteria vcMOCrit = new Criteria(new Column("VwVCENTERPROPS", "MOID"), vcMOID, 0);
                        Iterator<Row> vcMORow = vcDO.getRows("ManagedObject", vcMOCrit);
                        if (vcMORow.hasNext()) {
                            detail.setProperty("DISPLAY_NAME", (String) vcMORow.next().get("DISPLAYNAME"));
                        }

                        entityDetails.put(vcDummyId, detail);
                    }
                }
            }
            
            String chkVCLinkType = null;
            // entityLists always contains "HostSystem" here, so the vCenter link target type is
            // always HostSystem.
            if (entityLists.contains("HostSystem")) {
                chkVCLinkType = "HostSystem";
            } else {
                chkVCLinkType = "VirtualMachine";
            }

            List<Map<String, Long>> vctypeVsLinks = new ArrayList();

            Iterator<Row> entityRows = entitiesDO.getRows("VwENTITYMOMAPPING");
           
            while (entityRows.hasNext()) {
                Row entRow = entityRows.next();

                Long entId = (Long) entRow.get("ENTITY_ID");
                String entType = (String) entRow.get("ENTITY_TYPE");
                Long moId = (Long) entRow.get("MOID");

                Properties detail = new Properties();
                detail.put("ENTITY_ID", entId);
                detail.setProperty("ENTITY_REFID", (String) entRow.get("ENTITY_REFID"));
                detail.setProperty("DISPLAY_NAME", (String) entRow.get("ENTITY_NAME"));
                detail.setProperty("ENTITY_TYPE", entType);

                Criteria moCrit = new Criteria(new Column("ManagedObject", "MOID"), moId, 0);
                Iterator<Row> moRows = entitiesDO.getRows("ManagedObject", moCrit);
                if (moRows.hasNext()) {
                    Row mR = moRows.next();
                    detail.setProperty("NAME", (String) mR.get("NAME"));
                    detail.setProperty("DISPLAY_NAME", (String) mR.get("DISPLAYNAME"));
                }

                
                // Links vCenter (id 0) to an entity of the chosen type whose id matches either the
                // VM's host or the VM itself.
                if (chkVCLinkType.equals(entType) && (entId.equals(vHostId) || entId.equals(vmId)) && !isESXMonitoring) {//for vc link to host or vm
                    Map<String, Long> link = new HashMap(2);
                    link.put("START_ID", vcDummyId);
                    link.put("END_ID", entId);
                    vctypeVsLinks.add(link);
                }

                entityDetails.put(entId, detail); 
            }
           
            if(!isESXMonitoring){
                // The key differs from the host view's "vCenterToHost".
                parentToChildLinks.put("vCenterLinks", vctypeVsLinks);
            }

            List<Long> neededDetails = new ArrayList();//for checking if the entity is needed to be shown

            // The vCenter placeholder and the VM itself are always kept, even without other links.
            neededDetails.add(vcDummyId);
            neededDetails.add(vmId);

            if (vmMapsDO != null && !vmMapsDO.isEmpty()) {
                List<String> maps = new ArrayList();

                for (String rType : vmMapsList) {
                    String linkType = null;
                    // For hosts the lookup is made with host as parent and VM as child; for other
                    // types VM is the parent.
                    if (rType.equals("HostSystem")) {
                        linkType = getLinkTypeForEntity(rType, "VirtualMachine");
                    } else {
                        linkType = getLinkTypeForEntity("VirtualMachine", rType);
                    }
                    if (linkType == null) {
                        // Link type falls back to "VMLinks" when no specific type is found.
                        linkType = "VMLinks";
                    }

                    String tbl = entityPropsTables.get(rType);
                    String mapTbl = null;

                    if (tbl.equals("VwNETWORKPROPS") && entityLists.contains("Network")) {
                        mapTbl = "VwVMNetworkMap";
                    } else if (tbl.equals("VwDATASTOREPROPS") && entityLists.contains("Datastore")) {
                        mapTbl = "VwVMDatastoreMap";
                    } else if (tbl.equals("VwDVPORTGROUPPROPS") && entityLists.contains("DistributedVirtualPortgroup")) {
                        mapTbl = "VwVMDVPortGroupMap";
                    } else if (tbl.equals("VwHOSTPROPS") && entityLists.contains("HostSystem")) {
                        // The VM's host comes from the VM props row rather than from a separate
                        // mapping table.
                        mapTbl = "VwVMProps";
                    } else {
                        continue;
                    }

                    String rCol = entityPropsPKMap.get(rType);

                    List<Map<String, Long>> vmTypeLinks = new ArrayList();
                    
                    Iterator<Row> rTypeMaps = vmMapsDO.getRows(mapTbl);
                    while (rTypeMaps.hasNext()) {
                        Row rRow = rTypeMaps.next();
                    
                        Map link = new HashMap(2);
                        Long eId = (Long)rRow.get(rCol);
                        
                        if (rType.equals("HostSystem")) { //host --> virtualmachine
                            neededDetails.add(eId);
                            link.put("START_ID", eId);
                            link.put("END_ID", vmId);
                            vmTypeLinks.add(link);
                        } else { //virtualmachine --> related entity
                            neededDetails.add((Long) rRow.get(rCol));
                            link.put("START_ID", vmId);
                            link.put("END_ID", (Long) rRow.get(rCol));
                            vmTypeLinks.add(link);
                        }
                    }
                   
                    parentToChildLinks.put(linkType, vmTypeLinks);

                }
            }

            Map<Long, Properties> entDetails = new HashMap<Long, Properties>();
            for (Long id : entityDetails.keySet()) {
                if (neededDetails.contains(id)) {
                    entDetails.put(id, entityDetails.get(id));
                }
            }

            List<Map<String, Long>> linksCO = new ArrayList();
            for (String linkType : parentToChildLinks.keySet()) {
                List<Map<String, Long>> linksMap = parentToChildLinks.get(linkType);
                linksCO.addAll(linksMap);
            }
            
            getResponseWithCoordinates(entDetails, linksCO);
           
            toRet.put("ENTITY_DETAILS", entDetails);
            toRet.put("LINKS", parentToChildLinks);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }

    /**
     * Returns type, id and name from the first VwENTITYMOMAPPING row for the managed object name.
     * Returns null if no data exists, if there are no rows, or on an exception.
     */
    public static Properties getEntityDetails(String moName) {
        try {
            DataObject entityDO = VMwareDBUtil.getInstance().getVirtualDeviceMODO(moName);

            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            toRet.put("ENTITY_NAME", (String) r.get("ENTITY_NAME"));
            
            return toRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the name lookup, but by MOID and without ENTITY_NAME. Returns null on no data, no
     * rows, or an exception.
     */
    public static Properties getEntityDetailsMODO(Long eMoid) {
        try {
            VMwareDBUtil.getInstance();
            DataObject entityDO = VMwareDBUtil.getEntityDetailsMODO(eMoid);

            if (entityDO == null || entityDO.isEmpty()) {
                return null;
            }
            Iterator<Row> entityIter = entityDO.getRows("VwENTITYMOMAPPING");
            if(!entityIter.hasNext()){
                return null;
            }
            
            Row r = entityIter.next();
            Properties toRet = new Properties();
            toRet.setProperty("ENTITY_TYPE", (String) r.get("ENTITY_TYPE"));
            toRet.put("ENTITY_ID", (Long) r.get("ENTITY_ID"));
            
            return toRet;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns name/value/url entries ordered datacenters, clusters, hosts, VMs, datastores. All
     * entries are added only after every count succeeds, so any exception yields an empty list.
     */
    public static List getvCenterPropsCount(long moID) {
        List<Map> vcenterPropsList = new ArrayList();
        try {
            int vmsCount = VMwareDBUtil.getInstance().getVirtualMachineCountForvCenter(moID);
            Map vmMap = new HashMap();
            vmMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalvms"));
            vmMap.put("value", vmsCount);
            vmMap.put("url", "VirtualMachine");

            int hostCount = VMwareDBUtil.getInstance().getHostCountForvCenter(moID);
            Map hostMap = new HashMap();
            hostMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalhosts"));
            hostMap.put("value", hostCount);
            hostMap.put("url", "Host");

            int datastoreCount = VMwareDBUtil.getInstance().getDatastoreCountForvCenter(moID);
            Map dsMap = new HashMap();
            dsMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatastores"));
            dsMap.put("value", datastoreCount);
            dsMap.put("url", "DataStores");

            int datacenterCount = VMwareDBUtil.getInstance().getDatacenterCountForvCenter(moID);
            Map dcMap = new HashMap();
            dcMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totaldatacenters"));
            dcMap.put("value", datacenterCount);
            dcMap.put("url", "Datacenter");

            int clusterCount = VMwareDBUtil.getInstance().getClusterCountForvCenter(moID);
            Map clusterMap = new HashMap();
            clusterMap.put("name", NmsUtil.GetString("webclient.device.vcenter.totalclusters"));
            clusterMap.put("value", clusterCount);
            clusterMap.put("url", "Cluster");

            // This order sets the display order; it differs from the order in which the counts are
            // fetched.
            vcenterPropsList.add(dcMap);
            vcenterPropsList.add(clusterMap);
            vcenterPropsList.add(hostMap);
            vcenterPropsList.add(vmMap);
            vcenterPropsList.add(dsMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcenterPropsList;
    }
    
}
