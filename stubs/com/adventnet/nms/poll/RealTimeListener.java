/* Stand-in for the host framework's RealTimeListener: receives the data of a real-time poll. */
package com.adventnet.nms.poll;

public interface RealTimeListener
{
    void processData(CollectedInfo info);
}
