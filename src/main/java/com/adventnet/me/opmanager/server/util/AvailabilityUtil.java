package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * High availability pairs: a device (the primary) and its secondary, kept in HAMonitoringDetails
 * (PRIMARYMOID, SECONDARYMOID, SECONDARYIP, PRIMARYSTATE, SECONDARYSTATE, MODE) and in the device
 * cache. Mode 1 is active/active, both members managed devices; mode 2 is active/passive, the
 * secondary only an address. States are 1 (up) and 2 (down).
 */
public class AvailabilityUtil {

    private static AvailabilityUtil instance = null;

    /**
     * Created lazily under the class lock, so every caller shares one instance.
     */
    public static synchronized AvailabilityUtil getInstance() {
        if (instance == null) {
            instance = new AvailabilityUtil();
        }
        return instance;
    }

    /**
     * The pair rows of one primary; PRIMARYMOID keys a pair.
     */
    private DataObject pairDO(Long primaryMoID) throws Exception {
        return DataAccess.get("HAMonitoringDetails", new Criteria(new Column("HAMonitoringDetails", "PRIMARYMOID"), primaryMoID, QueryConstants.EQUAL));
    }

    /** Writes the pair of a primary and brings the device cache in step. */
    private void savePair(Long primaryMoID, String primaryName, Long secondaryMoID, String secondaryIP, int primaryState, int secondaryState, int mode) {
        // Update first and insert only when no row changed, so saving a primary again keeps one
        // row for it.
        int updated = OpManagerDBUtil.updateRows("update HAMonitoringDetails set SECONDARYMOID=?, SECONDARYIP=?, PRIMARYSTATE=?, SECONDARYSTATE=?, MODE=? where PRIMARYMOID=?",
                secondaryMoID, secondaryIP, primaryState, secondaryState, mode, primaryMoID);
        if (updated == 0) {
            OpManagerDBUtil.updateRows("insert into HAMonitoringDetails (PRIMARYMOID, SECONDARYMOID, SECONDARYIP, PRIMARYSTATE, SECONDARYSTATE, MODE) values (?,?,?,?,?,?)",
                    primaryMoID, secondaryMoID, secondaryIP, primaryState, secondaryState, mode);
        }
        // The cache is rebuilt from the rows just written, so it holds what the table holds.
        refreshCache(primaryMoID, primaryName);
    }

