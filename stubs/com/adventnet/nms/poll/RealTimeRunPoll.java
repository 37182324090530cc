/* Stand-in for the host framework's RealTimeRunPoll, the engine that polls devices for a real-time
   view. Reaching devices is the host's engine and is not rebuilt here: starting it collects nothing. */
package com.adventnet.nms.poll;

public class RealTimeRunPoll
{
    private final Object params;

    public RealTimeRunPoll(Object params)
    {
        this.params = params;
    }

    public void startPoll()
    {
    }
}
