package com.me.opmanager.itomee;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Whether the shared folder that holds this server's state (in a failover setup with a shared
 * folder) cannot be written: the data that goes through it is then held back.
 */
public class SharedFolderConnectionChecker {

	/** True when a shared folder is in use and cannot be read and written now. */
	public static boolean isNetworkShareDisconnected() {
		try {
			ITOMFosUtil fosUtil = ITOMFosUtil.getInstance();
			// Without failover on a shared folder there is nothing to hold back, so the result is
			// false.
			if (!fosUtil.isMickeyFosEnabled() || fosUtil.getSharedFolder() == null) {
				return false;
			}
			return !fosUtil.checkFolderWriteAccess(fosUtil.getSharedFolder());
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "SharedFolderConnectionChecker : unable to check the shared folder", e);
			// A failed check counts as connected, so data is not held back because of an error.
			return false;
		}
	}
}
