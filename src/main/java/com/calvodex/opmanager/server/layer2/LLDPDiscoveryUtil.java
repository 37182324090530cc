package com.calvodex.opmanager.server.layer2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The layer 2 mapping of the MiMOMax radio network, whose tiers are found over LLDP: the base
 * radio units (BRU-P) are added devices, their remote radio units (RRU-T, tier 2) appear in the
 * BRU-Ps' LLDP neighbour caches. A tier 2 unit is linked to the BRU-P that sees it.
 */
public class LLDPDiscoveryUtil {

    private final int lldpDelay;
    private final boolean isUpdate;
    private final long mapId;

    /** For deleting a device's entries, outside a map's discovery. */
    public LLDPDiscoveryUtil() {
        // A delay of 0 makes delay() return at once.
        this(0, false, -1L);
    }

    /**
     * @param lldpDelay seconds to wait after an update run, for the radios to refresh their
     *                  LLDP tables
     */
    public LLDPDiscoveryUtil(int lldpDelay, boolean isUpdate, long mapId) {
        this.lldpDelay = lldpDelay;
        this.isUpdate = isUpdate;
        this.mapId = mapId;
    }

    /** The addresses of devices that are monitored; the others are left out. */
    public Set removeNonAddedDevices(Set devices) {
        // Keeps the input order. A null set gives an empty result.
        Set<String> added = new LinkedHashSet<String>();
        if (devices == null) {
            return added;
        }
        OpManagerUtil opmUtil = OpManagerUtil.getInstance();
        for (Object next : devices) {
            // Elements are compared as text, so a null element becomes "null".
            String address = String.valueOf(next);
            if (opmUtil.isDeviceExist(address, address)) {
                added.add(address);
            }
        }
        return added;
    }

