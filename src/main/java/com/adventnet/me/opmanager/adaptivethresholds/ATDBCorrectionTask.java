/*
 * Adaptive threshold cleanup job that stops with a log line on Standard and Lite editions.
 * Otherwise it removes stale entries and only then caches the ATDETAILS row count, so the cached
 * count reflects the cleanup.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

public class ATDBCorrectionTask implements Runnable {


	@Override
	public void run() {
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
			OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] AdaptiveThresholds is not supported for Standard and lite edition. Hence not proceeding to execute cleanup task for AT");
			return;
		}
		AdaptiveThresholdDBUtil.getInstance().removeStaleEntriesIfAny();
		AdaptiveThresholdDBUtil.getInstance().cacheATDetailsRowCount();
	}

}
