/* Stand-in for the host framework's PollUnitObserver: told when polls and polling objects change. */
package com.adventnet.nms.poll;

import java.util.Vector;

public interface PollUnitObserver
{
    void update(int actionType, PollingObject pollingObject);

    void update(int actionType, PolledData polledData);

    void update(Vector data);
}