    /**
     * The BRU-P devices whose LLDP neighbours in this map include the tier 2 unit, each with the
     * addresses it reports for its neighbours.
     */
    public Map<ManagedObject, Set<String>> getBRUPMO(String rrutDevice) {
        Map<ManagedObject, Set<String>> brups = new HashMap<ManagedObject, Set<String>>();
        try {
            Criteria crit = new Criteria(new Column("LLDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("LLDPCACHE", "ENDNODEADDRESS"), rrutDevice, QueryConstants.EQUAL));
            DataObject seen = DataAccess.get("LLDPCACHE", crit);
            // A set, so a BRU-P that lists the unit in several rows is looked up once.
            Set<String> seers = new HashSet<String>();
            Iterator<Row> it = seen.getRows("LLDPCACHE");
            while (it.hasNext()) {
                seers.add((String) it.next().get("DEVICEADDRESS"));
            }
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            OpManagerUtil opmUtil = OpManagerUtil.getInstance();
            for (String brupAddress : seers) {
                String moName = opmUtil.getDeviceMOName(brupAddress);
                ManagedObject mo = moName != null ? topoAPI.getByName(moName) : null;
                // Only devices that have a managed object of the BRU-P type are taken; other
                // devices that see the unit are skipped.
                if (mo == null || !Layer2Constants.BRUPTYPE.equals(mo.getType())) {
                    continue;
                }
                // This reads every neighbour the BRU-P reports in this map, not only the tier 2
                // unit.
                Set<String> neighbours = new LinkedHashSet<String>();
                Criteria own = new Criteria(new Column("LLDPCACHE", "MAPID"), mapId, QueryConstants.EQUAL)
                        .and(new Criteria(new Column("LLDPCACHE", "DEVICEADDRESS"), brupAddress, QueryConstants.EQUAL));
                Iterator<Row> n = DataAccess.get("LLDPCACHE", own).getRows("LLDPCACHE");
                while (n.hasNext()) {
                    neighbours.add((String) n.next().get("ENDNODEADDRESS"));
                }
                brups.put(mo, neighbours);
            }
        } catch (Exception ex) {
            // On any failure the BRU-Ps found so far are returned, which may be none.
            OpManagerLogger.printErr(1, "LLDPDiscoveryUtil :: Error while finding the BRU-P of " + rrutDevice, ex);
        }
        return brups;
    }

    /**
     * Links the tier 2 unit to the BRU-P in the map, and records the BRU-P's neighbours in the
     * LLDP device cache.
     */
    public void updateLLDPMap(ManagedObject brupMO, String rrutDevice, String brupDevice, Set<String> addressList) {
        try {
            Criteria link = new Criteria(new Column("LAYER2MAPPING", "MAPID"), mapId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("LAYER2MAPPING", "FROMNODEADDRESS"), brupDevice, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("LAYER2MAPPING", "ENDNODEADDRESS"), rrutDevice, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get("LAYER2MAPPING", link);
            // The link is added only when missing, so repeated runs do not duplicate it.
            if (dObj.isEmpty()) {
                Row row = new Row("LAYER2MAPPING");
                row.set("MAPID", mapId);
                row.set("FROMNODEADDRESS", brupDevice);
                row.set("ENDNODEADDRESS", rrutDevice);
                row.set("DISCOVERTYPE", String.valueOf(Layer2Constants.LLDP));
                dObj.addRow(row);
                DataAccess.add(dObj);
            }
            // The BRU-P's cache entries in this map are replaced by addressList, so neighbours no
            // longer reported disappear. An empty list only removes them.
            DataAccess.delete(new Criteria(new Column(Layer2Constants.LLDPDEVICECACHE, "MAPID"), mapId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column(Layer2Constants.LLDPDEVICECACHE, "DEVICEADDRESS"), brupDevice, QueryConstants.EQUAL)));
            DataObject cache = new WritableDataObject();
            // addressList must not be null. By this point the old entries are already deleted and
            // the link may already be added.
            for (String address : addressList) {
                Row row = new Row(Layer2Constants.LLDPDEVICECACHE);
                row.set("MAPID", mapId);
                row.set("DEVICEADDRESS", brupDevice);
                row.set("ENDNODEADDRESS", address);
                cache.addRow(row);
            }
            // An empty data object is not written.
            if (!cache.isEmpty()) {
                DataAccess.add(cache);
            }
            OpManagerLogger.printLog(1, "LLDPDiscoveryUtil :: " + rrutDevice + " linked to " + brupMO.getName() + (isUpdate ? " (update)" : ""));
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "LLDPDiscoveryUtil :: Error while linking " + rrutDevice + " to " + brupDevice, ex);
        }
    }

    /** Removes the LLDP entries and map links of a deleted device. */
    public void deleteDeviceEntries(ManagedObject mo) {
        // A TopoObject is matched by its IP address, any other managed object by its name.
        String address = mo instanceof TopoObject ? ((TopoObject) mo).getIpAddress() : mo.getName();
        try {
            // There is no MAPID criterion, so the device's entries go from every map. Both columns
            // are cleared, so the device disappears both as source and as neighbour.
            for (String[] tc : new String[][] {{"LLDPCACHE", "DEVICEADDRESS"}, {"LLDPCACHE", "ENDNODEADDRESS"},
                    {Layer2Constants.LLDPDEVICECACHE, "DEVICEADDRESS"}, {Layer2Constants.LLDPDEVICECACHE, "ENDNODEADDRESS"},
                    {"LAYER2MAPPING", "FROMNODEADDRESS"}, {"LAYER2MAPPING", "ENDNODEADDRESS"}}) {
                // If one delete fails, the remaining deletes are not run.
                DataAccess.delete(new Criteria(new Column(tc[0], tc[1]), address, QueryConstants.EQUAL));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "LLDPDiscoveryUtil :: Error while deleting the LLDP entries of " + address, ex);
        }
    }

    /** Waits the LLDP delay, so the next update run sees refreshed tables. */
    public void delay() {
        if (lldpDelay <= 0) {
            return;
        }
        try {
            // Multiplying by 1000L makes the product a long, so large delays do not overflow int.
            Thread.sleep(lldpDelay * 1000L);
        } catch (InterruptedException ex) {
            // The delay ends early and the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
