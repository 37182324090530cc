/* Stand-in for the host framework's UserTester: a status test of a managed object that the status
 * poller runs; it answers the object's status (a severity) or -1 when it cannot tell. */
package com.adventnet.nms.netwatch;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;

public interface UserTester
{
    int test(ManagedObject mo, TopoAPI topoAPI);
}
