package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class VMwareUtil {

    /**
     * Returns null, not an empty list, when no mapping rows match or the lookup throws, so callers
     * must check for null before iterating.
     */
    public List getExistingEntityIdsForUUIDs(List uuids, List instance_uuids, Long vCenterID) {
        List<Long> entityIdsToDelete = null;
        try {
            DataObject dObj = VMwareDBUtil.getInstance().getEntityIdsDOForUUIDs(uuids, instance_uuids, vCenterID);
            if (dObj.isEmpty() == false && dObj != null) {
                entityIdsToDelete = new ArrayList<>();
                // Only the ENTITY_ID of each VwENTITYMOMAPPING row is collected; null rows are
                // skipped.
                Iterator<Row> entityRowIter = dObj.getRows("VwENTITYMOMAPPING");
                while (entityRowIter.hasNext()) {
                    Row entityRow = entityRowIter.next();
                    if (entityRow != null) {
                        entityIdsToDelete.add((Long) entityRow.get("ENTITY_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            VirtualLogger.printErr(1, "Exception in getting entityIdsToDelete DO for uuid = " + uuids + " instance_uuid = " + instance_uuids, ex);
        }
        return entityIdsToDelete;
    }

    /**
     * Function to find the vCenter name of the connect for the DatastoreID
     */
    public String getVcNameForDsMoid(Long dsMoid) {
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=?";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoid);
    }

    /**
     * Function to identify the vc for which the datastore belongs to.
     */
    public String getVcNameForDsMoName(String dsMoName) {
        // The datastore is found by its ManagedObject name limited to TYPE 'VMware-Datastore', and
        // the "=" against the subquery expects that name to resolve to a single MOID.
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=(select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?)";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoName);
    }

    /**
     * Function to find the vCenter name of the connect for the EntityID
     */
    public String getVcNameForEntity(Long entityId) {
        String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.ENTITY_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, entityId);
    }

    /**
     * Function to get host name of the VM
     */
    public String gethostNameForVM(Long vmId) {
        String hostNameQuery = "select mo.NAME from ManagedObject mo inner join VwENTITYMOMAPPING ve on mo.MOID=ve.MOID inner join VwVMProps vwvm on ve.ENTITY_ID=vwvm.VHOST_ID where vwvm.VM_ID=?";
        return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, vmId);
    }

    /**
     * Method to Update child credentials IDs for the VC in the backend.
     *
     * @param vCenterID
     * @param credNames Arraylist of credential Names
     */
    public void updatevCenterChildCredentials(Long vCenterID, List credNames) {
        // Works out the difference between the stored child credentials and the new selection,
        // adding and removing only what changed. Example: stored [1, 2] and selected [2, 3] give
        // an add of [3] and a removal of [1].
        List<Long> childCredentialsSelected = new ArrayList(); // Selected credentailIds by the user to be monitored as child credentials.
        List<Long> existingChildCredentials = new ArrayList(); // childCredentials for the particular vCenterID present in db before updating.
        List<String> childCredentialNames = new ArrayList();
        Map<String, List> credentialMap = null;
        try {
            existingChildCredentials = VMwareDBUtil.getInstance().getvCenterChildCredentials(vCenterID);
            credentialMap = VMwareDBUtil.getInstance().getCredentialIDsForCredNames(credNames);

            if (credentialMap != null && credentialMap.containsKey("credentialIDs")) {
                childCredentialsSelected = credentialMap.get("credentialIDs");
            }
            if (credentialMap != null && credentialMap.containsKey("credentialNames")) {
                childCredentialNames = credentialMap.get("credentialNames");
            }
            // The in-memory cache is replaced with the selected names before the database is
            // touched, so if the later add or remove throws, the cache already shows the new
            // selection.
            VMwareConstants.childCredentialsMap.put(vCenterID, childCredentialNames);
            List toAddList = new ArrayList();
            toAddList.addAll(childCredentialsSelected);
            // Leaves only the IDs that are selected but not yet stored.
            toAddList.removeAll(existingChildCredentials); //removing all the elements from toAddList which has the common element present in the removeElements list. So eventually the elements which are present only in the toAddList would be only left
            if (toAddList != null && toAddList.size() > 0) {
                VMwareDBUtil.getInstance().addvCenterChildCredentials(vCenterID, toAddList);
            }

            List toRemoveList = new ArrayList();
            toRemoveList.addAll(existingChildCredentials);
            toRemoveList.removeAll(childCredentialsSelected); //keeping only the existing credentials which are no longer selected
            if (toRemoveList != null && toRemoveList.size() > 0) {
                VMwareDBUtil.getInstance().removevCenterChildCredentials(vCenterID, toRemoveList);
            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in iterating/fetching/updating childCredentialsID Dataset", ex);
        }
    }

    /**
     * Loads the child credential cache from the database; failures are logged and startup
     * continues with whatever the cache holds.
     */
    public void populateCache() {
        try {
            VMwareDBUtil.getInstance().populatechildCredentialsCache();
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in populating cache during startup", ex);
        }
    }

    public void removeFromCache(Long vcenterID) {
        try {
            if (VMwareConstants.childCredentialsMap.containsKey(vcenterID)) {

                VMwareConstants.childCredentialsMap.remove(vcenterID);
                VirtualLogger.printLog(1, "Successfully removed " + vcenterID + " vcenterID from cache ");
            } else {
                VirtualLogger.printLog(1, "No such vcenterID is present in cache to be removed... " + vcenterID);

            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in removing " + vcenterID + " from cache during parentDeletion ", ex);
        }
    }

    /**
     * Strips the deleted credential names from every vCenter's cached list. Each list is changed
     * in place, and the put writes back an existing key, so the entry set is never structurally
     * changed during the loop.
     */
    public void removeFromCache(String[] credArray) {
        try {
            List<String> credList = Arrays.asList(credArray);
            for (Map.Entry<Long, List> childCredmap : VMwareConstants.childCredentialsMap.entrySet()) {
                Long vcenterID = childCredmap.getKey();
                List<String> chilCredList = childCredmap.getValue();
                chilCredList.removeAll(credList);
                VMwareConstants.childCredentialsMap.put(vcenterID, chilCredList); //updating the cache with the modififed childCredList 
            }

        } catch (Exception ex) {
            VirtualLogger.printErr(1, "Exception in removing credentialList from cache during credential deletion ", ex);
        }
    }

    /**
     * Looks for a vCenter (product type "vpx", API type "VirtualCenter") whose management IP
     * matches and which already holds an ESX host with this UUID. Returns a map with DISPLAYNAME
     * and NAME of the vCenter's managed object, or null when nothing matches or the query fails.
     */
    public static Map<String, String> checkIfESXParentPresent(String uuid, String mgmtServerIP) {
        DataObject dObj = null;
        Map<String, String> parentInfo = null;
        try {
            SelectQueryImpl selQ = new SelectQueryImpl(new Table("VwHOSTPROPS"));

            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));

            Criteria crit = new Criteria(new Column("VwHOSTPROPS", "UUID"), uuid, 0);
            Criteria vcCrit = (new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"), "vpx", 0)).and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"), "VirtualCenter", 0));
            Criteria ipCrit = new Criteria(new Column("TopoObject", "IPADDRESS"), mgmtServerIP, 0);

            selQ.setCriteria(crit.and(vcCrit.and(ipCrit)));

            selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS", new String[]{"VCENTER_ID"}, new String[]{"VCENTER_ID"}, 2));
            selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, 2));
            // TopoObject is joined on the object NAME so the IP address criterion can be applied
            // to the vCenter.
            selQ.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));

            dObj = DataAccess.get(selQ);

            if (dObj != null && !dObj.isEmpty()) {
                parentInfo = new HashMap<>();
                Iterator<Row> iter = dObj.getRows("ManagedObject");
                // Only the first matching row is used; any further matches are ignored.
                if (iter.hasNext()) {
                    Row moRow = iter.next();
                    parentInfo.put("DISPLAYNAME", (String) moRow.get("DISPLAYNAME"));
                    parentInfo.put("NAME", (String) moRow.get("NAME"));
                }

            }

        } catch (Exception e) {
            VirtualLogger.printErr(1, "checkIfESXParentPresent:: Exception while checking if parent present for ESX Discovery ", e);
        }
        return parentInfo;
    }

    /**
     * Each row in the result is a list of seven strings in this order: display name, name, IP
     * address, power state, vCPU count, memory, host name.
     */
    public static List getAllVMList(Long customerSiteId) {
        PreparedStatement pStmt = null;
        List<List> reptData = new ArrayList();
        String siteAppendClause = "";
        StringBuilder selQueryBuf = new StringBuilder();
        ArrayList psStmtValues = new ArrayList(2);
        ArrayList<Integer> psStmtValTypes = new ArrayList<>(2);
        selQueryBuf.append("SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, VwVMProps.VM_POWERSTATE,"
                + "VwVMProps.NUM_VCPU, VwVMProps.MEMORY_MB, VEM.ENTITY_NAME as VHOST_NAME FROM VwENTITYMOMAPPING "
                + "JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID JOIN VwENTITYMOMAPPING VEM ON VEM.ENTITY_ID=VwVMProps.VHOST_ID JOIN ManagedObject "
                + "ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME ");

        // The user filter is appended before the site clause, so its bind values go into
        // psStmtValues first; the site ID must stay last to match the order of the "?" markers in
        // the SQL.
        if (APIUtil.getInstance().getUserName() != null) {
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
        }
        if (customerSiteId != null) {
            selQueryBuf.append(" WHERE ManagedObject.SITEID=?");
            psStmtValues.add(customerSiteId);
            psStmtValTypes.add(ReportUtil.LONG);
        }
        ResultSet rs = null;
        List<String> vmData = new ArrayList<>();
        try {
            pStmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
            ReportUtil.addPreparedStatementValues(pStmt, psStmtValues, psStmtValTypes);
            rs = pStmt.executeQuery();
            while (rs.next()) {
                vmData = new ArrayList<>();
                vmData.add(rs.getString("DISPLAYNAME"));
                vmData.add(rs.getString("NAME"));
                vmData.add(rs.getString("IPADDRESS"));
                // The three known power states are shown as localized labels; any other value is
                // passed through as stored.
                if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                } else if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                } else if (rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")) {
                    vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                } else {
                    vmData.add(rs.getString("VM_POWERSTATE"));
                }
                int no_of_VCPU = rs.getInt("NUM_VCPU");
                vmData.add(Integer.toString(no_of_VCPU));
                int mem_mb = Integer.valueOf(rs.getInt("MEMORY_MB"));
                // Integer division, so memory is shown in whole gigabytes: 1536 MB gives "1".
                // Below 1024 MB the result is 0, so the raw megabytes are shown with a unit label
                // instead, e.g. "512 [MB]".
                int mem_gb = mem_mb / 1024;
                if (mem_gb != 0) {
                    vmData.add(Integer.toString(mem_gb));
                } else {
                    vmData.add(Integer.toString(mem_mb) + " [" + NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte") + "]");
                }
                vmData.add(rs.getString("VHOST_NAME"));
                reptData.add(vmData);
            }

        } catch (Exception e1) {
            // On failure, the rows gathered so far are still returned.
            VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in getting All Monitored VM Details ", e1);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
            if (pStmt != null) {
                try {
                    pStmt.close();
                    pStmt = null;
                } catch (Exception se) {
                    VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in closing pStmt ", se);
                }
            }
        }
        return reptData;
    }

    /**
     * The combined methods to check the VMware disk changes in VM for the given
     * parent
     *
     * @param targetDev targetDevice string for parent whose VM disks needs to
     * be checked.
     */
    public void checkForDiskPartitionChanges(String targetDev) {
        String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Map<String, Object> lastUpdatedDiskMap = VMwareConstants.parentLastUpdateMap.get(parentMOName);
        if (lastUpdatedDiskMap == null) {
            if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) != 1) {
                syncVMwareVMDiskDetails(parentMOName);
            }
            lastUpdatedDiskMap = new HashMap<>();
            resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            VMwareConstants.parentLastUpdateMap.put(parentMOName, lastUpdatedDiskMap);
        } else {
            long previousScheduleTime = (long) lastUpdatedDiskMap.get("previousScheduleTime");
            // toHours truncates, so 48 h 59 min counts as 48.
            long hoursElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - previousScheduleTime);
            // A negative value means the clock moved back; such a value, or more than 48 hours,
            // ends the window. A pending change is synced, and the timer restarts either way.
            if ((hoursElapsed < 0) || (hoursElapsed > 48L)) {
                if ((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged")) {
                    syncVMwareVMDiskDetails(parentMOName);
                }
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            } else if (hoursElapsed == 48L && ((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                syncVMwareVMDiskDetails(parentMOName);
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            } else if (hoursElapsed >= 24L && !((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                boolean isVMwareVMDiskChanged = checkForVMwareVMDiskChanges(parentMOName);
                if (isVMwareVMDiskChanged) {
                    lastUpdatedDiskMap.put("isAnyVMDiskChanged", Boolean.TRUE);
                } else {
                    // With no change found, the timer restarts, so the next check comes 24 hours
                    // later.
                    resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                }
            }
        }
    }

    /**
     * To reset the necessary values for the improved DiskSchedule.
     *
     * @param lastUpdatedDiskMap reseting result stored in that map.
     */
    private void resetLastUpdatedDiskMap(Map<String, Object> lastUpdatedDiskMap) {
        lastUpdatedDiskMap.put("previousScheduleTime", System.currentTimeMillis());
        lastUpdatedDiskMap.put("isAnyVMDiskChanged", Boolean.FALSE);
    }

    /**
     * To check the VMware VM disk changes for the corresponding parent.
     */
    private boolean checkForVMwareVMDiskChanges(String parentMOName) {
        boolean isSyncRequired = false;
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");

            // The environment lookup receives the database details and the uuid-to-entity-name
            // map, so its result depends on what is already stored.
            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            if (vmwareVMDiskDetailsFromDB == null || vmwareVMDiskDetailsFromDB.isEmpty()) {
                if (environmentDiskDetails == null || environmentDiskDetails.isEmpty()) {
                    isSyncRequired = false;
                } else {
                    isSyncRequired = true;
                }
            } else {
                isSyncRequired = true;
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Issue with fetching Disk details from DB ", e);
        }
        return isSyncRequired;
    }

    /**
     * To sync the VMware VM disk details to the env.
     */
    private void syncVMwareVMDiskDetails(String parentMOName) {
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Object> vmToPDKeys = existingDiskDetails.get("vmToPDKeys");
            Map<String, Object> uuidVsMOName = existingDiskDetails.get("uuidVsMOName");

            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            // New disk instances are added only when the environment returns something; nothing is
            // removed here.
            if (environmentDiskDetails != null && !environmentDiskDetails.isEmpty()) {
                addPDForVMwareDisk(environmentDiskDetails, parentMOName, uuidVsMOName);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Issue with syncing Disk details between DB and environment ", e);
        }
    }

    /**
     * To add the new Disks PD in db if the disk doesn't exist in db
     */
    private void addPDForVMwareDisk(Map<String, Vector<Vector<String>>> environmentDiskDetails, String parentMOName, Map<String, Object> uuidVsMOName) {
        try {
            // Uses the first graph definition of "VMware-vmPartitionDetails". The one Properties
            // object, with parentObj set, is shared by every VM in the loop.
            String[] graphArr = {"VMware-vmPartitionDetails"};
            List graphDetails = GraphInfoDBUtil.getInstance().getGraphDetails(graphArr);
            Properties graphProp = (Properties) graphDetails.get(0);
            graphProp.setProperty("parentObj", parentMOName);
            APIUtil apiUtil = APIUtil.getInstance();
            for (String uuid : environmentDiskDetails.keySet()) {
                Vector<Vector<String>> diskDetails = environmentDiskDetails.get(uuid);
                // The managed object name comes from the database map by VM uuid; a uuid missing
                // from that map passes a null name on.
                String moName = (String) uuidVsMOName.get(uuid);
                apiUtil.addMultipleInstances(diskDetails, moName, graphProp);
            }
        } catch (Exception e) {
            VirtualLogger.printErr(1, "Exception while adding new Disks PD in DB ", e);
        }
    }
}
