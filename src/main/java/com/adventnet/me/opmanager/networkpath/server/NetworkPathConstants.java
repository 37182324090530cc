/*
 * Shared limits and identifiers for network path monitoring: a cap of ten monitors that also sizes
 * the scheduler, packet counts for TCP tracing, a time interval, and the strings used as the
 * managed-object type, alarm category, table names and polled-data instance keys.
 */
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    public static final int MAX_NP_MONITOR_COUNT = 10;
    /**
     * Defined from the monitor cap, so raising MAX_NP_MONITOR_COUNT raises the scheduler's task
     * limit with it.
     */
    public static final int SCHEDULER_MAX_TASKS = MAX_NP_MONITOR_COUNT; 

    public static final int TRACETCP_DEST_PACKET_COUNT = 1;     //1 packet to destination 
    public static final int TRACETCP_HOP_PACKET_COUNT = 3;      //3 packets per hop

    public static final int TIME_INTERVAL = 5;

    public static final String MO_TYPE = "NetworkPath";
    public static final String ALARM_CATEGORY = "NetworkPath";
    public static final String NETWORKPATH = "NETWORKPATH";
    public static final String MO_NAME = "networkpath";
    public static final String NETWORKPATHHOPDETAILS = "NetworkPathHopDetails";
    public static final String NETWORKPATHLINKDETAILS = "NetworkPathLinkDetails";
    public static final String PD_NAME = "NetworkPath";
    public static final String LATENCY_INSTANCE = "NETWORK_PATH_LATENCY";
    public static final String PACKETLOSS_INSTANCE = "NETWORK_PATH_PACKETLOSS";

}
