/* Stand-in for the host framework's PollFilter: picks the polls that an object gets. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Vector;

public interface PollFilter
{
    Vector applyPollFilter(ManagedObject obj, Vector polledData);
}
