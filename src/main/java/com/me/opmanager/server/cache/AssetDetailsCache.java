package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The RAM and hard disk sizes last collected for each device: {RAM, disk} by device name. */
public class AssetDetailsCache {

	private static AssetDetailsCache instance = null;

	/**
	 * Each array holds the RAM size at index 0 and the hard disk size at index 1.
	 */
	private final Map<String, Long[]> assets = new ConcurrentHashMap<String, Long[]>();

	private AssetDetailsCache() {
	}

	public static synchronized AssetDetailsCache getInstance() {
		if (instance == null) {
			instance = new AssetDetailsCache();
		}
		return instance;
	}

	/** The {RAM, disk} sizes of the device; null when none were collected. */
	public Long[] get(String deviceName) {
		return deviceName == null ? null : assets.get(deviceName);
	}

	public void put(String deviceName, Long[] ramAndHardDiskSize) {
		// Null names and null arrays are ignored, since ConcurrentHashMap accepts no nulls.
		if (deviceName != null && ramAndHardDiskSize != null) {
			assets.put(deviceName, ramAndHardDiskSize);
		}
	}

	public void remove(String deviceName) {
		if (deviceName != null) {
			assets.remove(deviceName);
		}
	}

	/** Takes a changed RAM or hard disk size of a device that has cached sizes. */
	public void update(OpManagerObject device, List<String> keysModified) {
		Long[] sizes = assets.get(device.getName());
		if (sizes == null) {
			// Only put adds a device. A device without cached sizes is not added here.
			return;
		}
		// A copy is changed and then put back, so a reader holding the old array never sees it
		// half updated.
		Long[] updated = sizes.clone();
		for (String key : keysModified) {
			if ("ramSize".equalsIgnoreCase(key)) {
				updated[0] = (long) device.getRamSize();
			} else if ("hardDiskSize".equalsIgnoreCase(key)) {
				updated[1] = (long) device.getHardDiskSize();
			}
		}
		assets.put(device.getName(), updated);
	}
}
