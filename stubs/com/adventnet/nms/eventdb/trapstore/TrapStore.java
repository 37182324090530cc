/* Stand-in for the host framework's TrapStore: when the store of received traps started counting. */
package com.adventnet.nms.eventdb.trapstore;

public class TrapStore
{
    public static long startTime = System.currentTimeMillis();
}
