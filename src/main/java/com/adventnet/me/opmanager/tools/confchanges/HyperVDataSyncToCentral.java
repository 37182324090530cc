package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Sends the Hyper-V inventory of a probe (hosts, virtual machines and their CPUs, NICs, disks and
 * resource shares, with the managed objects they map to) to the central server once, when the
 * probe first starts after its upgrade, so that the central holds the same inventory. The probe
 * sends it as notification 559 ("probeName", "hypervDO"); the central replaces the rows it has of
 * those hosts by the probe's.
 */
public class HyperVDataSyncToCentral {

    /**
     * HyperVEntityMOMap holds the host id in ENTITYID, not HOSTID. Both the query and the delete
     * rely on this.
     */
    private static final String[] HOST_TABLES = {"HyperVEntityMOMap", "HyperVHostCPUInstance", "HyperVHostDiskProps", "HyperVHostNICProps"};
    /**
     * These tables are keyed by VMID and reached through HyperVVMProps.
     */
    private static final String[] VM_TABLES = {"HyperVVMResSharing", "HyperVVMCPUInstance", "HyperVVMNICProps", "HyperVVMDiskShare"};

    public HyperVDataSyncToCentral() {
    }

    /** On the probe: sends its Hyper-V inventory to the central, in the background. */
    public void syncData() {
        // Runs on its own thread, so the caller's start-up is not held up by the query or the
        // send.
        Thread syncThread = new Thread(new Runnable() {
            public void run() {
                sendDataToCentral();
            }
        }, "HyperVDataSyncToCentral");
        syncThread.start();
    }

    private void sendDataToCentral() {
        try {
            DataObject hypervDO = getHyperVData();
            // With no rows at all, nothing is sent to the central.
            if (hypervDO.isEmpty()) {
                OpManagerLogger.printLog(1, "HyperVDataSyncToCentral :: no Hyper-V inventory to send");
                return;
            }
            Properties props = new Properties();
            props.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
            props.put("hypervDO", hypervDO);
            com.me.opmanager.extranet.remote.communication.fw.DataObject notification = DataObjectUtil.getDataObject(props);
            notification.setOperationType(0);
            // A failed send is only logged. This class does not send the inventory again.
            if (!NOCServerCommAPI.getInstance().sendData(notification, 559, 2)) {
                OpManagerLogger.printLog(2, "HyperVDataSyncToCentral :: the central server could not be reached");
                return;
            }
            OpManagerLogger.printLog(1, "HyperVDataSyncToCentral :: Hyper-V inventory sent to the central, hosts " + hypervDO.size("HyperVHostProps"));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "HyperVDataSyncToCentral :: cannot send the Hyper-V inventory to the central", e);
        }
    }

    /** The Hyper-V hosts and virtual machines of this server with the rows that hang on them. */
    private DataObject getHyperVData() throws Exception {
        // The query starts from the hosts, so virtual machines whose host is not in
        // HyperVHostProps are not sent.
        SelectQuery sq = new SelectQueryImpl(new Table("HyperVHostProps"));
        sq.addSelectColumn(new Column("HyperVHostProps", "*"));
        sq.addSelectColumn(new Column("HyperVVMProps", "*"));
        // Left joins keep hosts without virtual machines, and rows without child rows.
        sq.addJoin(new Join("HyperVHostProps", "HyperVVMProps", new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
        for (String table : HOST_TABLES) {
            sq.addSelectColumn(new Column(table, "*"));
            if ("HyperVEntityMOMap".equals(table)) {
                sq.addJoin(new Join("HyperVHostProps", table, new String[]{"HOSTID"}, new String[]{"ENTITYID"}, Join.LEFT_JOIN));
            } else {
                sq.addJoin(new Join("HyperVHostProps", table, new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
            }
        }
        for (String table : VM_TABLES) {
            sq.addSelectColumn(new Column(table, "*"));
            sq.addJoin(new Join("HyperVVMProps", table, new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
        }
        return DataAccess.get(sq);
    }

    /**
     * On the central: the inventory a probe sent, to be added once the central's rows of the same
     * hosts are removed; null when the notification holds none.
     */
    public DataObject processDataSyncInCentral(Properties prop) {
        Object data = prop.get("hypervDO");
        if (!(data instanceof DataObject)) {
            OpManagerLogger.printLog(2, "HyperVDataSyncToCentral :: no Hyper-V inventory in the notification of " + prop.get("probeName"));
            return null;
        }
        DataObject hypervDO = (DataObject) data;
        try {
            // Only the hosts and virtual machines in the sent data are replaced. Central rows of
            // hosts the probe no longer reports stay.
            List hostIds = new ArrayList();
            Iterator hosts = hypervDO.getRows("HyperVHostProps");
            while (hosts.hasNext()) {
                hostIds.add(((Row) hosts.next()).get("HOSTID"));
            }
            List vmIds = new ArrayList();
            Iterator vms = hypervDO.getRows("HyperVVMProps");
            while (vms.hasNext()) {
                vmIds.add(((Row) vms.next()).get("VMID"));
            }
            // An empty id list skips the deletes, since an IN over no values would be issued
            // otherwise.
            if (!vmIds.isEmpty()) {
                // Rows that hang on virtual machines and hosts go before the VM and host rows
                // themselves. Virtual machines go before hosts.
                for (String table : VM_TABLES) {
                    DataAccess.delete(new Criteria(new Column(table, "VMID"), vmIds.toArray(), QueryConstants.IN));
                }
                DataAccess.delete(new Criteria(new Column("HyperVVMProps", "VMID"), vmIds.toArray(), QueryConstants.IN));
            }
            if (!hostIds.isEmpty()) {
                for (String table : HOST_TABLES) {
                    String column = "HyperVEntityMOMap".equals(table) ? "ENTITYID" : "HOSTID";
                    DataAccess.delete(new Criteria(new Column(table, column), hostIds.toArray(), QueryConstants.IN));
                }
                DataAccess.delete(new Criteria(new Column("HyperVHostProps", "HOSTID"), hostIds.toArray(), QueryConstants.IN));
            }
            OpManagerLogger.printLog(1, "HyperVDataSyncToCentral :: Hyper-V inventory of " + prop.get("probeName") + " received, hosts " + hostIds.size() + ", virtual machines " + vmIds.size());
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "HyperVDataSyncToCentral :: cannot replace the Hyper-V inventory of " + prop.get("probeName"), e);
        }
        // The data is returned even when a delete failed. The rows are not added here; the caller
        // adds them.
        return hypervDO;
    }
}
