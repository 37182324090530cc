/* Stand-in for the host framework's PollToFaultIfc: raises the events of polls that cross thresholds. */
package com.adventnet.nms.poll;

public interface PollToFaultIfc
{
    void genInputEvent(int severity, String message, String agent, String oid, String category, String instance);

    void genInputEvent(int severity, String message, String category, PolledData pd);
}
