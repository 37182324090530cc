/*
 * Keeps an in-memory cache of monitored devices, filled from the database when the singleton is
 * first built and then kept current by add, remove and update calls. Device objects sit in the
 * shared ITOMCacheUtil under the "DeviceCache" key, keyed by MOID, and a separate name-to-MOID map
 * lets callers find devices by name. Name lookups go through that map first and then the cache, so
 * adds and removes update both. Most interface-level calls act only when NmsUtil.leeEnabled is
 * set. For an HA pair, a change to one side clears or refreshes the partner's cached HA details.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DeviceCacheHandler {

	/**
	 * Created lazily by getInstance; building it also runs the full database load.
	 */
	private static DeviceCacheHandler singleton;
	private ITOMCacheUtil cacheUtil = null;
	/**
	 * Secondary index from device name to MOID, a plain HashMap; putting a name again replaces its
	 * earlier MOID.
	 */
	private Map<String, Long> deviceNameVsMoID = null;

	private DeviceCacheHandler() {
		this.cacheUtil = ITOMCacheUtil.getInstance();
		this.deviceNameVsMoID = new HashMap<String, Long>();
		// The load runs inside the constructor, so the first getInstance call pays the database
		// cost and gets a filled cache; a failed load is only logged, leaving the cache empty or
		// partly filled.
		this.loadDeviceDetails();
	}

	public static DeviceCacheHandler getInstance() {
		// The unlocked check skips locking once the instance exists; the second check inside the
		// lock stops two threads that both passed the first check from each building and loading a
		// cache.
		if (DeviceCacheHandler.singleton == null) {
			synchronized (DeviceCacheHandler.class) {
				singleton = (DeviceCacheHandler.singleton == null) ? new DeviceCacheHandler() : DeviceCacheHandler.singleton;
			}
		}

		return DeviceCacheHandler.singleton;
	}

	private void loadDeviceDetails() {
		ResultSet rs = null;
		try {
			// Each query is run in turn and every row becomes a DeviceCache built from the current
			// ResultSet row, stored by MOID and indexed by name.
			for (String qry : this.getDeviceMOQuery()) {
				rs = NmsUtil.relapi.query(qry);

				while (rs.next()) {
					final DeviceCache device = new DeviceCache(rs);
					this.cacheUtil.put("DeviceCache", device.getMoID(), device);
					this.deviceNameVsMoID.put(device.getName(), device.getMoID());
				}
			}

			ApplnLogManager.APPLNOUT.log("DeviceCache: Device details has been loaded successfully.", 3);
		}
		catch (Exception ex) {
			ApplnLogManager.APPLNERR.fail("DeviceCache: Exception while loading device details from db : ", ex);
		}
		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
		}
	}

	/**
	 * Always returns a list holding exactly one query, whose shape depends on leeEnabled; the HA
	 * left join keeps devices that have no HA row and skips HA rows where primary and secondary
	 * MOID are equal.
	 */
	private List<String> getDeviceMOQuery() {
		final List<String> list = new ArrayList<String>();
		String qry = null;

		if (NmsUtil.leeEnabled) {
			// LEE Enabled Environment.
			qry = "select MOID,mo.NAME,mo.DISPLAYNAME,mo.STATE,oo.CATEGORY,n.DNSNAME,oo.POLLUSINGIPADDRESS,oo.AGENTTYPE,oo.VIRTUALTYPE,topo.IPADDRESS,COMMUNITY,SNMPPORT,"
					+ "VERSION,USERNAME,CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES,ISSNMP, oo.VENDORID,oo.DEBOUNCECOUNT,oo.DEPENDENT,oo.PORTNUMBER,mo.MANAGED,ha.PRIMARYMOID,ha.SECONDARYIP, ha.PRIMARYSTATE,ha.SECONDARYSTATE,ha.MODE,ha.SECONDARYMOID, mo.TYPE from ManagedObject mo inner join TopoObject topo on mo.NAME=topo.NAME inner join Node n on mo.NAME=n.NAME inner join OpManagerObject "
					+ "oo on mo.NAME= oo.NAME left join HAMonitoringDetails ha on (ha.PRIMARYMOID=mo.MOID or ha.SECONDARYMOID=mo.MOID) and ( ha.PRIMARYMOID!=ha.SECONDARYMOID)";
		}
		else {
			// OPM Normal Env.
			final String mspSelectColumns = !NmsUtil.isMSPCentral && !NmsUtil.isOPMCentral ? ""
					: ",RegionalServerInfo.NAME as REGIONID,PROBEID,SITEID ";

			// Both fragments are empty unless isMSPCentral or isOPMCentral is set; when they
			// apply, the inner join on STARTID=PROBEID keeps only devices whose probe has a
			// RegionalServerInfo row.
			final String mspJoinColumns = !NmsUtil.isMSPCentral && !NmsUtil.isOPMCentral ? ""
					: " inner join RegionalServerInfo on RegionalServerInfo.STARTID=mo.PROBEID ";

			qry = "select MOID,oo.CATEGORY,mo.DISPLAYNAME,MO.NAME,MO.STATE,oo.POLLUSINGIPADDRESS,oo.AGENTTYPE,oo.VIRTUALTYPE,topo.IPADDRESS,COMMUNITY,SNMPPORT,"
					+ "VERSION,USERNAME,CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES,ISSNMP,n.DNSNAME "
					+ ", oo.VENDORID,oo.DEBOUNCECOUNT,oo.DEPENDENT,oo.PORTNUMBER,mo.MANAGED "
					+ mspSelectColumns
					+ ",ha.PRIMARYMOID,ha.SECONDARYIP, ha.PRIMARYSTATE,ha.SECONDARYSTATE,ha.MODE,ha.SECONDARYMOID, mo.TYPE from ManagedObject mo inner join TopoObject"
					+ " topo on mo.NAME=topo.NAME inner join Node n on mo.NAME=n.NAME inner join OpManagerObject oo on mo.NAME= oo.NAME" + mspJoinColumns
					+ " left join "
					+ "HAMonitoringDetails ha on (ha.PRIMARYMOID=mo.MOID or ha.SECONDARYMOID=mo.MOID) and ( ha.PRIMARYMOID!=ha.SECONDARYMOID)";
		}

		list.add(qry);
		return list;
	}

	/**
	 * Direct MOID lookup in the shared cache; returns null when the MOID is not cached.
	 */
	public DeviceCache getDevice(final Long moID) {
		final DeviceCache deviceCache = (DeviceCache) this.cacheUtil.get("DeviceCache", moID);

		if (deviceCache == null)
			return null;

		return deviceCache;
	}
	
	/**
	 * Resolves through the name map first, so a device cached by MOID but absent from the map
	 * still returns null here.
	 */
	public DeviceCache getDevice(String deviceName) {
		Long moID = (deviceNameVsMoID.get(deviceName));
		if (moID == null) {
			return null;
		}
		return getDevice(moID);
	}
	
	public Long getDeviceMoID(String deviceName){
		return deviceNameVsMoID.get(deviceName);
	}

	/**
	 * pd.getAgent() is used as the device name; on a hit, the result of loadDetailsAndGetDevice
	 * for this polled data is returned rather than the cached object itself.
	 */
	public DeviceCache getDevice(final PolledData pd) {
		final DeviceCache device = this.getDevice(pd.getAgent());

		if (device == null) {
			OpManagerLogger.INTF_OUT.log("Data Collection failed for interface " + pd.getParentObj() + ". Reason: Device not found in cache - " + pd.getAgent(),
					3);
			return null;
		}

		return device.loadDetailsAndGetDevice(device, pd);
	}

	public DeviceCache addDevice(final OpManagerObject opmObj) {
		return addDevice(opmObj, null);
	}

	public DeviceCache addDevice(final OpManagerObject opmObj, final String regionID) {
		// An existing entry with the same MOID is removed through removeDevice first, which also
		// drops its old name mapping, so a renamed device does not leave its former name pointing
		// at this MOID.
		if (this.cacheUtil.containsKey("DeviceCache", opmObj.getMoID())) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: Device cache already present - " + opmObj.getName(), 3);
			this.removeDevice(opmObj);
		}

		final DeviceCache device = new DeviceCache(opmObj);

		// The region is set only on MSP central; elsewhere a given regionID is ignored, and the
		// one-argument overload always passes null.
		if (NmsUtil.isMSPCentral && regionID != null) {
			device.setRegionID(regionID);
		}

		this.cacheUtil.put("DeviceCache", device.getMoID(), device);
		this.deviceNameVsMoID.put(device.getName(), device.getMoID());

		ApplnLogManager.APPLNOUT.log("DeviceCache: Device has been successfully added to cache - " + opmObj.getName(), 3);

		return device;
	}

	public void removeDevice(final ManagedObject mo) {
		// Removal is by MOID; the name mapping removed later uses the cached object's name, not
		// mo.getName().
		final DeviceCache device = (DeviceCache) this.cacheUtil.removeAndReturn("DeviceCache", mo.getMoID());

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: remove device from cache failed. Device not found in the cache - " + mo.getName(), 3);
			return;
		}
		
		//When the HA secondary device is removed, clear the HA monitoring details and the cached HA details of the primary device
		
		if(device.getHAMode() == 1 && mo.getMoID() == device.getHASecondaryMoID()){
			// Only removal of the secondary triggers this, and only when HA mode is 1; removing
			// the primary leaves the secondary's HA details as they are.
			Long moid = device.getHAPrimaryMoID();
			AvailabilityUtil.getInstance().removeHAMonitoringDetails(moid);
			// The primary may already have been removed from the cache, in which case there are no
			// cached HA details to clear.
			DeviceCache deviceCache = this.getDevice(moid);
			if (deviceCache != null) {
				deviceCache.removeHADetails();
			}
		}
		
		// Cleanup runs after the entry has left the cache, so lookups no longer return the device
		// while it is being cleaned.
		device.doCleanup();
		this.deviceNameVsMoID.remove(device.getName());

		ApplnLogManager.APPLNOUT.log("DeviceCache: Device has been successfully removed from the cache for " + device.getName(), 3);
	}

	/**
	 * Same flow as the ManagedObject overload but starting from the name; if the name maps to a
	 * MOID with no cache entry, it returns after logging and the name mapping is left in place.
	 */
	public void removeDevice(final String moName) {
		final Long moID = this.deviceNameVsMoID.get(moName);

		if (moID == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: remove device from cache failed. Device not found in the cache - " + moName, 3);
			return;
		}

		final DeviceCache device = (DeviceCache) this.cacheUtil.removeAndReturn("DeviceCache", moID);

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: remove device from cache failed. Device not found in the cache - " + moName, 3);
			return;
		}

		//When the HA secondary device is removed, clear the HA monitoring details and the cached HA details of the primary device
		if (device.getHAMode() == 1 && moID.equals(device.getHASecondaryMoID())) {
			// Unlike the other overload, the MOIDs are compared with equals, so this compares
			// values.
			Long moid = device.getHAPrimaryMoID();
			AvailabilityUtil.getInstance().removeHAMonitoringDetails(moid);
			DeviceCache deviceCache = this.getDevice(moid);
			if (deviceCache != null) {
				deviceCache.removeHADetails();
			}
		}
		
		device.doCleanup();
		this.deviceNameVsMoID.remove(device.getName());

		ApplnLogManager.APPLNOUT.log("DeviceCache: Device has been successfully removed from the cache for " + device.getName(), 3);
	}

	public void updateDeviceDetails(final OpManagerObject mo, final Vector<String> keysModified) {
		// The device is found by MOID; which modified keys matter is decided inside
		// DeviceCache.updateDetails.
		final DeviceCache device = this.getDevice(Long.valueOf(mo.getMoID()));

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update device details failed. Device cache not found for " + mo.getName(), 3);
			return;
		}

		device.updateDetails(mo, keysModified);
	}

	/**
	 * The partner's HA details are cleared before this device's details change, then set again
	 * from the new values. The partner is found from the current pairing, so the old and new
	 * partners can differ. A partner that is not cached is skipped.
	 */
	public void updateHADeviceDetails(final String deviceName, final DataObject dataObj) {
		final DeviceCache device = this.getDevice(deviceName);

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update HA Device details failed for the Device. Reason: Device cache not found for " + deviceName, 3);
			return;
		}
		if (device.getHAMode() == 1) {
			// The partner is the secondary when this device is the primary, otherwise the primary;
			// e.g. primary 10 and secondary 20 give partner 20 for device 10 and partner 10 for
			// device 20.
			Long moid = device.getHAPrimaryMoID();
			if (device.getMoID().equals(device.getHAPrimaryMoID())) {
				moid = device.getHASecondaryMoID();
			}
			final DeviceCache deviceCache = this.getDevice(moid);
			if (deviceCache != null) {
				deviceCache.removeHADetails();
			}
		}
		// The same DataObject is later applied to the new partner, so both sides end up with the
		// same HA details.
		device.updateHADetails(dataObj);

		// HA mode is checked again because the partner is now taken from the updated values.
		if (device.getHAMode() == 1) {
			Long moid = device.getHAPrimaryMoID();
			if (device.getMoID().equals(device.getHAPrimaryMoID())) {
				moid = device.getHASecondaryMoID();
			}
			final DeviceCache deviceCache = this.getDevice(moid);
			if (deviceCache != null) {
				deviceCache.updateHADetails(dataObj);
			}
		}
		ApplnLogManager.APPLNOUT.log("DeviceCache: Successfully updated ha device details for the ha device - " + deviceName, 4);
	}

	public void addInterface(final SnmpInterface snmpIntf) {
		// The interface's parent node name is used to find the owning device.
		if (!NmsUtil.leeEnabled) {
			// Return for normal environment.
			return;
		}

		final DeviceCache device = this.getDevice(snmpIntf.getParentNode());

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: add interface failed for " + snmpIntf.getName() + ". Reason: Device cache not found for "
					+ snmpIntf.getParentNode(), 3);
			return;
		}

		device.addInterface(snmpIntf);
	}

	public void addBulkInterface(final OpManagerObject opmObj, final List<SnmpInterface> interfaces) {
		if (!NmsUtil.leeEnabled) {
			// Return for normal environment.
			return;
		}

		// Each interface is looked up and logged on its own through addInterface, so one missing
		// parent device does not stop the rest.
		for (final SnmpInterface intf : interfaces) {
			this.addInterface(intf);
		}
	}

	public void removeInterface(final SnmpInterface snmpIntf) {
		if (!NmsUtil.leeEnabled) {
			// Return for normal environment.
			return;
		}

		// The device is found through the name map and then by MOID; the interface is removed from
		// it by the interface's MOID.
		final Long devMoID = this.deviceNameVsMoID.get(snmpIntf.getParentNode());

		if (devMoID == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: remove interface from cache failed for " + snmpIntf.getName()
					+ ". Reason: Device cache not found for " + snmpIntf.getParentNode(), 3);
			return;
		}

		final DeviceCache device = this.getDevice(devMoID);
		device.removeInterface(snmpIntf.getMoID());
	}

	public void updateInterfaceDetails(final SnmpInterface snmpIntf, final Vector<String> keysModified) {
		if (!NmsUtil.leeEnabled) {
			// Return for normal environment.
			return;
		}

		// Looked up by parent node name; the choice of fields to update is left to
		// DeviceCache.updateInterfaceDetails.
		final DeviceCache device = this.getDevice(snmpIntf.getParentNode());

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface details failed for " + snmpIntf.getName()
					+ ". Reason: Device cache not found for " + snmpIntf.getParentNode(), 3);
			return;
		}

		device.updateInterfaceDetails(snmpIntf, keysModified);
	}

	public void updateIntfThresholdDetails(final String deviceName, final Long moID, final DataObject intfThDO) {
		if (!NmsUtil.leeEnabled) {
			// Return for normal environment.
			return;
		}

		// Two-step lookup, device by name and then interface by MOID within it; each miss is
		// logged separately and stops the update.
		final DeviceCache device = this.getDevice(deviceName);

		if (device == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface threshold details failed for the interface moid " + moID
					+ ". Reason: Device cache not found for " + deviceName, 3);
			return;
		}

		final InterfaceCache intf = device.getInterface(moID);

		if (intf == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: update interface threshold details failed for the interface moid " + moID
					+ ". Reason: Interface cache not found - " + deviceName, 3);
			return;
		}

		intf.updateThresholdDetails(intfThDO);
	}

	public List<DeviceCache> getAllDevices() {
		// A new list is filled from the cache's map, so adding to or removing from it leaves the
		// cache unchanged; its order follows the map's iteration order.
		final List<DeviceCache> devices = new ArrayList<DeviceCache>();

		final Map<Long, DeviceCache> data = this.cacheUtil.getAll("DeviceCache");

		for (final Map.Entry<Long, DeviceCache> entry : data.entrySet()) {
			devices.add(entry.getValue());
		}

		return devices;
	}

	/**
	 * Unlike the other interface methods here, this one runs whether or not leeEnabled is set.
	 */
	public void clearLastValueForInterface(final String deviceName, final Long intfMoID) {
		final Long devMoID = this.deviceNameVsMoID.get(deviceName);

		if (devMoID == null) {
			ApplnLogManager.APPLNOUT.log("DeviceCache: clearing the last collected value failed for " + intfMoID + ". Reason: Device cache not found for "
					+ deviceName, 3);
			return;
		}

		final DeviceCache device = this.getDevice(devMoID);
		device.clearLastValueForInterface(intfMoID);
	}
}
