/* Stand-in for the host framework's Collector: holds the polling module's manager. */
package com.adventnet.nms.poll;

public class Collector
{
    public static PollMgr pollmgr = new PollMgr();
}
