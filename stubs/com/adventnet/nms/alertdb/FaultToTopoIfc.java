/* Stand-in for the host framework's FaultToTopoIfc: carries the alarms' severity of an object over to
   its status (the class is named by the "faultToTopo" entry of the interfaces list). */
package com.adventnet.nms.alertdb;

public interface FaultToTopoIfc
{
    void updateStatus(String name, int status);
}
