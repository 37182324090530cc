package com.adventnet.me.itom.framework;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks, per user, when the menu tabs that depend on the user's role, permissions and modules
 * changed, so that tabs built before that time are built again.
 */
public class MenuTabsUtil {

	private static MenuTabsUtil instance = null;

	/**
	 * Maps a user id to the millisecond time its tabs last changed. Only the latest time per user
	 * is kept. It is concurrent so that request threads need no lock.
	 */
	private final Map<Long, Long> userUpdatedTime = new ConcurrentHashMap<Long, Long>();

	private MenuTabsUtil() {
	}

	public static synchronized MenuTabsUtil getInstance() {
		if (instance == null) {
			instance = new MenuTabsUtil();
		}
		return instance;
	}

	/** Marks the menu tabs of these users as changed now. */
	public void userUpdated(Long... userIds) {
		if (userIds == null) {
			return;
		}
		// Every user in one call gets the same time.
		long now = System.currentTimeMillis();
		for (Long userId : userIds) {
			if (userId != null) {
				userUpdatedTime.put(userId, now);
				OpManagerLogger.printLog(4, "MenuTabsUtil : menu tabs of the user " + userId + " marked as changed");
			}
		}
	}
}
