/* Stand-in for the host framework's StartIntfPoll: the interface poller's cache of the last ping
   result of each device and of the last values of each object. */
package com.adventnet.nms.poll;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartIntfPoll
{
    private static final Map<String, Object> PING_RESULTS = new ConcurrentHashMap<String, Object>();
    private static final Map<Long, Object> LAST_VALUES = new ConcurrentHashMap<Long, Object>();

    public static void addPingResult(String device, Object result)
    {
        if (device != null && result != null) {
            PING_RESULTS.put(device, result);
        }
    }

    public static void clearLastValueCache(long moID)
    {
        LAST_VALUES.remove(Long.valueOf(moID));
    }
}
