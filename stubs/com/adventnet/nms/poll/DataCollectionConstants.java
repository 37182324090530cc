/* Stand-in for the host framework's DataCollectionConstants: limits of one SNMP data collection
   request (OIDs per request, timeout in seconds). */
package com.adventnet.nms.poll;

public class DataCollectionConstants
{
    public static int MAX_OIDS_IN_ONE_POLL = 40;
    public static int SNMP_TIMEOUT = 5;
}
