/*
 * Keeps the names of paths whose poll is still running and schedules a NetworkPathPoller for a
 * path only when it has none pending. A repeat request is written to the data collection audit as
 * a failure instead of being scheduled. removePoll must run once a poll finishes, or later polls
 * for that path keep being refused.
 */
package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.util.concurrent.ConcurrentHashMap;

public class NetworkPathPollCache {
	
	/**
	 * Each key maps to itself, the polled data's parent object name.
	 */
	private ConcurrentHashMap<String, String> pathsToPoll = new ConcurrentHashMap<String, String>();
	private NetworkPathPollScheduler pollScheduler ;
	private static NetworkPathPollCache pollCache;

	/**
	 * Builds the cache and fetches the scheduler, turning BadInitializeException into a
	 * RuntimeException.
	 */
	public static synchronized NetworkPathPollCache getInstance(){

		if(pollCache == null){
			pollCache = new NetworkPathPollCache();
			try {
				pollCache.pollScheduler = NetworkPathPollScheduler.getInstance();
			} catch (BadInitializeException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return pollCache;
	}

	private NetworkPathPollCache(){}


	public synchronized void addPoll(PolledData pd){
		// ConcurrentHashMap.contains tests values, which here equal the keys, so this acts as a
		// key check; the synchronized method keeps the check and the put together.
		if(pathsToPoll.contains(pd.getParentObj())){
			logDataCollectionFailure(pd, "Data Collection Still pending");
			return;
		}
		pathsToPoll.put(pd.getParentObj(), pd.getParentObj());
		NetworkPathPoller poller = new NetworkPathPoller(pd);
		pollScheduler.scheduleNow(poller);
		OpManagerLogger.printLog(1, "NetworkPathPollCache.addPoll: Poll Scheduled: " + pd.getParentObj());
	}

	public void removePoll(PolledData pd){
		pathsToPoll.remove(pd.getParentObj());
	}

	/**
	 * Records the message against the polled data in the data collection audit as a failed
	 * collection.
	 */
	private void logDataCollectionFailure(PolledData pd, String message)
	{
		CollectedInfo cinfo = new CollectedInfo();
		cinfo.addPolledData(pd);
		cinfo.setErrorMessage(pd, message);
		DataCollectionAudit.getInstance().logFailure(cinfo);
		OpManagerLogger.printLog(4, "NetworkPathPollCache.logDataCollectionFailure: Message: " + message + ", for Poll Key: "+ pd.getKey());
	}
}
