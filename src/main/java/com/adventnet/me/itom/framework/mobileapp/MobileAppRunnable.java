/*
 * Writes the cached mobile devices (user id, then device id) to MobileAppDetails. Each run reads
 * the current DataObject, merges every cached device into it through MobileAppUtil, and saves it
 * in one update.
 */
package com.adventnet.me.itom.framework.mobileapp;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The periodic task of MobileAppUtil: writes the cached mobile devices (user id to device id to
 * device) into MobileAppDetails.
 */
public class MobileAppRunnable implements Runnable {

	public static Map<Long, Map<String, MobileAppObject>> mobileAppObjects = new ConcurrentHashMap<Long, Map<String, MobileAppObject>>();

	@Override
	public void run() {
		try {
			// An empty cache skips both the database read and the write.
			if (mobileAppObjects.isEmpty()) {
				return;
			}
			MobileAppUtil util = MobileAppUtil.getInstance();
			DataObject mobileAppDO = util.getMobileAppDetailsDO();
			for (Map<String, MobileAppObject> devices : mobileAppObjects.values()) {
				for (MobileAppObject mobileAppObject : devices.values()) {
					util.addOrUpdateMobileAppDetails(mobileAppDO, mobileAppObject);
				}
			}
			// If anything fails, the catch below logs it and nothing is saved.
			DataAccess.update(mobileAppDO);
			// This counts users, not devices.
			OpManagerLogger.printLog(4, "Mobile app details of " + mobileAppObjects.size() + " users written to the database");
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception while writing the Mobile App details to the database", e);
		}
	}
}
