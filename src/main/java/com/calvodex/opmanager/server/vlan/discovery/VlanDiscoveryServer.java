/*
 * Each switch is handled on its own: an SNMP device is built from its credential, the vendor's
 * retriever reads its VLANs, and each VLAN is added or updated through TopoAPI. Its member
 * ifIndexes are then rewritten in VlanInfoMappingDetails. Names stored for the switch but not
 * reported now are deleted, and their mapping rows are cleared. Background runs share one worker
 * thread, so they run one after another, while synchronous runs use the caller's thread.
 */
package com.calvodex.opmanager.server.vlan.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.util.SnmpDevice;
import com.calvodex.opmanager.server.vlan.VlanObject;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Discovers the VLANs of switches: for each switch, the SNMP credential that answers is found,
 * the vendor's retriever reads the VLANs, and they are stored as VLAN managed objects with their
 * member interfaces. VLANs the switch no longer reports are deleted.
 */
public class VlanDiscoveryServer {

    private static final VlanDiscoveryServer INSTANCE = new VlanDiscoveryServer();

    /**
     * A single daemon thread: queued discoveries run one at a time in submission order, and a
     * pending run does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VlanDiscovery");
        t.setDaemon(true);
        return t;
    });

    public static VlanDiscoveryServer getInstance() {
        return INSTANCE;
    }

    /**
     * @param moList the switches
     * @param async  run in the background, the call returning at once
     */
    public void startVlanDiscovery(List moList, boolean async) {
        // The list is copied so that later changes by the caller do not affect a run that is still
        // queued.
        final List<ManagedObject> switches = new ArrayList<ManagedObject>(moList);
        if (async) {
            executor.submit(() -> discover(switches));
        } else {
            discover(switches);
        }
    }

    private void discover(List<ManagedObject> switches) {
        for (ManagedObject mo : switches) {
            // A failure on one switch is logged, and the loop goes on with the next switch.
            try {
                discoverSwitch(mo);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "VlanDiscoveryServer: Error Occurred while discovering vlans of " + mo.getName(), ex);
            }
        }
    }

    private void discoverSwitch(ManagedObject mo) throws Exception {
        VlanUtil util = VlanUtil.getInstance();
        // A TopoObject is polled at its IP address; any other managed object is polled at its
        // name.
        String address = mo instanceof TopoObject ? ((TopoObject) mo).getIpAddress() : mo.getName();
        DataObject credDO = util.getSnmpCredDO(mo.getMoID());
        // A null or empty credential DataObject skips the SNMP device lookup entirely and ends
        // this switch's discovery.
        SnmpDevice snmpDevice = credDO == null || credDO.isEmpty() ? null : util.getVlanSnmpDevice(address, credDO);
        if (snmpDevice == null) {
            OpManagerLogger.printLog(1, "VlanDiscoveryServer: No SNMP credential answers for " + mo.getName() + ", vlan discovery skipped");
            return;
        }
        String vendor = mo.getProperties().getProperty("vendorName");
        VlanRetriever retriever = util.getVlanRetriever(vendor, new VlanDiscoveryParams(mo.getName(), mo.getMoID(), vendor, snmpDevice));
        // With no retriever for the vendor, the method returns before the stale check, so the
        // stored VLANs are left as they are.
        if (retriever == null) {
            return;
        }
        List<VlanObject> vlans = retriever.retrieveVlans();
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        // Collects the names reported in this run; any stored VLAN whose name is missing from it
        // is counted as stale below.
        Set<String> found = new HashSet<String>();
        for (VlanObject vlan : vlans) {
            found.add(vlan.getName());
            // An existing VLAN is not added again but updated with what the switch now reports.
            if (!topoAPI.addObject(vlan)) {
                topoAPI.updateObject(vlan);
            }
            saveIfIndexes(vlan.getName(), vlan.getIfIndexes());
        }
        List<String> stale = new ArrayList<String>();
        // Each entry is a map whose "name" key holds a VLAN name stored for this switch.
        for (Object next : VlanObjectPersistence.PERSISTENCE.getDeviceVlanInfo(mo.getName(), null)) {
            String name = (String) ((java.util.Map) next).get("name");
            if (!found.contains(name)) {
                stale.add(name);
            }
        }
        if (!stale.isEmpty()) {
            VlanObjectPersistence.PERSISTENCE.deleteObject(stale);
            for (String name : stale) {
                // Saving an empty set runs only the delete, which removes the deleted VLAN's
                // member interfaces.
                saveIfIndexes(name, new HashSet<Integer>());
            }
        }
        OpManagerLogger.printLog(1, "VlanDiscoveryServer: " + vlans.size() + " vlans discovered for " + mo.getName() + ", " + stale.size() + " removed");
    }

    /** Keeps the VLAN's member interfaces (VlanInfoMappingDetails) as the ifIndexes given. */
    private void saveIfIndexes(String vlanName, Set<Integer> ifIndexes) throws Exception {
        // The old rows are deleted before the inserts so that the table holds exactly the given
        // set; for example, {3, 7} leaves two rows for the name.
        PreparedStatement ps = NmsUtil.relapi.getPreparedStatement("DELETE FROM VlanInfoMappingDetails WHERE NAME=?");
        try {
            ps.setString(1, vlanName);
            NmsUtil.relapi.executeUpdate(ps);
        } finally {
            // The statement is closed even when executeUpdate throws.
            ps.close();
        }
        ps = NmsUtil.relapi.getPreparedStatement("INSERT INTO VlanInfoMappingDetails (NAME, IFINDEX) VALUES (?, ?)");
        try {
            for (Integer ifIndex : ifIndexes) {
                ps.setString(1, vlanName);
                ps.setInt(2, ifIndex);
                NmsUtil.relapi.executeUpdate(ps);
            }
        } finally {
            ps.close();
        }
    }
}