    private void refreshCache(Long primaryMoID, String primaryName) {
        try {
            // A failure is only logged; the table write stands even when the cache could not
            // follow.
            DeviceCacheHandler.getInstance().updateHADeviceDetails(primaryName, pairDO(primaryMoID));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "AvailabilityUtil :: Unable to update the cache of " + primaryName, e);
        }
    }

    /**
     * Only 2 counts as down. A missing device, a null state or any other value gives 1 (up); for
     * example a state of 5 gives 1.
     */
    private int state(DeviceCache device) {
        Integer state = device == null ? null : device.getState();
        return state != null && state == 2 ? 2 : 1;
    }

    // ---------------------------------------------------------------- configuring

    public void configureActiveActive(Long primaryMoID, String primaryName, Long secondaryMoID, String secondaryName) {
        // The secondary's IP comes from the cache and is null when the secondary is not cached.
        DeviceCache secondary = DeviceCacheHandler.getInstance().getDevice(secondaryMoID);
        DeviceCache primary = DeviceCacheHandler.getInstance().getDevice(primaryMoID);
        savePair(primaryMoID, primaryName, secondaryMoID, secondary == null ? null : secondary.getIpAddress(), state(primary), state(secondary), 1);
        OpManagerLogger.printLog(1, "AvailabilityUtil :: " + secondaryName + " is the active secondary of " + primaryName);
    }

    public void configureActivePassive(String primaryName, String secondaryIP) {
        DeviceCache primary = DeviceCacheHandler.getInstance().getDevice(primaryName);
        if (primary == null) {
            OpManagerLogger.printLog(2, "AvailabilityUtil :: No device " + primaryName);
            return;
        }
        // A passive secondary has no managed device: SECONDARYMOID is 0, and its state starts as 1
        // (up).
        savePair(primary.getMoID(), primaryName, 0L, secondaryIP, state(primary), 1, 2);
        OpManagerLogger.printLog(1, "AvailabilityUtil :: " + secondaryIP + " is the passive secondary of " + primaryName);
    }

    /** Keeps the states of a pair as the last poll found them. */
    public void updateHAMonitoringDetails(long primaryMoID, String primaryName, Long secondaryMoID, String secondaryIP, int primaryState, int secondaryState, int mode, boolean isDBQEnabled, boolean isNewPair) {
        // A null secondary is stored as 0, as for a passive pair.
        savePair(primaryMoID, primaryName, secondaryMoID == null ? 0L : secondaryMoID, secondaryIP, primaryState, secondaryState, mode);
    }

    public void updateHAMonitoringDetails(long primaryMoID, String primaryName, Long secondaryMoID, String secondaryIP, int primaryState, int secondaryState, int mode, boolean isDBQEnabled, boolean isNewPair, boolean fromDataCollection) {
        updateHAMonitoringDetails(primaryMoID, primaryName, secondaryMoID, secondaryIP, primaryState, secondaryState, mode, isDBQEnabled, isNewPair);
    }

    /** A wireless controller pair whose primary went down (2) or came back (1): the standby's role follows. */
    public void handleHAStateChangeForWLC(DeviceCache primary, int primaryState) {
        // A secondary state of 0 (never set) is written as 1 (up).
        int secondaryState = primary.getSecondaryState() == 0 ? 1 : primary.getSecondaryState();
        // Everything but the primary's state is written back as the cache holds it.
        savePair(primary.getMoID(), primary.getName(), primary.getHASecondaryMoID(), primary.getSecondaryIP(), primaryState, secondaryState, primary.getHAMode());
        OpManagerLogger.printLog(1, "AvailabilityUtil :: Wireless controller " + primary.getName() + (primaryState == 2 ? " is down, its standby takes over" : " is up again"));
    }

    /** Removes the pair of a primary; false when it could not be removed. */
    public boolean removeHAConfig(DeviceCache primary) {
        // A null primary gives false before any delete. Only a negative count is a failure;
        // deleting no row (no pair) still counts as removed and refreshes the cache.
        if (primary == null || OpManagerDBUtil.updateRows("delete from HAMonitoringDetails where PRIMARYMOID=?", primary.getMoID()) < 0) {
            return false;
        }
        refreshCache(primary.getMoID(), primary.getName());
        return true;
    }

    public void removeHAMonitoringDetails(Long primaryMoID) {
        // Unlike removeHAConfig, this leaves the device cache as it is.
        OpManagerDBUtil.updateRows("delete from HAMonitoringDetails where PRIMARYMOID=?", primaryMoID);
    }

    // ---------------------------------------------------------------- reading

    /** Whether the address is the secondary of a pair already. */
    public boolean isPairExist(String secondaryIP) {
        return OpManagerDBUtil.selectValue("select PRIMARYMOID from HAMonitoringDetails where SECONDARYIP=?", secondaryIP) != null;
    }

    /** The primary of the pair whose secondary has the address, null when it is in no pair. */
    public DeviceCache getHAPairedDevice(String ipAddress) {
        Object moID = OpManagerDBUtil.selectValue("select PRIMARYMOID from HAMonitoringDetails where SECONDARYIP=?", ipAddress);
        // The id is read as a Number because its boxed type depends on the column.
        return moID == null ? null : DeviceCacheHandler.getInstance().getDevice(((Number) moID).longValue());
    }

    /** The pair of a primary (mode, states, secondary), null when the device is no primary. */
    public Properties getHAPairDetails(String deviceName) {
        DeviceCache device = DeviceCacheHandler.getInstance().getDevice(deviceName);
        // Only the member whose own MOID is the pair's primary gets details; a secondary that is
        // also marked as a pair gets null.
        if (device == null || !device.getIsHAPair() || !device.getMoID().equals(device.getHAPrimaryMoID())) {
            return null;
        }
        Properties p = new Properties();
        p.setProperty("mode", String.valueOf(device.getHAMode()));
        p.setProperty("primaryState", String.valueOf(device.getPrimaryState()));
        p.setProperty("secondaryState", String.valueOf(device.getSecondaryState()));
        if (device.getSecondaryIP() != null) {
            p.setProperty("secondaryIP", device.getSecondaryIP());
        }
        // A secondary MOID of null or 0 marks a passive pair with no device to look up.
        DeviceCache secondary = device.getHASecondaryMoID() == null || device.getHASecondaryMoID() == 0 ? null : DeviceCacheHandler.getInstance().getDevice(device.getHASecondaryMoID());
        if (secondary != null) {
            p.setProperty("secondaryMoID", String.valueOf(secondary.getMoID()));
            p.setProperty("secondaryName", secondary.getName());
            p.setProperty("secondaryDisplayName", secondary.getDisplayName());
        }
        return p;
    }

    /** Whether a pair may be set up for the device: it is no secondary of another pair. */
    public boolean showHAConfigOption(OpManagerObject obj) {
        // Only the secondary column is checked, so a device that is already a primary still gets
        // true.
        return OpManagerDBUtil.selectValue("select PRIMARYMOID from HAMonitoringDetails where SECONDARYMOID=?", obj.getMoID()) == null;
    }

    /** The devices that may become the secondary of the device: of its type, in no pair. */
    public List<Properties> listSecondaryDevices(OpManagerObject obj) {
        List<Properties> devices = new ArrayList<Properties>();
        // Excludes the device itself and every device in any pair, as primary or as secondary;
        // sorted by display name.
        for (Object[] row : OpManagerDBUtil.selectRows("select ManagedObject.MOID, ManagedObject.NAME, ManagedObject.DISPLAYNAME, TopoObject.IPADDRESS from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=ManagedObject.NAME where ManagedObject.TYPE=? and ManagedObject.MOID<>? and ManagedObject.MOID not in (select PRIMARYMOID from HAMonitoringDetails) and ManagedObject.MOID not in (select SECONDARYMOID from HAMonitoringDetails) order by ManagedObject.DISPLAYNAME",
                obj.getType(), obj.getMoID())) {
            Properties p = new Properties();
            p.setProperty("moID", String.valueOf(row[0]));
            p.setProperty("name", String.valueOf(row[1]));
            p.setProperty("displayName", String.valueOf(row[2]));
            // A null column becomes the text "null".
            p.setProperty("ipAddress", String.valueOf(row[3]));
            devices.add(p);
        }
        return devices;
    }
}
