/* Stand-in for the host framework's RealTimeListener: starts and stops a real-time poll and receives
   its data. */
package com.adventnet.nms.poll;

public interface RealTimeListener
{
    void processData(CollectedInfo info);

    /** Starts (or schedules the next round of) the real-time poll. */
    void startPoll();

    /** Stops the real-time poll and lets go of what it holds. */
    void destroy();
}
