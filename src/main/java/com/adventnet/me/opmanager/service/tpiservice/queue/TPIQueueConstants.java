/*
 * Holds the startup settings for the integration task queues: a capacity for each queue and a
 * dispatcher thread count, each of which a positive numeric parameter can override. It also holds
 * the fixed map from each integration to the string key that its queue is stored under. All values
 * are set once by the static initializer when the class loads.
 */
package com.adventnet.me.opmanager.service.tpiservice.queue;

import com.adventnet.me.opmanager.service.tpiservice.constants.Integration;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Map;

public class TPIQueueConstants {

	/**
	 * Central installations get 3000 slots and others get 2000. The static block replaces this
	 * only with a parsed value above zero.
	 */
	public static int queueSize = NmsUtil.isCentral ? 3000 : 2000; //default queue capacity for TPI Queue, Could be changed via TPI_QUEUE_SIZE parameter

	public static int threadPoolSize = 1;	//default number of Dispatcher Threads, Could be changed via TPI_THREAD_POOL_SIZE parameter

	public static int queueDispatcherCount = 1;

	public static final String TPI_QUEUE_TABLE = "TPIQueue";

	public static Map<Integration,String> integrationVsQID = null;

	static {
		// A value of zero or below keeps the default. A non-numeric value makes Integer.parseInt
		// throw, which fails class initialization.
		if(NmsUtil.getParameter("TPI_QUEUE_SIZE") != null && Integer.parseInt(NmsUtil.getParameter("TPI_QUEUE_SIZE")) > 0) {
			queueSize = Integer.parseInt(NmsUtil.getParameter("TPI_QUEUE_SIZE"));
		}
		if(NmsUtil.getParameter("TPI_THREAD_POOL_SIZE") != null && Integer.parseInt(NmsUtil.getParameter("TPI_THREAD_POOL_SIZE")) > 0) {
			threadPoolSize = Integer.parseInt(NmsUtil.getParameter("TPI_THREAD_POOL_SIZE"));
		}
		// These keys name the live queues, the backup queues and the stored backups. An
		// integration missing from this map looks up as null.
		integrationVsQID = new HashMap<>();
		integrationVsQID.put(Integration.Slack,"SLACK_QUEUE");
		integrationVsQID.put(Integration.SDPCloud,"SDP_OD_QUEUE");
		integrationVsQID.put(Integration.ServiceNowEvent,"SNOW_EVENT_QUEUE");
		integrationVsQID.put(Integration.ServiceNow,"SNOW_QUEUE");
		integrationVsQID.put(Integration.Jira,"JIRA_QUEUE");
		integrationVsQID.put(Integration.SDP_MSP,"SDP_MSP_QUEUE");
		integrationVsQID.put(Integration.SDP,"SDP_QUEUE");
		integrationVsQID.put(Integration.Webhook,"WEBHOOK_QUEUE");
		integrationVsQID.put(Integration.MSTeams,"TEAMS_QUEUE");

		
	}
}
