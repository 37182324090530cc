/* Stand-in for the host framework's TopoToFaultIfc: the fault side's status of an object (the class
   is named by the "topoToFault" entry of the interfaces list). */
package com.adventnet.nms.topodb;

public interface TopoToFaultIfc
{
    int getStatus(String key);
}
