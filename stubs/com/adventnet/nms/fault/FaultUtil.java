/* Stand-in for the host framework's FaultUtil: names the table that events are recorded in now. */
package com.adventnet.nms.fault;

public class FaultUtil
{
    public static String latestEventTable = "Event";
}
