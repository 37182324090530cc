package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwDVSwitchObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwNetworkObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMwareStoreData {

    /**
     * Either a Long id of a stored vCenter or a generated value for one that is being added. The
     * choice decides whether stored rows are loaded.
     */
    private Object vCenterIdObj = null;
    /**
     * Maps a MOR id to its stored Long id or generated id. Host and VM links for networks are
     * resolved through it.
     */
    private Map<String, Object> entityMORVsIdMap = new HashMap<>(50);
    private Map<String, String> entityMORVsParentMap = new HashMap<>(50);

    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;

    /**
     * Collects rows for entities and mappings that do not exist yet.
     */
    DataObject vmwareDO = new WritableDataObject();                  //used for addition process
    /**
     * Collects only the changed rows of already stored entities.
     */
    DataObject vmwareUpdateDO = new WritableDataObject();            //used for updation process

    /**
     * maintains the vwNetworkprops columns in DO
     * @param netObjects netobj holds the props of network
     */
    private void updateNetworkEntities(Map<String, VwEntityObject> netObjects) throws Exception {
        DataObject networkDO = null;
        DataObject networkCloneDO = null;
        List<Long> existNetworkList = Collections.EMPTY_LIST;  //for deletion

        // Existing rows are loaded only when the vCenter id is a Long from the database. Otherwise
        // networkDO stays null, every network is handled as new, and nothing is queued for
        // deletion.
        if (!isUniqueValueGenerator(this.vCenterIdObj)) {
            //For getting already exist data from db (in-vcenter case not applicable, because already not exist objects not add)
            networkDO = VMwareDBUtil.getInstance().getVCenterNetworkPropsDO((Long) this.vCenterIdObj);
            // Starts with every stored network id. Each one matched below is removed, and the rest
            // are deleted at the end. Example: stored 5, 6, 7 with incoming matches 5 and 7 leaves
            // 6 to delete.
            existNetworkList = new ArrayList<>(10);

            if (networkDO != null && !networkDO.isEmpty()) {
                // Edits go on the clone so that diffing it against the untouched original later
                // yields only the changed rows.
                networkCloneDO = (DataObject) networkDO.clone();
                Iterator it = networkDO.getRows("VwNETWORKPROPS"); //No I18N

                while (it.hasNext()) {
                    Row nwRow = (Row) it.next();
                    Object id = nwRow.get("NETWORK_ID"); //No I18N
                    existNetworkList.add((Long) id);
                }
            }
        }

        Iterator netObjectIter = netObjects.keySet().iterator();

        while (netObjectIter.hasNext()) {
            String morId = (String) netObjectIter.next();
            VwNetworkObject netObject = (VwNetworkObject) netObjects.get(morId);
            Object netIdObj = null;
            String netName = null;

            if (networkDO != null && !networkDO.isEmpty()) {
                // Networks are matched to stored rows by their MOR id in ENTITY_REFID.
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0); //No I18N
                Iterator netIter = networkDO.getRows("VwENTITYMOMAPPING", morCrit); //No I18N

                if (netIter.hasNext()) {
                    Row entRow = (Row) netIter.next();
                    netIdObj = entRow.get("ENTITY_ID"); //No I18N
                    netName = (String) entRow.get("ENTITY_NAME"); //No I18N
                }
            }

            boolean newEnt = Boolean.FALSE;
            Map props = netObject.getMObjectProperties();
            List<String> hostMorList = netObject.getHostSystemMORList();
            List<String> vmMorList = netObject.getVirtualMachineMORList();

            if (netIdObj == null) {  //add in vwentitymomapping and vwnetworkprops table
                newEnt = Boolean.TRUE;
                netIdObj = updateEntityMOMappingTable(morId, netObject);

                if (netIdObj != null) {//If object not exist in table
                    Row netRow = new Row("VwNETWORKPROPS"); //No I18N
                    netRow.set("NETWORK_ID", netIdObj); //No I18N
                    netRow.set("IP_POOL", (String) props.get("ipPoolName")); //No I18N
                    netRow.set("ACCESSIBLE", (Boolean) props.get("accessible")); //No I18N
                    vmwareDO.addRow(netRow);
                } else {
                    // When no id is returned, the network is skipped entirely: no props row, no
                    // host or VM mapping rows, and no deletions.
                    continue;
                }
            } else { //update vwNETWORKPROPS table alone
                // The cast to Long selects List.remove(Object), so the id itself is taken out of
                // the deletion list rather than the element at that index.
                existNetworkList.remove((Long) netIdObj);

                // The name update is queued only when the stored name is missing or differs, so
                // unchanged entities add no query.
                if (netName == null || !netName.equals(netObject.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");  //No I18N
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) netIdObj, 0); //No I18N
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", netObject.getEntityName()); //No I18N
                    updateQueriesList.add(entUpdt);
                }

                Criteria netCrit = new Criteria(new Column("VwNETWORKPROPS", "NETWORK_ID"), (Long) netIdObj, 0); //No I18N
                // networkCloneDO is non-null here because netIdObj could only have come from a
                // non-empty networkDO.
                Row upRow = networkCloneDO.getRow("VwNETWORKPROPS", netCrit); //No I18N
                upRow.set("IP_POOL", (String) props.get("ipPoolName")); //No I18N
                upRow.set("ACCESSIBLE", (Boolean) props.get("accessible")); //No I18N
                networkCloneDO.updateRow(upRow);

                entityMORVsParentMap.put(morId, netObject.getParentMORId());
                entityMORVsIdMap.put(morId, netIdObj);
            }

            // HostSystem table update
            List<Long> existHMorList = Collections.EMPTY_LIST;

            // Only an already stored network has mapping rows to compare against. For a new one
            // the list stays empty, so nothing is deleted.
            if (!newEnt) {
                existHMorList = new ArrayList<>(10);
                Criteria netHostCrit = new Criteria(new Column("VwHostNetworkMap", "NETWORK_ID"), (Long) netIdObj, 0); //No I18N
                Iterator hostMapIter = networkDO.getRows("VwHostNetworkMap", netHostCrit); //No I18N

                while (hostMapIter.hasNext()) {
                    Object hId = ((Row) hostMapIter.next()).get("VHOST_ID"); //No I18N
                    existHMorList.add((Long) hId);
                }
            }

            if (!hostMorList.isEmpty()) {
                for (String hostMorId : hostMorList) {
                    // Hosts are resolved through entityMORVsIdMap. A host whose MOR id is not yet
                    // recorded there gets no mapping row, so hosts have to be recorded before this
                    // runs.
                    Object hId = entityMORVsIdMap.get(hostMorId);
                    boolean add = Boolean.TRUE;

                    if (hId != null && !isUniqueValueGenerator(hId)) {
                        Long id = (Long) hId;

                        // A mapping that already exists is neither re-added nor deleted. Whatever
                        // remains in the list after the loop is removed.
                        if (existHMorList.remove(id)) {
                            add = Boolean.FALSE;
                        }
                    }

                    // The id can be a stored Long or a generated value for a row added in this
                    // same pass. Either way it goes into the new mapping row.
                    if (add && hId != null) {
                        Row hMap = new Row("VwHostNetworkMap"); //No I18N

                        if (isUniqueValueGenerator(hId)) {
                            hMap.set("VHOST_ID", hId); //No I18N
                        } else {
                            hMap.set("VHOST_ID", (Long) hId); //No I18N
                        }

                        if (isUniqueValueGenerator(netIdObj)) {
                            hMap.set("NETWORK_ID", netIdObj); //No I18N
                        } else {
                            hMap.set("NETWORK_ID", (Long) netIdObj); //No I18N
                        }

                        vmwareDO.addRow(hMap);
                    }
                }
            }

            // HostSystem table deletion
            addToDeleteQueryList(existHMorList, "VwHostNetworkMap", "VHOST_ID", "NETWORK_ID", netIdObj); //No I18N

            // VirtualMachine table update
            List<Long> existVMMorList = Collections.EMPTY_LIST;

            if (!newEnt) {
                existVMMorList = new ArrayList<>(10);

                Criteria netVMCrit = new Criteria(new Column("VwVMNetworkMap", "NETWORK_ID"), (Long) netIdObj, 0); //No I18N
                Iterator vmMapIter = networkDO.getRows("VwVMNetworkMap", netVMCrit); //No I18N

                while (vmMapIter.hasNext()) {
                    Object vId = ((Row) vmMapIter.next()).get("VM_ID"); //No I18N
                    existVMMorList.add((Long) vId);
                }
            }

            if (!vmMorList.isEmpty()) {
                for (String vmMorId : vmMorList) {
                    // VMs not yet recorded in entityMORVsIdMap get no mapping row, the same as
                    // hosts.
                    Object vmId = entityMORVsIdMap.get(vmMorId);
                    boolean add = Boolean.TRUE;

                    if (vmId != null && !isUniqueValueGenerator(vmId)) {
                        Long id = (Long) vmId;

                        if (existVMMorList.remove(id)) {
                            add = Boolean.FALSE;
                        }
                    }

                    if (add && vmId != null) {
                        Row vmMap = new Row("VwVMNetworkMap"); //No I18N

                        if (isUniqueValueGenerator(vmId)) {
                            vmMap.set("VM_ID", vmId); //No I18N
                        } else {
                            vmMap.set("VM_ID", (Long) vmId); //No I18N
                        }

                        if (isUniqueValueGenerator(netIdObj)) {
                            vmMap.set("NETWORK_ID", netIdObj); //No I18N
                        } else {
                            vmMap.set("NETWORK_ID", (Long) netIdObj); //No I18N
                        }

                        vmwareDO.addRow(vmMap);
                    }
                }
            }

            // VM table deletion
            addToDeleteQueryList(existVMMorList, "VwVMNetworkMap", "VM_ID", "NETWORK_ID", netIdObj); //No I18N

        }

        // Only rows changed on the clone reach vmwareUpdateDO. New rows went into vmwareDO
        // instead.
        if (networkCloneDO != null && !networkCloneDO.isEmpty()) {
            DataObject diffNetDO = networkDO.diff(networkCloneDO);

            if (diffNetDO != null && !diffNetDO.isEmpty()) {
                this.vmwareUpdateDO.merge(diffNetDO);
            }
        }

        // vwnetworkprops table deletion
        addToDeleteQueryList(existNetworkList, "VwENTITYMOMAPPING", "ENTITY_ID"); //No I18N
    }

    /**
     * maintains the VwDVSWITCHPROPS columns in DO
     * @param dvSwitchObjects dvs holds the props of dvswitch
     */
    private void updateDVSwitchEntities(Map<String, VwEntityObject> dvSwitchObjects) throws Exception {
        DataObject dvSwitchDO = null;
        DataObject switchCloneDO = null;
        List<Long> existDVSList = Collections.EMPTY_LIST; //for delete

        // The same rule as for networks applies: stored switches are read only for a vCenter id
        // that is a database Long.
        if (!isUniqueValueGenerator(this.vCenterIdObj)) {
            //For getting already exist data from db (in-vcenter case not applicable, because already not exist objects not add)
            dvSwitchDO = VMwareDBUtil.getInstance().getVCenterDVSwitchPropsDO((Long) this.vCenterIdObj);
            existDVSList = new ArrayList<>(10);

            if (dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
                switchCloneDO = (DataObject) dvSwitchDO.clone();
                Iterator it = dvSwitchDO.getRows("VwDVSWITCHPROPS"); //No I18N

                while (it.hasNext()) {
                    Row dvsRow = (Row) it.next();
                    Object id = dvsRow.get("DVSWITCH_ID"); //No I18N
                    existDVSList.add((Long) id);
                }
            }
        }

        Iterator dvsObjIter = dvSwitchObjects.keySet().iterator();

        while (dvsObjIter.hasNext()) {
            String morId = (String) dvsObjIter.next();
            VwDVSwitchObject dvsObject = (VwDVSwitchObject) dvSwitchObjects.get(morId);
            Map props = dvsObject.getMObjectProperties();
            String dvsUuid = (String) props.get("uuid");
            Object dvsIdObj = null;
            String dvsName = null;

            if (dvSwitchDO != null && !dvSwitchDO.isEmpty()) {
                Long dvId = null;
                // DV switches are matched by UUID within this vCenter, not by MOR id.
                Criteria uuidCrit = new Criteria(new Column("VwDVSWITCHPROPS", "UUID"), dvsUuid, 0); //No I18N
                Criteria vcCrit = new Criteria(new Column("VwDVSWITCHPROPS", "VCENTER_ID"), (Long) this.vCenterIdObj, 0); //No I18N
                Iterator it1 = dvSwitchDO.getRows("VwDVSWITCHPROPS", uuidCrit.and(vcCrit)); //No I18N

                if (it1.hasNext()) {
                    Row dvsRow = (Row) it1.next();
                    dvId = (Long) dvsRow.get("DVSWITCH_ID"); //No I18N
                }

                // A stored switch counts as existing only when its VwENTITYMOMAPPING row is also
                // present. Otherwise it is added again as new.
                if (dvId != null) {
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), dvId, 0); //No I18N
                    Iterator it2 = dvSwitchDO.getRows("VwENTITYMOMAPPING", entCrit); //No I18N

                    if (it2.hasNext()) {
                        Row entRow = (Row) it2.next();
                        dvsIdObj = dvId;
                        dvsName = (String) entRow.get("ENTITY_NAME"); //No I18N
                    }
                }
            }

            if (dvsIdObj == null) {  //add in vwentitymomapping and VwDVSWITCHPROPS table
                // On a null id the switch is skipped, with no props row and no map entries.
                dvsIdObj = updateEntityMOMappingTable(morId, dvsObject);

                if (dvsIdObj != null) { //If object not exist in table
                    Row dvsRow = new Row("VwDVSWITCHPROPS"); //No I18N
                    dvsRow.set("DVSWITCH_ID", dvsIdObj); //No I18N
                    // The vCenter id is stored as a Long when it came from the database, or as the
                    // generated value when the vCenter row is new in this pass.
                    if (!isUniqueValueGenerator(this.vCenterIdObj)) {
                        dvsRow.set("VCENTER_ID", (Long) this.vCenterIdObj); //No I18N
                    } else {
                        dvsRow.set("VCENTER_ID", this.vCenterIdObj); //No I18N
                    }
                    dvsRow.set("VENDOR_NAME", (String) props.get("vendor")); //No I18N
                    dvsRow.set("UUID", (String) props.get("uuid")); //No I18N
                    dvsRow.set("NO_OF_PORTS", (Integer) props.get("numPorts")); //No I18N
                    dvsRow.set("IPADDRESS", (String) props.get("switchIpAddress")); //No I18N
                    dvsRow.set("MAX_PORTS", (Integer) props.get("maxPorts")); //No I18N
                    vmwareDO.addRow(dvsRow);
                } else {
                    continue;
                }
            } else {  //update VwDVSWITCHPROPS table alone

                existDVSList.remove((Long) dvsIdObj);

                if (dvsName == null || !dvsName.equals(dvsObject.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");  //No I18N
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) dvsIdObj, 0); //No I18N
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", dvsObject.getEntityName()); //No I18N
                    updateQueriesList.add(entUpdt);
                }
                // UUID is left unchanged because it is the key the switch was matched by.
                Criteria dvsCrit = new Criteria(new Column("VwDVSWITCHPROPS", "DVSWITCH_ID"), (Long) dvsIdObj, 0); //No I18N
                Row upRow = switchCloneDO.getRow("VwDVSWITCHPROPS", dvsCrit); //No I18N
                upRow.set("VENDOR_NAME", (String) props.get("vendor")); //No I18N
                upRow.set("NO_OF_PORTS", (Integer) props.get("numPorts")); //No I18N
                upRow.set("IPADDRESS", (String) props.get("switchIpAddress")); //No I18N
                upRow.set("MAX_PORTS", (Integer) props.get("maxPorts")); //No I18N
                switchCloneDO.updateRow(upRow);

                entityMORVsParentMap.put(morId, dvsObject.getParentMORId());
                entityMORVsIdMap.put(morId, dvsIdObj);
            }
        }

        // Only fields changed on the clone end up in vmwareUpdateDO.
        if (switchCloneDO != null && !switchCloneDO.isEmpty()) {
            DataObject diffdvsDO = dvSwitchDO.diff(switchCloneDO);

            if (diffdvsDO != null && !diffdvsDO.isEmpty()) {
                this.vmwareUpdateDO.merge(diffdvsDO);
            }
        }

        // vwdvsproperty table deletion
        addToDeleteQueryList(existDVSList, "VwENTITYMOMAPPING", "ENTITY_ID"); //No I18N
    }

}
