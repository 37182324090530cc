/*
 * Collects the values of a batch of VMware polled data and hands each result to StoreData.
 * collectData sorts the batch in one pass. Hardware polls are read at once through
 * VMwareRequestServer.getESXHardwareStatistics. Datastore space and VM disk polls are set aside in
 * one list. The rest are grouped by reporting server into a VIPollEntityInfo, each with the
 * entity's unique key read from its properties table. After the pass, each server group is read
 * with getPerformanceStatistics and the set-aside list with getNonPerformanceStatistics, and those
 * results are stored. A poll with no reporting server, no cached entity or an error while sorting
 * is logged to DataCollectionAudit as a failure and skipped.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The poll provider of the VMware polls (protocol VIWebService). The hardware poll of a host
 * (virtual.vmware.hardware) reads and stores the host's sensors; the datastore free space and VM
 * disk space polls are read one by one (VMwareRequestServer.getNonPerformanceStatistics); the
 * other polls are performance counters, read together for the entities of one vCenter or ESX
 * host (the poll's reporting server), each entity with the unique key stored at discovery.
 */
public class VMwareServiceProvider implements ProtocolProvider {

    /**
     * OIDs read one by one instead of as performance counters; every OID other than these and the
     * hardware one goes to the per-server performance read.
     */
    private static final List<String> NON_PERFORMANCE_OIDS = Arrays.asList("datastore.summary.freeSpace", "datastore.summary.freeSpace.percentage", "vm.disk.used.space");

    @Override
    public void collectData(Vector pdVec) {
        // LinkedHashMap so servers are read in the order their first poll appears in the batch;
        // one VIPollEntityInfo per reporting server lets all its entities share one request.
        Map<String, VIPollEntityInfo> serverEntities = new LinkedHashMap<String, VIPollEntityInfo>();
        List<PolledData> nonPerformance = new ArrayList<PolledData>();
        Enumeration en = pdVec.elements();
        while (en.hasMoreElements()) {
            PolledData pd = (PolledData) en.nextElement();
            try {
                String reportServer = pd.getReportingServer();
                // Every branch below needs the reporting server, so a null or empty one fails the
                // poll here.
                if (reportServer == null || "".equals(reportServer)) {
                    DataCollectionAudit.getInstance().logFailure(pd, "Reporting server info is not available", true);
                    continue;
                }
                if ("virtual.vmware.hardware".equals(pd.getOid())) {
                    PollingInfo pinfo = null;
                    // A PollingInfo, carrying the poll's id as its minimum id, is built only when
                    // statistics are enabled for the poll; otherwise null is passed.
                    if (pd.isStatsEnabled()) {
                        pinfo = new PollingInfo(System.currentTimeMillis(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
                        pinfo.setMinID(pd.getId());
                    }
                    VMwareRequestServer.getESXHardwareStatistics(VMwareServerObject.getInstance(reportServer).getDNSName(), pd.getParentObj(), reportServer, pinfo);
                } else if (NON_PERFORMANCE_OIDS.contains(pd.getOid())) {
                    nonPerformance.add(pd);
                } else {
                    // The cached details give the entity's type, name and id; a poll whose parent
                    // object is not cached cannot be keyed and is failed.
                    Properties entity = VirtualDeviceCacheHandler.getInstance().getVMwareEntityDetails(pd.getParentObj());
                    if (entity == null) {
                        DataCollectionAudit.getInstance().logFailure(pd, "Problem in collecting data from this entity", true);
                        continue;
                    }
                    VIPollEntityInfo entityInfo = serverEntities.get(reportServer);
                    if (entityInfo == null) {
                        entityInfo = new VIPollEntityInfo();
                        serverEntities.put(reportServer, entityInfo);
                    }
                    String entityType = (String) entity.get("ENTITY_TYPE");
                    // Several polls of one entity add to the same parent-object entry, and each
                    // call overwrites its name, type and key.
                    entityInfo.addPolledData(pd.getParentObj(), (String) entity.get("ENTITY_NAME"), entityType, getUniqueKey(entityType, entity), pd);
                }
            } catch (Exception ex) {
                VirtualLogger.printErr(4, "Problem in collecting data for entity : " + pd.getKey() + "::" + ex.getMessage(), ex);
                DataCollectionAudit.getInstance().logFailure(pd, "Problem in collecting data from this entity", true);
            }
        }
        // Each server is read in its own try, so one server's exception does not stop the others;
        // such failures are logged but not audited per poll.
        for (Map.Entry<String, VIPollEntityInfo> server : serverEntities.entrySet()) {
            try {
                store(VMwareRequestServer.getPerformanceStatistics(VMwareServerObject.getInstance(server.getKey()).getDNSName(), server.getKey(), server.getValue()));
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "DataCollection : Exception in collecting the performance statistics of " + server.getKey(), ex);
            }
        }
        if (!nonPerformance.isEmpty()) {
            try {
                store(VMwareRequestServer.getNonPerformanceStatistics(nonPerformance));
            } catch (Exception ex) {
                VirtualLogger.printErr(1, "DataCollection : Exception in collecting the non-performance statistics", ex);
            }
        }
    }

    /**
     * A null result stores nothing; a new StoreData is built for each CollectedInfo and not kept.
     */
    private static void store(Map<String, CollectedInfo> collected) {
        if (collected != null) {
            for (CollectedInfo info : collected.values()) {
                new StoreData(info);
            }
        }
    }

    /**
     * The entity's unique key as discovery stored it (VMwareUtil.getEntityUniqueKey): the host's
     * uuid, the VM's uuid and instance uuid, the datastore's uuid and reference id.
     */
    private static String getUniqueKey(String entityType, Properties entity) throws Exception {
        // Only columns that are set go into props, so a missing row or null UUID gives
        // getEntityUniqueKey fewer entries. For a datastore, the reference id is added only
        // together with its UUID. Any other type passes an empty map.
        Map<String, Object> props = new HashMap<String, Object>();
        Object entityId = entity.get("ENTITY_ID");
        if ("HostSystem".equals(entityType)) {
            Row row = propsRow("VwHOSTPROPS", "VHOST_ID", entityId);
            if (row != null && row.get("UUID") != null) {
                props.put("UUID", row.get("UUID"));
            }
        } else if ("VirtualMachine".equals(entityType)) {
            Row row = propsRow("VwVMProps", "VM_ID", entityId);
            if (row != null && row.get("UUID") != null) {
                props.put("UUID", row.get("UUID"));
            }
            if (row != null && row.get("INSTANCE_UUID") != null) {
                props.put("INSTANCE_UUID", row.get("INSTANCE_UUID"));
            }
        } else if ("Datastore".equals(entityType)) {
            Row row = propsRow("VwDATASTOREPROPS", "VDATASTORE_ID", entityId);
            if (row != null && row.get("DATASTORE_UUID") != null) {
                props.put("UUID", row.get("DATASTORE_UUID"));
                props.put("ENTITY_REFID", entity.get("ENTITY_REFID"));
            }
        }
        return VMwareUtil.getEntityUniqueKey(entityType, props);
    }

    /**
     * Returns the first row matching the entity id, or null when there is none; a DataAccess
     * exception propagates to collectData's catch and fails that poll.
     */
    private static Row propsRow(String table, String idColumn, Object entityId) throws Exception {
        DataObject dObj = DataAccess.get(table, new Criteria(new Column(table, idColumn), entityId, QueryConstants.EQUAL));
        return dObj.isEmpty() ? null : dObj.getFirstRow(table);
    }
}
