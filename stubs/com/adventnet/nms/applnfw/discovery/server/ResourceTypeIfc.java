/* Stand-in for the host framework's ResourceTypeIfc: checks whether a target runs a kind of service. */
package com.adventnet.nms.applnfw.discovery.server;

import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

public interface ResourceTypeIfc
{
    boolean checkResourceType(DiscoveryInfo info, int timeout);
}
